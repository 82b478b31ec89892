/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: colour, line width, point mark. */
public class XYSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int color = 0xff0000ff;
	private float lineWidth = 1;
	private float pointStrokeWidth = 1;
	private boolean fillPoints;
	private PointStyle pointStyle = PointStyle.POINT;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}
}
