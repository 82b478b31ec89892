/*
 * Carries the edits to one block of a record: the block's key, its user or users, and a list of
 * changed fields, each with a key and a value. deepCopy duplicates it through the same
 * serialization round trip that ExcelAppModuleContent uses.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/** The changes to one block of a record: its (new) user and its changed fields. */
public class ExcelUpdateContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String excel_key = "";
	/**
	 * Starts null, not "" like excel_key, so it reads as null until it is set.
	 */
	private String excel_user_id;
	private ArrayList<String> excel_user_ids = new ArrayList<String>();
	/**
	 * Also starts null, so callers must set a list before adding fields to it.
	 */
	private ArrayList<ExcelUpateValueContent> excel_content_list;

	public String getExcel_key() { return excel_key; }
	public void setExcel_key(String excel_key) { this.excel_key = excel_key; }
	public String getExcel_user_id() { return excel_user_id; }
	public void setExcel_user_id(String excel_user_id) { this.excel_user_id = excel_user_id; }
	public ArrayList<String> getExcel_user_ids() { return excel_user_ids; }
	public void setExcel_user_ids(ArrayList<String> excel_user_ids) { this.excel_user_ids = excel_user_ids; }
	public ArrayList<ExcelUpateValueContent> getExcel_content_list() { return excel_content_list; }
	public void setExcel_content_list(ArrayList<ExcelUpateValueContent> excel_content_list) { this.excel_content_list = excel_content_list; }

	/**
	 * Writes the object to an in-memory object stream and reads it back, so the copy shares no
	 * objects with this one; any failure is rethrown as IllegalStateException.
	 */
	public Object deepCopy() {
		return ExcelAppModuleContent.copyOf(this);
	}

	/** One changed field: its key and new value. */
	public static class ExcelUpateValueContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String key = "";
		private ShenpiCustomValueContent value;

		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public ShenpiCustomValueContent getValue() { return value; }
		public void setValue(ShenpiCustomValueContent value) { this.value = value; }
	}
}
