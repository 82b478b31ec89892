/*
 * Shows a user's tasks in three tabs: jobs still to do, tomato (clock) tasks, and completed jobs.
 * The intent's task type decides the scope: personal, group or project. onCreate reads the intent
 * extras and builds the views. If the task type is project and the project is not cached in
 * DataService, it loads it first through ProjectLoadTask; otherwise it goes straight to
 * refreshProjectHeader and refreshList. Each tab's pull-to-refresh starts an AsyncTask whose field
 * is non-null only while it runs, which keeps a second one from starting. Results land in jobs,
 * completedJobs or tomatoTasks, and refreshList picks the visible list and empty hint from
 * currentTab and that list's state.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.DoneJobAdapter;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.TomatoTaskListContent;
import com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.PullToRefreshUITableView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UserGroupTaskActivity extends GroupsBaseActivity {
	/**
	 * Tab ids are compared against currentTab by switchTab and refreshList; the three values only
	 * need to differ from each other.
	 */
	private static final int TAB_DOING = 0;
	private static final int TAB_TOMATO = 1;
	private static final int TAB_COMPLETE = 2;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private LinearLayout rightButton2;
	private PullToRefreshUITableView jobList;
	private JobListAdapter jobListAdapter;
	private PullToRefreshUITableView completeList;
	private PullToRefreshListView tomatoList;
	private DoneJobAdapter completeAdapter;
	private TextView emptyHint;
	private LinearLayout doingButton;
	private LinearLayout completeButton;
	private LinearLayout tomatoButton;
	private TextView completeText;
	private TextView doingText;
	private ImageView doingImage;
	private TextView tomatoText;
	private ImageView tomatoImage;
	private ImageView completeImage;
	private LinearLayout tomatoDivider;
	private LinearLayout bottomBar;
	private TextView titleText;
	private TextView titleSubText;
	private RelativeLayout rootLayout;
	
	private TextView projectIntro;
	private RelativeLayout projectIntroRoot;
	
	/**
	 * Null means this list has not been loaded yet, and refreshList then asks the list to refresh;
	 * empty means it was loaded and the empty hint is shown. jobs may arrive already filled from
	 * the intent.
	 */
	private ArrayList<JobItemContent> jobs = null;
	private ArrayList<JobItemContent> completedJobs = null;
	/**
	 * In project mode refreshProjectHeader replaces this with the project's source group id, so
	 * later group-based lookups and requests follow the project's group.
	 */
	private String groupId = "";
	private String groupName;
	private String taskType;
	private String projectId;
	/**
	 * The activity starts on the doing tab. switchTab ignores the tab already shown, so the first
	 * content comes from the refreshList calls in onCreate or ProjectLoadTask.
	 */
	private int currentTab = TAB_DOING;
	/**
	 * Load-more footer of the completed list; its click derives the next page number from how many
	 * completed jobs are held.
	 */
	private LoadMoreController2 footerLoader;
	/**
	 * Each task field is set when its task starts and nulled in its onPostExecute. The refresh and
	 * footer listeners check it, so only one task of each kind runs at a time.
	 */
	private CompletedJobsTask completedTask = null;
	private JobsTask jobsTask = null;
	private ProjectLoadTask projectTask = null;
	private LoadingView loadingView;
	private TomatoTaskAdapter tomatoAdapter = null;
	

	/** 
	 * Called when the activity is first created. 
	 */  
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_user_group_task);
		// The extras are read before initViews because initViews uses taskType, groupId and
		// groupName to choose the title text.
		jobs = getIntent().getParcelableArrayListExtra("INTENT_JOB_LIST_KEY");
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupName = getIntent().getStringExtra("INTENT_GROUP_NAME_KEY");
		taskType = getIntent().getStringExtra("INTENT_SHOW_TASK_TYPE_KEY");
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		initViews();
		// In project mode without a cached project, ProjectLoadTask fetches it, and its
		// onPostExecute then runs refreshProjectHeader and refreshList. In every other case both
		// run at once.
		if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")&& DataService.getInstance().getProject(projectId) == null) {
			projectTask = new ProjectLoadTask();
			projectTask.execute();
		} else {
			refreshProjectHeader();
			refreshList();
		}
		// Defaults to RESULT_CANCELED; onActivityResult upgrades this to RESULT_OK when request 34
		// comes back OK.
		setResult(RESULT_CANCELED);
	}
	
	
	 

	/**
	 * Finds every view, hooks tab and title bar clicks, attaches adapters and refresh listeners,
	 * and picks the title. It reads taskType and groupId, so it must run after the intent extras
	 * are read.
	 */
	public void initViews() {
		
		((ImageView)findViewById(R.id.groups_titlebar_right_image)).setImageResource(R.drawable.add_task_icon);
		
		loadingView = (LoadingView)this.findViewById(R.id.wait_loading);
		tomatoList = (com.ikan.utility.PullToRefreshListView) this.findViewById(R.id.tomato_list);
		tomatoList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh is ignored while a tomato load is still running, so pulling twice
				// never starts two loads.
				if(tomatoTask == null) {
					tomatoTask = new TomatoTaskLoadTask();
					tomatoTask.execute();
				}
				
			}
			
		});
		
		tomatoAdapter = new TomatoTaskAdapter();
		tomatoList.setAdapter(tomatoAdapter);
		
		jobList = (PullToRefreshUITableView) this.findViewById(R.id.page_groups_chat_job_list);
		jobList.setOnRefreshListener(new PullToRefreshUITableView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if(jobsTask == null) {
					jobsTask = new JobsTask();
					jobsTask.execute();
				}	
			}
			
		});
		
		// The item-change callback does nothing here; list changes come back through the refresh
		// paths instead.
		jobListAdapter = new JobListAdapter(this,false, new JobListAdapter.ItemListener() {
			
			@Override
			public void onItemChanged(JobItemContent job) {
			}
		});
		jobList.setAdapter(jobListAdapter);
		jobList.setCellClass(com.jalvenix.base.TableCellTypes.JobCell.class);
		rootLayout = (RelativeLayout) this.findViewById(R.id.root);
		
		completeList = (PullToRefreshUITableView) this.findViewById(R.id.complete_list);
		completeList.setOnRefreshListener(new PullToRefreshUITableView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull on the completed list always asks for page 1, which CompletedJobsTask
				// treats as replacing the list rather than appending to it.
				if(completedTask == null) {
					completedTask = new CompletedJobsTask(1);
					completedTask.execute();
				}	
			}
			
		});
		completeAdapter = new DoneJobAdapter(this,new DoneJobAdapter.OnJobRemovedListener() {
			
			@Override
			public void onJobRemoved(JobItemContent job) {
				if(completedJobs != null) {
					completedJobs.remove(job);
				}
				
			}
		});
		
		completeList.setAdapter(completeAdapter);
		completeList.setCellClass(com.jalvenix.base.TableCellTypes.JobCell.class);
		
		footerLoader = new LoadMoreController2(this, completeList, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(completedTask == null) {
					// Pages hold 20 items, so the next page follows from the count held: with 40
					// jobs loaded, 40/20+1 asks for page 3.
					int page = completedJobs.size()/20 + 1;
					completedTask = new CompletedJobsTask(page);
					completedTask.execute();
				}
			}
		});
		
		completeButton = (LinearLayout)this.findViewById(R.id.page_groups_chat_job_complete_btn);
		completeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_COMPLETE);
			}
		});
		
		projectIntro = (TextView) this.findViewById(R.id.project_intro);
		projectIntroRoot = (RelativeLayout) this.findViewById(R.id.project_intro_root);
		
		emptyHint = (TextView)this.findViewById(R.id.empty_hint);
		doingButton = (LinearLayout)this.findViewById(R.id.page_groups_chat_job_doing_btn);
		doingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_DOING);
			}
		});
		completeText = (TextView)this.findViewById(R.id.page_groups_chat_job_complete_text);
		completeImage = (ImageView)this.findViewById(R.id.page_groups_chat_job_complete_img);
		doingText = (TextView)this.findViewById(R.id.page_groups_chat_job_doing_text);
		doingImage = (ImageView)this.findViewById(R.id.page_groups_chat_job_doing_img);
		leftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		
		
		leftButton.setOnClickListener(new OnClickListener() {  
		        
			@Override  
			public void onClick(View v) {  
				UserGroupTaskActivity.this.finish();
			}  
		});  
		
		bottomBar = (LinearLayout)this.findViewById(R.id.page_groups_chat_job_bottom);
		tomatoButton = (LinearLayout)this.findViewById(R.id.page_groups_chat_job_tomato_btn);
		tomatoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_TOMATO);
			}
		});
		
		tomatoImage = (ImageView)this.findViewById(R.id.chat_job_tomato_image);
		tomatoText = (TextView)this.findViewById(R.id.chat_job_tomato_text);
		tomatoDivider = (LinearLayout)this.findViewById(R.id.page_groups_chat_job_tomato_divide);
		
		titleText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		titleSubText = (TextView)this.findViewById(R.id.groups_titlebar_left_sub_text);
		titleSubText.setVisibility(View.GONE);
		
		// In project mode neither of the first two branches matches; that title is set later by
		// refreshProjectHeader once the project is known.
		if(taskType.equals("INTENT_SHOW_TASK_TYPE_ME")) {
			if(groupId.equals("")) {
				titleText.setText("\u4f60\u7684\u4e2a\u4eba\u4efb\u52a1");
			} else {
				titleText.setText("" + groupName + "");
			}
		} else if (taskType.equals("INTENT_SHOW_TASK_TYPE_GROUP")) {
			if(groupId.equals("")) {
				titleText.setText("");
			} else {
				titleText.setText(groupName);
			}
		} else {
			titleText.setText("");
		}
		
		
		
		rightButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
		        
			@Override  
			public void onClick(View v) {  
				// The create-task screen opens only when UiUtils.checkPermission allows it; the
				// groupId and projectId passed are the current values, which may have been updated
				// from the project.
				if(UiUtils.checkPermission(UserGroupTaskActivity.this, null))
					ActivityNavigator.openCreateTask(UserGroupTaskActivity.this, groupId, projectId, "", false);
			}  
		}); 
		
		rightButton2 = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn2);
		rightButton2.setOnClickListener(new OnClickListener() {
		        
			@Override  
			public void onClick(View v) {  
				ActivityNavigator.openProjectInfo(UserGroupTaskActivity.this, projectId);
			}  
		}); 
		// The project-info button and the intro panel stay hidden until refreshProjectHeader finds
		// a cached project.
		rightButton2.setVisibility(View.GONE);
		
		projectIntroRoot.setVisibility(View.GONE);
	}
	
	/**
	 * The header is redrawn whenever the base activity reports a loading change, except while
	 * ProjectLoadTask runs. The header reads the cached project and closes the activity when it is
	 * missing, so redrawing before the load ends would close the screen.
	 */
	@Override
	public void onLoadingState(boolean isLoading) {
		if(projectTask == null) {
	        refreshProjectHeader();
		} 
	}
	
	/**
	 * In project mode it reads the cached project and fills the title with its completion percent,
	 * the sub title with the group name, the intro panel and the tab counts; it also sets groupId
	 * from the project. If the project is missing, the activity finishes. In the other modes it
	 * only hides the tomato tab.
	 */
	public void refreshProjectHeader() {
		
		if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
			ProjectItemContent project = DataService.getInstance().getProject(projectId);
			if(project != null) {
				titleSubText.setVisibility(View.VISIBLE);
				groupId = project.getFrom_group_id();
				rightButton2.setVisibility(View.VISIBLE);
				// Percent of tasks done, cut down to a whole number: 3 complete out of 12 gives
				// 3*100.0/12 = 25.0, shown as "25%".
				int percent = (int)(UiUtils.parseInt(project.getComplete_count(),0)*100.0f/UiUtils.parseInt(project.getTotal_count(),0));
				titleText.setText(project.getTitle() + " " + percent + "%");
				if(!project.getContent().equals("")) {
					projectIntro.setText("" + project.getContent());
					projectIntroRoot.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog shows the content of the project captured when this
							// listener was set, not one read again from the cache.
							showIntroDialog(project.getContent());
						}
						
					});
					projectIntroRoot.setVisibility(View.VISIBLE);
				} else {
					projectIntroRoot.setVisibility(View.GONE);
				}
				
				// A project with no source group has no tomato tab. With two tabs left, the weight
				// sum of 2 lets them fill the bottom bar.
				if(groupId == null || groupId.equals("")) {
					tomatoButton.setVisibility(View.GONE);
					tomatoDivider.setVisibility(View.GONE);
					bottomBar.setWeightSum(2.0f);
				}
				// Undone count is total minus complete, for example 12 - 3 = 9. The completed tab
				// shows the raw complete count string.
				int undone_count = UiUtils.parseInt(project.getTotal_count(),0) - UiUtils.parseInt(project.getComplete_count(),0);
				doingText.setText("" + undone_count + ")");
				completeText.setText("" + project.getComplete_count() + ")");
				
				if(project.getFrom_group_id().equals("")) {
					titleSubText.setText("");
				} else {
					GroupInfo group = DataService.getInstance().getGroupInfo(project.getFrom_group_id());
					// If the group is not cached, the sub title keeps whatever text it had before.
					if(group != null) {
						titleSubText.setText(group.getGroup_name());
					}
				}
				
			} else {
				// Without a cached project there is nothing to show, so the screen closes.
				finish();
			}
		} else {
			// Personal and group modes never show the tomato tab, so the bar is set to two weights
			// here as well.
			tomatoButton.setVisibility(View.GONE);
			tomatoDivider.setVisibility(View.GONE);
			bottomBar.setWeightSum(2.0f);
		}
	}
	
	/**
	 * Builds an alert dialog around a scrollable TextView. LinkMovementMethod lets link spans in
	 * the text respond to taps.
	 */
	public void showIntroDialog(String content) {
		
		TextView contentView = new TextView(this);
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder ab = DialogUtils2.createTitledBuilder(UserGroupTaskActivity.this,
				"");
		contentView.setText(content);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// The text color is forced to black only when DialogUtils2.isHoneycombOrLater() is true;
		// otherwise the default color is kept.
		if(DialogUtils2.isHoneycombOrLater())
			contentView.setTextColor(Color.BLACK);
		contentView.setPadding(UiUtils.dipToPx(15), UiUtils.dipToPx(10), UiUtils.dipToPx(15), UiUtils.dipToPx(20));
		ab.setView(contentView);
		// The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
		// their listener runs.
		ab.setNeutralButton("",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ab.show();
	}

	/**
	 * Does nothing for the tab already shown. Otherwise it highlights the chosen tab's text and
	 * icon in blue, greys the other two, sets the background, and calls refreshList to swap the
	 * visible list.
	 */
	public void switchTab(int tab) {
		if(tab != currentTab) {
			currentTab = tab;
			
			if(currentTab == TAB_DOING) {
				doingText.setTextColor(0xFF0079ff);
				doingImage.setImageResource(R.drawable.chat_job_undone_highlight_icon);
				completeText.setTextColor(getResources().getColor(R.color.gray_7a));
				completeImage.setImageResource(R.drawable.chat_job_done_icon);
				tomatoImage.setImageResource(R.drawable.chat_job_tomato_icon);
				tomatoText.setTextColor(getResources().getColor(R.color.gray_7a));
				rootLayout.setBackgroundColor(0xFFefefef);
				
			} else if(currentTab == TAB_COMPLETE) {
				doingText.setTextColor(getResources().getColor(R.color.gray_7a));
				doingImage.setImageResource(R.drawable.chat_job_undone_icon);
				completeText.setTextColor(0xFF0079ff);
				completeImage.setImageResource(R.drawable.icon_complete_task);
				tomatoImage.setImageResource(R.drawable.chat_job_tomato_icon);
				tomatoText.setTextColor(getResources().getColor(R.color.gray_7a));
				rootLayout.setBackgroundColor(0xFFffffff);
			} else if(currentTab == TAB_TOMATO) {
				doingText.setTextColor(getResources().getColor(R.color.gray_7a));
				doingImage.setImageResource(R.drawable.chat_job_undone_icon);
				completeText.setTextColor(getResources().getColor(R.color.gray_7a));
				completeImage.setImageResource(R.drawable.chat_job_done_icon);
				tomatoImage.setImageResource(R.drawable.chat_job_tomato_highlight_icon);
				tomatoText.setTextColor(0xFF0079ff);
				rootLayout.setBackgroundColor(0xFFefefef);
			}
			refreshList();
		}
		
	}
	
	/**
	 * Makes only the current tab's list visible and sets the empty hint text for that tab. It then
	 * shows or hides the hint depending on whether that tab's data is unloaded, empty or filled.
	 */
	public void refreshList() {
		
		if(currentTab == TAB_DOING) {
			tomatoList.setVisibility(View.INVISIBLE);
			completeList.setVisibility(View.INVISIBLE);
			jobList.setVisibility(View.VISIBLE);
			emptyHint.setText("\u6ca1\u6709\u5f85\u5904\u7406\u7684\u4efb\u52a1");
			// While the data is unloaded, the list's refresh is started and the hint is hidden, so
			// the empty text does not appear before any result arrives.
			if(jobs == null) {
				jobList.refresh();
				emptyHint.setVisibility(View.GONE);
			} else if(jobs.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
			// The adapter receives the same list reference, which may still be null when no load
			// has finished.
			jobListAdapter.setJobs(jobs);
		} else if(currentTab == TAB_COMPLETE){
			tomatoList.setVisibility(View.INVISIBLE);
			jobList.setVisibility(View.INVISIBLE);
			completeList.setVisibility(View.VISIBLE);
			emptyHint.setText("\u6ca1\u6709\u5df2\u5b8c\u6210\u7684\u4efb\u52a1");
			if(completedJobs == null) {
				completeList.refresh();
				emptyHint.setVisibility(View.GONE);
			} else if(completedJobs.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
			completeAdapter.setJobs(completedJobs);
		} else if(currentTab == TAB_TOMATO) {
			tomatoList.setVisibility(View.VISIBLE);
			completeList.setVisibility(View.INVISIBLE);
			jobList.setVisibility(View.INVISIBLE);
			emptyHint.setText("\u6ca1\u6709\u6b63\u5728\u505a\u7684\u4efb\u52a1");
			if(tomatoTasks == null) {
				tomatoList.refresh();
				emptyHint.setVisibility(View.GONE);
			} else if(tomatoTasks.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
			// TomatoTaskAdapter reads tomatoTasks directly, so a change notice is all it needs.
			tomatoAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDataChanged(Object obj) {
	}
	
	/*
	 * 修改任务成功后刷新任务列表
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is checked before the request code. Codes 5, 6 and 3 reload both job
		// lists from whatever screen returned them; only other codes reach the request-34 check,
		// which passes RESULT_OK back to this activity's caller.
		super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == 5 || 
    			resultCode == 6 || resultCode == 3) {
    		jobList.refresh();
    		completeList.refresh();
    		
    	} else if(requestCode == 34) {
    		
    		if(resultCode == Activity.RESULT_OK) {
    			setResult(Activity.RESULT_OK);
    		}
    	}
    }
	
	
	
	/**
	 * Loads one page of 20 completed jobs using the project, group or personal request according
	 * to taskType. Page 1 replaces completedJobs and later pages append to it. In project mode the
	 * counts in the response also update the cached project.
	 */
	public class CompletedJobsTask extends AsyncTask<Void, Void, Void> {
		private JobListContent jobListResult;
		private int pageNumber ;
		
		CompletedJobsTask(int pageNumber) {
			this.pageNumber = pageNumber;
		}
		
		@Override  
		protected Void doInBackground(Void... arg0) {  
			if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
				// The group request is used only when a group id is known; an empty group id falls
				// through to the personal completed-jobs request.
				jobListResult = ApiClient.getProjectJobs(currentUser.getId(), currentUser.getToken(), projectId, pageNumber, 20, true, false, false);
			} else if(taskType.equals("INTENT_SHOW_TASK_TYPE_GROUP") && !groupId.equals("")) {
				jobListResult = ApiClient.getGroupJobs(currentUser.getId(), currentUser.getToken(), groupId, pageNumber, 20, true, true, false, false);
			} else {
				jobListResult = ApiClient.getCompletedJobs(currentUser.getId(), currentUser.getToken(), groupId, pageNumber);
			}
			return null;
		}  
		
		@Override  
	    protected void onPreExecute() {  
			// Only later pages show the footer spinner; page 1 is driven by the pull-to-refresh
			// header instead.
			if(pageNumber > 1)
				footerLoader.showLoading();
			emptyHint.setVisibility(View.GONE);
	        super.onPreExecute();  
	    }  
	    @Override  
	    protected void onPostExecute(Void result) {  
			super.onPostExecute(result); 
			completedTask = null;
			if(UiUtils.isResultSuccess(jobListResult, UserGroupTaskActivity.this,false)) {
				
				if(completedJobs == null) {
					completedJobs = new ArrayList<JobItemContent>();
				}
				// Page 1 clears the old items before the new ones are added and ends the
				// pull-to-refresh header.
				if(pageNumber == 1) {
					completedJobs.clear();
					completeList.onRefreshComplete();
				}
				// A short page marks the end. If exactly 20 come back, the footer still offers
				// more, and the next page may then be empty.
				if(jobListResult.getData().size() < 20)
					footerLoader.showNoMore();
				else 
					footerLoader.showMore();
				completedJobs.addAll(jobListResult.getData());
				refreshList();
				
				if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
					ProjectItemContent project = DataService.getInstance().getProject(projectId);
					// Copies the total and complete counts from the response into the cached
					// project, saves it through updateProjects, and redraws the header so the
					// title percent and tab counts match.
					project.setTotal_count(jobListResult.getTotal_count());
					project.setComplete_count(jobListResult.getComplete_count());
					ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
					projects.add(project);
					DataService.getInstance().updateProjects(projects);
					refreshProjectHeader();
				}
			} else {
				// On failure, page 1 marks the pull refresh as failed. Later pages put the footer
				// back to its load-more state so the user can try again.
				if(pageNumber == 1) {
					completeList.onRefreshFailed();
				} else if(pageNumber > 1)
					footerLoader.showMore();
			}
	    } 
	}
	
	/**
	 * Loads all undone jobs in one request of up to 1000 items, using the project, group or
	 * personal request by taskType, and replaces jobs with the result.
	 */
	public class JobsTask extends AsyncTask<Void, Void, Void> {
		private JobListContent jobsResult;

		
		@Override  
		protected Void doInBackground(Void... arg0) {  
			if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
				jobsResult = ApiClient.getProjectJobs(currentUser.getId(), currentUser.getToken(), projectId, 1, 1000, false, true, false);
			} else if(taskType.equals("INTENT_SHOW_TASK_TYPE_GROUP") && !groupId.equals("")) {
				jobsResult = ApiClient.getGroupJobs(currentUser.getId(), currentUser.getToken(), groupId, 1, 1000, true, false, true, false);
			} else {
				jobsResult = ApiClient.getMyJobs(currentUser.getId(), currentUser.getToken(), groupId, false);
			}
			return null;
		}  
		@Override  
	    protected void onPreExecute() {  
	        super.onPreExecute(); 
	        emptyHint.setVisibility(View.GONE);
	        // onPreExecute runs on the main thread and issues the same request with its last
	        // argument true. A successful, non-empty result fills jobs and redraws the list before
	        // the background request finishes.
	        if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
				jobsResult = ApiClient.getProjectJobs(currentUser.getId(), currentUser.getToken(), projectId, 1, 1000, false, true, true);
			} else if(taskType.equals("INTENT_SHOW_TASK_TYPE_GROUP") && !groupId.equals("")) {
				jobsResult = ApiClient.getGroupJobs(currentUser.getId(), currentUser.getToken(), groupId, 1, 1000, true, false, true, true);
			} else {
				jobsResult = ApiClient.getMyJobs(currentUser.getId(), currentUser.getToken(), groupId, true);
			}
			if(UiUtils.isResultSuccess(jobsResult, UserGroupTaskActivity.this,false) && jobsResult != null && !jobsResult.getData().isEmpty()) {
				if(jobs == null) {
					jobs = new ArrayList<JobItemContent>();
				} else {
					jobs.clear();
				}
				jobs.addAll(jobsResult.getData());
				refreshList();
			}
	        
	    }  
	    @Override  
	    protected void onPostExecute(Void result) {  
	        super.onPostExecute(result);  
	        jobsTask = null;
	        // The background result replaces the list again, so it takes precedence over whatever
	        // onPreExecute showed.
	        if(UiUtils.isResultSuccess(jobsResult, UserGroupTaskActivity.this,false)) {
				jobList.onRefreshComplete();
				if(jobs == null) {
					jobs = new ArrayList<JobItemContent>();
				} else {
					jobs.clear();
				}
				jobs.addAll(jobsResult.getData());
				refreshList();
				
				if(taskType.equals("INTENT_SHOW_TASK_TYPE_PROJECT")) {
					ProjectItemContent project = DataService.getInstance().getProject(projectId);
					project.setTotal_count(jobsResult.getTotal_count());
					project.setComplete_count(jobsResult.getComplete_count());
					ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
					projects.add(project);
					DataService.getInstance().updateProjects(projects);
					refreshProjectHeader();
				}
				
			} else {

				// A failed load ends the pull header as failed and leaves jobs as it was.
				jobList.onRefreshFailed();
			}
	    } 
	    
	}
	
	
	
	/**
	 * Fetches project detail while the full-screen loading view is visible. On success it caches
	 * the project and draws the header and list. On failure, or when no data comes back, it closes
	 * the activity after a delay through IKanApplication.finishActivityDelayed.
	 */
	public class ProjectLoadTask extends AsyncTask<Void, Void, Void> {
		CreateProjectContent projectResult;
		
		@Override
		protected Void doInBackground(Void... params) {
			projectResult = ApiClient.getProjectDetail(currentUser.getId(), currentUser.getToken(),projectId);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The field is nulled before refreshProjectHeader runs, so later onLoadingState
			// callbacks go back to redrawing the header.
			projectTask = null;
			if(UiUtils.isResultSuccess(projectResult, UserGroupTaskActivity.this,false) && projectResult.getData()!= null) {
		        loadingView.setVisibility(View.GONE);
				DataService.getInstance().addProject(projectResult.getData());
				refreshProjectHeader();
				refreshList();
			} else {
				IKanApplication.finishActivityDelayed(UserGroupTaskActivity.this);
			}
			super.onPostExecute(result);
		}

	}
	
	
	/**
	 * Loads the tomato tasks for the current group and project. When there is no current user, no
	 * request is made and tomatoResult stays null for the success check.
	 */
	public class TomatoTaskLoadTask extends AsyncTask<Void, Void, Void> {
		
		private TomatoTaskListContent tomatoResult = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			if(currentUser != null) {
				tomatoResult = ApiClient.getTomatoTasks(currentUser.getId(), currentUser.getToken(),groupId,projectId);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyHint.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tomatoTask = null;
			if(UiUtils.isResultSuccess(tomatoResult, UserGroupTaskActivity.this,false)) {
				// On success tomatoTasks is created or cleared, so a reload replaces the old rows
				// rather than adding to them.
				if(tomatoTasks == null) {
					tomatoTasks = new ArrayList<TomatoTaskListContent.TomatoTaskContent>();
				} else {
					tomatoTasks.clear();
				}
				
				// A successful response with no data leaves an empty list, which makes refreshList
				// show the empty hint.
				if(tomatoResult.getData() != null) {
					tomatoTasks.addAll(tomatoResult.getData());
				}
				tomatoList.onRefreshComplete();
				refreshList();
			} else {

				tomatoList.onRefreshFailed();
			}
		}
	}
	
	/**
	 * Shared by TomatoTaskLoadTask, refreshList and the adapter. Null means not loaded yet, and
	 * the adapter then reports zero rows.
	 */
	private ArrayList<TomatoTaskContent> tomatoTasks = null;
	boolean isFirstShow = true;
	private TomatoTaskLoadTask tomatoTask = null;
	/**
	 * Adapter for the tomato list that reads tomatoTasks directly and binds one task per row with
	 * its owner, content, end date and clock time.
	 */
	public class TomatoTaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tomatoTasks==null?0:tomatoTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tomatoTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Row views are looked up once per inflated row and kept in the view's tag, so recycled
		 * rows skip findViewById.
		 */
		public class ViewHolder {
			public TextView content;
			public TextView time;
			public ImageView avatar;
			public RelativeLayout root;
			public TextView taskTime;
			public TextView userName;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.tomato_user_listarray, null);
				//任务内容
				holder.content = (TextView) convertView.findViewById(R.id.tomato_task_content);
				//时间
				holder.time = (TextView) convertView.findViewById(R.id.tomato_time);
				holder.avatar = (ImageView) convertView.findViewById(R.id.tomato_user_avatar);
				holder.root = (RelativeLayout) convertView.findViewById(R.id.tomato_user_root);
				holder.taskTime = (TextView) convertView.findViewById(R.id.tomato_task_time);
				holder.userName= (TextView) convertView.findViewById(R.id.tomato_user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TomatoTaskContent item = (TomatoTaskContent) getItem(position);
			
			// The click listener is set again on every bind, so the position always belongs to the
			// row now shown. The tapped position and every task id, in list order, are passed to
			// the tomato task screen.
			holder.root.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> taskIds = new ArrayList<String>();
					for(TomatoTaskContent tt:tomatoTasks) {
						taskIds.add(tt.getId());
					}
					ActivityNavigator.openTomatoTasks(UserGroupTaskActivity.this, groupName, position,taskIds);
				}
			});
			// The task owner is looked up in the cached members of the current group.
			final GroupUser user = DataService.getInstance().getGroupUser(groupId, item.getUser_id());
			if(user != null) {
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar,
						ImageOptions.getDefaultAvatar(), imageLoadListener);
				holder.userName.setText(user.getNickname());
				holder.avatar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityNavigator.openUserInfo(UserGroupTaskActivity.this, user);
					}
					
				});
			} else {
				// When the owner is not cached, the name, avatar listener and image are reset.
				// Otherwise a recycled row would keep the previous owner's data.
				holder.userName.setText("");
				holder.avatar.setOnClickListener(null);
				holder.avatar.setImageBitmap(ImageOptions.getDefaultAvatar());
			}

			holder.content.setText(item.getContent());
			if(item.getEnd_date().equals("")) {
				holder.taskTime.setText("");
			} else {
				holder.taskTime.setText(item.getEnd_date());
			}
			// The status "1-expire" shows the end date in a different color from all other
			// statuses.
			if(item.getStatu().equals("1-expire")) {
				holder.taskTime.setTextColor(0xffeaad9b);
			} else {
				holder.taskTime.setTextColor(0xffcdcdcd);
			}
			showTomato(item,holder.time);
			return convertView;
		}
		
		// Shows the clock run time as mm:ss
		public void showTomato(TomatoTaskContent task,TextView time) {
			// A clock value that will not parse counts as 0 and shows "00:00". 125 seconds gives
			// 125/60 = 2 and 125%60 = 5, shown as "02:05". Minutes are not capped, so 3700 seconds
			// shows "61:40".
			int total = UiUtils.parseInt(task.getClock_runtime(),0);
			int minute = total/60;
			int second = total%60;
			DecimalFormat df = new DecimalFormat("00");
			String timeText = df.format(minute) + ":" + df.format(second);
			time.setText(timeText);
		}
		
	}




}
