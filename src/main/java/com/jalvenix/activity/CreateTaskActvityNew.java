/*
 * Lets the user compose a new task, or start from a copy of an existing one, and submit it.
 * readIntentData fills the draft fields from intent extras, onCreate fills in defaults for nulls,
 * and adjustGroupState and loadOwners choose the context and default owners. Child screens report
 * back through onActivityResult, which changes the fields, and onResume's refreshAll redraws the
 * views from them. customerId, fromGroupId and projectId together decide getOwnerType, which
 * drives owner loading, the selector screens and buildJobDetail. createTask validates the draft
 * and then either sends it through JobCreateTask or saves it offline through finishWithResult.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dateparser.DateParser;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.InputHelper;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.JobCreateTask;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.FlagSelectDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.LineView;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.ikan.utility.EventTracker;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The draft is kept entirely in fields. Views are redrawn from those fields, and the text editors
 * are read back into content and contentRich only when the task is submitted. resources and
 * resourceLengths are parallel lists, so every add or remove must touch the same index in both.
 */
public class  CreateTaskActvityNew extends GroupsBaseActivity{
    /** 群组*/
    private String fromGroupId = "";
    /** 项目*/
    private String projectId = "";
    /** 截止日期*/
    private String endDate = "";
    /** 提醒设置*/
    private ArrayList<String> noticeSet;
    /** 重要程度*/
    private String level = "1-normal";
    /** 循环任务类型*/
    private String cycleType = "";
    /** 循环截止*/
    private String cycleEnd = "";
    /** 任务id*/
    private String jobId = "";
    /** 任务可见范围*/
    private String visible = "";
    /** 任务内容*/
    private String content = "";
    /** 内容rich*/
    private String contentRich = "";
    /** 资源文件集*/
    private ArrayList<String> resources;
    /** 资源文件长度集*/
    private ArrayList<String> resourceLengths;
    /** 其它文件*/
    private ArrayList<FileContent> files = new ArrayList<FileContent>();
    /** 子任务*/
    private ArrayList<JobDetailContent> subtasks = null;
    /** 编辑子任务*/
    private JobDetailContent editingSubtask = null;

    /**任务负责人列表*/
    private ArrayList<GroupUser> owners = null;
    /**任务关注人列表*/
    private ArrayList<GroupUser> followers = null;
    /** 内容输入框*/
    private EditText contentEdit;
    /** 内容输入Rich框*/
    private EditText contentRichEdit;
    
    /** 标题左按钮(返回按钮)*/
    private LinearLayout titleLeftButton;
    /** 标题右按钮*/
    private LinearLayout titleRightButton;
    
    /**
     * Horizontal strip for image attachments. initViews hides it at first and then hands it to
     * AttachmentManager together with attachmentRoot and filesRoot.
     */
    private HorizontalScrollView attachmentScroll;
    
    /**附件根布局*/
    private LinearLayout attachmentRoot;
    
    /**
     * Container in the list footer for attachments that are not images. It is passed to
     * AttachmentManager in onCreate.
     */
    private LinearLayout filesRoot;
    
    /**
     * The end date button and the end date row in the footer both open the same date setting
     * screen with the current start, end, duration and reminders.
     */
    private LinearLayout endDateButton;
    private LinearLayout addOwnerButton;
    private LinearLayout subTaskButton;
    /**
     * Feeds the subtask rows by reading the subtasks field directly, so any change to that list
     * needs refreshSubtasks, or notifyDataSetChanged, before the list redraws.
     */
    private SubtaskAdapter subTaskAdapter = null;
    
    /**
     * Callback that shows the bottom bar and then requests the keyboard for contentEdit after a
     * 300 ms post. The post lets the visibility change be handled before the keyboard is asked
     * for.
     */
    InputHelper.InputCallback showKeyboardListener = new InputHelper.InputCallback() {
        
        @Override
        public void onShowInput() {
            bottomRoot.setVisibility(View.VISIBLE);
        
            contentEdit.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    UiUtils.showKeyboard(CreateTaskActvityNew.this, contentEdit);
                }
            }, 300);
        
        }
    };

    /**
     * Created in onCreate after initViews, because it needs the attachment views.
     * refreshAttachments calls clear and showItems on it, so it must exist before the first
     * refresh in onResume.
     */
    private AttachmentManager attachmentManager = null;

    private ImageView repeatImage;
    private TextView projectNameText, repeatText;
    private LinearLayout peopleRoot;
    private HorizontalScrollView peopleScroll;

    /**
     * Tied to the activity lifecycle: it is resumed in onResume and paused in onPause.
     */
    private ActivityHelper bottomController;

    private LineView topDivider;
    private ListView subTaskList;
    private LinearLayout bottomRoot;
    private LinearLayout chooseProjectRoot;
    private ImageView addOwnerHintImage;
    private TextView endDateText, addOwnerNumText;
    private View bottomFlagView;
    private TextView moreSettingButton;
    

    /**
     * Path handed to the camera as its output file in takePhoto, and read back when request 8
     * returns RESULT_OK.
     */
    private String photoPath = "";
	private KeyboardLayout keyboardLayout = null;
    /**
     * When true, createTask skips the network request and saves the task offline even if the
     * network is available.
     */
    private boolean fromHome = false;
    private String startDate = "";
    /**
     * Duration from the date setting screen. It is copied into the job and into new subtasks, and
     * updated when result code 2 comes back.
     */
    private String scheduleDuration = "";
    public static final String createJobAction = "action.notify.createjob";
    
    /**
     * Optional work plan id from the intent. It is put on the job only when it is not null.
     */
    private String workPlanId;
    /**
     * A non-empty value makes getOwnerType return customer_id, which takes precedence over any
     * group id.
     */
    private String customerId = "";

    /**
     * The order of steps matters. readIntentData runs first, the null checks come next so that
     * adjustGroupState can call clear on owners and subtasks, and initViews runs before
     * AttachmentManager because it creates the views the manager is given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This can leave resources, resourceLengths, subtasks, owners and the date strings null
        // when a copied job lacks them. The checks below replace those nulls with empty values.
        readIntentData();

        // guard against unsafe input
        if (fromGroupId == null)
            fromGroupId = "";
        if (projectId == null)
            projectId = "";
        if (resources == null)
            resources = new ArrayList<String>();
        if (resourceLengths == null)
        	resourceLengths = new ArrayList<String>();
        if (content == null)
            content = "";
        if (contentRich == null)
            contentRich = "";
        if (endDate == null)
            endDate = "";
        if (startDate == null)
            startDate = "";
        if (subtasks == null)
            subtasks = new ArrayList<JobDetailResultContent.JobDetailContent>();
        if (owners == null)
            owners = new ArrayList<GroupInfoContent.GroupUser>();
        if (followers == null)
            followers = new ArrayList<GroupInfoContent.GroupUser>();
        if(noticeSet == null)
        	noticeSet = new ArrayList<String>();
        // Must run after the null checks, because it may clear owners and subtasks.
        adjustGroupState();
        
        // A copied job normally brings its own owners. Otherwise defaults are chosen from the
        // current context before any view exists, which works because loadOwners touches only
        // data.
        if(owners.isEmpty()){
            loadOwners();
        }
        
        setContentView(R.layout.activity_create_job_new);
        
        initViews();
        
        // The helper has to be initialised here, before AttachmentManager receives it.
        bottomController = new ActivityHelper(this);
        bottomController.init(null, null);
        // The listener keeps the activity's lists in step with removals made inside the attachment
        // views. Uploads need no local action.
        attachmentManager  = new AttachmentManager(this, true, this.attachmentScroll, this.attachmentRoot, this.filesRoot, bottomController, 
                new AttachmentManager.AttachmentListener() {
                    
                    @Override
                    public void onUploaded(Object record,
                            UploadFileResultContent uploadResult, String url) {
                    }
                    
                    @Override
                    public void onRemove(Object record) {
                        // String records are image resources. The index found in resources is
                        // removed from resourceLengths too, so the two lists stay aligned.
                        if (record instanceof String){
                        	int foundIndex = resources.indexOf((String)record);
                            if (foundIndex != -1){
                                resources.remove(foundIndex);
                                resourceLengths.remove(foundIndex);
                                refreshAttachments();
                            }
                        }
                        else if (record instanceof FileContent){
                            // File records are matched with indexOf, so removal depends on
                            // FileContent equality.
                            int foundIndex = files.indexOf(record);
                            if (foundIndex != -1){
                                files.remove(foundIndex);
                                refreshAttachments();
                            }
                        }
                        
                    }
                });

        // Opens the keyboard on the content field 300 ms after creation, once the layout has been
        // set.
        contentEdit.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                UiUtils.showKeyboard(CreateTaskActvityNew.this, contentEdit);
            }
        }, 300);
    
    }

	/**
	 * 得到客户负责人
	 * 
	 * @return
	 */
	private ArrayList<GroupUser> getCustomerOwners() {
		// Gives an empty list when the customer is not in the cache. If the current user is a
		// manager of the customer, only that user is returned, built from the session profile.
		// Otherwise each owner uid is looked up in the cache and unknown uids are skipped.
		CustomerItemContent customerItem = DataService.getInstance().getCustomer(
				customerId);
		ArrayList<GroupUser> result = new ArrayList<GroupUser>();
		if (customerItem == null) {
			return result;
		}
		if (customerItem.isCustomerManager(currentUser.getId())) {
			GroupUser user = new GroupUser();
			user.setUser_id(currentUser.getId());
			user.setNickname(currentUser.getNickname());
			user.setAvatar(currentUser.getAvatar());
			result.add(user);
		} else {
			if (customerItem.getOwner_uids() != null) {
				for (String uid : customerItem.getOwner_uids()) {
					GroupUser user = DataService.getInstance().getGroupUser(uid);
					if (user != null) {
						result.add(user);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Has no effect on copies. When the company config disables private jobs, tasks headed for
	 * another user's p2p context, or for no context with no project or a private project, are
	 * moved to the current user's p2p group id, and project, owners and subtasks are reset.
	 * Otherwise the PRIVATE_JOB_ID marker becomes an empty group, and a draft with no group,
	 * project or customer falls back to the user's p2p group id.
	 */
	private void adjustGroupState(){
		if(!isCopy){
			// The company config value must equal "1" for private job creation to count as
			// disabled.
			if(currentUser.getCom_info()!= null && currentUser.getCom_info().getExt_config()!= null && currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")){
				if(getOwnerType().equals("another_user_id")){
					this.fromGroupId = UiUtils.toP2pGroupId(currentUser.getId());
					this.projectId = "";
					this.owners.clear();
					this.subtasks.clear();
				} else if(getOwnerType().equals("") && (projectId.equals("") || isPrivateProject())){
	                this.fromGroupId = UiUtils.toP2pGroupId(currentUser.getId());
	                this.projectId = "";
	                this.owners.clear();
	                this.subtasks.clear();
	            } 
			}else{
				// PRIVATE_JOB_ID is kept by readIntentData's membership check and only cleared
				// here.
				if(this.fromGroupId.equals("PRIVATE_JOB_ID")){
					this.fromGroupId = "";
				}else if(this.fromGroupId.equals("") && this.projectId.equals("") && this.customerId.equals("")){
					// The project is already empty in this branch, so only owners and subtasks
					// need resetting.
					this.fromGroupId = UiUtils.toP2pGroupId(currentUser.getId());
					this.owners.clear();
					this.subtasks.clear();
				}
			}
		}
	}
	
	/**
	 * Gives an empty list when the customer is unknown or the current user manages it, so a
	 * manager is never added as a follower. A user who follows the customer gets only themself.
	 * Otherwise the customer's follower uids are resolved through the cache, and unknown ones are
	 * dropped.
	 */
	private ArrayList<GroupUser> getCustomerFollowers() {
		CustomerItemContent customerItem = DataService.getInstance().getCustomer(
				customerId);
		ArrayList<GroupUser> result = new ArrayList<GroupUser>();
		if (customerItem == null) {
			return result;
		}
		if (customerItem.isCustomerManager(currentUser.getId())) {
			return result;
		}
		if (customerItem.isCustomerFollower(currentUser.getId())){
			GroupUser user = new GroupUser();
			user.setUser_id(currentUser.getId());
			user.setNickname(currentUser.getNickname());
			user.setAvatar(currentUser.getAvatar());
			result.add(user);
		}else {
			if (customerItem.getFollower_uids() != null) {
				for (String uid : customerItem.getFollower_uids()) {
					GroupUser user = DataService.getInstance().getGroupUser(uid);
					if (user != null) {
						result.add(user);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Set only from the copy branch of readIntentData. It turns off adjustGroupState and turns on
	 * shifting of subtask dates.
	 */
	private boolean isCopy = false;

	/**
     * 读取启动时的参数
     */
    public void readIntentData(){
        // A job parsed from the copy extra takes priority over the separate extras. In both
        // branches the customer, project and group ids are then checked against DataService, and
        // any id the cache does not know is reset to empty.
        workPlanId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
        // A non-null result means the screen starts as a copy of an existing job, and most fields
        // are taken from it.
        JobDetailContent copiedJob = (JobDetailContent) ApiClient.fromJson(getIntent().getStringExtra("INTENT_JOB_COPY_KEY"), JobDetailContent.class);
        if(copiedJob != null){
            this.fromGroupId = copiedJob.getFrom_group_id();
            this.customerId = copiedJob.getCustomer_id();
            this.projectId = copiedJob.getProject_id();
            this.content = copiedJob.getContent();
            this.contentRich = UiUtils.formatRichContent(copiedJob.getContent_rich());
            this.resources = copiedJob.getResource();
            this.resourceLengths = copiedJob.getResource_length();
            if(copiedJob.getFiles() != null){
                for(GroupFileContent f : copiedJob.getFiles()) {
					// Copied files keep their URL and title. The length is not carried over.
					FileContent fc = new FileContent(f.getFile_url(), "");
					fc.setTitle(f.getTitle());
                    this.files.add(fc);
                }
            }
            // Follower ids are resolved through the cache and unknown ones are skipped. If the
            // copied list is empty or absent, followers stays null here and onCreate replaces it
            // with an empty list.
            if(copiedJob.getFollowers() != null && !copiedJob.getFollowers().isEmpty()){
                this.followers = new ArrayList<GroupInfoContent.GroupUser>();
                for(String follower: copiedJob.getFollowers()){
                    GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(follower);
                    if(user != null)
                        this.followers.add(user);
                }
            }
            this.endDate = copiedJob.getEnd_date();
            this.startDate = copiedJob.getStart_date();
            this.level = copiedJob.getLevel();
            this.cycleType = copiedJob.getCycle_type();
            // Clears the cycle type unless the copied job is marked as repeating, so a stale type
            // is not submitted.
            if(!copiedJob.getIs_cycle().equals("1"))
                this.cycleType = "";
            this.subtasks = copiedJob.getSubtasks();
            this.owners = copiedJob.getOwners();
            this.fromHome = getIntent().getBooleanExtra("INTENT_FROM_HOME_KEY", false);
            this.isCopy = getIntent().getBooleanExtra("INTENT_JOB_IS_COPY_KEY", false);
            // Moves a copy whose start lies in the past forward so that it begins today, carrying
            // its subtasks along.
            if(this.isCopy){
            	shiftSubtaskDates(0, true);
            }
            
        }else{
        
            this.fromGroupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
            this.projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
            this.fromHome = getIntent().getBooleanExtra("INTENT_FROM_HOME_KEY", false);
            this.endDate = getIntent().getStringExtra("INTENT_JOB_END_TIME_KEY");
            this.startDate = getIntent().getStringExtra("INTENT_JOB_START_TIME_KEY");
            this.scheduleDuration = getIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY");
            this.customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
        }
        if(this.customerId == null){
        	this.customerId = "";
        }
        // Only a customer id present in the cache survives. Otherwise the draft has no customer
        // context.
        if(!this.customerId.equals("")){
        	CustomerItemContent customerItem = DataService.getInstance().getCustomer(this.customerId);
        	if(customerItem == null){
        		this.customerId = "";
        	}
        }
        if(this.projectId == null){
            this.projectId = "";
        }
        // Same cache check for the project. An unknown project is dropped.
        if(!this.projectId.equals("")){
            ProjectItemContent projectItem = DataService.getInstance().getProject(this.projectId);
            if(projectItem == null ){
                this.projectId = "";
            }
        }
        if(this.fromGroupId == null)
            this.fromGroupId = "";
        // PRIVATE_JOB_ID is exempt from this check and is handled later in adjustGroupState.
        if(!this.fromGroupId.equals("") && !this.fromGroupId.equals("PRIVATE_JOB_ID")){
        	GroupInfo groupInfo = DataService.getInstance().getGroupInfo(this.fromGroupId);
            if(groupInfo == null){
                this.fromGroupId = "";
            } else {
                // The group is dropped when getParentUserRole gives no role for the current user.
                if(groupInfo.getParentUserRole(currentUser.getId(), true) == null)
                    this.fromGroupId = "";
            }
        }

    }
    
    /**
     * Works in two modes. With isShiftAll, if daysFromToday gives a negative count s for
     * startDate, the start, the end and every subtask date move forward by -s days: a start 3 days
     * back gives s = -3 and shift = 3, so each date gains 3 days. Without it, only subtask dates
     * move by min minutes, and min = 0 changes nothing.
     */
    private void shiftSubtaskDates(int min, boolean isShiftAll){
    	
    	if(isShiftAll){
    		if(this.startDate != null && !this.startDate.equals("")){
    			int s = UiUtils.daysFromToday(this.startDate);
    				if(s < 0){
    					int shift = -s;
    		            
    		            DateTime nStartDate = new DateTime(startDate);
    		           
    		            nStartDate = nStartDate.plusDays(shift);
    		            startDate = nStartDate.format("YYYY-MM-DD hh:mm:ss");
    		                    
    		           
                        // The end date is shifted only if one is set, so a task with a start but
                        // no end keeps no end.
                        if (endDate != null && !endDate.equals("")){
                            DateTime nEndDate = new DateTime(endDate);
                           
                            nEndDate = nEndDate.plusDays(shift);
                            endDate = nEndDate.format("YYYY-MM-DD hh:mm:ss");
                        }
                        if(subtasks != null && !subtasks.isEmpty()){
                            for(int i = 0; i < subtasks.size(); i++){
                                JobDetailContent subtask = subtasks.get(i);
                                // Subtask dates that are empty are skipped, so undated subtasks
                                // stay undated.
                                if(!subtask.getStart_date().equals("")){
                                    DateTime nSubStartDate = new DateTime(subtask.getStart_date());
                                    
                                    nSubStartDate = nSubStartDate.plusDays(shift);
                                   
                                    subtask.setStart_date(nSubStartDate.format("YYYY-MM-DD hh:mm:ss"));
                                }
                                if(!subtask.getEnd_date().equals("")){
                                    DateTime nSubEndDate = new DateTime(subtask.getEnd_date());
                                    
                                    nSubEndDate = nSubEndDate.plusDays(shift);
                                    
                                    subtask.setEnd_date(nSubEndDate.format("YYYY-MM-DD hh:mm:ss"));
                                }
                            }
                        }
    		            
    		        }
    		}
    		
    		
    	}else{
            // The sign of min picks minus or plus, so a positive amount is always passed. For
            // example min = -90 subtracts 90 minutes. Spillover is date4j's policy for when a day
            // runs past the end of its month.
            if(min != 0){
                if(subtasks != null && !subtasks.isEmpty()){
                    for(int i = 0; i < subtasks.size(); i++){
                        JobDetailContent subtask = subtasks.get(i);
                        if(!subtask.getStart_date().equals("")){
                            DateTime nSubStartDate = new DateTime(subtask.getStart_date());
                            if (min < 0)
                            	nSubStartDate = nSubStartDate.minus(0, 0, 0, 0, -min, 0, 0, DateTime.DayOverflow.Spillover);
                            else
                            	nSubStartDate = nSubStartDate.plus(0, 0, 0, 0, min, 0, 0, DateTime.DayOverflow.Spillover);
                            subtask.setStart_date(nSubStartDate.format("YYYY-MM-DD hh:mm:ss"));
                        }
                        if(!subtask.getEnd_date().equals("")){
                            DateTime nSubEndDate = new DateTime(subtask.getEnd_date());
                            if (min < 0)
                            	nSubEndDate = nSubEndDate.minus(0, 0, 0, 0, -min, 0, 0, DateTime.DayOverflow.Spillover);
                            else
                            	nSubEndDate = nSubEndDate.plus(0, 0, 0, 0, min, 0, 0, DateTime.DayOverflow.Spillover);
                           
                            subtask.setEnd_date(nSubEndDate.format("YYYY-MM-DD hh:mm:ss"));
                        }
                    }
                }
            }
    	}
    }

    // 任务若无改动则直接返回，否则弹出确认对话框
    private boolean confirmDiscard(){
        // Returns true, so the caller finishes, only when both editors are blank after trimming
        // and there are no image resources, no files and no subtasks. Owners, followers, dates and
        // level do not count as edits. In every other case it shows a confirmation dialog and
        // returns false.
        if(contentEdit.getText().toString().trim().equals("") && contentRichEdit.getText().toString().trim().equals("") 
        		&& (resources == null || resources.isEmpty()) && (files == null || files.isEmpty()) && (subtasks == null || subtasks.isEmpty())){
            return true;
        }else{
        	AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(CreateTaskActvityNew.this, "确定放弃已编辑的内容?");
        	alertBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// Confirming discards the draft by finishing directly, since confirmDiscard
        			// has already returned false to its caller.
        			finish();
        		}
        	});
        	
        	alertBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	});
        	AlertDialog alert = alertBuilder.create();
        	alert.show();
            return false;
        }
    }

    @Override
    public void refreshPage(boolean stayUnChanged) {
        // Redraws from the fields and brings the keyboard back to the content editor.
        refreshAll();
        UiUtils.showKeyboard(this, contentEdit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so this redraw picks up whatever a child screen
        // changed.
        refreshAll();
        bottomController.resume();

    }

    @Override
    public void onPause(){
        super.onPause();
        bottomController.pause();
    }

    /**
     * 最初初始化控件
     */
    private void initViews() {

    	// The content editors sit in a list header and the attachment and date rows in a list
    	// footer, with the subtasks as rows between them. The header and footer are added before
    	// setAdapter, as older ListView versions require.
    	bottomFlagView = findViewById(R.id.create_job_bottom_flag);
    	bottomRoot = (LinearLayout)findViewById(R.id.create_job_bottom_root);
    	subTaskList = (ListView)findViewById(R.id.create_job_sub_list);
    	keyboardLayout = (KeyboardLayout)findViewById(R.id.create_job_root);
    	
    	View listHeaderView = getLayoutInflater().inflate(R.layout.head_create_job, null);
    	View listFooterView = getLayoutInflater().inflate(R.layout.foot_create_job, null);
    	subTaskList.addHeaderView(listHeaderView);
    	subTaskList.addFooterView(listFooterView);
    	
        topDivider = (LineView)listHeaderView.findViewById(R.id.create_job_top_divider);
    	
    	chooseProjectRoot = (LinearLayout)listHeaderView.findViewById(R.id.chose_project_root);
    	chooseProjectRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The local variable hides the field. In the another_user_id context an empty
				// group id is passed, so the chooser is not tied to the p2p group.
				String fromGroupId = CreateTaskActvityNew.this.fromGroupId;
				if(getOwnerType().equals("another_user_id")){
					fromGroupId = "";
				}
    			
    			ActivityNavigator.openGroupProjectChooser(CreateTaskActvityNew.this, 8, fromGroupId, "", "", visible, "", "", "", "", "", "", "", projectId, owners, currentUser.getId());
			}
		});
    	projectNameText = (TextView)listHeaderView.findViewById(R.id.project_name);
    	
    	subTaskAdapter = new SubtaskAdapter();
    	subTaskList.setAdapter(subTaskAdapter);
    	
        // The hint image is shown whenever this runs. The owner avatars show only when there is at
        // least one owner.
        final Runnable updateHeaderVisibility = new Runnable() {
            
            @Override
            public void run() {
                addOwnerHintImage.setVisibility(View.VISIBLE);
                if(owners == null || owners.size() == 0){
                	peopleScroll.setVisibility(View.GONE);
                }else{
                	peopleScroll.setVisibility(View.VISIBLE);
                }
            }
        };
        
        moreSettingButton = (TextView)findViewById(R.id.create_job_more_setting);
    	moreSettingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreSettings();
			}
		});
        
        // On keyboard show, the header update is delayed by 100 ms and the more settings popup is
        // dismissed. On hide, the pending update is cancelled, the avatars are hidden at once and
        // again after 100 ms, and the hint becomes invisible.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onStateChanged(int state) {
				// -2: 软键盘弹出, -3: 软键盘收起
				if(state == -2){
	                peopleScroll.postDelayed(updateHeaderVisibility, 100);
	                
	                
	                if(moreSettingPopup != null && moreSettingPopup.isShowing()){
						moreSettingPopup.dismiss();
					}
				}else if (state == -3) {
					
					keyboardLayout.postDelayed(new Runnable() {
						
						@Override
						public void run() {

							peopleScroll.setVisibility(View.GONE);
					        
						}
					}, 100);

					// Cancels a header update still pending from a keyboard show, so it cannot
					// bring the avatars back after the hide.
					peopleScroll.removeCallbacks(updateHeaderVisibility);
					peopleScroll.setVisibility(View.GONE);
					addOwnerHintImage.setVisibility(View.INVISIBLE);
				}
				
			}
		});

        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
            	// confirmDiscard returns false while its dialog is open, so the screen closes only
            	// when nothing was entered.
            	if (confirmDiscard()) {
            		finish();
            	}
            }
        });
        
        TextView leftTextView = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftTextView.setText("");
        TextView rightTextView = (TextView)findViewById(R.id.groups_titlebar_right_text);
        rightTextView.setText("");
        
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// An end date past the project's end date does not block creation. showLateDialog
            	// lets the user go ahead anyway.
            	if (isEndDateValid()){
            		createTask();
            	}else{
            		showLateDialog();
            	}
            }
        });
        
        addOwnerHintImage = (ImageView)findViewById(R.id.create_job_add_owner_hint_img);
        addOwnerHintImage.setVisibility(View.INVISIBLE);
        addOwnerNumText = (TextView)findViewById(R.id.create_job_add_owner_num);
        peopleRoot = (LinearLayout)findViewById(R.id.create_job_people_root);
        peopleScroll = (HorizontalScrollView)findViewById(R.id.create_job_people_scroll);
        // Starts invisible, and refreshOwnerViews and the keyboard listener decide when it
        // appears.
        peopleScroll.setVisibility(View.INVISIBLE);
        
        filesRoot = (LinearLayout)listFooterView.findViewById(R.id.create_job_files_root);
        this.contentEdit = (EditText)listHeaderView.findViewById(R.id.create_job_content);
        this.contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is run through DateParser. A non-empty result becomes startDate, and
				// endDate is set one hour later: a parsed 14:00 start gives a 15:00 end.
				String contentStr = s.toString();
				
				String newDate = DateParser.parseTime(CreateTaskActvityNew.this, contentStr);
				if(!newDate.equals("")){
					startDate = newDate;
					DateTime nStartDate = new DateTime(newDate);
					
					
					DateTime oneHourLaterDate = nStartDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
					endDate = oneHourLaterDate.format("YYYY-MM-DD hh:mm:ss");
					updateDateText();
				}
				
				// A trailing newline is removed and focus moves to the rich editor, so Enter acts
				// as field navigation. The setText call fires this watcher again with text that no
				// longer ends in a newline, so it does not loop.
				if(contentStr.endsWith("\n")){
	    			
					contentEdit.setText(contentStr.substring(0, contentStr.length() -1));
	    			
	    			UiUtils.showKeyboard(CreateTaskActvityNew.this, contentRichEdit);
	    		}
			}
		});
        this.contentRichEdit = (EditText)listHeaderView.findViewById(R.id.create_job_content_rich);
        this.contentRichEdit.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete in an empty rich editor moves focus back to the end of the content editor
                // and consumes the key. Otherwise the key is left to default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL){
                    if(contentRichEdit.getText().toString().equals("")){
                        UiUtils.showKeyboard(CreateTaskActvityNew.this, contentEdit);
                        contentEdit.setSelection(contentEdit.getText().toString().length());
                        return true;
                    }
                    
                }
                return false;
            }
        });
        this.attachmentScroll = (HorizontalScrollView)listFooterView.findViewById(R.id.create_job_h_scrollview);
        this.attachmentScroll.setVisibility(View.GONE);
        this.attachmentRoot = (LinearLayout)listFooterView.findViewById(R.id.create_job_attachment);
        this.endDateButton = (LinearLayout)findViewById(R.id.create_job_end_date_btn);
        this.endDateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityNavigator.openDateSetting(CreateTaskActvityNew.this, "",
                        endDate, startDate, scheduleDuration, noticeSet, "", true, true, false);
            }
        });
        this.addOwnerButton = (LinearLayout)findViewById(R.id.create_job_add_owner_btn);
        // Which selector opens depends on the context. A customer opens its member selector with
        // the current owner ids, a cross-department project opens its member selector with the
        // project's job owners, and anything else opens the group member selector, with an empty
        // group id for p2p.
        this.addOwnerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                    
            		if (getOwnerType().equals("customer_id")) {
						ArrayList<String> ownerUserIds = new ArrayList<String>();
						for (GroupUser groupUser : owners) {
							ownerUserIds.add(groupUser.getUser_id());
						}
    	    			ActivityNavigator.openCustomerMemberSelector(CreateTaskActvityNew.this, 2, customerId, ownerUserIds);
            		}
            		else if(CreateTaskActvityNew.this.isCrossDepProject()){
            			// isCrossDepProject has already confirmed that the project is in the
            			// cache, so project is not null here.
            			ProjectItemContent project = DataService.getInstance().getProject(projectId);
						ArrayList<String> ownerUserIds = new ArrayList<String>();
						for (GroupUser groupUser : owners) {
							ownerUserIds.add(groupUser.getUser_id());
						}
	                    ActivityNavigator.openProjectMemberSelector(CreateTaskActvityNew.this, 5, project.getJobOwners(), ownerUserIds);
            		}
            		else{
            			String fromGroupId = CreateTaskActvityNew.this.fromGroupId;
        				if(getOwnerType().equals("another_user_id")){
        					fromGroupId = "";
        				}
    	    			
            			ActivityNavigator.openMemberSelector(CreateTaskActvityNew.this, 5, fromGroupId, "", "", visible, "", "", "", "", "", "", "", "", owners);
            		}
            		
            }
        });
        
        this.subTaskButton = (LinearLayout)findViewById(R.id.create_job_sub_task_btn);
        this.subTaskButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	openSubtaskEditor();
            }
        });
        // endDateIcon is declared further down but must be set here, because updateDateText
        // changes its visibility.
        this.endDateIcon = (ImageView)findViewById(R.id.create_job_end_date_icon);
        this.endDateText = (TextView)findViewById(R.id.create_job_end_date);
        this.repeatImage = (ImageView)findViewById(R.id.create_job_repeat_img);
        this.repeatText = (TextView)findViewById(R.id.create_job_repeat_text);
        
        LinearLayout endDateRoot = (LinearLayout)listFooterView.findViewById(R.id.create_job_end_date_root);
        endDateRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                ActivityNavigator.openDateSetting(CreateTaskActvityNew.this, "",
                        endDate, startDate, scheduleDuration, noticeSet, "", true, true, false);
			}
		});
        
        LinearLayout repeatRoot = (LinearLayout)listFooterView.findViewById(R.id.create_job_repeat_root);
        repeatRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateTaskActvityNew.this.openRepeatSetting();
			}
		});

    }
    
    private View taskVisibleRoot;
    /**
     * Returns false only when the chosen project has a non-empty end date and the task's end is
     * empty or later than it. Without a project, or when the project has no end, it returns true.
     * A parse error is printed and leaves the result true.
     */
    private boolean isEndDateValid() {
    	boolean result = true;
    	if(!this.projectId.equals("")){
	    	ProjectItemContent projectItem = DataService.getInstance().getProject(this.projectId);
	    	if(projectItem != null && !projectItem.getDate_end().equals("")){
	    		if(endDate.equals("")){
	    			result = false;
	    		}else{
	    			try{
		    			DateTime endDateTime = new DateTime(endDate);
		    			DateTime projectEndTime = new DateTime(projectItem.getDate_end());
		    			if(endDateTime.gt(projectEndTime)){
		    				result = false;
		    			}
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
	    		}
	    	}
    	}
		return result;
	}
    
	/**
	 * Confirming creates the task despite the later end date. Cancelling leaves the draft open for
	 * editing.
	 */
	private void showLateDialog() {
    	AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(CreateTaskActvityNew.this, "");
    	alertBuilder.setMessage("任务截止时间晚于项目截止时间,是否确定创建任务?");
    	alertBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			createTask();
    		}
    	});
    	
    	alertBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	AlertDialog alert = alertBuilder.create();
    	alert.show();
		
	}

	private String stripGreaterThan(String src) {
		String ret = src;
		if (src != null) {
			ret = ret.replace("", ">");
			ret = ret.replace("\r", "");
		}
		return ret;
	}

	/**
	 * Removes CRLF pairs first and then lone LF and CR characters, so "a\r\nb" becomes "ab". A
	 * null input is returned as is.
	 */
	private String stripNewlines(String src) {
		String ret = src;
		if (src != null) {
			ret = ret.replace("\r\n", "");
			ret = ret.replace("\n", "");
			ret = ret.replace("\r", "");
		}
		return ret;
	}

    private void createTask(){
    	// Files alone do not satisfy this check. The content text must be non-blank or at least
    	// one image resource must be present.
    	if(this.contentEdit.getText().toString().trim().equals("") && (resources == null || resources.isEmpty())){
    	    UiUtils.showToast("任务内容不能为空", 10);
    	}  
    	else if(!this.cycleType.equals("") && this.endDate.equals("")){
    	    UiUtils.showToast("循环任务不能无期限", 10);
    	}    
    	else {
    	    // The editors are read into the fields only here, because buildJobDetail reads the
    	    // fields rather than the views.
    	    this.content = this.contentEdit.getText().toString();
    	    this.contentRich = this.contentRichEdit.getText().toString();
    	   
    	    
			hideKeyboard();
    	    ArrayList<FileContent> newFiles = new ArrayList<FileContent>();
    	    for (int i = 0; i < resources.size(); i++){
    	    	newFiles.add(new FileContent(resources.get(i), resourceLengths.get(i)));
    	    }
    	    newFiles.addAll(this.files);
    	    
    	    ArrayList<String> ownerIds = new ArrayList<String>();
    	    ArrayList<String> followerIds = new ArrayList<String>();
    	    for(GroupUser o: owners){
    	        ownerIds.add(o.getUser_id());
    	    }
    	    for(GroupUser f: followers){
    	        followerIds.add(f.getUser_id());
    	    }
    	    
    	    // Sends online only when the network is up and the screen was not opened from home.
    	    // Otherwise the draft is saved offline and the screen closes.
    	    if(UiUtils.isNetworkAvailable(this) && !this.fromHome){
    	        final ProgressDialog progress = DialogUtils.createProgressDialog(this, "");
    	        // The dialog cannot be cancelled, so the user cannot back out while the request
    	        // runs.
    	        progress.setCancelable(false);
    	        JobDetailContent copy = buildJobDetail("");
    	        
    	        JobCreateTask task = new JobCreateTask(copy, getOwnerType(), 
					new JobCreateTask.JobCreateCallback() {
					
					@Override
					public void onStart() {
						if(progress != null)
							progress.show();
					}
					
					@Override
					public void onFinish() {
						if(progress != null)
							progress.cancel();
					}
					
					@Override
					public void onSuccess(JobItemContent result) {
						// The job detail is saved again under the server's id, the job is added to
						// the cache, and the context ids are recorded in static fields before the
						// result is returned with code 6.
						JobActionHelper.saveJobDetail(buildJobDetail(result.getId()));
						DataService.getInstance().addJob(result);
						
						AppConstants.sCreatedGroupId = fromGroupId;
						AppConstants.sCreatedProjectId = projectId;
						AppConstants.sCreatedCustomerId = customerId;
						
						
						Intent intent = new Intent();
						intent.putExtra("INTENT_JOB_LIST_KEY", (Parcelable) result);
						intent.putExtra("INTENT_GROUP_ID_KEY", fromGroupId);
						intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
						intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
						setResult(6, intent);
						UiUtils.onJobCreated(result.getId());
						
						IKanApplication.finishActivityDelayed(CreateTaskActvityNew.this);
						
						EventTracker.onEvent(CreateTaskActvityNew.this, "CREATE_TASK");
						
					}
					
					@Override
					public void onFailure() {
						// On failure only a toast is shown, so the activity stays open and
						// createTask can be run again.
						UiUtils.showToast("", 10);
					}
				}
				, false);
        		task.execute();
    	    }
    	    else{
    	        finishWithResult();
    	        // Closing with a delay instead of finishing at once.
    	        IKanApplication.finishActivityDelayed(CreateTaskActvityNew.this);
    	    }
    	}
    }
    
    private PopupWindow moreSettingPopup = null;
    /**
     * The popup is built once and reused. Later calls only show it again, but getPopupOffset still
     * runs each time to update the visibility row and the offset.
     */
    private void showMoreSettings(){
    	
    	moreSettingButton.setSelected(true);
    	
    	if(moreSettingPopup == null){
	    	View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_more_setting_popup, null, false);
	        
			moreSettingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Focusable and outside-touchable with a background drawable, so touches outside the
			// popup dismiss it.
			moreSettingPopup.setFocusable(true);
            moreSettingPopup.setOutsideTouchable(true);
			moreSettingPopup.setBackgroundDrawable(new BitmapDrawable());
			
	        
	        final ImageView levelImage = (ImageView)popupView.findViewById(R.id.create_job_level_image);
	        final ImageView visibleImage = (ImageView)popupView.findViewById(R.id.task_visible_img);
	        taskVisibleRoot = popupView.findViewById(R.id.task_visible_root);
	        
	        updateLevelIcon(levelImage);
	        
	        
	        popupView.findViewById(R.id.create_job_level_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CreateTaskActvityNew.this.showLevelDialog(levelImage);
				}
			});
	        popupView.findViewById(R.id.create_job_file_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CreateTaskActvityNew.this.showAttachmentMenu();
				}
			});
	        
	        popupView.findViewById(R.id.create_job_voice_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CreateTaskActvityNew.this.showVoiceInput();
				}
			});
	        
	        popupView.findViewById(R.id.create_job_repeat_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CreateTaskActvityNew.this.openRepeatSetting();
				}
			});
	        
	        popupView.findViewById(R.id.create_job_follows_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (getOwnerType().equals("customer_id")) {
                        ArrayList<String> followeUserIds = new ArrayList<String>();
                        for (GroupUser groupUser : followers) {
                            followeUserIds.add(groupUser.getUser_id());
                        }
                        ActivityNavigator.openCustomerMemberSelector(
                                CreateTaskActvityNew.this,
                                3,
                                customerId,
                                followeUserIds);
                    } else {
                    	String fromGroupId = CreateTaskActvityNew.this.fromGroupId;
        				if(getOwnerType().equals("another_user_id")){
        					fromGroupId = "";
        				}
                        ActivityNavigator.openMemberSelector(CreateTaskActvityNew.this, 11, fromGroupId, "", "", visible, "", "", "", "", "", "", "", "", followers);
                    }
				}
			});
	        
	        // Tapping flips the visible setting and redraws its icon through updateVisibilityIcon.
	        visibleImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(visible.equals("group_all")){
						visible = "";
					}else{
						visible = "";
					}
					updateVisibilityIcon(visibleImage);
				}
			});
	        
	        // Clears the selected state that was set when the popup opened.
	        moreSettingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					moreSettingButton.setSelected(false);
				}
			});
	    	
	        View flagView = popupView.findViewById(R.id.dialog_more_setting_flag);
	        
	        // Lines the popup's pointer up with the middle of the more settings button. With a
	        // screen width of 1080 and a button 200 wide, buttonLeft = 1080 - 100 = 980, and the
	        // pointer's left margin is 980 less 8dp converted to pixels.
	        int buttonLeft = UiUtils.getScreenWidth(this, 0) - (moreSettingButton.getWidth()/2);
	        LinearLayout.LayoutParams flagParam = (LinearLayout.LayoutParams) flagView.getLayoutParams();
	        flagParam.leftMargin = buttonLeft - UiUtils.dpToPx(8.0F);
	        flagView.setLayoutParams(flagParam);
	        
	        updateVisibilityIcon(visibleImage);
    	}
    	// A negative y offset raises the popup above the anchor by getPopupOffset dp.
    	moreSettingPopup.showAsDropDown(bottomFlagView, 0, -UiUtils.dpToPx((float) getPopupOffset()));
    }

	/**
	 * Has a side effect: it shows or hides the visibility row as well as returning the height, 90
	 * with the row and 49 without. It reads taskVisibleRoot, so it may only run once the popup has
	 * been built.
	 */
	private int getPopupOffset() {
		int result = 0;
		
		if(isCrossDepProject()){
			result = 90;
			taskVisibleRoot.setVisibility(View.VISIBLE);
		}else{
			if(this.fromGroupId.equals("")){
				result = 49;
				taskVisibleRoot.setVisibility(View.GONE);
			}else{
				taskVisibleRoot.setVisibility(View.VISIBLE);
				result = 90;
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * The group_all value picks the disabled-button image, and any other value picks the enabled
	 * one.
	 */
	private void updateVisibilityIcon(final ImageView visibleImage) {
		if(visible.equals("group_all")){
			visibleImage.setImageResource(R.drawable.android_button_disable);
		}else{
			visibleImage.setImageResource(R.drawable.android_button_enable);
		}
		
	}
	
	/**
	 * 得到当前的组织类型
	 * 
	 * @return
	 */
	public String getOwnerType() {
		// A customer takes precedence over a group. With a group, a prefix test on the id
		// separates another_user_id from from_group_id. With neither, the result is empty.
		if (customerId != null && !customerId.equals("")) {
			return "customer_id";
		} else if (fromGroupId != null && !fromGroupId.equals("")) {
			if (fromGroupId.startsWith("")) {
				return "another_user_id";
			}
			return "from_group_id";
		}

		return "";
	}

    /**
     * 判断当前项目是否为跨部门项目
     * @return
     */
    private boolean isCrossDepProject(){
        // True only when there is no group, a project is set, the cache has it, and its
        // is_crossdep value is "true".
        boolean result = false;
        if(this.fromGroupId.equals("") && !this.projectId.equals("")){
        	ProjectItemContent project = DataService.getInstance().getProject(this.projectId);
            if(project != null && project.getIs_crossdep().equals("true"))
                result = true;
        }
        
        return result;
    }
    
    /**
     * True only without a group and with a cached project that checkIsPrivateProject reports as
     * private.
     */
    private boolean isPrivateProject(){
        boolean result = false;
        if(this.fromGroupId.equals("") && !this.projectId.equals("")){
        	ProjectItemContent project = DataService.getInstance().getProject(this.projectId);
            if(project != null && project.checkIsPrivateProject())
                result = true;
        }
        
        return result;
    }
    
    /**
     * Builds a fresh job from the fields. The id is empty for the network request, the server id
     * after success, or an offline id from finishWithResult. Only one context is written: the
     * group, the customer or the p2p user, depending on getOwnerType. Each subtask is changed in
     * place to take on the job's customer, group, project and visibility.
     */
    private JobDetailContent buildJobDetail(String id){
    	JobDetailContent job = new JobDetailContent();
        job.setAvatar(currentUser.getAvatar());
        job.setContent(this.content);
        job.setContent_rich(stripNewlines(this.contentRich));
        job.setCreated("");
        job.setCycle_type(this.cycleType);
        job.setCycle_end(this.cycleEnd);
        job.setEnd_date(this.endDate);
        job.setStart_date(this.startDate);
        job.setSchedule_duration(this.scheduleDuration);
        job.setEnd_minutes("");
        job.setFeeds(null);
        job.setProject_id(this.projectId);
        if(workPlanId != null){
        	job.setWorkplan_id(workPlanId);
        }
        if(getOwnerType().equals("from_group_id")){
        	job.setFrom_group_id(this.fromGroupId);
        	job.setFrom_group_name("");
        }else if(getOwnerType().equals("customer_id")){
        	job.setCustomer_id(this.customerId);
        }else{
        	job.setP2p_another_uid(getAnotherUid());
        }
        job.setVisible(this.visible);
        // A job with no group id is forced to owner_only visibility, unless it belongs to a
        // cross-department project.
        if(job.getFrom_group_id().equals("")){
        	if(job.getProject_id().equals("")){
        		job.setVisible("owner_only");
        	}
        	else{
        		if(!isCrossDepProject()){
        			job.setVisible("owner_only");
        		}
        	}
        }
        job.setId(id);
        // is_cycle follows the cycle type: an empty type gives "0" and any other type gives "1".
        if(this.cycleType.equals(""))
            job.setIs_cycle("0");
        else
            job.setIs_cycle("1");
        job.setLevel(this.level);
        job.setModified("");
        job.setNickname(currentUser.getNickname());
        job.setOwners(this.owners);
        job.setNotice_set(this.noticeSet);
        job.setProject_id(this.projectId);
        job.setProject_title("");
        job.setStatu("2-normal");
        job.setUser_id(currentUser.getId());
        ArrayList<String> follerArray = new ArrayList<String>();
        for (GroupUser groupUser : followers) {
            follerArray.add(groupUser.getUser_id());
        }
        job.setFollowers(follerArray);
        
        // Non-image files are turned into GroupFileContent entries of type "files". Image
        // resources are stored separately with their lengths.
        ArrayList<GroupFileContent> newFiles = new ArrayList<GroupFileContent>();
        for (int i = 0; i < files.size(); i++){
            GroupFileContent newFile = new GroupFileContent();
            newFile.setFile_url(files.get(i).getPath());
            newFile.setTitle(files.get(i).getTitle());
            newFile.setType("files");
            newFiles.add(newFile);
        }
        job.setResource(resources);
        job.setResource_length(resourceLengths);
        job.setFiles(newFiles);
        for(JobDetailContent subtask: subtasks){
        	subtask.setCustomer_id(job.getCustomer_id());
        	subtask.setFrom_group_id(job.getFrom_group_id());
	        subtask.setProject_id(job.getProject_id());
	        subtask.setVisible(job.getVisible());
        }
        job.setSubtasks(subtasks);
        return job;
    }
    
    public String getAnotherUid() {
        return this.fromGroupId.replaceFirst("", "");
    }
    
    private void finishWithResult(){
        // The offline id is "offline" followed by the millisecond clock, which keeps successive
        // offline drafts distinct.
        JobActionHelper.saveOfflineJob(this, buildJobDetail("offline" + System.currentTimeMillis()));
	       
	    // The offline-added flag is raised only when the screen was not opened from home.
	    if(!fromHome){
	        AppConstants.sOfflineJobAdded = true;
	    }
	        
	    Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", fromGroupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        // Uses the same result code and context extras as the online path, but without the created
        // job parcel.
        setResult(6, intent);
        
        AppConstants.sCreatedGroupId = fromGroupId;
		AppConstants.sCreatedProjectId = projectId;
		AppConstants.sCreatedCustomerId = customerId;  
    }

	private ImageView endDateIcon;

    /**
     * 更新任务等级
     */
    private void updateLevelIcon(ImageView levelImage) {
        // Unknown levels, including the default "1-normal", get the lowest importance icon.
        if (level.equals("3-very_important"))
        	levelImage.setImageResource(R.drawable.icon_newtask_veryveryimportant);
        else if (level.equals("2-important"))
        	levelImage.setImageResource(R.drawable.icon_newtask_veryimportant);
        else
        	levelImage.setImageResource(R.drawable.icon_newtask_important);
    }

    /**
     * 更新重复状态
     */
    private void updateRepeatView() {
        // An empty cycle type hides both the repeat label and the image. Any other type shows them
        // with a label chosen by type.
        if (cycleType.equals("")) {
            this.repeatText.setText("");
            this.repeatImage.setImageResource(R.drawable.group_task_no_repeat);
            repeatText.setVisibility(View.GONE);
            repeatImage.setVisibility(View.GONE);
        } else {
            repeatImage.setImageResource(R.drawable.group_task_repeat);
            if (cycleType.equals("every_day"))
                this.repeatText.setText("");
            else if (cycleType.equals("every_workday"))
                this.repeatText.setText("");
            else if (cycleType.equals("")) 
                this.repeatText.setText("");
            else if (this.cycleType.equals("every_month"))
                this.repeatText.setText("");
            else if (this.cycleType.equals("every_year"))
                this.repeatText.setText("");
            
            repeatText.setVisibility(View.VISIBLE);
            repeatImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label comes from the first of these that applies: the customer name, the project title,
     * the text for contexts other than a group, or the group's name. When the customer or project
     * is missing from the cache, the previous text stays.
     */
    private void updateProjectName(){
    	if(!customerId.equals("")){
    		CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
    		if(customer != null){
    			this.projectNameText.setText(""+customer.getName());
    		}
    	}else if(!projectId.equals("")){
            ProjectItemContent project = DataService.getInstance().getProject(this.projectId);
            if(project != null)
                this.projectNameText.setText(""+project.getTitle());
        } else if (!getOwnerType().equals("from_group_id")) {
            this.projectNameText.setText("");
        } else {
            GroupInfo groupItem = DataService.getInstance().getGroupInfo(this.fromGroupId);
            if(groupItem == null)
            	this.projectNameText.setText("");
            else
            	this.projectNameText.setText(""+groupItem.getGroup_name());
        } 
    }
    
    /**
     * Handles four cases. With no dates the row is hidden, with only an end or only a start one
     * formatted date is shown, and with both it shows "start - end".
     */
    private void updateDateText(){
    	this.endDateText.setVisibility(View.VISIBLE);
    	this.endDateIcon.setVisibility(View.VISIBLE);
    	if (endDate.equals("") && startDate.equals("")){
            endDateText.setVisibility(View.GONE);
            endDateIcon.setVisibility(View.GONE);
    	}
        else if (!endDate.equals("") && startDate.equals(""))
            endDateText.setText( ""
                    + UiUtils.formatDisplayDate(endDate));
        else if (endDate.equals("") && !startDate.equals(""))
            endDateText.setText( UiUtils.formatDisplayDate(startDate)
                    + "");
        else
            endDateText.setText( UiUtils.formatDisplayDate(startDate) + " - "
                    + UiUtils.formatDisplayDate(endDate)); 
    }

    /**
     * The current level maps to the dialog index 0, 1 or 2, with 2 for normal. A choice of 3
     * leaves the level unchanged. Otherwise 0 selects very important, 1 selects important, and any
     * other index, such as 2, resets to "1-normal".
     */
    public void showLevelDialog(final ImageView levelImage) {
        int init = 2;
        if(level.equals("3-very_important"))
            init = 0;
        else if(level.equals("2-important"))
            init = 1;
        FlagSelectDialog dialog = new FlagSelectDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != 3) {
                    level = "1-normal";
                    if (which == 0) {
                        level = "3-very_important";
                    } else if (which == 1)
                        level = "2-important";
                    updateLevelIcon(levelImage);
                }

            }

        });
        dialog.select(init);
    }

    public void openRepeatSetting() {
        // A repeat needs an end date, so the cycle screen opens only once one is set.
        if (endDate.equals("")) {
            UiUtils.showToast("无期限任务不能设置循环", 10);
            return ;
        } else {
            ActivityNavigator.openCycleSetting(this, "", cycleType, cycleEnd);
        }
    }
    
    /**
     * 刷新附件
     */
    private void refreshAttachments(){
    	
        // content and contentRich act as pending values. They are written into the editors once
        // and then emptied, so later refreshes do not overwrite what the user typed.
        if(content != null && !content.equals("")){
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
            content = "";
        }
        if(contentRich != null && !contentRich.equals("")){
            contentRichEdit.setText(contentRich);
            contentRich = "";
        }
        
        // Rebuilds the attachment views from scratch, with image resources first and then files,
        // so the display matches the lists after any add or remove.
        attachmentManager.clear();
       
        ArrayList<Object> allFiles = new ArrayList<Object>();
        if(resources != null)
        allFiles.addAll(resources);
        if(files != null){
           allFiles.addAll(files);
        }
        attachmentManager.showItems(allFiles);
       
    }

    /**
     * 刷新所有信息
     */
    private void refreshAll() {
    	// Redraws every part of the screen from the current fields.
    	refreshAttachments();
    	refreshOwnerViews();
    	updateProjectName();
    	updateDateText();
    	updateRepeatView();
    	refreshSubtasks();
    }

    /**
     * 加入图片
     * 
     * @param imgs
     */
    public void addPhotos(List<String> imgs) {
    	
        // Each path is stored with its computed length at the same index, which keeps resources
        // and resourceLengths aligned.
        for (String s : imgs) {
            this.resources.add(s);
            this.resourceLengths.add(UiUtils.getResourceLength(s)+"");
        }
        
        refreshAttachments();
    }

    /**
     * 处理各页面返回的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // The branches are checked in order and the first match wins. Result codes 2, 3 and 48 are
        // matched without looking at the request code, and the other branches also need RESULT_OK
        // with a specific request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) { // this is the code for updating end datetime
            String oldStartDate = startDate;  
            endDate = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
            noticeSet = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
            startDate = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
            scheduleDuration = data.getStringExtra("INTENT_JOB_LAST_TIME_KEY");
            
            Log.v("mStartDate",startDate);
            Log.v("mOldDate",oldStartDate);
            
            // Applies only to copies whose start date actually changed. The change is converted to
            // whole minutes and applied to the subtasks: moving from 09:00 to 10:30 gives
            // 5,400,000 ms, then 5400 s, then dif = 90. The integer division truncates, so a
            // 90-second change gives 1.
            if(oldStartDate != null && !oldStartDate.equals("") && startDate != null && !startDate.equals("") && !oldStartDate.equals(startDate) && this.isCopy){
		    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		        
		    	DateTime newStartDate = new DateTime(this.startDate);
		    	DateTime orgStartDate = new DateTime(oldStartDate);
		    	
		    	long time = newStartDate.getMilliseconds(TimeZone.getDefault());
		    	long otime = orgStartDate.getMilliseconds(TimeZone.getDefault());
		    	
		    	// 开始时间的变化量(分钟)
		    	int dif = (int) ((time - otime) * 0.001) / 60;
		    	shiftSubtaskDates(dif, false);
            }
           
            
            updateDateText();
        } else if(resultCode == 3){ // this is resultcode for updating task owners
            // Owners are replaced only when the extra is present. The visible value is taken only
            // when it is non-empty.
            ArrayList<GroupUser> tmpOwners = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
            if(tmpOwners != null){
            	owners = tmpOwners;
            	refreshOwnerViews();
            }
            
            this.jobId = data.getStringExtra("INTENT_JOB_ID_KEY");
            String visi = data.getStringExtra("INTENT_JOB_VISIBLE_KEY");
            if(visi != null && !visi.equals(""))
                this.visible = visi;
        } else if(resultCode == 48){ // this is resultcode for updating task followers
            ArrayList<GroupUser> tmpFollowers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            if(tmpFollowers != null){
                followers = tmpFollowers;
            }
            
            
        } else if(requestCode == 8 && resultCode == Activity.RESULT_OK){
            // processCapturedPhoto works on the path chosen in takePhoto. An empty or null result
            // adds nothing.
            String photoPathLocal = UiUtils.processCapturedPhoto(photoPath);
            if(photoPathLocal != null && !photoPathLocal.equals("")){
                ArrayList<String> newPhotos = new ArrayList<String>();
                newPhotos.add(photoPathLocal);
                addPhotos(newPhotos);
            }
        } else if(requestCode == 11 && resultCode == Activity.RESULT_OK){
        	
        	Bundle bundle = data.getExtras();
			List<String> photosList = (List<String>) bundle
					.getSerializable("key_photos");
            
            addPhotos(photosList);
        } else if(requestCode == 31 && resultCode == Activity.RESULT_OK){
        	String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
        	String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
        	
            if(filePath != null && !filePath.equals("")){
            	
            	// Images go into the resource lists. Other files are stored with length "0", the
            	// type "files" and the chosen name as the title.
            	boolean isPhoto = UiUtils.isImageFile(filePath);
            	if (isPhoto){
                    ArrayList<String> newPhotos = new ArrayList<String>();
                    newPhotos.add(filePath);
                    addPhotos(newPhotos);
            	}else{
                	FileContent file = new FileContent(filePath, "0");
                	file.setType("files");
					file.setTitle(fileName);
                	files.add(file);
                	refreshAttachments();
            	}
    		}
        } 
        else if(resultCode == Activity.RESULT_OK && requestCode == 33){
            // Choosing a project clears the customer. Subtask project ids are not updated here,
            // but buildJobDetail overwrites them when the job is built.
            ProjectItemContent selectedProject = (ProjectItemContent) data.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
            projectId = selectedProject.getId();
            customerId = "";
            updateProjectName();
            filterOwners();
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 36){
            String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            // setGroup clears projectId, so setProject has to come after it for the chosen project
            // to survive.
            setGroup(groupId);
            String projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
            setProject(projectId);
            filterOwners();
        } 
        else if(requestCode == 44 && resultCode == Activity.RESULT_OK){
            String projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
            setProject(projectId);
            filterOwners();
        }
        else if(requestCode == 49 && resultCode == Activity.RESULT_OK){
            JobDetailContent job = (JobDetailContent) data.getSerializableExtra("INTENT_JOB_JSON_KEY");
            if(job != null){
            	// A subtask found by indexOf is replaced, which happens after an edit from
            	// showSubtaskMenu. A new editingSubtask from openSubtaskEditor is not in the list,
            	// so the result is appended.
            	int foundIndex = subtasks.indexOf(this.editingSubtask);
            	if(foundIndex != -1){
            		subtasks.set(foundIndex, job);
            	}else{
            		subtasks.add(job);
            	}
            }
            this.editingSubtask = null;
            refreshSubtasks();
            
            boolean continueCreate = data.getBooleanExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", false);
            if(continueCreate){
            	// If the editor asks to continue, it reopens at once with a fresh subtask.
            	openSubtaskEditor();
            }
            
        }
        else if(requestCode == 61 && resultCode == Activity.RESULT_OK){
        	String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
        	setCustomer(customerId);
        	filterOwners();
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 75) {
            this.cycleType = data.getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
            this.cycleEnd = data.getStringExtra("INTENT_JOB_CYCLE_END_KEY");
            updateRepeatView();
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 89) {
        	// Each missing extra is handled separately. A missing customer leaves it unchanged, a
        	// missing group clears fromGroupId, and a missing project leaves it unchanged. Because
        	// setGroup clears customerId and projectId, a result carrying both a customer and a
        	// group ends with only the group.
        	String tmpCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
        	String tmpGroupId =  data.getStringExtra("INTENT_GROUP_ID_KEY");
        	String tmpProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
        	if(tmpCustomerId != null){
        		setCustomer(tmpCustomerId);
        	}
        	if(tmpGroupId != null){
        		setGroup(tmpGroupId);
        	}
        	else
        	{
        		this.fromGroupId = "";
        	}
        	if(tmpProjectId != null)
        	{
        		setProject(tmpProjectId);
        	}
            filterOwners();
        }
    }
    
    /**
     * The new subtask starts with the parent's context, project, visibility, dates, duration and
     * owners, and is not repeating. It stays outside subtasks until the editor returns, which is
     * how onActivityResult recognises it as new.
     */
    private void openSubtaskEditor(){
    	this.editingSubtask = new JobDetailContent();
        if(getOwnerType().equals("customer_id")){
            editingSubtask.setCustomer_id(customerId);
        }else if(getOwnerType().equals("from_group_id")){
        	editingSubtask.setFrom_group_id(this.fromGroupId);
        	editingSubtask.setFrom_group_name("");
        }else{
        	editingSubtask.setP2p_another_uid(getAnotherUid());
        }
        editingSubtask.setProject_id(this.projectId);
        editingSubtask.setVisible(this.visible);
        editingSubtask.setCycle_type("");
        editingSubtask.setIs_cycle("");
        editingSubtask.setStart_date(this.startDate);
        editingSubtask.setEnd_date(this.endDate);
        editingSubtask.setSchedule_duration(this.scheduleDuration);
        editingSubtask.setCustomer_id(customerId);
        editingSubtask.setOwners(owners);
        
        hideKeyboard();
        ActivityNavigator.openSubtaskEditor(CreateTaskActvityNew.this, null,
                editingSubtask);
    }
    
    /**
     * Both editors are cleared of the keyboard, since either one may have focus.
     */
    private void hideKeyboard(){
    	UiUtils.hideKeyboard(this, contentEdit);
    	UiUtils.hideKeyboard(this, contentRichEdit);
    }
    
    /**
     * 设置新的项目，同时将子任务的项目更新
     * @param projectId2
     */
    private void setProject(String projectId2) {
        // Switching project drops the customer but keeps fromGroupId. Every subtask gets the new
        // project id.
        this.customerId = "";
        projectId = projectId2;
        if(subtasks != null){
            for(int i = 0;  i < subtasks.size(); i++){
                JobDetailContent subtask = subtasks.get(i);
                subtask.setProject_id(projectId);
            }
        }
        updateProjectName();
    }
    
    /**
     * 设置新的群组，同时更新子任务的群组
     * @param groupId2
     */
    private void setGroup(String groupId2) {
    	// Ignored when the current context is p2p and the new id is empty, so the p2p group is
    	// kept. Otherwise the group is set, project and customer are cleared, and an open popup is
    	// shown again so getPopupOffset can update the visibility row.
    	if(!getOwnerType().equals("another_user_id") || !groupId2.equals("")){
    		fromGroupId = groupId2;
		    if(subtasks != null){
		        for(int i = 0;  i < subtasks.size(); i++){
		            JobDetailContent subtask = subtasks.get(i);
		            subtask.setFrom_group_id(groupId2);
		            subtask.setCustomer_id("");
		        }
		    }
		    projectId = "";
		    customerId = "";
		    if(moreSettingPopup != null && moreSettingPopup.isShowing()){
		    	moreSettingPopup.dismiss();
		    	moreSettingPopup.showAsDropDown(bottomFlagView, 0, -UiUtils.dpToPx((float) getPopupOffset()));
		    }
		    updateProjectName();
    	}
    }

    /**
     * 群组改变时，更新任务负责人
     */
    private void filterOwners() {
        // Keeps only the previous owners who are still valid in the new context: customer
        // managers, project members or owners, or group members. The p2p context always gets just
        // the current user. For example, owners A and B with a new group containing only B leaves
        // [B]. If nobody is left, loadOwners supplies defaults.
        ArrayList<GroupUser> tmpOwners = new ArrayList<GroupUser>();
        tmpOwners.addAll(owners);
        owners.clear();
        
        UserProfile curUser = UserSession.getCurrentUser();
       
        if(getOwnerType().equals("customer_id")){
        	CustomerItemContent customerItem = DataService.getInstance().getCustomer(customerId);
        	if(customerItem != null){
        		for(GroupUser u: tmpOwners){
        			if(customerItem.isCustomerManager(u.getUser_id())){
        				owners.add(u);
        			}
        		}
        	}
        }else if(getOwnerType().equals("another_user_id")){
        	GroupUser user = new GroupUser();
			user.setUser_id(curUser.getId());
			user.setNickname(curUser.getNickname());
			user.setAvatar(curUser.getAvatar());
			owners.add(user);
        }else if(isCrossDepProject()){
        	ProjectItemContent project = DataService.getInstance().getProject(projectId);
	        if(project != null && project.getIs_crossdep().equals("true")){
	        	for(GroupUser u: tmpOwners){
	        		if(project.isMember(u.getUser_id())
	        				|| project.isOwner(u.getUser_id()))
	        			owners.add(u);
	        	}
	        }
        }else{
        	GroupInfo group = DataService.getInstance().getGroupInfo(this.fromGroupId);
        	if (group != null) {
				for (GroupUser tmpOwner : tmpOwners) {
					if (group.getUser(tmpOwner.getUser_id()) != null) {
						owners.add(tmpOwner);
					}
				}
			}
        }
        if (owners.isEmpty())
          loadOwners();
        
        // Every subtask gets a fresh list holding the filtered owners, so later changes to owners
        // do not reach the subtasks through a shared list.
        for(JobDetailContent subJob: subtasks){
        	subJob.setOwners(new ArrayList<GroupUser>());
            subJob.getOwners().addAll(owners);
        }
       
    }

    /**
     * 设置新的客户，同时清空群组、项目及负责人和关注人，并更新子任务
     * @param newCustomerId
     */
    private void setCustomer(String newCustomerId) {
        // A new customer resets the group, the project, the owners and the followers. The
        // filterOwners call that follows then finds no owners and falls through to loadOwners.
        customerId = newCustomerId;
        fromGroupId = "";
        projectId = "";
        followers.clear();
        owners.clear();
        if(subtasks != null){
            for(int i = 0;  i < subtasks.size(); i++){
                JobDetailContent subtask = subtasks.get(i);
                subtask.setFrom_group_id("");
                subtask.setProject_id("");
                subtask.setCustomer_id(newCustomerId);
            }
        }
        if(moreSettingPopup != null && moreSettingPopup.isShowing()){
            moreSettingPopup.dismiss();
            moreSettingPopup.showAsDropDown(bottomFlagView, 0, -UiUtils.dpToPx((float) getPopupOffset()));
        }
        updateProjectName();
    }

    /**
     * 取得群组中当前用户的负责人
     */

    private void loadOwners() {
        // Builds default owners for the current context. A customer gives its managers or owners,
        // and also followers if there are none yet. p2p gives the current user. A cross-department
        // project gives the current user if they belong to it, otherwise the project's owners. A
        // group gives the current user, or its users with role value 2 when the current user is
        // not a member.
        owners.clear();
        UserProfile curUser = UserSession.getCurrentUser();

		if (getOwnerType().equals("customer_id")) {
			if (owners.isEmpty()) {
				owners.addAll(getCustomerOwners());
			}

			if (followers.isEmpty()) {
				followers.addAll(getCustomerFollowers());
			}
        }
        else if(getOwnerType().equals("another_user_id")){
        	GroupUser user = new GroupUser();
            user.setUser_id(curUser.getId());
            owners.add(user);
            user.setNickname(curUser.getNickname());
            user.setAvatar(curUser.getAvatar());
        }else{
        	if(isCrossDepProject()){
	        	ProjectItemContent project = DataService.getInstance().getProject(this.projectId);
	        	if(project != null && project.getIs_crossdep().equals("true")){
	        		if(project != null && (project.isOwner(curUser.getId()) || project.isMember(curUser.getId()))){
	        			GroupUser user = new GroupUser();
	                    user.setUser_id(curUser.getId());
	                    owners.add(user);
	                    user.setNickname(curUser.getNickname());
	                    user.setAvatar(curUser.getAvatar());
	        		}else{
	        		
			        	if(project.getOwner_uids() != null){
			        		for(String uid:project.getOwner_uids()){
			        			GroupUser user = DataService.getInstance().getGroupUser(uid);
			        			if(user != null)
			        				owners.add(user);
			        		}
			        	}
	        		}
	
			        	// Returning here keeps the group defaults below from being added on top of
			        	// the project's owners.
			        	return;
		        	}
	        	}
        	GroupInfo group = DataService.getInstance().getGroupInfo(this.fromGroupId);
        	// A group missing from the cache falls to the else branch, which makes the current
        	// user the owner.
        	if(group != null && group.getUser(curUser.getId()) == null){
        		for (GroupInfoContent.GroupUser user : group.getGroup_users()) {
                    if (user.getUser_role() == 2) {
                        owners.add(user);
                    }
                }
        	}else{
	            GroupUser user = new GroupUser();
	            user.setUser_id(curUser.getId());
	            owners.add(user);
	            user.setNickname(curUser.getNickname());
	            user.setAvatar(curUser.getAvatar());
        	}
        }
    }
    
    public void takePhoto(){
        // The file name is the millisecond clock under IMAGE_DIR. The path is kept in photoPath so
        // the request 8 result can process it.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
       
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(cameraIntent, 8);
    }

	/**
	 * Selected photos come back through onActivityResult under the key_photos extra.
	 */
	public void pickPhoto() {
		ActivityNavigator.openPhotoPicker(this, false);
	}
	
	
    
    public void confirmRemoveResource(final String resource){
    	AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(CreateTaskActvityNew.this, "");
    	alertBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			 // Removes by index from both lists so the resource lengths stay aligned.
    			 int foundIndex = resources.indexOf(resource);
                 if (foundIndex != -1){
                     resources.remove(foundIndex);
                     resourceLengths.remove(foundIndex);
                     refreshAttachments();
                 }
    		}
    	});
    	
    	alertBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	AlertDialog alert = alertBuilder.create();
    	alert.show();
    }
    
    public void confirmRemoveFile(final FileContent file) {
        AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(CreateTaskActvityNew.this, "");
        alertBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on FileContent equality through indexOf. Nothing happens if the file is
                // already gone.
                int foundIndex = files.indexOf(file);
                if (foundIndex != -1){
                    files.remove(foundIndex);
                    refreshAttachments();
                }
            }
        });
        
        alertBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    
    public void showAttachmentMenu(){
    	hideKeyboard();

        final ArrayList<CharSequence> items2 = new ArrayList<CharSequence>();
        items2.add("");
        items2.add("");
        items2.add("");
        items2.add("");
		final CharSequence[] items = items2.toArray(new CharSequence[items2
				.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this,
                "");
		// The chosen row is matched by its label text rather than its index, so the labels must
		// stay distinct for each action to be reached.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence option = items[item];
                if (option.equals("")){
                    takePhoto();
                } else if (option.equals("")) {
                    pickPhoto();
                } else if(option.equals("")){
                    ActivityNavigator.openFileChooser(CreateTaskActvityNew.this);
                }
                
			}
		});
		builder.setTitle("").create().show();
    }
    
    public void showVoiceInput(){
    	hideKeyboard();
    	// Only non-empty recognised text is handled. It is appended to the current content, and
    	// the recordings and their lengths are added to the resource lists. setText also fires the
    	// content watcher, and content is stored so the next refreshAttachments writes the same
    	// text back.
    	VoiceInputDialog voiceDialog = new VoiceInputDialog(this, false, new VoiceInputDialog.ContentSubmitListener() {
			
			@Override
			public void onSubmit(String content, ArrayList<String> resources,
					ArrayList<String> resourceLengths) {
				if(!content.equals("")){
					String contentStr = contentEdit.getText().toString() + content;
					contentEdit.setText(contentStr);
					contentEdit.setSelection(contentStr.length());
					CreateTaskActvityNew.this.content = contentStr;
                    CreateTaskActvityNew.this.resources.addAll(resources);
                    CreateTaskActvityNew.this.resourceLengths.addAll(resourceLengths);
                    refreshAttachments();

                    // Only the new fragment is parsed for a date. A match sets the start and an
                    // end one hour later, as the content watcher does.
                    String newDate = DateParser.parseTime(CreateTaskActvityNew.this, content);
                    if(!newDate.equals("")){
                    	startDate = newDate;
                    	DateTime nStartDate = new DateTime(newDate);
                        
                        DateTime oneHourLaterDate = nStartDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
                        endDate = oneHourLaterDate.format("YYYY-MM-DD hh:mm:ss");
                        updateDateText();
                    }
                    
				}
			}
		});
        
        voiceDialog.show();
    	
    }
    
    /**
     * The avatars are rebuilt on every call and the count shown is capped at 99. The avatar strip
     * is hidden when there are no owners or the keyboard is down, and shown only while the
     * keyboard is up.
     */
    private void refreshOwnerViews(){
        peopleRoot.removeAllViews();
        int ownerSize = owners.size();
        if(ownerSize > 99)
        	this.addOwnerNumText.setText("99");
        else
        	this.addOwnerNumText.setText(ownerSize + "");
        for(int i = 0; i < ownerSize; i++)
            addOwnerAvatar(peopleRoot, owners.get(i), i, 0);
        
        if(ownerSize == 0 || keyboardLayout.getKeyboardState() == -3){
        	peopleScroll.setVisibility(View.GONE);
        }else if(keyboardLayout.getKeyboardState() == -2){
        	peopleScroll.setVisibility(View.VISIBLE);
        }
    }
    
     /**
      * The top divider shows only when there are subtasks.
      */
     private void refreshSubtasks(){
     	if(subtasks != null && !subtasks.isEmpty()){
        	topDivider.setVisibility(View.VISIBLE);
        }else{
        	topDivider.setVisibility(View.GONE);
        }
     	
     	subTaskAdapter.notifyDataSetChanged();
       
    }

    /**
     * Each avatar is 50dp square with 2dp padding. Tapping it opens the removal menu for that
     * owner.
     */
    private void addOwnerAvatar(final ViewGroup parent, final GroupUser owner,
            int index, int type) {
        CircleAvatar avatarView = new CircleAvatar(CreateTaskActvityNew.this);
        int padding = UiUtils.dpToPx(2.0F);
        avatarView.setPadding(padding, padding, padding, padding);
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	showOwnerMenu(owner);
            }
        });
        ImageLoader.getInstance().displayImage(owner.getAvatar(),avatarView,ImageOptions.avatarOptions(), imageLoadListener);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(50.0F), UiUtils.dpToPx(50.0F));
        
        lp.topMargin = 0;
        
        parent.addView(avatarView, lp);
    }
    
    public void showSubtaskMenu(final JobDetailContent subtask){
    	final ArrayList<CharSequence> items2 = new ArrayList<CharSequence>();
        items2.add("");
        items2.add("");
        items2.add("");

		final CharSequence[] items = items2.toArray(new CharSequence[items2
				.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence option = items[item];
                if (option.equals("")) {
                	// Editing reuses the existing object as editingSubtask, so the editor's result
                	// replaces it in place.
                	editingSubtask = subtask;
                	ActivityNavigator.openSubtaskEditor(CreateTaskActvityNew.this, null,
                            editingSubtask);
                } else if(option.equals("")){
                	subtasks.remove(subtask);
    				refreshSubtasks();
                }
			}
		}).create().show();
    }
    
    public void showOwnerMenu(final GroupUser owner){
    	final ArrayList<CharSequence> items2 = new ArrayList<CharSequence>();
        items2.add("从责任人中移除");
        items2.add("");

		final CharSequence[] items = items2.toArray(new CharSequence[items2
				.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence option = items[item];
                if (option.equals("从责任人中移除")){
                	// Removes the owner by object identity or equality and redraws the avatars.
                	// Subtasks keep the owner lists they already had.
                	owners.remove(owner);
    				refreshOwnerViews();
                }
			}
		}).create().show();
    }

    /**
     * Subtasks are shown in list order and can be reordered in place. getItemId subtracts one for
     * the header and gives the element's hashCode, or 0 when out of range.
     */
    public class SubtaskAdapter extends BaseAdapter implements DynamicListView.c {
    	 @Override
    	 public int getCount() {
             return subtasks.size();
         }

         @Override
         public Object getItem(int position) {
             return subtasks.get(position);
         }

         @Override
         public long getItemId(int position) {
        	 int p = position - 1;
        	 
        	 if(p < 0 || p >= getCount() )
        		 return 0;
        	 else{
	             Object id = getItem(p);
	             return id.hashCode();
        	 }
         }

         @Override
         public boolean hasStableIds() {
             return true;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {

             //reusable view holder
             ViewHolder holder;
             // Standard view-holder reuse. The click listener is set again on every bind so it
             // always refers to the item now shown.
             if(convertView == null){
                 holder = new ViewHolder();
                 convertView = getLayoutInflater().inflate(R.layout.attachment_create_job_subjob_item_new, null);
                 holder.contentText = (TextView) convertView.findViewById(R.id.sub_task_content);
                 holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.sub_task_root);
                 convertView.setTag(holder);
             }
             else {
                 holder = (ViewHolder) convertView.getTag();
             }

             final JobDetailContent item = (JobDetailContent) getItem(position);
                 holder.contentText.setText(UiUtils.buildSubtaskText(item));

                 holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                     	showSubtaskMenu(item);
                     }
                 });
                 UiUtils.adjustSubtaskItem(holder.contentText, holder.rootLayout);


             return convertView;
         }

         // 列表中的位置包含头部视图，需减一后交换子任务
         @Override
         public void a(final int startPosition, final int endPosition) {
        	 // The two entries are swapped in subtasks. Positions 2 and 4 swap indices 1 and 3,
        	 // and a move involving the header or a position past the end is ignored.
        	 int s = startPosition - 1;
        	 int e = endPosition -1;
        	 if(s < 0 || s >= getCount() || e < 0 || e >= getCount())
        		 return;
        	 else{
	             JobDetailContent endItem = subtasks.get(s);
	             subtasks.set(s, subtasks.get(e));
	             subtasks.set(e, endItem);
        	 }
         }

         public class ViewHolder {
             RelativeLayout rootLayout;
             TextView contentText;

         }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back goes through confirmDiscard. While its dialog is shown the key is consumed, and
    	// otherwise default handling closes the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		boolean shouldClose = confirmDiscard();
    		if (!shouldClose) {
    			return true;
    		}
    	}
        return super.onKeyDown(keyCode, event);
    }
    
}
