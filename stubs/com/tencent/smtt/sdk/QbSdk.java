package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the Tencent X5 web core (com.tencent.smtt.sdk.QbSdk). There is no X5 core here:
 * initialising reports at once that the core is ready and that the system web view is used.
 */
public class QbSdk {
	public interface PreInitCallback {
		void onCoreInitFinished();

		void onViewInitFinished(boolean x5Loaded);
	}

	private static boolean initialised;

	public static void initX5Environment(Context context, PreInitCallback callback) {
		initialised = true;
		if (callback != null) {
			callback.onCoreInitFinished();
			callback.onViewInitFinished(false);
		}
	}

	public static boolean isInitialised() {
		return initialised;
	}
}
