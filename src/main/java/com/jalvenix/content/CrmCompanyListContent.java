package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The CRM companies (the companies that customers work for).
 */
public class CrmCompanyListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<CrmCompanyItemContent> data = new ArrayList<CrmCompanyItemContent>();

	public ArrayList<CrmCompanyItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CrmCompanyItemContent> data) {
		this.data = data;
	}

	/**
	 * One CRM company in the customer list. It is also the comparator that orders companies by
	 * letter and title. respons_customer is filled by the list: the names of this company's
	 * customers that the user manages.
	 */
	public static class CrmCompanyItemContent implements Serializable, Comparator<CrmCompanyItemContent> {
		private static final long serialVersionUID = 1L;

		public transient String respons_customer = "";

		private String id = "";
		private String title = "";
		private String alias = "";
		private String first_char = "";
		private String pinyin = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		/** The A-Z bar's letter: first_char, or the first letter of the pinyin; not A-Z is "#". */
		public String getFirst_char() {
			String source = first_char != null && !first_char.equals("") ? first_char : pinyin;
			if (source == null || source.equals("")) {
				return "#";
			}
			char c = Character.toUpperCase(source.charAt(0));
			return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
		}

		public void setFirst_char(String first_char) {
			this.first_char = first_char;
		}

		public String getPinyin() {
			return pinyin;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}


		@Override
		public int compare(CrmCompanyItemContent a, CrmCompanyItemContent b) {
			int letter = a.getFirst_char().compareTo(b.getFirst_char());
			if (letter != 0) {
				return a.getFirst_char().equals("#") ? 1 : b.getFirst_char().equals("#") ? -1 : letter;
			}
			return (a.getPinyin() + a.getTitle()).compareTo(b.getPinyin() + b.getTitle());
		}
	}
}
