/*
 * Shows one day's duty schedule as a vertical timeline, puts that day's check-in records into its
 * slots, and on the current day moves a punch button and indicator to where the present time
 * falls. setLayoutInflater must run first, because it supplies the activity and inflater that the
 * later steps use. setDutyData stores the shifts. updateCheckinData then rebuilds the slot views,
 * matches records to slots, and works out the punch state that moveIndicator, updateTimelineColors
 * and showStatus turn into position, colours and hint text. A button click shows the spinner and
 * notifies the listener, and getCheckinState reports the last computed state as "on" or "off".
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyCheckInView extends RelativeLayout {

	/**
	 * Each state says whether the next punch is in or out and where now lies against the on-duty
	 * and off-duty times. moveIndicator stores it and uses it to pick the anchor time and the
	 * measuring direction, and updateTimelineColors uses it to pick which neighbouring slot views
	 * to colour.
	 */
	public static final String STATE_PUNCH_IN_OK = "STATE_PUNCH_IN_OK";
	public static final String STATE_PUNCH_OUT_OK = "STATE_PUNCH_OUT_OK";
	public static final String STATE_PUNCH_IN_AFTER_ON_DUTY_TIME = "STATE_PUNCH_IN_AFTER_ON_DUTY_TIME";
	public static final String STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME = "STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME";
	public static final String STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME = "STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME";
	public static final String STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME = "STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME";

	/**
	 * Fixed height of the first and last timeline slots, and also the minimum spacing given to
	 * every middle slot.
	 */
	private static final int TIMELINE_ITEM_HEIGHT = 80; // dp

	/**
	 * Subtracted from the slot height of every slot except the last when minutes are turned into
	 * pixels, both in moveIndicator and updateTimelineColors, so the indicator and the coloured
	 * line segment stay aligned.
	 */
	private static final int LINE_GAP = 6; // dp

	private static final float HALF_PIXEL = 0.5f;

	/** 时间线布局 */
	private LinearLayout timelineRoot;
	/** 当前打卡状态指示器布局 */
	private RelativeLayout indicateRoot;
	/** 所属Activity */
	private GroupsBaseActivity activity;

	/**
	 * Stays null until setLayoutInflater is called, and buildTimeline inflates every slot view
	 * through it.
	 */
	private LayoutInflater inflater;

	/**
	 * May stay null; a click then still starts the spinner but notifies nobody.
	 */
	private CheckInListener listener = null;

	/** 上下班时间单元格平均间距 */
	private int spacing = 0;

	/** 该套班次的上下班时间列表 */
	private ArrayList<DutyContent> dutyList = new ArrayList<CheckinSettingContent.DutyContent>();

	/** 时间刻度对应View列表 */
	private ArrayList<View> itemViews = new ArrayList<View>();

	/** 该天的checkin记录列表 */
	private ArrayList<CheckinItemContent> checkinItems = new ArrayList<CheckinListContent.CheckinItemContent>();

	/** 最后的checkin记录 */
	private CheckinItemContent lastCheckinItem = null;

	/** 最后的checkin记录所在时间段 */
	private DutyContent currentDuty = null;

	/** 当前时间所在的班次 */
	private DutyContent todayDuty = null;

	/** 当前状态 */
	private String checkinState = "";

	/** 打卡按钮 */
	private RelativeLayout checkInButton;
	/** 打卡按钮底图 */
	private ImageView checkInButtonImg;
	/** 打卡按钮旋转框 */
	private ImageView loadingImg;
	/** 打卡按钮旋转框容器 */
	private RelativeLayout loadingRoot;
	/** 指示器横线 */
	private LinearLayout indicateHorizontal;
	/** 提示文字 */
	private TextView hintText;

	private SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss");

	public MyCheckInView(Context context) {
		super(context);
		initView(context);
	}

	public MyCheckInView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}

	public MyCheckInView(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		initView(context);
	}

	public void setListener(CheckInListener li) {
		this.listener = li;
	}

	public interface CheckInListener {
		public void onCheckIn();
	}

	/**
	 * Every constructor calls this, so the inflated layout and all view references exist before
	 * any other method runs; activity and inflater are still unset at this point.
	 */
	public void initView(Context context) {

		inflate(context, R.layout.custom_my_check_in, this);

		timelineRoot = (LinearLayout) findViewById(R.id.check_in_timeline_root);
		indicateRoot = (RelativeLayout) findViewById(R.id.check_in_indicate_root);

		checkInButton = (RelativeLayout) findViewById(R.id.check_in_button);
		indicateHorizontal = (LinearLayout) findViewById(R.id.check_in_indicate_horizontal);
		loadingImg = (ImageView) findViewById(R.id.check_in_loading_img);
		checkInButtonImg = (ImageView) findViewById(R.id.check_in_button_img);
		hintText = (TextView) findViewById(R.id.check_in_hint_text);

		checkInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The spinner starts before the listener runs and keeps rotating until hideLoading
				// is called.
				showLoading();
				if (listener != null) {
					listener.onCheckIn();
				}
			}
		});

		loadingRoot = (RelativeLayout) findViewById(R.id.check_in_loading_root);

	}

	/**
	 * Goes through the same click handler, so it also shows the spinner and notifies the listener.
	 */
	public void triggerCheckIn() {
		checkInButton.performClick();
	}

	/**
	 * Loads the animation with activity as the context, so this needs setLayoutInflater to have
	 * been called.
	 */
	public void showLoading() {
		loadingImg.setVisibility(View.VISIBLE);
		Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
		rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		loadingRoot.startAnimation(rotateAnim);
	}

	public void hideLoading() {
		loadingImg.setVisibility(View.INVISIBLE);
		loadingRoot.clearAnimation();
	}

	/**
	 * Must be called before setDutyData, updateCheckinData or showLoading, since those use
	 * activity or inflater.
	 */
	public void setLayoutInflater(GroupsBaseActivity act) {
		activity = act;
		inflater = activity.getLayoutInflater();
	}

	/**
	 * Replaces the stored shifts with a copy of the list's contents. On a null or empty list the
	 * old shifts are kept and the hosting activity is finished instead.
	 */
	public void setDutyData(ArrayList<DutyContent> mDutyData) {
		if (mDutyData != null && !mDutyData.isEmpty()) {
			dutyList.clear();
			dutyList.addAll(mDutyData);
			Log.v("setDutyData", dutyList.size() + "");
		} else {
			activity.finish();
		}
	}

	/**
	 * Rebuilds the whole view for one day: timeline slots, record labels, and, only when the
	 * selected date is today and isLoadToday is false, the indicator and punch state. When the
	 * indicator is hidden, checkinState keeps its previous value.
	 */
	public void updateCheckinData(ArrayList<CheckinItemContent> mCheckinData, boolean isLoadToday) {

		Log.v("setCheckinData", dutyList.size() + "");

		// The slot views are inflated fresh on every call, so click listeners from earlier records
		// do not carry over. itemViews must be rebuilt before updateCheckinItems and
		// updateIndicator, which index into it.
		timelineRoot.removeAllViews();
		buildTimeline();

		checkinItems.clear();
		lastCheckinItem = null;
		currentDuty = null;

		if (mCheckinData != null && !mCheckinData.isEmpty()) {
			checkinItems.addAll(mCheckinData);
			// The last element of the list is taken as the latest record, and its duty range
			// decides in updateIndicator whether a punch-out or a punch-in is expected.
			lastCheckinItem = checkinItems.get(checkinItems.size() - 1);
			Log.v("mLastCheckinData.getTime()", lastCheckinItem.getTime());
			currentDuty = CheckinSettingContent.getDutyRange(lastCheckinItem.getTime());

		}

		updateCheckinItems();

		// In date4j the "hh" token is the 24-hour hour, so this gives the current local time of
		// day for the duty lookup; updateCheckinItems uses the same pattern.
		String curDateTime = DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss");
		todayDuty = CheckinSettingContent.getDutyRange(curDateTime);

		// The indicator is shown only for today's date, and only when isLoadToday is false.
		if (CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today) && !isLoadToday) {
			indicateRoot.setVisibility(View.VISIBLE);
			updateIndicator();
		} else {
			indicateRoot.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Builds 2n+1 slot views for n shifts. Index 0 is labelled with the first on-duty time, index
	 * 2i (for i of 1 or more) with shift i's on-duty time, index 2i+1 with shift i's off-duty
	 * time, and the last index is the bottom view. Each slot covers the interval that ends at its
	 * label time.
	 */
	public void buildTimeline() {

		itemViews.clear();

		if (dutyList == null || dutyList.isEmpty()) {
			indicateRoot.setVisibility(View.INVISIBLE);
		} else {

			RelativeLayout topItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);

			timelineRoot.addView(topItem, LayoutParams.MATCH_PARENT, UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT));
			((TextView) topItem.findViewById(R.id.check_in_time)).setText(dutyList.get(0).onDutyDate().format("hh:mm") + "上班");
			itemViews.add(topItem);

			// 均摊上下班单元格高度
			int mtotalGapHeigh = UiUtils.getScreenHeight(activity, 0) - UiUtils.getStatusBarHeight(activity) - UiUtils.dpToPx(44 * 2) - UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT) * 2;
			// The screen height left after the status bar, 88dp and the two fixed 80dp slots is
			// split across the 2n-1 middle slots, with 80dp as the minimum. For example, 1500px
			// and two shifts give 500px per slot. With five shifts, 1500/9 = 166px, which is below
			// 80dp at 3px per dp, so 240px is used and the timeline grows taller than the screen.
			if (mtotalGapHeigh / (dutyList.size() * 2 - 1) < UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT)) {
				spacing = UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT);
			} else {
				spacing = mtotalGapHeigh / (dutyList.size() * 2 - 1);
			}
			if (dutyList.size() == 0) {
				RelativeLayout defaultItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
				timelineRoot.addView(defaultItem, LayoutParams.MATCH_PARENT, spacing);
			} else {

				RelativeLayout item;
				// The top view already stands for shift 0's on-duty time, so an on-duty view is
				// added only for later shifts, each with its centre point visible. Every shift
				// gets an off-duty view.
				for (int i = 0; i < dutyList.size(); i++) {
					if (i != 0) {
						item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
						timelineRoot.addView(item, LayoutParams.MATCH_PARENT, spacing);
						((TextView) item.findViewById(R.id.check_in_time)).setText(dutyList.get(i).onDutyDate().format("hh:mm") + "上班");
						((RelativeLayout) item.findViewById(R.id.timeline_center_point)).setVisibility(View.VISIBLE);
						itemViews.add(item);
					}
					item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
					timelineRoot.addView(item, LayoutParams.MATCH_PARENT, spacing);
					((TextView) item.findViewById(R.id.check_in_time)).setText(dutyList.get(i).offDutyDate().format("hh:mm") + "下班");
					itemViews.add(item);

				}
			}

			// The bottom slot stands for the time from the last off-duty until midnight, and it
			// has no time label.
			RelativeLayout bottomItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in_bottom, null, false);
			timelineRoot.addView(bottomItem, LayoutParams.MATCH_PARENT, UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT));
			itemViews.add(bottomItem);
		}
	}

	/**
	 * Sets the hint, colours and indicator slot from the current shift todayDuty. A punch-in is
	 * expected when there is no record yet or the latest record falls in another shift; otherwise
	 * a punch-out is expected. A todayDuty that is not in dutyList gives a negative index, and
	 * every negative slot makes moveIndicator only record the state.
	 */
	private void updateIndicator() {

		int index = dutyList.indexOf(todayDuty);

		if (lastCheckinItem == null || !todayDuty.equals(currentDuty)) {

			// 当前班次内还没有打卡记录，按上班打卡计算
			int till = minutesFromNow(todayDuty.getOnduty_time());
			// minutesFromNow returns a value below 1 until a full minute past on-duty has passed,
			// so punching in within that minute still counts as on time. Example: shift
			// 09:00-18:00 at 09:10 gives till 10, so "late 10 minutes" is shown. The off-duty time
			// 18:00 is still ahead, so slot 1 is chosen with STATE_PUNCH_IN_AFTER_ON_DUTY_TIME.
			if (till < 1) {
				showStatus(false, "");
				moveIndicator(index * 2, STATE_PUNCH_IN_OK);
			} else {
				showStatus(true, "迟到" + till + "分钟");
				int tillB = minutesFromNow(todayDuty.getOffduty_time());
				if (tillB > 0) {
					// 迟到且已过下班时间
					moveIndicator(index < 0 ? -1 : index * 2 + 2, STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME);
				} else {
					// 迟到但未过下班时间
					moveIndicator(index * 2 + 1, STATE_PUNCH_IN_AFTER_ON_DUTY_TIME);
				}
			}
		} else {

			// 当前班次内已有打卡记录，按下班打卡计算
			int till = minutesFromNow(todayDuty.getOffduty_time());
			// A punch-out counts as on time from the off-duty minute on, and the indicator then
			// goes to slot 2i+2, the gap after the shift. Otherwise the early minutes are shown as
			// a positive number.
			if (till >= 0) {
				showStatus(false, "");
				moveIndicator(index < 0 ? -1 : index * 2 + 2, STATE_PUNCH_OUT_OK);
			} else {
				showStatus(true, "早退" + (-till) + "分钟");
				int tillB = minutesFromNow(todayDuty.getOnduty_time());
				// Once on-duty has passed, now lies inside the shift slot 2i+1. Before that, it
				// lies in slot 2i, the interval leading up to on-duty.
				if (tillB > 0) {
					// 早退且已过上班时间
					moveIndicator(index * 2 + 1, STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME);
				} else {
					// 早退且未到上班时间
					moveIndicator(index * 2, STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME);
				}
			}
		}

	}

	/**
	 * Works out where now falls within the slot as the share of that slot's minutes between now
	 * and the anchor time. It turns this into a pixel offset from the top of the timeline, sets it
	 * as the indicator's top margin, and then colours the slot to match.
	 */
	private void moveIndicator(int slotPosition, String state) {
		checkinState = state;

		// A negative slot means the current shift was not found in dutyList: the state is kept,
		// but nothing moves or changes colour.
		if (slotPosition < 0)
			return;

		double duration = slotMinutes(slotPosition);
		double distance = 0;
		// States counted from on-duty use the on-duty time as the anchor, and all others use the
		// off-duty time. The absolute value makes the distance a positive number of minutes in
		// either direction.
		if (state.equals(STATE_PUNCH_IN_OK) || state.equals(STATE_PUNCH_IN_AFTER_ON_DUTY_TIME) || state.equals(STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME)) {
			distance = minutesFromNow(todayDuty.getOnduty_time());
		} else {
			distance = minutesFromNow(todayDuty.getOffduty_time());
		}

		if (distance < 0)
			distance = -distance;

		// A zero-minute slot is divided by 1 instead, to avoid dividing by zero. Example: slot 1
		// of shift 09:00-18:00 at 09:10 gives 10/540, about 0.0185.
		double postionRatio = distance / (duration == 0 ? 1 : duration);

		RelativeLayout.LayoutParams indicateLP = (RelativeLayout.LayoutParams) indicateRoot.getLayoutParams();
		int distancePx;

		// The last slot uses its full height, while every other slot leaves out LINE_GAP, the same
		// as in updateTimelineColors.
		if (slotPosition == itemViews.size() - 1) {

			distancePx = (int) (slotHeight(slotPosition) * postionRatio);

			Log.v("mItemList.get(itemPosition).getHeight()", slotHeight(slotPosition) + "");

		} else {
			distancePx = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * postionRatio);
		}

		// In these three states now lies before the anchor time, which sits at the slot's bottom
		// edge, so the offset is measured upward from the bottom. The remaining states measure
		// downward from the top of the slot.
		if (state.equals(STATE_PUNCH_IN_OK) || state.equals(STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME) || state.equals(STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME)) {
			distancePx = slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP) - distancePx;
		} else {
			// In the bottom slot a forward-measured offset is capped at 50dp.
			if (slotPosition == itemViews.size() - 1 && distancePx > UiUtils.dpToPx(50)) {
				// 最后一个时间段，指示器最多拉到50dp
				distancePx = UiUtils.dpToPx(50);
			}
		}

		// 加上之前的间距高度
		for (int i = 0; i < slotPosition; i++) {
			distancePx = distancePx + slotHeight(i);
		}

		// Before this point, the heights of all earlier slots are added so the offset counts from
		// the top of the timeline. The indicator is then raised by 30dp, with 0 as the floor.
		// Example at 3px per dp: slot 0 is 240px, and the slot 1 offset is 5px, so the total is
		// 245px and the top margin is 155px.
		int toMargin = distancePx < UiUtils.dpToPx(30) ? 0 : distancePx - UiUtils.dpToPx(30);

		indicateLP.topMargin = toMargin;
		indicateRoot.setLayoutParams(indicateLP);

		updateTimelineColors(slotPosition, state, postionRatio);

	}

	/**
	 * A late or early punch gives the red button, red line and red spinner images with the hint
	 * text shown. Otherwise the green images are used and the hint is hidden.
	 */
	private void showStatus(boolean isLate, String hintTXT) {
		if (isLate) {
			checkInButtonImg.setImageResource(R.drawable.check_in_late_button);
			indicateHorizontal.setBackgroundColor(0xFFFB5130);
			hintText.setText(hintTXT);
			hintText.setVisibility(View.VISIBLE);
			loadingImg.setImageResource(R.drawable.check_in_rotate_late);
		} else {
			checkInButtonImg.setImageResource(R.drawable.check_in_ok_button);
			indicateHorizontal.setBackgroundColor(0xFF74CF2D);
			hintText.setText(hintTXT);
			hintText.setVisibility(View.GONE);
			loadingImg.setImageResource(R.drawable.check_in_rotate_ok);
		}
	}

	/**
	 * Resizes the coloured segment in the current slot so it ends at the indicator, and shows red
	 * or green lines and a point image on the neighbouring slots the state involves. The slots are
	 * read at slotPosition-2 to slotPosition+1, depending on the state, and this relies on the
	 * slot numbers that updateIndicator produces.
	 */
	private void updateTimelineColors(int slotPosition, String state, double postionRatio) {

		View curItemView, lastItemView, lastLastItemView;
		if (state.equals(STATE_PUNCH_IN_OK)) {

			curItemView = itemViews.get(slotPosition);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();
			// This top margin equals the in-slot offset that moveIndicator computed from the
			// bottom, so colour starts at the indicator and runs to the slot's bottom edge.
			lp.topMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_green)).setVisibility(View.VISIBLE);
			((ImageView) curItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_ok_point);

		} else if (state.equals(STATE_PUNCH_IN_AFTER_ON_DUTY_TIME)) {
			curItemView = itemViews.get(slotPosition);
			lastItemView = itemViews.get(slotPosition - 1);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();

			// Here the bottom margin is set instead, so colour runs from the slot's top edge down
			// to the indicator.
			lp.bottomMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
			lastItemView.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);

			((ImageView) lastItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);

		} else if (state.equals(STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME)) {
			curItemView = itemViews.get(slotPosition);
			lastItemView = itemViews.get(slotPosition - 1);
			// Slot 2i+2 is passed in for this state, so two earlier views always exist. The whole
			// shift slot 2i+1 is drawn red, and the on-duty slot gets the late point.
			lastLastItemView = itemViews.get(slotPosition - 2);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();

			// The bottom slot has no line gap, the same as in moveIndicator.
			if (slotPosition == (itemViews.size() - 1)) {
				lp.bottomMargin = (int) (slotHeight(slotPosition) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));

			} else {

				lp.bottomMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));

			}
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
			lastItemView.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);

			lastItemView.findViewById(R.id.timeline_before_red).setVisibility(View.VISIBLE);
			lastLastItemView.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);

			((ImageView) lastLastItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);

		} else if (state.equals(STATE_PUNCH_OUT_OK)) {

			curItemView = itemViews.get(slotPosition);
			lastItemView = itemViews.get(slotPosition - 1);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();

			if (slotPosition == (itemViews.size() - 1)) {
				lp.bottomMargin = (int) (slotHeight(slotPosition) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));

			} else {

				lp.bottomMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));

			}
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_green)).setVisibility(View.VISIBLE);
			lastItemView.findViewById(R.id.timeline_behind_green).setVisibility(View.VISIBLE);
			((ImageView) lastItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_ok_point);

		} else if (state.equals(STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME)) {
			curItemView = itemViews.get(slotPosition);
			// Despite its name, lastItemView is the following slot 2i+1 here, because now lies
			// before on-duty and the whole shift still lies ahead.
			lastItemView = itemViews.get(slotPosition + 1);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();

			lp.topMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
			curItemView.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);

			lastItemView.findViewById(R.id.timeline_before_red).setVisibility(View.VISIBLE);
			((ImageView) lastItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);

		} else if (state.equals(STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME)) {
			curItemView = itemViews.get(slotPosition);

			RelativeLayout beforeColorRoot = (RelativeLayout) curItemView.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams lp = (LayoutParams) beforeColorRoot.getLayoutParams();
			lp.topMargin = (int) ((slotHeight(slotPosition) - UiUtils.dpToPx(LINE_GAP)) * (1 - postionRatio) - UiUtils.dpToPx(HALF_PIXEL));
			beforeColorRoot.setLayoutParams(lp);
			// 然后面的线变色
			((RelativeLayout) curItemView.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
			((ImageView) curItemView.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);
		}
	}

	/**
	 * Fills the time label and the source icon of every slot except the bottom one. Each slot
	 * shows either its matching record or a "not checked in" text.
	 */
	private void updateCheckinItems() {
		for (int i = 0; i < itemViews.size() - 1; i++) {

			final CheckinItemContent item = findItemForSlot(i);
			View slotView = itemViews.get(i);
			TextView time = (TextView) slotView.findViewById(R.id.check_in_time_real);
			ImageView indecateImg = (ImageView) slotView.findViewById(R.id.check_in_state_img);
			LinearLayout realRoot = (LinearLayout) slotView.findViewById(R.id.check_in_real_root);
			ImageView timelineIcon = (ImageView) slotView.findViewById(R.id.timeline_state_img);

			if (item != null) {

				// Even slots are compared with the record's on-duty time and odd slots with its
				// off-duty time. minutesBetween below 0 means the record came after that time, and
				// above 0 means it came before.
				CheckinSettingContent.DutyContent adjScheder = CheckinSettingContent.getDutyRange(item.getTime());
				String adjustedHM;
				if (i % 2 == 0) {
					adjustedHM = adjScheder.getOnduty_time();
				} else {
					adjustedHM = adjScheder.getOffduty_time();
				}

				time.setText(UiUtils.formatTime(item.getTime()));
				DateTime checkInTime = new DateTime(item.getTime());

				// A type "1" record made after on-duty, or a type "2" record made before off-duty,
				// is shown in red with the late point. Any other record is shown in green.
				if (minutesBetween(checkInTime.format("hh:mm:ss"), adjustedHM) < 0 && item.getType().equals("1")) {
					time.setTextColor(0xFFFB5130);
					timelineIcon.setImageResource(R.drawable.timeline_late_point);

				} else if (minutesBetween(checkInTime.format("hh:mm:ss"), adjustedHM) > 0 && item.getType().equals("2")) {
					time.setTextColor(0xFFFB5130);
					timelineIcon.setImageResource(R.drawable.timeline_late_point);
				} else {
					time.setTextColor(0xFF74CF2D);
					timelineIcon.setImageResource(R.drawable.timeline_ok_point);
				}
				time.setVisibility(View.VISIBLE);
				indecateImg.setVisibility(View.VISIBLE);

				// The icon and click action follow a fixed order. A non-empty wifi name comes
				// first, then an attached file (opening the location if there are coordinates,
				// else the record), then the force flag with a location click when coordinates
				// exist.
				if (!item.getWifi_name().equals("")) {
					indecateImg.setImageResource(R.drawable.check_in_state_wifi);
					realRoot.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ActivityNavigator.showWifiInfo(activity, item.getWifi_name());
						}
					});
				} else if (item.getFile() != null) {
					indecateImg.setImageResource(R.drawable.check_in_state_photo);
					if (!item.getLat().equals("") && !item.getLng().equals("")) {

						realRoot.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityNavigator.openCheckinLocation(activity, item.getUser_id(), item.getLat(), item.getLng(), item);
							}
						});

					} else {
						realRoot.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityNavigator.openCheckinRecord(activity, "", item, null);
							}
						});
					}

				} else {
					if (item.isForce()) {
						indecateImg.setImageResource(R.drawable.check_in_location_invalid);
					} else {
						indecateImg.setVisibility(View.GONE);
					}
					if (!item.getLat().equals("") && !item.getLng().equals("")) {
						realRoot.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityNavigator.openCheckinLocation(activity, item.getUser_id(), item.getLat(), item.getLng(), null);
							}
						});
					}
				}
			} else {
				// 未打卡(或者未来时间问题)
				if (CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today)) {

					// Slots 2i and 2i+1 both belong to shift i. For today, "not checked in" is
					// shown only when that shift's off-duty comes before the current shift's
					// on-duty, meaning the shift is over. Slots of the current and later shifts
					// get a hidden label instead.
					CheckinSettingContent.DutyContent duty = dutyList.get(i / 2);
					CheckinSettingContent.DutyContent dutyR = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format(
							"YYYY-MM-DD hh:mm:ss"));

					if (minutesBetween(duty.getOffduty_time(), dutyR.getOnduty_time()) > 0) {
						time.setText("未打卡");
						time.setTextColor(0xFF3B3C3E);
					} else {
						time.setVisibility(View.INVISIBLE);
					}
				} else {
					time.setText("未打卡");
					time.setTextColor(0xFF3B3C3E);
				}
				indecateImg.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns whole minutes from the time of day HM on today's date to now, truncated toward zero:
	 * positive once HM has passed, negative before it. HM must use the form HH:mm:ss. A parse
	 * failure is logged and returns 0.
	 */
	public static int minutesFromNow(String HM) {
		int retval = 0;
		GregorianCalendar now;
		GregorianCalendar time;
		SimpleDateFormat sdf;
		try {
			now = new GregorianCalendar();
			time = new GregorianCalendar();
			sdf = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfA = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			time.setTime(sdf.parse(HM));

			time.set(Calendar.YEAR, now.get(Calendar.YEAR));
			time.set(Calendar.MONTH, now.get(Calendar.MONTH));
			time.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			// Only now loses its seconds, while HM keeps its own. Example: at 09:05 with HM
			// "09:00:00", 300 seconds gives 5.
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);

			long mills = now.getTime().getTime() - time.getTime().getTime();
			// 先转换成秒，再转换成分钟
			double seconds = mills * 0.001;
			// The cast to long comes first, then long division by 60. Both truncate toward zero,
			// so -30 seconds becomes 0.
			long minutes = (long) seconds / 60;
			retval = (int) minutes;

			// This turns a time less than a minute in the future into -1 instead of 0, so callers
			// can still see it as not yet reached.
			if ((long) seconds < 0) {
				if (retval == 0) {
					retval = -1;
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Returns the minutes from HMStart to HMEnd, both on today's date with seconds and
	 * milliseconds zeroed, so only hours and minutes count. The result is positive when HMEnd is
	 * later. A parse failure is logged and returns 0, and unlike minutesFromNow there is no -1
	 * adjustment.
	 */
	public static int minutesBetween(String HMStart, String HMEnd) {
		int retval = 0;
		GregorianCalendar now;
		GregorianCalendar start;
		GregorianCalendar end;
		SimpleDateFormat sdf;
		try {
			now = new GregorianCalendar();
			start = new GregorianCalendar();
			end = new GregorianCalendar();
			sdf = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfA = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			start.setTime(sdf.parse(HMStart));

			start.set(Calendar.YEAR, now.get(Calendar.YEAR));
			start.set(Calendar.MONTH, now.get(Calendar.MONTH));
			start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);

			end.setTime(sdf.parse(HMEnd));

			end.set(Calendar.YEAR, now.get(Calendar.YEAR));
			end.set(Calendar.MONTH, now.get(Calendar.MONTH));
			end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);

			long mills = end.getTime().getTime() - start.getTime().getTime();
			// 先转换成秒，再转换成分钟
			double seconds = mills * 0.001;
			long minutes = (long) seconds / 60;
			retval = (int) minutes;

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Gives the minutes covered by a slot, using the layout from buildTimeline. Example with
	 * shifts 09:00-12:00 and 13:30-18:00 (five slots): slot 0 is 540, slot 1 is 180, slot 2 is 90,
	 * slot 3 is 270, and slot 4 is 359, because the seconds of 23:59:59 are dropped.
	 */
	private int slotMinutes(int slotNumber) {
		int result;
		if (slotNumber == 0) {
			result = minutesBetween("00:00:00", dutyList.get(0).getOnduty_time());
		} else if (slotNumber == itemViews.size() - 1) {
			result = minutesBetween(dutyList.get(dutyList.size() - 1).getOffduty_time(), "23:59:59");
		} else {
			int middleNumber = slotNumber / 2;
			if (slotNumber % 2 == 0) {
				// 下班到上班时间
				result = minutesBetween(dutyList.get(middleNumber - 1).getOffduty_time(), dutyList.get(middleNumber).getOnduty_time());
			} else {
				// 上班到下班时间
				result = minutesBetween(dutyList.get(middleNumber).getOnduty_time(), dutyList.get(middleNumber).getOffduty_time());
			}
		}
		return result;
	}

	/**
	 * Must match the heights buildTimeline used: 80dp at both ends and the shared spacing for the
	 * middle slots.
	 */
	private int slotHeight(int slotNumber) {
		if (slotNumber == itemViews.size() - 1 || slotNumber == 0) {
			// 第一和最后一个固定高度
			return UiUtils.dpToPx(TIMELINE_ITEM_HEIGHT);
		} else {
			return spacing;
		}
	}

	/**
	 * Returns "on" only for the three punch-in states. Every other state, including the initial
	 * empty string, gives "off".
	 */
	public String getCheckinState() {
		if (!checkinState.equals(STATE_PUNCH_IN_OK) && !checkinState.equals(STATE_PUNCH_IN_AFTER_ON_DUTY_TIME) && !checkinState.equals(STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME)) {
			return "off";
		} else {
			return "on";
		}
	}

	/*
	 * 根据当前时间段位置寻找对应位置的打卡数据
	 */
	private CheckinItemContent findItemForSlot(int slotNumber) {
		// Even slots take the first matching type "1" record in list order, and odd slots the last
		// matching type "2" record. A record whose duty range is not in dutyList gets index -1,
		// which maps to -2 or -1 and so never matches a slot.
		if (slotNumber % 2 == 0) {// 是上班打卡位置
			for (CheckinItemContent item : checkinItems) {

				if (item.getType().equals("1")) {
					DutyContent checkInOnDuty = CheckinSettingContent.getDutyRange(item.getTime());
					if (dutyList.indexOf(checkInOnDuty) * 2 == slotNumber) {
						return item;
					}
				}
			}
		} else {

			for (int i = checkinItems.size() - 1; i >= 0; --i) {
				CheckinItemContent item = checkinItems.get(i);
				if (item.getType().equals("2")) {
					DutyContent checkInOffDuty = CheckinSettingContent.getDutyRange(item.getTime());
					if (dutyList.indexOf(checkInOffDuty) * 2 + 1 == slotNumber) {
						return item;
					}
				}
			}

		}
		return null;
	}
}
