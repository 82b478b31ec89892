/*
 * Wraps a page of sale targets; data starts empty rather than null, so an unset page iterates as
 * no targets.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * One page of sale targets.
 */
public class SaleTargetListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<SaleTargetContent> data = new ArrayList<SaleTargetContent>();

	public ArrayList<SaleTargetContent> getData() {
		return data;
	}

	public void setData(ArrayList<SaleTargetContent> data) {
		this.data = data;
	}

}
