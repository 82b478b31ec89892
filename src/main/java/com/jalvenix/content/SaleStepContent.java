package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The company's sale phases (CrmConfigCache.SALE_STEP).
 */
public class SaleStepContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<SaleStepContent.SaleStep> data = new ArrayList<SaleStepContent.SaleStep>();

	public ArrayList<SaleStepContent.SaleStep> getData() {
		return data;
	}

	public void setData(ArrayList<SaleStepContent.SaleStep> data) {
		this.data = data;
	}

	/** One sale phase: key is its name, value its percent ("100" is the deal). */
	public static class SaleStep implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String key = "";
		private String value = "";

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}
}
