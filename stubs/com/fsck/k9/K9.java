package com.fsck.k9;

import android.app.Application;

/**
 * Stand-in for the mail library's application class (com.fsck.k9.K9), the base of the app's
 * Application. Only what the app's Application calls: the lifecycle it inherits. The mail
 * work itself lives in the other com.fsck.k9 stand-ins.
 */
public class K9 extends Application {
	public static Application app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}
}
