/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** GraphicalView under its obfuscated name. */
public class b_2 extends GraphicalView {
	public b_2(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context, dataset, renderer);
	}
}
