/*
 * Stores the announcement list reply: BaseContent supplies the status envelope, data holds the
 * announcements, and each announcement carries its author id, title, text, creation time and
 * attached files. Every class is Serializable with serialVersionUID 1, and every field starts as
 * "" or an empty list rather than null, so a fresh object can be read without null checks.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of getAnnouncements: the company's announcements the user can read, newest first.
 */
public class AnnouncementListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so a reply object that is never filled reads as zero announcements; only
	 * setData(null) makes it null.
	 */
	private ArrayList<AnnouncementItem> data = new ArrayList<AnnouncementItem>();

	public ArrayList<AnnouncementItem> getData() {
		return data;
	}

	public void setData(ArrayList<AnnouncementItem> data) {
		this.data = data;
	}

	public static class AnnouncementItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String user_id = "";
		private String title = "";
		private String content = "";
		/**
		 * Kept as the text it was given; comparing dates needs parsing, since nothing here
		 * converts it.
		 */
		private String created = "";
		/**
		 * An announcement with no attachments reads as an empty list, so a loop over files simply
		 * runs zero times.
		 */
		private ArrayList<CreateAnnouncementFile> files = new ArrayList<CreateAnnouncementFile>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public ArrayList<CreateAnnouncementFile> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<CreateAnnouncementFile> files) {
			this.files = files;
		}
	}

	/** A file of an announcement: its address, name and kind ("files", "voice" or "" for a picture). */
	public static class CreateAnnouncementFile implements Serializable {
		private static final long serialVersionUID = 1L;

		private String file_url = "";
		private String file_name = "";
		private String type = "";

		public String getFile_url() {
			return file_url;
		}

		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}

		public String getFile_name() {
			return file_name;
		}

		public void setFile_name(String file_name) {
			this.file_name = file_name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
