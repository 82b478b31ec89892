/*
 * Copies an existing project into a new one, starting from the source project that DataService has
 * cached under the project id passed in the intent. A form is filled with the project's title plus
 * a copy suffix, its description and dates, and, for cross-department projects, its member, owner
 * and follower lists, all of which the user may change. Four toggle images keep in their view tags
 * whether tasks are copied and, when they are, whether task stages, end dates and owners are kept.
 * On confirm, the title-bar handler checks the form and starts CopyProjectTask, which sends the
 * request off the UI thread and, on success, puts the returned project at the head of the cached
 * list and opens it. onCreate must run initViews before loadProject and populateForm, because both
 * write into the views it looks up.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CopyProjectActivity extends GroupsBaseActivity {

	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	
	private EditText nameEdit;
	private EditText descEdit;
	
	private RelativeLayout groupRoot;
	private TextView groupNameText;
	
	private RelativeLayout memberRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout followerRoot;
	private TextView memberText;
	private TextView ownerText;
	private TextView followerText;
	
	private RelativeLayout startRoot;
	private RelativeLayout endRoot;
	private TextView startText;
	private TextView endText;
	
	private RelativeLayout stateRoot;
	private RelativeLayout endDateRoot;
	private RelativeLayout ownersEnableRoot;
	private ImageView ownersEnableImg;
	private ImageView endDateEnableImg;
	private ImageView stateEnableImg;
	
	private RelativeLayout taskRoot;
	private ImageView taskEnableImg;
	private TextView endDateHint;
	private TextView ownersEnableHint;
	private TextView stateEnableHint;
	private TextView taskEnableHint;
	
	
	/**
	 * Id of the source project, taken from the intent; it is sent with the copy request so the
	 * server knows what to copy.
	 */
	private String projectId = "";
	private String groupId = "";
	/**
	 * Starts as the intent's group id and is replaced by group-select results in onActivityResult.
	 * This value, not groupId, is the one sent with the request.
	 */
	private String currentGroupId = "";
	/**
	 * True only when the project's is_crossdep string equals "true". It decides whether the group
	 * row or the three people rows are shown, and whether owners and members are required on
	 * submit.
	 */
	private boolean crossDep = false;
	private ProjectItemContent project = null;
	/**
	 * A null date means none is set; CopyProjectTask then sends an empty string in its place.
	 */
	private GregorianCalendar startDate = null;
	private GregorianCalendar endDate = null;
	/**
	 * dateFormat is used only for the on-screen labels, while dateTimeFormat both parses the
	 * project's stored dates and formats the dates sent to the server.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * loadProject replaces these lists with the project's own lists. onActivityResult edits them,
	 * and CopyProjectTask joins them with "|".
	 */
	private ArrayList<String> ownerUids = new ArrayList<String>();
	private ArrayList<String> memberUids = new ArrayList<String>();
	private ArrayList<String> followerUids = new ArrayList<String>();
	
	@Override
	public void onVisible(boolean visible){
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_project);
        this.groupId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        this.currentGroupId = this.groupId;
        this.projectId = this.getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
        // Views must exist before loadProject runs, since it sets the date labels and the toggle
        // images and hints.
        this.initViews();
        this.loadProject();
        this.populateForm();
        // Callers receive RESULT_CANCELED; nothing in this class sets a different result.
        this.setResult(RESULT_CANCELED);
    }
    
    
    /**
     * Fills the form from the loaded project and wires the people selectors. It must run after
     * loadProject, which sets project and crossDep.
     */
    private void populateForm() {
    	// the activity is already finishing when the project could not be found
    	if(this.project == null) {
    		return;
    	}
    	// A project that is not cross-department keeps the group row and hides all three people
    	// rows, so the owner and member checks on submit are skipped for it.
    	if(this.crossDep == false) {
    		this.memberRoot.setVisibility(View.GONE);
    		this.ownerRoot.setVisibility(View.GONE);
    		this.followerRoot.setVisibility(View.GONE);
    	} else {
    		this.groupRoot.setVisibility(View.GONE);
    		// Each selector reads the project's uid list at click time and resolves it to
    		// GroupUser objects to preselect users. Members, owners and followers use request
    		// codes 24, 23 and 22.
    		this.memberRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					ActivityNavigator.openUserSelect(CopyProjectActivity.this, 24, "", resolveUsers(project.getMember_uids()));
				}
    			
    		});
    		this.ownerRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					ActivityNavigator.openUserSelect(CopyProjectActivity.this, 23, "", resolveUsers(project.getOwner_uids()));
				}
    			
    		});
    		this.followerRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					ActivityNavigator.openUserSelect(CopyProjectActivity.this, 22, "", resolveUsers(project.getFollower_uids()));
				}
    			
    		});
    		this.memberText.setText(UiUtils.joinList(this.project.getMember_uids()));
    		this.ownerText.setText(UiUtils.joinList(this.project.getOwner_uids()));
    		this.followerText.setText(UiUtils.joinList(this.project.getFollower_uids()));
    		
    	}
    	
    	this.descEdit.setText(this.project.getContent());
    	// The new name is the old title followed by a space and a copy suffix; the user can still
    	// edit it before submitting.
    	this.nameEdit.setText(this.project.getTitle() + " 副本");
    	// An empty stored date is skipped, leaving the field null. A date that fails to parse also
    	// ends as null, with its label left unchanged.
    	if(!this.project.getDate_start().equals("")) {
    		try {
				Date tmp = this.dateTimeFormat.parse(this.project.getDate_start());
				this.startDate = new GregorianCalendar();
				this.startDate.setTime(tmp);
				this.startText.setText(dateFormat.format(this.startDate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				this.startDate = null;
			}
    	}
    	
    	if(!this.project.getDate_end().equals("")) {
    		try {
				Date tmp = this.dateTimeFormat.parse(this.project.getDate_end());
				this.endDate = new GregorianCalendar();
				this.endDate.setTime(tmp);
				this.endText.setText(dateFormat.format(this.endDate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				this.endDate = null;
			}
    	}
 
    	
	}


	/**
	 * Looks the project up in DataService's cache. If it is missing, the activity is finished, but
	 * the method still goes on to set the toggles, and populateForm then returns early.
	 */
	private void loadProject() {
    	this.project = DataService.getInstance().getProject(this.projectId);
    	if(this.project == null) {
    		this.finish();
    	} else {
    	
    	this.crossDep =  this.project.getIs_crossdep().equals("true") ? true: false;
    	
    	// Missing uid lists are replaced with empty ones, so that isEmpty on submit, joinUids and
    	// clear in onActivityResult never see null.
    	if(this.project.getOwner_uids() == null) {
    		this.project.setOwner_uids(new ArrayList<String>());
    	}
    	this.ownerUids = this.project.getOwner_uids();
    	
    	if(this.project.getMember_uids() == null) {
    		this.project.setMember_uids(new ArrayList<String>());
    	}
    	this.memberUids = this.project.getMember_uids();
    	if(this.project.getFollower_uids() == null) {
    		this.project.setFollower_uids(new ArrayList<String>());
    	}
    	this.followerUids = this.project.getFollower_uids();
    	
    	// These are the same parse steps as in populateForm, so with a valid project the dates and
    	// labels are set twice to the same values.
    	if(!this.project.getDate_start().equals("")) {
    		try {
				Date tmp = this.dateTimeFormat.parse(this.project.getDate_start());
				this.startDate = new GregorianCalendar();
				this.startDate.setTime(tmp);
				this.startText.setText(dateFormat.format(this.startDate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				this.startDate = null;
			}
    	}
    	
    	if(!this.project.getDate_end().equals("")) {
    		try {
				Date tmp = this.dateTimeFormat.parse(this.project.getDate_end());
				this.endDate = new GregorianCalendar();
				this.endDate.setTime(tmp);
				this.endText.setText(dateFormat.format(this.endDate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				this.endDate = null;
			}
    	}
    	}
    	 
    	// Default toggles: tasks, stages and owners are copied, while end dates are not and are
    	// shifted relative to the new start instead.
    	setTaskEnabled(true);
    	setStateEnabled(true);
    	setEndDateEnabled(false);
    	setOwnersEnabled(true);
		
	}


	/**
	 * Looks up every view and attaches the click and text listeners. Toggle state is not set here;
	 * loadProject sets it afterwards.
	 */
	public void initViews() {
    	
    	this.titleLeftButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
    	this.titleLeftButton.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			CopyProjectActivity.this.finish();
    		}
    	});
    	this.titleLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
    	this.titleLeftText.setText("复制项目");
    	    	
    	this.titleRightButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
    	this.titleRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// 检查名称和说明
				String title = nameEdit.getText().toString().trim();
				String description = descEdit.getText().toString().trim();
				
				// Checks run in order and stop at the first failure, each showing a toast: an
				// empty title, then a title over 20 by UiUtils.getStringLength, then for
				// cross-department projects no owners or no members, then an end date before the
				// start date.
				if(title.equals("")) {
					UiUtils.showToast("请输入项目名称", 10);
					return;
				}
								
				if(UiUtils.getStringLength(title) > 20) {
		    		UiUtils.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
		    		return;
		    	}
				
				if(crossDep ) {
					if(ownerUids.isEmpty()) {
						UiUtils.showToast("请指定项目负责人", 10);
						return;
					}
					
					if(memberUids.isEmpty()) {
						UiUtils.showToast("请选择项目成员", 10);
						return;
					}
				}
				
				// The order check runs only when both dates are set. With a start at midnight on
				// one day and an end at midnight the day before, endDate.before(startDate) is true
				// and submission stops.
				if(startDate != null && endDate != null) {
					if(endDate.before(startDate)) {
						UiUtils.showToast("截止时间不能早于启动时间", 10);
						return;
					}
				}
				 
				UiUtils.hideKeyboard(CopyProjectActivity.this, nameEdit);
				UiUtils.hideKeyboard(CopyProjectActivity.this, descEdit);
				
				// The view tags are the only record of toggle state; they must already hold a
				// Boolean, which loadProject ensures by calling the setters.
				boolean isCopyOwners = (Boolean)ownersEnableImg.getTag();
				boolean isCopyEndDate = (Boolean) endDateEnableImg.getTag();
				boolean isCopyTask = (Boolean) taskEnableImg.getTag();
				boolean isCopyState = (Boolean) stateEnableImg.getTag();
				
				// Turning off task copying also forces the three sub-options off. With tasks off
				// and the others showing on, the request sends task, state, end date and owners
				// all as false.
				if(isCopyTask == false) {
					isCopyState = false;
					isCopyEndDate = false;
					isCopyOwners = false;
				}
				
				// The task is built with currentGroupId so that a group picked through
				// onActivityResult is used.
				new CopyProjectTask(title, description, currentGroupId, isCopyOwners, isCopyEndDate, isCopyTask, isCopyState)
				.executeOnExecutor(BaseRequestTask.EXECUTOR);			
			}
    	});
    	
    	
    	this.groupRoot = (RelativeLayout) this.findViewById(R.id.copy_project_group_root);
    	this.groupRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the group selector with request code 9 and no preselection.
				ActivityNavigator.openGroupSelect(CopyProjectActivity.this, 9, "", null);
			}
    		
    	});
    	this.titleRightText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
    	this.titleRightText.setText("确定");
    			
    	this.descEdit = (EditText) this.findViewById(R.id.project_desc_edit);
    	// Caps the description at 100 characters. Longer input is trimmed in place and the text is
    	// reset on the EditText.
    	this.descEdit.addTextChangedListener(new TextWatcher(){

    		private CharSequence previousText;
    		
			@Override
			public void onTextChanged(CharSequence s,  int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.previousText = s;
			}

			@Override
			public void afterTextChanged( Editable editable) {
				
				String v = editable.toString();
				
				// Pasting 130 characters shows the toast, deletes characters 100 to 130 and puts
				// the cursor at 100. The setText call fires this watcher again, but at length 100
				// the check no longer matches, so it does not recurse further.
				if( v.length() > 100) {
					UiUtils.showToast("项目说明不能超过100个字", 10);
					editable.delete(100,editable.length());
					
					int index = editable.length();
					CopyProjectActivity.this.descEdit.setText(editable);
					CopyProjectActivity.this.descEdit.setSelection(index);
				}
				
				
			}
    		
    	});
    	
    	this.nameEdit = (EditText ) this.findViewById(R.id.project_name_edit);
    	this.groupNameText = (TextView) this.findViewById(R.id.copy_project_group_name);
    	this.loadGroupName();
    	
    	// Posted on nameEdit to open the keyboard on it 200 ms later, after the view is attached.
    	this.nameEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				UiUtils.showKeyboard(CopyProjectActivity.this, CopyProjectActivity.this.nameEdit);
			}
    		
    	}, 200);
    	
    	// Each toggle image flips its own state by reading its Boolean tag and calling its setter
    	// with the opposite value.
    	this.ownersEnableImg = (ImageView) this.findViewById(R.id.copy_project_owners_enable_img);
    	this.ownersEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				boolean ownersEnabled = (Boolean) CopyProjectActivity.this.ownersEnableImg.getTag();
				CopyProjectActivity.this.setOwnersEnabled(!ownersEnabled);
			}
    		
    	});
    	
    	this.endDateEnableImg = (ImageView) this.findViewById(R.id.copy_project_end_date_enable_img);
    	this.endDateEnableImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				boolean endDateEnable = (Boolean)CopyProjectActivity.this.endDateEnableImg.getTag();
				CopyProjectActivity.this.setEndDateEnabled(!endDateEnable);
			}
    		
    	});
    	
    	this.stateEnableImg = (ImageView) this.findViewById(R.id.copy_project_state_enable_img);
    	this.stateEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				boolean stateEnabled = (Boolean)CopyProjectActivity.this.stateEnableImg.getTag();
				CopyProjectActivity.this.setStateEnabled(!stateEnabled);
			}
    		
    	});
    	
    	this.taskEnableImg = (ImageView) this.findViewById(R.id.copy_project_task_enable_img);
    	this.taskEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				boolean taskEnabled = (Boolean)CopyProjectActivity.this.taskEnableImg.getTag();
				CopyProjectActivity.this.setTaskEnabled(!taskEnabled);
			}
    		
    	});
    	
    	this.endDateHint = (TextView) this.findViewById(R.id.copy_project_end_date_hint);
    	this.ownersEnableHint = (TextView) this.findViewById(R.id.copy_project_owners_enable_hint);
    	this.stateEnableHint = (TextView) this.findViewById(R.id.copy_project_state_enable_hint);
    	this.taskEnableHint = (TextView) this.findViewById(R.id.copy_project_task_enable_hint);
    	    	
    	this.memberRoot = (RelativeLayout) this.findViewById(R.id.create_project_member_root);
    	this.ownerRoot = (RelativeLayout) this.findViewById(R.id.create_project_owner_root);
    	this.followerRoot = (RelativeLayout) this.findViewById(R.id.create_project_follower_root);
    	this.memberText = (TextView) this.findViewById(R.id.create_project_member_text);
    	this.ownerText = (TextView) this.findViewById(R.id.create_project_owner_text);
    	this.followerText = (TextView) this.findViewById(R.id.create_project_follower_text); 
    	
    	this.startRoot = (RelativeLayout) this.findViewById(R.id.create_project_start_root);
    	this.startRoot.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// showDatePicker(true) edits the start date and false edits the end date.
				CopyProjectActivity.this.showDatePicker(true);
			}
    		
    	});
    	this.endRoot = (RelativeLayout) this.findViewById(R.id.create_project_end_root);
    	this.endRoot.setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View view) {
				CopyProjectActivity.this.showDatePicker(false);
			}
    	});
    	this.startText = (TextView) this.findViewById(R.id.create_project_start_text);
    	this.endText = (TextView) this.findViewById(R.id.create_project_end_text);
    	
    	
    	this.taskRoot = (RelativeLayout) this.findViewById(R.id.copy_project_task_root);
    	this.stateRoot = (RelativeLayout) this.findViewById(R.id.copy_project_state_root);
    	this.endDateRoot = (RelativeLayout) this.findViewById(R.id.copy_project_end_date_root);
    	this.ownersEnableRoot = (RelativeLayout) this.findViewById(R.id.copy_project_owners_enable_root);
    	
    	this.taskRoot = (RelativeLayout)this.findViewById(R.id.copy_project_task_root);
    	this.stateRoot = (RelativeLayout)this.findViewById(R.id.copy_project_state_root);
    }
    
    
    /**
     * Opens a dialog with a date picker, seeded from the chosen date or, if it is null, from
     * today. Confirm stores the picked day at midnight and updates its label; cancel changes
     * nothing.
     */
    private void showDatePicker(final boolean start) {
    	final DatePickDialog datePicker = new DatePickDialog(this);
    	GregorianCalendar tmp = start ? this.startDate : this.endDate;
    	
    	int year = 0;
    	int month = 0;
    	int day = 0;
    	if(tmp == null) {
    		GregorianCalendar current = new GregorianCalendar();
    		year = current.get(Calendar.YEAR);
    		month = current.get(Calendar.MONTH) + 1;
    		day = current.get(Calendar.DAY_OF_MONTH);
    	} else {
    		year = tmp.get(Calendar.YEAR);
    		month = tmp.get(Calendar.MONTH) + 1;
    		day = tmp.get(Calendar.DAY_OF_MONTH);
    	}
    	
    	// The month is first raised by one from Calendar's zero-based value and then lowered by
    	// one here, so setDate receives the zero-based month.
    	datePicker.setDate(year, month-1, day);
		
    	DialogUtils2.createTitledBuilder(this, "选择时间").setView(datePicker.getView())
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDay();
				if(start) {
					// The picker's month minus one is used as GregorianCalendar's zero-based
					// month, with the time fixed at 00:00 so that only days are compared on
					// submit.
					startDate = new GregorianCalendar(year, month -1,day,0,0 );
					startText.setText(dateFormat.format(startDate.getTime()));
				} else {
					endDate = new GregorianCalendar(year, month -1,day,0,0 );
					endText.setText(dateFormat.format(endDate.getTime()));
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		}).show();
		
    }

    /**
     * Turns uids into GroupUser objects through DataService. Null input gives an empty list, and
     * any uid it cannot resolve is dropped, so the result can be shorter than the input.
     */
    private ArrayList<GroupUser> resolveUsers(ArrayList<String> uids) {
    	ArrayList<GroupUser> users = new ArrayList<GroupUser>();
    	if(uids != null) {
    		for(String uid : uids) {
    			GroupUser u = DataService.getInstance().getGroupUser(uid);
    			if(u != null) {
    				users.add(u);
    			}
    		}
    	}
    	return users;
    }
    
    /**
     * Sets the task toggle's image, Boolean tag and hint. When off, the stage, end-date and owner
     * rows are hidden, since the submit handler ignores those options without tasks.
     */
    private void setTaskEnabled(boolean enabled) {
    	if(!enabled) {
    		this.taskEnableImg.setImageResource(R.drawable.android_button_disable);
    		this.taskEnableImg.setTag(Boolean.valueOf(false));
    		this.taskEnableHint.setText("仅复制项目阶段信息,忽略任务");
    		this.stateRoot.setVisibility(View.GONE);
    		this.endDateRoot.setVisibility(View.GONE);
    		this.ownersEnableRoot.setVisibility(View.GONE);
    	} else {
    		this.taskEnableImg.setImageResource(R.drawable.android_button_enable);
    		this.taskEnableImg.setTag(Boolean.valueOf(true));
    		this.taskEnableHint.setText("复制项目阶段和所有任务");
    		this.stateRoot.setVisibility(View.VISIBLE);
    		this.endDateRoot.setVisibility(View.VISIBLE);
    		this.ownersEnableRoot.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Stage option: when off, tasks are reset to the default stage; when on, they keep their
     * stage. The tag is read on submit.
     */
    private void setStateEnabled(boolean enabled) {
    	if(!enabled) {
    		this.stateEnableImg.setImageResource(R.drawable.android_button_disable);
    		this.stateEnableImg.setTag(Boolean.valueOf(false));
    		this.stateEnableHint.setText("重置所有任务至默认阶段");
    	} else {
    		this.stateEnableImg.setImageResource(R.drawable.android_button_enable);
    		this.stateEnableImg.setTag(Boolean.valueOf(true));
    		this.stateEnableHint.setText("保持任务所在阶段");
    	}
    }
    
    /**
     * Owner option: when off, task owners are reset; when on, the original owners are kept. The
     * tag is read on submit.
     */
    private void setOwnersEnabled(boolean enabled) {
    	if(!enabled) {
    		this.ownersEnableImg.setImageResource(R.drawable.android_button_disable);
    		this.ownersEnableImg.setTag(Boolean.valueOf(false));
    		this.ownersEnableHint.setText("重置所有任务责任人");
    	} else {
    		this.ownersEnableImg.setImageResource(R.drawable.android_button_enable);
    		this.ownersEnableImg.setTag(Boolean.valueOf(true));
    		this.ownersEnableHint.setText("保持原任务责任人不变");
    	}
    }
    
    /**
     * End-date option: when off, task times are adjusted relative to the new project's start; when
     * on, original end dates are kept.
     */
    private void setEndDateEnabled(boolean enabled) {
    	if(!enabled) {
    		this.endDateEnableImg.setImageResource(R.drawable.android_button_disable);
    		this.endDateEnableImg.setTag(Boolean.valueOf(false));
    		this.endDateHint.setText("以新项目开始时间为基准,调整任务相对时间");
    	} else {
    		this.endDateEnableImg.setImageResource(R.drawable.android_button_enable);
    		this.endDateEnableImg.setTag(Boolean.valueOf(true));
    		this.endDateHint.setText("保持原任务截止时间不变");
    	}
    }
    
    /**
     * Sends the copy request. onPreExecute shows a progress dialog that cannot be cancelled,
     * doInBackground calls ApiClient, and onPostExecute updates the cache and navigates. The name,
     * description, group and flags are fixed at construction, but dates and uid lists are read
     * from the activity when the request runs.
     */
    public class CopyProjectTask extends AsyncTask<Void, Void, Void>{
    	
		private ProgressDialog progressDialog = null;
		private CreateProjectContent result;
		
		private String name;
		private String desc;
		private String groupId;
		private boolean ownersEnabled;
		private boolean endDateEnabled;
		private boolean taskEnabled;
		private boolean stateEnabled;
		
		public CopyProjectTask(String name, String description, String groupId1, boolean ownersEnabled, boolean endDateEnabled, boolean taskEnabled, boolean stateEnabled) {
			super();
			this.name = name;
			this.desc = description;
			this.groupId = groupId1;
			this.ownersEnabled = ownersEnabled;
			this.endDateEnabled = endDateEnabled;
			this.taskEnabled = taskEnabled;
			this.stateEnabled = stateEnabled;
		}
    	
    	
		@Override
		protected Void doInBackground(Void... params) {
			// An unset date is sent as an empty string; a set one uses the full date-time format,
			// for example 00:00:00 as the time for picked dates.
			String start = "";
			String end = "";
			
			if(startDate != null) {
				start = dateTimeFormat.format(startDate.getTime());
			}
			
			if(endDate != null) {
				end = dateTimeFormat.format(endDate.getTime());
			}
			
			// The activity's projectId identifies the source project, and the three uid lists are
			// sent as "|"-joined strings.
			this.result = ApiClient.createProject(currentUser.getId(), currentUser.getToken(), this.groupId, this.name, this.desc, projectId, 
					this.endDateEnabled, this.ownersEnabled, this.taskEnabled, this.stateEnabled, start, end,
					joinUids(ownerUids), joinUids(memberUids), joinUids(followerUids));
			return null;
		}
		
		@Override
		// 可以进行UI操作
		protected void onPreExecute() {
			this.progressDialog = DialogUtils.createProgressDialog(CopyProjectActivity.this, "提交中...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			super.onPreExecute();
		}

		// 运行在UI线程中，可以进行UI操作
		@Override
		protected void onPostExecute(Void _result) {

			// The dialog is closed before the response is checked, so it goes away on both success
			// and failure.
			this.progressDialog.cancel();
			// On an OK response the returned project is inserted at index 0 of the cached project
			// list and saved. The new project is then opened, and this activity is finished later
			// through IKanApplication.
			if (UiUtils.isResponseOk(this.result, CopyProjectActivity.this, false)) {
								
				ArrayList<ProjectItemContent> projects = DataService.getInstance().getProjectList();
				projects.add(0, this.result.getData());
				DataService.getInstance().saveProjectList(projects);
				
				ActivityNavigator.openProject(CopyProjectActivity.this, this.result.getData().getId());
				UiUtils.showToast("提交成功，项目正在复制中...", 10);
				IKanApplication.finishActivityDelayed(CopyProjectActivity.this);
			} else {
				UiUtils.showToast("复制项目失败!", 10);
			}
			super.onPostExecute(_result);
		} 	
		
    }
    
    /**
     * Joins uids with "|" and no separator at either end. For example, [a, b, c] gives "a|b|c",
     * [a] gives "a" and an empty list gives "".
     */
    private String joinUids(ArrayList<String> uids) {
		StringBuilder builder = new StringBuilder();
		for(String uid: uids) {
			if(builder.length() > 0) {
				builder.append("|");
			}
			builder.append(uid);
		}
		return builder.toString();
	}
    
    /**
     * Updates the people labels after a selection: members show a count, with "0" when the list is
     * null, while owners and followers show the joined list.
     */
    private void refreshCounts() {
	
    	if(this.memberUids == null) {
    		this.memberText.setText("0");
    	} else {
    		this.memberText.setText("" + this.memberUids.size());
    	}
    	this.ownerText.setText(UiUtils.joinList(this.ownerUids));
    	this.followerText.setText(UiUtils.joinList(this.followerUids));
	}
    
    
    
    /**
     * Shows the name of the group for currentGroupId, or a fixed personal label when DataService
     * has no such group.
     */
    private void loadGroupName() {
    	GroupInfo group = DataService.getInstance().getGroupInfo(this.currentGroupId);
    	if(group == null) {
    		this.groupNameText.setText("个人");
    	} else {
    		this.groupNameText.setText(group.getGroup_name());
    	}
    }
    
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 32 and 36 with RESULT_OK set a new group and reload its name. Request code
		// 36 with result codes 58, 59 and 60 replaces followers, owners and members from the same
		// extra key, and then refreshes the labels.
		if (requestCode == 32 && resultCode == RESULT_OK) {
			this.currentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			this.loadGroupName();
		} else if(requestCode == 36 && resultCode == RESULT_OK ) {
			this.currentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			this.loadGroupName();
		} else if(requestCode == 36 && resultCode == 58 ){
			// The list is cleared in place and refilled from the chosen users' ids, so earlier
			// picks are replaced, not merged.
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			this.followerUids.clear();
			for(GroupUser u : users) {
				this.followerUids.add(u.getUser_id());
			}
			this.refreshCounts();
		} else if(requestCode == 36 && resultCode == 59 ){
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			this.ownerUids.clear();
			for(GroupUser u : users) {
				this.ownerUids.add(u.getUser_id());
			}
			this.refreshCounts();
		} else if(requestCode == 36 && resultCode == 60 ){
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			this.memberUids.clear();
			for(GroupUser u : users) {
				this.memberUids.add(u.getUser_id());
			}
			this.refreshCounts();
		}
	}
    
    
}
