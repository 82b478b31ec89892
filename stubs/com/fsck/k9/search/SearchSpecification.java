package com.fsck.k9.search;

/**
 * Stand-in for the mail library's search terms (com.fsck.k9.search.SearchSpecification): a
 * condition is a field, a comparison and a value. Only the members the app calls.
 */
public interface SearchSpecification {

	enum Attribute {
		CONTAINS, EQUALS
	}

	enum SearchField {
		FOLDER, TO, SENDER, CC
	}

	class SearchCondition implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		public final SearchField field;
		public final Attribute attribute;
		public final String value;

		public SearchCondition(SearchField field, Attribute attribute, String value) {
			this.field = field;
			this.attribute = attribute;
			this.value = value;
		}
	}
}
