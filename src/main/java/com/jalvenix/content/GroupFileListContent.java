/*
 * Holds a list of file rows, each a GroupFileContent of text fields that can travel as JSON, as
 * Serializable data, or as an Android Parcel between screens. A row also builds a web link to the
 * file from the client's base URL and its download_id. writeToParcel and CREATOR must keep the
 * same field order, since a Parcel stores values by position, not by name.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of files (of a group, a person, a task...).
 */
public class GroupFileListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so a reply without data still gives a list to iterate.
	 */
	private ArrayList<GroupFileContent> data = new ArrayList<GroupFileContent>();

	public ArrayList<GroupFileContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupFileContent> data) {
		this.data = data;
	}

	/** One file: its title, where it is stored, and who put it where. */
	public static class GroupFileContent implements Serializable, android.os.Parcelable {
		private static final long serialVersionUID = 1L;

		/**
		 * Row fields start as "", but the setters and createFromParcel store null as given;
		 * Parcel.readString returns null for a null that was written.
		 */
		private String id = "";
		private String title = "";
		private String file_name = "";
		private String file_url = "";
		private String type = "";
		private String user_id = "";
		private String from_group_id = "";
		private String from_group_name = "";
		private String p2p_another_uid = "";
		private String created = "";
		private String download_id = "";

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getFile_name() { return file_name; }
		public void setFile_name(String file_name) { this.file_name = file_name; }
		public String getFile_url() { return file_url; }
		public void setFile_url(String file_url) { this.file_url = file_url; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getUser_id() { return user_id; }
		public void setUser_id(String user_id) { this.user_id = user_id; }
		public String getFrom_group_id() { return from_group_id; }
		public void setFrom_group_id(String from_group_id) { this.from_group_id = from_group_id; }
		public String getFrom_group_name() { return from_group_name; }
		public void setFrom_group_name(String from_group_name) { this.from_group_name = from_group_name; }
		public String getP2p_another_uid() { return p2p_another_uid; }
		public void setP2p_another_uid(String p2p_another_uid) { this.p2p_another_uid = p2p_another_uid; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }
		public String getDownload_id() { return download_id; }
		public void setDownload_id(String download_id) { this.download_id = download_id; }

		/** A picture's size, as the upload measured it. */
		private String width = "";
		private String height = "";

		public String getWidth() { return width; }
		public void setWidth(String width) { this.width = width; }
		public String getHeight() { return height; }
		public void setHeight(String height) { this.height = height; }

		/** The uploader's name as the server knows it, and the file's size in bytes. */
		private String nickname = "";
		private String size = "";

		public String getNickname() { return nickname; }
		public void setNickname(String nickname) { this.nickname = nickname; }
		public String getSize() { return size; }
		public void setSize(String size) { this.size = size; }

		/**
		 * The file's share link on the server: its current download id (a reset gives a new one and
		 * the old link stops working) and who shared it.
		 */
		public String getFileWebAddress(String nick) {
			// Uri.encode percent-encodes both values, so a space or '&' cannot break the query,
			// and a null nick becomes an empty from parameter; for example nick "A B" ends the
			// link with "&from=A%20B".
			return com.jalvenix.net.ApiClient.getBaseUrl() + "/file/web?download_id=" + android.net.Uri.encode(download_id)
					+ "&from=" + android.net.Uri.encode(nick == null ? "" : nick);
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(android.os.Parcel out, int flags) {
			// Writes fifteen strings in a fixed order; a new field must be added here and read at
			// the same position in createFromParcel, or every later field would shift.
			for (String value : new String[] { id, title, file_name, file_url, type, user_id, from_group_id, from_group_name,
					p2p_another_uid, created, download_id, width, height, nickname, size }) {
				out.writeString(value);
			}
		}

		public static final android.os.Parcelable.Creator<GroupFileContent> CREATOR = new android.os.Parcelable.Creator<GroupFileContent>() {
			@Override
			public GroupFileContent createFromParcel(android.os.Parcel in) {
				// Starts from a fresh row whose defaults are overwritten by each read, in the
				// order writeToParcel used.
				GroupFileContent file = new GroupFileContent();
				file.id = in.readString();
				file.title = in.readString();
				file.file_name = in.readString();
				file.file_url = in.readString();
				file.type = in.readString();
				file.user_id = in.readString();
				file.from_group_id = in.readString();
				file.from_group_name = in.readString();
				file.p2p_another_uid = in.readString();
				file.created = in.readString();
				file.download_id = in.readString();
				file.width = in.readString();
				file.height = in.readString();
				file.nickname = in.readString();
				file.size = in.readString();
				return file;
			}

			@Override
			public GroupFileContent[] newArray(int size) {
				// Parcelable needs this to build typed arrays; the entries start null.
				return new GroupFileContent[size];
			}
		};
	}
}
