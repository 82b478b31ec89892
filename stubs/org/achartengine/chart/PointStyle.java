/*
 * Stand-in for the AChartEngine charting library (org.achartengine; no registry serves the copy the
 * app bundles, which had a few obfuscated names and a setDayChartType addition). The data classes hold
 * the real values; the chart view draws the series plainly (lines, points, grid).
 */
package org.achartengine.chart;

/** The mark drawn at each point of a line. */
public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
