/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views; a(...) is the time chart under its obfuscated name. */
public class ChartFactory {
	public static b_2 getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			String format) {
		return new b_2(context, dataset, renderer);
	}

	public static b_2 a(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		return getTimeChartView(context, dataset, renderer, format);
	}
}
