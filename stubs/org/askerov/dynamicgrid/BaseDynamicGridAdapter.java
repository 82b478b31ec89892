/*
 * Stand-in for org.askerov.dynamicgrid (DynamicGrid, a GridView whose items can be dragged to a
 * new place), which no registry serves: a small working replacement with the members the app
 * calls, under the obfuscated names the app uses (b(list) = set).
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Holds the grid's items with stable ids, so a cell keeps its id when it moves. */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Object> items = new ArrayList<Object>();
	private final HashMap<Object, Integer> ids = new HashMap<Object, Integer>();
	private int nextId = 0;
	private int columnCount;

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.context = context;
		this.columnCount = columnCount;
		b(items);
	}

	public Context getContext() {
		return context;
	}

	public int getColumnCount() {
		return columnCount;
	}

	/** Replaces the items (set). */
	public void b(List<?> newItems) {
		items.clear();
		if (newItems != null) {
			items.addAll(newItems);
			for (Object item : newItems) {
				if (!ids.containsKey(item)) {
					ids.put(item, nextId++);
				}
			}
		}
		notifyDataSetChanged();
	}

	/** Moves the item at from to position to (reorderItems). */
	public void reorderItems(int from, int to) {
		if (from >= 0 && from < items.size() && to >= 0 && to < items.size() && from != to) {
			items.add(to, items.remove(from));
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= items.size()) {
			return -1;
		}
		Integer id = ids.get(items.get(position));
		return id == null ? -1 : id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
