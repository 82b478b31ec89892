/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** How a whole chart is drawn: axes ranges, labels, grid, colours, margins and one renderer a series. */
public class XYMultipleSeriesRenderer {
	/**
	 * Every field here starts at zero, false or null. In AChartEngine, labels and the legend are
	 * shown by default, xLabels and yLabels start at 5, and margins start at {20, 30, 10, 20}.
	 */
	private float axisTitleTextSize;
	private float chartTitleTextSize;
	private float labelsTextSize;
	private float legendTextSize;
	private int legendHeight;
	private int labelsColor;
	private int gridColor;
	private int backgroundColor;
	private int marginsColor;
	private boolean applyBackgroundColor;
	private boolean showGrid;
	private boolean showLabels;
	private boolean showLegend;
	private boolean showTickMarks;
	private boolean fitLegend;
	private boolean zoomEnabled;
	private boolean zoomButtonsVisible;
	private boolean clickEnabled;
	private boolean inScroll;
	private int selectableBuffer;
	private float pointSize;
	private int xLabels;
	private int yLabels;
	private Paint.Align xLabelsAlign;
	private Paint.Align yLabelsAlign;
	/**
	 * The axis bounds start at 0, so GraphicalView draws nothing until both ranges are set.
	 * AChartEngine instead fits unset bounds to the data.
	 */
	private double xAxisMin;
	private double xAxisMax;
	private double yAxisMin;
	private double yAxisMax;
	private int[] margins;
	private double[] panLimits;
	private boolean panEnabled = true;
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setAxisTitleTextSize(float axisTitleTextSize) {
		this.axisTitleTextSize = axisTitleTextSize;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setChartTitleTextSize(float chartTitleTextSize) {
		this.chartTitleTextSize = chartTitleTextSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	public float getLegendTextSize() {
		return legendTextSize;
	}

	public void setLegendTextSize(float legendTextSize) {
		this.legendTextSize = legendTextSize;
	}

	public int getLegendHeight() {
		return legendHeight;
	}

	public void setLegendHeight(int legendHeight) {
		this.legendHeight = legendHeight;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int marginsColor) {
		this.marginsColor = marginsColor;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean applyBackgroundColor) {
		this.applyBackgroundColor = applyBackgroundColor;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean isShowTickMarks() {
		return showTickMarks;
	}

	public void setShowTickMarks(boolean showTickMarks) {
		this.showTickMarks = showTickMarks;
	}

	public boolean isFitLegend() {
		return fitLegend;
	}

	public void setFitLegend(boolean fitLegend) {
		this.fitLegend = fitLegend;
	}

	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public boolean isZoomButtonsVisible() {
		return zoomButtonsVisible;
	}

	public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
		this.zoomButtonsVisible = zoomButtonsVisible;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setClickEnabled(boolean clickEnabled) {
		this.clickEnabled = clickEnabled;
	}

	public boolean isInScroll() {
		return inScroll;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	public void setSelectableBuffer(int selectableBuffer) {
		this.selectableBuffer = selectableBuffer;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align xLabelsAlign) {
		this.xLabelsAlign = xLabelsAlign;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align yLabelsAlign) {
		this.yLabelsAlign = yLabelsAlign;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double xAxisMin) {
		this.xAxisMin = xAxisMin;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double xAxisMax) {
		this.xAxisMax = xAxisMax;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMin(double yAxisMin) {
		this.yAxisMin = yAxisMin;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYAxisMax(double yAxisMax) {
		this.yAxisMax = yAxisMax;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public double[] getPanLimits() {
		return panLimits;
	}

	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}

	public boolean isPanEnabled() {
		return panEnabled;
	}

	public void setPanEnabled(boolean enabled) {
		this.panEnabled = enabled;
	}

	/** Pan along x and/or y; this chart pans along x only when x is enabled. */
	public void setPanEnabled(boolean x, boolean y) {
		// AChartEngine keeps separate x and y pan flags, but this stub folds both into one flag,
		// so (false, true) still turns panning on.
		this.panEnabled = x || y;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}
}
