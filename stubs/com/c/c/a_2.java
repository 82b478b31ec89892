package com.c.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Obfuscated name (com.c.c.a_2) of the property animation library's view property setters,
 * handed on to the served nineoldandroids ViewHelper: a = alpha, l = translation Y.
 */
public class a_2 {
	public static void a(View view, float alpha) {
		ViewHelper.setAlpha(view, alpha);
	}

	public static void l(View view, float translationY) {
		ViewHelper.setTranslationY(view, translationY);
	}
}
