/*
 * Shows a centred list of selectable items, one name per row, and reports the tapped item through
 * OnFilterSelectListener. The constructor stores the items and builds the window and list at once.
 * The listener is set afterwards with setListener and is read only when a row is tapped.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FilterDialog extends Dialog 
{
	private GroupsBaseActivity activity = null;
	/**
	 * Rows to show; a null list yields an empty list view rather than an error.
	 */
	private ArrayList<ShenpiCustomItemContent> items = null;
	private OnFilterSelectListener listener = null;
	public FilterDialog(GroupsBaseActivity activity, ArrayList<ShenpiCustomItemContent> items)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		this.items = items;
		initView();
	}
	private void initView()
	{
		setContentView(R.layout.dialog_filter);
		
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		window.setGravity(Gravity.CENTER);

		// Width is 90 percent of the screen width; the height is left to the layout.
		lp.width = (int)(UiUtils.getScreenWidth(activity, 0)*0.9);
		UiUtils.getScreenHeight(activity, 0);
		window.setAttributes(lp);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		initList();
	}
	
	private void initList()
	{
		ListView listView = (ListView)findViewById(R.id.filter_lsitview);
		FilterAdapter adapter = new FilterAdapter();
		listView.setAdapter(adapter);
	}
	
	
	/**
	 * Can be set any time before a tap, since the handlers read the field only when clicked.
	 */
	public void setListener(OnFilterSelectListener listener) 
	{
		this.listener = listener;
	}

	private class FilterAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			int size = 0;
			if(items != null)
			{
				size = items.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder. The click handler is replaced on every bind, so a
		 * recycled row always reports the item at its current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if(convertView==null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_filter_select_item, null);
				holder = new ViewHolder();
				holder.nameText = (TextView)convertView.findViewById(R.id.item_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}  
			
			final ShenpiCustomItemContent item = (ShenpiCustomItemContent)getItem(position);
			holder.nameText.setText(item.getName());
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                	// Without a listener a tap does nothing and the dialog stays open; with one,
                	// the item is reported before the dialog closes.
                	if(listener != null)
                	{
                		listener.onSelected(item);
                		dismiss();
                	}
                }
            });
			
			return convertView;
		}
		
		class ViewHolder
		{
			TextView nameText;
		}
		
	}
	
	public interface OnFilterSelectListener
	{
		public void onSelected(ShenpiCustomItemContent item);
	}
}
