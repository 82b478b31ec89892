package com.fsck.k9;

import android.content.SharedPreferences;

import com.fsck.k9.mailstore.LocalStore;

import java.util.UUID;

/**
 * Stand-in for the mail library's account (com.fsck.k9.Account): its id, address, signature, the
 * incoming and outgoing server settings (as URIs), the names of its folders and its local store.
 * Once saved, each change is kept in the store. Only the members the app calls.
 */
public class Account {

	/** Which server a settings check is about. */
	public enum CheckDirection {
		INCOMING, OUTGOING
	}

	private final String uuid;
	private final LocalStore localStore;
	/** The store that keeps the account once it is saved. */
	f store;
	private String email = "";
	private String signature = "";
	private String storeUri;
	private String transportUri;
	private String inboxFolderName = "INBOX";
	private String sentFolderName = "Sent";
	private String draftsFolderName = "Drafts";
	private String trashFolderName = "Trash";
	private String archiveFolderName = "Archive";

	public Account() {
		this(UUID.randomUUID().toString());
	}

	Account(String uuid) {
		this.uuid = uuid;
		this.localStore = new LocalStore(uuid);
	}

	/** Reads the account kept in the app's preferences under uuid. */
	Account(String uuid, SharedPreferences storage) {
		this(uuid);
		email = storage.getString(uuid + ".email", email);
		signature = storage.getString(uuid + ".signature", signature);
		storeUri = storage.getString(uuid + ".storeUri", null);
		transportUri = storage.getString(uuid + ".transportUri", null);
		sentFolderName = storage.getString(uuid + ".sentFolderName", sentFolderName);
		draftsFolderName = storage.getString(uuid + ".draftsFolderName", draftsFolderName);
		trashFolderName = storage.getString(uuid + ".trashFolderName", trashFolderName);
		archiveFolderName = storage.getString(uuid + ".archiveFolderName", archiveFolderName);
	}

	/** Writes the account into the app's preferences. */
	void write(SharedPreferences.Editor editor) {
		editor.putString(uuid + ".email", email);
		editor.putString(uuid + ".signature", signature);
		editor.putString(uuid + ".storeUri", storeUri);
		editor.putString(uuid + ".transportUri", transportUri);
		editor.putString(uuid + ".sentFolderName", sentFolderName);
		editor.putString(uuid + ".draftsFolderName", draftsFolderName);
		editor.putString(uuid + ".trashFolderName", trashFolderName);
		editor.putString(uuid + ".archiveFolderName", archiveFolderName);
	}

	private void changed() {
		if (store != null) {
			store.save(this);
		}
	}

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
		changed();
	}

	/** The signature (getSignature). */
	public String i() {
		return signature;
	}

	/** Sets the signature (setSignature). */
	public void e(String signature) {
		this.signature = signature;
		changed();
	}

	public String getStoreUri() {
		return storeUri;
	}

	public void setStoreUri(String storeUri) {
		this.storeUri = storeUri;
		changed();
	}

	public String getTransportUri() {
		return transportUri;
	}

	public void setTransportUri(String transportUri) {
		this.transportUri = transportUri;
		changed();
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
		changed();
	}

	public void setDraftsFolderName(String name) {
		draftsFolderName = name;
		changed();
	}

	public void setTrashFolderName(String name) {
		trashFolderName = name;
		changed();
	}

	/** Sets the archive folder (setArchiveFolderName). */
	public void j(String name) {
		archiveFolderName = name;
		changed();
	}

	/** The mails on the device (getLocalStore). */
	public LocalStore Q() {
		return localStore;
	}
}
