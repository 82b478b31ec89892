/*
 * Shows a profile screen for one group user passed in the launching intent, with name, avatar,
 * title, groups and a stack of card rows for chat, tasks, files, records, customers, phone and
 * mail. onCreate builds the views from the intent's GroupUser, then starts two background tasks on
 * the shared request executor: one fetches member details and calls refreshViews, the other fills
 * the task counter. Visible rows are tracked in rowViews in display order, and
 * updateRowBackgrounds styles them as the top, middle and bottom of one card. Results returned
 * from other screens update the cached member, user and counts.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.content.MemberInfoContent.MemberDetailInfo;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends GroupsBaseActivity{
	
	private CircleAvatar avatar;
	private TextView nameHint;
	private TextView positionText;
	private TextView organizationText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	/**
	 * Profile subject read from the intent; it is replaced when a result for request code 39
	 * carries a user.
	 */
	private GroupUser user;

	private RelativeLayout sendMsgRoot;
	private RelativeLayout taskRoot;
	private RelativeLayout fileRoot;
	private RelativeLayout infoView;
	private TextView taskNumText;
	
	private TextView leftTitleText;
	/**
	 * Stays null until LoadMemberInfoTask succeeds or a result supplies it; until then
	 * refreshViews skips the title, id, phone and mail.
	 */
	private MemberDetailInfo memberInfo = null;
	private TextView phoneText;
	private RelativeLayout phoneRoot;
	private TextView mailText;
	private RelativeLayout mailRoot;
	private TextView idText;
	private RelativeLayout recordRoot;
	private RelativeLayout customerRoot;

	private TextView customerNumText;
	/**
	 * Raw count strings from the server or from a returned result; taskCount and completeCount are
	 * handed on when the task row is clicked, so they may still be null then.
	 */
	private String taskCount = null;
	private String expireCount = null;
	private String completeCount = null;
    
    /**
     * Rows currently shown, in on-screen order. Each row's tag is its divider line, which
     * updateRowBackgrounds casts to View and toggles, so a row needs its tag set before it is
     * added here.
     */
    private ArrayList<View> rowViews = new ArrayList<View>();
    private View fileRootLine;
    private View customerRootLine;
    private View recordRootLine;
    private View sendMsgRootLine;
    private View taskRootLine;
    private View phoneRootLine;
    private View mailRootLine;
	@Override
	public void onRefresh(boolean refresh) {
		// Any refresh request redraws from the cached user and memberInfo; the refresh flag is not
		// consulted.
		refreshViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		// Every later step reads user, so a missing extra ends the activity before any view is
		// looked up.
		user = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
		if(user == null){
			finish();
		}else{
			initViews();
			// Both loads run on BaseRequestTask's executor, and each one writes only its own views
			// in onPostExecute.
			new LoadMemberInfoTask().executeOnExecutor(BaseRequestTask.EXECUTOR);	
			new LoadTaskCountTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
			
			// The conversation id is the user id with a p2p_ prefix; the task and file rows open
			// their lists under the same id.
			setGroupId("p2p_"+user.getUser_id());
		}
	}
	
	/**
	 * Offers actions on the member's phone number. It is only wired up in refreshViews when
	 * memberInfo has a non-empty number, so memberInfo is non-null here.
	 */
	private void showContactDialog(){
		final List<String> items = new ArrayList<String>();
		items.add("拨打电话");
		items.add("发送短信");
		items.add("复制");
		items.add("取消");
		final CharSequence[] itemsArrayCs = items.toArray(new CharSequence[items
				.size()]);
		DialogUtils2.createTitledBuilder(this, "")
				.setItems(itemsArrayCs, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The tapped label is matched against the same literals used to build the
						// list, so changing one text means changing both. The fourth entry matches
						// none of them and only dismisses the dialog.
						CharSequence info = itemsArrayCs[which];
						if (info.equals("拨打电话")) {
							
							// ACTION_CALL places the call at once instead of opening the dialer;
							// Android requires the CALL_PHONE permission for it.
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:"+memberInfo.getPhoneno()));
							startActivity(intent);
							
						} else if (info.equals("发送短信")) {
							
							Uri smsToUri = Uri.parse("smsto:"+memberInfo.getPhoneno());
							Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
							// An empty sms_body opens the message composer with no prefilled text.
							intent.putExtra("sms_body", "");
							startActivity(intent);
							
						} else if (info.equals("复制")) {
							
							// Copies the number as displayed in phoneText, which refreshViews set
							// from the same memberInfo value.
							UiUtils.copyToClipboard((Context) currentActivity, phoneText
									.getText().toString(), "号码复制成功");
							
						}
					}
				}).create().show();
	}
	
	/**
	 * Redraws the screen from memberInfo and user, rebuilds the phone, mail and customer entries
	 * in rowViews, and then restyles the card. It runs after the member load and on every
	 * onRefresh, so each step has to tolerate running more than once.
	 */
	private void refreshViews(){
		if(memberInfo!=null){
			positionText.setText(memberInfo.getTitle());
			idText.setText(memberInfo.getTuishiben_id());
			// An empty phone number hides the row and drops it from rowViews; getPhoneno must not
			// return null here, and the same applies to getEmail below.
			if(!memberInfo.getPhoneno().equals("")){
				phoneText.setText(memberInfo.getPhoneno());
				setRowVisible(phoneRoot, true);
				phoneRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showContactDialog();
					}
				});
			}else{
				phoneRoot.setVisibility(View.GONE);
				setRowVisible(phoneRoot, false);
			}
			
			if(!memberInfo.getEmail().equals("")){
				mailText.setText(memberInfo.getEmail());
				setRowVisible(mailRoot, true);
				
				mailRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendEmail();
					}
				});
			}else{
				mailRoot.setVisibility(View.GONE);
				setRowVisible(mailRoot, false);
			}
		}
		nameHint.setText(user.getNickname());
		leftTitleText.setText(user.getNickname());
		com.gardatra.image.ImageLoader.getInstance().displayImage(user.getAvatar(),
				avatar, ImageOptions.getAvatarOptions(),imageLoadListener);
		avatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImagePreviewHelper helper = new ImagePreviewHelper(currentActivity);
				ArrayList<String> imgThumbList = new ArrayList<String>();
				// The preview receives a one-image list holding the original-size variant of the
				// avatar URL and starts at index 0.
				imgThumbList.add(UiUtils.getOriginalImageUrl(user.getAvatar()));
				helper.showImages(imgThumbList, 0);
			}
		});
		showBelongGroups(organizationText, user);
		
		// The customer row is first hidden and removed from rowViews, so repeated refreshes never
		// insert it twice. It is put back only when access allows.
		customerRoot.setVisibility(View.GONE);
		setRowVisible(customerRoot, false);
		customerNumText.setText("");
		
		// The row shows when the logged-in user has customer access and is viewing either their
		// own profile or another user who also has access. It is inserted right after taskRoot.
		// Example on one's own profile: rows [task, customer, record] become [task, record], then
		// [task, record, phone] if a phone exists, then [task, customer, record, phone].
		if(DataService.getInstance().hasCustomerAccess(loginUser.getId())){
			if(loginUser.getId().equals(user.getUser_id())){
				customerRoot.setVisibility(View.VISIBLE);
				rowViews.add(rowViews.indexOf(taskRoot)+1, customerRoot);
				customerNumText.setText("("+DataService.getInstance().getCustomerList(user.getUser_id()).size()+")");
			}else if(DataService.getInstance().hasCustomerAccess(user.getUser_id())){
				customerRoot.setVisibility(View.VISIBLE);
				rowViews.add(rowViews.indexOf(taskRoot)+1, customerRoot);
				customerNumText.setText("("+DataService.getInstance().getCustomerList(user.getUser_id()).size()+")");
			}
		}
		
		updateRowBackgrounds();
    }
	/**
	 * Styles the rows as one card. A single row gets the full card shape; otherwise the first row
	 * gets the top shape, the last gets the bottom shape and the rest get the middle one. Every
	 * divider shows except the last row's, and an empty list changes nothing.
	 */
	private void updateRowBackgrounds(){
		if(rowViews != null){
			if(rowViews.size() == 1){
				rowViews.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card);
				// Padding is reset to zero after each background change because a background
				// drawable can impose its own padding.
				rowViews.get(0).setPadding(0, 0, 0, 0);
				((View)rowViews.get(0).getTag()).setVisibility(View.INVISIBLE);
			}else if(rowViews.size() > 1){
				rowViews.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card_top);
				rowViews.get(0).setPadding(0, 0, 0, 0);
				((View)rowViews.get(0).getTag()).setVisibility(View.VISIBLE);
				
				rowViews.get(rowViews.size()-1).setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
				rowViews.get(rowViews.size()-1).setPadding(0, 0, 0, 0);
				((View)rowViews.get(rowViews.size()-1).getTag()).setVisibility(View.INVISIBLE);
				
				for (int i = 1; i < rowViews.size()-1; i++) {
					rowViews.get(i).setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
					rowViews.get(i).setPadding(0, 0, 0, 0);
					((View)rowViews.get(i).getTag()).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void sendEmail(){
		// Reached only from the mail row, which is wired only when memberInfo has a non-empty
		// address.
		new MailLauncher(this,memberInfo.getNickname(),  memberInfo.getEmail()).sendMail();
	}

	/**
	 * Looks up every view, attaches each row's divider as its tag and seeds rowViews. It must run
	 * before refreshViews, which uses these fields.
	 */
	public void initViews(){
		
		taskRootLine = findViewById(R.id.user_task_root_line);
		customerRootLine = findViewById(R.id.user_customer_root_line);
		fileRootLine = findViewById(R.id.user_file_root_line);
		recordRootLine = findViewById(R.id.user_record_root_line);
		sendMsgRootLine = findViewById(R.id.user_send_msg_root_line);
		phoneRootLine = findViewById(R.id.user_phone_root_line);
		mailRootLine = findViewById(R.id.user_mail_root_line);
		
		infoView = (RelativeLayout) findViewById(R.id.user_info_view);
		ImageView rigthBtn = (ImageView)findViewById(R.id.rigth_info_btn);
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setVisibility(View.GONE);
		// this fixed account gets no detail page
		if(user.getUser_id().equals("52396ae0f5b787a72000000c")){
			rigthBtn.setVisibility(View.GONE);
		}else{
			infoView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openUserDetail(UserInfoActivity.this,user,memberInfo,false);
				}
			});
		}

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText(user.getNickname());
		nameHint = (TextView) findViewById(R.id.user_name_hint);
		nameHint.setText(user.getNickname());
		positionText = (TextView) findViewById(R.id.user_position);
		organizationText = (TextView) findViewById(R.id.user_organization);
		idText = (TextView) findViewById(R.id.user_id);
		avatar = (CircleAvatar) findViewById(R.id.user_avatar);
		com.gardatra.image.ImageLoader.getInstance().displayImage(user.getAvatar(),
				avatar, ImageOptions.getAvatarOptions(),imageLoadListener);
		sendMsgRoot = (RelativeLayout) findViewById(R.id.user_send_msg_root);
		// The divider is stored as the row's tag for updateRowBackgrounds.
		sendMsgRoot.setTag(sendMsgRootLine);
		sendMsgRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openChat(UserInfoActivity.this,user.getUser_id(), user.getNickname(), user.getAvatar(), 
						(GroupFileListContent.GroupFileContent) null, "");
			}
		});
		
		taskRoot = (RelativeLayout) findViewById(R.id.user_task_root);
		taskRoot.setTag(taskRootLine);
		taskRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskList(UserInfoActivity.this, "p2p_"+user.getUser_id(), taskCount, completeCount);
			}
		});
		taskNumText = (TextView) findViewById(R.id.setting_groups_task_num);
		fileRoot = (RelativeLayout) findViewById(R.id.user_file_root);
		fileRoot.setTag(fileRootLine);
		fileRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.openFileList(UserInfoActivity.this,"p2p_"+user.getUser_id());
			}
		});
		recordRoot = (RelativeLayout) findViewById(R.id.user_record_root);
		recordRoot.setTag(recordRootLine);
		recordRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openRecordList(UserInfoActivity.this,1,user.getUser_id());
			}
		});
		
		customerRoot = (RelativeLayout) findViewById(R.id.user_customer_root);
		customerRoot.setTag(customerRootLine);
		customerRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCustomerList(UserInfoActivity.this,user.getUser_id(),3);
			}
		});
		
		phoneText = (TextView) findViewById(R.id.user_phone_text);
		phoneRoot = (RelativeLayout) findViewById(R.id.user_phone_root);
		phoneRoot.setTag(phoneRootLine);
		// Phone and mail stay hidden until refreshViews knows the member's contact details.
		phoneRoot.setVisibility(View.GONE);
		mailText = (TextView) findViewById(R.id.user_mail_text);
		mailRoot = (RelativeLayout) findViewById(R.id.user_mail_root);
		mailRoot.setTag(mailRootLine);
		mailRoot.setVisibility(View.GONE);
		customerNumText = (TextView) findViewById(R.id.setting_groups_customer_num);
		
		// The order of these calls sets the initial row order in rowViews: task, customer, file,
		// record, send message.
		setRowVisible(taskRoot, true);
		setRowVisible(customerRoot, true);
		setRowVisible(fileRoot, true);
		setRowVisible(recordRoot, true);
		setRowVisible(sendMsgRoot, true);
		setRowVisible(phoneRoot, false);
		setRowVisible(mailRoot, false);
		
		// On one's own profile the chat and file rows are hidden and removed from the card.
		if(loginUser.getId().equals(user.getUser_id())){
			sendMsgRoot.setVisibility(View.GONE);
			setRowVisible(sendMsgRoot, false);
			fileRoot.setVisibility(View.GONE);
			setRowVisible(fileRoot, false);
		}
	}
	
	/**
	 * Keeps each row's visibility and its membership in rowViews in step. Showing a row appends it
	 * once at the end, hiding it removes it, and repeating a call with the same flag changes
	 * nothing.
	 */
	private void setRowVisible(View view,boolean isVisible){
		if(isVisible){
			view.setVisibility(View.VISIBLE);
			if(!rowViews.contains(view)){
				rowViews.add(view);
			}
		}else{
			view.setVisibility(View.GONE);
			if(rowViews.contains(view)){
				rowViews.remove(view);
			}
		}
	}
	
	/**
	 * Joins the names of the groups the user belongs to with commas; for example, groups named A
	 * and B give "A,B". With no cached group info or no groups, the text view keeps its previous
	 * text.
	 */
	public static void showBelongGroups(TextView organizationText, GroupUser user2) {
		GroupInfo groupInfo = DataService.getInstance().getGroupInfo();
		if (groupInfo != null) {
			ArrayList<GroupInfo> groups = 
					groupInfo.getBelongGroups(user2.getUser_id());

			if (groups != null && !groups.isEmpty()) {
				StringBuilder s = new StringBuilder("");
				for (int i = 0; i < groups.size(); i++) {
					s.append(groups.get(i).getGroup_name());
					if (i != groups.size() - 1) {
						s.append(",");
					}
				}
				organizationText.setText(s.toString());
			}
		}
	}
	
	public class LoadMemberInfoTask extends AsyncTask<Void, Void, Void> {

		private MemberInfoContent memberResult;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// With no logged-in user or an empty id the request is skipped, and memberResult stays
			// null when it reaches checkResult.
			if(loginUser!=null&&!"".equals(loginUser.getId())){
				  memberResult = ApiClient.getMemberInfo(
						  loginUser.getId(), 
						  loginUser.getToken(),
						  loginUser.getCom_info().getId(), 
						  user.getUser_id());
				  
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(UiUtils.checkResult(memberResult, null,false)){
				if(memberResult.getData()!=null){
					// memberInfo is stored before refreshViews so the redraw can fill the title,
					// id, phone and mail. If the avatar or nickname differs from the intent's
					// user, the new value is pushed into DataService.
					memberInfo = memberResult.getData();
					refreshViews();
					if(!memberInfo.getAvatar().equals(user.getAvatar())){
						DataService.getInstance().updateUserAvatar(
								memberInfo.getUser_id(),
								memberInfo.getAvatar());
					}
					
					if(!memberInfo.getNickname().equals(user.getNickname())){
						DataService.getInstance().updateUserNickname(
								memberInfo.getUser_id(), memberInfo.getNickname());
					}
					idText.setText(memberInfo.getTuishiben_id());
				}

			}
		}
	}
	
	public class LoadTaskCountTask extends AsyncTask<Void, Void, Void> {

		GroupProjectAndTaskCountContent taskCountResult = null;

		@Override
		protected Void doInBackground(Void... params) {
			taskCountResult = ApiClient.getTaskCount(loginUser.getId(), loginUser.getToken(), user.getUser_id()
					);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(UiUtils.checkResult(taskCountResult,UserInfoActivity.this,false)){
				if (taskCountResult.getData()!=null) {
					taskCount = taskCountResult.getData().getTask_count();
					completeCount = taskCountResult.getData().getComplete_count();
					expireCount = taskCountResult.getData().getExpire_count();
					
					taskNumText.setText("("+taskCount+")");
					// Both counts are parsed with UiUtils.parseInt, passing 0 as the default.
					int total = UiUtils.parseInt(taskCount, 0);
					int expire = UiUtils.parseInt(expireCount, 0);
					int wait = total - expire;
					
					// With no overdue tasks only the total is shown; otherwise the text shows
					// overdue plus remaining, with the overdue figure in #EA6363. Example: total 5
					// and expire 2 give "(2+3)"; total 2 and expire 2 leave wait at 0 and give
					// "(2)".
					if (expire == 0) {
						taskNumText.setText("("+taskCount+")");
					} else {
						Spanned spantxt;
						if (wait > 0) {
							spantxt = Html.fromHtml("<font color=#555555>(</font>"
									+ "<font color=#EA6363>"+expire+"</font><font color=#555555>+"
									+ wait
									+ ")</font>");
						} else {
							spantxt = Html.fromHtml("<font color=#555555>(</font>"
									+ "<font color=#EA6363>"+expire+"</font><font color=#555555>)</font>");
						}

						taskNumText.setText(spantxt);
					}
				}
			}
			
		}
		
	}
	
	@Override
	public boolean onDataLoaded(Object loadTag) {
		// The load indicator is updated before the base class handles the callback.
		updateLoadState();
		return super.onDataLoaded(loadTag);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result for request code 39 may carry an updated member and user. Each extra is taken
		// only when present, so a missing one keeps the cached value.
		if(requestCode == 39){
        	if(resultCode == Activity.RESULT_OK){
        		MemberDetailInfo memberInfoResult = data.getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");
        		GroupUser userResult = data.getParcelableExtra("INTENT_USER_INFO_KEY");
        		
        		if(memberInfoResult != null){
        			memberInfo = memberInfoResult;
        		}
        		
        		if(userResult != null){
        			user = userResult;
        		}
        	}
        }else if(requestCode == 46){
        	// A result for request code 46 carries fresh counts. The label is reset to the plain
        	// total, replacing any overdue split shown by LoadTaskCountTask.
        	if(resultCode == Activity.RESULT_OK && data != null){
        		taskCount = data.getStringExtra("INTENT_JOB_COUNT_KEY");
        		completeCount = data.getStringExtra("INTENT_JOB_COMPLETE_KEY");
        		taskNumText.setText("("+taskCount+")");
        	}
        }
	}
	
}
