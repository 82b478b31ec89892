/*
 * Carries one page of applications as a list of FlowContent heads, each a flat set of text fields
 * from the server. The data list has no default, so getData returns null until a list is set, and
 * callers must check before iterating.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of applications: those I submitted, those waiting for or handled by me, or those I follow.
 */
public class FlowListContent extends BaseContent implements Serializable {
	/**
	 * A fixed version keeps serialized pages readable as long as fields keep their names and
	 * types.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, unlike the row fields below, which start as empty strings.
	 */
	private ArrayList<FlowContent> data;

	public ArrayList<FlowContent> getData() { return data; }
	public void setData(ArrayList<FlowContent> data) { this.data = data; }

	/** A list row: the application's head. */
	public static class FlowContent implements Serializable {
		/**
		 * A fixed version, so stored rows stay readable while the fields keep their names and
		 * types.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Every row field starts as "", so a field absent from the reply reads as empty text
		 * rather than null; the setters still store a null as given.
		 */
		private String flow_id = "";
		private String flow_type = "";
		private String flow_title = "";
		private String flow_status = "";
		private String flow_uid = "";
		private String flow_nickname = "";
		private String flow_stime = "";
		private String flow_tid = "";
		private String flow_tname = "";
		private String flow_no = "";
		private String cur_apr_uid = "";

		public String getFlow_id() { return flow_id; }
		public void setFlow_id(String flow_id) { this.flow_id = flow_id; }
		public String getFlow_type() { return flow_type; }
		public void setFlow_type(String flow_type) { this.flow_type = flow_type; }
		public String getFlow_title() { return flow_title; }
		public void setFlow_title(String flow_title) { this.flow_title = flow_title; }
		public String getFlow_status() { return flow_status; }
		public void setFlow_status(String flow_status) { this.flow_status = flow_status; }
		public String getFlow_uid() { return flow_uid; }
		public void setFlow_uid(String flow_uid) { this.flow_uid = flow_uid; }
		public String getFlow_nickname() { return flow_nickname; }
		public void setFlow_nickname(String flow_nickname) { this.flow_nickname = flow_nickname; }
		public String getFlow_stime() { return flow_stime; }
		public void setFlow_stime(String flow_stime) { this.flow_stime = flow_stime; }
		public String getFlow_tid() { return flow_tid; }
		public void setFlow_tid(String flow_tid) { this.flow_tid = flow_tid; }
		public String getFlow_tname() { return flow_tname; }
		public void setFlow_tname(String flow_tname) { this.flow_tname = flow_tname; }
		public String getFlow_no() { return flow_no; }
		public void setFlow_no(String flow_no) { this.flow_no = flow_no; }
		public String getCur_apr_uid() { return cur_apr_uid; }
		public void setCur_apr_uid(String cur_apr_uid) { this.cur_apr_uid = cur_apr_uid; }
	}
}
