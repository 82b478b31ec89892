package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The company's settings of its forms; CustomerTemplateListContent is the customer form's custom
 * fields (ext_info), which every customer fills in besides its fixed fields.
 */
public class SettingApplicationListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	public static class CustomerTemplateListContent extends BaseContent {
		private static final long serialVersionUID = 1L;

		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();

		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}
	}
}
