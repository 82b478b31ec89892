package com.jalvenix.content;

/**
 * One company in a reply: the company created, or the one the user entered.
 */
public class OrganizationResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private OrganizationInfoContent data = null;

	public OrganizationInfoContent getData() {
		return data;
	}

	public void setData(OrganizationInfoContent data) {
		this.data = data;
	}
}
