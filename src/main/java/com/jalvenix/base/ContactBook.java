package com.jalvenix.base;

import java.util.ArrayList;

/**
 * The phone's address book as the search shows it: each contact with its phones and mail
 * addresses, and whether the user has invited it.
 */
public class ContactBook {

	public static class Contact {
		private String name = "";
		private ArrayList<String> phones = new ArrayList<String>();
		private ArrayList<String> emails = new ArrayList<String>();
		private boolean invited = false;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public ArrayList<String> getEmails() {
			return emails;
		}

		public void setEmails(ArrayList<String> emails) {
			this.emails = emails;
		}

		public boolean isInvited() {
			return invited;
		}

		public void setInvited(boolean invited) {
			this.invited = invited;
		}
	}
}
