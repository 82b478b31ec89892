package com.jalvenix.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter in sections: each section is a header row (its JobSection) followed by its items.
 * Subclasses draw the header and item rows. A section with an empty title has no header row.
 */
public abstract class JobSectionConfig extends BaseAdapter {
	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_ITEM = 1;

	/** One section: its title, its items and a tag. */
	public static class JobSection {
		private final String title;
		private final List<Object> items;
		private final Object tag;

		public JobSection(String title, List<Object> items, Object tag) {
			this.title = title == null ? "" : title;
			this.items = items == null ? new ArrayList<Object>() : items;
			this.tag = tag;
		}

		public String getTitle() {
			return title;
		}

		public List<Object> getItems() {
			return items;
		}

		public Object getTag() {
			return tag;
		}

		boolean hasHeader() {
			return title.length() > 0;
		}

		int rowCount() {
			return items.size() + (hasHeader() ? 1 : 0);
		}
	}

	private final ArrayList<JobSection> sections = new ArrayList<JobSection>();

	public void clearSections() {
		sections.clear();
	}

	@SuppressWarnings("unchecked")
	public void addSection(String title, List<?> items, Object tag) {
		sections.add(new JobSection(title, (List<Object>) items, tag));
	}

	/** Adds a section first (atTop) or last. */
	@SuppressWarnings("unchecked")
	public void insertSection(String title, List<?> items, Object tag, boolean atTop) {
		if (atTop) {
			sections.add(0, new JobSection(title, (List<Object>) items, tag));
		} else {
			addSection(title, items, tag);
		}
	}

	public List<JobSection> getSections() {
		return sections;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (JobSection section : sections) {
			count += section.rowCount();
		}
		return count;
	}

	/** The section a row belongs to (null past the end). */
	public JobSection getSectionForPosition(int position) {
		for (JobSection section : sections) {
			if (position < section.rowCount()) {
				return section;
			}
			position -= section.rowCount();
		}
		return null;
	}

	/** The JobSection at a header row, or the item at an item row. */
	@Override
	public Object getItem(int position) {
		for (JobSection section : sections) {
			if (position < section.rowCount()) {
				if (section.hasHeader()) {
					return position == 0 ? section : section.getItems().get(position - 1);
				}
				return section.getItems().get(position);
			}
			position -= section.rowCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isHeader(int position) {
		return getItem(position) instanceof JobSection;
	}

	/** The view type of an item row; subclasses with one row type for everything may override. */
	public int getItemViewType(Object item) {
		return VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		return item instanceof JobSection ? VIEW_TYPE_HEADER : getItemViewType(item);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			return getHeaderView(position, convertView);
		}
		// A recycled header row (it has no holder tag) is not handed to an item row.
		return getItemView(position, convertView != null && convertView.getTag() == null ? null : convertView);
	}

	public abstract View getHeaderView(int position, View convertView);

	public abstract View getItemView(int position, View convertView);
}
