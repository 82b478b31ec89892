/*
 * Builds a single-choice group picker and moves an object into the chosen group. createGroupPicker
 * lists the cached child groups that have no p2p user. Its click handler filters the choice, then
 * either returns it through the callback or starts SetGroupTask. SetGroupTask sends the change
 * request in the background and reports the new group id on success.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GroupChooseDialog extends com.jalvenix.custom.ListChoiceDialog {
	
	/**
	 * Private, so instances come only from createGroupPicker.
	 */
	private GroupChooseDialog(Context context, String title, ListAdapter adapter,
			OnClickListener onClickListener) {
		super(context, title, adapter, onClickListener);
	}
	
	public interface GroupResultCallback {
		void onSelected(String groupId);
	}
	
	/**
	 * @category 群组选择
	 * @param groupId 需要更改所属群组的对象id，为空时只回调
	 * @param flagNzStr 为"1"时先弹出确认框选择提交方式
	 * @param selectedGroupId 当前所属群组id
	 * @param groupUsers 责任人列表
	 * @param source 未使用
	 * @param callback 回调接口，在此接口中调用更新界面
	 */
	public static GroupChooseDialog createGroupPicker(
			final Activity activity, final String groupId, final String flagNzStr, final String selectedGroupId, final ArrayList<GroupUser> groupUsers, final String source, final GroupResultCallback callback) {
		
		// Rows are, in order: the new-group string, the personal string, the filtered groups in
		// their natural sort order, then the cancel string. With 3 eligible groups there are 6
		// rows, and index 5 is cancel.
		ArrayList<Object> updateItems = new ArrayList<Object>();
		updateItems.add("+新建群组");
		updateItems.add("个人");
		
		ArrayList<GroupInfo> groups = DataService.getInstance().getGroupInfo().getChildGroups();
		ArrayList<GroupInfo> temp = new ArrayList<GroupInfo>();
		for (GroupInfo groupInfo : groups) {
			// Only groups whose getP2puser() is null are listed; groups with a p2p user are left
			// out.
			if (groupInfo.getP2puser() == null) {
				temp.add(groupInfo);
			}
		}	
		Collections.sort(temp);
		updateItems.addAll(temp);
		updateItems.add("取消");
		final GroupChooseAdapter adapter = new GroupChooseAdapter(activity,updateItems);
		return new GroupChooseDialog(activity, "修改所属群组", adapter,
				new OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						Object requestObj = adapter.getItem(which);
						String selectedGoupId = "";
						if(requestObj instanceof GroupInfo){
							GroupInfo groupInfo = (GroupInfo) requestObj;
							selectedGoupId = groupInfo.getGroup_id();
							// Picking the group that is already selected stops here, with no
							// request and no callback.
							if(selectedGroupId.equals(selectedGoupId)){
								return;
							}
							// Every responsible user must belong to the target group. If any is
							// missing, a notice names the group and the choice is dropped.
							if(!isGroupMembersCompatible(groupUsers, groupInfo)){
								DialogUtils2.createTitledBuilder(activity, "").setMessage("有责任人不属于“" + groupInfo.getGroup_name() + "”,请返回修改")
										.setPositiveButton("知道了", new OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).create().show();	
								return;
							}
						}else if(requestObj instanceof String){
							String choose = (String) requestObj;
							// Cancel stops here, and so does any string row when the current group
							// id is empty. Other string rows continue with selectedGoupId left
							// empty.
							if(choose.equals("取消") || selectedGroupId.equals("")){
								return;
							}
						}
						// With a non-empty groupId the change is sent to the server. With a null
						// or empty groupId, only the callback receives the chosen id.
						if (groupId != null && !groupId.equals("")) {
							if (flagNzStr.equals("1")) {
								// Copied to a final local so the anonymous listener can capture
								// it; the button index from ConfirmDialog becomes the mode.
								final String selectGroupId = selectedGoupId;
								ConfirmDialog.create(activity, false,false,new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which2) {
										new SetGroupTask(activity, groupId , selectGroupId, which2 + "", callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
									}
								}).show();
							} else {
								new SetGroupTask(activity, groupId, selectedGoupId, flagNzStr, callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
							}
						} else {
							if(callback != null){
								callback.onSelected(selectedGoupId);
							}
						}
					}
				});
	}
	
	/**
	 * Returns true for a null or empty list. Otherwise it returns false as soon as one user id is
	 * not found by groupInfo.getUser.
	 */
	private static boolean isGroupMembersCompatible(ArrayList<GroupUser> groupUsers,GroupInfo groupInfo){
		if(groupUsers != null){
			Iterator<GroupUser> iterator = groupUsers.iterator();
			while (iterator.hasNext()) {
				GroupUser groupUser = iterator.next();
				if(groupInfo.getUser(groupUser.getUser_id()) == null){
					return false;
				}
			}
		}
		return true;
	}
	
	public static class GroupChooseAdapter extends BaseAdapter{
		private ArrayList<Object> items = null;
		private Activity activity = null;
		
		public GroupChooseAdapter(Activity activity,ArrayList<Object> items){
			this.items = items;
			this.activity = activity;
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.dialog_choose_group_listarray, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.choose_group_name);
                holder.descView = (TextView) convertView.findViewById(R.id.choose_group_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Object object = getItem(position);
            
            
            if(object instanceof String){
            	if(((String) object).equals("+新建群组")){
            		holder.nameView.setTextColor(0xffaaaaaa);
            	}else{
            		holder.nameView.setTextColor(0xff000000);
            	}
            	// The description is hidden for string rows and shown again for group rows,
            	// because a recycled view may carry either state.
            	holder.descView.setVisibility(View.GONE);
            	holder.nameView.setText((String)object);
            }else if(object instanceof GroupInfo){
            	GroupInfo groupInfo = (GroupInfo)object;
            	holder.descView.setVisibility(View.VISIBLE);
            	holder.nameView.setText(groupInfo.getGroup_name());
           		// Shows the creator's group nickname followed by "创建". It falls back to the plain
           		// creator nickname only when the group nickname is exactly the empty string.
           		if("".equals(groupInfo.getCreator_group_nickname())){
           			holder.descView.setText(groupInfo.getCreator_nickname() + "创建");
           		}else{
           			holder.descView.setText(groupInfo.getCreator_group_nickname() + "创建");
           		}
            }
            return convertView;
		}
		
		public class ViewHolder {
            TextView nameView;
            TextView descView;
        }
	}
	
	/**
	 * Runs one changeGroup request off the UI thread behind a non-cancelable progress dialog. With
	 * no user profile, no request is made and result stays null.
	 */
	public static class SetGroupTask extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;
		private BaseContent result = null;
		private GroupResultCallback callback = null;

		private String groupId = "";
		private String selectedGroupId = "";
		private String mode = "";
		private Activity activity = null;

		public SetGroupTask(Activity activity, String groupId,
				String selectedGroupId, String mode,
				GroupResultCallback callback) {
			super();
			this.callback = callback;
			this.groupId = groupId;
			this.selectedGroupId = selectedGroupId;
			this.mode = mode;
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile up = UserSession.getUserProfile();
			if (up != null) {
				result = ApiClient.changeGroup(up.getId(), up.getToken(), groupId,selectedGroupId, mode);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(
					this.activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void results) {
			progressDialog.cancel();
			if (UiUtils.checkResult(result, this.activity, false)) {
				// On success the global AppConstants.sFlagNz is set to true before the callback
				// runs.
				AppConstants.sFlagNz = true;
				if (callback != null) {
				  callback.onSelected(selectedGroupId);
				}
			} else {
				UiUtils.showToast("设置失败，请稍候重试!", 10);
			}
			super.onPostExecute(results);
		}
	}
}
