package com.gardatra.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import server.GroupsServer;

/**
 * The start: the server stand-in on loopback, then the launcher screen under Robolectric, whose
 * visible texts are printed. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		GroupsServer server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		try {
			Activity screen = Robolectric.setupActivity(InitActivity.class);
			ShadowLooper.idleMainLooper();
			System.out.println("server stand-in on " + ApiClient.getBaseUrl());
			System.out.println(screen.getClass().getSimpleName() + " shows: " + visibleTexts(screen.getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}

	/** The texts of the shown text views under view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
