package com.jalvenix.base;

import java.math.BigDecimal;
import java.util.List;

import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ShenpiCustomItemContent;

/**
 * Computes a field whose value is a sum of other fields (its value_ref4logic):
 * "sum.items:key1,key2,..." adds the listed fields of the form;
 * "sum.table.items:tableKey.columnKey" adds one column over the rows of a sub-table.
 * The result is written into the field (value and value_name) and handed to the listener.
 */
public class ValueCalculator {

	public interface ResultListener {
		void onResult(ValueCalculator calculator, ShenpiCustomItemContent item);
	}

	private static final String SUM_ITEMS = "sum.items:";
	private static final String SUM_TABLE = "sum.table.items:";

	private ResultListener listener;

	public void setResultListener(ResultListener listener) {
		this.listener = listener;
	}

	/** Computes cell from items (the fields of its form) and tells the listener. */
	public void calculate(ShenpiCustomItemContent cell, List<ShenpiCustomItemContent> items) {
		if (cell == null || cell.getValue_ref4logic() == null) {
			return;
		}
		String logic = cell.getValue_ref4logic().getLogic();
		BigDecimal sum = BigDecimal.ZERO;
		if (logic.startsWith(SUM_TABLE)) {
			String[] keys = logic.substring(SUM_TABLE.length()).split("\\.", 2);
			ShenpiCustomItemContent table = keys[0].equals(cell.getKey()) ? cell : find(items, keys[0]);
			if (table != null && keys.length == 2 && table.getValue().getTable() != null) {
				for (ExcelAppApproverItem row : table.getValue().getTable()) {
					sum = sum.add(number(row.findItem(keys[1])));
				}
			}
		} else if (logic.startsWith(SUM_ITEMS)) {
			for (String key : logic.substring(SUM_ITEMS.length()).split(",")) {
				sum = sum.add(number(find(items, key.trim())));
			}
		} else {
			return;
		}
		String text = sum.signum() == 0 ? "0" : sum.stripTrailingZeros().toPlainString();
		cell.getValue().setValue(text);
		cell.getValue().setValue_name(text);
		if (listener != null) {
			listener.onResult(this, cell);
		}
	}

	private static ShenpiCustomItemContent find(List<ShenpiCustomItemContent> items, String key) {
		if (items == null) {
			return null;
		}
		for (ShenpiCustomItemContent item : items) {
			if (item != null && key.equals(item.getKey())) {
				return item;
			}
		}
		return null;
	}

	/** A field's number; empty or not a number counts as 0. */
	private static BigDecimal number(ShenpiCustomItemContent item) {
		if (item == null || item.getValue() == null) {
			return BigDecimal.ZERO;
		}
		try {
			String text = item.getValue().getValue().trim();
			return text.equals("") ? BigDecimal.ZERO : new BigDecimal(text);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
