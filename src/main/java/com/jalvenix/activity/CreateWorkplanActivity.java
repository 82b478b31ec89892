/*
 * Screen for creating or editing a work plan. It collects the title, description, owners, members,
 * followers, groups, plan type and period, action rows, summary and attachments, then posts the
 * plan as JSON. planData is the one model that every handler changes: it comes from the intent or
 * starts empty, fillPlanData copies it into the views, and chooser screens report back through
 * onActivityResult, which rewrites its id lists before refreshSelectedUsers relabels the rows. The
 * date picker writes the period into planData.getTime() and suggests a title. savePlan checks the
 * form, copies it into planData, uploads any new attachments first and then runs
 * SubmitWorkplanTask, which returns the saved plan with result code 76. selectingMembers and
 * photoPath carry context from launching another screen until its result arrives.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanContent.PlanAction;
import com.jalvenix.content.WorkPlanContent.PlanTime;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.custom.FilterDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class CreateWorkplanActivity extends GroupsBaseActivity
{
	/**
	 * The one model object all handlers change; savePlan sends a deep copy of it, and whether its
	 * id is empty decides between the edit and create result paths.
	 */
	private WorkPlanContent planData;
	/**
	 * These type constants are stored in PlanTime's type. fillPlanData and showDatePicker treat
	 * any value other than the first four as custom.
	 */
	public static final String TYPE_YEAR = "year";//年
	public static final String TYPE_QUARTER = "quarter";//季
	public static final String TYPE_MONTH = "month";//月
	public static final String TYPE_WEEK = "week";//周
	public static final String TYPE_CUSTOM = "custom";//自定义
	/**
	 * Format of the stored date_start and date_end values. A custom start is written at 00:00:00
	 * and a custom end at 23:59:59.
	 */
	public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat CN_DATE_FORMAT = new SimpleDateFormat("yyyy年MM月dd日");
	public static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat monthTitleFormat = new SimpleDateFormat("yyyy年MM月");
	/**
	 * Static calendar shared by formatTime to re-format custom dates; it keeps whatever date was
	 * last set on it.
	 */
	public static GregorianCalendar CALENDAR = new GregorianCalendar();
	/**
	 * Parent plan id from the intent. When present it becomes the saved plan's parent_id, and it
	 * picks the new-child branch in SubmitWorkplanTask.onPostExecute.
	 */
	private String parentId;
	private String planTitle;
	/**
	 * Set by the owner and member row clicks before the shared user chooser returns.
	 * onActivityResult reads it to decide whether the returned users become member uids (true) or
	 * owner uids (false).
	 */
	private boolean selectingMembers;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView rightText;
	private TextView titleView;
	//计划标题
	private TextView titleHint;
	private EditText titleInput;
	private RelativeLayout titleRoot;
	//计划描述
	private TextView descriptionHint;
	private EditText descriptionInput;
	private RelativeLayout descriptionRoot;
	//计划负责人：
	private TextView ownerHint;
	private TextView ownerText;
	private LinearLayout ownerLayer;
	private RelativeLayout ownerRoot;
	//参与人
	private TextView memberHint;
	private TextView memberText;
	private LinearLayout memberLayer;
	private RelativeLayout memberRoot;
	//所属分组
	private TextView groupHint;
	private TextView groupText;
	private LinearLayout groupLayer;
	private RelativeLayout groupRoot;
	//关注人：
	private TextView followerHint;
	private TextView followerText;
	private LinearLayout followerLayer;
	private RelativeLayout followerRoot;
	//设置
	private TextView settingTitle;
	private ImageView settingOptionImg;
	private LinearLayout settingTitleRoot;
	private LinearLayout timeRoot;
	private TextView settingText;//添加附件
	private ImageView settingArrow;
	private LinearLayout settingAddFileBtn;
	private RelativeLayout settingRoot;
	
	private LinearLayout attachmentLayout;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentFilesRoot;
	private AttachmentManager attachmentManager;
	private ImageView divider;
	private LinearLayout rootLayout;
	private RelativeLayout fileRoot;
	
	private TextView actionHint;
	private LinearLayout actionContainer;
	private RelativeLayout actionRoot;
	
	private TextView summaryHint;
	private EditText summaryInput;
	private RelativeLayout summaryRoot;
	
	//计划类型
	private TextView planTypeText;
	private RelativeLayout planTypeRoot;
	private TextView divide1Text;
	//计划时间-开始
	private TextView timeStartText;
	//计划时间-结束（自定义类型可选）
	private TextView timeEndText;
	//拍照图片路径
	private String photoPath = "";
	@Override
	public void onRefreshData(boolean showDialog) {

	}
	/**
	 * Intent extras are read before the layout is set. initViews must run before
	 * refreshSelectedUsers and fillPlanData, because both write into the views it looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		parentId = this.getIntent().getStringExtra("INTENT_WORK_PLAN_PARENT_ID");
		planTitle = this.getIntent().getStringExtra("INTENT_WORK_PLAN_TITLE");
		planData = (WorkPlanContent)this.getIntent().getSerializableExtra("INTENT_WORK_PLAN_DATA");
		// A missing plan extra means a new plan with an empty id, which later selects the create
		// path when the result comes back.
		if(planData==null){
			planData = new WorkPlanContent();
		}
		
		this.setContentView(R.layout.activity_create_workplan);
		
		initViews();
		
		refreshSelectedUsers();
		fillPlanData();

	}
	/**
	 * Looks up every view and wires the click handlers. Each chooser receives the current
	 * selection from planData so it opens preselected; the choices come back through
	 * onActivityResult.
	 */
	private void initViews(){
		titleView = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		// Without a title extra the title bar shows the default new-plan caption.
		if(!TextUtils.isEmpty(planTitle)){
			titleView.setText(planTitle);
		}else{
			titleView.setText("新增计划");
		}
		
		leftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		rightText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		rightButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				savePlan();
			}
		});
		
		this.titleHint = (TextView)this.findViewById(R.id.title_hint);
		this.titleInput = (EditText)this.findViewById(R.id.title_text);
		this.titleRoot = (RelativeLayout)this.findViewById(R.id.plan_title_root);
		
		this.descriptionHint = (TextView)this.findViewById(R.id.description_hint);
		this.descriptionInput = (EditText)this.findViewById(R.id.description_text);
		this.descriptionRoot = (RelativeLayout)this.findViewById(R.id.description_root);
		
		this.ownerHint = (TextView)this.findViewById(R.id.owner_hint);
		this.ownerText = (TextView)this.findViewById(R.id.owner_text);
		this.ownerLayer = (LinearLayout)this.findViewById(R.id.owner_layer);
		this.ownerRoot = (RelativeLayout)this.findViewById(R.id.owner_root);
		this.ownerRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The chooser gets the current owner uids. The flag is cleared so that the
				// returned selection is written to owners.
				ActivityNavigator.openUserChooser(currentActivity, 6,null,planData.getOwner_uids(),-1);
				selectingMembers=false;
			}
		});
		
		this.memberHint = (TextView)this.findViewById(R.id.member_hint);
		this.memberText = (TextView)this.findViewById(R.id.member_text);
		this.memberLayer = (LinearLayout)this.findViewById(R.id.member_layer);
		this.memberRoot = (RelativeLayout)this.findViewById(R.id.member_root);
		this.memberRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored member uids are turned into GroupUser objects through loadUsers; uids
				// that DataService cannot resolve are dropped from the preselection.
				ActivityNavigator.openUserListChooser(currentActivity, 24, "", loadUsers(planData.getMember_uids()));
				selectingMembers = true;
			}
		});
		
		this.groupHint = (TextView)this.findViewById(R.id.group_hint);
		this.groupText = (TextView)this.findViewById(R.id.group_text);
		this.groupLayer = (LinearLayout)this.findViewById(R.id.group_layer);
		this.groupRoot = (RelativeLayout)this.findViewById(R.id.group_root);
		this.groupRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Turns the stored group ids into GroupInfo objects. Ids that DataService does not
				// know are skipped, so the chooser opens with only the groups it can resolve.
				ArrayList<Parcelable> list = new ArrayList<Parcelable>();
				if(planData.getGroup_ids()!=null){
					for(String id:planData.getGroup_ids()){
						GroupInfo group = DataService.getInstance().getGroupById(id);
						if(group != null){
							list.add(group);
						}
					}
				}
				ActivityNavigator.openGroupChooser(currentActivity, 31,list);
			}
		});
		
		this.followerHint = (TextView)this.findViewById(R.id.follower_hint);
		this.followerText = (TextView)this.findViewById(R.id.follower_text);
		this.followerLayer = (LinearLayout)this.findViewById(R.id.follower_layer);
		this.followerRoot = (RelativeLayout)this.findViewById(R.id.follower_root);
		this.followerRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.openUserListChooser(currentActivity, 22, "", loadUsers(planData.getFollower_uids()));
			}
		});
		
		this.settingTitle = (TextView)this.findViewById(R.id.setting_title);
		this.settingOptionImg = (ImageView)this.findViewById(R.id.setting_option_img);
		this.settingTitleRoot = (LinearLayout)this.findViewById(R.id.setting_title_root);
		
		this.settingText = (TextView)this.findViewById(R.id.setting_text);
		this.settingArrow = (ImageView)this.findViewById(R.id.imageView1);
		this.settingAddFileBtn = (LinearLayout)this.findViewById(R.id.setting_add_file_btn);
		this.settingRoot = (RelativeLayout)this.findViewById(R.id.setting_root);
		
		this.attachmentLayout = (LinearLayout)this.findViewById(R.id.create_announcement_attachment);
		this.attachmentScroll = (HorizontalScrollView)this.findViewById(R.id.create_announcement_scrollview);
		this.attachmentFilesRoot = (LinearLayout)this.findViewById(R.id.create_announcement_files_root);
		this.planTypeRoot = (RelativeLayout)this.findViewById(R.id.plan_type_root);
		this.timeRoot = (LinearLayout)this.findViewById(R.id.time_ll_root);
		
		// The manager draws the horizontal strip of attachments. fillPlanData seeds it with
		// setFiles, and savePlan reads getFiles back to decide whether to upload.
		attachmentManager = new AttachmentManager(this, true, this.attachmentScroll,this.attachmentLayout,
				this.attachmentFilesRoot, null,null);
		attachmentManager.setListener(new AttachmentManager.AttachmentListener()
		{
			@Override
			public void onUploadResult(Object fileEntity,UploadFileResultContent uploadFile,String state){
				
			}
			@Override
			public void onDelete(Object fileEntity){
				// Keeps three collections in step: the manager's list, planData's file_ids and
				// planData's files. Removing from only one would skew the count comparison in
				// hasNewAttachments and the ids that get saved.
				FileItemContent file = (FileItemContent)fileEntity;
				attachmentManager.removeFile(fileEntity);
				planData.getFile_ids().remove(file.getFile_id());
				if(planData.getFiles()!=null && !planData.getFiles().isEmpty()){
					// The iterator's remove lets matches be deleted during the walk without a
					// ConcurrentModificationException. Every entry with the same file id is
					// removed, not only the first.
					Iterator<FileItemContent> iter = planData.getFiles().iterator();
					while(iter.hasNext()){
						if(iter.next().getFile_id().equals(file.getFile_id())){
							iter.remove();
						}
					}
				}
			}
		});
		this.settingAddFileBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAttachmentMenu();
			}
		});
		
		this.divider = (ImageView)this.findViewById(R.id.divider);
		this.rootLayout = (LinearLayout)this.findViewById(R.id.root);
		this.fileRoot = (RelativeLayout)this.findViewById(R.id.file_root);
		
		this.actionHint = (TextView)this.findViewById(R.id.aciton_hint);
		this.actionContainer = (LinearLayout)this.findViewById(R.id.action_child);
		this.actionRoot = (RelativeLayout)this.findViewById(R.id.action_root);
		
		this.summaryHint = (TextView)this.findViewById(R.id.summ_hint);
		this.summaryInput = (EditText)this.findViewById(R.id.summ_text);
		this.summaryRoot = (RelativeLayout)this.findViewById(R.id.summ_root);

		planTypeText = (TextView)this.findViewById(R.id.plan_type);
		this.planTypeRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPlanTypePicker();
			}
		});
		this.divide1Text = (TextView)this.findViewById(R.id.divide1_text);
		timeStartText = (TextView)this.findViewById(R.id.time_text);
		// The start and end texts each open the picker for the current plan type. setPlanType also
		// makes the whole time row open the start picker for non-custom types.
		timeStartText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDatePicker(planData.getTime().getType(),timeStartText);
			}
		});
		timeEndText = (TextView)this.findViewById(R.id.time_end);
		timeEndText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDatePicker(planData.getTime().getType(),timeEndText);
			}
		});
		
		((TextView)this.findViewById(R.id.add_action)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				addActionRow(null);
			}
		});
	}
	/**
	 * Adds one editable action row. Its state lives in view tags rather than a model object: the
	 * status image's tag holds the status ("0" for a new row) and the content view's tag holds the
	 * remark. savePlan reads these tags back. The add button calls this with null, and
	 * fillPlanData calls it once per saved action.
	 */
	public void addActionRow(final PlanAction action){
		final View itemView = this.getLayoutInflater().inflate(R.layout.listarray_action_item_edit, null);
		final ImageView status = (ImageView)itemView.findViewById(R.id.action_status);
		final TextView actionContent = (TextView)itemView.findViewById(R.id.action_content);
		if(action!=null){
			status.setTag(action.getStatus());
			actionContent.setText(action.getContent());
			actionContent.setTag(action.getRemark());
		}else{
			status.setTag("0");
			actionContent.setTag("");
		}
		status.setBackgroundResource(R.drawable.com_delete_btn);
		
		final ImageView deleteButton = (ImageView)itemView.findViewById(R.id.action_delete);
		// the status image shows the delete icon and removes the row
		status.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionContainer.removeView(itemView);
			}
		});
		
		// The order of rows in the container is the order in which savePlan saves the actions.
		this.actionContainer.addView(itemView);
	}
	/**
	 * Values 1, 2 and 3 get their own labels; any other value, such as 0, 5 or -1, returns the
	 * fourth-quarter label.
	 */
	public static String quarterLabel(int showQuarter){
		if(showQuarter==1){
			return "第1季度";
		}else if(showQuarter==2){
			return "第2季度";
		}else if(showQuarter==3){
			return "第3季度";
		}else{
			return "第4季度";
		}
	}
	/**
	 * Values 1 to 5 get their own labels; any other value, for example 0 or 9, falls through to
	 * the sixth-week label.
	 */
	public static String weekLabel(int week){
		if(week==1){
			return "第1周";
		}else if(week==2){
			return "第2周";
		}else if(week==3){
			return "第3周";
		}else if(week==4){
			return "第4周";
		}else if(week==5){
			return "第5周";
		}else{
			return "第6周";
		}
	}
	/**
	 * The handler dispatches by comparing the chosen label text, so the strings in the list and in
	 * the branches must stay identical. Cancel matches no branch and only dismisses the dialog.
	 */
	public void showAttachmentMenu()
	{
		List<CharSequence> items = new ArrayList<CharSequence>();
		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");
		final CharSequence itemArray[] = items.toArray(new CharSequence[items.size()]);
		
		AlertDialog alert = DialogUtils2.createTitledBuilder(currentActivity, "")
		        .setItems(itemArray, new DialogInterface.OnClickListener()
		        {
		        	
		        	public void onClick(DialogInterface dialog, int which)
		        	{
		        		dialog.dismiss();
		        		CharSequence choose = itemArray[which];
		        		
		        		if (choose.equals("相机"))
		        		{
		        			takePhoto();
		        		}
		        		else if (choose.equals("从相册选择"))
		        		{
		        			openGallery();
		        		}
		        		else if (choose.equals("附件"))
		        		{
		        			ActivityNavigator.openFileChooser(CreateWorkplanActivity.this);
		        		}
		        	}
		        }).setTitle("请选择").create();
		
		alert.show();
	}
	
	public void openGallery()
	{
		ActivityNavigator.openPhotoAlbum(CreateWorkplanActivity.this, false);
	}
	
	/**
	 * The camera writes to EXTRA_OUTPUT and returns no path, so the path is kept in photoPath.
	 * onActivityResult reads it for request code 8. The millisecond timestamp gives each shot a
	 * new file name.
	 */
	public void takePhoto()
	{
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();  
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	/**
	 * The checks run in order (custom end time, start time, title). The first one that fails shows
	 * a toast and returns before planData is touched. Otherwise the form is copied into planData
	 * and then uploaded and submitted.
	 */
	public void savePlan(){
		String timeStart = timeStartText.getText().toString();
		String timeEnd = timeEndText.getText().toString();
		// Custom type is detected from the displayed type label. setPlanType keeps that label in
		// step with the chosen type.
		if(planTypeText.getText().toString().equals("自定义") && TextUtils.isEmpty(timeEnd)){
			UiUtils.showToast("请选择结束时间", 10);
			return;
		}
		if(TextUtils.isEmpty(timeStart)){
			UiUtils.showToast("请选择时间", 10);
			return;
		}
		
		if(TextUtils.isEmpty(this.titleInput.getText().toString())){
			UiUtils.showToast("请填写计划标题", 10);
			return;
		}
		planData.setPlan_name(this.titleInput.getText().toString());
		// An emptied description field leaves whatever desc planData already held.
		if(!TextUtils.isEmpty(this.descriptionInput.getText().toString())){
			planData.setDesc(this.descriptionInput.getText().toString());
		}
		if(parentId!=null){
			planData.setParent_id(parentId);
		}
		//保存Action
		if(this.actionContainer.getChildCount()>0){
			ArrayList<PlanAction> actions = new ArrayList<WorkPlanContent.PlanAction>();
			for(int i = 0 ; i < this.actionContainer.getChildCount() ; i++){
				View view = this.actionContainer.getChildAt(i);
				final ImageView status = (ImageView)view.findViewById(R.id.action_status);
				final TextView actionContent = (TextView)view.findViewById(R.id.action_content);
				PlanAction action = new PlanAction();
				if(!TextUtils.isEmpty(actionContent.getText().toString())){
					action.setContent(actionContent.getText().toString());
					action.setStatus(status.getTag().toString());
					action.setRemark(actionContent.getTag().toString());
					actions.add(action);
				}
			}
			planData.setActions(actions);
		}else{
			// With no rows an empty list is set, so the saved plan carries no actions rather than
			// keeping earlier ones.
			planData.setActions(new ArrayList<WorkPlanContent.PlanAction>());
		}
		planData.setSummary(summaryInput.getText().toString());
		
		// When there are new attachments, submission waits for onUploadSuccess so the plan is
		// posted with the uploaded ids. On failure the progress dialog closes and nothing is
		// submitted.
		ArrayList<FileItemContent> waitingAttachments = attachmentManager.getFiles();
		boolean hasNewFile = hasNewAttachments(waitingAttachments);
		if(hasNewFile){
			FileUploadManager uploadManager = new FileUploadManager(waitingAttachments, new FileUploadManager.UploadListener()
			{
				@Override
				public void onUploadStart()
				{
					showProgressDialog();
				}
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> files)
				{
					// file_ids is replaced by the uploaded files' ids only when the returned list
					// is non-empty. A null or empty list leaves file_ids as it was.
					ArrayList<String> fileIds = new ArrayList<String>();
					if(files != null && !files.isEmpty()){
						for(FileItemContent file:files){
							fileIds.add(file.getFile_id());
						}
						planData.setFile_ids(fileIds);
					}
					
					new SubmitWorkplanTask().execute();
				}
				@Override
				public void onUploadFailed()
				{
					dismissProgressDialog();
					UiUtils.showToast("附件上传失败，请重试", 10);
				}
			});
			uploadManager.startUpload();
		}else{
			new SubmitWorkplanTask().execute();
		}
	}
	/**
	 * The server response is kept in the result field because doInBackground returns null;
	 * onPostExecute reads that field rather than its argument.
	 */
	class SubmitWorkplanTask extends AsyncTask{
		private WorkPlanDataContent result;
		@Override
		protected Object doInBackground(Object... params)
		{
			// Works on a deep copy so that dropping the comments from the request leaves
			// planData's comments intact. The edit branch reattaches them to the returned plan.
			WorkPlanContent postData = (WorkPlanContent)planData.deepCopy();
			postData.setComments(null);
			result = ApiClient.saveWorkPlan(JSON.toJSONString(postData),postData.getId());
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			GroupsBaseActivity.currentActivity.showProgressDialog();
		}
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			GroupsBaseActivity.currentActivity.dismissProgressDialog();
			// On success, an edited plan (non-empty id) is returned as the server's data with the
			// local comments attached, and a new child plan returns the server's data. A new
			// top-level plan returns an intent with no plan extra. Result code 76 is set in each
			// case and the activity finishes after a delay.
			if(UiUtils.checkResult(this.result, GroupsBaseActivity.currentActivity, false)){
				Intent i = new Intent();
				if(!TextUtils.isEmpty(planData.getId())){
					this.result.getData().setComments(planData.getComments());
					i.putExtra("INTENT_WORK_PLAN_DATA", this.result.getData());
				}else if(!TextUtils.isEmpty(parentId)){
					WorkPlanContent data = new WorkPlanContent();
					data.setId(this.result.getData().getId());
					data.setPlan_name(this.result.getData().getPlan_name());
					i.putExtra("INTENT_WORK_PLAN_DATA", this.result.getData());
				}
				setResult(76,i);
				IKanApplication.finishActivityDelayed(CreateWorkplanActivity.this);
			}else{
				// The level-limit error code gets its own message; a null result or any other code
				// gets the generic failure toast.
				if(this.result!=null && this.result.getErrorcode().equals("ERROR_TOO_MANY_LEVEL")){
					UiUtils.showToast("工作计划最多只能建5层", 10);
				}else{
					UiUtils.showToast("提交失败", 10);
				}
			}
		}
	}
	/**
	 * 判断是否有新附件
	 * */
	private boolean hasNewAttachments(ArrayList<FileItemContent> waitingAttachments){
		// Returns true when any listed attachment has a file id equal to "", or when the list's
		// size differs from planData's file_ids. Example: two listed files, both with ids, against
		// three stored ids gives true. An empty list always gives false.
		if(!waitingAttachments.isEmpty()){
			for(FileItemContent file : waitingAttachments){
				if(file.getFile_id().equals("")){
					return true;
				}
			}
			if(waitingAttachments.size()!= planData.getFile_ids().size()){
				return true;
			}
		}
		return false;
	}
	/**
	 * setPlanType must run before formatTime because it clears both time texts. In the reverse
	 * order the loaded period would be blanked on screen.
	 */
	private void fillPlanData(){
		if(!TextUtils.isEmpty(planData.getPlan_name())){
			this.titleInput.setText(planData.getPlan_name());
		}
		// Any stored type that matches none of the four constants is shown as custom.
		if(planData.getTime().getType().equals(TYPE_YEAR)){
			planTypeText.setText("年计划");
		}else if(planData.getTime().getType().equals(TYPE_MONTH)){
			planTypeText.setText("月计划");
		}else if(planData.getTime().getType().equals(TYPE_WEEK)){
			planTypeText.setText("周计划");
		}else if(planData.getTime().getType().equals(TYPE_QUARTER)){
			planTypeText.setText("季计划");
		}else{
			planTypeText.setText("自定义");
		}
		setPlanType(planTypeText.getText().toString());
		formatTime(planData.getTime(), timeStartText, timeEndText);
		//计划描述
		this.descriptionInput.setText(planData.getDesc());
		if(planData.getFiles()!=null){
			this.attachmentManager.setFiles(planData.getFiles());
		}
		if(planData.getActions()!=null && !planData.getActions().isEmpty()){
			for(PlanAction action:planData.getActions()){
				this.addActionRow(action);
			}
		}
		//分段小结
		this.summaryInput.setText(planData.getSummary());
	}
	/**
	 * Relabels the four selection rows from planData's id lists. It runs once at startup and after
	 * every activity result.
	 */
	private void refreshSelectedUsers(){
		ownerText.setText(UiUtils.getUserNames(planData.getOwner_uids()));
		memberText.setText(UiUtils.getUserNames(planData.getMember_uids()));
		followerText.setText(UiUtils.getUserNames(planData.getFollower_uids()));
		groupText.setText(UiUtils.getGroupNames(planData.getGroup_ids()));
	}
	
	/**
	 * A null uid list yields an empty list; uids that DataService cannot resolve are skipped.
	 */
	private ArrayList<GroupUser> loadUsers(ArrayList<String> uids){
		ArrayList<GroupUser> selectedList = new ArrayList<GroupInfoContent.GroupUser>();
		if(uids != null){
			
			for(String uid:uids){
				GroupUser user = DataService.getInstance().getUserById(uid);
				if(user != null){
					selectedList.add(user);
				}
			}
		}
		return selectedList;
	}
	/**
	 * Dispatches on request and result codes. Each branch replaces one planData field wholesale
	 * rather than merging into it. The refresh at the end runs for every result, including
	 * cancelled ones.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The returned groups replace group_ids. A null or empty list clears them, and null
		// entries are skipped.
		if (requestCode == 36 && resultCode == RESULT_OK)
		{
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfo> selectedList = (ArrayList<GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			
			ArrayList<String> groupIds = new ArrayList<String>();
			if(selectedList != null && !selectedList.isEmpty()){
				for(GroupInfo group:selectedList){
					if(group != null){
						groupIds.add(group.getGroup_id());
					}
				}
			}
			planData.setGroup_ids(groupIds);
		}
		else if (requestCode == 36 && resultCode == 58)
		{
			// Followers (58), owners (59) and members (60) all arrive under the same extra key,
			// and each selection replaces its list outright.
			ArrayList<GroupUser> selectedList = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ArrayList<String> uids = new ArrayList<String>();
			for(GroupUser user:selectedList){
				uids.add(user.getUser_id());
			}
			this.planData.setFollower_uids(uids);
		}
		else if (requestCode == 36 && resultCode == 59)
		{
			ArrayList<GroupUser> selectedList = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ArrayList<String> uids = new ArrayList<String>();
			for(GroupUser user:selectedList){
				uids.add(user.getUser_id());
			}
			this.planData.setOwner_uids(uids);
		}
		else if (requestCode == 36 && resultCode == 60)
		{
			ArrayList<GroupUser> selectedList = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ArrayList<String> uids = new ArrayList<String>();
			for(GroupUser user:selectedList){
				uids.add(user.getUser_id());
			}
			this.planData.setMember_uids(uids);
		}
		else if (requestCode == 97 && resultCode == 3)//计划成员或负责人
		{
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> selectedList = (ArrayList<GroupUser>)data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			// A null selection returns early, which also skips refreshSelectedUsers.
			if (selectedList == null)
			{
				return;
			}
			
			// selectingMembers, set when the chooser was opened, decides which list receives this
			// selection.
			if(selectingMembers){
				ArrayList<String> uids = new ArrayList<String>();
				for(GroupUser user:selectedList){
					uids.add(user.getUser_id());
				}
				this.planData.setMember_uids(uids);
			}else{
				ArrayList<String> uids = new ArrayList<String>();
				for(GroupUser user:selectedList){
					uids.add(user.getUser_id());
				}
				this.planData.setOwner_uids(uids);
			}
		}
		else if (requestCode == 8 && resultCode == Activity.RESULT_OK)
		{
			// Only the compressed copy is attached. A null or empty path from compression adds
			// nothing.
			String afterCompressPath = UiUtils.compressImage(photoPath);
			if (afterCompressPath != null && !afterCompressPath.equals(""))
			{
				List<String> photoPaths = new ArrayList<String>();
				photoPaths.add(afterCompressPath);
				this.addPhotoFiles(photoPaths);
			}
		}
		else if (requestCode == 11 && resultCode == Activity.RESULT_OK && data != null)//从相册选择
		{
			// Every path from the album result is added as a photo attachment.
			List<String> photos = (List<String>)data.getExtras().getSerializable("key_photos");
			this.addPhotoFiles(photos);
		}
		else if(requestCode == 31 && resultCode == Activity.RESULT_OK && data != null){//添加附件
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals(""))
			{
				// Image files go through addPhotoFiles as type "1"; other files go through addFile
				// as type "3" and keep their display name.
				if(UiUtils.isImageFile(filePath)){
					List<String> photoPaths = new ArrayList<String>();
					photoPaths.add(filePath);
					this.addPhotoFiles(photoPaths);
				}else{
					this.addFile(filePath,fileName);
				}
			}
		}
		
		refreshSelectedUsers();
	}
	
	/**
	 * Each path becomes a FileItemContent of type "1". Its local _id is appended to file_ids, so
	 * file_ids grows in step with the manager's list.
	 */
	private void addPhotoFiles(List<String> photoPaths)
	{
		for (String path : photoPaths)
		{
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			attachmentManager.addItem(item);
			
			planData.getFile_ids().add(item.get_id());
		}
	}
	
	/**
	 * Same as addPhotoFiles for a single non-image file, with type "3" and the chosen file name.
	 */
	private void addFile(String path,String fileName)
	{
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(fileName);
		attachmentManager.addItem(item);
		
		planData.getFile_ids().add(item.get_id());
	}
	/**
	 * Offers five plan-type labels. Selecting one writes the matching type constant into planData
	 * and then calls setPlanType, which clears the times already shown. These labels must match
	 * the strings compared in setPlanType, fillPlanData and savePlan.
	 */
	public void showPlanTypePicker(){
		final ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();
		ShenpiCustomItemContent year = new ShenpiCustomItemContent();
		year.setName("年计划");
		ShenpiCustomItemContent quarter = new ShenpiCustomItemContent();
		quarter.setName("季计划");
		ShenpiCustomItemContent month = new ShenpiCustomItemContent();
		month.setName("月计划");
		ShenpiCustomItemContent week = new ShenpiCustomItemContent();
		week.setName("周计划");
		ShenpiCustomItemContent stage = new ShenpiCustomItemContent();
		stage.setName("自定义");
		itemList.add(year);
		itemList.add(quarter);
		itemList.add(month);
		itemList.add(week);
		itemList.add(stage);
		FilterDialog menuView = new FilterDialog(currentActivity,itemList);
		menuView.setListener(new FilterDialog.OnFilterSelectListener()
		{
			@Override
			public void onSelected(ShenpiCustomItemContent item)
			{
				if(item.getName().equals("年计划")){
					planData.getTime().setType(TYPE_YEAR);
				}else if(item.getName().equals("月计划")){
					planData.getTime().setType(TYPE_MONTH);
				}else if(item.getName().equals("周计划")){
					planData.getTime().setType(TYPE_WEEK);
				}else if(item.getName().equals("季计划")){
					planData.getTime().setType(TYPE_QUARTER);
				}else{
					planData.getTime().setType(TYPE_CUSTOM);
				}
				setPlanType(item.getName());
			}
		});
		menuView.show();
	}
	/**
	 * For the custom type, the end field and separator are shown and the row click does nothing,
	 * so only the two texts open pickers. For other types the end field is hidden and the whole
	 * row opens the start picker. Both texts are always cleared, but the values stored in
	 * planData.getTime() are not, so savePlan's checks make the user pick the period again.
	 */
	private void setPlanType(String typeName){
		if(typeName.equals("自定义")){
			divide1Text.setVisibility(View.VISIBLE);
			timeEndText.setVisibility(View.VISIBLE);
			timeStartText.setHint("开始时间");
			timeEndText.setHint("结束时间");
			timeRoot.setOnClickListener(new UiUtils.NoOpClickListener());
		}else{
			divide1Text.setVisibility(View.GONE);
			timeEndText.setVisibility(View.GONE);
			timeStartText.setHint("选择时间");
			timeRoot.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showDatePicker(planData.getTime().getType(),timeStartText);
				}
			});
		}
		timeStartText.setText("");
		timeEndText.setText("");
		planTypeText.setText(typeName);
	}
	/**
	 * The picker is set up for the given type and starts from the current year, month and day.
	 * Confirming writes the display text into setTo, the stored value into planData.getTime(), and
	 * a suggested title into the title input. Cancel changes nothing.
	 */
	private void showDatePicker(final String type,final TextView setTo){
		final DatePickDialog datePicker = new DatePickDialog(this);
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if(type.equals(TYPE_YEAR)){
			datePicker.setupYear(year,false);
		}else if(type.equals(TYPE_MONTH)){
			datePicker.setupYear(year,true);
		}else if(type.equals(TYPE_QUARTER)){
			datePicker.setupQuarter(year);
		}else if(type.equals(TYPE_WEEK)){
			datePicker.setupWeek(year, month);
		}else{
			datePicker.setupDay(year, month, day);
		}
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "选择时间")
		.setView(datePicker.getView())
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						int pickedYear = datePicker.getYear();
						if(type.equals(TYPE_YEAR)){
							// For a year plan, show stores only the year digits; picking year Y
							// stores "Y" and displays "Y年".
							setTo.setText(pickedYear+"年");
							planData.getTime().setShow(pickedYear+"");
							setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的"+pickedYear+"年年度");
						}else if(type.equals(TYPE_MONTH)){
							int pickedMonth = datePicker.getMonth();
							int pickedDay = datePicker.getDay();
							// The picker's month is treated as one-based. Subtracting 1 matches
							// Calendar's zero-based months, so a picked 3 becomes index 2 and
							// MONTH_FORMAT stores it zero-padded as "…-03".
							GregorianCalendar ca = new GregorianCalendar(pickedYear, pickedMonth-1, pickedDay, 0, 0, 0);
							setTo.setText(MONTH_FORMAT.format(ca.getTime()));
							planData.getTime().setShow(MONTH_FORMAT.format(ca.getTime()));
							setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的"+monthTitleFormat.format(ca.getTime())+"计划");
						}else if(type.equals(TYPE_WEEK)){
							String weekText = datePicker.getWeekText();
							int weekOfMonth = datePicker.getWeek();
							int pickedMonth = datePicker.getMonth();
							setTo.setText(pickedYear+"年"+pickedMonth+"月"+weekText);
							// Week plans store "year-month-week" without padding; month 3, week 2
							// gives "Y-3-2". formatTime splits this back on "-".
							planData.getTime().setShow(pickedYear+"-"+pickedMonth+"-"+weekOfMonth);
							setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的"+pickedYear+"年"+pickedMonth+"月第"+weekOfMonth+"周计划");
						}else if(type.equals(TYPE_QUARTER)){
							String showQuarter = datePicker.getQuarterText();
							int quarter = datePicker.getQuarter();
							setTo.setText(pickedYear+"年"+showQuarter);
							// Quarter plans store "year-quarter", for example "Y-3". formatTime
							// renders it through quarterLabel.
							planData.getTime().setShow(pickedYear+"-"+quarter);
							setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的"+pickedYear+"年"+showQuarter+"计划");
						}else{
							int pickedDay = datePicker.getDay();
							int pickedMonth = datePicker.getMonth();
							// A reference comparison decides which end of a custom range this pick
							// sets.
							if(setTo == timeStartText){
								// The start is set at 00:00:00 and the end at 23:59:59, so the
								// range covers whole days.
								GregorianCalendar ca = new GregorianCalendar(pickedYear, pickedMonth-1, pickedDay, 0, 0, 0);
								setTo.setText(DATE_FORMAT.format(ca.getTime()));
								planData.getTime().setDate_start(DATE_TIME_FORMAT.format(ca.getTime()));
								String startStr = CN_DATE_FORMAT.format(ca.getTime());
								String endStr;
								SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
								try
								{
									// The title needs both ends, so the other end is parsed from
									// its stored value. If that parse fails, the literal text
									// "null" appears in the title.
									endStr = format.format(DATE_TIME_FORMAT.parse(planData.getTime().getDate_end()));
								}
								catch (ParseException e)
								{
									e.printStackTrace();
									endStr = "null";
								}
								setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的工作计划（"+startStr+"-"+endStr+")");
							}else{
								GregorianCalendar ca = new GregorianCalendar(pickedYear, pickedMonth-1, pickedDay, 23, 59, 59);
								setTo.setText(DATE_FORMAT.format(ca.getTime()));
								planData.getTime().setDate_end(DATE_TIME_FORMAT.format(ca.getTime()));
								String endStr = CN_DATE_FORMAT.format(ca.getTime());
								String startStr;
								SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
								try
								{
									startStr = format.format(DATE_TIME_FORMAT.parse(planData.getTime().getDate_start()));
								}
								catch (ParseException e)
								{
									e.printStackTrace();
									startStr = "null";
								}
								setTitleText(GroupsBaseActivity.currentUser.getNickname()+"的工作计划（"+startStr+"-"+endStr+")");
							}
						}
					}
				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				})
		.show();
	}
	/**
	 * Overwrites whatever the user typed in the title and moves the cursor to the end of the new
	 * text.
	 */
	private void setTitleText(String text){
		titleInput.setText(text);
		titleInput.setSelection(text.length());
	}
	/**
	 * Static so that a PlanTime can be rendered outside this screen. It fills whichever views are
	 * non-null and returns a one-line label. A null time returns "", and a non-custom time with an
	 * empty show returns "" without touching the views.
	 */
	public static String formatTime(PlanTime planTime,TextView timeStartTextView,TextView timeEndTextView){
		String timeStr = "";
		if(planTime==null){
			return timeStr;
		}
		if(!planTime.getType().equals(TYPE_CUSTOM) && TextUtils.isEmpty(planTime.getShow())){
			return timeStr;
		}
		if(planTime.getType().equals(TYPE_YEAR)){
			timeStr = planTime.getShow()+"年";
			if(timeStartTextView!=null){
				timeStartTextView.setText(timeStr);
			}
		}else if(planTime.getType().equals(TYPE_QUARTER)){
			// Example: "Y-3" splits into Y and "3" and renders as "Y年第3季度". A part that fails to
			// parse falls back to 1.
			String parts[] = planTime.getShow().split("-");
			timeStr = parts[0]+"年"+quarterLabel(UiUtils.parseInt(parts[1], 1));
			if(timeStartTextView!=null){
				timeStartTextView.setText(timeStr);
			}
		}else if(planTime.getType().equals(TYPE_MONTH)){
			String parts[] = planTime.getShow().split("-");
			timeStr = parts[0]+"年"+parts[1]+"月";
			if(timeStartTextView!=null){
				timeStartTextView.setText(timeStr);
			}
		}else if(planTime.getType().equals(TYPE_WEEK)){
			String parts[] = planTime.getShow().split("-");
			// Example: "Y-3-2" renders as "Y年3月第2周". The month text is used as stored, and only
			// the week number goes through weekLabel.
			timeStr = parts[0]+"年"+parts[1]+"月"+weekLabel(UiUtils.parseInt(parts[2], 1));
			if(timeStartTextView!=null){
				timeStartTextView.setText(timeStr);
			}
		}else if(planTime.getType().equals(TYPE_CUSTOM)){
			String startTime = "";
			String endTime = "";
			try {
				// Stored custom times include a clock part. DateFormat.parse(String) reads the
				// leading date and ignores the rest, so the display shows only the date.
				Date date = DATE_FORMAT.parse(planTime.getDate_start());
				CALENDAR.setTime(date);
				startTime = DATE_FORMAT.format(CALENDAR.getTime());
				date = DATE_FORMAT.parse(planTime.getDate_end());
				CALENDAR.setTime(date);
				endTime = DATE_FORMAT.format(CALENDAR.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(timeStartTextView!=null){
				timeStartTextView.setText(startTime);
			}
			if(timeEndTextView!=null){
				timeEndTextView.setText(endTime);
			}
			// The returned label joins both dates with "~", for example "start~end".
			timeStr = startTime+"~"+endTime;
		}
		return timeStr;
	}
}
