/*
 * Names one stored mail by account uuid, folder name and uid; equality and hashing use all three,
 * and writeToParcel writes them in the order createFromParcel reads them back.
 */
package com.fsck.k9.mailstore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the mail library's message reference (com.fsck.k9.mailstore.MessageReference): the
 * account uuid (b), folder (c) and uid (d) that name one stored mail.
 */
public class MessageReference implements Parcelable {
	private final String accountUuid;
	private final String folderName;
	private final String uid;

	public MessageReference(String accountUuid, String folderName, String uid) {
		this.accountUuid = accountUuid;
		this.folderName = folderName;
		this.uid = uid;
	}

	public String b() {
		return accountUuid;
	}

	public String c() {
		return folderName;
	}

	public String d() {
		return uid;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MessageReference)) {
			return false;
		}
		MessageReference ref = (MessageReference) other;
		return accountUuid.equals(ref.accountUuid) && folderName.equals(ref.folderName) && uid.equals(ref.uid);
	}

	@Override
	public int hashCode() {
		return (accountUuid + "/" + folderName + "/" + uid).hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accountUuid);
		dest.writeString(folderName);
		dest.writeString(uid);
	}

	public static final Creator<MessageReference> CREATOR = new Creator<MessageReference>() {
		@Override
		public MessageReference createFromParcel(Parcel in) {
			return new MessageReference(in.readString(), in.readString(), in.readString());
		}

		@Override
		public MessageReference[] newArray(int size) {
			return new MessageReference[size];
		}
	};
}
