/*
 * Holds the server's vote state for one chat message as a wrapper with three parallel vote kinds
 * (up, down, middle). Each kind has a count string, a display message, a user list and a flag for
 * the signed-in user's own vote. Every field starts filled (counts "0", strings "", empty lists,
 * false), so a reply that omits a kind still reads as zero votes; only p2p_msg starts null.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The votes on a message: counts, the texts that name the voters ("A,B赞了"), the voters
 * themselves (the voter list), and the signed-in user's own vote and task ownership.
 */
public class ChatOperateContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty wrapper so getData() is not null on a fresh object, though setData(null)
	 * can still clear it.
	 */
	private ChatOperateDataWrapper data = new ChatOperateDataWrapper();

	public ChatOperateDataWrapper getData() {
		return data;
	}

	public void setData(ChatOperateDataWrapper data) {
		this.data = data;
	}

	public static class ChatOperateDataWrapper implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String mid = "";
		/**
		 * Counts are strings, not numbers, so callers must parse them; the "0" defaults mean that
		 * parse meets a digit unless a setter supplies something else.
		 */
		private String voters_cnt = "0";
		private String downers_cnt = "0";
		private String middlers_cnt = "0";
		private String voters_up_msg = "";
		private String downers_msg = "";
		private String middlers_msg = "";
		/**
		 * The three own-vote flags are separate booleans, each set on its own by its setter.
		 */
		private boolean voter = false;
		private boolean voter_down = false;
		private boolean voter_middle = false;
		private boolean owner = false;
		/**
		 * Voter lists reuse the group member type, so each entry carries the same user data as a
		 * group's member list; the *_cnt strings are set separately and are not derived from these
		 * lists' sizes.
		 */
		private ArrayList<GroupInfoContent.GroupUser> voters = new ArrayList<GroupInfoContent.GroupUser>();
		private ArrayList<GroupInfoContent.GroupUser> downers = new ArrayList<GroupInfoContent.GroupUser>();
		private ArrayList<GroupInfoContent.GroupUser> middlers = new ArrayList<GroupInfoContent.GroupUser>();

		public String getMid() { return mid; }
		public void setMid(String mid) { this.mid = mid; }
		public String getVoters_cnt() { return voters_cnt; }
		public void setVoters_cnt(String voters_cnt) { this.voters_cnt = voters_cnt; }
		public String getDowners_cnt() { return downers_cnt; }
		public void setDowners_cnt(String downers_cnt) { this.downers_cnt = downers_cnt; }
		public String getMiddlers_cnt() { return middlers_cnt; }
		public void setMiddlers_cnt(String middlers_cnt) { this.middlers_cnt = middlers_cnt; }
		public String getVoters_up_msg() { return voters_up_msg; }
		public void setVoters_up_msg(String voters_up_msg) { this.voters_up_msg = voters_up_msg; }
		public String getDowners_msg() { return downers_msg; }
		public void setDowners_msg(String downers_msg) { this.downers_msg = downers_msg; }
		public String getMiddlers_msg() { return middlers_msg; }
		public void setMiddlers_msg(String middlers_msg) { this.middlers_msg = middlers_msg; }
		public boolean isVoter() { return voter; }
		public void setVoter(boolean voter) { this.voter = voter; }
		public boolean isVoter_down() { return voter_down; }
		public void setVoter_down(boolean voter_down) { this.voter_down = voter_down; }
		public boolean isVoter_middle() { return voter_middle; }
		public void setVoter_middle(boolean voter_middle) { this.voter_middle = voter_middle; }
		public boolean isOwner() { return owner; }
		public void setOwner(boolean owner) { this.owner = owner; }
		public ArrayList<GroupInfoContent.GroupUser> getVoters() { return voters; }
		public void setVoters(ArrayList<GroupInfoContent.GroupUser> voters) { this.voters = voters; }
		public ArrayList<GroupInfoContent.GroupUser> getDowners() { return downers; }
		public void setDowners(ArrayList<GroupInfoContent.GroupUser> downers) { this.downers = downers; }
		public ArrayList<GroupInfoContent.GroupUser> getMiddlers() { return middlers; }
		public void setMiddlers(ArrayList<GroupInfoContent.GroupUser> middlers) { this.middlers = middlers; }

		/** The message a vote on a member's work sent to that member (voteTask). */
		private GroupChatContent p2p_msg;
		public GroupChatContent getP2p_msg() { return p2p_msg; }
		public void setP2p_msg(GroupChatContent p2p_msg) { this.p2p_msg = p2p_msg; }
	}
}
