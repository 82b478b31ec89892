package com.jalvenix.content;

import java.util.ArrayList;

/** A page of a table app's records, with the number of all records that match. */
public class ExcelAppModuleListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<ExcelAppModuleContent> data = new ArrayList<ExcelAppModuleContent>();
	private String total_count = "0";

	public ArrayList<ExcelAppModuleContent> getData() { return data; }
	public void setData(ArrayList<ExcelAppModuleContent> data) { this.data = data; }
	public String getTotal_count() { return total_count; }
	public void setTotal_count(String total_count) { this.total_count = total_count; }
}
