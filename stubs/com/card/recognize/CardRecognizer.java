/*
 * Stand-in for the business-card recognition SDK (com.card.recognize, with its other names
 * com.card.reader and com.b.a.a_2): the SDK and its recognition engine can't be had, so this reader
 * recognises nothing and every scan takes the app's own no-result path.
 */
package com.card.recognize;

import android.content.Context;

public class CardRecognizer {

	public CardRecognizer(Context context) {
	}

	/** The fields found on the card picture at imagePath, or null when none were recognised. */
	public CardResult recognize(String imagePath) {
		return null;
	}
}
