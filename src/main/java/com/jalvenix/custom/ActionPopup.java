/*
 * Shows a fixed-width drop-down popup listing rows from either a caller-supplied adapter or the
 * built-in ItemAdapter over a list of strings, and reports the tapped row to an ItemClickListener.
 * Each constructor stores its inputs and then calls init, which builds the PopupWindow; show only
 * positions it, so init must have run before show. Tapping a row passes that row's adapter item to
 * the listener and then dismisses the popup.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ActionPopup {

	/**
	 * Adapter used by the string-list constructors; it reads the outer items field, so a null list
	 * gives zero rows.
	 */
	public class ItemAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			
			return (items == null ? 0 : items.size());
		}

		@Override
		public Object getItem(int position) {
			
			return (items == null ? null : items.get(position));
		}

		@Override
		public long getItemId(int position) {
			
			// Every row reports id 0; the click handler resolves rows by position through getItem
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses convertView and its tagged ViewHolder when one is offered, and inflates and
			// tags a new row only when none is passed.
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = activity.getLayoutInflater().inflate(R.layout.popupwindow_drop_down_menu_listarray, null);
				
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.menu_item_text);
				holder.divider = (ImageView) convertView.findViewById(R.id.menu_item_divider);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			
			String item = (String)getItem(position);
			holder.text.setText(item);
			
			// Both branches are needed because a recycled row may carry the other state; with
			// three items, rows 0 and 1 show a divider and row 2 does not, and INVISIBLE keeps
			// that row's height unchanged.
			if (position == this.getCount() - 1)
			{
				holder.divider.setVisibility(View.INVISIBLE);
			}else{
				holder.divider.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
	}
	
	public class ViewHolder
	{
		TextView text;
		ImageView divider;
	}
	
	private static final int MAX_ITEM_COUNT = 9;
	
	private Activity activity = null;
	private ArrayList<String> items = null;
	private PopupWindow popupWindow =null;
	private ItemClickListener listener = null;
	private BaseAdapter adapter = null;
	private boolean useTestBackground = false;
	
	private int maxItems = 0;
	public ActionPopup(Activity _activity,BaseAdapter adapter, ItemClickListener _listener)
	{
		activity = _activity;
		listener = _listener;
		
		this.adapter = adapter;
		init();
	}
	
	public ActionPopup(Activity _activity, ArrayList<String> items, ItemClickListener _listener)
	{
		activity = _activity;
		this.items = items;
		this.listener = _listener;
		
		this.adapter = new ItemAdapter();
		init();
	}
	
	public ActionPopup(Activity _activity, ArrayList<String> items,boolean useTestBackground, ItemClickListener _listener)
	{
		activity = _activity;
		this.items = items;
		this.listener = _listener;
		
		this.adapter = new ItemAdapter();
		this.useTestBackground = useTestBackground;
		init();
	}
	
	private void init()
	{
		// Counts how many 50dp rows fit into the height returned by getScreenHeight; if that
		// returns 1200px and 50dp is 150px, maxItems is 8.
		maxItems = UiUtils.getScreenHeight(activity, 60) / UiUtils.dipToPx(50);
		
		if (popupWindow == null)
		{
			View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_drop_down_menu, null);
			
			// The row count is read once here, so the popup's height is fixed by the data present
			// at construction.
			int len = adapter.getCount();
			
			if (len > maxItems) len = maxItems; 
			
			ListView listView = (ListView) view.findViewById(R.id.listView);
			
			LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
			if (useTestBackground)
			{
				root.setBackgroundResource(R.drawable.add_chat_pop_bg_test);
			}else{
				root.setBackgroundResource(R.drawable.add_chat_pop_bg);
			}
			
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					Object obj = adapter.getItem(position);
					
					if (listener != null)
					{
						listener.select(obj);
					}
					
					// Dismissal follows the listener call, so the listener runs while the popup is
					// still showing.
					popupWindow.dismiss();
				}
			});
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			// With 12 rows and maxItems 8, len is 8, so the list is 400dp tall and the window
			// below adds 15dp to that.
			params.height = UiUtils.dipToPx(len * 50);
			listView.setLayoutParams(params);
			
			popupWindow = new PopupWindow(view, UiUtils.dipToPx(180), UiUtils.dipToPx(len * 50) + UiUtils.dipToPx(15));
			popupWindow.setContentView(view);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			// A non-null background lets outside touches dismiss the popup on platform versions
			// that ignore setOutsideTouchable without one.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			
		}
	}
	
	public void show(View parent)
	{
		// The popup hangs below the anchor, pulled up 12 pixels so it overlaps the anchor's bottom
		// edge.
		popupWindow.showAsDropDown(parent, 0, -12);
	}
	
	public interface ItemClickListener
	{
		/**
		 * The popup calls select; by default it forwards to onItemClick, so an implementer may
		 * override either one.
		 */
		public default void select(Object obj) { onItemClick(obj); }
		public default void onItemClick(Object obj) { }
	}
}
