/*
 * Shows one project's details for the id passed in the launching Intent, first from the copy
 * cached in DataService and then from a ProjectLoader request that replaces it. onCreate reads the
 * extras and the cached project, initViews wires the click handlers and starts the load, and
 * refreshViews repaints every field from the project field whenever the cached or remote data
 * changes. The server copy is kept apart in remoteProject, which feeds the comment count and the
 * slide-in CommentPanel; incoming chat messages go to the open panel or are appended to
 * remoteProject's comments. Favorite toggling, returning activities and the back key update this
 * state and the result handed back to the caller.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.request.ProjectLoader;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.ProjectFavoriteTask;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.CircleProgressBar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProjectDetailActivity extends GroupsBaseActivity {
	private LoadingView loadingView;

	private ImageView favImage;

	private LinearLayout titleLeftBtn;

	private TextView titleLeftText;

	private LinearLayout titleRightBtn;

	private RelativeLayout scrollRoot;

	private TextView nameText;

	private TextView ownerText;

	private TextView explainText;

	private TextView doingTaskNum;

	private RelativeLayout bottomRoot;
	private CommentPanel commentPanel = null;


	/**
	 * Id of the shown project, read from the Intent; used for the cache lookup, the loader, the
	 * menu and file screens, and to filter incoming messages.
	 */
	private String projectId = "";

	/**
	 * When true, the comment panel opens by itself after the first successful remote load; it is
	 * then reset so later reloads do not reopen it.
	 */
	private boolean openedFromFeed = false;

	/**
	 * Working copy painted by refreshViews: either the cached project or a deep clone of the
	 * server data with its comments cleared. It stays null until one of them is found.
	 */
	private ProjectItemContent project = null;

	/**
	 * Project exactly as returned by the server, comments included; stays null until a load
	 * succeeds, and that also keeps the progress animation from starting on cached data.
	 */
	private ProjectItemContent remoteProject = null;


	public static final String projectDetailAction = "action.notify.projectDetail";

	private LinearLayout explainRoot;

	private RelativeLayout addTaskRoot;

	private RelativeLayout doingTaskRoot;

	private RelativeLayout detailRoot;

	private RelativeLayout detailContent;

	private TextView configAppNum;

	private RelativeLayout bindConfigAppRoot;
	private TextView bottomFeedNum;
	private TextView fileNum;
	private RelativeLayout fileRoot;
	private RelativeLayout progressRoot;
	private RelativeLayout timeRoot;
	private CircleProgressBar progressBar;
	private TextView progressText;
	private TextView timeStart;
	private TextView timeEnd;
	private TextView spendTimeText;
	/**
	 * Target value for the progress ring, parsed from the project.
	 */
	private int progress;
	/**
	 * Last target that was animated, so repeated refreshes with the same value do not restart the
	 * animation.
	 */
	private int lastProgress;
	/**
	 * Value drawn on the current animation step; refreshHandler raises it toward progress.
	 */
	private int animProgress;

	/**
	 * Non-null only while a load is pending; onResult sets it back to null, which onDataChanged
	 * uses to decide whether the screen can still be refilled.
	 */
	private ProjectLoader projectLoader = null;

	/**
	 * Re-reads the cached project when shared data changes. If the project is gone from the cache
	 * and no load is pending, nothing can fill the screen again, so the activity closes.
	 */
	@Override
	public void onDataChanged(boolean changed) {
		project = DataService.getInstance().getProjectById(projectId);
		refreshViews();
		if (projectLoader == null && project == null) {
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_detail);

		projectId = this.getIntent().getStringExtra(
				"INTENT_PROJECT_ID_KEY");
		openedFromFeed = this.getIntent().getBooleanExtra(
				"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// May be null on first open; the loader's onStart then shows the loading view instead of
		// an empty page.
		project = DataService.getInstance().getProjectById(projectId);
		initViews();
	}

	/**
	 * Finds the views and attaches the click handlers, then shows the comment count and starts the
	 * remote load; most handlers read the project field at click time, not when they are attached.
	 */
	private void initViews() {

		favImage = (ImageView) findViewById(R.id.project_fav_img);
		favImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleFavorite();
			}
		});
		detailRoot = (RelativeLayout) findViewById(R.id.project_detail_root);
		detailContent = (RelativeLayout) findViewById(R.id.project_detail_content);
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("项目");
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishWithResult();
			}
		});

		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityNavigator
						.openProjectMenu(ProjectDetailActivity.this, projectId);
			}
		});

		scrollRoot = (RelativeLayout) findViewById(R.id.scroll_root);

		explainRoot = (LinearLayout) findViewById(R.id.project_detail_explain_root);
		explainRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDescription(project.getContent());
			}
		});
		nameText = (TextView) findViewById(R.id.project_detail_name_text);

		ownerText = (TextView) findViewById(R.id.project_detail_owner_text);
		explainText = (TextView) findViewById(R.id.project_detail_explain_text);

		doingTaskNum = (TextView) findViewById(R.id.project_detail_doing_task_num);
		bindConfigAppRoot = (RelativeLayout) findViewById(R.id.project_detail_bind_config_app_root);
		configAppNum = (TextView) findViewById(R.id.config_app_num);
		bottomRoot = (RelativeLayout) findViewById(R.id.project_detail_bottom);
		bottomFeedNum = (TextView) findViewById(R.id.project_detail_bottom_feed_num);
		doingTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_doing_task_root);

		fileNum = (TextView) findViewById(R.id.project_detail_file_num);
		fileRoot = (RelativeLayout) findViewById(R.id.project_detail_file_root);
		fileRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The file screen is identified by the project id, tagged with the project type
				// constant and titled with the project name.
				VisitFileGroupContent chat = new VisitFileGroupContent();
				chat.setFolder_name(project.getTitle());
				chat.setFolder_special(AppConstants.PROJECT_TYPE_VALUE);
				chat.setId(projectId);
				ActivityNavigator.openFileGroup(
						ProjectDetailActivity.this, chat);
			}
		});

		doingTaskRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The task list is filtered by the key "project_" plus the id, the same form
				// loadProject uses to drop the cached entry, and is seeded with the current doing
				// and completed counts.
				ActivityNavigator
						.openTaskList(
								ProjectDetailActivity.this,
								project.getFrom_group_id(),
								"project_" + project.getId(),
								project.getDoingCount(),
								project.getComplete_count(), false);
			}
		});

		bindConfigAppRoot = (RelativeLayout) findViewById(R.id.project_detail_bind_config_app_root);
		bindConfigAppRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the project's current app list, its id and whether the user may edit it;
				// the chosen apps come back through onActivityResult.
				ActivityNavigator.openConfigApp(
						ProjectDetailActivity.this,
						project.getTable_apps(), projectId, false, project
								.checkEditRight(),
						AddConfigAppActivity.REQUEST_CONFIG_APP);

			}
		});

		addTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_add_task_root);
		addTaskRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens before any project data is known, and the add-task screen opens
				// only after the login check succeeds.
				if (project == null) {
					return;
				}
				if (UiUtils.checkLogin(ProjectDetailActivity.this, null)) {
					ActivityNavigator.openAddTask(
							ProjectDetailActivity.this,
							project.getFrom_group_id(),
							project.getId(), "", false);
				}
			}
		});
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		progressRoot = (RelativeLayout) findViewById(R.id.project_detail_progress_root);

		progressRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress page path is built from the user id, token, session id and project
				// id, appended in that order; nothing opens when there is no user profile.
				UserProfile user = UserSession.getUserProfile();
				if(user != null)
				{
					String pxpub = "https://web.workspace.example/webapp/gantt";
					pxpub += "/"+user.getId();
					pxpub += "/"+user.getToken();
					pxpub += "/"+UserSession.getSessionId();
					pxpub += "/"+projectId;
					
					ActivityNavigator.openWebPage(ProjectDetailActivity.this, pxpub, "项目进度");
				}
			}
		});

		bottomRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCommentPanel();
			}
		});

		timeRoot = (RelativeLayout) findViewById(R.id.project_detail_time_root);
		progressBar = (CircleProgressBar) findViewById(R.id.project_detail_progress_bar);
		progressText = (TextView) findViewById(R.id.project_detail_progress_text);
		timeStart = (TextView) findViewById(R.id.project_detail_time_start);
		timeEnd = (TextView) findViewById(R.id.project_detail_time_end);
		spendTimeText = (TextView) findViewById(R.id.project_detail_spend_time_text);
		// Two ARGB colors for the ring's color scheme.
		progressBar.setColorScheme(0xff7735ff, 0xff1ed1ff);
		progressBar.setLoadingCallBack(new CircleProgressBar.LoadingCallBack() {
			@Override
			public void onLoading(View view) {
			}
		});

		// Runs before any remote data exists, so the badge starts at 0.
		updateCommentCount();
		loadProject();
	}

	/**
	 * Hands the current project, which may be null, back to the caller as a Serializable extra
	 * under result code 72, so the caller can pick up changes such as the favorite flag.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_PROJECT_WORKHAND_KEY", (Serializable) project);
		ProjectDetailActivity.this.setResult(
				72, intent);
		this.finish();
	}

	/**
	 * With no project only the comment badge is updated; otherwise every field is rewritten, so it
	 * can be called after any change to project or remoteProject.
	 */
	private void refreshViews() {
		if (project != null) {
			// Only the value "1" counts as favorite; any other value shows the not-collected icon.
			if (project.getIs_fav().equals("1")) {
				favImage.setBackgroundResource(R.drawable.icon_has_collect);
			} else {
				favImage.setBackgroundResource(R.drawable.icon_not_collect);
			}
			// 设定项目描述
			if (project.getContent().equals("")) {
				// An empty description shows a larger, centered placeholder; a real one is shown
				// at 14 dip.
				explainText.setText("无");
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				explainText.setGravity(Gravity.CENTER);
			} else {
				explainText.setText(project.getContent());
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				UiUtils.setContentText(project.getContent(), 14);
			}

			// 任务完成数
			int taskCompleteProgress = (int) ((UiUtils.parseInt(
					project.getComplete_count(), 0) * 100f) / UiUtils
					.parseInt(project.getTotal_count(), 0));
			// Shows completed over total, where total is doing plus completed: doing 3 and
			// complete 2 gives "2/5". Unparsable counts become 0.
			int doingNum = UiUtils.parseInt(project.getDoingCount(), 0);
			int completeNum = UiUtils.parseInt(
					project.getComplete_count(), 0);
			doingTaskNum.setText(completeNum + "/" + (doingNum + completeNum));

			// The app count is left unchanged when the project has no app list.
			if (project != null && project.getTable_apps() != null) {
				configAppNum.setText(project.getTable_apps().size() + "");
			}
			// 设定项目名称
			nameText.setText(project.getTitle());
			// 设定项目所属

			if (project.getIs_crossdep().equals("true")) {// 是否是跨团队项目
				// A cross-team project uses its combined owner string; otherwise an empty group id
				// means a personal project, and anything else shows the group name.
				ownerText.setText(project.getProjectOwnerString());
			} else {
				if (project.getFrom_group_id().equals("")) {
					ownerText.setText("个人");
				} else {
					ownerText.setText(project.getFrom_group_name());
				}
			}

			// Unparsable progress becomes 0, and the number is shown at once while the ring
			// animates separately.
			progress = UiUtils.parseInt(project.getProgress(), 0);
			progressText.setText(progress + "");
			// Animates only after a server load, for a nonzero value that differs from the last
			// target. For example, a first load with 40 animates from 0 to 40; a later refresh
			// still at 40 leaves the ring as it is.
			if (remoteProject != null && progress != 0 && lastProgress != progress) {
				lastProgress = progress;
				animProgress = 0;
				refreshHandler.sendEmptyMessage(0);
			}

			// 项目总耗时
			double dwSpendTime = UiUtils.parseDouble(
					project.getTotal_time(), 0.0);
			// The stored total is divided by 60 and shown as hours with one decimal: 90 gives
			// "1.5", and 120 gives "2.0", which is trimmed to "2".
			dwSpendTime = dwSpendTime / 60.0f;
			DecimalFormat df = new DecimalFormat("0.0");
			String status = df.format(dwSpendTime);
			if (status.endsWith(".0")) {
				status = status.substring(0, status.length() - 2);
			}
			spendTimeText.setText("已用时：" + status + "小时");
			if (project.getDate_start().equals("")
					&& project.getDate_end().equals("")) {// 时间不显示
				// With neither date set, the whole time row is hidden; INVISIBLE keeps its space
				// in the layout.
				timeRoot.setVisibility(RelativeLayout.INVISIBLE);

			} else {
				timeRoot.setVisibility(RelativeLayout.VISIBLE);
				if (!project.getDate_start().equals("")) {// 开始计划时间显示
					timeStart.setVisibility(RelativeLayout.VISIBLE);
					try {
						// Each date is parsed with date4j and shown as year-month-day; a value
						// that fails to parse leaves the label visible but blank.
						DateTime dt = new DateTime(project.getDate_start());
						String startString = dt.format("YYYY-MM-DD");
						timeStart.setText(startString);
					} catch (Exception e) {
						timeStart.setText("");
					}

				} else {
					timeStart.setVisibility(RelativeLayout.INVISIBLE);
				}
				if (!project.getDate_end().equals("")) {// 结束计划时间显示
					timeEnd.setVisibility(RelativeLayout.VISIBLE);
					try {
						DateTime dt = new DateTime(project.getDate_end());
						String endString = dt.format("YYYY-MM-DD");
						timeEnd.setText(endString);
					} catch (Exception e) {
						timeEnd.setText("");
					}
				} else {
					timeEnd.setVisibility(RelativeLayout.INVISIBLE);
				}

			}
			// An empty file count is shown as "0".
			if (project.getFile_count().equals("")) {
				fileNum.setText("0");
			} else {
				fileNum.setText(project.getFile_count());
			}
		}
		updateCommentCount();
	}

	/**
	 * If a loader already exists it is cancelled and the same instance is executed again;
	 * otherwise a new one is built with the listener below. Either way execute runs once per call.
	 */
	private void loadProject() {
		if (projectLoader != null) {
			projectLoader.cancel();
		} else {
			projectLoader = new ProjectLoader(projectId, false);
			projectLoader.setListener(new RequestListener() {

				@Override
				public void onStart() {
					// The spinner replaces the content only when there is no cached project, so
					// cached data stays visible during a refresh.
					if (project == null) {
						loadingView.setVisibility(View.VISIBLE);
						scrollRoot.setVisibility(View.GONE);
					}
				}

				@Override
				public void onResult(BaseContent result) {
					// Cleared before the result is checked, so a failed load also counts as
					// finished for onDataChanged and the next loadProject.
					projectLoader = null;
					if (UiUtils.checkResponse(result,
							ProjectDetailActivity.this, false)
							&& ((CreateProjectContent) result).getData() != null) {
						CreateProjectContent resultData = (CreateProjectContent) result;
						loadingView.setVisibility(View.GONE);
						scrollRoot.setVisibility(View.VISIBLE);
						ProjectItemContent temp = resultData.getData();
						// The cache receives a deep clone without comments and the entry keyed
						// "project_" plus the id is removed, while remoteProject keeps the full
						// server object with its comments for the panel and the badge.
						project = (ProjectItemContent) temp
								.deepClone();
						if (project.getComments() != null) {
							project.getComments().clear();
						}
						ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
						projects.add(project);
						DataService.getInstance().saveProjects(projects);
						DataService.getInstance().removeCache("project_" + projectId);
						remoteProject = resultData.getData();

						refreshViews();

						// An open panel is given the fresh data; otherwise a screen opened from
						// the feed shows the panel now that comments exist.
						if (commentPanel != null) {
							commentPanel.setProject(remoteProject);
						} else if (openedFromFeed) {
							openedFromFeed = false;
							showCommentPanel();
						}
					} else {
						// On failure the cached view stays if there is one; with nothing to show
						// the activity closes after a delay.
						if (project == null) {
							IKanApplication
									.finishActivityDelayed(ProjectDetailActivity.this);
						}
					}
				}
			});
		}
		projectLoader.execute();
	}

	/**
	 * Keeps at most one panel, built over detailRoot with remoteProject, which is still null
	 * before a load succeeds. The content shrinks to 95% over 300 ms as the panel starts to come
	 * in and grows back to full size when it finishes; once the panel is fully out the field is
	 * cleared and the badge refreshed.
	 */
	private void showCommentPanel() {
		if (commentPanel == null) {
			commentPanel = new CommentPanel(ProjectDetailActivity.this, detailRoot, remoteProject, new CommentPanel.CommentPanelListener() {
				@Override
				public void onPanelStateStart(boolean in) {
					if (in) {
						ViewPropertyAnimator.animate(detailContent)
								.setDuration(300)
								.scaleX(0.95F)
								.scaleY(0.95F);
					}
				}

				@Override
				public void onPanelStateEnd(boolean in) {
					if (!in) {
						commentPanel = null;
						updateCommentCount();
					} else {
						ViewPropertyAnimator.animate(detailContent)
								.setDuration(300)
								.scaleX(1.0F)
								.scaleY(1.0F);
					}
				}
			});
			commentPanel.open(true);
		}
	}

	/**
	 * The badge counts remoteProject's comments, capped at 99: 130 comments show "99", and no
	 * remote data shows 0.
	 */
	private void updateCommentCount() {
		int commentCount = 0;
		if (remoteProject != null && remoteProject.getComments() != null) {
			commentCount = Math.min(remoteProject.getComments().size(), 99);
		}
		bottomFeedNum.setText(commentCount+"");
	}

	@Override
	public boolean onMessage(Object data) {
		if (data instanceof GroupChatContent) {
			GroupChatContent content = (GroupChatContent) data;
			if (content != null) {
				String identifyId = UiUtils.normalizeId(content.getParams().getIdentify_id());
				if (projectId.equals(identifyId)
						&& content.getType().equals("project_notice")
						&& (content.getParams().getMsg_type().equals("project_comment")
								|| content.getParams().getMsg_type().equals("pic") || content
								.getParams().getMsg_type().equals("voice"))) {
					GroupChatContent cloneContent = (GroupChatContent) content.deepClone();
					if (commentPanel != null) {
						return commentPanel.onMessage(cloneContent);
					} else if (remoteProject != null) {
						ArrayList<CustomerCommentsItemContent> comments = remoteProject.getComments();
						if (comments == null) {
							comments = new ArrayList<CustomerCommentsItemContent>();
							remoteProject.setComments(comments);
						}
						// A non-empty msg_data replaces the content before the message is turned
						// into a comment item.
						if (!cloneContent.getParams().getMsg_data().equals("")) {
							cloneContent.setContent(cloneContent.getParams().getMsg_data());
						}
						comments.add(CommentPanel.toCommentItem(cloneContent));
						updateCommentCount();
					}
				}
			}
		}
		return false;
	}


	/**
	 * Branch order matters: result 51 closes the screen for any request; requests 34, 46 and 22
	 * reload on the listed results; and an open comment panel takes every other result first, so
	 * project edits and app config are only handled while no panel is open.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 51) {
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == 34
				|| requestCode == 46
				|| requestCode == 22) {
			if (resultCode == 5
					|| resultCode == 6
					|| resultCode == 3
					|| resultCode == RESULT_OK) {
				// Cancels any pending load, repaints from current data, then reloads, marking the
				// result OK so the caller refreshes too.
				if (projectLoader != null) {
					projectLoader.cancel();
				}
				refreshViews();
				loadProject();
				setResult(RESULT_OK);
				SmartCoverActivity.saveLastTaskTarget();
			}
		} else if (commentPanel != null) {
			commentPanel.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == AppConstants.REQUEST_PROJECT_EDIT
				&& resultCode == AppConstants.RESULT_PROJECT_EDIT) {
			if (projectLoader != null) {
				projectLoader.cancel();
			}
			refreshViews();
			loadProject();
			setResult(RESULT_OK);
		} else if (resultCode == 69
				&& requestCode == 92) {//我给项目配置应用回来了，就要更新项目
			// Replaces the project's app list with the selection returned under
			// "PROJECT_CONFIG_RESULT_TO_DETAIL" after emptying the old list, then repaints the app
			// count.
			ArrayList select = (ArrayList) data
					.getSerializableExtra("PROJECT_CONFIG_RESULT_TO_DETAIL");
			if (project != null) {
				project.getTable_apps().clear();
				project.setTable_apps(select);
				refreshViews();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.onBackPressed(true);
			result = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finishWithResult();
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Opens only when the project has a description, but shows the text passed in, in a dialog
	 * whose links can be clicked. Text is forced black on newer platforms, and the neutral button
	 * just dismisses the dialog.
	 */
	public void showDescription(String description) {
		if (!project.getContent().equals("")) {
			TextView tv = new TextView(this);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "项目说明");
			tv.setText(description);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			if (DialogUtils2.isHoneycombOrLater()) {
				tv.setTextColor(Color.BLACK);
			}
			tv.setPadding(UiUtils.dpToPx(15), UiUtils.dpToPx(10), UiUtils.dpToPx(15), UiUtils.dpToPx(20));
			builder.setView(tv);

			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			builder.show();
		}
	}

	/**
	 * Requests the opposite of the current favorite flag; the local flags and icon change only
	 * after the server confirms. The flag is flipped on both the working copy and the cached
	 * project, the cached one gets fav_created from the response, and the favorite list from
	 * DataService is saved again.
	 */
	private void toggleFavorite() {
		if (project != null) {
			boolean removeFavorite = false;
			if (project.getIs_fav().equals("1")) {
				removeFavorite = true;
			}

			ProjectFavoriteTask demandFavoriteTask = new ProjectFavoriteTask(
					project, !removeFavorite);
			// True when the project was a favorite before the request, so the callback knows which
			// way to flip.
			final boolean orginalMark = removeFavorite;
			demandFavoriteTask.setListener(new RequestListener() {

				@Override
				public void onStart() {
					showProgressDialog();
				}

				@Override
				public void onResult(BaseContent result) {
					hideProgressDialog();
					if (UiUtils.checkResponse(result,
							ProjectDetailActivity.this, false)) {
						ProjectItemContent currentFavProject = DataService.getInstance()
								.getProjectById(project.getId());
						setResult(RESULT_OK);
						if (!orginalMark) {
							project.setIs_fav("1");
							if (currentFavProject != null) {
								currentFavProject.setIs_fav("1");
							}
							favImage
									.setBackgroundResource(R.drawable.icon_has_collect);
						} else {
							project.setIs_fav("0");
							if (currentFavProject != null) {
								currentFavProject.setIs_fav("0");
							}
							favImage
									.setBackgroundResource(R.drawable.icon_not_collect);
						}
						ProjectFavOrUnFavContent resultData = (ProjectFavOrUnFavContent) result;
						if (resultData.getData() != null && currentFavProject != null) {
							currentFavProject.setFav_created(resultData
									.getData().getFav_created());
						}
						if (currentFavProject != null) {
							currentFavProject.setIs_fav(project.getIs_fav());
							ArrayList<ProjectItemContent> projects = DataService.getInstance().getFavoriteProjects();
							DataService.getInstance().saveFavoriteProjects(projects);
						}
					}
				}
			});
			demandFavoriteTask.execute();
		}
	}
	
	// 进度条动画：每 10ms 前进 2，直到当前进度
	Handler refreshHandler = new Handler(){
        // Each message draws the current value and, while below the target, schedules the next
        // step. For a target of 45 it draws 0, 2, …, 44, then clamps 46 down to 45, draws 45 and
        // stops.
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            progressBar.setProgress(animProgress);
            if (animProgress < progress) {
            	animProgress += 2;
            	if (animProgress > progress) {
            		animProgress = progress;
            	}
				refreshHandler.sendEmptyMessageDelayed(0, 10);
			}
        }
    };

}
