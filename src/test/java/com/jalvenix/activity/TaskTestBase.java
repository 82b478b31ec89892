/*
 * Base class for the task tests. Before each test it starts a GroupsServer on a free port, points
 * ApiClient at it, resets UserSession and the shared DataService, registers two users and signs in
 * as me. After each test it signs out and stops the server. Helpers create tasks through the
 * server, build an owner entry, give a timestamp for today and find a view by its exact text.
 */
package com.jalvenix.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import server.GroupsServer;

/** The stand-in, and a signed-in user "me" (and a colleague "other"). */
public abstract class TaskTestBase {
	protected GroupsServer server;
	/**
	 * Signed in with account 13900000001, which TaskActivityTest also uses for its launcher
	 * sign-in.
	 */
	protected UserProfile me;
	protected UserProfile other;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		// DataService is a singleton shared by every test in the JVM, so it is released and its
		// job and followed-job lists are set to null before each test.
		com.jalvenix.service.DataService.getInstance().release();
		other = ApiClient.register("13900000002", "Other", "secret1", "", null).getData();
		me = ApiClient.register("13900000001", "Me", "secret1", "", null).getData();
		UserSession.setCurrentUser(me, false);
		com.jalvenix.service.DataService.getInstance().setJobs(null);
		com.jalvenix.service.DataService.getInstance().setFollowedJobs(null);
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
		return make(me, job);
	}

	protected static JobDetailContent make(UserProfile by, JobDetailContent job) {
		// The task is created as the given user, with that user's id and token, whoever the
		// signed-in user is.
		JobDetailResultContent made = ApiClient.createJob(by.getId(), by.getToken(), job, "from_group_id");
		return made.getData();
	}

	protected static GroupUser owner(UserProfile user) {
		GroupUser owner = new GroupUser();
		owner.setUser_id(user.getId());
		return owner;
	}

	/**
	 * The pattern ends with a space, so for example a date of 2030-01-02 and "23:59:00" give
	 * "2030-01-02 23:59:00", in the default time zone.
	 */
	protected static String today(String time) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd ", java.util.Locale.US).format(new java.util.Date()) + time;
	}

	/** The first view under root that shows text. */
	protected static View find(View root, String text) {
		// Searches depth-first with the parent before its children and needs an exact text match.
		// It returns null when nothing matches, and "" matches the first view whose text is empty,
		// which can be an EditText.
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
