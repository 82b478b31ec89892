package com.jalvenix.base;

import android.content.Context;

/**
 * The app's base module, started first by the application: it keeps the application context
 * (for ContextHolder's readers) and makes the app's folders.
 */
public class BaseModule {
	private static final BaseModule INSTANCE = new BaseModule();
	private Context context;

	public static BaseModule getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		if (ContextHolder.getInstance().getContext() == null) {
			ContextHolder.getInstance().init(context);
		}
		AppConstants.createAppDirectories();
	}

	public Context getContext() {
		return context;
	}
}
