package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

/**
 * Sets a task's owners to userIds. challengeType says which tasks of a repeating task change
 * (the index of the button picked in ConfirmDialog; "0" when the task doesn't repeat).
 */
public class JobOwnersUpdateTask extends BaseRequestTask {

	private String jobId;
	private String challengeType;
	private ArrayList<String> userIds;

	public JobOwnersUpdateTask(String jobId, String challengeType, ArrayList<String> userIds) {
		this.jobId = jobId;
		this.challengeType = challengeType;
		this.userIds = userIds;
	}

	@Override
	protected BaseContent request() {
		return ApiClient.updateJobOwners(profile.getId(), profile.getToken(), jobId, challengeType, JSON.toJSONString(userIds));
	}
}
