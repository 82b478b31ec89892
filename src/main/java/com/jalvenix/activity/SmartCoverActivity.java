/*
 * Runs the main "today" screen: a one-page pager holding SmartCoverTodayFragment, a search cover
 * pulled down over it, a shake-to-create dialog and repeating UI timers. dispatchTouchEvent
 * watches vertical drags while the list is at its top, opening the cover through showCover and
 * driving it through updateCoverOffset until the cover's list is shown; hideCover undoes this.
 * timerHandler runs three self-rescheduling message loops that refresh the fragment;
 * onActivityResumed starts them and registers the shake sensor, and onPause stops both. Results
 * from other screens come back through onActivityResult, which forwards them to the fragment or
 * starts a check-in, a card scan or a task-target save. Static fields hold the target group,
 * project and customer used when creating tasks.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.card.reader.CardData;
import com.dateparser.DateParser;
import com.jalvenix.activity.fragment.SearchFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment;
import com.jalvenix.base.ActivityLifecycleHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.App;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.InputHelper;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.base.ShakeDetector;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TimeFormatter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.LoadingHelper;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.request.LocationCheckInTask;
import com.jalvenix.request.LogoutRequest;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverActivity extends GroupsBaseActivity {
	/**
	 * Message codes for timerHandler; each handled message posts itself again, so once started
	 * every loop runs until its messages are removed.
	 */
	private static final int MSG_SYNC_TIME = 0;
	private static final int MSG_REFRESH_BOARD = 1;
	private static final int MSG_UPDATE_COUNTDOWN = 2;

	public static final int TAB_PRIMARY = 0;
	public static final int TAB_SECONDARY = 1;

	public final static String TAG = "SmartCoverActivity";

	private TabPagerAdapter tabPagerAdapter;
	private RelativeLayout coverRoot;
	private ViewPager viewPager;

	private ArrayList<Object> tabClasses = new ArrayList<Object>();

	private ShakeDetector shakeDetector;
	private SensorManager sensorManager;
	private String pendingInput;

	private ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this, null);
	private long lastResumeTime = (long) 0;

	/**
	 * Target used by new tasks from the quick-create dialog and handleQuickAction; set from
	 * results with request code 22 and by saveLastTaskTarget.
	 */
	public static String groupId = null;
	public static String projectId = null;
	public static String customerId = null;
	public static String draftText = "";
	public static String draftPath = "";

	/**
	 * Start point of the current gesture, recorded on ACTION_DOWN and compared on every later
	 * event of that gesture.
	 */
	public static float touchStartY;
	public static float touchStartX;

	/**
	 * While true, dispatchTouchEvent never checks whether the list is at its top, so no cover can
	 * be pulled, and back calls refreshNewButton instead of leaving.
	 */
	public static boolean isInEditMode = false;

	/**
	 * Non-null only while the quick-create dialog is open; the dismiss listener clears it, which
	 * lets the next shake open a new one.
	 */
	private VoiceInputDialog submitDialog = null;
	private float dpRatio = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserProfile user = UserSession.getCurrentUser();
		// With no signed-in user the activity finishes at once, leaving the pager, the handler
		// targets and sensorManager unset.
		if (user == null) {
			finish();
			return;
		}

		dpRatio = (float) UiUtils.getDimensionValue((Context) this, 40) / UiUtils.getDimensionValue((Context) this, 0);

		lifecycleHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_smart_cover);

		coverRoot = (RelativeLayout) findViewById(R.id.smart_cover);
		viewPager = (ViewPager) findViewById(R.id.smart_cover_page);

		// A cover left by a previous instance is dropped, since coverFragment starts out null here.
		if (isCoverVisible) {
			isCoverVisible = false;
			Fragment staleCover = getFragmentManager().findFragmentById(R.id.smart_cover);
			if (staleCover != null) {
				getFragmentManager().beginTransaction().remove(staleCover).commit();
			}
			SmartCoverTabActivity.showTabRoot();
		}


		setupTabs();
		// Used as the time of the last data reload in onActivityResumed; it starts here so the
		// five-minute rule counts from creation.
		lastResumeTime = System.currentTimeMillis();

		InputHelper.init(this, null);
		shakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake() {
				// Vibrating and opening the dialog happen only while no dialog is open, so
				// repeated shakes do not stack dialogs.
				if (submitDialog == null) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(300);
					showQuickCreateDialog();

				}
			}
		});

		// Only obtained here; the shake listener is registered on resume and removed on pause.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

	}

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static boolean isCoverVisible = false;
	SearchFragment coverFragment = null;
	int coverOffset = 50;

	/**
	 * Maps a downward drag in pixels onto the cover title's position and alpha until the list is
	 * shown. yOffset is capped at dpToPx(200); past dpToPx(50) the title moves and grows more
	 * opaque, and at the cap the list opens, after which the title is left alone.
	 */
	public void updateCoverOffset(float yOffset) {
		if (coverFragment == null) {
			return;
		}
		if (!coverFragment.isListShown()) {
			if (yOffset > UiUtils.dpToPx(coverOffset + 150)) {
				yOffset = UiUtils.dpToPx(coverOffset + 150);

			}
			float fOffset = yOffset - UiUtils.dpToPx((float) coverOffset);

			// The cast applies to fOffset before the division, so the third is taken in whole
			// pixels; at fOffset 0 the title sits dpToPx(50) up, and at fOffset dpToPx(150) it
			// sits at 0.
			int actionBarOffset = (int) fOffset / 3 - UiUtils.dpToPx(50);
			coverFragment.setTitleTranslation(actionBarOffset);

			// Worked values: fOffset 0 gives 175; fOffset equal to dpToPx(150) gives 80 + 175 =
			// 255. Drags shorter than 50 dp make fOffset negative and the result smaller, so it is
			// clamped to 0–255.
			int alpha = (int) (fOffset / UiUtils.dpToPx(150) * 80 + 175);
			if (alpha > 255) {
				alpha = 255;
			}
			if (alpha < 0) {
				alpha = 0;
			}
			coverFragment.setTitleAlpha(alpha);

		}
		// The isListShown check makes showList run once per cover, on the first offset that
		// reaches the cap.
		if (yOffset >= UiUtils.dpToPx(coverOffset + 150) && !coverFragment.isListShown()) {
			coverFragment.showList();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the job tree is showing, touches pass straight through and cannot pull the cover.
		if (isWorkBoardEditing()) {
			return super.dispatchTouchEvent(ev);
		}
		// 0 means the list is scrolled to the top, so a pull-down may drag the cover in
		float airspace = 1;
		if (tabPagerAdapter != null) {

			// Only the today fragment, outside edit mode, can report that its list is at the top;
			// any other case keeps airspace at 1 and skips the gesture.
			if (isInEditMode == false && tabPagerAdapter.getCurrentFragment() instanceof SmartCoverTodayFragment) {
				airspace = ((SmartCoverTodayFragment) tabPagerAdapter.getCurrentFragment()).isListAtTop() ? 0 : 1;
			}

			if (airspace == 0) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					touchStartY = ev.getY();
					touchStartX = ev.getX();
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

					// Nothing happens until the finger has moved more than coverOffset dp downward
					// from its start.
					if (ev.getY() - touchStartY > UiUtils.dpToPx((float) coverOffset)) {
						// The drag counts only when it is mostly vertical: dx 10 and dy 99 give
						// 10/100 = 0.1, which passes, while dx 30 gives 0.3, which fails. The +1
						// keeps the divisor from being zero.
						if (Math.abs(ev.getX() - touchStartX) / (ev.getY() - touchStartY + 1) < 0.2) {
							if (!isCoverVisible) {
								showCover();
							}
							if (isCoverVisible && !coverFragment.isListShown()) {
								updateCoverOffset(ev.getY() - touchStartY);
								// Returning true consumes the move, so the list underneath does
								// not also scroll while the cover follows the finger.
								return true;
							}
						}
					} else {
						// A drag that shrinks back under the threshold removes a cover whose list
						// has not opened yet.
						if (coverFragment != null && !coverFragment.isListShown()) {
							hideCover();
						}
					}

				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					// A mostly vertical release more than 145 dp below the start opens the cover
					// completely instead of leaving it partly dragged.
					if (Math.abs(ev.getX() - touchStartX) / (ev.getY() - touchStartY + 1) < 0.2
							&& ev.getY() - touchStartY > UiUtils.dpToPx(145)) {
						showCover();
						// The offset is applied 100 ms later because commit() only schedules the
						// transaction; 205 dp lies past the 200 dp cap, so the list opens.
						viewPager.postDelayed(new Runnable() {

							@Override
							public void run() {
								updateCoverOffset(UiUtils.dpToPx(coverOffset + 155));

							}
						}, 100);
						return true;
					} else {
						if (coverFragment != null && !coverFragment.isListShown()) {
							hideCover();
						}
					}
				}
			} else {
				// When the list is not at its top, hideCover is called only if no cover fragment
				// is held; hideCover returns at once unless isCoverVisible is set.
				if (coverFragment == null) {
					hideCover();
				}
			}

		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The tab root is shown again, the fragment is removed and coverFragment is cleared, so a
	 * later updateCoverOffset does nothing.
	 */
	private void hideCover() {
		if (!isCoverVisible) {
			return;
		}
		SmartCoverTabActivity.showTabRoot();
		isCoverVisible = false;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(coverFragment);
		ft.commit();
		coverFragment = null;
	}

	public void animateCover(int maxCoverOffSet, View from, View to, boolean animation) {
		// The listener shows the cover as the animation starts and drives it to the cap at the
		// end, which opens the list.
		UiUtils.playCoverAnimation(maxCoverOffSet, from, to, dpRatio, true, animation, this, new SmartCoverTabActivity.PresentationListener() {

			@Override
			public void onPresentationStart() {
				showCover();
			}

			@Override
			public void onPresentationEnd() {
				updateCoverOffset(UiUtils.dpToPx(coverOffset + 150));
			}
		});

	}

	/**
	 * The flag check keeps a second SearchFragment out while one is open; the fragment goes into
	 * the smart_cover container.
	 */
	public void showCover() {
		if (isCoverVisible) {
			return;
		}
		isCoverVisible = true;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		coverFragment = new SearchFragment(this);
		ft.add(R.id.smart_cover, coverFragment);
		ft.commit();
		SmartCoverTabActivity.hideTabRoot();
	}

	public void showQuickCreateDialog() {

		submitDialog = new VoiceInputDialog(this, false, new VoiceInputDialog.ContentSubmitListener() {
			@Override
			public void onSubmit(final String textContent, final ArrayList<String> resources,
					final ArrayList<String> sizelist) {
				// Submitting empty text does nothing, and the dialog's dismiss listener still
				// clears submitDialog.
				if (textContent.equals("")) {
					return;
				}
				// The lists are copied into new ArrayLists before they go into the task.
				ArrayList<String> kres = new ArrayList<String>();
				kres.addAll(resources);
				ArrayList<String> ksize = new ArrayList<String>();
				ksize.addAll(sizelist);
				String date = DateParser.parseTime(SmartCoverActivity.this, textContent);

				JobDetailResultContent.JobDetailContent topic = new JobDetailResultContent.JobDetailContent();
				topic.setContent(textContent);
				topic.setResource(kres);
				topic.setResource_length(ksize);
				topic.setFrom_group_id(groupId);
				topic.setProject_id(projectId);
				topic.setCustomer_id(customerId);

				// An empty string from DateParser means no time was found in the text, and the
				// default start and end dates are used.
				if (!date.equals("")) {
					topic.setStart_date(date);
					// plus adds one hour, so the end is one hour after the time parsed from the
					// text.
					topic.setEnd_date(new DateTime(date).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover)
							.format("YYYY-MM-DD hh:mm:ss"));
				} else {
					topic.setEnd_date(UiUtils.getDefaultEndDate());
					topic.setStart_date(UiUtils.getDefaultStartDate());
				}

				ActivityNavigator.openCreateJob(SmartCoverActivity.this, topic, true);
			}
		});

		submitDialog.show();

		submitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				submitDialog = null;
			}
		});

	}

	private void showExitDialog() {
		// On confirm, the pending loading dialog is dismissed, the server is sent a logout, the
		// local session is cleared and the login screen opens.
		DialogUtils2.createTitledBuilder(currentActivity, "确定退出演示系统?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoadingHelper.dismiss();
				// The id and token are read here, before setCurrentUser(null) clears the user on
				// the next line.
				new LogoutRequest(currentUser.getId(), currentUser.getToken(), UserSession.getClientId()).start();
				UserSession.setCurrentUser((UserProfile) null, false);
				UserSession.clearLoginData(currentActivity);
				ActivityNavigator.openLogin((Context) currentActivity);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Builds the single-page pager with SmartCoverTodayFragment; each fragment the adapter creates
	 * is bound to this activity through setupData.
	 */
	private void setupTabs() {
		tabClasses.add(SmartCoverTodayFragment.class);

		tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);

		tabPagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {

			@Override
			public void onTabSelected(int position) {


			}

			@Override
			public SmartCoverBaseFragment createTabFragment(int position) {

				return null;
			}

			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
				fragment.setupData(SmartCoverActivity.this, null, position, tabPagerAdapter);
			}

		});

		tabPagerAdapter.setItems(tabClasses);

		tabPagerAdapter.selectTab(0);
		viewPager.setAdapter(tabPagerAdapter);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pending sync messages are removed first so repeated calls leave only one loop; a delayed
	 * start waits 500 ms.
	 */
	public void scheduleTimeSync(boolean immediate) {
		timerHandler.removeMessages(MSG_SYNC_TIME);
		if (immediate) {
			timerHandler.sendEmptyMessage(MSG_SYNC_TIME);
		} else {
			timerHandler.sendEmptyMessageDelayed(MSG_SYNC_TIME, 500);
		}
	}


	private void scheduleBoardRefresh(boolean immediate) {
		timerHandler.removeMessages(MSG_REFRESH_BOARD);
		if (immediate) {
			timerHandler.sendEmptyMessage(MSG_REFRESH_BOARD);
		} else {
			// A non-immediate refresh first fires after one minute, matching the loop interval in
			// timerHandler.
			timerHandler.sendEmptyMessageDelayed(MSG_REFRESH_BOARD, 60 * 1000);
		}
	}

	private void cancelTimeSync() {
		timerHandler.removeMessages(MSG_SYNC_TIME);
	}

	private void cancelBoardRefresh() {
		timerHandler.removeMessages(MSG_REFRESH_BOARD);
	}

	private void cancelCountdown() {
		timerHandler.removeMessages(MSG_UPDATE_COUNTDOWN);
	}

	private String lastServerTime = "";
	/**
	 * Created as the activity is built, so its messages run on that thread. Every branch fetches
	 * the page-0 fragment, which is null before the page exists.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
			if (msg.what == MSG_SYNC_TIME) {
				// Each sync copies DataService's serverTime and asks the fragment to redraw its
				// company title.
				lastServerTime = DataService.getInstance().serverTime;
				if (fragment != null) {
					fragment.refreshCompanyTitle();
				}

				// sync time every 500 ms
				timerHandler.sendEmptyMessageDelayed(MSG_SYNC_TIME, 500);
			} else if (msg.what == MSG_REFRESH_BOARD) {

				if (fragment != null) {
					fragment.reloadAdapter();
				}

				timerHandler.sendEmptyMessageDelayed(MSG_REFRESH_BOARD, 60 * 1000);
			} else if (msg.what == MSG_UPDATE_COUNTDOWN) {

				WorksInOneDayContent startWorkContent = DataService.getInstance().getCurrentWork();
				if (fragment != null && fragment.getAdapterHeaderView() != null) {
					// With no current work, or one whose id is empty, the header text is cleared.
					if (startWorkContent == null || startWorkContent.getId().equals("")) {
						fragment.getAdapterHeaderView().setText("");
					} else {
						// An expired work item reloads the adapter instead of showing a duration.
						if (startWorkContent.isExpire()) {
							fragment.reloadAdapter();
						} else {
							// start_time is in seconds and multiplied by 1000 to milliseconds; a
							// start 90 seconds ago passes 90000 to formatDuration. A start_time
							// that fails to parse becomes 0.
							String timeText = TimeFormatter.formatDuration(
									System.currentTimeMillis()
											- (UiUtils.toLong(startWorkContent.getStart_time(), (long) 0) * 1000));
							fragment.getAdapterHeaderView().setText(timeText);
						}
					}
				}

				timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, 1000);
			}
		}
	};

	@Override
	public void onTitleReceived(String title) {
		tabPagerAdapter.dispatchTitle(title);

	}

	@Override
	public void onActivityResumed(boolean offlineMode) {
		lifecycleHelper.onResume();

		long cur = System.currentTimeMillis();
		// Data is reloaded when App.needReload is set or more than 300000 ms (five minutes) have
		// passed; lastResumeTime changes only then, so it marks the last reload, not the last
		// resume.
		if (App.needReload || cur - lastResumeTime > 5 * 60 * 1000) {
			App.needReload = false;
			lastResumeTime = cur;

			DataService.getInstance().newSyncTask().start();
			DataService.getInstance().newLoadTask(null).start();

		}

		// Every resume restarts the time sync at once and the board refresh after a minute, and
		// registers the shake sensor at UI rate.
		scheduleTimeSync(true);
		scheduleBoardRefresh(false);
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		// The countdown starts 10 ms later, and only when there is current work.
		if (DataService.getInstance().getCurrentWork() != null) {
			scheduleCountdown(10);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// All three timer loops and the shake listener stop here and are started again on the next
		// resume.
		lifecycleHelper.onPause();
		cancelTimeSync();
		cancelBoardRefresh();
		cancelCountdown();
		sensorManager.unregisterListener(shakeDetector);
	}

	@Override
	public void onDataEvent(int dataType, Object obj) {
		super.onDataEvent(dataType, obj);
		// Data events reach the today fragment only when it has been created.
		SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
		if (fragment != null) {
			fragment.onTaskUpdate(dataType, obj);
		}
	}

	/**
	 * Asks the fragment to dismiss its job tree and returns its answer; false when the fragment
	 * does not exist.
	 */
	public boolean isWorkBoardTop() {
		SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
		if (fragment != null) {
			return fragment.dismissJobTree();
		}
		return false;

	}

	public boolean isWorkBoardEditing() {
		SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
		if (fragment != null) {
			return fragment.isJobTreeShowing();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Back is handled in order: edit mode, then an open cover, then an open job tree, and only
		// then logout. Every back press returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isInEditMode) {
				SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
				if (fragment != null) {
					fragment.refreshNewButton();
				}
			} else if (isCoverVisible) {
				hideCover();
			} else {
				if (isWorkBoardTop()) {
					return true;
				}

				AppExit.logoutWithoutService(this);
			}

		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	public RelativeLayout getCoverRoot() {
		return coverRoot;
	}

	/**
	 * Copies App's task ids into the static target, stores them under three config keys, then
	 * marks the matching record as the last one used.
	 */
	public static void saveLastTaskTarget() {
		groupId = App.taskGroupId;
		projectId = App.taskProjectId;
		customerId = App.taskCustomerId;

		AppConfigs.putString("LAST_CREATE_TASK_GROUPID", App.taskGroupId);
		AppConfigs.putString("LAST_CREATE_TASK_PROJECTID", App.taskProjectId);
		AppConfigs.putString("LAST_CREATE_TASK_CUSTOMERID", App.taskCustomerId);

		openLastTaskTarget();

	}

	private static void openLastTaskTarget() {
		// A non-empty customer id wins over a project id, and the group is used only when neither
		// is set; a record that DataService cannot find is skipped.
		if (App.taskCustomerId != null && !App.taskCustomerId.equals("")) {
			CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(App.taskCustomerId);
			if (customer != null) {
				DataService.getInstance().setLastCustomer(customer, 3);
			}
		} else if (App.taskProjectId != null && !App.taskProjectId.equals("")) {
			ProjectListContent.ProjectItemContent project = DataService.getInstance().getProject(App.taskProjectId);
			if (project != null) {
				DataService.getInstance().setLastProject(project, 1);
			}
		} else {
			GroupInfoContent.GroupInfo group = DataService.getInstance().getGroup(App.taskGroupId);
			if (group != null) {
				DataService.getInstance().setLastGroup(group, 2);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While the job tree is showing, every result goes to the fragment regardless of its code.
		if (isWorkBoardEditing()) {
			SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
			fragment.onActivityResult(requestCode, resultCode, data);
			return;
		} else {
			if (requestCode == 77 && resultCode == Activity.RESULT_OK) {
				SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
				SmartCoverTodayFragment fragment = (SmartCoverTodayFragment) tabPagerAdapter.getFragment(0);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 62 && resultCode == Activity.RESULT_OK) {
				String destFilePath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
				recognizeBusinessCard(destFilePath);
			} else if (requestCode == 22 && resultCode == 6) {
				SmartCoverActivity.groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				// An empty group id is stored as "PRIVATE_JOB_ID".
				if (SmartCoverActivity.groupId.equals("")) {
					SmartCoverActivity.groupId = "PRIVATE_JOB_ID";
				}
				SmartCoverActivity.projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				SmartCoverActivity.customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");

				saveLastTaskTarget();
			} else if (requestCode == 79 && resultCode == RESULT_OK && data != null) {
				// The chosen item's value and formatted name make up a location check-in; the
				// loading dialog is shown before the location request starts and dismissed when
				// the result comes back.
				ShenpiCustomValueContent valueItem = (ShenpiCustomValueContent) data
						.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
				if (valueItem != null) {
					LocationCheckInTask task = new LocationCheckInTask(valueItem.getValue(),
							UiUtils.formatValueName(valueItem.getValue_name()));
					task.setListener(new RequestListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onResult(BaseContent result) {
							dismissLoadingDialog();
							if (UiUtils.checkResult(result, SmartCoverActivity.this, false)) {
								UiUtils.showToast("操作成功", 10);

								WorkBoardMyNowContent workNow = ((WorkBoardMyNowContent) result);
								// The start time is adjusted with the server time in the response
								// before the work item becomes current, and the countdown and
								// board refresh then restart at once.
								workNow.getData().refreshStartTime(workNow.getServer_time());
								DataService.getInstance().setCurrentWork(workNow.getData());

								//更新timer
								scheduleCountdown(0);
								//刷新列表
								scheduleBoardRefresh(true);

							}
						}
					});

					showLoadingDialog();
					task.requestLocation(this);
				}
			}

		}
	}

	/**
	 * Removing pending countdown messages first keeps a single countdown loop however often this
	 * is called.
	 */
	private void scheduleCountdown(long delay) {
		timerHandler.removeMessages(MSG_UPDATE_COUNTDOWN);
		timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, delay);
	}

	private void recognizeBusinessCard(String destPath) {
		BusinessCardScanner scanner = new BusinessCardScanner(this);
		scanner.scan(destPath, new BusinessCardScanner.ScanListener() {

			@Override
			public void onRecognized(String filePath, List<CardData.Field> lines) {

				CustomerListContent.CustomerItemContent customer = new CustomerListContent.CustomerItemContent();
				customer.setEmails(new ArrayList<String>());
				customer.setPhones(new ArrayList<String>());
				customer.setFiles(new ArrayList<FileItemContent>());

				// Each recognised field is matched by its label; two labels both add phone
				// numbers, and fields with other labels are ignored.
				for (CardData.Field line : lines) {
					if (line.getLabel().equals("姓名")) {
						customer.setName(line.getValue());
					} else if (line.getLabel().equals("手机")
							|| line.getLabel().equals("电话")) {
						customer.getPhones().add(line.getValue());
					} else if (line.getLabel().equals("邮件")) {
						customer.getEmails().add(line.getValue());
					} else if (line.getLabel().equals("公司")) {
						// Company and title lines are appended with a trailing space, so several
						// lines join into one value.
						customer.setCompany_name(customer.getCompany_name() + line.getValue() + " ");
					} else if (line.getLabel().equals("职称")) {
						customer.setPosition(customer.getPosition() + line.getValue() + " ");
					}
				}

				// The scanned image is attached as a file of type "1" before the customer editor
				// opens with the filled record.
				FileItemContent card = new FileItemContent();
				card.setFile_path(filePath);
				card.setType("1");

				customer.getFiles().add(card);
				customer.setSource_type("2");
				customer.setIs_top_leaders_visible("on");
				ActivityNavigator.openCustomerEditor(SmartCoverActivity.this, customer);
			}

			@Override
			public void onFailed() {
				UiUtils.showToast("名片识别失败", 10);
			}

		});
	}

	@Override
	public boolean handleEvent(Object data) {
		return super.handleEvent(data);
	}

	public static void handleQuickAction(GroupsBaseActivity ctx, String action) {
		// Maps a quick-action label onto a screen; some labels first pass a work, task or CRM
		// access check, the new-task action uses the static group, project and customer target,
		// and any other label does nothing.
		if (action.equals("签到")) {
			if (UiUtils.checkWorkAccess(ctx, "")) {
				ActivityNavigator.openSignIn(ctx, true);
			}
		} else if (action.equals("发消息")) {
			ActivityNavigator.openSendMessage(ctx, true);
		} else if (action.equals("新任务")) {
			if (UiUtils.checkTaskAccess(ctx, null)) {

				ActivityNavigator.openNewTask(ctx, groupId, projectId, customerId, UiUtils.getDefaultStartDate(), UiUtils.getDefaultEndDate(),
						true);
			}
		} else if (action.equals("新客户")) {
			if (UiUtils.checkCrmAccess(ctx, "")) {
				ActivityNavigator.openNewCustomer(ctx, "");
			}
		} else if (action.equals("新工作记录")) {
			if (UiUtils.checkWorkAccess(ctx, "")) {
				ActivityNavigator.openNewWorkRecord(ctx, "", "", "", "", "");
			}
		} else if (action.equals("新销售机会")) {
			if (UiUtils.checkCrmAccess(ctx, "")) {
				ActivityNavigator.openNewOpportunity(ctx, "");
			}
		} else if (action.equals("新邮件")) {

			MailLauncher mailLauncher = new MailLauncher(ctx, "", "", "");
			mailLauncher.sendMail();
		} else if (action.equals("更多应用")) {
			ActivityNavigator.openMoreApps(ctx);
		} else if (action.equals("新公告")) {
			ActivityNavigator.openNewNotice(ctx);
		} else if (action.equals("新申请")) {
			ActivityNavigator.openNewApplication(ctx);
		} else if (action.equals("打考勤")) {
			ActivityNavigator.openAttendance(ctx);
		}

	}

}
