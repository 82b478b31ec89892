/*
 * Holds a page of tasks and the rules the task lists apply to them. JobItemContent keeps one
 * task's dates as text and derives its state from them (complete, expired, started, due today,
 * next reminder) through the shared parseDate and sameDay helpers. The comparators build on each
 * other: JobItemComparator adds level as a tie-breaker to JobSortComparator. JobOrderComparator
 * orders by getRemindMillis() first and then falls back to JobSortComparator. A task crosses a
 * Parcel as its class name plus its fastjson text.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.GroupInfoContent.GroupUser;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * A page of tasks: the items, and the counts the lists show (total and completed).
 */
public class JobListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the counts, this starts as null; sortItemByCreateTime returns null in that case, and
	 * other readers must check for it.
	 */
	private ArrayList<JobItemContent> data = null;
	/**
	 * Both counts are text starting at "0" and are set separately from data, so they need not
	 * match data.size().
	 */
	private String total_count = "0";
	private String complete_count = "0";

	public ArrayList<JobItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<JobItemContent> data) {
		this.data = data;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	public String getComplete_count() {
		return complete_count;
	}

	public void setComplete_count(String complete_count) {
		this.complete_count = complete_count;
	}

	/** Sorts the items newest first by their creation time and returns them. */
	public ArrayList<JobItemContent> sortItemByCreateTime() {
		// Sorts the list in place and returns the same list object, so anyone holding data sees
		// the new order too.
		if (data != null) {
			Collections.sort(data, new Comparator<JobItemContent>() {
				@Override
				public int compare(JobItemContent a, JobItemContent b) {
					// Compares created as text with b first, which gives newest first. This
					// follows time order only while every value uses the same zero-padded
					// "yyyy-MM-dd HH:mm:ss" layout.
					return b.getCreated().compareTo(a.getCreated());
				}
			});
		}
		return data;
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" (or its date part); null when empty or unreadable. */
	static Date parseDate(String text) {
		// Text shorter than the ten characters of "yyyy-MM-dd" cannot hold a full date, so both
		// null and too-short input give null.
		if (text == null || text.length() < 10) {
			return null;
		}
		try {
			// Chooses the pattern by length: 19 or more characters use seconds, 16 to 18 use
			// minutes, and 10 to 15 use the date alone. A new SimpleDateFormat is made on each
			// call because that class is not thread-safe. Locale.US keeps parsing independent of
			// the device locale, and the default time zone applies.
			String pattern = text.length() >= 19 ? "yyyy-MM-dd HH:mm:ss" : text.length() >= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			// Unreadable text gives null, which the callers here treat as no date: not expired,
			// not started, not today, and no reminder.
			return null;
		}
	}

	static boolean sameDay(Date a, Date b) {
		// A missing date never matches, so a task without a start or an end is never reported as
		// starting or ending today.
		if (a == null || b == null) {
			return false;
		}
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Same day means the same YEAR and DAY_OF_YEAR in the default time zone that
		// Calendar.getInstance() uses; the time of day is ignored.
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/** One task as the lists show it. Status "5-complete" is done. */
	public static class JobItemContent implements Serializable, Parcelable {
		private static final long serialVersionUID = 1L;

		/** A task travels in an Intent as its class name and its JSON. */
		public static final Parcelable.Creator<JobItemContent> CREATOR = new Parcelable.Creator<JobItemContent>() {
			@Override
			public JobItemContent createFromParcel(Parcel in) {
				// Reads the class name first and then the JSON, the same order in which
				// writeToParcel writes them, so a subclass is rebuilt as itself.
				String type = in.readString();
				String json = in.readString();
				try {
					return (JobItemContent) JSON.parseObject(json, Class.forName(type));
				} catch (ClassNotFoundException e) {
					// If that class cannot be found, the JSON is read as a plain item, which keeps
					// only the fields this class declares.
					return JSON.parseObject(json, JobItemContent.class);
				}
			}

			@Override
			public JobItemContent[] newArray(int size) {
				return new JobItemContent[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(getClass().getName());
			dest.writeString(JSON.toJSONString(this));
		}

		public static final String STATU_COMPLETE = "5-complete";

		private String id = "";
		private String user_id = "";
		private String nickname = "";
		private String avatar = "";
		private String content = "";
		private String content_rich = "";
		private String statu = "";
		private String level = "";
		private String start_date = "";
		private String end_date = "";
		private String end_date_normal = "";
		private String complete_date = "";
		private String created = "";
		private String modified = "";
		private String from_group_id = "";
		private String from_group_name = "";
		private String project_id = "";
		private String project_title = "";
		private String customer_id = "";
		private String workplan_id = "";
		private String p2p_another_uid = "";
		private String visible = "";
		private String is_cycle = "0";
		private String cycle_type = "";
		private String cycle_end = "";
		private String schedule_duration = "";
		private String end_minutes = "";
		private String is_add_owner = "0";
		private String jobDoneTemplateId = "";
		/**
		 * Each owner carries its own statu, which isUserFinish reads; findOwner returns the first
		 * owner whose user_id matches.
		 */
		private ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		private ArrayList<String> followers = new ArrayList<String>();
		/**
		 * Reminder offsets in minutes before the due time, kept as text; getTodayVaildRemindTime
		 * skips entries that do not parse as whole numbers.
		 */
		private ArrayList<String> notice_set = new ArrayList<String>();
		private ArrayList<String> resource = new ArrayList<String>();
		private ArrayList<String> resource_length = new ArrayList<String>();
		private ArrayList<String> subtasks_order = new ArrayList<String>();

		public GroupUser findOwner(String userId) {
			// A null owners list, a null id or a null entry is passed over, so the search returns
			// null rather than throwing.
			if (owners != null && userId != null) {
				for (GroupUser owner : owners) {
					if (owner != null && userId.equals(owner.getUser_id())) {
						return owner;
					}
				}
			}
			return null;
		}

		public boolean isJobComplete() {
			return STATU_COMPLETE.equals(statu);
		}

		/** Past its end and not done. */
		public boolean isJobExired() {
			Date end = parseDate(getEnd_date_normal());
			// A done task is never expired, and a missing or unreadable end also reads as not
			// expired; the end must lie strictly before now.
			return !isJobComplete() && end != null && end.before(new Date());
		}

		/** Its start time has come. */
		public boolean isJobStart() {
			Date start = parseDate(start_date);
			// A start exactly equal to now counts as started, because only a start after now is
			// rejected.
			return start != null && !start.after(new Date());
		}

		public boolean isJobStartToday() {
			return sameDay(parseDate(start_date), new Date());
		}

		public boolean isJobEndToday() {
			return sameDay(parseDate(getEnd_date_normal()), new Date());
		}

		public boolean isStartEndSameday() {
			return sameDay(parseDate(start_date), parseDate(getEnd_date_normal()));
		}

		/** The signed-in user was added as an owner of someone else's task. */
		public boolean isMyAddOwnerJob() {
			return "1".equals(is_add_owner);
		}

		/** The time the lists sort and group by: the end, or the start when there is no end (or when byStart). */
		public String getSortTime(boolean byStart) {
			String end = getEnd_date_normal();
			// With byStart, a non-empty start wins. Otherwise the end is used, and a task with no
			// end falls back to its start. That start can itself be "", and such a task then sorts
			// last under JobSortComparator.
			if (byStart && !start_date.equals("")) {
				return start_date;
			}
			return end.equals("") ? start_date : end;
		}

		/**
		 * The reminder (minutes before the end) that falls later today, the nearest one; "" when
		 * none does.
		 */
		public String getTodayVaildRemindTime() {
			Date end = parseDate(getEnd_date_normal());
			// There is no reminder for a task with no readable due time, with no reminder list, or
			// that is complete.
			if (end == null || notice_set == null || isJobComplete()) {
				return "";
			}
			Date now = new Date();
			String result = "";
			long best = Long.MAX_VALUE;
			for (String notice : notice_set) {
				long minutes;
				try {
					minutes = Long.parseLong(notice.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				// Example: with the task due at 18:00 and the time now 15:00, reminders "30",
				// "120" and "240" give 17:30, 16:00 and 14:00. 14:00 is past, so 16:00 is the
				// earliest left and "120" is returned.
				long at = end.getTime() - minutes * 60000L;
				// The moment must not be in the past and must fall on today's date. So a reminder
				// tonight for a task due tomorrow still qualifies, while one tomorrow morning does
				// not.
				if (at >= now.getTime() && sameDay(new Date(at), now) && at < best) {
					best = at;
					// The trimmed text is returned so that getRemindMillis can parse it again
					// without failing on spaces.
					result = notice.trim();
				}
			}
			return result;
		}

		/** The moment of getTodayVaildRemindTime(), 0 when there is none. */
		public long getRemindMillis() {
			String remind = getTodayVaildRemindTime();
			Date end = parseDate(getEnd_date_normal());
			// 0 stands for no reminder, so JobOrderComparator puts tasks without a reminder ahead
			// of any task with a real moment.
			if (remind.equals("") || end == null) {
				return 0;
			}
			return end.getTime() - Long.parseLong(remind) * 60000L;
		}

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getUser_id() { return user_id; }
		public void setUser_id(String user_id) { this.user_id = user_id; }
		public String getNickname() { return nickname; }
		public void setNickname(String nickname) { this.nickname = nickname; }
		public String getAvatar() { return avatar; }
		public void setAvatar(String avatar) { this.avatar = avatar; }
		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
		public String getContent_rich() { return content_rich; }
		public void setContent_rich(String content_rich) { this.content_rich = content_rich; }
		public String getStatu() { return statu; }
		public void setStatu(String statu) { this.statu = statu; }
		public String getLevel() { return level; }
		public void setLevel(String level) { this.level = level; }
		public String getStart_date() { return start_date; }
		/**
		 * The start, end and end_date_normal setters turn null into "". getSortTime and
		 * getEnd_date_normal call equals on these fields and rely on that.
		 */
		public void setStart_date(String start_date) { this.start_date = start_date == null ? "" : start_date; }
		public String getEnd_date() { return end_date; }
		public void setEnd_date(String end_date) { this.end_date = end_date == null ? "" : end_date; }
		/** The due time; the plain end date when the server sent none. */
		public String getEnd_date_normal() { return end_date_normal.equals("") ? end_date : end_date_normal; }
		public void setEnd_date_normal(String end_date_normal) { this.end_date_normal = end_date_normal == null ? "" : end_date_normal; }
		public String getComplete_date() { return complete_date; }
		public void setComplete_date(String complete_date) { this.complete_date = complete_date; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }
		public String getModified() { return modified; }
		public void setModified(String modified) { this.modified = modified; }
		public String getFrom_group_id() { return from_group_id; }
		public void setFrom_group_id(String from_group_id) { this.from_group_id = from_group_id == null ? "" : from_group_id; }
		public String getFrom_group_name() { return from_group_name; }
		public void setFrom_group_name(String from_group_name) { this.from_group_name = from_group_name; }
		public String getProject_id() { return project_id; }
		public void setProject_id(String project_id) { this.project_id = project_id == null ? "" : project_id; }
		public String getProject_title() { return project_title; }
		public void setProject_title(String project_title) { this.project_title = project_title; }
		public String getCustomer_id() { return customer_id; }
		public void setCustomer_id(String customer_id) { this.customer_id = customer_id == null ? "" : customer_id; }
		public String getWorkplan_id() { return workplan_id; }
		public void setWorkplan_id(String workplan_id) { this.workplan_id = workplan_id; }
		public String getP2p_another_uid() { return p2p_another_uid; }
		public void setP2p_another_uid(String p2p_another_uid) { this.p2p_another_uid = p2p_another_uid; }
		public String getVisible() { return visible; }
		public void setVisible(String visible) { this.visible = visible; }
		public String getIs_cycle() { return is_cycle; }
		public void setIs_cycle(String is_cycle) { this.is_cycle = is_cycle; }
		public String getCycle_type() { return cycle_type; }
		public void setCycle_type(String cycle_type) { this.cycle_type = cycle_type; }
		public String getCycle_end() { return cycle_end; }
		public void setCycle_end(String cycle_end) { this.cycle_end = cycle_end; }
		public String getSchedule_duration() { return schedule_duration; }
		public void setSchedule_duration(String schedule_duration) { this.schedule_duration = schedule_duration; }
		public String getEnd_minutes() { return end_minutes; }
		public void setEnd_minutes(String end_minutes) { this.end_minutes = end_minutes; }
		public String getIs_add_owner() { return is_add_owner; }
		public void setIs_add_owner(String is_add_owner) { this.is_add_owner = is_add_owner; }
		public String getJobDoneTemplateId() { return jobDoneTemplateId; }
		public void setJobDoneTemplateId(String jobDoneTemplateId) { this.jobDoneTemplateId = jobDoneTemplateId; }
		public ArrayList<GroupUser> getOwners() { return owners; }
		public void setOwners(ArrayList<GroupUser> owners) { this.owners = owners; }
		public ArrayList<String> getFollowers() { return followers; }
		public void setFollowers(ArrayList<String> followers) { this.followers = followers; }
		public ArrayList<String> getNotice_set() { return notice_set; }
		public void setNotice_set(ArrayList<String> notice_set) { this.notice_set = notice_set; }
		public ArrayList<String> getResource() { return resource; }
		public void setResource(ArrayList<String> resource) { this.resource = resource; }
		public ArrayList<String> getResource_length() { return resource_length; }
		public void setResource_length(ArrayList<String> resource_length) { this.resource_length = resource_length; }
		public ArrayList<String> getSubtasks_order() { return subtasks_order; }
		public void setSubtasks_order(ArrayList<String> subtasks_order) { this.subtasks_order = subtasks_order; }

		/** The owner userId has done their part of the task. */
		public boolean isUserFinish(String userId) {
			// Reads the owner's own statu, not the task's, so one owner can be finished while the
			// task as a whole is not.
			GroupUser owner = findOwner(userId);
			return owner != null && STATU_COMPLETE.equals(owner.getStatu());
		}
	}

	/** Orders by the sort time, earliest first; tasks without one go last. */
	public static class JobSortComparator implements Comparator<JobItemContent> {
		@Override
		public int compare(JobItemContent a, JobItemContent b) {
			String ta = a.getSortTime(false);
			String tb = b.getSortTime(false);
			if (ta.equals("") || tb.equals("")) {
				// Two empty times tie, and an empty time sorts after a non-empty one: a with ""
				// against b with a time gives 1, which puts a later.
				return ta.equals("") == tb.equals("") ? 0 : (ta.equals("") ? 1 : -1);
			}
			return ta.compareTo(tb);
		}
	}

	/** A day's tasks: by time, then by importance (higher first). */
	public static class JobItemComparator implements Comparator<JobItemContent> {
		@Override
		public int compare(JobItemContent a, JobItemContent b) {
			int byTime = new JobSortComparator().compare(a, b);
			// Levels compare as text with b first, so "3" sorts before "1".
			return byTime != 0 ? byTime : b.getLevel().compareTo(a.getLevel());
		}
	}

	/** Tasks with reminders, by the moment they remind. */
	public static class JobOrderComparator implements Comparator<JobItemContent> {
		@Override
		public int compare(JobItemContent a, JobItemContent b) {
			long ra = a.getRemindMillis();
			long rb = b.getRemindMillis();
			if (ra != rb) {
				// Compares with less-than instead of subtracting, so two millisecond values never
				// overflow an int result.
				return ra < rb ? -1 : 1;
			}
			// Equal reminder moments fall back to the sort time; this includes two tasks that have
			// no reminder, since both give 0.
			return new JobSortComparator().compare(a, b);
		}
	}
}
