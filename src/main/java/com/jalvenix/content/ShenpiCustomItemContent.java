package com.jalvenix.content;

import java.io.Serializable;

/**
 * One field of a template (custom) application form: its name, hint and
 * its typed value.
 */
public class ShenpiCustomItemContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String name = "";
	private String hint = "";
	private ShenpiCustomValueContent value = new ShenpiCustomValueContent();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHint() { return hint; }
	public void setHint(String hint) { this.hint = hint; }
	public ShenpiCustomValueContent getValue() { return value; }
	public void setValue(ShenpiCustomValueContent value) { this.value = value; }
}
