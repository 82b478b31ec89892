package com.fsck.k9;

import com.fsck.k9.mailstore.LocalStore;

import java.util.UUID;

/**
 * Stand-in for the mail library's account (com.fsck.k9.Account): its id, address, signature, the
 * incoming and outgoing server settings (as URIs), the names of its folders and its local store.
 * Only the members the app calls.
 */
public class Account {

	/** Which server a settings check is about. */
	public enum CheckDirection {
		INCOMING, OUTGOING
	}

	private final String uuid = UUID.randomUUID().toString();
	private final LocalStore localStore = new LocalStore(uuid);
	private String email = "";
	private String signature = "";
	private String storeUri;
	private String transportUri;
	private String inboxFolderName = "INBOX";
	private String sentFolderName = "Sent";
	private String draftsFolderName = "Drafts";
	private String trashFolderName = "Trash";
	private String archiveFolderName = "Archive";

	/** The account's id (getUuid). */
	public String d() {
		return uuid;
	}

	/** Saves the account in the store (save(Preferences)). */
	public void d(f preferences) {
		preferences.save(this);
	}

	/** The mail address (getEmail). */
	public String j() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** The signature (getSignature). */
	public String i() {
		return signature;
	}

	/** Sets the signature (setSignature). */
	public void e(String signature) {
		this.signature = signature;
	}

	public String getStoreUri() {
		return storeUri;
	}

	public void setStoreUri(String storeUri) {
		this.storeUri = storeUri;
	}

	public String getTransportUri() {
		return transportUri;
	}

	public void setTransportUri(String transportUri) {
		this.transportUri = transportUri;
	}

	public String getInboxFolderName() {
		return inboxFolderName;
	}

	/** The folder of sent mails (getSentFolderName). */
	public String u() {
		return sentFolderName;
	}

	public void setSentFolderName(String name) {
		sentFolderName = name;
	}

	public void setDraftsFolderName(String name) {
		draftsFolderName = name;
	}

	public void setTrashFolderName(String name) {
		trashFolderName = name;
	}

	/** Sets the archive folder (setArchiveFolderName). */
	public void j(String name) {
		archiveFolderName = name;
	}

	/** The mails on the device (getLocalStore). */
	public LocalStore Q() {
		return localStore;
	}
}
