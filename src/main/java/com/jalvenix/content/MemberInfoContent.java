/*
 * Holds one member's profile from a reply in data, and defines two value types. MemberDetailInfo
 * can travel in a Parcel as nine strings, and UserCheckinStatusContent holds a status code with
 * its time. The Parcel form is written by hand, so writeToParcel and the private Parcel
 * constructor must list the fields in exactly the same order.
 */
package com.jalvenix.content;

import java.io.Serializable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's reply with one member's profile details (data); also holds the member's check-in
 * status as kept locally.
 */
public class MemberInfoContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Has no default, so data is null until it is set.
	 */
	private MemberDetailInfo data;

	public MemberDetailInfo getData() {
		return data;
	}

	public void setData(MemberDetailInfo data) {
		this.data = data;
	}

	/** A member's contact details and position, passed between the profile screens. */
	public static class MemberDetailInfo implements Parcelable {
		/**
		 * Fields start as "", but a Parcel round trip copies whatever is stored, null included.
		 */
		private String user_id = "";
		private String nickname = "";
		private String avatar = "";
		private String email = "";
		private String phoneno = "";
		private String qq = "";
		private String weixin = "";
		private String title = "";
		private String tuishiben_id = "";

		/**
		 * Declared because the private Parcel constructor removes Java's implicit no-argument
		 * constructor, which callers building an empty profile need.
		 */
		public MemberDetailInfo() {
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

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPhoneno() {
			return phoneno;
		}

		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}

		public String getQq() {
			return qq;
		}

		public void setQq(String qq) {
			this.qq = qq;
		}

		public String getWeixin() {
			return weixin;
		}

		public void setWeixin(String weixin) {
			this.weixin = weixin;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTuishiben_id() {
			return tuishiben_id;
		}

		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This order is the Parcel layout, read back in the same order by the private
			// constructor. A new field must be added at the same place in both.
			dest.writeString(user_id);
			dest.writeString(nickname);
			dest.writeString(avatar);
			dest.writeString(email);
			dest.writeString(phoneno);
			dest.writeString(qq);
			dest.writeString(weixin);
			dest.writeString(title);
			dest.writeString(tuishiben_id);
		}

		private MemberDetailInfo(Parcel in) {
			user_id = in.readString();
			nickname = in.readString();
			avatar = in.readString();
			email = in.readString();
			phoneno = in.readString();
			qq = in.readString();
			weixin = in.readString();
			title = in.readString();
			tuishiben_id = in.readString();
		}

		/**
		 * Android looks up this static CREATOR field by name when it rebuilds the object from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<MemberDetailInfo> CREATOR = new Parcelable.Creator<MemberDetailInfo>() {
			@Override
			public MemberDetailInfo createFromParcel(Parcel in) {
				return new MemberDetailInfo(in);
			}

			@Override
			public MemberDetailInfo[] newArray(int size) {
				return new MemberDetailInfo[size];
			}
		};
	}

	/** A member's latest check-in status: the status code (e.g. "28-go_to_work") and its time. */
	public static class UserCheckinStatusContent implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Both fields start as "", so a status that was never set compares as empty rather than
		 * null.
		 */
		private String status = "";
		private String datetime = "";

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getDatetime() {
			return datetime;
		}

		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}
	}
}
