/*
 * Stand-in for the business-card recognition SDK under its other name (com.card.reader): a
 * recognised line of a card. See com.card.recognize.CardRecognizer, which recognises nothing.
 */
package com.card.reader;

public class CardData {

	public static class Field {
		private final String label;
		private final String value;

		public Field(String label, String value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public String getValue() {
			return value;
		}
	}
}
