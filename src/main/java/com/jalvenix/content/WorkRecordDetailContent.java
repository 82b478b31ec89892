/*
 * Wraps a single WorkRecordItemContent taken from WorkRecordListContent; data stays null until
 * setData is called.
 */
package com.jalvenix.content;

/**
 * One work record with its comments (FetchByIdTask).
 */
public class WorkRecordDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private WorkRecordListContent.WorkRecordItemContent data;

	public WorkRecordListContent.WorkRecordItemContent getData() {
		return data;
	}

	public void setData(WorkRecordListContent.WorkRecordItemContent data) {
		this.data = data;
	}

}
