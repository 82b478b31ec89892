package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The file folders the user may see: the server's folders (folder_special "folder"), and the
 * entries the app adds for groups, temporary discussions, projects and "only me".
 */
public class VisitFileGroupListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<VisitFileGroupContent> data = new ArrayList<VisitFileGroupContent>();

	public ArrayList<VisitFileGroupContent> getData() {
		return data;
	}

	public void setData(ArrayList<VisitFileGroupContent> data) {
		this.data = data;
	}

	/** The folders whose can_view is "1". */
	public ArrayList<VisitFileGroupContent> getCanViewFolder() {
		if (data == null) {
			return null;
		}
		ArrayList<VisitFileGroupContent> folders = new ArrayList<VisitFileGroupContent>();
		for (VisitFileGroupContent folder : data) {
			if (folder != null && "1".equals(folder.getCan_view())) {
				folders.add(folder);
			}
		}
		return folders;
	}

	/** When the user last looked at these folders for a visit demonstration (a created time). */
	private String last_modified_stamp = "";

	public String getLast_modified_stamp() {
		return last_modified_stamp;
	}

	public void setLast_modified_stamp(String last_modified_stamp) {
		this.last_modified_stamp = last_modified_stamp;
	}

	/** The newest created time among the folders (only those the user may open when onlyViewable); "" when none. */
	public String getLatelyFileModifyDate(boolean onlyViewable) {
		String latest = "";
		ArrayList<VisitFileGroupContent> folders = onlyViewable ? getCanViewFolder() : data;
		for (VisitFileGroupContent folder : folders == null ? new ArrayList<VisitFileGroupContent>() : folders) {
			if (folder != null && folder.getCreated() != null && folder.getCreated().compareTo(latest) > 0) {
				latest = folder.getCreated();
			}
		}
		return latest;
	}

	/** One folder: its id, name, kind (folder_special), creator, and whether the user may open it. */
	public static class VisitFileGroupContent implements Serializable, Parcelable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String folder_name = "";
		private String folder_special = "";
		private String creator_id = "";
		private String can_view = "";
		private String created = "";

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getFolder_name() { return folder_name; }
		public void setFolder_name(String folder_name) { this.folder_name = folder_name; }
		public String getFolder_special() { return folder_special; }
		public void setFolder_special(String folder_special) { this.folder_special = folder_special; }
		public String getCreator_id() { return creator_id; }
		public void setCreator_id(String creator_id) { this.creator_id = creator_id; }
		public String getCan_view() { return can_view; }
		public void setCan_view(String can_view) { this.can_view = can_view; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }

		/** True when the folder's name holds query, ignoring case. */
		public boolean isNameContain(String query) {
			return folder_name != null && query != null
					&& folder_name.toLowerCase().contains(query.toLowerCase());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(id);
			out.writeString(folder_name);
			out.writeString(folder_special);
			out.writeString(creator_id);
			out.writeString(can_view);
			out.writeString(created);
		}

		public static final Parcelable.Creator<VisitFileGroupContent> CREATOR = new Parcelable.Creator<VisitFileGroupContent>() {
			@Override
			public VisitFileGroupContent createFromParcel(Parcel in) {
				VisitFileGroupContent folder = new VisitFileGroupContent();
				folder.id = in.readString();
				folder.folder_name = in.readString();
				folder.folder_special = in.readString();
				folder.creator_id = in.readString();
				folder.can_view = in.readString();
				folder.created = in.readString();
				return folder;
			}

			@Override
			public VisitFileGroupContent[] newArray(int size) {
				return new VisitFileGroupContent[size];
			}
		};
	}

	/** A kind of file in a folder and how many of them there are. */
	public static class FileTypeContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String type = "";
		private String count = "";

		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getCount() { return count; }
		public void setCount(String count) { this.count = count; }
	}
}
