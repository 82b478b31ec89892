/*
 * Lists the users held in rejectedUsers in a ListView under a title bar whose left button closes
 * the screen. The inner adapter reads rows straight from that list and also handles row taps.
 * Tapping a row opens that user's info page, and each row's setting button opens that user's
 * settings page. The list starts empty, and this class never adds to it.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class RejectUsersActivity extends GroupsBaseActivity {

	private LinearLayout backButton;
	private TextView titleView;
	private ListView rejectListView;
	private RejectUserAdapter adapter;
	
	/**
	 * Backs the adapter directly through getCount and getItem, so after changing it
	 * notifyDataSetChanged must be called on the adapter or the ListView keeps showing stale rows.
	 */
	private ArrayList<GroupInfoContent.GroupUser> rejectedUsers = new ArrayList<GroupInfoContent.GroupUser>();
	
	/**
	 * Updates pushed to this screen are ignored; the list does not react to them.
	 */
	@Override
	public void onDataUpdate(Object obj) {

	}

	@Override
	public void onRefresh(boolean success) {

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reject_users);
		// Must run after setContentView, because each findViewById call searches the layout
		// inflated there and would return null before it.
		initViews();
	}
	
	public void initViews()
	{
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RejectUsersActivity.this.finish();
			}
		});
		titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleView.setText("被你屏蔽的人");
		
		rejectListView = (ListView) findViewById(R.id.reject_list);
		adapter = new RejectUserAdapter();
		rejectListView.setAdapter(adapter);
		// The adapter doubles as the item click listener, so a tapped position is resolved with
		// the same getItem used to draw the row.
		rejectListView.setOnItemClickListener(adapter);
		
		
	}
	
	/**
	 * Reuses the contact_listarry row layout, hiding the controls this screen does not need and
	 * showing only avatar, name and the setting button.
	 */
	public class RejectUserAdapter extends BaseAdapter implements ListView.OnItemClickListener
	{
		/**
		 * Caches the row's child views once per inflated row, stored as the row's tag, so recycled
		 * rows skip repeated findViewById lookups.
		 */
		public class ViewHolder
		{
			TextView nameView;
			TextView infoView;
			ImageView avatarView;
			ImageView selectIcon;
			TextView inviteButton;
			RelativeLayout deleteButton;
			RelativeLayout settingButton;
			View frontView;
		}
		@Override
		public int getCount() {
			return rejectedUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return rejectedUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick must rely on position, never on id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row is inflated and its holder built only when the ListView has no recycled view
			// to hand back; otherwise the holder comes from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry,
						null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.contact_name);
				viewHolder.infoView = (TextView) convertView
						.findViewById(R.id.contact_info);
				viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.contact_avatar);
				viewHolder.selectIcon = (ImageView) convertView
						.findViewById(R.id.contact_select_icon);
				viewHolder.inviteButton= (TextView) convertView.findViewById(R.id.contact_invite_btn);
				viewHolder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.contact_del_btn);
				viewHolder.settingButton = (RelativeLayout) convertView.findViewById(R.id.contact_setting_btn);
				viewHolder.frontView = convertView.findViewById(R.id.front);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Final so the click listener below captures the user this row shows at bind time.
			final GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) getItem(position);
			ImageLoader.getInstance().displayImage(user.getAvatar(), viewHolder.avatarView, ImageOptions.getDefault(),imageLoadingListener);
			// Visibility is set on every bind, not only at inflation, so a recycled row always
			// ends up in the same state.
			viewHolder.selectIcon.setVisibility(View.GONE);
			viewHolder.inviteButton.setVisibility(View.GONE);
			viewHolder.settingButton.setVisibility(View.VISIBLE);
			viewHolder.infoView.setVisibility(View.GONE);
			viewHolder.nameView.setText(user.getNickname());
			
			// The listener is replaced on each bind so a recycled row opens the settings of the
			// user it currently shows, not a previous one.
			viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openUserSetting(RejectUsersActivity.this, user);
				}
			});

			return convertView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) getItem(position);
			// Passes id, nickname and avatar of the tapped user; the explicit cast of null fixes
			// the parameter type of the last argument for the call.
			ActivityNavigator.openUserInfo((Activity) RejectUsersActivity.this, user.getUser_id(),user.getNickname(),user.getAvatar(),(GroupFileListContent.GroupFileContent) null);

		}		
	
	}


}
