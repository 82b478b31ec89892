package com.jalvenix.content;

/**
 * The reply to making a project a favourite or not: data holds when it became one (fav_created).
 */
public class ProjectFavOrUnFavContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private FavContent data = null;

	public FavContent getData() {
		return data;
	}

	public void setData(FavContent data) {
		this.data = data;
	}

	public static class FavContent implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String project_id = "";
		private String fav_created = "";

		public String getProject_id() {
			return project_id;
		}

		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}

		public String getFav_created() {
			return fav_created;
		}

		public void setFav_created(String fav_created) {
			this.fav_created = fav_created;
		}
	}
}
