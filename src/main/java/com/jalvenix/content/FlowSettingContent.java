package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The setting of one application type: the approvers (user ids, in order) a new application of
 * that type starts with.
 */
public class FlowSettingContent extends BaseContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private FlowSetting data;

	public FlowSetting getData() { return data; }
	public void setData(FlowSetting data) { this.data = data; }

	public static class FlowSetting implements Serializable {
		private static final long serialVersionUID = 1L;

		private String flow_type = "";
		private ArrayList<String> approvers = new ArrayList<String>();

		public String getFlow_type() { return flow_type; }
		public void setFlow_type(String flow_type) { this.flow_type = flow_type; }
		public ArrayList<String> getApprovers() { return approvers; }
		public void setApprovers(ArrayList<String> approvers) { this.approvers = approvers; }
	}
}
