/*
 * Runs a create-or-edit form for a project: name, description, group, owner/member/follower user
 * lists, start and end dates, and a dynamic custom-field form. onCreate reads the intent extras,
 * then calls initViews, populateForm and setupListeners in that order. Picker screens report back
 * through onActivityResult, which rewrites the shared uid lists and refreshes their labels.
 * submitProject validates the input and uploads any attached files, then SubmitProjectTask sends
 * everything through ApiClient.createProject, caches the returned project and hands it back as the
 * activity result.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.CustomFieldsView;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class CreateProjectActivity extends GroupsBaseActivity{
	private LinearLayout leftButton;
	private TextView titleText;
	private LinearLayout rightButton;
	private TextView rightText;
	private EditText nameEdit ;
	private EditText descEdit;
	private TextView groupNameText;
	private LinearLayout groupArrow;
	private TextView memberText;
	private TextView ownerText;
	private TextView followerText;
	private RelativeLayout customerRoot;
	private TextView customerText;
	/**
	 * Filled only by the customer multi-choice result (61/68); its row is hidden in initViews, but
	 * its label is still updated.
	 */
	private ArrayList<CustomerItemContent> selectedCustomers;


	private RelativeLayout groupRoot;
	private RelativeLayout memberRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout followerRoot;
	private RelativeLayout startRoot;
	private RelativeLayout endRoot;

	private TextView startDateText;
	private TextView endDateText;
	
	/**
	 * Selected user ids, joined with "|" on submit. In edit mode populateForm swaps in the lists
	 * held by projectDetail, so later clear/add calls change the detail's own lists.
	 */
	private ArrayList<String> ownerUids = new ArrayList<String>();
	private ArrayList<String> memberUids = new ArrayList<String>();
	private ArrayList<String> followerUids = new ArrayList<String>();
	

	/**
	 * Custom-field definitions from DataService; in edit mode the project's saved values are
	 * merged in before the form is built.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;

	/**
	 * True only when a project detail extra was passed; it also decides whether success opens the
	 * project detail page.
	 */
	private boolean editMode;
	private ActivityHelper baseHelper;
	private ProjectItemContent projectDetail;

	private ScrollView scrollView;

	private LinearLayout contentRoot;
	private CustomFieldsView customForm;
	/**
	 * Starts as the intent's group id or "". It becomes the personal group when the project is not
	 * cross-group, no id was given and no project is being edited.
	 */
	private String groupId = "";

	/**
	 * Stays "" for a new project; it is set from the detail in edit mode and sent to
	 * createProject. While it is non-empty, the group row does nothing.
	 */
	private String projectId = "";
	private boolean crossGroup = false;
	/**
	 * The owner and member rows share one picker result, and this flag tells onActivityResult
	 * which list that result fills.
	 */
	private boolean selectingMembers;

	/**
	 * dateFormat is for display only; dateTimeFormat parses stored dates and formats the dates
	 * sent to the server.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Null means no date chosen; submission then sends "".
	 */
	private GregorianCalendar startCalendar = null;
	private GregorianCalendar endCalendar = null;
	
	@Override
	public void onVisible(boolean isVisible) {

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_project);
		
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		projectDetail = getIntent().getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
		if(projectDetail != null){
			editMode = true;
			// Deep snapshot of the project as loaded. projectDetail's uid lists are edited in
			// place, so matchesSavedItem compares against this copy instead.
			projectCopy  = (ProjectItemContent)projectDetail.deepClone();
		}
		crossGroup = getIntent().getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY",false);
		if(groupId == null)
			groupId = "";
		// Empty branch on purpose: a given id, a cross-group flag or an edited project keeps
		// groupId as it is.
		if(crossGroup || !groupId.equals("") || projectDetail != null){
			
		}else{
			groupId = UiUtils.getPersonalGroupId(currentUser.getId());
		}
		baseHelper = new ActivityHelper(this);
		// Must run before populateForm, because buildShenpiForm passes baseHelper to
		// CustomFieldsView.
		baseHelper.init(savedInstanceState, this.findViewById(R.id.root));
		// Order matters: populateForm writes into the views found here, and setupListeners reads
		// crossGroup, which populateForm may override from the detail.
		initViews();
		populateForm();
		setupListeners();
		// Default result; SubmitProjectTask replaces it with RESULT_OK only after a successful
		// save that returned an id.
		setResult(RESULT_CANCELED);
	}

	private void populateForm() {
		if (this.projectDetail != null) {
			groupArrow.setVisibility(View.GONE);
			titleText.setText("修改项目");
			
			// Null lists are replaced on the detail itself, so joinIds and the result handlers
			// never meet null.
			if(projectDetail.getOwner_uids() == null){
				projectDetail.setOwner_uids(new ArrayList<String>());
			}
			ownerUids = projectDetail.getOwner_uids();
			
			if(projectDetail.getMember_uids() == null){
				projectDetail.setMember_uids(new ArrayList<String>());
			}
			memberUids = projectDetail.getMember_uids();
			
			if(projectDetail.getFollower_uids() == null){
				projectDetail.setFollower_uids(new ArrayList<String>());
			}
			followerUids = projectDetail.getFollower_uids();
			
			// Dates are stored as full "yyyy-MM-dd HH:mm:ss" strings and shown as the date part
			// only.
			if(!projectDetail.getDate_start().equals("")){
				try {
					Date dt = dateTimeFormat.parse(projectDetail.getDate_start());
					startCalendar = new GregorianCalendar();
					startCalendar.setTime(dt);
					startDateText.setText(dateFormat.format(startCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
					startCalendar = null;
				}
			}
			if(!projectDetail.getDate_end().equals("")){
				try {
					Date dt = dateTimeFormat.parse(projectDetail.getDate_end());
					endCalendar = new GregorianCalendar();
					endCalendar.setTime(dt);
					endDateText.setText(dateFormat.format(endCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
					endCalendar = null;
				}
			}
			
			// In edit mode the stored string flag overrides the intent's cross-group flag; only
			// the exact text "true" turns it on.
			crossGroup = projectDetail.getIs_crossdep().equals("true");
			groupId = projectDetail.getFrom_group_id();
			projectId = projectDetail.getId();
		}
		loadCustomItems();
	}
	/**
	 * Builds the field views into contentRoot. submitProject later reads each child's tag back as
	 * its ShenpiCustomItemContent. Field changes need no handling here.
	 */
	private void buildShenpiForm() {
		customForm = new CustomFieldsView(context, "申请", null, customItems,
				baseHelper, contentRoot, scrollView,
				new CustomFieldsView.OnCustomFieldListener() {

					@Override
					public void onFieldChanged(ShenpiCustomItemContent item) {

					}
				}, 0);
		customForm.build();
	}
	
	/**
	 * Returns the date part of a full date-time string, or "" when parsing fails. As a side effect
	 * it replaces startCalendar, holding the current time if parsing failed.
	 */
	public String formatDate(String dt){
		Date d = null;
		try {
			d = dateTimeFormat.parse(dt);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}	
		startCalendar= new GregorianCalendar();
		if(d != null && !d.equals("")){
			startCalendar.setTime(d);
			return dateFormat.format(startCalendar.getTime());
		}else{
			return "";
		}
	}

	private void loadCustomItems() {
		// Every non-null definition is made editable before any saved values are copied in.
		customItems = DataService.getInstance().getCustomItems();
		if (customItems != null) {
			for (ShenpiCustomItemContent item : customItems) {
				if (item != null)
					item.setCan_edit(true);
			}
		}

		// Copies each saved value onto the definition with the same key: value, files, value_name
		// and values. Saved keys without a matching definition are dropped, and definitions
		// without a saved entry keep their defaults.
		if (this.projectDetail != null && projectDetail.getExt_info() != null && customItems != null) {
			for (ShenpiCustomItemContent saved : projectDetail.getExt_info()) {
				for (ShenpiCustomItemContent item : customItems) {
					if (saved.getKey().equals(item.getKey())) {
						if (saved.getValue() != null) {
							item.getValue().setValue(saved.getValue().getValue());
							item.getValue().setFiles(saved.getValue().getFiles());
							item.getValue().setValue_name(saved.getValue().getValue_name());
							item.getValue().setValues(saved.getValue().getValues());
						}
					}
				}
			}
		}

		// With no definitions no form is built and contentRoot is left untouched.
		if (customItems == null || customItems.isEmpty())
			return;
		// Clearing first keeps a repeated call from adding the fields twice.
		if (contentRoot.getChildCount() > 0)
			contentRoot.removeAllViews();
		buildShenpiForm();
	}

	public void initViews(){
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		contentRoot = (LinearLayout) findViewById(R.id.content_root);
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新建项目");
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitProject();
				
			}
		});

		groupRoot = (RelativeLayout) findViewById(R.id.create_project_group_root);
		groupRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The group can only be changed while creating a project.
				if(projectId.equals(""))
				ActivityNavigator.openGroupSelect(CreateProjectActivity.this, 9, "",null);					
			}
		});
		
		groupArrow =(LinearLayout) findViewById(R.id.create_project_group_arrow);
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		descEdit = (EditText)findViewById(R.id.project_desc_edit);
		// Caps the description at 100 characters. Pasting 120 characters keeps the first 100 and
		// puts the cursor at the end. The setText call fires the watcher again, but the length is
		// then 100, so it does not loop.
		descEdit.addTextChangedListener(new TextWatcher() {

			private CharSequence text;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				this.text = s;
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() > 100) {
					UiUtils.showToast("项目说明不能超过100个字",10);
					s.delete(100, s.length());
					int tempSelection = s.length();
					descEdit.setText(s);
					descEdit.setSelection(tempSelection);
				}
			}
		});
		nameEdit = (EditText) findViewById(R.id.project_name_edit);
		groupNameText = (TextView)findViewById(R.id.create_project_group_name);
		memberRoot= (RelativeLayout)findViewById(R.id.create_project_member_root);
		ownerRoot = (RelativeLayout)findViewById(R.id.create_project_owner_root);
		followerRoot = (RelativeLayout)findViewById(R.id.create_project_follower_root);

		memberText = (TextView)findViewById(R.id.create_project_member_text);
		ownerText = (TextView)findViewById(R.id.create_project_owner_text);
		followerText = (TextView)findViewById(R.id.create_project_follower_text);

		startRoot = (RelativeLayout)findViewById(R.id.create_project_start_root);
		startRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{	
				showDatePicker(true);
			}
		});
		
		endRoot = (RelativeLayout)findViewById(R.id.create_project_end_root);
		endRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{	
				showDatePicker(false);
			}
		});
		startDateText = (TextView)findViewById(R.id.create_project_start_text);
		endDateText = (TextView)findViewById(R.id.create_project_end_text);
		customerRoot = (RelativeLayout)findViewById(R.id.select_project_customer_root);
		customerRoot.setVisibility(View.GONE);
		customerText = (TextView) findViewById(R.id.select_project_customer_text);

	}
	
	/**
	 * Compares a field with the entry of the same key in the unedited snapshot; returns false when
	 * the project had no saved entry for that key.
	 */
	public boolean matchesSavedItem(ShenpiCustomItemContent item) {
		for (ShenpiCustomItemContent saved : this.projectCopy.getExt_info()) {
			if (saved.getKey().equals(item.getKey())) {
				return CustomFieldsView.isSameValue(item, saved);
			}
		}
		return false;
	}
	private 	String str = "";
	private ProjectItemContent projectCopy = new ProjectItemContent();
	private void submitProject(){
		
		final ArrayList<ShenpiCustomItemContent> selectedItems = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		final String name = nameEdit.getText().toString().trim();
		final String desc = descEdit.getText().toString().trim();
		// Checks run in this order and the first failure stops submission: empty name, name length
		// over 20 as counted by UiUtils.getTextLength, missing members or owners (cross-group
		// only), end before start, then each custom field.
		if(name.equals("")){
			UiUtils.showToast("请输入项目名称",10);
			return;
		}else{
			int nameLength = UiUtils.getTextLength(name);
			if(nameLength>20){
				UiUtils.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
				return;
			}else if(crossGroup && memberUids.isEmpty()){
				UiUtils.showToast("请选择项目成员", 10);		
				return;
			}
			else if(crossGroup && ownerUids.isEmpty()){
				UiUtils.showToast("请指定项目负责人", 10);		
				return;
			}
			// Both calendars are set to midnight, so a start and end on the same day pass.
			if(startCalendar != null && endCalendar!= null && endCalendar.before(startCalendar)){
				UiUtils.showToast("截止时间不能早于启动时间",10);
				return;
			}
			for (int i = 0; i < contentRoot.getChildCount(); i++) {
				View child = contentRoot.getChildAt(i);

				// Each child's tag is the field item set by CustomFieldsView. A failed validate
				// returns without submitting anything.
				ShenpiCustomItemContent item = (ShenpiCustomItemContent) child.getTag();
				if (!CustomFieldsView.validate(item)) {
					return;
				}
				selectedItems.add(item);
				// Attachments from all fields are gathered so they can be uploaded before the
				// project request.
				if (CustomFieldsView.hasFiles(item)) {
					if (item.getValue().getFiles() != null)
						files.addAll(item.getValue().getFiles());
				}
			}
			UiUtils.hideKeyboard(this, nameEdit);
			UiUtils.hideKeyboard(this, descEdit);
			// With attachments, the request is sent only from onUploadSuccess; a failed upload
			// shows a create or edit failure message depending on projectId.
			if (files != null && !files.isEmpty()) {
				new FileUploadManager(files, new FileUploadManager.UploadListener() {

					@Override
					public void onUploadStart() {
						showProgressDialog();
					}

					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> files) {
						// The upload dialog is closed before SubmitProjectTask shows its own
						// dialog.
						dismissProgressDialog();
						new SubmitProjectTask(name,desc,groupId,selectedItems).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}

					@Override
					public void onUploadFailed() {
					   dismissProgressDialog();	
					   if(projectId == null || projectId.equals("")){
						   UiUtils.showToast("创建失败",10);
					   }else{
						   UiUtils.showToast("修改失败",10);   
					   }
					}
				}).startUpload();
			} else {
				new SubmitProjectTask(name,desc,groupId,selectedItems).executeOnExecutor(BaseRequestTask.EXECUTOR);
			}		
		}
		
	}

	/**
	 * Sends the request off the UI thread. Name, description, group and fields are captured at
	 * construction; dates, uid lists and projectId are read from the activity when it runs.
	 */
	public class SubmitProjectTask extends AsyncTask<Void,Void,Void>{
		private ProgressDialog progressDialog = null;
		private CreateProjectContent response;
		private String projectName;
		private String projectDesc;
		private String groupIdValue;
		private ArrayList<ShenpiCustomItemContent> customItemList;
		
		public SubmitProjectTask(String projectName,String projectDesc,String groupId,ArrayList<ShenpiCustomItemContent> customItemList){
			this.projectName = projectName; 
			this.projectDesc = projectDesc;
			this.groupIdValue = groupId;
			this.customItemList = customItemList;
		}

		@Override
		protected Void doInBackground(Void... params) {

			String startDate = "";
			if(startCalendar != null)
				startDate = dateTimeFormat.format(startCalendar.getTime());
			String endDate = "";
			if(endCalendar != null)
				endDate = dateTimeFormat.format(endCalendar.getTime());
		
			// The same call serves create and edit, with projectId "" for a new project. The uid
			// lists go as "|"-joined strings and the custom fields as a fastjson JSON array.
			response = ApiClient.createProject(projectId,currentUser.getId(),currentUser.getToken(), groupIdValue, projectName, projectDesc,startDate,endDate,joinIds(ownerUids), joinIds(memberUids),joinIds(followerUids),JSON.toJSONString(customItemList));				
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(CreateProjectActivity.this,  "提交中...");
			// Not cancelable, so the form cannot be used while the request is pending.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.cancel();
			// Success needs both a passing checkResponse and returned data. The project is then
			// cached, and it is returned to the caller only when its id is non-empty.
			if (UiUtils.checkResponse(response, CreateProjectActivity.this,false) && response.getData()!= null) {
				ArrayList<ProjectItemContent> projectItems = new ArrayList<>();
				projectItems.add(response.getData());
				DataService.getInstance().saveProjects(projectItems);
				if(response.getData() != null && !response.getData().getId().equals("")){
					Intent intent = new Intent();
					intent.putExtra("INTENT_PROJECT_DETAIL_KEY",(Parcelable) response.getData());											
					setResult(RESULT_OK,intent);
				}
				UiUtils.showToast("操作成功",10);
				// Edit mode just closes; create mode opens the new project's detail page first.
				if(editMode){
					IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
				}else{
					ActivityNavigator.openProjectDetail(context, response.getData().getId());
					IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
				}
			} else {
				UiUtils.showToast("操作失败",10);
			}
			super.onPostExecute(result);
		}
	}

	private void showDatePicker(final boolean isStart) {
		final DatePickDialog picker = new DatePickDialog(this);
		// Preselects the chosen date, or today when none is set.
		GregorianCalendar default_cal = isStart?startCalendar:endCalendar;
		int year, month, day;
		if (default_cal == null) {
			GregorianCalendar today = new GregorianCalendar();
			year = today.get(GregorianCalendar.YEAR);
			// The picker is given a zero-based month, while its getMonth result is used as
			// one-based. So March is MONTH 2, becomes 3 here and is set as 2; on confirm 3 - 1
			// gives 2 again.
			month = today.get(GregorianCalendar.MONTH) + 1;
			day = today.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			year = default_cal.get(GregorianCalendar.YEAR);
			month = default_cal.get(GregorianCalendar.MONTH) + 1;
			day = default_cal.get(GregorianCalendar.DAY_OF_MONTH);
		}
		picker.setDate(year, month - 1, day);

		DialogUtils2.createTitledBuilder(this, "选择时间")
				.setView(picker.getView())
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int year = picker.getYear();
								int month = picker.getMonth();
								int day = picker.getDay();
								if (isStart) {
									// Time is fixed at 00:00 so the end-before-start check
									// compares whole days.
									startCalendar = new GregorianCalendar(year, month-1, day , 0, 0);
									startDateText.setText(dateFormat.format(startCalendar.getTime()));
								} else {
									endCalendar = new GregorianCalendar(year, month-1, day , 0, 0);
									endDateText.setText(dateFormat.format(endCalendar.getTime()));
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * With no cached group info the project counts as personal: the label reads "个人" and the
	 * member and owner rows are hidden.
	 */
	private void refreshGroupName(){
		GroupInfo groupInfo= DataService.getInstance().getGroupInfo(groupId);
		if(groupInfo == null){
			groupNameText.setText("个人");
			memberRoot.setVisibility(View.GONE);
			ownerRoot.setVisibility(View.GONE);
		}else{
			groupNameText.setText(groupInfo.getGroup_name());
			memberRoot.setVisibility(View.VISIBLE);
			ownerRoot.setVisibility(View.VISIBLE);
		}		
	}
	
	private void setupListeners(){
		// Labels are filled from the current lists before the rows are wired.
		refreshMemberText();
		// Single-group mode hides the followers row, and its member and owner pickers offer only
		// the current group's users. Cross-group mode hides the group row and opens a user-list
		// picker for each of the three lists.
		if(!crossGroup){
			followerRoot.setVisibility(View.GONE);
			refreshGroupName();
			memberRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GroupInfo groupInfo= DataService.getInstance().getGroupInfo(groupId);
					ArrayList<String> userIds = new ArrayList<String>();
					if(groupInfo != null){
						ArrayList<GroupUser> groupUsers = groupInfo.getGroup_users();
						if(groupUsers != null && !groupUsers.isEmpty()){
							for(GroupUser user:groupUsers){
								if(user != null){
									userIds.add(user.getUser_id());
								}
							}	
						}
					}
					ActivityNavigator.openUserSelect(context, 6, userIds,memberUids,-1);
					// The flag is set right after launching, before the result can arrive, so the
					// shared result fills the right list.
					selectingMembers = true;
				}
			});		
			
			ownerRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GroupInfo groupInfo= DataService.getInstance().getGroupInfo(groupId);
					ArrayList<String> userIds = new ArrayList<String>();
					if(groupInfo != null){
						ArrayList<GroupUser> groupUsers = groupInfo.getGroup_users();
						if(groupUsers != null && !groupUsers.isEmpty()){
							for(GroupUser user:groupUsers){
								if(user != null){
									userIds.add(user.getUser_id());
								}
							}	
						}
					}
					ActivityNavigator.openUserSelect(context, 6, userIds,ownerUids,-1);
					selectingMembers = false;
				}
			});
		}else{
			groupRoot.setVisibility(View.GONE);
			followerRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each list picker starts from the users already chosen; ids without a cached
					// user are dropped by toGroupUsers.
					ActivityNavigator.openUserListSelect(CreateProjectActivity.this, 22, "",toGroupUsers(followerUids));
				}
			});
			
			memberRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.openUserListSelect(CreateProjectActivity.this, 24, "", toGroupUsers(memberUids));
				}
			});
			
			ownerRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.openUserListSelect(CreateProjectActivity.this, 23, "", toGroupUsers(ownerUids));
				}
			});
		}

		// Name and description are only filled in edit mode; new projects start blank.
		if (editMode) {
			descEdit.setText(projectDetail.getContent());
			nameEdit.setText(projectDetail.getTitle());
		}
	}
	
	private void refreshMemberText() {
		memberText.setText(UiUtils.getUserNames(memberUids));
		ownerText.setText(UiUtils.getUserNames(ownerUids));
		followerText.setText(UiUtils.getUserNames(followerUids));
		
	}

	public void setCustomerText(String text) {
		
		if (text != null)
			this.customerText.setText(text);
	}
	
	/**
	 * Resolves ids through DataService and skips ids with no cached user, so the result can be
	 * shorter than the input.
	 */
	private ArrayList<GroupUser> toGroupUsers(ArrayList<String> uids){
		ArrayList<GroupUser> userItems = new ArrayList<GroupUser>();
		if (uids != null) {
			for (String uid : uids) {
				GroupUser user = DataService.getInstance().getGroupUser(uid);
				if (user != null) {
					userItems.add(user);
				}
			}
		}
		return userItems;
	}
	/**
	 * Joins ids with "|"; for example a, b, c gives "a|b|c" and an empty list gives "". The list
	 * must be non-null.
	 */
	private String joinIds(ArrayList<String> user_ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : user_ids) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append(id);
		}
		return sb.toString();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both group-select results only replace groupId and refresh the group label and row
		// visibility.
		if (requestCode == 32 && resultCode == RESULT_OK) {
			groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			refreshGroupName();

		}else if(requestCode == 36 && resultCode == RESULT_OK){
			groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			refreshGroupName();
		}
		else if(requestCode == 36 && resultCode == 58){
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> serializableExtra = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			followerUids.clear();
			for (GroupUser groupUser:serializableExtra) {
				followerUids.add(groupUser.getUser_id());
			}
			refreshMemberText();
		}else if(requestCode == 36 && resultCode == 59){
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> serializableExtra = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ownerUids.clear();
			for (GroupUser groupUser:serializableExtra) {
				ownerUids.add(groupUser.getUser_id());
			}
			refreshMemberText();
		}else if(requestCode == 36 && resultCode == 60){
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> serializableExtra = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			memberUids.clear();
			for (GroupUser groupUser:serializableExtra) {
				memberUids.add(groupUser.getUser_id());
			}
			refreshMemberText();
		}else if (requestCode == 61 && resultCode == 68) {
			
			selectedCustomers = (ArrayList<CustomerItemContent>) data.getSerializableExtra("INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY");
			setCustomerText(CreateProjectActivity.joinCustomerNames(selectedCustomers));
			groupId = "";
		}else if(requestCode == 97 && resultCode == 3){
			ArrayList<GroupUser> serializableExtra = ( ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if(serializableExtra != null){
				if(selectingMembers){
					memberUids.clear();
					for (GroupUser groupUser:serializableExtra) {
						memberUids.add(groupUser.getUser_id());
					}
				}else{
					ownerUids.clear();
					for (GroupUser groupUser:serializableExtra) {
						ownerUids.add(groupUser.getUser_id());
					}
					refreshMemberText();
				}
				refreshMemberText();
			}
		
		}else{
			// Any other result goes to the custom form, so fields that launched their own pickers
			// get their data.
			if (customForm != null)
				customForm.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Builds a comma-separated list of names, using "已删除用户" where a name is null, then drops the
	 * trailing comma. For example A, null, B gives "A,已删除用户,B", and null or empty input gives "".
	 */
	public static String joinCustomerNames(ArrayList<CustomerItemContent> customers) {
		StringBuilder sb = new StringBuilder();
		if (customers == null || customers.isEmpty())
			return sb.toString();
		for (CustomerItemContent m : customers) {
			if (!m.equals("")) {
				if (m.getName() != null) {
					sb.append(m.getName() + ",");
				}else
					sb.append("已删除用户,");
			}
		}
		if (sb.length() > 0)
			sb.replace(sb.length() - 1, sb.length(), "");
		return sb.toString();
	}
}
