package com.jalvenix.content;

/**
 * One sale target with its comments (SaleTargetDetailLoader).
 */
public class SaleTargetDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private SaleTargetContent data;

	public SaleTargetContent getData() {
		return data;
	}

	public void setData(SaleTargetContent data) {
		this.data = data;
	}

}
