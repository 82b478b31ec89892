package com.jalvenix.content;

/** One record of a table app or custom flow as the server returns it after a read or a change. */
public class ExcelDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ExcelAppModuleContent data;

	public ExcelAppModuleContent getData() { return data; }
	public void setData(ExcelAppModuleContent data) { this.data = data; }
}
