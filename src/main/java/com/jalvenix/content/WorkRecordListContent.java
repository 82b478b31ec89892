/*
 * Holds a page of work records as WorkRecordItemContent entries, plus the two detail types a
 * record carries depending on its type: TaskInfo for task records and SaleChanceInfo for
 * opportunity records. Each record's fields start as "" or empty lists, except task_info,
 * sale_chance_info and comments, which stay null until set, so readers must check them. Likes live
 * in the evaluations list of user ids, which isEvaluate, addEvaluation and removeEvaluation read
 * and change in place. WorkRecordDetailContent reuses the same record type for a single record.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of work records.
 */
public class WorkRecordListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, but setData may store null, so callers should check before iterating.
	 */
	private ArrayList<WorkRecordListContent.WorkRecordItemContent> data = new ArrayList<WorkRecordListContent.WorkRecordItemContent>();

	public ArrayList<WorkRecordListContent.WorkRecordItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<WorkRecordListContent.WorkRecordItemContent> data) {
		this.data = data;
	}


	/**
	 * One work record: its author, text, files and place (location is [lng, lat]), the group or
	 * customer it belongs to, who liked it (evaluations), comments. Type "4" is a completed task and
	 * "6" a task comment (task_info), "5" an opportunity change (sale_chance_info), "2" a customer
	 * status change.
	 */
	public static class WorkRecordItemContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		/**
		 * Only stored as text; nothing here ties the type to which of task_info and
		 * sale_chance_info is set.
		 */
		private String type = "";
		private String user_id = "";
		private String nickname = "";
		private String content = "";
		private String created = "";
		private String group_id = "";
		private String customer_id = "";
		private String customer_name = "";
		private String customer_status_str = "";
		private String loc_name = "";
		/**
		 * The coordinates are kept as strings, so callers must parse both entries before using
		 * them as numbers.
		 */
		private ArrayList<String> location = new ArrayList<String>();
		private ArrayList<String> evaluations = new ArrayList<String>();
		private ArrayList<String> file_ids = new ArrayList<String>();
		/**
		 * Null until set, as is sale_chance_info below; check the record type and null before
		 * reading either.
		 */
		private WorkRecordListContent.TaskInfo task_info;
		private WorkRecordListContent.SaleChanceInfo sale_chance_info;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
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

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getCustomer_name() {
			return customer_name;
		}

		public void setCustomer_name(String customer_name) {
			this.customer_name = customer_name;
		}

		public String getCustomer_status_str() {
			return customer_status_str;
		}

		public void setCustomer_status_str(String customer_status_str) {
			this.customer_status_str = customer_status_str;
		}

		public String getLoc_name() {
			return loc_name;
		}

		public void setLoc_name(String loc_name) {
			this.loc_name = loc_name;
		}

		public ArrayList<String> getLocation() {
			return location;
		}

		public void setLocation(ArrayList<String> location) {
			this.location = location;
		}

		public ArrayList<String> getEvaluations() {
			return evaluations;
		}

		public void setEvaluations(ArrayList<String> evaluations) {
			this.evaluations = evaluations;
		}

		public ArrayList<String> getFile_ids() {
			return file_ids;
		}

		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}

		public WorkRecordListContent.TaskInfo getTask_info() {
			return task_info;
		}

		public void setTask_info(WorkRecordListContent.TaskInfo task_info) {
			this.task_info = task_info;
		}

		public WorkRecordListContent.SaleChanceInfo getSale_chance_info() {
			return sale_chance_info;
		}

		public void setSale_chance_info(WorkRecordListContent.SaleChanceInfo sale_chance_info) {
			this.sale_chance_info = sale_chance_info;
		}

		/**
		 * Unlike comments below, this starts as an empty list, so a new record can be iterated
		 * without a null check.
		 */
		private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		/**
		 * Starts null rather than empty, unlike files, so callers must check it before iterating.
		 */
		private ArrayList<CustomerCommentsItemContent> comments = null;

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		/** Whether the user liked this record. */
		public boolean isEvaluate(String uid) {
			// The null check covers setEvaluations(null); contains compares with equals, so uid
			// must match an entry exactly.
			return evaluations != null && evaluations.contains(uid);
		}

		/**
		 * Adds uid once: it creates the list if setEvaluations left it null, then skips the add
		 * when uid is already there. For example, [a] plus a stays [a], while [a] plus b gives [a,
		 * b].
		 */
		public void addEvaluation(String uid) {
			if (evaluations == null) {
				evaluations = new ArrayList<String>();
			}
			if (!evaluations.contains(uid)) {
				evaluations.add(uid);
			}
		}

		public void removeEvaluation(String uid) {
			if (evaluations != null) {
				// Removes only the first equal entry; addEvaluation never makes duplicates, but a
				// list set from the server could hold uid twice, and then one copy stays. A null
				// list means nothing happens.
				evaluations.remove(uid);
			}
		}
	}

	/** The task of a task record (types 4 and 6) and where the task belongs. */
	public static class TaskInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every field starts as ""; the class only stores and returns them, with no check that
		 * task_id is set.
		 */
		private String task_id = "";
		private String task_content = "";
		private String comment = "";
		private String customer_id = "";
		private String project_id = "";
		private String project_title = "";
		private String group_id = "";

		public String getTask_id() {
			return task_id;
		}

		public void setTask_id(String task_id) {
			this.task_id = task_id;
		}

		public String getTask_content() {
			return task_content;
		}

		public void setTask_content(String task_content) {
			this.task_content = task_content;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getProject_id() {
			return project_id;
		}

		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}

		public String getProject_title() {
			return project_title;
		}

		public void setProject_title(String project_title) {
			this.project_title = project_title;
		}

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}
	}

	/** The opportunity of an opportunity record (type 5) and its phase then. */
	public static class SaleChanceInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private String sale_chance_id = "";
		private String sale_chance_name = "";
		/**
		 * The phase key and its value are stored side by side as given; nothing here maps one to
		 * the other.
		 */
		private String sale_phase_key = "";
		private String sale_phase_value = "";

		public String getSale_chance_id() {
			return sale_chance_id;
		}

		public void setSale_chance_id(String sale_chance_id) {
			this.sale_chance_id = sale_chance_id;
		}

		public String getSale_chance_name() {
			return sale_chance_name;
		}

		public void setSale_chance_name(String sale_chance_name) {
			this.sale_chance_name = sale_chance_name;
		}

		public String getSale_phase_key() {
			return sale_phase_key;
		}

		public void setSale_phase_key(String sale_phase_key) {
			this.sale_phase_key = sale_phase_key;
		}

		public String getSale_phase_value() {
			return sale_phase_value;
		}

		public void setSale_phase_value(String sale_phase_value) {
			this.sale_phase_value = sale_phase_value;
		}
	}
}
