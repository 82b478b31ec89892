package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The typed value of one form field (type "1"-"26"): a plain value with its shown name
 * (value_name: the title of a picked project, task, opportunity or sale target), a list of values
 * (user or member ids, options), or files.
 */
public class ShenpiCustomValueContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type = "";
	private String value = "";
	private String value_name = "";
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getValue_name() { return value_name; }
	public void setValue_name(String value_name) { this.value_name = value_name; }
	public ArrayList<String> getValues() { return values; }
	public void setValues(ArrayList<String> values) { this.values = values; }
	public ArrayList<FileItemContent> getFiles() { return files; }
	public void setFiles(ArrayList<FileItemContent> files) { this.files = files; }

	/** The customer form's fields (CRM): the choices of a pick field, and the type's extra (a count, a flag). */
	private ArrayList<String> options = new ArrayList<String>();
	private String type_extra = "";

	public ArrayList<String> getOptions() { return options; }
	public void setOptions(ArrayList<String> options) { this.options = options; }
	public String getType_extra() { return type_extra; }
	public void setType_extra(String type_extra) { this.type_extra = type_extra; }

	/** Table apps: a sub-table's rows and its row template, the shown names of values, an option's share. */
	private ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table;
	private ExcelAppModuleContent.ExcelAppApproverItem table_tpl;
	private ArrayList<String> value_names = new ArrayList<String>();
	private String options_ratio = "";

	public ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> getTable() { return table; }
	public void setTable(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table) { this.table = table; }
	public ExcelAppModuleContent.ExcelAppApproverItem getTable_tpl() { return table_tpl; }
	public void setTable_tpl(ExcelAppModuleContent.ExcelAppApproverItem table_tpl) { this.table_tpl = table_tpl; }
	public ArrayList<String> getValue_names() { return value_names; }
	public void setValue_names(ArrayList<String> value_names) { this.value_names = value_names; }
	public String getOptions_ratio() { return options_ratio; }
	public void setOptions_ratio(String options_ratio) { this.options_ratio = options_ratio; }

	/** The name to show for each of values: its value_name where the server gave one, else the value. */
	public ArrayList<String> getShowValue_names() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; values != null && i < values.size(); i++) {
			String name = value_names != null && i < value_names.size() ? value_names.get(i) : null;
			names.add(name == null || name.equals("") ? values.get(i) : name);
		}
		return names;
	}
}
