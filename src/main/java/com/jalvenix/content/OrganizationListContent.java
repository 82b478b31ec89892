package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The companies the signed-in user belongs to (the company list screen).
 */
public class OrganizationListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<OrganizationInfoContent> data = null;

	public ArrayList<OrganizationInfoContent> getData() {
		return data;
	}

	public void setData(ArrayList<OrganizationInfoContent> data) {
		this.data = data;
	}
}
