package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's address (com.fsck.k9.mail.Address): a mail address and the
 * name shown for it.
 */
public class Address {
	private final String address;
	private final String personal;

	public Address(String address, String personal) {
		this.address = address;
		this.personal = personal;
	}

	public String getAddress() {
		return address;
	}

	public String getPersonal() {
		return personal;
	}

	@Override
	public String toString() {
		return personal == null || personal.length() == 0 ? address : personal + " <" + address + ">";
	}
}
