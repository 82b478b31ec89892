/*
 * Lets the user pick one business record and returns it as the activity result: a project, a task,
 * a sales opportunity or a sales target, chosen by the type code of the ShenpiCustomValueContent
 * passed in the intent. Two lists use the same adapter class. The related list is filled from
 * DataService caches or from paged ApiClient list tasks. The search list is filled by local
 * filtering for tasks, or by paged ApiClient search tasks for the other types. Each running
 * AsyncTask is kept in a field that is set back to null when it finishes or is cancelled, and new
 * requests check that field first. Any pick writes value and value_name into the incoming content
 * object, returns it with RESULT_OK and finishes.
 */
package com.jalvenix.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.JobCreateTask;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.JobSearchContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetListContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.RoundProgressBar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.UserScopedRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class ApplicationChooseRelatedActivity extends GroupsBaseActivity {

	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = STATE_IDLE + 1;
	private static final int STATE_SUCCESS = STATE_LOADING + 1;
	private static final int STATE_ERROR = STATE_SUCCESS + 1;
	private static final int STATE_EMPTY = STATE_ERROR + 1;
	private static final int STATE_MORE = STATE_EMPTY + 1;

	/**
	 * 关联的业务
	 */
	private ArrayList<Object> relatedItems = new ArrayList<Object>();
	/**
	 * 搜索的业务
	 */
	private ArrayList<Object> searchItems = new ArrayList<Object>();

	private LoadingView searchLoading;
	private LoadingView relatedLoading;
	private LinearLayout leftButton;
	private TextView titleText;
	private RelativeLayout searchButton;
	private RelativeLayout searchCover;
	private EditText searchEdit;
	private ListView relatedListView;
	private ListView searchListView;
	private LinearLayout rightButton;
	private TextView rightText;
	private RelativeLayout emptyHint;

	/**
	 * Carries the request in and the pick out: getType selects which kind of record every list,
	 * task and view branch handles, and setValue/setValue_name are overwritten on the chosen row
	 * before it is put back into the result intent.
	 */
	private ShenpiCustomValueContent customValue;

	/**
	 * Footer controllers add a load-more row to each list; its click calls loadMore for the search
	 * list or loadMoreRelated for the related list.
	 */
	private LoadMoreController2 searchFooter = null;
	private LoadMoreController2 relatedFooter = null;

	/**
	 * 关联项目ID
	 */
	private String projectId;
	/**
	 * 关联群ID
	 */
	private String groupId;
	/**
	 * 关联客户ID
	 */
	private String customerId;
	/**
	 * Both adapters hold the activity's own list objects by reference, so adding to or clearing
	 * relatedItems or searchItems followed by notifyDataSetChanged is enough to refresh the
	 * screen.
	 */
	private RelatedItemAdapter relatedAdapter;
	private RelatedItemAdapter searchAdapter;
	private LinearLayout clearButton;
	/**
	 * Page number the next search load-more asks for; it is advanced only when a search result
	 * page holds exactly 20 items.
	 */
	private int nextPage = 0;
	/**
	 * Page number the next related-list load-more asks for; it is set from the last full page of a
	 * related list task, like nextPage.
	 */
	private int relatedPage = 0;

	/**
	 * 搜索关键词
	 */
	private String keyword;

	/**
	 * Non-null while a related-list request is running; loadSalesOpportunities and loadSaleTargets
	 * start nothing until onPostExecute sets it back to null, so one page request runs at a time.
	 */
	private SalesOpportunityListTask salesOpportunityTask = null;
	private SaleTargetListTask saleTargetTask = null;
	/**
	 * Search tasks held so cancelTasks can stop them and loadMore can tell whether a request is
	 * still running.
	 */
	private UserScopedRequestTask searchLoader = null;
	private LinearLayout searchLeftButton;
	private SaleTargetSearchTask saleTargetSearchTask = null;
	private SalesOpportunitySearchTask salesOpportunitySearchTask = null;
	private ProjectSearchTask projectSearchTask = null;
	/**
	 * Default start and end times for a task created from the search header, filled by initDates
	 * as the current time and one hour later.
	 */
	private String startDate;
	private String endDate;
	/**
	 * Visibility passed to the owner picker and copied into a new task; buildJobDetail may replace
	 * it with "owner_only".
	 */
	private String visibleTypeDefault = "";
	private RelativeLayout headRoot;
	private View headView;
	private TextView belongText;
	/**
	 * Users offered as task owners in the owner picker, rebuilt by loadOwners from the current
	 * customer, project or group.
	 */
	private ArrayList<GroupInfoContent.GroupUser> ownerUsers = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * Component of the calling screen. When it is SmartCoverActivity or
	 * WorkTimeCountBoardActivity, the screen opens in search mode, shows the create-task header,
	 * and back or the right button leaves the screen.
	 */
	private ComponentName callerComponent;

	@Override
	public void setBusy(boolean whatever) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_choose_related);

		// The type code and the target of the result both come from this extra; without it nothing
		// on the screen can work, hence the early finish below.
		customValue = (ShenpiCustomValueContent) getIntent()
				.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		callerComponent = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		// The owning group, project and customer for a task created here start from the values
		// saved at the last task creation. They can later be replaced by the owner picker result
		// in onActivityResult.
		groupId = AppConfigs.getString("LAST_CREATE_TASK_GROUPID");
		projectId = AppConfigs.getString("LAST_CREATE_TASK_PROJECTID");
		customerId = AppConfigs.getString("LAST_CREATE_TASK_CUSTOMERID");

		if (customValue == null) {
			finish();
			return;
		}

		// initViews must run before loadRelatedItems, because loadRelatedItems calls
		// notifyDataSetChanged on relatedAdapter, which initViews creates.
		initViews();

		loadRelatedItems();
	}

	/**
	 * Fills the related list by type. "11" copies the cached project list and "13" copies the
	 * cached undone tasks followed by the started tasks, both synchronously. "10" and "14" start
	 * page 1 of an ApiClient list task that fills relatedItems later. Null cache lists are
	 * skipped, so an empty cache just gives an empty list.
	 */
	private void loadRelatedItems() {
		if (customValue.getType().equals("11")) {
			ArrayList<ProjectListContent.ProjectItemContent> projects = DataService.getInstance()
					.getProjectList();
			if (null != projects) {
				relatedItems.addAll(projects);
			}
			relatedAdapter.notifyDataSetChanged();
		} else if (customValue.getType().equals("13")) {
			ArrayList<JobListContent.JobItemContent> undoneList = DataService.getInstance()
					.getUndoneJobList();
			ArrayList<JobListContent.JobItemContent> startList = DataService.getInstance()
					.getStartedJobList();

			if (null != undoneList) {
				relatedItems.addAll(undoneList);
			}
			if (null != startList) {
				relatedItems.addAll(startList);
			}
			relatedAdapter.notifyDataSetChanged();

			// For the two search-mode callers the search list starts as a copy of every task, so
			// the opened search cover is not empty before anything is typed.
			if ((callerComponent != null && callerComponent.getClassName().equals(
					"com.jalvenix.activity.SmartCoverActivity"))
					|| (callerComponent != null && callerComponent.getClassName()
							.equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))) {
				searchItems.addAll(relatedItems);
			}

		} else if (customValue.getType().equals("10")) {
			loadSalesOpportunities(1);
		} else if (customValue.getType().equals("14")) {
			loadSaleTargets(1);
		}
		
		// Owners and default dates are prepared for every type, even though only the create-task
		// header uses them.
		loadOwners();
		initDates();

	}

	/**
	 * Binds the views and wires the title bar, search box, lists and footers. The branches at the
	 * end decide whether the search cover opens at once (search-mode callers) or only when the
	 * search button is tapped.
	 */
	private void initViews() {
		searchLoading = (LoadingView) findViewById(R.id.search_wait_loading);
		searchLoading.setVisibility(View.INVISIBLE);
		relatedLoading = (LoadingView) findViewById(R.id.related_wait_loading);
		relatedLoading.setVisibility(View.INVISIBLE);

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApplicationChooseRelatedActivity.this.finish();
			}

		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(getTitleText());

		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		searchButton = (RelativeLayout) findViewById(R.id.choose_related_search_btn);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		emptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
		clearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);
		rightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		// The right title button leaves the screen for search-mode callers and otherwise just
		// closes the search cover. In both cases any running search is cancelled and the keyboard
		// is hidden.
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((callerComponent != null && callerComponent.getClassName().equals(
						"com.jalvenix.activity.SmartCoverActivity"))
						|| (callerComponent != null && callerComponent.getClassName()
								.equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))) {
					finish();
				} else {
					searchCover.setVisibility(View.GONE);
					searchLoading.setVisibility(View.INVISIBLE);
					emptyHint.setVisibility(View.GONE);
				}

				cancelTasks();

				UiUtils.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
			}
		});

		rightText = (TextView) findViewById(R.id.search_titlebar_right_text);
		rightText.setText("");

		relatedListView = (ListView) findViewById(R.id.related_list);
		relatedAdapter = new RelatedItemAdapter(relatedItems);
		relatedListView.setAdapter(relatedAdapter);

		searchListView = (ListView) findViewById(R.id.search_list);

		searchAdapter = new RelatedItemAdapter(searchItems);
		
		// The header must be added before setAdapter on the search list, because ListView accepts
		// header views only before an adapter is set.
		if ((callerComponent!=null&&callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
				||(callerComponent != null && callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))) {
			initHeaderView();
			searchListView.addHeaderView(headView);
		}
		

		searchListView.setAdapter(searchAdapter);

		// Pressing the IME search key with a blank box shows a toast and keeps the search list
		// unchanged. Otherwise the trimmed text becomes the keyword and a fresh page-1 search
		// starts. Returning true consumes only the search action.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String keywords = searchEdit.getText().toString().trim();
					if (keywords.equals("")) {
						UiUtils.showToast("", 10);
					} else {
						keyword = keywords;
						UiUtils.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
						searchRelated(keyword);
					}

					return true;
				}

				return false;
			}
		});
		
		// For tasks ("13") the list re-filters on every edit, not only on the search key. The
		// header row, if present, is shown only while the trimmed text is non-empty, because the
		// create action needs a title.
		if(customValue.getType().equals("13")){
			searchEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
		
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The keyword is trimmed before it is stored, so searchRelated lower-cases a
					// value without surrounding spaces.
					keyword = s.toString().trim();
					if(headRoot!=null){
						if(s.toString().trim().length()>0){
							headRoot.setVisibility(View.VISIBLE);
						}else{
							headRoot.setVisibility(View.GONE);
						}
					}
					searchRelated(keyword);
				}
			});
		}
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		// The footers are created after the header is added and before any load, so the task
		// callbacks can always call them.
		searchFooter = new LoadMoreController2(this, searchListView,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						loadMore();
					}
				});

		relatedFooter = new LoadMoreController2(this, relatedListView,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						loadMoreRelated();
					}
				});

		// Search-mode callers get the cover, focus and keyboard immediately. searchItems is not
		// cleared here, so the task list seeded in loadRelatedItems stays visible.
		if ((callerComponent!=null&&callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
				||(callerComponent != null && callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))) {
			searchCover.setVisibility(View.VISIBLE);
			searchEdit.setText("");
			searchEdit.requestFocus();
			searchFooter.hideFooter();
			emptyHint.setVisibility(View.INVISIBLE);

			searchAdapter.notifyDataSetChanged();
			nextPage = 0;
			UiUtils.showKeyboard(this, searchEdit);
		} else {
			// Other callers open search on tap. The old results are cleared and nextPage is reset
			// so a new search starts from the first page.
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchCover.setVisibility(View.VISIBLE);
					searchEdit.setText("");
					searchEdit.requestFocus();

					searchItems.clear();
					searchFooter.hideFooter();
					emptyHint.setVisibility(View.INVISIBLE);

					searchAdapter.notifyDataSetChanged();
					nextPage = 0;
					UiUtils.showKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);

				}
			});
		}
	}
	
	/**
	 * Inflates the create-task header for the search list. Start creates a task titled with the
	 * search text. The belong label opens the owner picker with the current project, ownerUsers
	 * and the user id. The header starts hidden until the text watcher sees input.
	 */
	private void initHeaderView() {
		headView = View.inflate(currentActivity, R.layout.task_search_list_headview, null);
		belongText = (TextView) headView.findViewById(R.id.task_belong);
		headRoot = (RelativeLayout) headView.findViewById(R.id.root_headview);
		headRoot.setVisibility(View.GONE);
		TextView startText = (TextView) headView.findViewById(R.id.task_start);
		startText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitTask();
			}
		});
		belongText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String group_id = ApplicationChooseRelatedActivity.this.groupId;
				// For the another_user_id relation the picker receives no group id; otherwise the
				// current groupId is passed on.
				if(getRelatedType().equals("another_user_id")){
					group_id = "";
				}
				ActivityNavigator.openTaskBelongPicker(ApplicationChooseRelatedActivity.this,
						8, group_id, "", "",
						ApplicationChooseRelatedActivity.this.visibleTypeDefault, "", "", "", "", "",
						"", "", ApplicationChooseRelatedActivity.this.projectId,
						ownerUsers, currentUser.getId());
			}
		});
		updateBelongText();
	}
	
	/**
	 * Start is now in the default time zone and end is one hour later. Spillover lets the hour
	 * roll into the next day, so 23:30 gives an end time of 00:30 on the following day.
	 */
	private void initDates() {
		DateTime dateTime = DateTime.now(TimeZone.getDefault());
		DateTime nextDateTme = dateTime.plus(0, 0, 0, 1, 0, 0, 0,
				DateTime.DayOverflow.Spillover);
		startDate = dateTime.format("YYYY-MM-DD hh:mm");
		endDate = nextDateTme.format("YYYY-MM-DD hh:mm");
	}

	/**
	 * Builds the task record sent to JobCreateTask, and later the cached copy. The current user is
	 * creator and sole owner, the times come from initDates, the level is normal, and exactly one
	 * relation field is set according to getRelatedType.
	 */
	private JobDetailResultContent.JobDetailContent buildJobDetail(String jobId,
			String content) {
		JobDetailResultContent.JobDetailContent jobDetail = new JobDetailResultContent.JobDetailContent();

		jobDetail.setAvatar(currentUser.getAvatar());
		jobDetail.setContent(content);
		jobDetail.setContent_rich("");
		jobDetail.setCreated("");
		jobDetail.setCycle_type("");
		jobDetail.setCycle_end("");
		jobDetail.setEnd_date(endDate);
		jobDetail.setStart_date(startDate);
		jobDetail.setSchedule_duration(null);
		jobDetail.setEnd_minutes("");
		jobDetail.setFeeds(null);
		jobDetail.setProject_id(projectId);

		// Only the field matching the relation type is filled. A customer relation therefore
		// leaves from_group_id at whatever default JobDetailContent gives it.
		if (getRelatedType().equals("from_group_id")) {
			jobDetail.setFrom_group_id(groupId);
			jobDetail.setFrom_group_name("");
		} else if (getRelatedType().equals("customer_id")) {
			jobDetail.setCustomer_id(customerId);
		} else {
			jobDetail.setP2p_another_uid(getAnotherUserId());
		}

		jobDetail.setVisible(visibleTypeDefault);

		// Visibility is forced to "owner_only" when no group is attached and the task either has
		// no project or its project is not cross-department. Only a group task or a
		// cross-department project task keeps visibleTypeDefault.
		if (jobDetail.getFrom_group_id().equals("")) {
			if (jobDetail.getProject_id().equals("")) {
				jobDetail.setVisible("owner_only");
			} else {
				if (!isCrossDepProject()) {
					jobDetail.setVisible("owner_only");
				}
			}
		}

		jobDetail.setId(jobId);
		jobDetail.setIs_cycle("0");
		jobDetail.setLevel("1-normal");
		jobDetail.setModified("");
		jobDetail.setNickname(currentUser.getNickname());

		// The owner entry is looked up in DataService by the current user's id rather than built
		// from currentUser, so it carries the cached group-user data.
		ArrayList<GroupInfoContent.GroupUser> owners = new ArrayList<GroupInfoContent.GroupUser>();
		owners.add(DataService.getInstance().getGroupUser(currentUser.getId()));

		jobDetail.setOwners(owners);

		jobDetail.setNotice_set(new ArrayList<>());
		jobDetail.setProject_id(projectId);
		jobDetail.setProject_title("");
		jobDetail.setStatu("2-normal");
		jobDetail.setUser_id(currentUser.getId());

		return jobDetail;
	}

	/**
	 * Creates a task titled with the untrimmed search text. Empty text only shows a toast. On
	 * success the new job is cached, the ids used are remembered in AppConstants for the next
	 * creation, and the job id and content are returned through customValue exactly as if an
	 * existing task had been picked.
	 */
	private void submitTask() {
		
		String content = searchEdit.getText().toString();
		if (content.equals("")) {
			UiUtils.showToast("请在搜索框中填写标题", 10);
		} else {
			UiUtils.hideKeyboard(currentActivity, searchEdit);
			final JobDetailResultContent.JobDetailContent jobDetail = buildJobDetail("",
					content);
			// The first record is built with an empty id because the server assigns it. onSuccess
			// rebuilds it with the returned id and content before saving it locally.
			new JobCreateTask(jobDetail, getRelatedType(), new JobCreateTask.JobCreateCallback() {
				@Override
				public void onFinish() {
					currentActivity.hideProgress();
				}

				@Override
				public void onStart() {
					currentActivity.showProgress();
				}

				@Override
				public void onSuccess(JobListContent.JobItemContent job) {
					JobActionHelper.saveJobDetail(buildJobDetail(job.getId(),
							job.getContent()));
					DataService.getInstance().addJob(job);

					// Saving the ids here lets the next task creation start with the same owning
					// customer, project or group.
					AppConstants.lastCreateTaskGroupId = groupId;
					AppConstants.lastCreateTaskProjectId = projectId;
					AppConstants.lastCreateTaskCustomerId = customerId;
					customValue.setValue(job.getId());
					customValue.setValue_name(job.getContent());

					Intent intent = new Intent();

					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, intent);
					finish();
				}

				@Override
				public void onFailure() {
					UiUtils.showToast("", 10);
				}
			}, false).execute();
		}
		
	}
	
	/**
	 * Derives the relation kind for a new task from the current ids. A non-empty customerId wins
	 * and gives "customer_id". Otherwise a non-empty groupId gives a group-based type. With
	 * neither, the result is an empty string, which buildJobDetail treats like the user branch.
	 */
	private String getRelatedType() {
		String creatType;
		if (customerId == null || customerId.equals("")) {
			if (groupId == null || groupId.equals("")) {
				creatType = "";
			} else {
				if (groupId.startsWith("")) {
					creatType = "another_user_id";
				} else {
					creatType = "from_group_id";
				}
			}
		} else {
			creatType = "customer_id";
		}

		return creatType;
	}
	
	/**
	 * Renders the "在 …" belong label as HTML with a blue highlight, checking customer, then
	 * project, then group. A customer or project missing from DataService leaves the label empty,
	 * while a missing group falls back to the personal text.
	 */
	private void updateBelongText() {
		String str = "";
		if (!customerId.equals("")) {
			CustomerItemContent customer = DataService.getInstance().getCustomer(
					customerId);
			if (customer != null) {
				str += "在<font color=#4385f5>[客户]" + customer.getName()+ "</font>";
			}
		} else if (!projectId.equals("")) {
			ProjectItemContent project = DataService.getInstance().getProject(projectId);
			if (project != null) {
				str += "在<font color=#4385f5>[项目]" + project.getTitle() + "</font>";
			}
		} else {
			if (getRelatedType().equals("from_group_id")) {
				GroupInfo group = DataService.getInstance().getGroupInfo(groupId);
				if (group == null) {
					str += "在<font color=#4385f5>个人</font>";
				} else {
					str += "在<font color=#4385f5>[部门]" + group.getGroup_name()+ "</font>";
				}
			} else {
				str += "在<font color=#4385f5>个人</font>";
			}
		}
		belongText.setText(Html.fromHtml(str));
	}

	
	
	public String getAnotherUserId() {
		String str = groupId.replaceFirst("", "");
		return str;
	}
	
	/**
	 * True only when no group is set, a project is set, and DataService has that project with
	 * is_crossdep "true"; any other combination, including an uncached project, gives false.
	 */
	private boolean isCrossDepProject() {
		boolean ret = false;

		if (groupId.equals("") && !projectId.equals("")) {
			ProjectItemContent project = DataService.getInstance().getProject(projectId);
			if (project != null && project.getIs_crossdep().equals("true")) {
				ret = true;
			}
		}

		return ret;
	}

	
	/**
	 * Rebuilds the owner candidates offered by the picker. Customer relations use
	 * loadCustomerOwners, and the another_user_id relation offers only the current user.
	 * Cross-department projects offer the current user if they are an owner or member, and
	 * otherwise all project owners. For anything else the group decides the candidates, as below.
	 */
	private void loadOwners() {
		ownerUsers.clear();
		UserProfile user = UserSession.getUserProfile();
		if (getRelatedType().equals("customer_id")) {
			ownerUsers.addAll(loadCustomerOwners());
		} else if(getRelatedType().equals("another_user_id")){
			GroupUser item = new GroupUser();
			item.setUser_id(user.getId());
			item.setNickname(user.getNickname());
			item.setAvatar(user.getAvatar());
			ownerUsers.add(item);
		}  else {
			// The cross-department branch returns early even when no owner uid resolves, so the
			// group fallback below is not used for such projects.
			if (isCrossDepProject()) {
				ProjectItemContent project = DataService.getInstance()
						.getProject(projectId);
				if (project != null && project.getIs_crossdep().equals("true")) {
					if (project.isOwner(user.getId())
							|| project.isMember(user.getId())) {
						GroupUser item = new GroupUser();
						item.setUser_id(user.getId());
						item.setNickname(user.getNickname());
						item.setAvatar(user.getAvatar());
						ownerUsers.add(item);
					} else {
						// 添加所有的项目总负责人
						if (project.getOwner_uids() != null) {
							for (String uid : project.getOwner_uids()) {
								GroupUser u = DataService.getInstance().getGroupUser(uid);
								if (u != null) {
									ownerUsers.add(u);
								}
							}
						}
					}
					return;
				}
			}

			// With no cached group, or when the current user belongs to the group, the only
			// candidate is the current user.
			GroupInfo group = DataService.getInstance().getGroupInfo(groupId);
			if (group == null || group.getUser(user.getId()) != null) {
				GroupUser owner = new GroupUser();
				owner.setUser_id(user.getId());
				owner.setNickname(user.getNickname());
				owner.setAvatar(user.getAvatar());
				ownerUsers.add(owner);
				return;
			}

			// Otherwise every group member whose user_role is 2 is offered; the list stays empty
			// if none has that role.
			for (GroupUser u : group.getGroup_users()) {
				if (u.getUser_role() == 2) {
					ownerUsers.add(u);
				}
			}
		}
	}
	
	/**
	 * The current user is the only owner when they manage the customer. Otherwise the owners are
	 * the customer's owner uids that resolve to cached group users, skipping unknown ones. An
	 * unknown customer gives an empty list.
	 */
	private ArrayList<GroupUser> loadCustomerOwners() {
		CustomerItemContent customer = DataService.getInstance().getCustomer(
				customerId);
		ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		if (customer != null) {
			if (customer.isCustomerManager(currentUser.getId())) {
				GroupUser user = new GroupUser();
				user.setUser_id(currentUser.getId());
				user.setNickname(currentUser.getNickname());
				user.setAvatar(currentUser.getAvatar());
				owners.add(user);
			} else if (customer.getOwner_uids() != null) {
				for (String ownerId : customer.getOwner_uids()) {
					GroupUser user = DataService.getInstance().getGroupUser(
							ownerId);
					if (user != null) {
						owners.add(user);
					}
				}
			}
		}

		return owners;
	}
	

	/**
	 * Only type "10" has a non-empty title; the title bar text is set once from this in initViews.
	 */
	private String getTitleText() {
		String ret = "";

		if (customValue.getType().equals("11")) {
			ret = "";
		} else if (customValue.getType().equals("13")) {
			ret = "";
		} else if (customValue.getType().equals("10")) {
			ret = "选择销售机会";
		} else if (customValue.getType().equals("14")) {
			ret = "";
		}

		return ret;
	}

	/**
	 * Cancels every search request and clears its field. cancel(true) on an AsyncTask skips
	 * onPostExecute, which is where the fields are normally reset, so clearing them here is what
	 * lets loadMore and searchRelated start new requests. The related list tasks are left running.
	 */
	private void cancelTasks() {
		if (searchLoader != null) {
			searchLoader.cancel();
			searchLoader = null;
		}

		if (saleTargetSearchTask != null) {
			saleTargetSearchTask.cancel(true);
			saleTargetSearchTask = null;
		}

		if (salesOpportunitySearchTask != null) {
			salesOpportunitySearchTask.cancel(true);
			salesOpportunitySearchTask = null;
		}

		if (projectSearchTask != null) {
			projectSearchTask.cancel(true);
			projectSearchTask = null;
		}

	}

	/**
	 * Starts a new search from page 1. Results are cleared and older searches are cancelled first,
	 * so a reply for a previous keyword cannot add rows to the new list.
	 */
	private void searchRelated(String keyword) {
		searchItems.clear();
		cancelTasks();
		searchAdapter.notifyDataSetChanged();
		if (customValue.getType().equals("11")) {
			projectSearchTask = new ProjectSearchTask(1, keyword);
			projectSearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		} else if (customValue.getType().equals("13")) {
			searchAdapter.notifyDataSetChanged();
			// Tasks are filtered locally; the keyword is lower-cased here because filterJobs
			// compares it with lower-cased task content.
			filterJobs(this.keyword.toLowerCase());
		} else if (customValue.getType().equals("10")) {
			salesOpportunitySearchTask = new SalesOpportunitySearchTask(1, keyword);
			salesOpportunitySearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		} else if (customValue.getType().equals("14")) {
			saleTargetSearchTask = new SaleTargetSearchTask(1, keyword);
			saleTargetSearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	/**
	 * Fetches the next search page for the network types, using the nextPage left by the last full
	 * page. Nothing starts while a search of the same kind is still running. For tasks it runs the
	 * local filter again.
	 */
	private void loadMore() {
		if (customValue.getType().equals("11")) {
			if (projectSearchTask == null) {
				projectSearchTask = new ProjectSearchTask(nextPage, keyword);
				projectSearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		} else if (customValue.getType().equals("13")) {
			filterJobs(keyword);
		} else if (customValue.getType().equals("10")) {
			if (salesOpportunitySearchTask == null) {
				salesOpportunitySearchTask = new SalesOpportunitySearchTask(nextPage,
						keyword);
				salesOpportunitySearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		} else if (customValue.getType().equals("14")) {
			if (saleTargetSearchTask == null) {
				saleTargetSearchTask = new SaleTargetSearchTask(nextPage, keyword);
				saleTargetSearchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
	}

	/**
	 * Appends to searchItems every task in relatedItems whose lower-cased content contains the
	 * keyword. The keyword must already be lower case: "alpha" matches "Alpha plan", but "Alpha"
	 * matches nothing. The list is treated as tasks, so this is reached only for type "13".
	 */
	private void filterJobs(String keyword) {
		ArrayList<JobListContent.JobItemContent> jobs = (ArrayList<JobListContent.JobItemContent>) (ArrayList) relatedItems;
		for (JobItemContent job : jobs) {
			if (job.getContent().toLowerCase().contains(keyword)) {
				searchItems.add(job);
			}
		}

		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Only sales opportunities and sales targets page the related list; projects and tasks come
	 * whole from the cache.
	 */
	private void loadMoreRelated() {
		if (customValue.getType().equals("10")) {
			loadSalesOpportunities(relatedPage);
		} else if (customValue.getType().equals("14")) {
			loadSaleTargets(relatedPage);
		}
	}

	/**
	 * Runs a UserScopedRequestTask for the search list and reports through a RequestListener. Page
	 * 1 resets the list and shows the full loader, while later pages show the footer spinner.
	 * onResult clears searchLoader so another load can be created.
	 */
	private void loadSearchInternal(final int page, String keyword) {
		if (searchLoader == null) {
			searchLoader = new UserScopedRequestTask(page, keyword);
			searchLoader.setListener(new RequestListener() {
				@Override
				public void onStart() {
					if (page == 1) {
						searchLoading.setVisibility(View.VISIBLE);
						searchFooter.hideFooter();
						emptyHint.setVisibility(View.GONE);
						searchItems.clear();
						searchAdapter.notifyDataSetChanged();
					} else {
						searchFooter.showLoading();
					}
				}

				@Override
				public void onResult(BaseContent result) {
					JobSearchContent content = (JobSearchContent) result;
					searchLoader = null;
					if (page == 1) {
						searchItems.clear();
					}
					searchLoading.setVisibility(View.INVISIBLE);
					ArrayList<JobListContent.JobItemContent> jobs = null;
					if (UiUtils.checkResult(content, ApplicationChooseRelatedActivity.this,
							false)) {

						if (content.getData() != null && content.getData().getItems() != null) {
							jobs = content.getData().getItems();
							searchItems.addAll(jobs);
						}

						// A full page of 20 means more may follow, so load-more is offered and
						// nextPage advances; 20 items on page 1 sets nextPage to 2, while 7 items
						// hides the footer.
						if (jobs != null && jobs.size() == 20) {
							searchFooter.showLoadMore();
							nextPage = page + 1;
						} else {
							searchFooter.hideFooter();
						}
					} else if (page != 1) {
						searchFooter.showLoadMore();
					}

					if (searchItems.isEmpty()) {
						emptyHint.setVisibility(View.VISIBLE);
					} else {
						emptyHint.setVisibility(View.GONE);
					}

					searchAdapter.notifyDataSetChanged();
				}
			});
		}

		searchLoader.execute();
	}

	/**
	 * Starts a sales opportunity page for the related list unless one is already running; the
	 * guard drops the call rather than queueing it.
	 */
	private void loadSalesOpportunities(int page) {
		if (salesOpportunityTask == null) {
			salesOpportunityTask = new SalesOpportunityListTask(page);
			salesOpportunityTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	private void loadSaleTargets(int page) {
		if (saleTargetTask == null) {
			saleTargetTask = new SaleTargetListTask(page);
			saleTargetTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	/**
	 * For ordinary callers, back while the search cover is visible closes only the cover and
	 * consumes the key. Search-mode callers fall through to the default handling, which leaves the
	 * screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			if((callerComponent!=null&&callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
					||(callerComponent != null && callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))){

			}else{
				if (searchCover.getVisibility() == View.VISIBLE) {
					searchCover.setVisibility(View.GONE);
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fills searchItems from relatedItems by a case-insensitive title match, or with every project
	 * when the keyword is empty; "alp" matches a project titled "Alpha". The list is treated as
	 * projects, so it fits only the project type.
	 */
	public void filterProjects(String keyword) {
		searchItems.clear();
		if (keyword.equals("")) {
			searchItems.addAll(relatedItems);
		} else {
			ArrayList<ProjectListContent.ProjectItemContent> projects = (ArrayList<ProjectListContent.ProjectItemContent>) (ArrayList) relatedItems;
			for (ProjectItemContent projectItemContent : projects) {
				if (projectItemContent.getTitle().toLowerCase()
						.contains(keyword.toLowerCase())) {
					searchItems.add(projectItemContent);
				}
			}
		}

		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles request code 89 with RESULT_OK. Each non-null id extra replaces its own field and
	 * blanks the other two, checked in the order customer, group, project. If several extras are
	 * present the last one wins, so a customer plus a project keeps only the project.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 89
				&& RESULT_OK == resultCode) {
			String customerId = intent.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			String groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");
			String projectId = intent.getStringExtra("INTENT_PROJECT_ID_KEY");
			if (customerId != null) {
				this.customerId = customerId;
				this.groupId = "";
				this.projectId = "";
			}
			if (groupId != null) {
				this.groupId = groupId;
				this.customerId = "";
				this.projectId = "";
			}
			if (projectId != null) {
				this.projectId = projectId;
				this.customerId = "";
				this.groupId = "";
			}
			// Only the label is refreshed here; ownerUsers is not rebuilt for the new relation.
			updateBelongText();
		}
	}
	
	/**
	 * One adapter renders every record kind. getItemViewType maps the type code to a layout, so
	 * ListView recycles a row only into a row of the same kind and the holder in its tag matches.
	 */
	public class RelatedItemAdapter extends KeyValueAdapter {
		private ArrayList<Object> items = new ArrayList<Object>();

		/**
		 * Keeps the caller's list object itself, so later changes to that list reach this adapter.
		 */
		public RelatedItemAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		/**
		 * Values 0 to 4 name the layouts: 0 open task, 1 task finished by the user or complete, 2
		 * sales opportunity, 3 sales target, 4 project. The task type looks at the item itself, so
		 * finished and open tasks recycle separately.
		 */
		@Override
		public int getItemViewType(int position) {
			if (customValue.getType().equals("11")) {
				return 4;
			} else if (customValue.getType().equals("13")) {
				JobListContent.JobItemContent job = (JobItemContent) this.getItem(position);
				if (job.isUserFinish(currentUser.getId()) || job.isJobComplete()) {
					return 1;
				}
				return 0;
			} else if (customValue.getType().equals("10")) {
				return 2;
			} else if (customValue.getType().equals("14")) {
				return 3;
			}

			return 5;
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Dispatches on getItemViewType, so the convertView passed to each builder was made by
		 * that same builder.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			int type = getItemViewType(index);
			View result;
			if (type == 4) {
				result = getProjectView(index, convertView);
			} else if (type == 0) {
				result = getJobView(index, convertView);
			} else if (type == 1) {
				result = getCompletedJobView(index, convertView);
			} else if (type == 2) {
				result = getSalesOpportunityView(index, convertView);
			} else if (type == 3) {
				result = getSaleTargetView(index, convertView);
			} else {
				result = getEmptyView(index, convertView);
			}
			return result;
		}

		/**
		 * Builds an open-task row: owner names, content, time range and an importance badge. A tap
		 * returns the task unless its id starts with "offline".
		 */
		private View getJobView(int i, View view) {
			final JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(i);

			ItemViewHolder holder;

			if (view == null) {
				holder = new ItemViewHolder();

				view = getLayoutInflater().inflate(
						R.layout.listarray_group_task_list, null);

				holder.root = (RelativeLayout) view.findViewById(R.id.task_root);
				holder.memberText = (TextView) view.findViewById(R.id.task_member);
				holder.timeText = (TextView) view.findViewById(R.id.task_time);
				holder.contentText = (TextView) view.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView) view.findViewById(R.id.task_state_icon);
				holder.timeTipText = (TextView) view.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout) view.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout) view.findViewById(R.id.task_time_root);

				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}

			// The owner line is hidden when a task has no owners, so recycled rows do not keep a
			// previous task's names.
			if (job.getOwners() == null || job.getOwners().isEmpty()) {
				holder.memberText.setVisibility(View.GONE);
			} else {
				holder.memberText.setText(joinOwnerNames(job.getFrom_group_id(),
						job.getOwners()));
				holder.memberText.setVisibility(View.VISIBLE);
			}

			String str = UiUtils.getJobContent(job, ApplicationChooseRelatedActivity.this);
			holder.contentText.setText(str);

			boolean overdue = job.isJobExired();

			String startTime = job.getStart_date();
			String finishTime = job.getEnd_date_normal();
			DateTime today = DateTime.today(TimeZone.getDefault());

			try {
				DateTime dtstart = new DateTime(startTime);
				dtstart.isSameDayAs(today);
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinearLayout.LayoutParams crparams = (LinearLayout.LayoutParams) holder.contentRoot
					.getLayoutParams();

			// With neither start nor end time the time column is hidden and the content is
			// indented by 10dp instead. Both branches set the margin, because the same params
			// object is reused when a row is recycled.
			if (startTime.equals("") && finishTime.equals("")) {
				holder.timeRoot.setVisibility(View.GONE);
				crparams.leftMargin = UiUtils.dip2px(10);
			} else {
				crparams.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTipText.setVisibility(View.VISIBLE);

				// Overdue tasks show the time in red with the tip hidden; any other task resets
				// the grey colour so a recycled row does not stay red.
				if (overdue) {
					holder.timeText.setText("");
					holder.timeTipText.setVisibility(View.GONE);
					holder.timeText.setTextColor(0xffea6363);
				} else {
					holder.timeText.setTextColor(0xff555555);
					holder.timeTipText.setVisibility(View.VISIBLE);

					// The time column has three layouts: end time only, start time only, or a
					// range with the start in timeText and the end in timeTipText. Each time shows
					// only the clock time when it falls today and the full date otherwise.
					if (startTime.equals("")) {
						// 结束时间
						holder.timeTipText.setText("");

						if (job.isJobEndToday()) {
							holder.timeText.setText(UiUtils
									.formatTime(finishTime));
						} else {
							holder.timeTipText.setText(UiUtils
									.formatDateTime(finishTime));
						}
					} else {
						if (finishTime.equals("")) {
							// 开始时间
							holder.timeTipText.setText("");

							if (job.isJobStartToday()) {
								holder.timeText.setText(UiUtils
										.formatTime(startTime));
							} else {
								holder.timeText.setText(UiUtils
										.formatDateTime(startTime));
							}
						} else {
							// 时间段
							if (job.isJobEndToday()) {
								holder.timeTipText.setText(UiUtils
										.formatTime(finishTime));
							} else {
								holder.timeTipText.setText(UiUtils
										.formatDateTime(finishTime));
							}

							if (job.isJobStartToday()) {
								holder.timeText.setText(UiUtils
										.formatTime(startTime));
							} else {
								holder.timeText.setText(UiUtils
										.formatDateTime(startTime));
							}
						}
					}
				}
			}

			holder.contentRoot.setLayoutParams(crparams);

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ids starting with "offline" mark tasks not yet created on the server; such
					// rows show a dialog instead of returning a selection.
					if (job.getId().startsWith("offline")) {
						DialogUtils2
								.createTitledBuilder(
										ApplicationChooseRelatedActivity.this, "")
								.setMessage("任务还没有创建")
								.setPositiveButton("", null).show();
					} else {
						customValue.setValue(job.getId());
						customValue.setValue_name(UiUtils.getJobName(job));
						Intent intent = new Intent();
						intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY",
								customValue);
						setResult(RESULT_OK, intent);
						finish();
					}

				}
			});

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.stateIcon
					.getLayoutParams();

			// Importance sets the badge image and width, 50dp for "3-very_important" and 30dp for
			// "2-important"; any other level hides the badge.
			if (job.getLevel().equals("3-very_important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
				params.width = UiUtils.dip2px(50);
				holder.stateIcon.setLayoutParams(params);
			} else if (job.getLevel().equals("2-important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.important);
				params.width = UiUtils.dip2px(30);
				holder.stateIcon.setLayoutParams(params);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Builds a finished-task row with struck-through grey text and the owner names. Taps
		 * behave as in getJobView.
		 */
		public View getCompletedJobView(int i, View view) {
			ItemViewHolder holder;

			if (view == null) {
				holder = new ItemViewHolder();

				view = getLayoutInflater().inflate(
						R.layout.home_task_my_complete_listarray, null);

				holder.root = (RelativeLayout) view.findViewById(R.id.task_root);
				holder.memberText = (TextView) view.findViewById(R.id.task_member);
				holder.contentText = (TextView) view.findViewById(R.id.task_content);

				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}

			final JobItemContent job = (JobListContent.JobItemContent) getItem(i);

			// The strike-through flag is OR-ed into the existing paint flags, so the other flags
			// are kept. Only finished-task rows reuse this layout, so the flag never reaches open
			// tasks.
			int flag = holder.contentText.getPaintFlags();
			holder.contentText.getPaint().setFlags(
					flag | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.contentText.setTextColor(0xffaaaaaa);

			holder.contentText.setText(UiUtils.getJobContent(job,
					ApplicationChooseRelatedActivity.this));

			holder.memberText.setText(joinOwnerNames(job.getFrom_group_id(),
					job.getOwners()));

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (job.getId().startsWith("offline")) {
						DialogUtils2
								.createTitledBuilder(
										ApplicationChooseRelatedActivity.this, "")
								.setMessage("任务还没有创建")
								.setPositiveButton("", null).show();
					} else {
						customValue.setValue(job.getId());
						customValue.setValue_name(UiUtils.getJobName(job));
						Intent intent = new Intent();
						intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY",
								customValue);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});

			return view;
		}

		/**
		 * Builds a project row with title, progress ring, done/total count and a grey owner or
		 * department line. A tap returns the project id and title.
		 */
		private View getProjectView(int i, View view) {
			ItemViewHolder holder;

			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_group_project_list, null);

				holder = new ItemViewHolder();
				holder.root = (RelativeLayout) view
						.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout) view
						.findViewById(R.id.project_collect_root);

				holder.progressText = (TextView) view
						.findViewById(R.id.project_progress_text);
				holder.nameText = (TextView) view.findViewById(R.id.project_name);
				holder.progressPercentText = (TextView) view
						.findViewById(R.id.project_progress_percent);
				holder.numText = (TextView) view.findViewById(R.id.project_num_text);

				holder.groupNameText = (TextView) view
						.findViewById(R.id.group_name);
				holder.sectorView = (RoundProgressBar) view
						.findViewById(R.id.project_sector_root);

				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}

			final ProjectItemContent project = (ProjectItemContent) getItem(i);

			holder.nameText.setText(project.getTitle());

			holder.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customValue.setValue(project.getId());
					customValue.setValue_name(project.getTitle());

					Intent intent = new Intent();
					intent.putExtra(
							"INTENT_APPLICATION_CHOOSE_DATA_KEY",
							customValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			holder.collectRoot.setVisibility(View.GONE);
			// Archived projects ("1") hide the percent and count views and blank the progress
			// label. The ring is left as last drawn.
			if (project.getIs_archive().equals("1")) {
				holder.collectRoot.setVisibility(View.GONE);
				holder.progressPercentText.setVisibility(View.GONE);
				holder.numText.setVisibility(View.GONE);
				holder.progressText.setText("");
			} else {
				// The progress string is parsed with a default of 0. "45" sets both the label and
				// the ring to 45, with the count shown as complete_count/total_count, such as
				// "3/10".
				int progress = UiUtils.parseInt(project.getProgress(), 0);
				holder.progressText.setText(progress + "");
				holder.numText.setText(project.getComplete_count() + "/"
						+ project.getTotal_count());
				holder.sectorView.setProgress(progress);
			}

			String editStatus = "";

			// Cross-department projects show their owners, other projects their department name;
			// both are wrapped in a grey font tag rendered by Html.fromHtml.
			if (project.getIs_crossdep().equals("true")) {
				editStatus += "<font color=#AAAAAA>"
						+ project.getOwnerString() + "";
			} else {
				editStatus += "<font color=#AAAAAA>"
						+ project.getFrom_group_name() + "";
			}

			if (project.getProjectStatusText().equals("")) {
				editStatus += "<font color=#FE6363>延期"
						+ "</font>";
			} else if (project.getProjectStatusText().equals("")) {
				editStatus += "<font color=#AAAAAA>未开始"
						+ "</font>";
			}

			if (editStatus.equals("")) {
				holder.groupNameText.setVisibility(View.GONE);
			} else {
				holder.groupNameText.setVisibility(View.VISIBLE);
				holder.groupNameText.setText(Html.fromHtml(editStatus));
			}

			return view;
		}

		/**
		 * Joins owner nicknames with commas and keeps at most three names. For five owners the
		 * result is the first three names, with the total count appended right after the third
		 * name, and the loop stops. For two owners the result is "A,B". Null or empty input gives
		 * an empty string.
		 */
		public String joinOwnerNames(String fromGroupId,
				ArrayList<GroupInfoContent.GroupUser> owners) {
			if (owners == null || owners.isEmpty()) {
				return "";
			}
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < owners.size(); ++i) {
				result.append(owners.get(i).getNickname());
				if (i == 2 && owners.size() > 3) {
					result.append("" + owners.size() + "");
					break;
				} else {
					if (i < owners.size() - 1) {
						result.append(",");
					} else {
						result.append("");
					}
				}
			}
			return result.toString();
		}
		
		/**
		 * Fallback row for an unknown type code: a plain inflated layout with no data bound.
		 */
		public View getEmptyView(int i, View view) {
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.chat_dirty_listarray, null);
			}

			return view;
		}

		/**
		 * Builds a sales target row with title, real/target amounts, date span and a status
		 * showing percent progress. A tap returns the target id and title.
		 */
		private View getSaleTargetView(int i, View view) {
			ItemViewHolder holder;

			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_crm_sale_target, null);

				holder = new ItemViewHolder();
				holder.root = (RelativeLayout) view
						.findViewById(R.id.sales_target_item_root);
				holder.nameText = (TextView) view.findViewById(R.id.sales_target_name);
				holder.moneyText = (TextView) view
						.findViewById(R.id.sales_target_money);
				holder.timeText = (TextView) view.findViewById(R.id.sales_target_time);
				holder.statusText = (TextView) view
						.findViewById(R.id.sales_target_status);
				holder.dividerImage = (ImageView) view
						.findViewById(R.id.bottom_divider);

				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}

			final SaleTargetContent target = (SaleTargetContent) getItem(i);

			holder.nameText.setText(target.getTitle());
			holder.moneyText.setTextColor(0xff333333);
			holder.statusText.setTextColor(0xff6a6e71);

			// Amounts are parsed with a default of 0 and shown with two decimals, except that zero
			// is shown as "0".
			Double realAmount = UiUtils.parseDouble(target.getSum_real(), 0d);
			Double targetAmount = UiUtils.parseDouble(target.getSum_target(), 0d);
			String realStr = realAmount == 0 ? "0" : UiUtils.formatDecimal(
					"" + realAmount, 2);
			String targetStr = targetAmount == 0 ? "0" : UiUtils.formatDecimal(""
					+ targetAmount, 2);

			holder.moneyText.setText(realStr + "/" + targetStr);

			int progress = 0;

			// Progress is the whole percent of real over target. Real 50 and target 200 give
			// 50*100/200 = 25, and it stays 0 when nothing has been reached.
			if (realAmount > 0) {
				progress = (int) ((realAmount * 100) / targetAmount);
			}

			DateTime now = DateTime.today(TimeZone.getDefault());
			try {
				DateTime startTime = new DateTime(target.getDate_start());
				DateTime endTime = new DateTime(target.getDate_end());

				// A period that starts or ends today counts as running and shows the percent. A
				// future start shows no percent, a past end shows it in green at 100 or more and
				// in red below that, and anything else is running. A date that fails to parse
				// skips the status entirely.
				if (startTime.isSameDayAs(now) || endTime.isSameDayAs(now)) {
					holder.statusText.setText("" + progress + "%");
				} else if (startTime.gt(now)) {
					// 没有开始
					holder.statusText.setText("");
				} else if (endTime.lt(now)) {
					// 已经结束
					holder.statusText.setText("" + progress + "%");

					if (progress >= 100) {
						holder.moneyText.setTextColor(0xff7fd242);
						holder.statusText.setTextColor(0xff7fd242);
					} else {
						holder.moneyText.setTextColor(0xfffb5130);
						holder.statusText.setTextColor(0xfffb5130);
					}
				} else {
					// 进行中
					holder.statusText.setText("" + progress + "%");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.timeText.setText(UiUtils.formatDate(target.getDate_start())
					+ "~" + UiUtils.formatDate(target.getDate_end()));

			holder.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customValue.setValue(target.getId());
					customValue.setValue_name(target.getTitle());

					Intent intent = new Intent();
					intent.putExtra(
							"INTENT_APPLICATION_CHOOSE_DATA_KEY",
							customValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			return view;
		}

		/**
		 * Builds a sales opportunity row: name, customer label, phase status and amount. A tap
		 * returns the opportunity id and name.
		 */
		private View getSalesOpportunityView(int index, View view) {
			ItemViewHolder holder;
			if (view == null) {
				holder = new ItemViewHolder();
				view = getLayoutInflater().inflate(
						R.layout.listarray_sales_opportunity_item, null);
				holder.nameText = (TextView) view
						.findViewById(R.id.sales_opportunity_name);
				holder.customerText = (TextView) view
						.findViewById(R.id.sales_opportunity_customer);

				holder.statusText = (TextView) view
						.findViewById(R.id.sales_opportunity_status_text);

				holder.moneyText = (TextView) view
						.findViewById(R.id.sales_opportunity_status_money);

				holder.root = (RelativeLayout) view
						.findViewById(R.id.sales_opportunity_item_root);

				holder.stateIcon = (ImageView) view
						.findViewById(R.id.sales_opportunity_state_img);

				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}
			final SalesOpportunityContent opportunity = (SalesOpportunityContent) getItem(index);

			holder.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customValue.setValue(opportunity.getId());
					customValue.setValue_name(opportunity.getName());

					Intent intent = new Intent();
					intent.putExtra(
							"INTENT_APPLICATION_CHOOSE_DATA_KEY",
							customValue);
					setResult(RESULT_OK, intent);

					finish();
				}
			});

			holder.nameText.setText(opportunity.getName());

			CustomerItemContent customer = DataService.getInstance()
					.getCustomer(opportunity.getCustomer_id());
			String customName = "";
			if (customer != null) {
				// The customer label is the name alone, or "name-company" when a display company
				// exists; an uncached customer gives an empty label.
				customName = (customer.getShowCompanyname().equals("") ? customer
						.getName() : customer.getName() + "-"
						+ customer.getShowCompanyname());
			}

			holder.customerText.setText(customName);

			String statusText = "";
			String moneyStr = "";
			// A missed opportunity shows its estimated amount with no badge. Otherwise, a phase
			// key shows "key value%". At 100% it shows the real deal amount and the badge, and
			// below that the estimated amount. With no phase key the status and amount stay empty.
			if (opportunity.getIs_miss().equals("1")) {
				statusText = "";
				moneyStr = UiUtils
						.formatDecimal(opportunity.getEstimated_deal_sum(), 2)
						+ "";
				holder.stateIcon.setVisibility(View.GONE);
			} else if (!opportunity.getSale_phase_key().equals("")) {
				statusText = opportunity.getSale_phase_key() + " "
						+ opportunity.getSale_phase_value() + "%";

				if (opportunity.getSale_phase_value().equals("100")
						&& !opportunity.getIs_miss().equals("1")) {
					moneyStr = UiUtils.formatDecimal(
							opportunity.getReal_deal_sum(), 2)
							+ "";
					holder.stateIcon.setVisibility(View.VISIBLE);
				} else {
					moneyStr = UiUtils.formatDecimal(
							opportunity.getEstimated_deal_sum(), 2)
							+ "";
					holder.stateIcon.setVisibility(View.GONE);
				}
			}

			holder.moneyText.setText(moneyStr);
			holder.statusText.setText(statusText);

			return view;
		}
		
		/**
		 * Holds the views of one row. Each builder fills only the fields its own layout has, so a
		 * holder is only valid for the view type that created it.
		 */
		public class ItemViewHolder {
			TextView nameText;
			RelativeLayout root;
			TextView customerText;
			TextView moneyText;
			TextView statusText;
			ImageView stateIcon;
			ImageView dividerImage;
			public TextView progressText;
			TextView memberText;
			TextView timeText;
			TextView contentText;
			TextView timeTipText;
			LinearLayout timeRoot;
			LinearLayout contentRoot;
			public LinearLayout collectRoot;

			public TextView progressPercentText;

			public TextView numText;

			public TextView groupNameText;

			RoundProgressBar sectorView;

		}
	}

	/**
	 * Searches projects on the server by keyword and page, and adds the results to searchItems.
	 * The result is stored in a field by doInBackground and read on the main thread in
	 * onPostExecute.
	 */
	public class ProjectSearchTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private String keyword;
		private ProjectListContent result;

		public ProjectSearchTask(int page, String keyword) {
			this.page = page;
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = ApiClient.searchProjects(currentUser.getId(),
					currentUser.getToken(), keyword, "" + page);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The field is cleared first so loadMore can start the next page even when this result
			// fails.
			projectSearchTask = null;
			searchLoading.setVisibility(View.GONE);

			if (page == 1) {
				searchItems.clear();
			}

			if (UiUtils.checkResult(result, ApplicationChooseRelatedActivity.this,
					false)) {
				if (result.getData() != null) {
					searchItems.addAll(result.getData());

					// Same paging rule as the other tasks: a page of exactly 20 offers load-more
					// and sets nextPage to page + 1. A failed later page shows load-more again so
					// the user can retry.
					if (result.getData().size() == 20) {
						searchFooter.showLoadMore();
						nextPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			} else if (page != 1) {
				searchFooter.showLoadMore();
			}

			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Page 1 clears the list and shows the full loader; later pages only switch the footer to
		 * its loading state and keep the rows already loaded.
		 */
		@Override
		protected void onPreExecute() {
			if (page == 1) {
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			} else {
				searchFooter.showLoading();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Loads one page of sales opportunities into the related list. Page 1 replaces the list, and
	 * later pages append to it and advance relatedPage.
	 */
	public class SalesOpportunityListTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private SalesOpportunityListContent result;

		public SalesOpportunityListTask(int page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = ApiClient.getSalesOpportunityList(currentUser.getId(),
					currentUser.getToken(), "" + page);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			salesOpportunityTask = null;
			relatedLoading.setVisibility(View.GONE);

			// The list is cleared again on result, not only in onPreExecute, so page 1 always
			// replaces what was shown.
			if (page == 1) {
				relatedItems.clear();
			}

			if (UiUtils.checkResult(result, ApplicationChooseRelatedActivity.this,
					false)) {
				if (result.getData() != null) {
					relatedItems.addAll(result.getData());

					// Exactly 20 rows means another page may exist; fewer hides the related
					// footer.
					if (result.getData().size() == 20) {
						relatedFooter.showLoadMore();
						relatedPage = page + 1;
					} else {
						relatedFooter.hideFooter();
					}
				}
				relatedAdapter.notifyDataSetChanged();
			} else if (page != 1) {
				relatedFooter.showLoadMore();
			}

			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			if (page == 1) {
				relatedLoading.setVisibility(View.VISIBLE);
				relatedFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			} else {
				relatedFooter.showLoading();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Searches sales opportunities by keyword and page into searchItems, with the same reset,
	 * paging and retry steps as ProjectSearchTask.
	 */
	public class SalesOpportunitySearchTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private String keyword;
		private SalesOpportunityListContent result;

		public SalesOpportunitySearchTask(int page, String keyword) {
			this.page = page;
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = ApiClient.searchSalesOpportunities(currentUser.getId(),
					currentUser.getToken(), keyword, "" + page);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Clearing the field lets loadMore and searchRelated start a new request after this
			// one finishes.
			salesOpportunitySearchTask = null;
			searchLoading.setVisibility(View.GONE);

			if (page == 1) {
				searchItems.clear();
			}

			if (UiUtils.checkResult(result, ApplicationChooseRelatedActivity.this,
					false)) {
				if (result.getData() != null) {
					searchItems.addAll(result.getData());

					if (result.getData().size() == 20) {
						searchFooter.showLoadMore();
						nextPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			} else if (page != 1) {
				searchFooter.showLoadMore();
			}

			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected void onPreExecute() {
			if (page == 1) {
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			} else {
				searchFooter.showLoading();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Loads one page of sales targets into the related list, with the same page-1 reset and 20-row
	 * paging as SalesOpportunityListTask.
	 */
	public class SaleTargetListTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private SaleTargetListContent result;

		public SaleTargetListTask(int page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = ApiClient.getSaleTargetList(currentUser.getId(),
					currentUser.getToken(), "" + page);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The field is cleared so loadSaleTargets can start the next page when load-more is
			// tapped.
			saleTargetTask = null;
			relatedLoading.setVisibility(View.GONE);

			if (page == 1) {
				relatedItems.clear();
			}

			if (UiUtils.checkResult(result, ApplicationChooseRelatedActivity.this,
					false)) {
				if (result.getData() != null) {
					relatedItems.addAll(result.getData());

					if (result.getData().size() == 20) {
						relatedFooter.showLoadMore();
						relatedPage = page + 1;
					} else {
						relatedFooter.hideFooter();
					}
				}
				relatedAdapter.notifyDataSetChanged();
			} else if (page != 1) {
				relatedFooter.showLoadMore();
			}

			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			if (page == 1) {
				relatedLoading.setVisibility(View.VISIBLE);
				relatedFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			} else {
				relatedFooter.showLoading();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Searches sales targets by keyword and page into searchItems, with the same reset, paging and
	 * retry steps as the other search tasks.
	 */
	public class SaleTargetSearchTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private String keyword;
		private SaleTargetListContent result;

		public SaleTargetSearchTask(int page, String keyword) {
			this.page = page;
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = ApiClient.searchSaleTargets(currentUser.getId(),
					currentUser.getToken(), keyword, "" + page);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The field is cleared so loadMore and searchRelated can start a new sales target
			// search.
			saleTargetSearchTask = null;
			searchLoading.setVisibility(View.GONE);

			if (page == 1) {
				searchItems.clear();
			}

			if (UiUtils.checkResult(result, ApplicationChooseRelatedActivity.this,
					false)) {
				if (result.getData() != null) {
					searchItems.addAll(result.getData());

					if (result.getData().size() == 20) {
						searchFooter.showLoadMore();
						nextPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			} else if (page != 1) {
				searchFooter.showLoadMore();
			}

			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			if (page == 1) {
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			} else {
				searchFooter.showLoading();
			}

			super.onPreExecute();
		}
	}

}
