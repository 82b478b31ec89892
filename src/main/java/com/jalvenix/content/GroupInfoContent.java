package com.jalvenix.content;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The company's organization as the server sends it: data is the root group, whose group_subs are
 * the departments (recursively) and whose group_users are the members. A member's user_role is 0
 * for a plain member and 2 for a department manager.
 */
public class GroupInfoContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/** Role of a department manager in GroupUser.user_role. */
	public static final int ROLE_MANAGER = 2;
	/** group_special of the pseudo-department that holds members without a department. */
	public static final String SPECIAL_NO_GROUP = "no_group";

	private GroupInfo data;

	public GroupInfo getData() {
		return data;
	}

	public void setData(GroupInfo data) {
		this.data = data;
		if (data != null) {
			data.linkTree();
		}
	}

	/**
	 * One department (or the company root): its members, its sub-departments and the role queries
	 * that walk the tree.
	 */
	public static class GroupInfo implements Serializable, Parcelable, Comparable<GroupInfo>, Cloneable {
		private static final long serialVersionUID = 1L;

		private String group_id = "";
		private String group_name = "";
		private String group_pic = "";
		private String group_special = "";
		private String parent_id = "";
		private String is_temp = "";
		private String is_crossdep = "";
		private String creator_nickname = "";
		private String creator_group_nickname = "";
		private String p2puser;
		private int person_num;
		private ArrayList<GroupUser> group_users = new ArrayList<GroupUser>();
		private ArrayList<GroupInfo> group_subs = new ArrayList<GroupInfo>();

		/** The department above this one, set by linkTree; null for the root. */
		private transient GroupInfo parent;

		public GroupInfo() {
		}

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getGroup_name() {
			return group_name;
		}

		public void setGroup_name(String group_name) {
			this.group_name = group_name;
		}

		public String getGroup_pic() {
			return group_pic;
		}

		public void setGroup_pic(String group_pic) {
			this.group_pic = group_pic;
		}

		public String getGroup_special() {
			return group_special;
		}

		public void setGroup_special(String group_special) {
			this.group_special = group_special;
		}

		public String getParent_id() {
			return parent_id;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public String getIs_temp() {
			return is_temp;
		}

		public void setIs_temp(String is_temp) {
			this.is_temp = is_temp;
		}

		public String getIs_crossdep() {
			return is_crossdep;
		}

		public void setIs_crossdep(String is_crossdep) {
			this.is_crossdep = is_crossdep;
		}

		public String getCreator_nickname() {
			return creator_nickname;
		}

		public void setCreator_nickname(String creator_nickname) {
			this.creator_nickname = creator_nickname;
		}

		public String getCreator_group_nickname() {
			return creator_group_nickname;
		}

		public void setCreator_group_nickname(String creator_group_nickname) {
			this.creator_group_nickname = creator_group_nickname;
		}

		public String getP2puser() {
			return p2puser;
		}

		public void setP2puser(String p2puser) {
			this.p2puser = p2puser;
		}

		public int getPerson_num() {
			return person_num;
		}

		public void setPerson_num(int person_num) {
			this.person_num = person_num;
		}

		public ArrayList<GroupUser> getGroup_users() {
			return group_users;
		}

		public void setGroup_users(ArrayList<GroupUser> group_users) {
			this.group_users = group_users;
		}

		public ArrayList<GroupInfo> getGroup_subs() {
			return group_subs;
		}

		public void setGroup_subs(ArrayList<GroupInfo> group_subs) {
			this.group_subs = group_subs;
			linkTree();
		}

		/** Points every sub-department (recursively) at the department above it. */
		public void linkTree() {
			if (group_subs == null) {
				return;
			}
			for (GroupInfo sub : group_subs) {
				sub.parent = this;
				sub.linkTree();
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			linkTree();
		}

		/** The member with this user id in this department itself, or null. */
		public GroupUser getUser(String userId) {
			if (group_users == null || userId == null) {
				return null;
			}
			for (GroupUser user : group_users) {
				if (userId.equals(user.getUser_id())) {
					return user;
				}
			}
			return null;
		}

		public boolean isUserInGroup(String userId) {
			return getUser(userId) != null;
		}

		/** The user's role in this department as text ("0" member, "2" manager), or null if not a member. */
		public String getUserRole(String userId) {
			GroupUser user = getUser(userId);
			return user == null ? null : String.valueOf(user.getUser_role());
		}

		/**
		 * The user's role in the nearest department, walking up from this one (isCurGroup) or from
		 * its parent, or null when the user belongs to none of them.
		 */
		public String getParentUserRole(String userId, boolean isCurGroup) {
			GroupInfo group = isCurGroup ? this : parent;
			while (group != null) {
				String role = group.getUserRole(userId);
				if (role != null) {
					return role;
				}
				group = group.parent;
			}
			return null;
		}

		/** True when the user manages this department or is a member of a department above it. */
		public boolean isCurGroupManagerOrUpGroupMem(String userId) {
			GroupUser user = getUser(userId);
			if (user != null && user.getUser_role() == ROLE_MANAGER) {
				return true;
			}
			return getParentUserRole(userId, false) != null;
		}

		/** The managers of this department. */
		@JSONField(serialize = false)
		public ArrayList<GroupUser> getAdminUsers() {
			ArrayList<GroupUser> admins = new ArrayList<GroupUser>();
			if (group_users != null) {
				for (GroupUser user : group_users) {
					if (user.getUser_role() == ROLE_MANAGER) {
						admins.add(user);
					}
				}
			}
			return admins;
		}

		/** True when every one of the users is a member of this department. */
		public boolean checkAllInGroup(List<GroupUser> users) {
			if (users == null) {
				return true;
			}
			for (GroupUser user : users) {
				if (getUser(user.getUser_id()) == null) {
					return false;
				}
			}
			return true;
		}

		/** Every department below this one, depth first, in a new list. */
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getChildGroups() {
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			collectChildren(list);
			return list;
		}

		private void collectChildren(ArrayList<GroupInfo> list) {
			if (group_subs == null) {
				return;
			}
			for (GroupInfo sub : group_subs) {
				list.add(sub);
				sub.collectChildren(list);
			}
		}

		/** This department and every one below it, in a new list. */
		private ArrayList<GroupInfo> getTree() {
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			list.add(this);
			collectChildren(list);
			return list;
		}

		/** The departments in this tree (this one included) that the user is a member of. */
		public ArrayList<GroupInfo> getBelongGroups(String userId) {
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			for (GroupInfo group : getTree()) {
				if (group.getUser(userId) != null) {
					list.add(group);
				}
			}
			return list;
		}

		/** The departments the user is a member of, each followed by the departments below it. */
		public ArrayList<GroupInfo> getBelongAndDownGroups(String userId) {
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			for (GroupInfo group : getBelongGroups(userId)) {
				for (GroupInfo item : group.getTree()) {
					if (!list.contains(item)) {
						list.add(item);
					}
				}
			}
			return list;
		}

		/** The departments in this tree (this one included) that the user manages. */
		public ArrayList<GroupInfo> getManagerGroups(String userId) {
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			for (GroupInfo group : getTree()) {
				GroupUser user = group.getUser(userId);
				if (user != null && user.getUser_role() == ROLE_MANAGER) {
					list.add(group);
				}
			}
			return list;
		}

		/** The department with this id in this tree (this one included), or null. */
		public GroupInfo getDepartment(String groupId) {
			if (groupId == null) {
				return null;
			}
			for (GroupInfo group : getTree()) {
				if (groupId.equals(group.getGroup_id())) {
					return group;
				}
			}
			return null;
		}

		/** The pseudo-department of members without a department ("no_group"), or null. */
		@JSONField(serialize = false)
		public GroupInfo getNoDepartment() {
			for (GroupInfo group : getChildGroups()) {
				if (SPECIAL_NO_GROUP.equals(group.getGroup_special())) {
					return group;
				}
			}
			return null;
		}

		@Override
		public int compareTo(GroupInfo another) {
			String a = group_name == null ? "" : group_name;
			String b = another.group_name == null ? "" : another.group_name;
			return a.compareTo(b);
		}

		@Override
		public GroupInfo clone() {
			try {
				GroupInfo copy = (GroupInfo) super.clone();
				copy.group_users = group_users == null ? null : new ArrayList<GroupUser>(group_users);
				copy.group_subs = group_subs == null ? null : new ArrayList<GroupInfo>(group_subs);
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(group_id);
			dest.writeString(group_name);
			dest.writeString(group_pic);
			dest.writeString(group_special);
			dest.writeString(parent_id);
			dest.writeString(is_temp);
			dest.writeString(is_crossdep);
			dest.writeString(creator_nickname);
			dest.writeString(creator_group_nickname);
			dest.writeString(p2puser);
			dest.writeInt(person_num);
			dest.writeTypedList(group_users);
			dest.writeTypedList(group_subs);
		}

		private GroupInfo(Parcel in) {
			group_id = in.readString();
			group_name = in.readString();
			group_pic = in.readString();
			group_special = in.readString();
			parent_id = in.readString();
			is_temp = in.readString();
			is_crossdep = in.readString();
			creator_nickname = in.readString();
			creator_group_nickname = in.readString();
			p2puser = in.readString();
			person_num = in.readInt();
			group_users = in.createTypedArrayList(GroupUser.CREATOR);
			group_subs = in.createTypedArrayList(GroupInfo.CREATOR);
			linkTree();
		}

		public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
			@Override
			public GroupInfo createFromParcel(Parcel in) {
				return new GroupInfo(in);
			}

			@Override
			public GroupInfo[] newArray(int size) {
				return new GroupInfo[size];
			}
		};
	}

	/**
	 * A member as listed in a department (or as a job owner): the user's id, name, avatar and
	 * contact, the role in the department and the member's job status.
	 */
	public static class GroupUser implements Serializable, Parcelable, Comparable<GroupUser>, Cloneable {
		private static final long serialVersionUID = 1L;

		private String user_id = "";
		private String nickname = "";
		private String avatar = "";
		private String email = "";
		private String phone = "";
		private String group_id = "";
		private String group_nickname = "";
		private String group_hint = "";
		private String name_hint = "";
		private String statu = "";
		private String progress = "";
		private int user_role;
		private boolean disable;
		/** Whether the member's row is expanded in the member list; local only. */
		private transient boolean expend;

		public GroupUser() {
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

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		/** The same phone number as getPhone. */
		@JSONField(serialize = false)
		public String getPhoneno() {
			return phone;
		}

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getGroup_nickname() {
			return group_nickname;
		}

		public void setGroup_nickname(String group_nickname) {
			this.group_nickname = group_nickname;
		}

		public String getGroup_hint() {
			return group_hint;
		}

		public void setGroup_hint(String group_hint) {
			this.group_hint = group_hint;
		}

		public String getName_hint() {
			return name_hint;
		}

		public void setName_hint(String name_hint) {
			this.name_hint = name_hint;
		}

		public String getStatu() {
			return statu;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

		public String getProgress() {
			return progress;
		}

		public void setProgress(String progress) {
			this.progress = progress;
		}

		public int getUser_role() {
			return user_role;
		}

		public void setUser_role(int user_role) {
			this.user_role = user_role;
		}

		public boolean isDisable() {
			return disable;
		}

		public void setDisable(boolean disable) {
			this.disable = disable;
		}

		@JSONField(serialize = false)
		public boolean isExpend() {
			return expend;
		}

		public void setExpend(boolean expend) {
			this.expend = expend;
		}

		@Override
		public int compareTo(GroupUser another) {
			String a = nickname == null ? "" : nickname;
			String b = another.nickname == null ? "" : another.nickname;
			return a.compareTo(b);
		}

		@Override
		public GroupUser clone() {
			try {
				return (GroupUser) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(user_id);
			dest.writeString(nickname);
			dest.writeString(avatar);
			dest.writeString(email);
			dest.writeString(phone);
			dest.writeString(group_id);
			dest.writeString(group_nickname);
			dest.writeString(group_hint);
			dest.writeString(name_hint);
			dest.writeString(statu);
			dest.writeString(progress);
			dest.writeInt(user_role);
			dest.writeInt(disable ? 1 : 0);
		}

		private GroupUser(Parcel in) {
			user_id = in.readString();
			nickname = in.readString();
			avatar = in.readString();
			email = in.readString();
			phone = in.readString();
			group_id = in.readString();
			group_nickname = in.readString();
			group_hint = in.readString();
			name_hint = in.readString();
			statu = in.readString();
			progress = in.readString();
			user_role = in.readInt();
			disable = in.readInt() != 0;
		}

		public static final Parcelable.Creator<GroupUser> CREATOR = new Parcelable.Creator<GroupUser>() {
			@Override
			public GroupUser createFromParcel(Parcel in) {
				return new GroupUser(in);
			}

			@Override
			public GroupUser[] newArray(int size) {
				return new GroupUser[size];
			}
		};
	}
}
