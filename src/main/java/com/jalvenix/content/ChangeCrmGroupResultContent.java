package com.jalvenix.content;

/**
 * Reply to turning the CRM module on or off for a company.
 */
public class ChangeCrmGroupResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ChangeCrmGroupResultContent.CrmModule data;

	public ChangeCrmGroupResultContent.CrmModule getData() {
		return data;
	}

	public void setData(ChangeCrmGroupResultContent.CrmModule data) {
		this.data = data;
	}

	/** The company's CRM module switch after the change. */
	public static class CrmModule implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String module_crm = "";

		public String getModule_crm() {
			return module_crm;
		}

		public void setModule_crm(String module_crm) {
			this.module_crm = module_crm;
		}

	}
}
