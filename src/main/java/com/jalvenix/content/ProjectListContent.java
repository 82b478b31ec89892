/*
 * Holds the reply's project list and favourite list, and gives each project the checks and texts
 * that screens need. The rights checks compare the creator and owner ids with the signed-in user
 * from UserSession, and the owner names come from DataService's group users. A project crosses
 * Parcels and deep copies as fastjson JSON text, so what survives is exactly what fastjson writes
 * and reads back for the class. The three comparators all sort by creation time through
 * compareCreated, which turns text that is not a number into 0 so it sorts as oldest.
 */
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

	/**
	 * Starts empty rather than null, so a list that was never set iterates as no projects.
	 */
	private ArrayList<ProjectItemContent> data = new ArrayList<ProjectItemContent>();

	public ArrayList<ProjectItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<ProjectItemContent> data) {
		this.data = data;
	}

	/** The user's favourite projects, sent beside data (ProjectListLoader adds those data lacks). */
	private ArrayList<ProjectItemContent> favs = new ArrayList<ProjectItemContent>();

	public ArrayList<ProjectItemContent> getFavs() {
		return favs;
	}

	public void setFavs(ArrayList<ProjectItemContent> favs) {
		this.favs = favs;
	}

	/** One project. */
	public static class ProjectItemContent implements Serializable, android.os.Parcelable {
		private static final long serialVersionUID = 1L;

		/** The project's custom fields as filled in. */
		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();

		public ArrayList<ShenpiCustomItemContent> getExt_info() { return ext_info; }
		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) { this.ext_info = ext_info; }

		/** Parcelled as its JSON text. */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(android.os.Parcel out, int flags) {
			// The whole project goes in as one JSON string; createFromParcel must read exactly one
			// string to stay in step.
			out.writeString(com.alibaba.fastjson.JSON.toJSONString(this));
		}

		public static final android.os.Parcelable.Creator<ProjectItemContent> CREATOR = new android.os.Parcelable.Creator<ProjectItemContent>() {
			@Override
			public ProjectItemContent createFromParcel(android.os.Parcel in) {
				// parseObject builds a fresh project, so the receiver shares no lists with the
				// sender.
				return com.alibaba.fastjson.JSON.parseObject(in.readString(), ProjectItemContent.class);
			}

			@Override
			public ProjectItemContent[] newArray(int size) {
				return new ProjectItemContent[size];
			}
		};

		private String id = "";
		private String title = "";
		private String user_id = "";
		private ArrayList<String> owner_uids = new ArrayList<String>();
		private String from_group_id = "";
		/**
		 * The flags are text: only "1" counts as set, and the defaults "0" count as not set.
		 */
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

		private String content = "";
		/** When the user made it a favourite (seconds since 1970). */
		private String fav_created = "";
		private String nickname = "";
		private String date_start = "";
		private String date_end = "";
		private ArrayList<String> member_uids = new ArrayList<String>();
		private ArrayList<String> follower_uids = new ArrayList<String>();
		private String from_group_name = "";
		/** "true" when the project spans departments. */
		private String is_crossdep = "false";
		/**
		 * Counts are text; getProjectStatusText compares total_count and complete_count as
		 * strings, not numbers.
		 */
		private String total_count = "0";
		private String complete_count = "0";
		private String doing_count = "0";
		/**
		 * Starts empty, unlike the other counts, which start as "0".
		 */
		private String file_count = "";
		private String progress = "0";
		private String total_time = "0";
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();

		public String getFav_created() { return fav_created; }
		public void setFav_created(String fav_created) { this.fav_created = fav_created; }
		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
		public String getNickname() { return nickname; }
		public void setNickname(String nickname) { this.nickname = nickname; }
		public String getDate_start() { return date_start; }
		public void setDate_start(String date_start) { this.date_start = date_start; }
		public String getDate_end() { return date_end; }
		public void setDate_end(String date_end) { this.date_end = date_end; }
		public ArrayList<String> getMember_uids() { return member_uids; }
		public void setMember_uids(ArrayList<String> member_uids) { this.member_uids = member_uids; }
		public ArrayList<String> getFollower_uids() { return follower_uids; }
		public void setFollower_uids(ArrayList<String> follower_uids) { this.follower_uids = follower_uids; }
		public String getFrom_group_name() { return from_group_name; }
		public void setFrom_group_name(String from_group_name) { this.from_group_name = from_group_name; }
		public String getIs_crossdep() { return is_crossdep; }
		public void setIs_crossdep(String is_crossdep) { this.is_crossdep = is_crossdep; }
		public String getTotal_count() { return total_count; }
		public void setTotal_count(String total_count) { this.total_count = total_count; }
		public String getComplete_count() { return complete_count; }
		public void setComplete_count(String complete_count) { this.complete_count = complete_count; }
		public String getDoingCount() { return doing_count; }
		public void setDoingCount(String doing_count) { this.doing_count = doing_count; }
		public String getFile_count() { return file_count; }
		public void setFile_count(String file_count) { this.file_count = file_count; }
		public String getProgress() { return progress; }
		public void setProgress(String progress) { this.progress = progress; }
		public String getTotal_time() { return total_time; }
		public void setTotal_time(String total_time) { this.total_time = total_time; }
		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() { return table_apps; }
		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) { this.table_apps = table_apps; }
		public ArrayList<CustomerCommentsItemContent> getComments() { return comments; }
		public void setComments(ArrayList<CustomerCommentsItemContent> comments) { this.comments = comments; }

		/** The creator and the owners may change the project. */
		public boolean checkEditRight() {
			// With no signed-in profile the id is "", which matches only a project whose creator
			// is also empty or whose owners include "".
			String uid = currentUserId();
			// A null owner list, as a setter or JSON may leave it, grants nothing beyond the
			// creator check.
			return uid.equals(user_id) || (owner_uids != null && owner_uids.contains(uid));
		}

		/** Only the creator may delete it. */
		public boolean checkDeleteRight() {
			return currentUserId().equals(user_id);
		}

		public boolean isFollower(String userId) {
			return follower_uids != null && follower_uids.contains(userId);
		}

		/** The owners' names, joined by "、". */
		public String getProjectOwnerString() {
			StringBuilder text = new StringBuilder();
			// A null owner list is read as empty, giving "".
			for (String uid : owner_uids == null ? new ArrayList<String>() : owner_uids) {
				// Owners that DataService does not know are skipped: owners a, b, c with b unknown
				// give "A、C".
				com.jalvenix.content.GroupInfoContent.GroupUser user = com.jalvenix.service.DataService.getInstance().getGroupUser(uid);
				if (user != null) {
					// The separator goes only before the second and later names, so one owner
					// gives just the name.
					text.append(text.length() > 0 ? "、" : "").append(user.getNickname());
				}
			}
			return text.toString();
		}

		/** The owners' names (a cross-department project's row shows them). */
		public String getOwnerString() {
			return getProjectOwnerString();
		}

		public String getProjectStatusText() {
			// Archived wins over the counts, so an archived project is never shown as done.
			if ("1".equals(is_archive)) {
				return "已归档";
			}
			// Done only when the total is not "0" and equals the done count as text: "3" and "3"
			// give 已完成, "0" and "0" give 进行中, and "3" against "03" gives 进行中.
			return !"0".equals(total_count) && total_count.equals(complete_count) ? "已完成" : "进行中";
		}

		/** A copy through serialization: changing it leaves this project as it was. */
		public Object deepClone() {
			// Returns Object, so callers cast the result back to ProjectItemContent.
			return com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(this), ProjectItemContent.class);
		}

		public boolean isOwner(String userId) {
			return owner_uids != null && owner_uids.contains(userId);
		}

		public boolean isMember(String userId) {
			return member_uids != null && member_uids.contains(userId);
		}

		/** Who may own the project's jobs: its owners and members (user ids, each once). */
		public ArrayList<String> getJobOwners() {
			ArrayList<String> ids = new ArrayList<String>();
			// Owners come first and then members, so the owners keep their places ahead: owners a,
			// b and members b, c give a, b, c.
			for (ArrayList<String> list : java.util.Arrays.asList(owner_uids, member_uids)) {
				// A null list adds nothing.
				for (String uid : list == null ? new ArrayList<String>() : list) {
					if (!ids.contains(uid)) {
						ids.add(uid);
					}
				}
			}
			return ids;
		}

		/** A project of no department that spans none either: its jobs are private like the user's own. */
		public boolean checkIsPrivateProject() {
			// Both parts must hold: group "" with is_crossdep "false" is private, group "" with
			// "true" is not, and any non-empty group is not.
			return (from_group_id == null || from_group_id.equals("")) && !"true".equals(is_crossdep);
		}

		private static String currentUserId() {
			UserProfile user = com.jalvenix.base.UserSession.getUserProfile();
			return user == null ? "" : user.getId();
		}
	}

	/** Orders projects by when they were made: newest first when newestFirst, else oldest first. */
	public static class ProjectCompartor implements Comparator<ProjectItemContent> {
		private final boolean newestFirst;

		public ProjectCompartor(boolean newestFirst) {
			this.newestFirst = newestFirst;
		}

		@Override
		public int compare(ProjectItemContent a, ProjectItemContent b) {
			// Negating the result turns the oldest-first order into newest first.
			int order = compareCreated(a, b);
			return newestFirst ? -order : order;
		}
	}

	/** The home list's order: favourites first, then newest first. */
	public static class ProjectComparator implements Comparator<ProjectItemContent> {
		@Override
		public int compare(ProjectItemContent a, ProjectItemContent b) {
			// Only differing flags decide here; when neither is "1" but they differ, such as "0"
			// against "", b goes first.
			if (!a.getIs_fav().equals(b.getIs_fav())) {
				return "1".equals(a.getIs_fav()) ? -1 : 1;
			}
			// Equal flags fall back to newest first.
			return -compareCreated(a, b);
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
		// Long.compare avoids the overflow that subtracting two large times could cause.
		return Long.compare(time(a.getCreated()), time(b.getCreated()));
	}

	private static long time(String text) {
		try {
			// Long.parseLong throws NumberFormatException for null as well as for "" or any other
			// text, so all of them count as 0.
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
