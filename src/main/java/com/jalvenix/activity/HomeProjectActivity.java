/*
 * Drives a home screen that lists the user's projects under a header of five animated task
 * counters, and that header collapses as the list scrolls. refreshData re-renders from the lists
 * cached in DataService and schedules a counter update. When the current group id is non-empty and
 * either the needRefreshJobs flag is set or five minutes have passed since the last successful
 * sync, it also starts a project sync. The flag also starts the job, unread-count and user-job
 * loaders, whose callbacks write into DataService and update the screen. Each counter is a pair of
 * stacked TextViews whose tags mark which one is showing, and animateCounter slides the new value
 * in. A row's star runs FavoriteTask, which updates the project in DataService and re-sorts the
 * list.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.CurrentUserLoader;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.JobListLoader;
import com.jalvenix.base.ProjectListLoader;
import com.jalvenix.base.UnreadCountLoader;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Depends on a parent activity: the avatar tap casts getParent() to HomePageActivity, and the back
 * key passes getParent() to AppExit.
 */
public class HomeProjectActivity extends GroupsBaseActivity {

	public final static String TAG = "HomeProjectActivity";
	private LinearLayout titleBarLeftButton;
	private RelativeLayout titleBarRightButton;
	private ListView projectList;
	/**
	 * Backing list for ProjectAdapter; refreshProjectList clears and refills it in place, so the
	 * adapter keeps the same reference and only needs notifyDataSetChanged.
	 */
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ProjectAdapter adapter;
	private LinearLayout taskTopRoot;
	private LinearLayout clickRoot1;
	private LinearLayout clickRoot2;
	private LinearLayout clickRoot3;
	private LinearLayout clickRoot4;
	private LinearLayout clickRoot5;
	private LinearLayout clickRoot;
	private LinearLayout typeTextRoot;
	private CircleAvatar avatar;
	private TextView titleText;
	/**
	 * Static so setFeedNum can update the badge without an instance; onDestroy clears it only when
	 * it still belongs to this activity.
	 */
	private static TextView taskFeedNum;
	/**
	 * The header's collapse distance in pixels (115 dp); scroll offsets are clamped to
	 * -headerHeight and divided by it to get the collapse fraction.
	 */
	private int headerHeight = UiUtils.dipToPx(115);
	/**
	 * Created on the first loadJobList call and reused afterwards, so only one job-list loader
	 * exists.
	 */
	private JobListLoader jobListLoader = null;

	@Override
	public void onResult(Object obj) {

	}

	@Override
	public void refreshData(boolean first) {
		setFeedNum(DataService.getInstance().getFeedNum());
		// Re-renders from the cached project list first, so the screen updates before any sync
		// below returns.
		refreshProjectList();
		// Counters animate 500 ms later from the cached job lists; the loaders below call
		// animateCounter again when fresh data arrives.
		refreshCounts();
		// 同步头像
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatar,
				ImageOptions.getOptions(), imageLoadListener);
		titleText.setText(currentUser.getNickname()); // 默认显示昵称

		// 如果距离上次同步时间超过5分钟，就进行同步
		if (!DataService.getInstance().getCurrentGroup().getGroup_id().equals("")) {
			// AppConstants.needRefreshJobs must be read here before the block below clears it, or the
			// forced sync would be skipped. 5 * 60 * 1000 is 300000 ms.
			if (AppConstants.needRefreshJobs || (System.currentTimeMillis() - lastSyncTime) > 5 * 60 * 1000) {
				refreshProjects();
			}
		}

		// 重新拉取任务列表和计数
		if (AppConstants.needRefreshJobs) {
			// Cleared before the loaders start, so a second refreshData while they run doesn't
			// launch them again.
			AppConstants.needRefreshJobs = false;
			loadJobList();
			new UnreadCountLoader(new UnreadCountLoader.Callback() {
				@Override
				public void onLoaded(int count) {
					// Slot 2 is also written by refreshCounts with getDoneCount(), so whichever
					// runs last decides the shown value.
					animateCounter(2, count);
				}
			}).execute();
			new CurrentUserLoader(new CurrentUserLoader.Callback() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(JobListContent content) {
					if (UiUtils.checkResult(content, null, false)) {
						// Stored in DataService so later refreshCounts calls show the same count
						// in slot 4.
						DataService.getInstance().setUserJobList(content.getData());
						animateCounter(4, content.getData().size());
					}
				}

			}).load();
		}

	}

	/**
	 * Drops archived projects (is_archive "1") and those whose group isn't available, puts
	 * favourites (is_fav "1") first sorted by ProjectCompartor, then the rest in stored order.
	 * E.g. [A fav, B, C archived, D fav] gives A and D sorted, then B.
	 */
	private void refreshProjectList() {

		// 首先取出置顶项目列表重新排列，更新UI
		ArrayList<ProjectItemContent> topProjectList = new ArrayList<ProjectListContent.ProjectItemContent>();
		ArrayList<ProjectItemContent> notTopprojectList = new ArrayList<ProjectListContent.ProjectItemContent>();
		ArrayList<ProjectListContent.ProjectItemContent> projectList = DataService
				.getInstance().getProjectList();
		// A null list from DataService leaves the adapter empty.
		if (projectList != null) {
			for (int i = 0; i < projectList.size(); i++) {
				ProjectListContent.ProjectItemContent content = projectList
						.get(i);
				if (!content.getIs_archive().equals("1")) {
					if (UiUtils
							.isGroupAvailable(content.getFrom_group_id())) {
						if (content.getIs_fav().equals("1")) {
							topProjectList.add(content);
						} else {
							notTopprojectList.add(content);
						}
					}
				}
			}
		}

		projects.clear();
		// Only the favourites are sorted; notTopprojectList keeps DataService's order.
		Collections.sort(topProjectList, new ProjectListContent.ProjectCompartor(true));
		projects.addAll(topProjectList);
		projects.addAll(notTopprojectList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Public so other code can ask for a job reload; a call while a load is running is dropped
	 * rather than queued.
	 */
	public void loadJobList() {
		if (jobListLoader == null) {
			jobListLoader = new JobListLoader(new JobListLoader.Callback() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(JobListContent content, boolean is_cached) {
					if (UiUtils
							.checkResult(content, (Activity) HomeProjectActivity.this,
									false)) {

						// A null data list leaves the cached jobs and counters as they were.
						if (content.getData() != null) {
							DataService.getInstance().setJobList(content.getData());
							refreshCounts();
						}

					}
				}
			});
			jobListLoader.load(false);
		} else {
			if (!jobListLoader.isLoading()) {
				jobListLoader.load(false);
			}
		}
	}

	/**
	 * The counts are read from DataService when the Runnable runs 500 ms later, not when it is
	 * posted, so calls close together all show the newest values.
	 */
	private void refreshCounts() {
		taskTopRoot.postDelayed(new Runnable() {
			@Override
			public void run() {

				int todayCount = DataService.getInstance().getTodayJobList().size();
				// Caps today's counter at 99, e.g. 150 jobs show 99; the other slots meet only
				// animateCounter's 9999 cap.
				if (todayCount >= 100) {
					todayCount = 99;
				}
				animateCounter(0, todayCount);

				animateCounter(1, DataService.getInstance().getPendingJobList().size());
				animateCounter(2, DataService.getInstance().getDoneCount());
				animateCounter(3, DataService.getInstance().getWatchedJobList().size());

				animateCounter(4, DataService.getInstance().getUserJobList().size());
			}
		}, 500);

	}

	/**
	 * Time of the last successful project sync; starting at 0 makes the first five-minute check in
	 * refreshData pass at once.
	 */
	private Long lastSyncTime = 0L;

	/**
	 * The project sync in flight, or null once it has reported back.
	 */
	private ProjectListLoader syncTask = null;

	private void refreshProjects() {
		if (syncTask != null) {
			// Cancels any earlier sync before starting a new one, so syncTask tracks at most one.
			syncTask.cancel();
		}
		syncTask = new ProjectListLoader(new ProjectListLoader.ProjectListListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoaded(boolean success,
					ArrayList<ProjectItemContent> projects) {
				syncTask = null;
				if (success) {
					// lastSyncTime moves only on success, so a failed sync is retried on the next
					// refreshData instead of waiting five minutes.
					lastSyncTime = System.currentTimeMillis();
					DataService.getInstance().setProjectList(projects);
					refreshProjectList();
				}
			}
		}, false);
		syncTask.execute();
	}

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		setContentView(R.layout.activity_home_project);

		// initViews looks up views in this layout, so it must run after setContentView.
		initViews();
	}

	private void initViews() {

		titleBarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivityNavigator.openLeftButtonPage(HomeProjectActivity.this, "");
			}
		});
		titleBarRightButton = (RelativeLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleBarRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivityNavigator.openRightButtonPage(HomeProjectActivity.this);
			}
		});

		taskFeedNum = (TextView) findViewById(R.id.home_task_feed_num);

		projectList = (ListView) findViewById(R.id.project_list);
		View headerView = getLayoutInflater().inflate(
				R.layout.head_homepage_project_empty_header, null);
		// The header becomes list position 0; ScrollListener takes position 0 as the first visible
		// item to mean the header is still at least partly shown.
		projectList.addHeaderView(headerView);

		View footerView = getLayoutInflater().inflate(
				R.layout.home_project_empty_collection, null);
		projectList.addFooterView(footerView);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UiUtils
						.checkAccess(HomeProjectActivity.this, null)) {
					return;
				}
				ActivityNavigator.openEmptyCollectionPage(HomeProjectActivity.this, "");
			}
		});

		adapter = new ProjectAdapter();
		projectList.setAdapter(adapter);
		projectList.setOnScrollListener(new ScrollListener());

		taskTopRoot = (LinearLayout) findViewById(R.id.task_top_root);

		clickRoot1 = (LinearLayout) findViewById(R.id.click_root_1);
		clickRoot1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskCategory(HomeProjectActivity.this, 1);
			}
		});
		clickRoot2 = (LinearLayout) findViewById(R.id.click_root_2);
		clickRoot2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskCategory(HomeProjectActivity.this, 2);
			}
		});
		clickRoot3 = (LinearLayout) findViewById(R.id.click_root_3);
		clickRoot3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Category numbers don't follow the view order: this third view opens category 4
				// and the fourth opens 3.
				ActivityNavigator.openTaskCategory(HomeProjectActivity.this, 4);
			}
		});
		clickRoot4 = (LinearLayout) findViewById(R.id.click_root_4);
		clickRoot4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskCategory(HomeProjectActivity.this, 3);
			}
		});
		clickRoot5 = (LinearLayout) findViewById(R.id.click_root_5);
		clickRoot5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskCategory(HomeProjectActivity.this, 5);
			}
		});

		// 查找存放数字的view，并初始化值

		for (int i = 0; i < numLayouts.length; i++) {
			// numLayouts has 5 entries for numTextIds' 5 ids; numTexts has 10 for the 10 flipper
			// ids, two per counter.
			numLayouts[i] = (RelativeLayout) findViewById(numTextIds[i]);
		}

		for (int i = 0; i < numTexts.length; i++) {
			// Both id arrays are field-initialised, so they are ready here; setCounterText below
			// needs numTexts filled first.
			numTexts[i] = (TextView) findViewById(flipperTextIds[i]);
		}
		// Today's count is capped at 99 here and in refreshCounts, tighter than the 9999 cap in
		// animateCounter. Slots: 0 today, 1 pending, 2 done, 3 watched, 4 the user's own jobs.
		int todayCount = DataService.getInstance().getTodayJobList().size();
		if (todayCount >= 100) {
			todayCount = 99;
		}
		// 46 dp for the today slot and 20 dp for the rest; setCounterText also picks the colour by
		// testing for 46.
		setCounterText(0, 46, todayCount);
		setCounterText(1, 20, DataService.getInstance().getPendingJobList().size());
		setCounterText(2, 20, DataService.getInstance().getDoneCount());
		setCounterText(3, 20, DataService.getInstance().getWatchedJobList().size());
		setCounterText(4, 20, DataService.getInstance().getUserJobList().size());

		clickRoot = (LinearLayout) findViewById(R.id.click_root);
		typeTextRoot = (LinearLayout) findViewById(R.id.type_text_root);
		avatar = (CircleAvatar) findViewById(R.id.avatar);
		avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getParent() is null when not embedded, and the cast requires the parent to be a
				// HomePageActivity.
				HomePageActivity parent = (HomePageActivity) getParent();
				if (parent != null) {
					parent.selectTab("HomeMoreNewActivity");
				}
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		// The title starts invisible; updateTitleAlpha fades it in as the header collapses.
		ViewHelper.setAlpha(titleText, 0);

		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.groups_titlebar);
		// An empty listener still makes the bar clickable, so taps on it are consumed instead of
		// reaching views beneath.
		titleBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		RelativeLayout titleRoot = (RelativeLayout) findViewById(R.id.project_title_root);
		titleRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

	}

	/**
	 * Does nothing before initViews or after onDestroy clears the view. A count of 0 or less hides
	 * the badge but keeps its space (INVISIBLE); 150 shows "99+".
	 */
	public static void setFeedNum(int feedNum) {
		if (null == taskFeedNum)
			return;
		if (feedNum > 0) {
			taskFeedNum.setVisibility(View.VISIBLE);
		} else {
			taskFeedNum.setVisibility(View.INVISIBLE);
		}
		if (feedNum > 99) {
			taskFeedNum.setText("99+");
		} else
			taskFeedNum.setText(String.valueOf(feedNum));
	}

	/**
	 * Two TextViews per counter slot: slot i uses indices 2i and 2i+1, e.g. slot 2 uses
	 * flipper_text_5 and flipper_text_6.
	 */
	private int[] flipperTextIds = { R.id.flipper_text_1, R.id.flipper_text_2,
			R.id.flipper_text_3, R.id.flipper_text_4, R.id.flipper_text_5,
			R.id.flipper_text_6, R.id.flipper_text_7, R.id.flipper_text_8,
			R.id.flipper_text_9, R.id.flipper_text_10, };
	private int[] numTextIds = { R.id.num_text_1, R.id.num_text_2,
			R.id.num_text_3, R.id.num_text_4, R.id.num_text_5, };
	private TextView[] numTexts = new TextView[10];
	private RelativeLayout[] numLayouts = new RelativeLayout[5];

	/**
	 * Sets both texts of a slot to num without animation; tag true marks the first as showing, and
	 * the second is moved up by its own height, out of sight above.
	 */
	private void setCounterText(int layoutIndex, int textSize, int num) {
		TextView textView = numTexts[layoutIndex * 2];
		textView.setText(String.valueOf(num));
		textView.setTag(true);
		textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		TextView textView2 = numTexts[layoutIndex * 2 + 1];
		textView2.setTag(false);
		textView2.setText(String.valueOf(num));
		textView2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		// Text size doubles as the colour choice: only the 46 dp today slot gets the accent
		// colour.
		if (textSize == 46) {
			textView.setTextColor(0xFF3BA9FF);
			textView2.setTextColor(0xFF3BA9FF);
		} else {
			textView.setTextColor(0xFF3D3D3D);
			textView2.setTextColor(0xFF3D3D3D);
		}
		ViewHelper.setTranslationY(textView2, -textView2.getHeight());
	}

	/**
	 * Swaps a slot's value with a 300 ms slide between its two texts; num is capped at 9999, e.g.
	 * 12000 shows 9999.
	 */
	private void animateCounter(int layoutIndex, int num) {

		if (num > 9999) {
			num = 9999;
		}

		TextView textView = numTexts[layoutIndex * 2];
		TextView textView2 = numTexts[layoutIndex * 2 + 1];

		int tNum = 0;
		// setCounterText must have run for this slot first, since a null tag can't be unboxed.
		// After this block textView is the one showing and textView2 the one that slides in.
		if ((Boolean) textView.getTag()) {
			// The shown value is read back from the text; unparsable text counts as 0.
			tNum = UiUtils.parseInt(textView.getText().toString(), 0);
		} else {
			tNum = UiUtils.parseInt(textView2.getText().toString(), 0);
			// 切换
			TextView temp = textView;
			textView = textView2;
			textView2 = temp;
		}

		if (tNum != num) {
			// Tags flip before the slide ends, so a call during the slide takes the incoming text
			// as current.
			textView.setTag(false);
			textView2.setTag(true);
			textView2.setText(String.valueOf(num));

			// A lower value enters from above and pushes the old one down, e.g. 5 to 3; a higher
			// one enters from below and pushes it up.
			if (num < tNum) {
				ViewHelper.setTranslationY(textView2, -textView2.getHeight());
				ViewPropertyAnimator.animate(textView2).translationY(0).setDuration(300)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								projectList.scrollBy(0, 0);
							}
						});
				ViewPropertyAnimator.animate(textView).translationY(textView.getHeight())
						.setDuration(300);
			} else {
				ViewHelper.setTranslationY(textView2, textView2.getHeight());
				ViewPropertyAnimator.animate(textView2).translationY(0).setDuration(300)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								projectList.scrollBy(0, 0);
							}
						});
				ViewPropertyAnimator.animate(textView).translationY(-textView.getHeight())
						.setDuration(300);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Clears the static only if it still holds this activity's view, so a newer instance's
		// badge isn't dropped.
		if (taskFeedNum != null && taskFeedNum == findViewById(R.id.home_task_feed_num)) {
			taskFeedNum = null;
		}
		super.onDestroy();
	}

	private final class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Once the header (position 0) has scrolled off, the top block is pinned at its fully
			// collapsed margin.
			if (firstVisibleItem != 0) {
				setTopMargin(-headerHeight);
			} else {
				View itemView = projectList.getChildAt(0);
				if (itemView != null) {
					// The header's top offset, no lower than -headerHeight; the update methods
					// treat anything 0 or above as fully expanded.
					int scroller = Math.max(itemView.getTop(), -headerHeight);
					setTopMargin(scroller);
					updateTitleLayout(scroller);
					updateTypeTextMargin(scroller);
					updateTitleAlpha(scroller);
				}
			}

		}
	}

	private void setTopMargin(int margin) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) taskTopRoot
				.getLayoutParams();
		// Skips setLayoutParams when nothing changed, since it requests a new layout and onScroll
		// fires often.
		if (layoutParams.topMargin != margin) {
			layoutParams.topMargin = margin;
			taskTopRoot.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Interpolates the today slot and its container by p = scrollValue / -headerHeight, 0 expanded
	 * to 1 collapsed. E.g. scrollValue -headerHeight/2 gives p 0.5: text 46 - 13 = 33 dp, top
	 * margin 17 dp, bottom margins 10 dp and -4 dp.
	 */
	private void updateTitleLayout(int scrollValue) {

		// Only slot 0's pair is resized; the other slots keep 20 dp.
		TextView t1 = numTexts[0];
		TextView t2 = numTexts[1];
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clickRoot
				.getLayoutParams();
		LinearLayout.LayoutParams numParams = (LinearLayout.LayoutParams) numLayouts[0]
				.getLayoutParams();

		if (scrollValue <= -headerHeight) {
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			layoutParams.topMargin = UiUtils.dipToPx(34);
			layoutParams.bottomMargin = 0;
			numParams.bottomMargin = 0;
		} else if (scrollValue >= 0) {
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46);
			t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46);
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = UiUtils.dipToPx(20);
			numParams.bottomMargin = UiUtils.dipToPx(-8);
		} else {
			float p = (float) scrollValue / (float) -headerHeight;
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46 - 26 * p);
			t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46 - 26 * p);
			layoutParams.topMargin = UiUtils.dipToPx(34 * p);
			layoutParams.bottomMargin = UiUtils
					.dipToPx(20 * (1 - p));
			numParams.bottomMargin = UiUtils.dipToPx(-8 * (1 - p));
		}
		clickRoot.setLayoutParams(layoutParams);
		numLayouts[0].setLayoutParams(numParams);

	}

	/**
	 * Bottom margin runs from 20 dp expanded to 4 dp collapsed; p 0.5 gives 4 + 8 = 12 dp.
	 */
	private void updateTypeTextMargin(int scrollValue) {

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) typeTextRoot
				.getLayoutParams();

		if (scrollValue <= -headerHeight) {
			layoutParams.bottomMargin = UiUtils.dipToPx(3 + 1);
		} else if (scrollValue >= 0) {
			layoutParams.bottomMargin = UiUtils.dipToPx(3 + 17);
		} else {
			float p = ((float) scrollValue / (float) -headerHeight);

			layoutParams.bottomMargin = UiUtils
					.dipToPx(3 + 1 + 16 * (1 - p));
		}
		typeTextRoot.setLayoutParams(layoutParams);

	}

	/**
	 * Cross-fades in two halves: up to p 0.5 the avatar fades out (p 0.25 gives alpha 0.5) with
	 * the title hidden, then the title fades in (p 0.75 gives 0.5) with the avatar hidden.
	 */
	private void updateTitleAlpha(int scrollValue) {
		if (scrollValue <= -headerHeight) {
			ViewHelper.setAlpha(titleText, 1);
			ViewHelper.setAlpha(avatar, 0);
		} else if (scrollValue >= 0) {
			ViewHelper.setAlpha(titleText, 0);
			ViewHelper.setAlpha(avatar, 1);
		} else {
			float p = ((float) scrollValue / (float) -headerHeight);
			if (p <= 0.5) {
				ViewHelper.setAlpha(titleText, 0);
				ViewHelper.setAlpha(avatar, 1 - p * 2);
			} else if (p > 0.5) {
				ViewHelper.setAlpha(titleText, (float) ((p - 0.5) * 2));
				ViewHelper.setAlpha(avatar, 0);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppExit.logoutWithoutService(getParent());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNotify(int type, Object obj) {
		super.onNotify(type, obj);
		// Type 5 only refreshes the counters from DataService; other types are left to the base
		// class.
		if (type == 5) {
			refreshCounts();
		}
	}

	/**
	 * ListView wraps this adapter to add the header and footer, so pos here is already an index
	 * into projects.
	 */
	public class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public Object getItem(int pos) {
			return projects.get(pos);
		}

		@Override
		public long getItemId(int id) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {

			ViewHolder holder = null;
			// Rows are recycled: views are looked up once per inflated row and cached in the tag,
			// while text and listeners are set on every bind because the row may now show another
			// project.
			if (v == null) {
				v = getLayoutInflater().inflate(
						R.layout.home_project_listarray, null);
				holder = new ViewHolder();
				holder.itemRoot = (RelativeLayout) v
						.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout) v
						.findViewById(R.id.project_collect_root);
				holder.collectIcon = (ImageView) v
						.findViewById(R.id.project_collect_icon);
				holder.progressText = (TextView) v
						.findViewById(R.id.project_progress_text);
				holder.nameText = (TextView) v
						.findViewById(R.id.project_name);
				holder.bottomDivider = (LinearLayout) v
						.findViewById(R.id.project_bottom_divider);
				holder.groupText = (TextView) v
						.findViewById(R.id.project_group_text);
				holder.numText = (TextView) v
						.findViewById(R.id.project_num_text);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final ProjectItemContent item = (ProjectItemContent) getItem(pos);

			// An empty from_group_id marks a personal project; a group id not found in DataService
			// leaves the label empty.
			if (item.getFrom_group_id().equals("")) {
				holder.groupText.setText("个人");
			} else {
				// 从GroupList中找
				GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(
						item.getFrom_group_id());
				if (group != null) {
					holder.groupText.setText(group.getGroup_name());
				} else {
					holder.groupText.setText("");
				}
			}

			holder.nameText.setText(item.getTitle());

			holder.itemRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.openProjectDetail(HomeProjectActivity.this,
							item.getId());
				}
			});

			holder.collectRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Requests the opposite of the current flag; the icon changes only after
					// FavoriteTask succeeds and the list is rebuilt.
					boolean tempFav = (item.getIs_fav().equals("1") ? true : false);

					new FavoriteTask(item, !tempFav).execute();
				}
			});

			if (item.getIs_fav().equals("1")) {
				holder.collectIcon
						.setImageResource(R.drawable.icon_has_collect);
			} else {
				holder.collectIcon
						.setImageResource(R.drawable.icon_not_collect);
			}
			// Whole percent of complete over total, truncated: "3" of "4" gives 75, "1" of "3"
			// gives 33; unparsable strings count as 0.
			int progress = (int) (UiUtils.parseInt(
					item.getComplete_count(), 0) * 100.0f / UiUtils.parseInt(
					item.getTotal_count(), 0));
			holder.progressText.setText(progress + "");
			holder.numText.setText(item.getComplete_count() + "/"
					+ item.getTotal_count());

			return v;
		}

		public class ViewHolder {
			RelativeLayout actionRoot;
			LinearLayout footerRoot;
			RelativeLayout contentRoot;
			CircleAvatar ownerAvatar;
			TextView subtitleText;
			RelativeLayout itemRoot;
			LinearLayout collectRoot;
			ImageView collectIcon;
			TextView progressText;
			TextView nameText;
			TextView labelText;
			TextView groupText;
			TextView numText;
			TextView hintText;
			TextView countText;
			LinearLayout bottomDivider;
			ImageView statusIcon;
		}
	}

	/**
	 * Sets or clears a project's favourite on the server behind a non-cancelable progress dialog,
	 * then mirrors the change into DataService and re-sorts the list.
	 */
	public class FavoriteTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;

		private ProjectFavOrUnFavContent favResult = null;

		private ProjectListContent.ProjectItemContent item = null;

		/**
		 * Target state to send: true to add the favourite, false to remove it.
		 */
		private boolean favorite;

		FavoriteTask(ProjectListContent.ProjectItemContent item,
				boolean favorite) {
			this.item = item;
			this.favorite = favorite;

		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestFavorite(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFavoriteDone(result);
		}

		/**
		 * Runs on the worker thread; the reply is kept in favResult for onFavoriteDone on the UI
		 * thread, since the task's result type is Void.
		 */
		protected Void requestFavorite(Void... params) {
			favResult = ApiClient.setProjectFav(
					currentUser.getId(), currentUser.getToken(),
					item.getId(), favorite);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = DialogUtils.createProgressDialog(
					HomeProjectActivity.this,
					"提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected void onFavoriteDone(Void result) {
			// onFavoriteDone is called from onPostExecute, so the base onPostExecute is reached
			// from here.
			super.onPostExecute(result);

			progressDialog.cancel();

			if (UiUtils.checkResult(favResult,
					HomeProjectActivity.this, false)) {

				// 在本地数据中记录，方便界面立即刷新
				ProjectListContent.ProjectItemContent t = DataService
						.getInstance().getProject(item.getId());

				// The DataService copy, looked up by id, is the one edited, since
				// refreshProjectList reads from DataService rather than from this task's item.
				if (t != null) {
					if (favorite) {
						t.setIs_fav("1");
					} else {
						t.setIs_fav("0");
					}
					// The favourite time is copied only when the server reply carries data.
					if (favResult.getData() != null) {
						t.setFav_created(favResult.getData()
								.getFav_created());
					}

					// 重新排序
					ArrayList<ProjectItemContent> tp = DataService
							.getInstance().getProjectList();
					// Stores the same list back after the in-place edit; refreshProjectList then
					// re-splits and re-sorts it, so the project moves into or out of the
					// favourites.
					DataService.getInstance().setProjectList(tp);
					refreshProjectList();
				}
			}
		}
	}
}
