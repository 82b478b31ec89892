package com.viewanim.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Stand-in for the outside view animation helper's property setters (com.viewanim.view):
 * handed to the served nineoldandroids ViewHelper.
 */
public class ViewPropertyHelper {
	public static void setAlpha(View view, float alpha) {
		ViewHelper.setAlpha(view, alpha);
	}
}
