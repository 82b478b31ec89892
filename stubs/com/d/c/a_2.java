package com.d.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Obfuscated name (com.d.c.a_2) of the property animation library's view property setters,
 * handed on to the served nineoldandroids ViewHelper: d = rotation.
 */
public class a_2 {
	public static void d(View view, float rotation) {
		ViewHelper.setRotation(view, rotation);
	}
}
