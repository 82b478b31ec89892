/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The chart view: maps the renderer's x and y ranges onto the view inside its margins and draws the
 * grid, a label under each whole x value, and each series as a line with circles at its points.
 */
public class GraphicalView extends View {
	protected final XYMultipleSeriesDataset dataset;
	protected final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String dayChartType = "";

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** Which period the x values count ("day", "month"...): days or months back from now. */
	public void setDayChartType(String type) {
		this.dayChartType = type == null ? "" : type;
		repaint();
	}

	public String getDayChartType() {
		return dayChartType;
	}

	/** Draws again with the data as it is now. */
	public void repaint() {
		postInvalidate();
	}

	/** repaint() under the obfuscated name the app calls. */
	public void e() {
		repaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] m = renderer.getMargins() == null ? new int[4] : renderer.getMargins();
		float left = m.length > 1 ? m[1] : 0, top = m[0], right = getWidth() - (m.length > 3 ? m[3] : 0),
				bottom = getHeight() - (m.length > 2 ? m[2] : 0);
		double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
		double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
		if (right <= left || bottom <= top || maxX <= minX || maxY <= minY) {
			return;
		}
		paint.setStrokeWidth(1);
		if (renderer.isShowGrid()) {
			paint.setColor(renderer.getGridColor());
			int lines = Math.max(1, renderer.getYLabels());
			for (int i = 0; i <= lines; i++) {
				float y = bottom - (bottom - top) * i / lines;
				canvas.drawLine(left, y, right, y, paint);
			}
		}
		if (renderer.isShowLabels()) {
			paint.setColor(renderer.getLabelsColor());
			paint.setTextSize(renderer.getLabelsTextSize() > 0 ? renderer.getLabelsTextSize() : 10);
			paint.setTextAlign(Paint.Align.CENTER);
			for (long x = (long) Math.ceil(minX); x <= maxX; x++) {
				canvas.drawText(String.valueOf(x), px(x, minX, maxX, left, right), getHeight() - 2, paint);
			}
		}
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = px(series.getX(i), minX, maxX, left, right);
				float y = bottom - (float) ((series.getY(i) - minY) / (maxY - minY)) * (bottom - top);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(x, y, renderer.getPointSize() > 0 ? renderer.getPointSize() : 3, paint);
				paint.setStyle(Paint.Style.FILL);
				lastX = x;
				lastY = y;
			}
		}
	}

	private static float px(double x, double minX, double maxX, float left, float right) {
		return left + (float) ((x - minX) / (maxX - minX)) * (right - left);
	}
}
