/*
 * Wraps the user's saved common apps one level deeper than the other list replies: the reply's
 * data holds an object whose own data is the app list.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's common apps as saved on the server ("commonApp_config").
 */
public class CommonAppListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, while the inner list starts empty.
	 */
	private CommonAppContent data;

	public CommonAppContent getData() {
		return data;
	}

	public void setData(CommonAppContent data) {
		this.data = data;
	}

	public static class CommonAppContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData() {
			return data;
		}

		public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data) {
			this.data = data;
		}
	}
}
