/*
 * Compares ranking items by their score, parsed as a float, and flips the sign of the result when
 * descending is set, so one comparator serves both directions.
 */
package com.jalvenix.base;

import com.jalvenix.content.AnalyseGroupUserContent.AnalyseGroupUserItem;

import java.util.Comparator;

/** Orders the ranking by the chosen value, highest first when descending; equal values keep their order. */
public class AnalyseSortComparator implements Comparator<AnalyseGroupUserItem> {

	public enum SORT_DATA_TYPE {
		SCORE
	}

	private final boolean descending;
	private final SORT_DATA_TYPE type;

	public AnalyseSortComparator(boolean descending, SORT_DATA_TYPE type) {
		this.descending = descending;
		this.type = type;
	}

	@Override
	public int compare(AnalyseGroupUserItem a, AnalyseGroupUserItem b) {
		int result = Float.compare(value(a), value(b));
		// Negating the comparison reverses the order: with descending, a score of 9.5 sorts before
		// 3.0.
		return descending ? -result : result;
	}

	private float value(AnalyseGroupUserItem item) {
		switch (type) {
		case SCORE:
		default:
			// The score text goes through UiUtils.parseFloat with 0.0f as the fallback, so items
			// are compared as numbers rather than as strings.
			return UiUtils.parseFloat(item.getScore(), 0.0f);
		}
	}
}
