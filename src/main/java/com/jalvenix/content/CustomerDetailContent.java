package com.jalvenix.content;

/**
 * One customer with its comments, counts and table apps (CustomerDetailTask).
 */
public class CustomerDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private CustomerListContent.CustomerItemContent data = null;

	public CustomerListContent.CustomerItemContent getData() {
		return data;
	}

	public void setData(CustomerListContent.CustomerItemContent data) {
		this.data = data;
	}

}
