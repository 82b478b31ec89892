package com.jalvenix.content;

import java.util.ArrayList;

/** The user's work plans (the top ones; each holds its sub-plans in plan_subs). */
public class WorkPlanListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<WorkPlanContent> data = new ArrayList<WorkPlanContent>();

	public ArrayList<WorkPlanContent> getData() {
		return data;
	}

	public void setData(ArrayList<WorkPlanContent> data) {
		this.data = data;
	}
}
