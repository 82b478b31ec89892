package com.jalvenix.content;

/**
 * The reply to saving, reading or changing a work plan: data is the plan as the server holds it.
 */
public class WorkPlanDataContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private WorkPlanContent data = null;

	public WorkPlanContent getData() {
		return data;
	}

	public void setData(WorkPlanContent data) {
		this.data = data;
	}
}
