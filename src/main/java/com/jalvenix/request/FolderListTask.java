package com.jalvenix.request;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

/**
 * Loads the file folders the signed-in user may see (a VisitFileGroupListContent).
 */
public class FolderListTask extends BaseRequestTask {

	@Override
	protected BaseContent request() {
		UserProfile user = UserSession.getCurrentUser();
		if (user == null) {
			return null;
		}
		return ApiClient.getVisibleFolders(user.getId(), user.getToken());
	}
}
