package com.jalvenix.activity;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import server.GroupsServer;

/** Issue 5 tests: the stand-in, and a signed-in user "me" (and a colleague "other"). */
public abstract class TaskTestBase {
	protected GroupsServer server;
	protected UserProfile me;
	protected UserProfile other;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		other = ApiClient.register("13900000002", "Other", "secret1", "", null).getData();
		me = ApiClient.register("13900000001", "Me", "secret1", "", null).getData();
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServer() {
		UserSession.setCurrentUser(null, false);
		server.stop();
	}

	/** A task made through the server: content, due time, group (may be ""). */
	protected JobDetailContent task(String content, String end, String groupId) {
		JobDetailContent job = new JobDetailContent();
		job.setContent(content);
		job.setEnd_date(end);
		job.setFrom_group_id(groupId);
		JobDetailResultContent made = ApiClient.createJob(me.getId(), me.getToken(), job, "from_group_id");
		return made.getData();
	}
}
