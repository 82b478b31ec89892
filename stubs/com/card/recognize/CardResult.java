/*
 * Stand-in for the business-card recognition SDK (com.card.recognize): what a card scan found, one
 * CardField (label such as 姓名 or 手机, and value) per line. See CardRecognizer.
 */
package com.card.recognize;

import java.util.ArrayList;
import java.util.List;

public class CardResult {

	public static class CardField extends com.b.a.a_2.b_2 {
		public CardField(String label, String value) {
			super(label, value);
		}

		public String getLabel() {
			return b();
		}

		public String getValue() {
			return c();
		}
	}

	private final List<CardField> fields = new ArrayList<CardField>();

	public List<CardField> getFields() {
		return fields;
	}
}
