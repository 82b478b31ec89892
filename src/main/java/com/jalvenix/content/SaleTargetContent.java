/*
 * Holds one sale target as plain text fields and id lists, with no checks on the values.
 * isFollower answers follower questions with null guards on both sides. clone gives a shallow
 * copy, so a copy can change its text fields on its own but shares every list with the original.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * A sale target: title, target and real sum with the percent done, its dates, the owners or
 * groups that carry it, followers, creator and comments. Sent as JSON by SaleTargetSaveTask.
 */
public class SaleTargetContent extends BaseContent implements Cloneable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String title = "";
	private String sum_target = "";
	private String sum_real = "";
	private String percent = "";
	private String date_start = "";
	private String date_end = "";
	/**
	 * The id lists start empty rather than null, so they can be iterated before they are set.
	 */
	private ArrayList<String> owner_uids = new ArrayList<String>();
	private ArrayList<String> group_ids = new ArrayList<String>();
	private ArrayList<String> follower_uids = new ArrayList<String>();
	private String creator_uid = "";
	private String creator_nickname = "";
	private String created = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSum_target() {
		return sum_target;
	}

	public void setSum_target(String sum_target) {
		this.sum_target = sum_target;
	}

	public String getSum_real() {
		return sum_real;
	}

	public void setSum_real(String sum_real) {
		this.sum_real = sum_real;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getDate_start() {
		return date_start;
	}

	public void setDate_start(String date_start) {
		this.date_start = date_start;
	}

	public String getDate_end() {
		return date_end;
	}

	public void setDate_end(String date_end) {
		this.date_end = date_end;
	}

	public ArrayList<String> getOwner_uids() {
		return owner_uids;
	}

	public void setOwner_uids(ArrayList<String> owner_uids) {
		this.owner_uids = owner_uids;
	}

	public ArrayList<String> getGroup_ids() {
		return group_ids;
	}

	public void setGroup_ids(ArrayList<String> group_ids) {
		this.group_ids = group_ids;
	}

	public ArrayList<String> getFollower_uids() {
		return follower_uids;
	}

	public void setFollower_uids(ArrayList<String> follower_uids) {
		this.follower_uids = follower_uids;
	}

	public String getCreator_uid() {
		return creator_uid;
	}

	public void setCreator_uid(String creator_uid) {
		this.creator_uid = creator_uid;
	}

	public String getCreator_nickname() {
		return creator_nickname;
	}

	public void setCreator_nickname(String creator_nickname) {
		this.creator_nickname = creator_nickname;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * Starts null, unlike the other lists, so callers must check it before iterating.
	 */
	private ArrayList<CustomerCommentsItemContent> comments = null;

	public ArrayList<CustomerCommentsItemContent> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
		this.comments = comments;
	}

	public boolean isFollower(String uid) {
		// A null list or a null uid both give false rather than throwing.
		return follower_uids != null && uid != null && follower_uids.contains(uid);
	}

	/** A shallow copy: lists are shared with this one. */
	@Override
	public Object clone() {
		try {
			// Works because this class implements Cloneable; Object.clone copies each field, so
			// the lists themselves are shared.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for a class without Cloneable; wrapping it lets
			// callers skip a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
