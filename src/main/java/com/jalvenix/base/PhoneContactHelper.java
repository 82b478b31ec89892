/*
 * Reads the phone's contacts and writes customers into them through the contacts provider.
 * getPhoneContacts folds the provider's data rows into one PhoneContact per raw contact id.
 * mergeContacts matches each customer to those contacts by name and either calls addContact or
 * writes only the missing phones and emails. Every write is a batch of insert operations run by
 * apply: in a new contact's batch the first insert creates the raw contact, and addDetails and row
 * point the later rows at it by back reference, or at an existing raw contact id.
 */
package com.jalvenix.base;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalvenix.content.CustomerListContent.CustomerItemContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and writes the phone's contacts (the contacts provider): the customer book exports
 * customers into it (a new contact, or the phones and emails a contact of the same name lacks),
 * and the import screen reads it.
 */
public class PhoneContactHelper {

	/** One contact of the phone: its raw contact id, name, phones and emails. */
	public static class PhoneContact {
		/**
		 * The key the data rows are grouped by, and the raw contact that mergeContacts adds
		 * missing phones and emails to.
		 */
		public long rawContactId;
		public String name = "";
		public ArrayList<String> phones = new ArrayList<String>();
		public ArrayList<String> emails = new ArrayList<String>();
	}

	private final ContentResolver resolver;

	public PhoneContactHelper(Context context) {
		resolver = context.getContentResolver();
	}

	/** The phone's contacts, or null when the phone holds none or they can't be read. */
	public List<PhoneContact> getPhoneContacts() {
		// One entry per raw contact id, kept in the order in which each id's first row came from
		// the cursor.
		LinkedHashMap<Long, PhoneContact> contacts = new LinkedHashMap<Long, PhoneContact>();
		Cursor cursor = null;
		try {
			// The projection's order fixes the column indexes 0, 1 and 2 read below.
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID,
					ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1}, null, null, null);
			if (cursor == null) {
				return null;
			}
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String type = cursor.getString(1);
				String value = cursor.getString(2);
				// The contact is made before the null check, so a raw contact whose rows all lack
				// DATA1 is still listed, with name "".
				PhoneContact contact = contacts.get(id);
				if (contact == null) {
					contact = new PhoneContact();
					contact.rawContactId = id;
					contacts.put(id, contact);
				}
				if (value == null) {
					continue;
				}
				// Rows of other mimetypes are skipped; when a contact has several name rows, the
				// last one read wins.
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
					contact.name = value;
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
					contact.phones.add(value);
				} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
					contact.emails.add(value);
				}
			}
		} catch (RuntimeException e) {
			// Without permission to read contacts the query throws a SecurityException, which
			// lands here.
			Log.w("PhoneContactHelper", "contacts not readable", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Callers must handle null, both for an empty contacts list and for a failed read.
		return contacts.isEmpty() ? null : new ArrayList<PhoneContact>(contacts.values());
	}

	/** Writes the customer as a new contact: name, phones, emails, company and position. */
	public boolean addContact(CustomerItemContent customer) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Index 0 of the batch: a raw contact with no account; every later insert refers back to
		// it by that index.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, customer.getName()).build());
		// Both getters are called with equals, so neither may return null; a company or position
		// adds an organization row.
		if (!customer.getShowCompanyname().equals("") || !customer.getPosition().equals("")) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, customer.getShowCompanyname())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, customer.getPosition()).build());
		}
		// -1 makes row() refer back to the raw contact inserted at index 0 of this batch.
		addDetails(ops, -1, customer.getPhones(), customer.getEmails());
		return apply(ops);
	}

	/**
	 * Writes each customer into the contacts: to the contact of the same name the phones and emails
	 * it lacks, else as a new contact. False when a new contact could not be written.
	 */
	public boolean mergeContacts(List<PhoneContact> contacts, List<CustomerItemContent> customers) {
		// Only failed new contacts make this false; a failed write of missing details is logged
		// but still counts as written.
		boolean written = true;
		for (CustomerItemContent customer : customers) {
			// The first contact whose name is exactly equal (case matters) is used; any later
			// contact of the same name is left alone.
			PhoneContact same = null;
			for (PhoneContact contact : contacts) {
				if (contact.name.equals(customer.getName())) {
					same = contact;
					break;
				}
			}
			if (same == null) {
				if (!addContact(customer)) {
					written = false;
				}
				continue;
			}
			// Exact string comparison: "138 0000" and "1380000" count as different numbers, so the
			// second would be added.
			ArrayList<String> phones = new ArrayList<String>();
			for (String phone : customer.getPhones()) {
				if (!same.phones.contains(phone)) {
					phones.add(phone);
				}
			}
			ArrayList<String> emails = new ArrayList<String>();
			for (String email : customer.getEmails()) {
				if (!same.emails.contains(email)) {
					emails.add(email);
				}
			}
			// When nothing is missing, no batch is run.
			if (!phones.isEmpty() || !emails.isEmpty()) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				addDetails(ops, same.rawContactId, phones, emails);
				// The contact's lists grow only after a successful write, so a second customer of
				// the same name with the same phone in this call finds it present and writes
				// nothing.
				if (apply(ops)) {
					same.phones.addAll(phones);
					same.emails.addAll(emails);
				}
			}
		}
		return written;
	}

	/** Phone and email rows for the raw contact rawContactId (-1: the one inserted first in ops). */
	private static void addDetails(ArrayList<ContentProviderOperation> ops, long rawContactId, List<String> phones, List<String> emails) {
		if (phones != null) {
			for (String phone : phones) {
				ops.add(row(rawContactId).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
			}
		}
		if (emails != null) {
			for (String email : emails) {
				ops.add(row(rawContactId).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
			}
		}
	}

	private static ContentProviderOperation.Builder row(long rawContactId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// A negative id is valid only in a batch whose first operation inserts the raw contact, as
		// in addContact.
		return rawContactId < 0 ? builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				: builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	}

	private boolean apply(ArrayList<ContentProviderOperation> ops) {
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.w("PhoneContactHelper", "contact not written", e);
			return false;
		}
	}
}
