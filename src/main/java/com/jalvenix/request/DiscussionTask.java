package com.jalvenix.request;

import android.app.Activity;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Starts a discussion with users (groupId "") or adds users to the discussion groupId. On success
 * the organization is fetched again (the discussion is one of its groups); a new discussion's chat
 * opens, and the picker that asked closes with RESULT_OK.
 */
public class DiscussionTask extends BaseRequestTask {
	private final String groupId;
	private final ArrayList<GroupUser> users;
	private String chatId = "";

	public DiscussionTask(String groupId, ArrayList<GroupUser> users) {
		this.groupId = groupId == null ? "" : groupId;
		this.users = users;
	}

	/** Runs the task for the picker activity: shows loading, then opens the chat and closes it. */
	public static void start(final Activity activity, String groupId, ArrayList<GroupUser> users) {
		final DiscussionTask task = new DiscussionTask(groupId, users);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				if (UiUtils.checkResult(result, activity, true)) {
					if (!task.chatId.equals("")) {
						UiUtils.openGroupChat(activity, task.chatId, "");
					}
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		});
		task.execute();
	}

	@Override
	protected BaseContent request() {
		StringBuilder ids = new StringBuilder();
		for (GroupUser user : users) {
			ids.append(ids.length() > 0 ? "|" : "").append(user.getUser_id());
		}
		BaseContent result;
		if (groupId.equals("")) {
			GroupInfoContent created = ApiClient.createDiscussion(profile.getId(), profile.getToken(),
					profile.getCom_info() == null ? "" : profile.getCom_info().getId(), ids.toString());
			if (created != null && created.isSuccess() && created.getData() != null) {
				chatId = created.getData().getGroup_id();
			}
			result = created;
		} else {
			result = ApiClient.addDiscussionUsers(profile.getId(), profile.getToken(), groupId, ids.toString());
		}
		if (result != null && result.isSuccess()) {
			DataService.getInstance().reloadOrganization();
		}
		return result;
	}
}
