/*
 * Models one chat message as a fastjson bean. Every String setter, in the message and in Params,
 * turns null into "", so those fields stay non-null when set through them. Local display state is
 * kept out of the JSON with JSONField, while readed and sslRead carry no such mark and do travel
 * in it. clone copies the message with its own Params, nested source message included; deepClone
 * copies through the JSON form and then restores the hidden fields by hand.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * One chat message, group or one-to-one, as the server and the live connection send it. mid is the
 * server's id (its first 8 hex digits are the send time in seconds); a message not yet confirmed
 * has mid "-1" (sending) or "-2" (failed). from is the sender, target the receiver ("*" for a
 * group), rid the group. The fields after params are local state and are not sent.
 */
public class GroupChatContent implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String mid = "";
	private String from = "";
	private String target = "";
	private String rid = "";
	private String type = "";
	private String content = "";
	private String nickname = "";
	private String avatar = "";
	private String time = "";
	private String id = "";
	private String task_id = "";
	private String vote_count = "";
	private String vote_down_count = "";
	private String vote_middle_count = "";
	private String ssl = "";
	private String isSendByP2P = "";
	/**
	 * Starts as an empty Params, but setParams stores whatever it is given, null included; clone
	 * handles a null params.
	 */
	private Params params = new Params();

	/**
	 * sendPercent, playing, removeTime and checkTime are marked on their accessors to be neither
	 * written to nor read from JSON, so they live only in memory.
	 */
	private int sendPercent = 0;
	private boolean playing = false;
	private boolean readed = false;
	private boolean sslRead = false;
	private long removeTime = 0;
	private long checkTime = 0;

	/** What a message carries beyond its text: its kind (msg_type) and the file or notice data. */
	public static class Params implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private String msg_type = "";
		private String file_url = "";
		private String fake_file_path = "";
		private String face_type = "";
		private String file_id = "";
		private String width = "";
		private String height = "";
		private String size = "";
		private String length = "";
		private String title = "";
		private String task_title = "";
		private String value = "";
		private String identify_id = "";
		private String msg_data = "";
		private String item_id = "";
		/**
		 * A whole message can sit inside Params, so one message can carry another; the clone
		 * methods recurse through it.
		 */
		private GroupChatContent source_msg = null;

		public String getMsg_type() { return msg_type; }
		public void setMsg_type(String msg_type) { this.msg_type = msg_type == null ? "" : msg_type; }
		public String getFile_url() { return file_url; }
		public void setFile_url(String file_url) { this.file_url = file_url == null ? "" : file_url; }
		public String getFake_file_path() { return fake_file_path; }
		public void setFake_file_path(String fake_file_path) { this.fake_file_path = fake_file_path == null ? "" : fake_file_path; }
		public String getFace_type() { return face_type; }
		public void setFace_type(String face_type) { this.face_type = face_type == null ? "" : face_type; }
		public String getFile_id() { return file_id; }
		public void setFile_id(String file_id) { this.file_id = file_id == null ? "" : file_id; }
		public String getWidth() { return width; }
		public void setWidth(String width) { this.width = width == null ? "" : width; }
		public String getHeight() { return height; }
		public void setHeight(String height) { this.height = height == null ? "" : height; }
		public String getSize() { return size; }
		public void setSize(String size) { this.size = size == null ? "" : size; }
		public String getLength() { return length; }
		public void setLength(String length) { this.length = length == null ? "" : length; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title == null ? "" : title; }
		public String getTask_title() { return task_title; }
		public void setTask_title(String task_title) { this.task_title = task_title == null ? "" : task_title; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value == null ? "" : value; }
		public String getIdentify_id() { return identify_id; }
		public void setIdentify_id(String identify_id) { this.identify_id = identify_id == null ? "" : identify_id; }
		public String getMsg_data() { return msg_data; }
		public void setMsg_data(String msg_data) { this.msg_data = msg_data == null ? "" : msg_data; }
		public String getItem_id() { return item_id; }
		public void setItem_id(String item_id) { this.item_id = item_id == null ? "" : item_id; }
		public GroupChatContent getSource_msg() { return source_msg; }
		public void setSource_msg(GroupChatContent source_msg) { this.source_msg = source_msg; }

		@Override
		public Params clone() {
			try {
				// super.clone shares each String reference, which is enough since Strings cannot
				// change; only the nested message needs its own copy.
				Params copy = (Params) super.clone();
				// Cloning the nested message also clones its Params, so a chain of nested messages
				// is copied to its full depth and the copy shares no Params with the original.
				copy.source_msg = source_msg == null ? null : (GroupChatContent) source_msg.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				// Cannot happen while Params implements Cloneable; wrapping it keeps clone free of
				// a checked exception.
				throw new IllegalStateException(e);
			}
		}
	}

	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid == null ? "" : mid; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from == null ? "" : from; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target == null ? "" : target; }
	public String getRid() { return rid; }
	public void setRid(String rid) { this.rid = rid == null ? "" : rid; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type == null ? "" : type; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content == null ? "" : content; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname == null ? "" : nickname; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar == null ? "" : avatar; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time == null ? "" : time; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id == null ? "" : id; }
	public String getTask_id() { return task_id; }
	public void setTask_id(String task_id) { this.task_id = task_id == null ? "" : task_id; }
	public String getVote_count() { return vote_count; }
	public void setVote_count(String vote_count) { this.vote_count = vote_count == null ? "" : vote_count; }
	public String getVote_down_count() { return vote_down_count; }
	public void setVote_down_count(String vote_down_count) { this.vote_down_count = vote_down_count == null ? "" : vote_down_count; }
	public String getVote_middle_count() { return vote_middle_count; }
	public void setVote_middle_count(String vote_middle_count) { this.vote_middle_count = vote_middle_count == null ? "" : vote_middle_count; }
	public String getSsl() { return ssl; }
	public void setSsl(String ssl) { this.ssl = ssl == null ? "" : ssl; }
	public String getIsSendByP2P() { return isSendByP2P; }
	public void setIsSendByP2P(String isSendByP2P) { this.isSendByP2P = isSendByP2P == null ? "" : isSendByP2P; }
	public Params getParams() { return params; }
	public void setParams(Params params) { this.params = params; }

	@JSONField(serialize = false, deserialize = false)
	public int getSendPercent() { return sendPercent; }
	@JSONField(serialize = false, deserialize = false)
	public void setSendPercent(int sendPercent) { this.sendPercent = sendPercent; }
	@JSONField(serialize = false, deserialize = false)
	public boolean isPlaying() { return playing; }
	@JSONField(serialize = false, deserialize = false)
	public void setPlaying(boolean playing) { this.playing = playing; }
	/** A voice message that was played (kept with the local copy of the chat). */
	public boolean isReaded() { return readed; }
	/**
	 * Unlike the fields around it, readed and sslRead have no JSONField mark, so they are written
	 * to the JSON form and read back from it.
	 */
	public void setReaded(boolean readed) { this.readed = readed; }
	/** A private message that the reader has seen: its countdown runs. */
	public boolean isSslRead() { return sslRead; }
	public void setSslRead(boolean sslRead) { this.sslRead = sslRead; }
	@JSONField(serialize = false, deserialize = false)
	public long getRemoveTime() { return removeTime; }
	@JSONField(serialize = false, deserialize = false)
	public void setRemoveTime(long removeTime) { this.removeTime = removeTime; }
	@JSONField(serialize = false, deserialize = false)
	public long getCheckTime() { return checkTime; }
	@JSONField(serialize = false, deserialize = false)
	public void setCheckTime(long checkTime) { this.checkTime = checkTime; }

	/** A local message that the server has not confirmed: sending ("-1") or failed ("-2"). */
	@JSONField(serialize = false, deserialize = false)
	public boolean isFake() {
		// mid stays non-null through setMid, so equals is called on it directly; an empty mid
		// counts as not fake.
		return mid.equals("-1") || mid.equals("-2");
	}

	/** The other party of a one-to-one message, seen from the signed-in user. */
	private String peer() {
		// UserSession is read on every call, so the result depends on who is signed in when this
		// runs.
		String me = com.jalvenix.base.UserSession.getUserId();
		// The peer is the target when the signed-in user sent the message and the sender
		// otherwise; a null user id matches no sender, so from is taken.
		String other = from.equals(me) ? target : from;
		// Removes one "p2p_" or "ssl_" prefix (four characters each), so "p2p_u7" becomes "u7";
		// other ids pass unchanged.
		if (other.startsWith("p2p_")) {
			other = other.substring(4);
		} else if (other.startsWith("ssl_")) {
			other = other.substring(4);
		}
		return other;
	}

	/** The chat id of a one-to-one message: "p2p_" + the other party. */
	@JSONField(serialize = false, deserialize = false)
	public String getP2pChatID() {
		// The prefix is re-added to the bare peer id, so the stored form does not matter: seen by
		// "u1", a message from "u7" and one to "ssl_u7" both give "p2p_u7". This getter and the
		// two beside it are kept out of JSON, so serializing a message adds no keys for them and
		// does not read UserSession.
		return "p2p_" + peer();
	}

	/** The chat id of a private (self-destructing) message: "ssl_" + the other party. */
	@JSONField(serialize = false, deserialize = false)
	public String getSSLChatID() {
		// Same peer as getP2pChatID with "ssl_" instead, so the one-to-one chat and the private
		// chat with one person differ only in prefix.
		return "ssl_" + peer();
	}

	@Override
	public Object clone() {
		try {
			// super.clone leaves params shared with the original; the next line replaces it, so
			// edits to the copy's params do not reach the original.
			GroupChatContent copy = (GroupChatContent) super.clone();
			copy.params = params == null ? null : params.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy that shares nothing with this message (through its JSON form, local state kept). */
	public Object deepClone() {
		// The JSON round trip rebuilds every serialized field as a new object, readed and sslRead
		// included, but drops the four hidden fields.
		GroupChatContent copy = JSON.parseObject(JSON.toJSONString(this), GroupChatContent.class);
		// Copied back after parsing because the JSON form never holds them; without this the copy
		// would reset them to 0 or false.
		copy.sendPercent = sendPercent;
		copy.playing = playing;
		copy.removeTime = removeTime;
		copy.checkTime = checkTime;
		return copy;
	}
}
