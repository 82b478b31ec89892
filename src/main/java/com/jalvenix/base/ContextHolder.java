package com.jalvenix.base;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own (the image cache,
 * default bitmaps). Set once by the application at start.
 */
public class ContextHolder {
	private static final ContextHolder INSTANCE = new ContextHolder();
	private Context context;

	public static ContextHolder getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public Context getContext() {
		return context;
	}
}
