package com.jalvenix.content;

/**
 * Reply to a customer update (ApiClient.createCustomer).
 */
public class UpdateCustomerResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private UpdateCustomerResultContent.UpdateResult data;

	public UpdateCustomerResultContent.UpdateResult getData() {
		return data;
	}

	public void setData(UpdateCustomerResultContent.UpdateResult data) {
		this.data = data;
	}

	/** What an update reports back: the id of the CRM company that the customer's company name maps to. */
	public static class UpdateResult implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String customer_com_id = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getCustomer_com_id() {
			return customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}

	}
}
