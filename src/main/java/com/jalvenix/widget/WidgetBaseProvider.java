package com.jalvenix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.gardatra.groups.IKanApplication;

/**
 * The base of the app's home-screen widgets: each widget redraws (onUpdate) when the app sends the
 * refresh broadcast, e.g. after new data or a newly cached picture.
 */
public class WidgetBaseProvider extends AppWidgetProvider {

	public static final String ACTION_REFRESH_WIDGET = "com.gardatra.groups.action.REFRESH_WIDGET";

	/** Asks every widget of the app to redraw. */
	public static void sendRefreshBroadcast() {
		Context context = IKanApplication.appContext;
		if (context != null) {
			context.sendBroadcast(new Intent(ACTION_REFRESH_WIDGET).setPackage(context.getPackageName()));
		}
	}

	public static void updateWidgets() {
		sendRefreshBroadcast();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (ACTION_REFRESH_WIDGET.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			if (ids != null && ids.length > 0) {
				onUpdate(context, manager, ids);
			}
		}
	}
}
