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
	private boolean can_edit = false;
	private ShenpiCustomValueContent value = new ShenpiCustomValueContent();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHint() { return hint; }
	public void setHint(String hint) { this.hint = hint; }
	public boolean isCan_edit() { return can_edit; }
	public void setCan_edit(boolean can_edit) { this.can_edit = can_edit; }
	public ShenpiCustomValueContent getValue() { return value; }
	public void setValue(ShenpiCustomValueContent value) { this.value = value; }

	/** The customer form's fields (CRM): the field's key, whether it may stay empty ("1") and how it shows. */
	private String key = "";
	private String is_option = "";
	private String show_type = "";

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getIs_option() { return is_option; }
	public void setIs_option(String is_option) { this.is_option = is_option; }
	public String getShow_type() { return show_type; }
	public void setShow_type(String show_type) { this.show_type = show_type; }

	/** A copy that shares nothing with this field. */
	public Object deepCopy() {
		return com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(this), ShenpiCustomItemContent.class);
	}

	/** Table apps: editability, computed and referenced values, and where the field shows. */
	private String check_hint = "";
	private String is_special = "";
	private String choose_year = "";
	private String show_in_table = "";
	private String hide = "";
	private java.util.ArrayList<String> edit_pos = new java.util.ArrayList<String>();
	private ExcelAppModuleContent.ApproverReferenceContent value_ref4logic;
	private ExcelAppModuleContent.ApproverReferenceContent app_ref4logic;
	private OptionRefContent options_ref;

	public String getCheck_hint() { return check_hint; }
	public void setCheck_hint(String check_hint) { this.check_hint = check_hint; }
	public String getIs_special() { return is_special; }
	public void setIs_special(String is_special) { this.is_special = is_special; }
	public String getChoose_year() { return choose_year; }
	public void setChoose_year(String choose_year) { this.choose_year = choose_year; }
	public String getShow_in_table() { return show_in_table; }
	public void setShow_in_table(String show_in_table) { this.show_in_table = show_in_table; }
	public String getHide() { return hide; }
	public void setHide(String hide) { this.hide = hide; }
	public java.util.ArrayList<String> getEdit_pos() { return edit_pos; }
	public void setEdit_pos(java.util.ArrayList<String> edit_pos) { this.edit_pos = edit_pos; }
	public ExcelAppModuleContent.ApproverReferenceContent getValue_ref4logic() { return value_ref4logic; }
	public void setValue_ref4logic(ExcelAppModuleContent.ApproverReferenceContent value_ref4logic) { this.value_ref4logic = value_ref4logic; }
	public ExcelAppModuleContent.ApproverReferenceContent getApp_ref4logic() { return app_ref4logic; }
	public void setApp_ref4logic(ExcelAppModuleContent.ApproverReferenceContent app_ref4logic) { this.app_ref4logic = app_ref4logic; }
	public OptionRefContent getOptions_ref() { return options_ref; }
	public void setOptions_ref(OptionRefContent options_ref) { this.options_ref = options_ref; }

	/** A value the form computes, shown as one line of text (a total). */
	public boolean isSpecial() { return "1".equals(is_special); }
	/** A value computed from other fields ("sum.items:key,key" or "sum.table.items:table.column"). */
	public boolean isAutoComputeValue() { return value_ref4logic != null && value_ref4logic.getLogic().startsWith("sum."); }
	/** A value the form fills from a rule about the creator (e.g. "creator.groups.ids"). */
	public boolean isLogicDefaultValue() { return value_ref4logic != null && value_ref4logic.getLogic().startsWith("creator."); }
	/** Options taken from the records of another app. */
	public boolean isReferenceItem() { return options_ref != null && !options_ref.getApp_id().equals(""); }
	/** A date field that picks a year only. */
	public boolean isChooseYear() { return "1".equals(choose_year); }
	/** Whether the field is a column of the records table. */
	public boolean checkIsShowItemTable() { return "1".equals(show_in_table); }
	/** Whether the field shows on the form. */
	public boolean isNeedToShowItem() { return !"1".equals(hide); }
	/** Whether the field may be changed at this step (block key). */
	public boolean isEditable(String pos) { return edit_pos != null && edit_pos.contains(pos); }

	/** The text the field shows: its names for lists, its files' count, else its value's name or value. */
	public String getShowValue() {
		if (value == null) return "";
		if (value.getFiles() != null && !value.getFiles().isEmpty()) return value.getFiles().size() + "";
		if (value.getValues() != null && !value.getValues().isEmpty()) {
			StringBuilder text = new StringBuilder();
			for (String name : value.getShowValue_names()) {
				if (text.length() > 0) text.append(",");
				text.append(name);
			}
			return text.toString();
		}
		return value.getValue_name().equals("") ? value.getValue() : value.getValue_name();
	}

	/** Where an option field takes its options: the records (app_id) of another app, named by item_key. */
	public static class OptionRefContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String app_id = "";
		private String item_key = "";

		public String getApp_id() { return app_id; }
		public void setApp_id(String app_id) { this.app_id = app_id; }
		public String getItem_key() { return item_key; }
		public void setItem_key(String item_key) { this.item_key = item_key; }
	}
}
