/*
 * Holds one page of file search hits: data wraps a list of GroupFileListContent.GroupFileContent
 * rows, so search results and file lists share one row type.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/** The reply to a file search: one page of the matching files. */
public class FileSearchContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private FileSearchData data = new FileSearchData();

	public FileSearchData getData() {
		return data;
	}

	public void setData(FileSearchData data) {
		this.data = data;
	}

	public static class FileSearchData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts empty, so a reply without items still gives a list to iterate.
		 */
		private ArrayList<GroupFileListContent.GroupFileContent> items = new ArrayList<GroupFileListContent.GroupFileContent>();

		public ArrayList<GroupFileListContent.GroupFileContent> getItems() {
			return items;
		}

		public void setItems(ArrayList<GroupFileListContent.GroupFileContent> items) {
			this.items = items;
		}
	}
}
