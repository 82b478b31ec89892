/*
 * Holds one page of opportunities as a list of the detail reply's SalesOpportunityContent, so a
 * list row and a detail share one bean and the same handling code. data starts as an empty list
 * rather than null. noauth_count is text and stays empty until it is set.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * One page of sales opportunities, and how many the user may not see (noauth_count).
 */
public class SalesOpportunityListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data = new ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent>();
	private String noauth_count = "";

	public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getData() {
		return data;
	}

	public void setData(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data) {
		this.data = data;
	}

	public String getNoauth_count() {
		return noauth_count;
	}

	public void setNoauth_count(String noauth_count) {
		this.noauth_count = noauth_count;
	}

}
