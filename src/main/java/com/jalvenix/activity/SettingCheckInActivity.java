/*
 * Edits one attendance-check configuration (workdays, duty periods, office addresses, Wi-Fi
 * networks, location range, reminder switch, and the users and groups it applies to) inside a rule
 * that holds a list of such configurations, then submits the whole rule. onCreate reads the
 * config, the rule and an index from the Intent, initData fills in defaults, and initViews wires
 * the screen. onResume and refreshView then redraw every section from checkinSetting, which all
 * editors and child-screen results write into. Saving runs saveSetting, validateDuties and
 * saveRule, which changes the rule's config list in place. submitRule then sends the rule and
 * either finishes with a result or restores the list.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.SubmitCheckRuleTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.AddressContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.jalvenix.content.CheckinSettingContent.WifiContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingCheckInActivity extends GroupsBaseActivity {
	
	/**
	 * Index of the edited config in selectedRule's config list, read from the Intent with -1 as
	 * the default. -1 means a new config that saveRule appends, and 0 locks the target rows and
	 * hides delete. Any other value allows deletion. It is static so the static getGroupConflict
	 * and getUserConflict can skip this entry without an instance.
	 */
	private static int position;
	/**
	 * Rule whose config list is edited. It is static and overwritten by each onCreate, so the
	 * static conflict helpers read the rule set by the most recent onCreate.
	 */
	private static SelectCheckRuleListContent.SelectCheckRuleContent selectedRule;
	
	/**
	 * The config on screen: each refresh method draws from it and each editor writes into it, and
	 * one onActivityResult branch replaces the object outright.
	 */
	private CheckinSettingContent checkinSetting = null;
	/**
	 * Resolved user objects for the config's user ids, handed to the user selection screen as the
	 * current choice and replaced by what it returns.
	 */
	private ArrayList<GroupUser> selectedUsers = new ArrayList<>();
	/**
	 * Resolved group objects for the config's group ids, handed to the group selection screen and
	 * replaced by what it returns.
	 */
	private ArrayList<GroupInfo> selectedGroups = new ArrayList<>();
	// Title bar
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private Button deleteButton;
	// Settings views
	private RelativeLayout workdayRoot;
	private RelativeLayout nameRoot, personalRoot, departmentRoot;
	private RelativeLayout onWorkRoot, offWorkRoot;

	private LinearLayout locationContainer;
	private LinearLayout wifiContainer;
	private LinearLayout dutyContainer;
	private ScrollView scrollView;

	private RelativeLayout addDutyRoot;
	private RelativeLayout addLocationRoot;
	private RelativeLayout addWifiRoot;

	private RelativeLayout extraRoot;
	private RelativeLayout locationRangeRoot;

	private ImageView remindImage;

	private TextView workdayText;
	private TextView onWorkText;
	private TextView offWorkText;
	private TextView locationRangeText;

	// Temporary states
	private EditText nameEdit;
	private TextView personalText;
	/**
	 * When true, refreshTargets rewrites the department and personal rows. It is cleared after the
	 * all-members text is shown and set again after a new user or group selection.
	 */
	private boolean needsRefresh = true;
	/**
	 * Lets refreshTargets copy the stored name into nameEdit only once, so later refreshes don't
	 * overwrite what the user typed.
	 */
	private boolean needsNameInit = true;

	private TextView departmentText;
	/**
	 * Copy of the rule's config list taken by saveRule before it changes the list, restored by
	 * submitRule when the request fails.
	 */
	private ArrayList<CheckinSettingContent> configsBackup;
	/**
	 * Display names indexed by stored workday number minus one, so day "1" maps to index 0.
	 */
	public static String[] weekdayNames = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_checkin);
		// A missing extra yields null, and initData then creates a new config or rule.
		checkinSetting = getIntent().getParcelableExtra(
				"INTENT_CHECK_DETAIL_INFO_KEY");
		selectedRule = getIntent().getParcelableExtra("INTENT_CHECK_DETAIL_CONTENT_KEY");
		position = getIntent().getIntExtra("INTENT_CHECK_DETAIL_POSITION_KEY", -1);
		// initData must run before initViews, which reads checkinSetting's name when setting up
		// the name field.
		initData();
		initViews();
	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		deleteButton = (Button) findViewById(R.id.del_btn);
		// Delete is offered only for existing configs other than the default one at index 0.
		if(position==-1||position==0){
			deleteButton.setVisibility(View.GONE);
		}else{
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = DialogUtils2
							.createTitledBuilder(currentActivity, "确定要删除这条考勤规则吗？");
					// Confirming removes this config from the rule through saveRule(false) and
					// submits at once, without the name, target and duty checks of saveSetting.
					builder.setPositiveButton("确定", new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//点击删除
							saveRule(false);
						}
					});
					builder.setNegativeButton("取消", new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.create().show();
				}
			});
		}

		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("考勤设置");

		TextView rightBtn = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightBtn.setText("确定");
		LinearLayout rightBtnRoot = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightBtnRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSetting();
			}
		});

		workdayRoot = (RelativeLayout) findViewById(R.id.setting_check_workday_root);
		workdayRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openWorkdaySetting(SettingCheckInActivity.this,checkinSetting);
			}
		});

		nameRoot = (RelativeLayout) findViewById(R.id.setting_check_name_root);
		nameEdit = (EditText) findViewById(R.id.setting_check_name_text);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		// Any touch on the scroll area ends name editing while the field has focus. Returning
		// false leaves the touch to the scroll view, so scrolling still works.
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(nameEdit.isFocused()){
					setNameEditing(nameEdit, false);
			    }
				return false;
			}
		});

		nameEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the name makes the field focusable, puts the cursor at the end and
				// raises the keyboard.
				setNameEditing(nameEdit, true);
				nameEdit.setEnabled(true);
			}
		});
		nameEdit.setHint("考勤名称");
		// The default config with an empty stored name gets a prefilled name, and needsNameInit is
		// cleared so refreshTargets won't replace it with the empty stored name.
		if(position==0&&checkinSetting.getAtd_name().equals("")){
			nameEdit.setText("默认考勤规则");
			needsNameInit = false;
		}

		personalRoot = (RelativeLayout) findViewById(R.id.setting_check_personal_root);
		personalText = (TextView) findViewById(R.id.setting_check_personal_text);
		
		// For the default config, the personal row gets a grey background and no click handler, so
		// its users can't be changed here.
		if(position==0){
			
			//当position=0时，默认该人员与个人设置不可点，背景改变
			personalRoot.setBackgroundColor(0xFFF5F5F5);
		}else{
			personalRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 适用个人:直接转用适用个人页面
					ActivityNavigator.openSelectUsers(SettingCheckInActivity.this,
							24,
							"",selectedUsers);

				}
			});
		}

		departmentRoot = (RelativeLayout) findViewById(R.id.setting_check_department_root);
		departmentText = (TextView) findViewById(R.id.setting_check_department_text);
		// For the default config, the department row is locked the same way as the personal row.
		if(position==0){
			
			//当position=0时，默认该部门与个人设置不可点，背景改变
			departmentRoot.setBackgroundColor(0xFFF5F5F5);
		}else{
			departmentRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openSelectGroups(SettingCheckInActivity.this, selectedGroups, 33);
					
				}
			});
		}

		onWorkRoot = (RelativeLayout) findViewById(R.id.setting_check_onwork_root);
		offWorkRoot = (RelativeLayout) findViewById(R.id.setting_check_offwork_root);

		remindImage = (ImageView) findViewById(R.id.setting_check_remind_img);
		remindImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the reminder switch, and any value other than "1" becomes "1". refreshView
				// then redraws the toggle image together with every other section.
				if (checkinSetting.getSwitch_value().equals("1")) {
					checkinSetting.setSwitch_value("0");
				} else {
					checkinSetting.setSwitch_value("1");
				}
				refreshView();
			}
		});
		workdayText = (TextView) findViewById(R.id.setting_check_workday_text);
		onWorkText = (TextView) findViewById(R.id.setting_check_onwork_text);
		offWorkText = (TextView) findViewById(R.id.setting_check_offwork_text);

		locationRangeText = (TextView) findViewById(R.id.setting_check_set_location_range_text);

		addLocationRoot = (RelativeLayout) findViewById(R.id.setting_check_addlocation_root);
		addLocationRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openAddLocation(SettingCheckInActivity.this);
			}
		});
		locationContainer = (LinearLayout) findViewById(R.id.setting_check_location_root);

		addDutyRoot = (RelativeLayout) findViewById(R.id.setting_check_addduty_root);
		addDutyRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addDuty();
			}
		});
		dutyContainer = (LinearLayout) findViewById(R.id.setting_check_duty_root);

		addWifiRoot = (RelativeLayout) findViewById(R.id.setting_check_addwifi_root);
		addWifiRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openScanWifi(SettingCheckInActivity.this);
			}
		});
		wifiContainer = (LinearLayout) findViewById(R.id.setting_check_wifi_root);

		locationRangeRoot = (RelativeLayout) findViewById(R.id.setting_check_set_location_range_root);
		locationRangeRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the range dialog prefilled with the current stored distance.
				showRangeEditDialog(checkinSetting.getLocation_distance());

			}
		});

		// This runs after the prefill step above, so a null name becomes this text, and the first
		// refreshTargets loads it into the field while needsNameInit is still set.
		if (checkinSetting.getAtd_name() == null) {
			checkinSetting.setAtd_name("默认考勤规则");
		}
	}

	/**
	 * Save settings
	 */
	private void saveSetting() {
		// Checks run in order: name present, then for non-default configs at least one group or
		// user, then duty times. The first failure shows a toast and nothing is submitted. The
		// typed name is copied into checkinSetting before the target check, so it stays there even
		// when a later check fails.
		String atdName = nameEdit.getText().toString();
		if(atdName.equals("")||atdName==null){
			UiUtils.showToast("请填写规则名称", 10);
		}else{
			//考勤名称不为空
			checkinSetting.setAtd_name(atdName);
			//适用个人和适用部门均为空
			if(position!=0&&checkinSetting.getAtd_gids().isEmpty()&&checkinSetting.getAtd_uids().isEmpty()){
				UiUtils.showToast("请选择适用部门或适用个人", 10);
			}else{
				
				if (validateDuties()) {
					saveRule(true);
				}
			}
		}
		
		
	}
	
	
	
	/**
	 * selectedRule's config list is changed here, before submitRule sends it. -1 appends. true
	 * replaces the entry at position in place. false removes it, which is how deletion works. A
	 * failed submit restores the list as it was before this change.
	 */
	private void saveRule(boolean modelAddOrSet) {
		// A shallow copy: it holds the same config objects and keeps only the list's membership
		// and order.
		configsBackup = new ArrayList<>(selectedRule.getAtd_configs());
		if(position==-1){
			// A new config also gets the first duty's times copied into its own on-duty and
			// off-duty fields before it is appended.
			checkinSetting.setOnduty_time(checkinSetting.getDuty_list().get(0).getOnduty_time());
			checkinSetting.setOffduty_time(checkinSetting.getDuty_list().get(0).getOffduty_time());
			selectedRule.getAtd_configs().add(checkinSetting);
		}else{
			if(modelAddOrSet){
				// Replacing by remove plus add at the same index keeps the other configs in order.
				// For example, position 2 in a list of four changes only entry 2.
				selectedRule.getAtd_configs().remove(position);
				selectedRule.getAtd_configs().add(position, checkinSetting);
			}else{
				selectedRule.getAtd_configs().remove(position);
			}
		}
		submitRule();
	}

	/**
	 * Focus changes go through the parameter, while selection and keyboard calls use the field.
	 * Every call here passes that same field.
	 */
	private void setNameEditing(EditText nameEdit, boolean isEditing) {
		if (isEditing) {
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.requestFocus();
			String text = this.nameEdit.getText().toString();
			// The cursor is moved to the end only when there is text.
			if (!text.equals("")) {
				this.nameEdit.setSelection(text.length());
			}

			UiUtils.showKeyboard(currentActivity, this.nameEdit);
		} else {
			nameEdit.setFocusableInTouchMode(false);
			nameEdit.clearFocus();
			UiUtils.hideKeyboard(currentActivity, this.nameEdit);
		}
	}

	/*
	 * Apply settings
	 */
	protected boolean applyLocationRange(String string) {
		// Returns false and leaves the stored distance unchanged for empty input or for a parsed
		// value equal to Integer.MAX_VALUE. Otherwise it stores the value from UiUtils.parseInt
		// (default 0) as a decimal string.
		if (string.equals("")) {
			UiUtils.showToast("请设置考勤范围", 10);
			return false;
		} else {
			int num = UiUtils.parseInt(string, 0);
			if(num==Integer.MAX_VALUE){
				UiUtils.showToast("考勤范围过大，请重新设置", 10);
				return false;
			}
			checkinSetting.setLocation_distance("" + num);

		}
		return true;
	}

	private void initData() {
		// A missing rule is replaced by a new empty one, so saveRule and the conflict helpers have
		// a rule object to work on.
		if(selectedRule==null){
			/**
			 * 新建考勤规则
			 */
			selectedRule = new SelectCheckRuleContent();
		}
		if (checkinSetting == null) {
			/**
			 * 新建考勤时段
			 */
			checkinSetting = new CheckinSettingContent();
			// A new config starts with the reminder switch on.
			checkinSetting.setSwitch_value("1");
		}
		if (checkinSetting.getAtd_gids() != null
				&& !checkinSetting.getAtd_gids().isEmpty()) {
			// Each stored group id is resolved through DataService into the object form the group
			// selection screen receives.
			for (String gid : checkinSetting.getAtd_gids()) {
				selectedGroups.add(DataService.getInstance().getGroupById(gid));
			}
		}

		/**
		 * 默认 周一到周五
		 */
		if (checkinSetting.getWorkdays() == null
				|| checkinSetting.getWorkdays().isEmpty()) {
			// Workdays are stored as number strings read as weekdayNames index plus one. The
			// default list is "1" to "5".
			ArrayList<String> workdays = new ArrayList<String>();
			for (int i = 1; i <= 5; i++) {
				workdays.add(i + "");
			}
			checkinSetting.setWorkdays(workdays);
		}

		if (checkinSetting.getWifi_list() == null) {
			checkinSetting.setWifi_list(new ArrayList<CheckinSettingContent.WifiContent>());
		}

		if (checkinSetting.getCompany_address_list() == null) {
			checkinSetting
					.setCompany_address_list(new ArrayList<AddressContent>());
		}
		/**
		 * 默认早上9点上班，下午6点下班
		 */
		if (checkinSetting.getDuty_list() == null
				|| checkinSetting.getDuty_list().isEmpty()) {
			// The default is a single 09:00:00 to 18:00:00 period. Later code reads the first duty
			// directly, for example saveRule's get(0) for a new config.
			ArrayList<DutyContent> duties = new ArrayList<DutyContent>();
			DutyContent dutyContent = new DutyContent();
			dutyContent.setOnduty_time("09:00:00");
			dutyContent.setOffduty_time("18:00:00");
			duties.add(dutyContent);
			checkinSetting.setDuty_list(duties);
		}
		
		//获取适用个人信息

		if (checkinSetting.getAtd_uids() != null) {
			// Each stored user id is resolved through DataService into the object form the user
			// selection screen receives.
			for (String uid : checkinSetting.getAtd_uids()) {
				selectedUsers.add(DataService.getInstance().getUserById(uid));
			}
		}

	}

	/**
	 * 点击添加考勤时
	 */
	private void addDuty() {
		// A new period starts one hour after the last period's off-duty hour and lasts one hour,
		// on the hour. For example, a last period ending 18:30 gives 19:00 to 20:00. Adding stops
		// at three periods, or when the last off-duty hour is 22 or later, since the new end hour
		// would then reach 24.
		DutyContent latestDuty = null;
		if (!checkinSetting.getDuty_list().isEmpty()) {
			latestDuty = checkinSetting.getDuty_list().get(
					checkinSetting.getDuty_list().size() - 1);
		}
		/**
		 * 没有考勤时段时，默认是9：00-18：00
		 */
		if (latestDuty == null) {
			// An empty list gets the same 09:00 to 18:00 default as initData.
			latestDuty = new DutyContent();
			latestDuty.setOnduty_time("09:00:00");
			latestDuty.setOffduty_time("18:00:00");
			checkinSetting.getDuty_list().add(latestDuty);
		} else {
			DateTime latestOffduty =  new DateTime(
					latestDuty.getOffduty_time());
			// The count limit is checked before the hour limit, so a full list always shows the
			// count message.
			if (checkinSetting.getDuty_list().size() >= 3) {
				UiUtils.showToast("最多只能设置3个考勤时段", 10);
				return;
			}
			if (latestOffduty.getHour() >= 22) {
				UiUtils.showToast("已不能设置更多上下班了", 10);
				return;
			}
			DateTime onduty = DateTime.forTimeOnly(latestOffduty.getHour() + 1,
					0, 0, 0);
			DateTime offduty = DateTime.forTimeOnly(latestOffduty.getHour() + 2,
					0, 0, 0);
			DutyContent dutyContent = new DutyContent();
			dutyContent.setOnduty_time(onduty.format("hh:mm:ss"));
			dutyContent.setOffduty_time(offduty.format("hh:mm:ss"));
			checkinSetting.getDuty_list().add(dutyContent);
		}
		refreshDuties();
	}

	/**
	 * Each period must start before it ends, and each must start strictly after the previous one
	 * ends. For example, 09:00 to 12:00 followed by 12:00 to 18:00 fails because equal times are
	 * rejected. Only neighbours in list order are compared.
	 */
	private boolean validateDuties() {
		DateTime previous = null;
		for (DutyContent dutyContent : checkinSetting.getDuty_list()) {
			DateTime onduty = new DateTime(dutyContent.getOnduty_time());
			DateTime offduty = new DateTime(dutyContent.getOffduty_time());
			if (onduty.compareTo(offduty) >= 0) {
				UiUtils.showToast("上班时间必须早于下班时间", 10);
				return false;
			}
			if (previous != null) {
				if (previous.compareTo(onduty) >= 0) {
					UiUtils.showToast("下一次考勤开始时间必须晚于上一次考勤结束时间", 10);
					return false;
				}
			}
			previous = offduty;
		}
		return true;
	}

	/**
	 * Refresh the view
	 */
	private void refreshView() {
		// Redraws every section from checkinSetting. It is called from onResume, onSettingChanged
		// and the reminder toggle.
		if (checkinSetting.getSwitch_value().equals("1")) {
			remindImage.setImageResource(R.drawable.android_button_enable);
		} else {
			remindImage.setImageResource(R.drawable.android_button_disable);
		}
		refreshTargets(needsRefresh);
		refreshWorkdays();
		refreshAddresses();
		refreshWifiList();
		refreshDuties();
		refreshLocationRange();
	}

	private void refreshTargets(boolean refresh) {
		// The stored name is loaded into the field only on the first refresh.
		if (needsNameInit) {
			nameEdit.setText(checkinSetting.getAtd_name());
			needsNameInit = false;
		}
		if (refresh) {
			// A config other than a new one (-1) that has no groups and no users shows "全部" in
			// both rows and turns off further target refreshes until a new selection sets
			// needsRefresh again. Otherwise both rows show names built from the stored ids.
			if (position!=-1&&checkinSetting.getAtd_gids().isEmpty()&&checkinSetting.getAtd_uids().isEmpty()) {
				/**
				 * 如果该项规则中，适用部门和个人都为空，
				 * 显示全部
				 */
				departmentText.setText("全部");
				personalText.setText("全部");
				needsRefresh = false;
			}else{
				departmentText.setText(UiUtils.getGroupNames(checkinSetting.getAtd_gids()));
				personalText.setText(UiUtils.getUserNames(checkinSetting.getAtd_uids()));
			}
			
		}
	}

	private void refreshLocationRange() {
		locationRangeText.setText(checkinSetting.getLocation_distance());
	}

	private void refreshWifiList() {
		if (checkinSetting.getWifi_list() != null
				&& !checkinSetting.getWifi_list().isEmpty()) {
			// Reuses existing row views: it adds inflated rows for any shortfall or removes
			// surplus rows from the front, then binds row i to network i. For example, 3 rows and
			// 1 network removes rows 0 and 1 and rebinds the remaining row. An empty or null list
			// clears all rows.
			int startSize = wifiContainer.getChildCount();
			if (wifiContainer.getChildCount() < checkinSetting.getWifi_list()
					.size()) {
				for (int i = 0; i < checkinSetting.getWifi_list().size()
						- startSize; i++) {
					View locationView = getLayoutInflater().inflate(
							R.layout.listarray_company_checkin_location, null);
					wifiContainer.addView(locationView);
				}
			} else if (startSize > checkinSetting.getWifi_list().size()) {
				wifiContainer.removeViews(0, startSize
						- checkinSetting.getWifi_list().size());
			}

			for (int i = 0; i < checkinSetting.getWifi_list().size(); i++) {
				View view = wifiContainer.getChildAt(i);
				final WifiContent wifi = checkinSetting.getWifi_list().get(i);
				if (wifi != null) {
					TextView nameText = (TextView) view
							.findViewById(R.id.setting_location_text);
					RelativeLayout deleteImg = (RelativeLayout) view
							.findViewById(R.id.setting_location_delete_img);
					ImageView line = (ImageView) view
							.findViewById(R.id.setting_location_top_divider);

					// Only the first row shows its top divider.
					if (i == 0) {
						line.setVisibility(View.VISIBLE);
					} else {
						line.setVisibility(View.GONE);
					}
					// The delete listener is set again on every refresh, so it captures the
					// network now bound to this row.
					deleteImg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDeleteWifi(wifi);

						}
					});
					nameText.setText(wifi.getSsid());

				}

			}
		} else {
			wifiContainer.removeAllViews();
		}
	}

	private void confirmDeleteWifi(final WifiContent wifi) {
		AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(
				this, "确定删除无线网络?");
		alertBuilder.setPositiveButton(
				"确定",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeWifi(wifi);
					}
				});
		alertBuilder.setNegativeButton(
				"取消",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog confirmDialog = alertBuilder.create();
		confirmDialog.show();
	}

	private void removeWifi(WifiContent wifi) {
		// Removes the network by equals, then redraws the rows.
		checkinSetting.getWifi_list().remove(wifi);
		refreshWifiList();
	}

	private void refreshDuties() {
		if (checkinSetting.getDuty_list() != null
				&& !checkinSetting.getDuty_list().isEmpty()) {
			// The first duty is bound to the fixed on/off rows and has no delete control. The
			// remaining duties go into dutyContainer, duty i into child i-1.
			final DutyContent firstDuty = checkinSetting.getDuty_list().get(0);
			DateTime onduty = new DateTime(firstDuty.getOnduty_time());
			DateTime offduty = new DateTime(firstDuty.getOffduty_time());
			onWorkText.setText(onduty.format("hh:mm"));
			offWorkText.setText(offduty.format("hh:mm"));

			onWorkRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimePicker(true, firstDuty);
				}
			});
			offWorkRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimePicker(false, firstDuty);
				}
			});

			// One container row is needed per duty after the first. For example, 3 duties need 2
			// rows, and a container holding 3 rows loses its first one.
			int toAdd = checkinSetting.getDuty_list().size() - 1;
			int size = dutyContainer.getChildCount();
			if (size < toAdd) {
				for (int i = 0; i < toAdd - size; i++) {
					View dutyView = getLayoutInflater().inflate(
							R.layout.listarray_company_checkin_duty, null);
					dutyContainer.addView(dutyView);
				}
			} else if (size > toAdd) {
				dutyContainer.removeViews(0, size - toAdd);
			}

			for (int i = 1; i < checkinSetting.getDuty_list().size(); i++) {
				View view = dutyContainer.getChildAt(i - 1);
				DutyContent content = checkinSetting.getDuty_list().get(i);
				final DutyContent duty = content;
				TextView onDutyText = (TextView) view
						.findViewById(R.id.listarray_check_onwork_text);
				TextView offDutyText = (TextView) view
						.findViewById(R.id.listarray_check_offwork_text);
				RelativeLayout deleteImg = (RelativeLayout) view
						.findViewById(R.id.listarray_duty_delete_img);
				RelativeLayout onDutyRoot = (RelativeLayout) view
						.findViewById(R.id.listarray_check_onwork_root);
				RelativeLayout offDutyRoot = (RelativeLayout) view
						.findViewById(R.id.listarray_check_offwork_root);

				onduty = new DateTime(content.getOnduty_time());
				offduty = new DateTime(content.getOffduty_time());
				
				onDutyText.setText(onduty.format("hh:mm"));
				offDutyText.setText(offduty.format("hh:mm"));
				onDutyRoot.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showTimePicker(true, duty);
					}
				});
				offDutyRoot.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showTimePicker(false, duty);
					}
				});

				deleteImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmDeleteDuty(duty);
					}
				});
			}
		}
	}

	private void confirmDeleteDuty(final DutyContent duty) {
		AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(
				this, "确定删除?");
		alertBuilder.setPositiveButton(
				"确定",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDuty(duty);
					}
				});
		alertBuilder.setNegativeButton(
				"取消",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog confirmDialog = alertBuilder.create();
		confirmDialog.show();
	}

	private void removeDuty(DutyContent content) {
		// Removes the duty by equals and redraws. Only duties after the first reach this path.
		checkinSetting.getDuty_list().remove(content);
		refreshDuties();
	}

	private void refreshAddresses() {
		if (checkinSetting.getCompany_address_list() != null
				&& !checkinSetting.getCompany_address_list().isEmpty()) {
			// Uses the same row reuse and binding as refreshWifiList and the same row layout,
			// labelled with the address name.
			int startSize = locationContainer.getChildCount();
			if (locationContainer.getChildCount() < checkinSetting
					.getCompany_address_list().size()) {
				for (int i = 0; i < checkinSetting.getCompany_address_list()
						.size() - startSize; i++) {
					View locationView = getLayoutInflater().inflate(
							R.layout.listarray_company_checkin_location, null);
					locationContainer.addView(locationView);
				}
			} else if (startSize > checkinSetting.getCompany_address_list()
					.size()) {
				locationContainer.removeViews(0, startSize
						- checkinSetting.getCompany_address_list().size());
			}

			for (int i = 0; i < checkinSetting.getCompany_address_list()
					.size(); i++) {
				View view = locationContainer.getChildAt(i);
				final AddressContent address = checkinSetting
						.getCompany_address_list().get(i);
				if (address != null) {
					TextView nameText = (TextView) view
							.findViewById(R.id.setting_location_text);
					RelativeLayout deleteImg = (RelativeLayout) view
							.findViewById(R.id.setting_location_delete_img);
					ImageView line = (ImageView) view
							.findViewById(R.id.setting_location_top_divider);

					if (i == 0) {
						line.setVisibility(View.VISIBLE);
					} else {
						line.setVisibility(View.GONE);
					}

					deleteImg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDeleteAddress(address);

						}
					});

					nameText.setText(address.getName());
				}
			}
		} else {
			locationContainer.removeAllViews();
		}
	}

	private void confirmDeleteAddress(final AddressContent address) {
		AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(
				this, "确定删除办公地点?");
		alertBuilder.setPositiveButton(
				"确定",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeAddress(address);
					}
				});
		alertBuilder.setNegativeButton(
				"取消",
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog confirmDialog = alertBuilder.create();
		confirmDialog.show();
	}

	private void refreshWorkdays() {
		// Three or more consecutive days show as a range. For example, "1" to "5" gives
		// weekdayNames[0] + "至" + weekdayNames[4]. Other lists, including two adjacent days such
		// as "1","2", are joined with commas. An empty or null list leaves the text blank.
		StringBuilder text = new StringBuilder();
		if (checkinSetting.getWorkdays() != null
				&& !checkinSetting.getWorkdays().isEmpty()) {
			if (isConsecutiveWorkdays()) {
				text.append(
						weekdayNames[
						UiUtils.parseInt(
								checkinSetting.getWorkdays().get(0), 0) - 1]);
				text.append("至");
				text.append(
						weekdayNames[
						UiUtils.parseInt(
								checkinSetting.getWorkdays().get(
										checkinSetting.getWorkdays().size() - 1),
								0) - 1]);
			} else {
				if (checkinSetting.getWorkdays() != null
						&& !checkinSetting.getWorkdays().isEmpty()) {
					for (int i = 0; i < checkinSetting.getWorkdays().size(); i++) {
						text.append(weekdayNames[
								UiUtils.parseInt(
										checkinSetting.getWorkdays().get(i), 0) - 1]);
						if (i != checkinSetting.getWorkdays().size() - 1) {
							text.append(",");
						}
					}
				}
			}
		}
		workdayText.setText(text.toString());
	}

	private boolean isConsecutiveWorkdays() {
		// Two or fewer days never count as consecutive. Each day must be exactly one more than the
		// one before it, so order matters: "1","2","3" passes, while "3","2","1" and "6","7","1"
		// fail.
		if (checkinSetting.getWorkdays() == null
				|| checkinSetting.getWorkdays().size() <= 2) {
			return false;
		}
		boolean isConsecutive = true;
		int workday = UiUtils.parseInt(
				checkinSetting.getWorkdays().get(0), 0);
		for (int i = 1; i < checkinSetting.getWorkdays().size(); i++) {
			int nextWorkday = UiUtils.parseInt(
					checkinSetting.getWorkdays().get(i), 0);
			if (nextWorkday != workday + 1) {
				return false;
			} else {
				workday = nextWorkday;
				continue;
			}
		}
		return isConsecutive;
	}

	/**
	 * Remove the address
	 * 
	 * @param address
	 *            The address to remove
	 */
	private void removeAddress(AddressContent address) {
		checkinSetting.getCompany_address_list().remove(address);
		refreshAddresses();
	}

	private void addAddress(AddressContent address) {
		// Appends the address, then redraws the address rows.
		checkinSetting.getCompany_address_list().add(address);
		refreshAddresses();
	}

	/**
	 * Show time picker dialog to modify start time or end time
	 * 
	 * @param isStartTime
	 *            Whether it's start time
	 * @param onDuty
	 *            The duty time
	 */
	private void showTimePicker(final boolean isStartTime,
			final DutyContent onDuty) {
		// The picker opens on the current on-duty or off-duty hour and minute. Confirming writes
		// the new time, with seconds set to zero, into the given duty object held in duty_list,
		// then redraws. No ordering check happens here, since validateDuties runs only on save.
		final DatePickDialog picker = new DatePickDialog(this);
		if (isStartTime) {
			DateTime time = new DateTime(onDuty.getOnduty_time());
			picker.setTime(time.getHour(), time.getMinute());
		} else {
			DateTime time = new DateTime(onDuty.getOffduty_time());
			picker.setTime(time.getHour(), time.getMinute());
		}
		AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledBuilder(
				this, "选择时间");
		dialogBuilder.setView(picker.getView());
		dialogBuilder.setPositiveButton("确定", new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int newHour = picker.getHour();
				int newMinute = picker.getMinute();
				DateTime time = DateTime.forTimeOnly(newHour, newMinute, 0, 0);
				if (isStartTime) {
					onDuty.setOnduty_time(time.format("hh:mm:ss"));
				} else {
					onDuty.setOffduty_time(time.format("hh:mm:ss"));
				}
				refreshDuties();
			}
		});
		dialogBuilder.setNegativeButton("取消", new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.show();

	}

	@Override
	public void onSettingChanged(boolean isActivityDestroyed) {
		// Redraws every section whenever this callback reports a changed setting.
		refreshView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws each time the screen returns to the foreground, which is how the initial data
		// and most child-screen results reach the views.
		refreshView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 52
				&& resultCode == Activity.RESULT_OK) {
			// A returned config replaces checkinSetting as a whole, so earlier unsaved edits are
			// replaced by whatever came back. The next onResume redraws it.
			checkinSetting = data
					.getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		} else if (requestCode == 53
				&& resultCode == Activity.RESULT_OK) {
			String latitude = data
					.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String longitude = data
					.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String address = data
					.getStringExtra("INTENT_LOCATION_NAME_KEY");
			// An address is added only when the returned latitude is non-empty.
			if (!latitude.equals("")) {
				AddressContent content = new AddressContent();
				content.setLatitude(latitude);
				content.setLongitude(longitude);
				content.setName(address);
				addAddress(content);
			}
		} else if (requestCode == 76
				&& resultCode == Activity.RESULT_OK) {
			ScanResult result = data
					.getParcelableExtra("INTENT_WIFI_KEY");
			// A network whose BSSID is already in the list is ignored, so the same access point
			// can't be added twice.
			if (result != null) {
				boolean exists = false;
				for (WifiContent wifi : checkinSetting.getWifi_list()) {
					if (wifi.getBssid().equals(result.BSSID)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					WifiContent wifi = new WifiContent();
					wifi.setSsid(result.SSID);
					wifi.setBssid(result.BSSID);
					checkinSetting.getWifi_list().add(wifi);
					refreshWifiList();
				}
			}

		}
		/**
		 * 选择适用个人
		 */
		else if(requestCode == 36 && resultCode == 
				60){
			// The row text is set from the returned users first, then the stored ids are cleared
			// and rebuilt. An empty or missing selection leaves the config with no user ids and
			// returns without setting needsRefresh.
			selectedUsers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			personalText.setText(UiUtils.getNicknames(selectedUsers));
			//首先把原来的全部清空。
			if(checkinSetting.getAtd_uids()==null){
				checkinSetting.setAtd_uids(new ArrayList<String>());
			}
			checkinSetting.getAtd_uids().clear();
			//没有选择时直接返回
			if(selectedUsers==null||selectedUsers.isEmpty()){
				return;
			}
			ArrayList<String> uids = new ArrayList<>();
			for(GroupUser user : selectedUsers){
				uids.add(user.getUser_id());
			}
			checkinSetting.setAtd_uids(uids);
			needsRefresh = true;
		}
		//适用部门
		else if(requestCode == 36 && resultCode == 
				Activity.RESULT_OK){
			// Mirrors the user branch: group ids are cleared, then rebuilt from the returned
			// groups, and an empty selection returns early. The department text is not set here;
			// the next refreshTargets sets it once needsRefresh is true.
			selectedGroups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			//首先把原来的全部清空。
			if(checkinSetting.getAtd_gids()==null){
				checkinSetting.setAtd_gids(new ArrayList<String>());
			}
			checkinSetting.getAtd_gids().clear();
			if(selectedGroups==null||selectedGroups.isEmpty()){
				return;
			}
			ArrayList<String> gids = new ArrayList<>();
			for(GroupInfo group : selectedGroups){
				gids.add(group.getGroup_id());
			}
			checkinSetting.setAtd_gids(gids);
			needsRefresh = true;
		}
		
	}

	/**
	 * Setting the location range
	 * 
	 * @param currentRange
	 *            The current range value
	 */
	private void showRangeEditDialog(String currentRange) {
		// Shows a numbers-only field prefilled with the current range, with the cursor at the end
		// and the keyboard raised right after the dialog opens. Confirm applies the value through
		// applyLocationRange and updates the label only when it was accepted. Cancel hides the
		// keyboard.
		AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(
				this, "修改考勤范围");
		View view = DialogUtils2.inflateTextEntry(this);
		alertBuilder.setView(view);
		final EditText field = (EditText) view
				.findViewById(R.id.dialog_edit);
		field.setText(currentRange);
		field.setSelection(currentRange.length());
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		alertBuilder.setPositiveButton(
				"确定",
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = field.getText().toString().trim();
						if (applyLocationRange(text)) {
							int num = UiUtils.parseInt(text, 0);
							locationRangeText
									.setText("" + num);
						}
					}
				});

		alertBuilder.setNegativeButton(
				"取消",
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UiUtils.hideKeyboard(SettingCheckInActivity.this,
								field);
					}
				});
		alertBuilder.show();
		UiUtils.showKeyboard(SettingCheckInActivity.this, field);
	}
	
	public static String getGroupConflict(ArrayList<GroupInfo> groups){
		// Maps each group id in the rule's other configs to its config, skipping the entry at
		// position (nothing is skipped for a new config at -1). It returns "<config
		// name>中已经存在<group name>" for the first requested group found, or an empty string when
		// none clash. If two configs share an id, the message names the later one in the list.
		HashMap<String, CheckinSettingContent> map = new HashMap<>();
		for(int i=0;i<selectedRule.getAtd_configs().size();i++){
			CheckinSettingContent con = selectedRule.getAtd_configs().get(i);
			if(i==position){
				continue;
			}
			if(con.getAtd_gids()!=null&&!con.getAtd_gids().isEmpty()){
				for(String str : con.getAtd_gids()){
					map.put(str, con);
				}
			}
		}
		for(GroupInfo group : groups){
			if(map.containsKey(group.getGroup_id())){
				return map.get(group.getGroup_id()).getAtd_name()+"中已经存在"+group.getGroup_name();
			}
		}
		return "";
	}
	
	public static void showMessage(Activity act,String msg){
		// Shows msg as the dialog title with a single button that only dismisses it.
		AlertDialog.Builder alertBuilder = DialogUtils2.createTitledBuilder(act,msg);
		alertBuilder.setNegativeButton("确定",new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertBuilder.create().show();
	}
	
	public static String getUserConflict(ArrayList<GroupUser> list){
		// Performs the same check as getGroupConflict for user ids, naming the clashing user by
		// nickname.
		HashMap<String, CheckinSettingContent> map = new HashMap<>();
		for(int i=0;i<selectedRule.getAtd_configs().size();i++){
			CheckinSettingContent con = selectedRule.getAtd_configs().get(i);
			if(i==position){
				continue;
			}
			if(con.getAtd_uids()!=null&&!con.getAtd_uids().isEmpty()){
				for(String str : con.getAtd_uids()){
					map.put(str, con);
				}
			}
		}
		for(GroupUser user : list){
			if(map.containsKey(user.getUser_id())){
				return map.get(user.getUser_id()).getAtd_name()+"中已经存在"+user.getNickname();
			}
		}
		return "";
	}
	
	
	private void submitRule() {
		// Sends the whole rule, not just this config, on BaseRequestTask.EXECUTOR.
		new SubmitCheckRuleTask(this, selectedRule, new SubmitCheckRuleTask.OnSubmitListener() {
			
			@Override
			public void onSubmitResult(boolean success, CheckinSettingContent checkinSettingContent) {
				// On success, the returned config is stored on the current user's company info and
				// the session is saved. The screen then finishes with result code 73, carrying
				// position and the rule.
				if(success){
					UiUtils.showToast(position==-1?"添加成功":"修改成功", 10);
					UserSession.getCurrentUser().getCom_info().setAtd_config(checkinSettingContent);
					UserSession.save(SettingCheckInActivity.this);
					Intent intent = new Intent();
					intent.putExtra("INTENT_CHECK_SELECT_POSITION_KEY", position);
					intent.putExtra("INTENT_CHECK_SELECT_INFO_KEY", (Serializable) selectedRule);
					setResult(73, intent);
					finish();
				}else{
					// On failure, the list is restored from configsBackup, undoing saveRule's
					// change, and the screen stays open for another try.
					selectedRule.getAtd_configs().clear();
					selectedRule.getAtd_configs().addAll(configsBackup);
					UiUtils.showToast("操作失败", 10);
				}
			}
			
		}).executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

}
