package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A filter on a table app's records, as the filter screen returns it and the records list sends
 * it: a name (when saved) and its conditions, each a field key with the values it must hold.
 */
public class FilterListContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private ArrayList<FilterItem> list = new ArrayList<FilterItem>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public ArrayList<FilterItem> getList() { return list; }
	public void setList(ArrayList<FilterItem> list) { this.list = list; }

	/** One condition: the field's key and the text or values it must match. */
	public static class FilterItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String key = "";
		private String name = "";
		private String value = "";

		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value; }
	}
}
