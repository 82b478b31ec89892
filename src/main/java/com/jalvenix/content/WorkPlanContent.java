/*
 * Describes one work plan and, through plan_subs, the whole tree of plans under it, each node
 * being another WorkPlanContent. Every list field starts empty and every string starts as "" or
 * "0", so a newly built plan holds no nulls until a setter or the parser puts one in.
 * getChildGroups flattens the tree by recursion, and deepCopy builds a new plan by writing this
 * one to JSON with fastjson and parsing it back.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A work plan: name, description, period (time), action items with their states, summary, its
 * people and departments, files, comments, its tasks' counts, and its sub-plans (plan_subs; a
 * plan is at most 5 levels deep, parent_ids are the plans above it).
 */
public class WorkPlanContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String plan_name = "";
	private String desc = "";
	private String summary = "";
	/**
	 * parent_id and parent_ids are separate fields; nothing in this class keeps them consistent
	 * with each other or with plan_subs.
	 */
	private String parent_id = "";
	private ArrayList<String> parent_ids = new ArrayList<String>();
	private String user_id = "";
	private String nickname = "";
	private String created = "";
	private String status_str = "";
	/**
	 * Starts as an empty PlanTime, so getTime().getType() works on a new plan until setTime stores
	 * null.
	 */
	private PlanTime time = new PlanTime();
	private ArrayList<PlanAction> actions = new ArrayList<PlanAction>();
	private ArrayList<String> owner_uids = new ArrayList<String>();
	private ArrayList<String> member_uids = new ArrayList<String>();
	private ArrayList<String> follower_uids = new ArrayList<String>();
	private ArrayList<String> group_ids = new ArrayList<String>();
	private ArrayList<String> file_ids = new ArrayList<String>();
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
	private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();
	/**
	 * The counts are strings defaulting to "0", so parsing them as numbers on a new plan gives 0
	 * instead of failing on "".
	 */
	private String task_count = "0";
	private String task_complete_count = "0";
	/**
	 * Each sub-plan holds its own plan_subs, which is how the tree nests; getChildGroups walks it.
	 */
	private ArrayList<WorkPlanContent> plan_subs = new ArrayList<WorkPlanContent>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPlan_name() { return plan_name; }
	public void setPlan_name(String plan_name) { this.plan_name = plan_name; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getParent_id() { return parent_id; }
	public void setParent_id(String parent_id) { this.parent_id = parent_id; }
	public ArrayList<String> getParent_ids() { return parent_ids; }
	public void setParent_ids(ArrayList<String> parent_ids) { this.parent_ids = parent_ids; }
	public String getUser_id() { return user_id; }
	public void setUser_id(String user_id) { this.user_id = user_id; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }
	public String getStatus_str() { return status_str; }
	public void setStatus_str(String status_str) { this.status_str = status_str; }
	public PlanTime getTime() { return time; }
	public void setTime(PlanTime time) { this.time = time; }
	public ArrayList<PlanAction> getActions() { return actions; }
	public void setActions(ArrayList<PlanAction> actions) { this.actions = actions; }
	public ArrayList<String> getOwner_uids() { return owner_uids; }
	public void setOwner_uids(ArrayList<String> owner_uids) { this.owner_uids = owner_uids; }
	public ArrayList<String> getMember_uids() { return member_uids; }
	public void setMember_uids(ArrayList<String> member_uids) { this.member_uids = member_uids; }
	public ArrayList<String> getFollower_uids() { return follower_uids; }
	public void setFollower_uids(ArrayList<String> follower_uids) { this.follower_uids = follower_uids; }
	public ArrayList<String> getGroup_ids() { return group_ids; }
	public void setGroup_ids(ArrayList<String> group_ids) { this.group_ids = group_ids; }
	public ArrayList<String> getFile_ids() { return file_ids; }
	public void setFile_ids(ArrayList<String> file_ids) { this.file_ids = file_ids; }
	public ArrayList<FileItemContent> getFiles() { return files; }
	public void setFiles(ArrayList<FileItemContent> files) { this.files = files; }
	public ArrayList<CustomerCommentsItemContent> getComments() { return comments; }
	public void setComments(ArrayList<CustomerCommentsItemContent> comments) { this.comments = comments; }
	public String getTask_count() { return task_count; }
	public void setTask_count(String task_count) { this.task_count = task_count; }
	public String getTask_complete_count() { return task_complete_count; }
	public void setTask_complete_count(String task_complete_count) { this.task_complete_count = task_complete_count; }
	public ArrayList<WorkPlanContent> getPlan_subs() { return plan_subs; }
	public void setPlan_subs(ArrayList<WorkPlanContent> plan_subs) { this.plan_subs = plan_subs; }

	/** Every plan under this one, each followed by its own, depth first. */
	public ArrayList<WorkPlanContent> getChildGroups() {
		// A fresh list on each call, so callers may change the result without touching plan_subs.
		ArrayList<WorkPlanContent> all = new ArrayList<WorkPlanContent>();
		if (plan_subs != null) {
			// For plan A with subs B and C, where B has sub D, the result is B, D, C: each sub
			// comes before its own descendants, then the next sibling follows. The recursion needs
			// plan_subs to hold no null entries and the tree to have no cycles.
			for (WorkPlanContent sub : plan_subs) {
				all.add(sub);
				all.addAll(sub.getChildGroups());
			}
		}
		return all;
	}

	/** A copy through serialization: changing it leaves this plan as it was. */
	public Object deepCopy() {
		// fastjson writes the fields through their getters and parses them into a fresh
		// WorkPlanContent, so its lists and nested plans are new objects. The return type is
		// Object, so callers cast the result back to WorkPlanContent.
		return JSON.parseObject(JSON.toJSONString(this), WorkPlanContent.class);
	}

	/** The plan's period: its type (year, month, week, quarter, custom), the period as shown, its dates. */
	public static class PlanTime implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The period's type stays a plain string; nothing here checks it against the kinds listed
		 * above.
		 */
		private String type = "";
		private String show = "";
		private String date_start = "";
		private String date_end = "";

		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getShow() { return show; }
		public void setShow(String show) { this.show = show; }
		public String getDate_start() { return date_start; }
		public void setDate_start(String date_start) { this.date_start = date_start; }
		public String getDate_end() { return date_end; }
		public void setDate_end(String date_end) { this.date_end = date_end; }
	}

	/** One action item: its text, its state ("0"-"3") and the remark on that state. */
	public static class PlanAction implements Serializable {
		private static final long serialVersionUID = 1L;

		private String content = "";
		/**
		 * A new action item starts in state "0"; the states stay strings, and nothing here checks
		 * that a stored value lies within "0"-"3".
		 */
		private String status = "0";
		private String remark = "";

		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public String getRemark() { return remark; }
		public void setRemark(String remark) { this.remark = remark; }
	}
}
