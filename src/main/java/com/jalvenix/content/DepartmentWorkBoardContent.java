package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The work board: who in the company is working on what now (works) and who is free (users),
 * with the server's clock (server_time, seconds) to line start times up with.
 */
public class DepartmentWorkBoardContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private WorkBoardContent data;
	private String server_time = "";

	public WorkBoardContent getData() {
		return data;
	}

	public void setData(WorkBoardContent data) {
		this.data = data;
	}

	public String getServer_time() {
		return server_time;
	}

	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}

	/** One board (the company's, or one department's when group is set). */
	public static class WorkBoardContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private GroupInfoContent.GroupInfo group;
		private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		private ArrayList<WorksInOneDayContent> works = new ArrayList<WorksInOneDayContent>();

		public GroupInfoContent.GroupInfo getGroup() {
			return group;
		}

		public void setGroup(GroupInfoContent.GroupInfo group) {
			this.group = group;
		}

		public ArrayList<UserInfo> getUsers() {
			return users;
		}

		public void setUsers(ArrayList<UserInfo> users) {
			this.users = users;
		}

		public ArrayList<WorksInOneDayContent> getWorks() {
			return works;
		}

		public void setWorks(ArrayList<WorksInOneDayContent> works) {
			this.works = works;
		}

		/** A member on the board. */
		public static class UserInfo implements Serializable {
			private static final long serialVersionUID = 1L;

			private String user_id = "";

			public String getUser_id() {
				return user_id;
			}

			public void setUser_id(String user_id) {
				this.user_id = user_id;
			}
		}
	}
}
