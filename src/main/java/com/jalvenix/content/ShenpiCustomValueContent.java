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
}
