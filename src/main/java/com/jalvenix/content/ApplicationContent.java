/*
 * Stores one application reply as a tree of Serializable beans rooted at ApplicationWrapper under
 * data. The wrapper holds header fields such as flow_id, flow_type, flow_status and flow_no, the
 * approver chain, the description and the body pieces; a reader picks the body that fits the
 * application and ignores the rest. Every value is a String or a list, so numbers and codes must
 * be parsed or compared as text. items, comments, custom_items and dsts start null and need a
 * check before use; the other lists and nested objects start empty.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of one application (a classic approval flow): data is the whole application with its
 * approver chain (aprs_info), its type-specific body (item for leave, overtime, trip and field work;
 * items and amount for reimbursement and procurement; custom_items for a template flow), its
 * description with attachments, its followers and comments.
 */
public class ApplicationContent extends BaseContent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * No default: getData returns null until set, so check isSuccess and null before reading.
	 */
	private ApplicationWrapper data;

	public ApplicationWrapper getData() { return data; }
	public void setData(ApplicationWrapper data) { this.data = data; }

	/**
	 * Each getter returns the stored object itself, not a copy, so edits made through a returned
	 * list or object change this wrapper.
	 */
	public static class ApplicationWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		private String flow_id = "";
		private String flow_type = "";
		private String flow_title = "";
		private String flow_status = "";
		private String flow_uid = "";
		private String flow_nickname = "";
		private String flow_stime = "";
		private String flow_tid = "";
		private String flow_tname = "";
		private String flow_no = "";
		/**
		 * A field of its own, apart from aprs_info; nothing here keeps it in step with the
		 * approvers' statuses.
		 */
		private String cur_apr_uid = "";
		/**
		 * Keeps the order it was given in; no code here sorts it by level or status.
		 */
		private ArrayList<ApproverItem> aprs_info = new ArrayList<ApproverItem>();
		/**
		 * desc and item start as empty objects, so getDesc().getContent() gives "" rather than
		 * throwing when they were never set.
		 */
		private DescData desc = new DescData();
		private ItemData item = new ItemData();
		/**
		 * null by default, unlike item: iterate only after a null check.
		 */
		private ArrayList<ItemsData> items;
		/**
		 * Text like each row's sum; nothing here ties it to the rows, so a caller adding sums
		 * "120.50" and "30" must parse them to get 150.50.
		 */
		private String amount = "";
		/**
		 * Starts empty, so an application without followers reads as zero user ids; duplicates are
		 * not filtered.
		 */
		private ArrayList<String> follower_uids = new ArrayList<String>();
		/**
		 * Both null by default; an application with no comments or no template items may leave
		 * them null rather than empty.
		 */
		private ArrayList<CustomerCommentsItemContent> comments;
		private ArrayList<ShenpiCustomItemContent> custom_items;

		public String getFlow_id() { return flow_id; }
		public void setFlow_id(String flow_id) { this.flow_id = flow_id; }
		public String getFlow_type() { return flow_type; }
		public void setFlow_type(String flow_type) { this.flow_type = flow_type; }
		public String getFlow_title() { return flow_title; }
		public void setFlow_title(String flow_title) { this.flow_title = flow_title; }
		public String getFlow_status() { return flow_status; }
		public void setFlow_status(String flow_status) { this.flow_status = flow_status; }
		public String getFlow_uid() { return flow_uid; }
		public void setFlow_uid(String flow_uid) { this.flow_uid = flow_uid; }
		public String getFlow_nickname() { return flow_nickname; }
		public void setFlow_nickname(String flow_nickname) { this.flow_nickname = flow_nickname; }
		public String getFlow_stime() { return flow_stime; }
		public void setFlow_stime(String flow_stime) { this.flow_stime = flow_stime; }
		public String getFlow_tid() { return flow_tid; }
		public void setFlow_tid(String flow_tid) { this.flow_tid = flow_tid; }
		public String getFlow_tname() { return flow_tname; }
		public void setFlow_tname(String flow_tname) { this.flow_tname = flow_tname; }
		public String getFlow_no() { return flow_no; }
		public void setFlow_no(String flow_no) { this.flow_no = flow_no; }
		public String getCur_apr_uid() { return cur_apr_uid; }
		public void setCur_apr_uid(String cur_apr_uid) { this.cur_apr_uid = cur_apr_uid; }
		public ArrayList<ApproverItem> getAprs_info() { return aprs_info; }
		public void setAprs_info(ArrayList<ApproverItem> aprs_info) { this.aprs_info = aprs_info; }
		public DescData getDesc() { return desc; }
		public void setDesc(DescData desc) { this.desc = desc; }
		public ItemData getItem() { return item; }
		public void setItem(ItemData item) { this.item = item; }
		public ArrayList<ItemsData> getItems() { return items; }
		public void setItems(ArrayList<ItemsData> items) { this.items = items; }
		public String getAmount() { return amount; }
		public void setAmount(String amount) { this.amount = amount; }
		public ArrayList<String> getFollower_uids() { return follower_uids; }
		public void setFollower_uids(ArrayList<String> follower_uids) { this.follower_uids = follower_uids; }
		public ArrayList<CustomerCommentsItemContent> getComments() { return comments; }
		public void setComments(ArrayList<CustomerCommentsItemContent> comments) { this.comments = comments; }
		public ArrayList<ShenpiCustomItemContent> getCustom_items() { return custom_items; }
		public void setCustom_items(ArrayList<ShenpiCustomItemContent> custom_items) { this.custom_items = custom_items; }

		/** What the comment panel files this application's comments under. */
		public String getId() { return flow_id; }
	}

	/** The free text of an application and its attachments. */
	public static class DescData implements Serializable {
		private static final long serialVersionUID = 1L;

		private String content = "";
		/**
		 * Starts empty, so an application with no attachments reads as zero files.
		 */
		private ArrayList<FileItemContent> attachments = new ArrayList<FileItemContent>();

		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
		public ArrayList<FileItemContent> getAttachments() { return attachments; }
		public void setAttachments(ArrayList<FileItemContent> attachments) { this.attachments = attachments; }
	}

	/** The body of leave (subtype, duration in days), overtime (hours), trip (start, destinations, return) and field work (dstloc); title of a free flow. */
	public static class ItemData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every string here starts as "", so fields that a given body does not use read as empty
		 * strings, not null.
		 */
		private String title = "";
		private String stime = "";
		private String etime = "";
		/**
		 * Text: adding durations "0.5" and "1" needs parsing to give 1.5; joining the strings
		 * would give "0.51".
		 */
		private String duration = "";
		private String subtype = "";
		private String dstloc = "";
		private String startloc = "";
		private String backloc = "";
		/**
		 * null by default, unlike the location strings above; an application that is not a trip
		 * may leave it unset.
		 */
		private ArrayList<DestinationItem> dsts;

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getStime() { return stime; }
		public void setStime(String stime) { this.stime = stime; }
		public String getEtime() { return etime; }
		public void setEtime(String etime) { this.etime = etime; }
		public String getDuration() { return duration; }
		public void setDuration(String duration) { this.duration = duration; }
		public String getSubtype() { return subtype; }
		public void setSubtype(String subtype) { this.subtype = subtype; }
		public String getDstloc() { return dstloc; }
		public void setDstloc(String dstloc) { this.dstloc = dstloc; }
		public String getStartloc() { return startloc; }
		public void setStartloc(String startloc) { this.startloc = startloc; }
		public String getBackloc() { return backloc; }
		public void setBackloc(String backloc) { this.backloc = backloc; }
		public ArrayList<DestinationItem> getDsts() { return dsts; }
		public void setDsts(ArrayList<DestinationItem> dsts) { this.dsts = dsts; }
	}

	/** One row of a reimbursement or procurement: its type or name, amount and usage. */
	public static class ItemsData implements Serializable {
		private static final long serialVersionUID = 1L;

		private String subtype = "";
		/**
		 * One row's amount as text; like amount on the wrapper, it must be parsed before any
		 * arithmetic.
		 */
		private String sum = "";
		private String usage = "";

		public String getSubtype() { return subtype; }
		public void setSubtype(String subtype) { this.subtype = subtype; }
		public String getSum() { return sum; }
		public void setSum(String sum) { this.sum = sum; }
		public String getUsage() { return usage; }
		public void setUsage(String usage) { this.usage = usage; }
	}

	/** One stop of a trip: the place and the arrival date. */
	public static class DestinationItem implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Text in whatever format it was given; nothing here parses it.
		 */
		private String arrdate = "";
		private String name = "";

		public String getArrdate() { return arrdate; }
		public void setArrdate(String arrdate) { this.arrdate = arrdate; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/** One approver in the chain: status 0 waiting, 1 approved, 2 rejected, 3 transferred (to_user_id); a transferred-to approver has from_user_id. */
	public static class ApproverItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String apr_id = "";
		private String user_id = "";
		/**
		 * A String, so test it with "3".equals(status) rather than a number comparison; a missing
		 * status stays "" and matches none of 0 to 3.
		 */
		private String status = "";
		private String desc = "";
		private String dtime = "";
		private String level = "";
		/**
		 * Both start as "", so an approver with no transfer reads as empty strings, never null.
		 */
		private String from_user_id = "";
		private String to_user_id = "";

		public String getApr_id() { return apr_id; }
		public void setApr_id(String apr_id) { this.apr_id = apr_id; }
		public String getUser_id() { return user_id; }
		public void setUser_id(String user_id) { this.user_id = user_id; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public String getDesc() { return desc; }
		public void setDesc(String desc) { this.desc = desc; }
		public String getDtime() { return dtime; }
		public void setDtime(String dtime) { this.dtime = dtime; }
		public String getLevel() { return level; }
		public void setLevel(String level) { this.level = level; }
		public String getFrom_user_id() { return from_user_id; }
		public void setFrom_user_id(String from_user_id) { this.from_user_id = from_user_id; }
		public String getTo_user_id() { return to_user_id; }
		public void setTo_user_id(String to_user_id) { this.to_user_id = to_user_id; }
	}
}
