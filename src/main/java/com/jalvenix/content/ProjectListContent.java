package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The projects the user may see. Each project belongs to a group (from_group_id), has a creator
 * (user_id) and owners (owner_uids), and may be a favourite (is_fav "1") or archived
 * (is_archive "1").
 */
public class ProjectListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<ProjectItemContent> data = new ArrayList<ProjectItemContent>();

	public ArrayList<ProjectItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<ProjectItemContent> data) {
		this.data = data;
	}

	/** One project. */
	public static class ProjectItemContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String title = "";
		private String user_id = "";
		private ArrayList<String> owner_uids = new ArrayList<String>();
		private String from_group_id = "";
		private String is_fav = "0";
		private String is_archive = "0";
		private String created = "";

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getUser_id() { return user_id; }
		public void setUser_id(String user_id) { this.user_id = user_id; }
		public ArrayList<String> getOwner_uids() { return owner_uids; }
		public void setOwner_uids(ArrayList<String> owner_uids) { this.owner_uids = owner_uids; }
		public String getFrom_group_id() { return from_group_id; }
		public void setFrom_group_id(String from_group_id) { this.from_group_id = from_group_id; }
		public String getIs_fav() { return is_fav; }
		public void setIs_fav(String is_fav) { this.is_fav = is_fav; }
		public String getIs_archive() { return is_archive; }
		public void setIs_archive(String is_archive) { this.is_archive = is_archive; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }
	}

	/** Orders projects by when they were made: newest first when newestFirst, else oldest first. */
	public static class ProjectCompartor implements Comparator<ProjectItemContent> {
		private final boolean newestFirst;

		public ProjectCompartor(boolean newestFirst) {
			this.newestFirst = newestFirst;
		}

		@Override
		public int compare(ProjectItemContent a, ProjectItemContent b) {
			int order = compareCreated(a, b);
			return newestFirst ? -order : order;
		}
	}

	/** The lists' usual order: newest first. */
	public static class ProjectDefaultComparator implements Comparator<ProjectItemContent> {
		@Override
		public int compare(ProjectItemContent a, ProjectItemContent b) {
			return -compareCreated(a, b);
		}
	}

	/** Compares creation times (seconds since 1970 as text; a missing time counts as 0). */
	static int compareCreated(ProjectItemContent a, ProjectItemContent b) {
		return Long.compare(time(a.getCreated()), time(b.getCreated()));
	}

	private static long time(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
