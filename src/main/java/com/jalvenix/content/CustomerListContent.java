/*
 * Carries the customer list and defines the customer bean with its sorting and copying helpers.
 * CustomerItemContent mixes server fields with values computed on read: getFirst_char picks a
 * letter for the A-Z bar and getShowCompanyname trims the company name, and @JSONField(serialize =
 * false) keeps both out of the JSON. CustomerCompartor sorts by a tag, comparing times as strings
 * and birthdays by Calendar arithmetic. clone gives a shallow copy and deepCopy a full one through
 * a fastjson round trip.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

/**
 * The customers the user may see (CustomerListRequestTask answers with the customers it saved).
 */
public class CustomerListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so getData() is not null on a fresh object.
	 */
	private ArrayList<CustomerItemContent> data = new ArrayList<CustomerItemContent>();

	public ArrayList<CustomerItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomerItemContent> data) {
		this.data = data;
	}

	/**
	 * One customer: contact data, company, owners and followers, status and the times of its last
	 * status change and work record, custom fields, files, and (in the detail) comments, counts and
	 * table apps.
	 */
	public static class CustomerItemContent implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String name = "";
		private String avatar = "";
		private String avatar_file_id = "";
		private String company_name = "";
		private String customer_com_id = "";
		private String position = "";
		private String birthday = "";
		private String remark = "";
		/**
		 * List fields start empty; clone shares them with the copy, so changing a list on a clone
		 * changes it on the original too.
		 */
		private ArrayList<String> phones = new ArrayList<String>();
		private ArrayList<String> emails = new ArrayList<String>();
		private ArrayList<String> owner_uids = new ArrayList<String>();
		private ArrayList<String> follower_uids = new ArrayList<String>();
		private String status_str = "";
		/**
		 * Times are strings; the comparator orders them as strings, so they sort by time only
		 * while all share one zero-padded format.
		 */
		private String status_change_time = "";
		private String latest_wr_time = "";
		private ArrayList<String> file_ids = new ArrayList<String>();
		private String source_type = "";
		private String is_top_leaders_visible = "";
		private String first_char = "";
		private String pinyin = "";
		private String task_count = "";
		private String complete_count = "";
		private String workrecord_count = "";
		private String sale_chance_count = "";
		private String creator_uid = "";
		private String created = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getAvatar_file_id() {
			return avatar_file_id;
		}

		public void setAvatar_file_id(String avatar_file_id) {
			this.avatar_file_id = avatar_file_id;
		}

		public String getCompany_name() {
			return company_name;
		}

		public void setCompany_name(String company_name) {
			this.company_name = company_name;
		}

		public String getCustomer_com_id() {
			return customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getBirthday() {
			return birthday;
		}

		public void setBirthday(String birthday) {
			this.birthday = birthday;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public ArrayList<String> getEmails() {
			return emails;
		}

		public void setEmails(ArrayList<String> emails) {
			this.emails = emails;
		}

		public ArrayList<String> getOwner_uids() {
			return owner_uids;
		}

		public void setOwner_uids(ArrayList<String> owner_uids) {
			this.owner_uids = owner_uids;
		}

		public ArrayList<String> getFollower_uids() {
			return follower_uids;
		}

		public void setFollower_uids(ArrayList<String> follower_uids) {
			this.follower_uids = follower_uids;
		}

		public String getStatus_str() {
			return status_str;
		}

		public void setStatus_str(String status_str) {
			this.status_str = status_str;
		}

		public String getStatus_change_time() {
			return status_change_time;
		}

		public void setStatus_change_time(String status_change_time) {
			this.status_change_time = status_change_time;
		}

		public String getLatest_wr_time() {
			return latest_wr_time;
		}

		public void setLatest_wr_time(String latest_wr_time) {
			this.latest_wr_time = latest_wr_time;
		}

		public ArrayList<String> getFile_ids() {
			return file_ids;
		}

		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}

		public String getSource_type() {
			return source_type;
		}

		public void setSource_type(String source_type) {
			this.source_type = source_type;
		}

		public String getIs_top_leaders_visible() {
			return is_top_leaders_visible;
		}

		public void setIs_top_leaders_visible(String is_top_leaders_visible) {
			this.is_top_leaders_visible = is_top_leaders_visible;
		}

		/**
		 * The A-Z bar's letter: the server's first_char, or else the first letter of the pinyin that the
		 * list sets; anything not A-Z is "#".
		 */
		@JSONField(serialize = false)
		public String getFirst_char() {
			// Falls back to pinyin only when first_char is null or ""; a first_char that starts
			// with a non-letter still wins and yields "#".
			String source = first_char != null && !first_char.equals("") ? first_char : pinyin;
			if (source == null || source.equals("")) {
				return "#";
			}
			// With no first_char, pinyin "zhang" gives 'z', upper-cased to "Z"; a digit or Chinese
			// character falls outside A-Z and gives "#".
			char c = Character.toUpperCase(source.charAt(0));
			return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
		}

		public void setFirst_char(String first_char) {
			this.first_char = first_char;
		}

		public String getPinyin() {
			return pinyin;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		public String getTask_count() {
			return task_count;
		}

		public void setTask_count(String task_count) {
			this.task_count = task_count;
		}

		public String getComplete_count() {
			return complete_count;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public String getWorkrecord_count() {
			return workrecord_count;
		}

		public void setWorkrecord_count(String workrecord_count) {
			this.workrecord_count = workrecord_count;
		}

		public String getSale_chance_count() {
			return sale_chance_count;
		}

		public void setSale_chance_count(String sale_chance_count) {
			this.sale_chance_count = sale_chance_count;
		}

		public String getCreator_uid() {
			return creator_uid;
		}

		public void setCreator_uid(String creator_uid) {
			this.creator_uid = creator_uid;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}


		private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();

		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}

		/**
		 * Unlike the other lists these two start null, so callers check before iterating.
		 */
		private ArrayList<CustomerCommentsItemContent> comments = null;
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = null;

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() {
			return table_apps;
		}

		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) {
			this.table_apps = table_apps;
		}

		/** The company name as shown: without the spaces that a card scan leaves around it. */
		@JSONField(serialize = false)
		public String getShowCompanyname() {
			// Returns "" for a null name; serialize = false keeps this computed value out of the
			// JSON.
			return company_name == null ? "" : company_name.trim();
		}

		public boolean isCustomerManager(String uid) {
			// A null uid or null list gives false; contains uses String.equals, so ids must match
			// exactly, case included.
			return owner_uids != null && uid != null && owner_uids.contains(uid);
		}

		public boolean isCustomerFollower(String uid) {
			return follower_uids != null && uid != null && follower_uids.contains(uid);
		}

		/** A shallow copy: the lists are shared with this customer. */
		@Override
		public Object clone() {
			// The class implements Cloneable, so super.clone cannot throw here; the catch only
			// satisfies the checked exception.
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		/** A copy that shares nothing with this customer. */
		public Object deepCopy() {
			// The round trip writes through getters and reads through setters, so every list comes
			// back new. getFirst_char is excluded from serialization, so first_char would be lost,
			// and the next line copies it over.
			CustomerItemContent copy = JSON.parseObject(JSON.toJSONString(this), CustomerItemContent.class);
			copy.first_char = first_char;
			return copy;
		}

		/**
		 * Orders customers for a tag of the customer list: 最近联系 and 最近推进 newest first (by the
		 * last work record or status change), 最近生日 by the days to the next birthday, the others by
		 * letter and name. Customers without the time or birthday come last.
		 */
		public static class CustomerCompartor implements Comparator<CustomerItemContent> {

			/**
			 * Fixed at construction; a null tag becomes "" and so sorts by letter and name.
			 */
			private final String tag;

			public CustomerCompartor(String tag) {
				this.tag = tag == null ? "" : tag;
			}

			@Override
			public int compare(CustomerItemContent a, CustomerItemContent b) {
				// Tags are matched as exact strings; any tag not named here falls through to the
				// letter order.
				if (tag.equals("最近联系")) {
					return compareNewest(a.getLatest_wr_time(), b.getLatest_wr_time());
				} else if (tag.equals("最近推进")) {
					return compareNewest(a.getStatus_change_time(), b.getStatus_change_time());
				} else if (tag.equals("最近生日")) {
					// The subtraction cannot overflow because a missing birthday is MAX_VALUE / 2:
					// two missing give 0, and missing minus a real count stays positive, which
					// puts it last.
					return daysToBirthday(a.getBirthday()) - daysToBirthday(b.getBirthday());
				}
				// Plain compareTo would put "#" (char 35) before "A" (char 65), so the branch
				// below moves "#" to the end.
				int letter = a.getFirst_char().compareTo(b.getFirst_char());
				if (letter != 0) {
					// "#" after the letters
					return a.getFirst_char().equals("#") ? 1 : b.getFirst_char().equals("#") ? -1 : letter;
				}
				// Ties break on pinyin and name joined, so two customers with the same pinyin are
				// ordered by name.
				return safe(a.getPinyin() + a.getName()).compareTo(safe(b.getPinyin() + b.getName()));
			}

			private static int compareNewest(String a, String b) {
				// The arguments are swapped to put the newest first; "" sorts below every time, so
				// a missing time lands last.
				return safe(b).compareTo(safe(a));
			}

			private static String safe(String s) {
				return s == null ? "" : s;
			}

			/** Days from today to the next "yyyy-MM-dd" birthday; no birthday is Integer.MAX_VALUE / 2. */
			static int daysToBirthday(String birthday) {
				// Anything shorter than "yyyy-MM-dd" counts as no birthday; characters 5-6 are
				// read as the month and 8-9 as the day.
				if (birthday == null || birthday.length() < 10) {
					return Integer.MAX_VALUE / 2;
				}
				try {
					int month = Integer.parseInt(birthday.substring(5, 7));
					int day = Integer.parseInt(birthday.substring(8, 10));
					Calendar today = Calendar.getInstance();
					Calendar next = Calendar.getInstance();
					// Calendar is lenient by default, so a day that doesn't exist this year (a
					// 29th of February) rolls into the next month instead of throwing.
					next.set(today.get(Calendar.YEAR), month - 1, day, 0, 0, 0);
					// Both ends are set to midnight so only whole days count; milliseconds stay as
					// getInstance set them.
					today.set(Calendar.HOUR_OF_DAY, 0);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					// A birthday already past this year moves to next year, so the count is never
					// negative.
					if (next.before(today)) {
						next.add(Calendar.YEAR, 1);
					}
					// Adding half a day before dividing rounds to the nearest day: a 23-hour gap
					// across a clock change gives (23 + 12) / 24 = 1 day, not 0.
					return (int) ((next.getTimeInMillis() - today.getTimeInMillis() + 43200000L) / 86400000L);
				} catch (NumberFormatException e) {
					// A non-digit month or day is treated like no birthday and sorts last.
					return Integer.MAX_VALUE / 2;
				}
			}
		}
	}
}
