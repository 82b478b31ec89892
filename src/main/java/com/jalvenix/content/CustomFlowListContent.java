/*
 * Wraps one page of records as a list of ExcelAppModuleContent, starting empty so getData() is not
 * null on a fresh object.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/** A page of a custom document flow's records. */
public class CustomFlowListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<ExcelAppModuleContent> data = new ArrayList<ExcelAppModuleContent>();

	public ArrayList<ExcelAppModuleContent> getData() { return data; }
	public void setData(ArrayList<ExcelAppModuleContent> data) { this.data = data; }
}
