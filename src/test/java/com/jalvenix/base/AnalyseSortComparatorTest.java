/*
 * Checks AnalyseSortComparator with the SCORE key on three items whose scores are numeric strings,
 * sorting one list with the flag true and then false and reading back the resulting order.
 */
package com.jalvenix.base;

import static org.junit.Assert.assertEquals;

import com.jalvenix.content.AnalyseGroupUserContent.AnalyseGroupUserItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ranking sorts by the score's value, not its text ("9" under "50" under "100"), either way. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class AnalyseSortComparatorTest {
	@Test
	public void sortsByValue() {
		List<AnalyseGroupUserItem> items = new ArrayList<AnalyseGroupUserItem>();
		// The scores differ in digit count, so text order and numeric order are not the same.
		for (String score : new String[] { "9", "100", "50" }) {
			AnalyseGroupUserItem item = new AnalyseGroupUserItem();
			item.setScore(score);
			items.add(item);
		}
		Collections.sort(items, new AnalyseSortComparator(true, AnalyseSortComparator.SORT_DATA_TYPE.SCORE));
		// Joining all three scores into one string means a failure shows the whole order at once.
		assertEquals("100 50 9", items.get(0).getScore() + " " + items.get(1).getScore() + " " + items.get(2).getScore());
		// This sort starts from the list the first sort left in descending order, so the ascending
		// result here must come from the comparator and not from the input order.
		Collections.sort(items, new AnalyseSortComparator(false, AnalyseSortComparator.SORT_DATA_TYPE.SCORE));
		assertEquals("9 50 100", items.get(0).getScore() + " " + items.get(1).getScore() + " " + items.get(2).getScore());
	}
}
