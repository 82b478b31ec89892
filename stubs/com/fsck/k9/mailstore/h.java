package com.fsck.k9.mailstore;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the mail library's stored message (com.fsck.k9.mailstore.LocalMessage, obfuscated
 * "h"): headers, flags, the text and the attachments of one mail in a LocalFolder.
 */
public class h extends Message {
	LocalFolder folder;
	private final String uid;
	private final String subject;
	private final Address[] from;
	private final Address[] to;
	private final Address[] cc;
	private final Date sentDate;
	private String text;
	private final List<b_2> attachments = new ArrayList<b_2>();
	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public h(String uid, String subject, Address[] from, Address[] to, Address[] cc, Date sentDate, String text) {
		this.uid = uid;
		this.subject = subject;
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.sentDate = sentDate;
		this.text = text;
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public Address[] getFrom() {
		return from;
	}

	@Override
	public Address[] getRecipients(RecipientType type) throws MessagingException {
		if (type == RecipientType.TO) {
			return to;
		}
		return type == RecipientType.CC ? cc : new Address[0];
	}

	public Date getSentDate() {
		return sentDate;
	}

	@Override
	public synchronized boolean isSet(Flag flag) {
		return flags.contains(flag);
	}

	public synchronized void setFlag(Flag flag, boolean set) {
		if (set) {
			flags.add(flag);
		} else {
			flags.remove(flag);
		}
	}

	/** Whether the text is still missing (not downloaded): then there is no body to show. */
	public boolean j() {
		return text == null;
	}

	/** The text of the mail (getTextForDisplay); html only if asHtml and the text is html. */
	public String a(boolean asHtml) throws MessagingException {
		return text == null ? "" : text;
	}

	public List<b_2> getAttachments() {
		return attachments;
	}

	public LocalFolder getFolder() {
		return folder;
	}

	public MessageReference makeMessageReference() {
		return new MessageReference(folder.getAccountUuid(), folder.getName(), uid);
	}
}
