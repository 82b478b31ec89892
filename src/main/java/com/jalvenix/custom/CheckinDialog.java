/*
 * Runs an attendance check-in flow inside a dialog sized to 80% of the screen width. On
 * construction it reads the user's company check-in settings and fetches today's colleague
 * check-in list in the background, then shows up to three colleagues and a total. Pressing the
 * main button starts location updates and posts a five-second timeout to the handler. When that
 * message runs, the dialog either checks in by company Wi-Fi or switches to a failure panel
 * offering relocation, check-in at the current spot, or a photo. doCheckin builds a fresh check-in
 * item from the shared location and Wi-Fi fields, submits it, and reports the outcome to the
 * CheckinCallback.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.LocationBase;
import com.jalvenix.base.LocationBase.LocationContent;
import com.jalvenix.base.LocationBase.LocationListener;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.WifiContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.IndexCheckListContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.CheckinSubmitter;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

public class CheckinDialog extends Dialog implements OnClickListener{

	private GroupsBaseActivity activity;
	private RelativeLayout checkinRoot;
	private CircleAvatar avatarFirst,avatarSecond,avatarThird;
	private TextView firstPersonText,secondPersonText,thirdPersonText;
	private TextView tipText,orderText;
	private TextView checkBtn;
	private RelativeLayout checkBtnRoot;
	private ImageView closeBlackImg, closeWhiteImg;
	private ImageView shadowRight,shadowCenter,shadowLeft;
	private ImageView checkWaitAnim;
	private AnimationDrawable checkWaitDrawable;
	private CircleAvatar[] avatars;
	private TextView[] personTexts;
	private BitmapLoader bitmapLoader = new BitmapLoader();
	private Window window;
	private RelativeLayout failRoot;
	private TextView tipFailText;
	private TextView locationAgainBtn;
	private TextView photoWorkBtn;
	private TextView checkHereBtn;
	private RelativeLayout failAgainRoot,failHereRoot;
	private ImageView hereAgainAnim,locationAgainAnim;
	private ImageView failWarmImg;
	private AnimationDrawable locationAgainDrawable,hereAgainDrawable;
	private LocationBase locationHelper = null;
	/**
	 * Filled by isAtCompanyWifi whenever Wi-Fi is enabled, even if the network does not match;
	 * doCheckin only reads it for Wi-Fi check-ins.
	 */
	private WifiInfo wifiInfo = null;
	/**
	 * Set from currentLocation when the location listener reports a forced location; when
	 * non-null, retries submit straight away without locating again.
	 */
	private LocationContent forcedLocation = null;
	/**
	 * Best location seen so far, meaning the one closest to the company according to
	 * UiUtils.getDistanceToCompany; it feeds the failure tip, the "check in here" action and the
	 * lat/lng of the submitted item.
	 */
	private LocationContent currentLocation = null;
	private CheckinSettingContent checkinSetting = null;
	/**
	 * Non-null while a submission is in flight, so doCheckin ignores repeated calls until onResult
	 * clears it.
	 */
	private CheckinSubmitter submitter = null;
	private CheckinCallback callback = null;
	private CheckinListContent.CheckinItemContent checkinItem = null;
	private IndexCheckListContent checkList = null;
	
	/**
	 * Records which failure-panel button was pressed last ("重新定位" relocate or "在此位置打卡" check in
	 * here), so the panel can restore the right buttons after a failed locate or submit.
	 */
	private String actionType="";
	
	private static final String TYPE_WIFI = "CHECK_IN_TYPE_WIFI";
	private static final String TYPE_LOCATION = "CHECK_IN_TYPE_LOCATION";
	/**
	 * Returns true only when Wi-Fi is on and the connected network's SSID/BSSID pair is in the
	 * company settings; a null checkinSetting always gives false.
	 */
	protected boolean isAtCompanyWifi() {
		WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (manager.isWifiEnabled()) {
			wifiInfo = manager.getConnectionInfo();
			WifiContent wifi = new WifiContent();
			if (manager != null) {
				wifi.setBssid(wifiInfo.getBSSID());
				wifi.setSsid(wifiInfo.getSSID());
				if (checkinSetting != null && checkinSetting.hasWifi(wifi)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Message 0 acts as the locating deadline. It is posted with a five-second delay, removed when
	 * a location arrives, and re-sent at once if no forced location exists, so the Wi-Fi check
	 * runs as soon as a first fix comes in.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAtCompanyWifi()) {
				doCheckin(TYPE_WIFI);
			} else {
				showLocationFailure();
			}
		}
	};

	/**
	 * Absolute path of the last camera output file, empty until takePhoto runs.
	 */
	private String photoPath = "";
	
	/**
	 * A non-null item means a check-in is already done; once the colleague list loads, the dialog
	 * opens directly in its success state.
	 */
	public CheckinDialog(Activity activity, CheckinCallback callback, CheckinListContent.CheckinItemContent item){
		super(activity,R.style.dialog);
		
		this.callback = callback;
		checkinItem = item;
		initView(activity);
	}
	
	private void initView(Activity activity){
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_index_checking, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		this.activity = (GroupsBaseActivity)activity;
		window = this.getWindow();
		WindowManager.LayoutParams lay = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Example: a 1080-pixel-wide display gives a dialog width of 864 pixels.
		lay.width = (int)(this.activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		window.setAttributes(lay);
		
		// checkinSetting stays null when the user has no company info or no attendance config,
		// which later disables Wi-Fi matching and yields the "no check-in location" tip.
		if (this.activity.currentUser.getCom_info() != null && this.activity.currentUser.getCom_info().getAtd_config() != null) {
			checkinSetting = this.activity.currentUser.getCom_info().getAtd_config();
		}
		
		bindViews();
		
		loadCheckList();
		
		// The back key can close the dialog, but touches outside it cannot.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	private void loadCheckList() {
		new CheckListLoader().execute();
	}
	
	/**
	 * Fetches the check-in list off the main thread; onPostExecute runs on the main thread, so
	 * views are updated only there.
	 */
	private class CheckListLoader extends AsyncTask{
		private IndexCheckListContent checkList;

		@Override
		protected Object doInBackground(Object... params) {
			checkList = ApiClient.fetchIndexCheckList();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is kept only if UiUtils.checkResult accepts it; otherwise checkList stays
			// null, and a later successful submit skips the colleague refresh and onCheckinDone.
			if (UiUtils.checkResult(checkList, activity, false)) {
				CheckinDialog.this.checkList = checkList;
				//结果处理逻辑
				showColleagues();
				if (checkinItem != null) {
					showCheckinSuccess();
				}
			}
		}
	}
	
	/**
	 * Swaps to the failure panel and stops location updates, then picks a tip and disables
	 * whichever buttons cannot help.
	 */
	private void showLocationFailure() {
		failHereRoot.setVisibility(View.VISIBLE);
		failAgainRoot.setVisibility(View.VISIBLE);
		locationAgainBtn.setTextColor(0xFF4385F5);
		checkHereBtn.setTextColor(0xFF4385F5);
		checkinRoot.setVisibility(View.GONE);
		failRoot.setVisibility(View.VISIBLE);
		locationHelper.stop();
		
		String tip = "";
		// Without configured company addresses, relocating is pointless, so only "check in here"
		// and the photo stay usable.
		if (checkinSetting == null || checkinSetting.getCompany_address_list() == null || checkinSetting.getCompany_address_list().isEmpty()) {
			//这个公司没有设置考勤
			tip = "还没有设置考勤地点，请尝试拍照说明。";
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			locationAgainBtn.setTextColor(0xFFCCCCCC);
			failAgainRoot.setEnabled(false);
		} else if (currentLocation != null) {
			tip = "当前位置距离办公室" + UiUtils.getDistanceToCompany("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude()) + "米，可能是由于系统造成的位置误差，请尝试重新定位或拍照说明。";
		} else if ((checkinSetting.getCompany_address_list() != null && !checkinSetting.getCompany_address_list().isEmpty()) || checkList != null) {
			tip = "定位失败，请检查下您的手机是否开启定位服务或连接到网络?";
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			checkHereBtn.setTextColor(0xFFCCCCCC);
			failHereRoot.setEnabled(false);
		} else {
			tip = "还没有设置考勤地点，请尝试拍照说明。";
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			locationAgainBtn.setTextColor(0xFFCCCCCC);
			failAgainRoot.setEnabled(false);
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			checkHereBtn.setTextColor(0xFFCCCCCC);
			failHereRoot.setEnabled(false);
		}
		tipFailText.setText(tip);
		locationAgainAnim.setVisibility(View.GONE);
		locationAgainBtn.setText("重新定位");
		
		// Undoes the busy state left by a failure-panel action: after a relocate, "check in here"
		// is re-enabled only if a fix now exists; after "check in here", relocate and the photo
		// come back.
		if (actionType.equals("重新定位")) {
			locationAgainBtn.setText("重新定位");
			locationAgainAnim.setVisibility(View.GONE);
			if (currentLocation != null) {
				checkHereBtn.setTextColor(0xFF4385F5);
				failHereRoot.setEnabled(true);
				failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			}
			photoWorkBtn.setTextColor(0xFF4385F5);
			photoWorkBtn.setEnabled(true);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}else if (actionType.equals("在此位置打卡")) {
			checkHereBtn.setText("在此位置打卡");
			hereAgainAnim.setVisibility(View.GONE);
			locationAgainBtn.setTextColor(0xFF4385F5);
			locationAgainBtn.setEnabled(true);
			photoWorkBtn.setTextColor(0xFF4385F5);
			photoWorkBtn.setEnabled(true);
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}
		
	}

	/**
	 * Fills the avatar and name slots in list order, stopping after index 2, which keeps i inside
	 * the three-element avatars and personTexts arrays.
	 */
	private void showColleagues() {
		if (checkList != null) {
			ArrayList<CheckinItemContent> users = checkList.getData().getUser_list();
			ImageLoader loader = ImageLoader.getInstance();
			DataService service = DataService.getInstance();
			if (users != null && users.size() > 0) {
				GroupInfoContent.GroupUser user = null;
				for (int i = 0; i < users.size(); i++) {
					user = service.getUserById(users.get(i).getUser_id());
					// An avatar is loaded only for users found locally with a non-empty avatar
					// URL; the nickname is set regardless.
					if (user != null && !user.getAvatar().equals("")) {
						loader.display(user.getAvatar(), avatars[i], ImageOptions.getDefault(), bitmapLoader);
					}
					personTexts[i].setText(users.get(i).getNickname());
					if (i == 2) break;
				}
				
				String text = "已有 <font color=#4385f5>" + checkList.getData().getTotal_count() + "</font> 位同事打卡上班，赶快打卡吧！";
				orderText.setText(Html.fromHtml(text));
			}
		}
	}

	/**
	 * Switches the dialog to its success state using the rank and streak from checkinItem.
	 */
	private void showCheckinSuccess() {
		tipText.setText("打卡成功");

		int memberCount = DataService.getInstance().getMemberCount();
		
		// Share of other members beaten: (members − rank) / (members − 1), or 1 for a one-member
		// company. Example: 5 members and rank 2 give 3 / 4 = 0.75. An unparsable rank counts as
		// 0.
		float x = memberCount-1 == 0 ? 1 : (memberCount - UiUtils.parseIntOrDefault(checkinItem.getToday_duty_rank(), 0)) * 1.0f / (memberCount - 1) ;
		
		//取百分比的整数部分
		int percent = UiUtils.parseIntOrDefault(((x*100) + "").split("[.]")[0], 0);
		
		String text = "今日排名 <font color=#4385f5>" + checkinItem.getToday_duty_rank() + "</font> ，超过了全公司 <font color=#4385f5>" + percent + "%</font> 的同事，已连续 <font color=#4385f5>"+ checkinItem.getKeep_normal_day() +"</font> 天没有迟到，请再接再厉! ";
		orderText.setText(Html.fromHtml(text));
		checkBtnRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		// With this text, the next press of the main button dismisses the dialog instead of
		// starting a check-in.
		checkBtn.setText("开启新的一天");
		checkBtn.setTextColor(0xFF4385F5);
		checkWaitDrawable.stop();
		checkWaitAnim.setVisibility(View.GONE);
		
		checkinRoot.setVisibility(View.VISIBLE);
		failRoot.setVisibility(View.GONE);
		
		locationAgainAnim.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up every view and wires the click targets. It must run after setContentView in
	 * initView and before loadCheckList, whose result writes into these views.
	 */
	private void bindViews(){
		checkinRoot = (RelativeLayout) findViewById(R.id.index_check_root);
		avatarFirst = (CircleAvatar) findViewById(R.id.avatar_first);
		avatarSecond = (CircleAvatar) findViewById(R.id.avatar_second);
		avatarThird = (CircleAvatar) findViewById(R.id.avatar_three);
		firstPersonText = (TextView) findViewById(R.id.first_person);
		secondPersonText = (TextView) findViewById(R.id.second_person);
		thirdPersonText = (TextView) findViewById(R.id.three_person);
		shadowRight = (ImageView) findViewById(R.id.shadow_right);
		shadowCenter = (ImageView) findViewById(R.id.shadow_center);
		shadowLeft = (ImageView) findViewById(R.id.shadow_left);
		tipText = (TextView) findViewById(R.id.index_tip_text);
		orderText = (TextView) findViewById(R.id.index_order_text);
		checkBtn = (TextView) findViewById(R.id.index_check_btn);
		checkBtnRoot = (RelativeLayout) findViewById(R.id.index_check_btn_root);
		checkWaitDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_red);
		checkWaitAnim = (ImageView) findViewById(R.id.index_check_wait_anim);
		checkWaitAnim.setVisibility(View.GONE);
		checkWaitAnim.setImageDrawable(checkWaitDrawable);
		
		checkBtnRoot.setOnClickListener(this);
		closeBlackImg = (ImageView) findViewById(R.id.index_close_img_black);
		closeBlackImg.setOnClickListener(this);
		closeWhiteImg = (ImageView) findViewById(R.id.index_close_img_white);
		closeWhiteImg.setOnClickListener(this);

		failRoot = (RelativeLayout) findViewById(R.id.index_check_fail_root);
		tipFailText = (TextView) findViewById(R.id.index_tip_fail_text);
		failAgainRoot = (RelativeLayout) findViewById(R.id.index_fail_again_root);
		failAgainRoot.setOnClickListener(this);
		locationAgainBtn = (TextView) findViewById(R.id.index_location_again_btn);
		photoWorkBtn = (TextView) findViewById(R.id.index_photo_work_btn);
		photoWorkBtn.setOnClickListener(this);
		checkHereBtn = (TextView) findViewById(R.id.index_check_here_btn);
		locationAgainDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_blue);
		hereAgainDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_blue);
		failHereRoot = (RelativeLayout)findViewById(R.id.index_fail_here_root);
		failHereRoot.setOnClickListener(this);
		hereAgainAnim = (ImageView) findViewById(R.id.index_here_again_wait_anim);
		hereAgainAnim.setImageDrawable(hereAgainDrawable);
		hereAgainAnim.setVisibility(View.GONE);
		failWarmImg = (ImageView) findViewById(R.id.index_fail_warm_img);
		locationAgainAnim = (ImageView) findViewById(R.id.index_location_again_wait_anim);
		locationAgainAnim.setImageDrawable(locationAgainDrawable);
		locationAgainAnim.setVisibility(View.GONE);
		
		// Slot order here is the order showColleagues fills them.
		avatars = new CircleAvatar[]{avatarFirst, avatarSecond, avatarThird};
		personTexts = new TextView[]{firstPersonText, secondPersonText, thirdPersonText};
		
		// Placeholder count of 0 until the check-in list arrives.
		orderText.setText(Html.fromHtml("已有 <font color=#4385f5>" + 0 +"</font> 位同事打卡上班，赶快打卡吧！"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.index_check_btn_root:
			if (UiUtils.checkAvailable(activity, "")) {
				// Only the text "立即打卡" (check in now) starts a check-in; any other text, or a
				// failed availability check, closes the dialog.
				if(checkBtn.getText().toString().equals("立即打卡")){
					checkWaitAnim.setVisibility(View.VISIBLE);
					checkWaitDrawable.start();
					checkBtn.setText("打卡中");
					startLocating();
					// If no location arrives within five seconds, the handler still runs the Wi-Fi
					// check and falls back to the failure panel.
					handler.sendEmptyMessageDelayed(0, 5000);
				}else {
					dismiss();
				}
			} else {
				dismiss();
			}
			break;
		case R.id.index_close_img_white:
			dismiss();
			break;
		case R.id.index_close_img_black:
			dismiss();
			break;
		case R.id.index_fail_again_root:
			//重新定位
			actionType = "重新定位";
			// While relocating, the other two failure-panel buttons are greyed and disabled so
			// only one action runs at a time.
			locationAgainAnim.setVisibility(View.VISIBLE);
			locationAgainDrawable.start();
			locationAgainBtn.setText("定位中");
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			checkHereBtn.setTextColor(0xFFCCCCCC);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			photoWorkBtn.setTextColor(0xFFCCCCCC);
			failHereRoot.setEnabled(false);
			photoWorkBtn.setEnabled(false);
			//如果有固定打卡地点，直接用固定打卡地点
			if (forcedLocation != null) {
				//有固定打卡地点，直接使用固定打卡地点
				doCheckin(TYPE_LOCATION);
			} else {
				// Same five-second deadline as the main button.
				startLocating();
				handler.sendEmptyMessageDelayed(0, 5000);
			}
			break;
		case R.id.index_photo_work_btn:
			//拍照说明
			takePhoto();
			// The callback gets the path right after the camera is launched; the image is written
			// there later, and its result returns through the activity's onActivityResult with
			// request code 8.
			callback.onCheckinResult(photoPath, checkinItem, forcedLocation, currentLocation);
			break;
		case R.id.index_fail_here_root:
			//在此位置
			actionType = "在此位置打卡";
			// Disables relocate and photo while submitting; nothing is submitted when no fix
			// exists, and the button then keeps showing its busy state.
			checkHereBtn.setText("打卡中");
			hereAgainAnim.setVisibility(View.VISIBLE);
			hereAgainDrawable.start();
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			failAgainRoot.setEnabled(false);
			locationAgainBtn.setTextColor(0xFFCCCCCC);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			photoWorkBtn.setEnabled(false);
			photoWorkBtn.setTextColor(0xFFCCCCCC);
			//直接根据当前位置打卡
			if (currentLocation != null) {
				doCheckin(TYPE_LOCATION);
			}
			break;
		}
	}
	
	/**
	 * The file name is the current time in milliseconds under AppConstants.IMAGE_DIR, with no
	 * extension.
	 */
	public void takePhoto() {
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri_for_file = Uri.fromFile(new File(photoPath));
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_for_file);
        activity.startActivityForResult( camera_intent , 8);
	}
	
	public interface CheckinCallback {
		/**
		 * Called after a submission finishes; true only when the server accepted it and the
		 * check-in list had loaded.
		 */
		void onCheckinDone(boolean success);
		/**
		 * Carries the photo path, check-in item and both locations so the host can complete a
		 * photo-based check-in.
		 */
		void onCheckinResult(String file, CheckinItemContent item, LocationContent fixLocation, LocationContent locationContent);
	}
	
	/**
	 * Each call builds a new LocationBase and replaces locationHelper; the listener may fire
	 * several times and runs the decision logic again on each fix.
	 */
	private void startLocating() {
		locationHelper = new LocationBase(this.activity, true, true, true, new LocationListener() {
			@Override
			public void onLocation(LocationContent location, boolean isForceLocation) {
				if (location != null) {
					//暂存下当前的定位结果，以便在无wifi时打卡
					if (currentLocation == null) {
						// For a second and later fixes, only a fix closer to the company replaces
						// the stored one. Example: stored 300 m, new 120 m, so the new one is
						// kept.
						currentLocation = location;
					} else {
						int currentDistance = UiUtils.getDistanceToCompany("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
						int newDistance = UiUtils.getDistanceToCompany("" + location.getLatitude(), "" + location.getLongitude());
						
						if (newDistance < currentDistance) {
							currentLocation = location;
						}
					}
					
					// A forced fix pins forcedLocation, which makes the branch below submit
					// immediately rather than waiting on the Wi-Fi check.
					if (isForceLocation) {
						forcedLocation = currentLocation;
					}
					handler.removeMessages(0);
					if (forcedLocation != null) {
						doCheckin(TYPE_LOCATION);
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}
		});
	}
	
	/**
	 * Always rebuilds checkinItem through fillCheckinItem first, so any item passed to the
	 * constructor is replaced.
	 */
	private void doCheckin(String via) {
		fillCheckinItem();
		// Wi-Fi details are attached only for Wi-Fi check-ins, and only if isAtCompanyWifi has
		// already read the connection info.
		if (via.equals(TYPE_WIFI) && wifiInfo != null) {
			WifiContent wifi = new WifiContent();
			wifi.setSsid(wifiInfo.getSSID());
			wifi.setBssid(wifiInfo.getBSSID());
			checkinItem.setWifi(wifi);
			
			checkinItem.setWifi_mac(wifi.getBssid());
			checkinItem.setWifi_name(wifi.getSsid());
		}
		
		// Calls arriving while a submission is pending are dropped; onResult clears submitter on
		// both success and failure so a retry can go through.
		if (submitter == null) {
			submitter = new CheckinSubmitter(checkinItem);
			submitter.setListener(new RequestListener() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onResult(BaseContent result) {
					// Assumes startLocating has run before any submit, which both the main button
					// and the failure panel ensure.
					locationHelper.stop();
					submitter = null;
					if (UiUtils.checkResult(result, activity, false)) {
						// On success, the server's returned item replaces the local one, so the
						// rank and streak shown next come from the server.
						checkinItem = ((CheckinContent)result).getData();
						DataService.getInstance().cacheCheckin(checkinItem);
						UiUtils.showToast("打卡成功", 10);
						// The new check-in is appended to the loaded list before redrawing, so the
						// first three slots may now include the current user.
						if (checkList != null) {
							checkList.getData().getUser_list().add(checkinItem);
							showColleagues();
							if (checkinItem != null) {
								showCheckinSuccess();
							}
							callback.onCheckinDone(true);
						}
					} else {
						// On failure, the main button goes back to red "立即打卡" so pressing it
						// starts a new attempt.
						UiUtils.showToast("打卡失败", 10);
						checkBtnRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_red);
						checkBtn.setText("立即打卡");
						checkWaitDrawable.stop();
						checkWaitAnim.setVisibility(View.GONE);
						locationAgainAnim.setVisibility(View.GONE);
						callback.onCheckinDone(false);
						// Re-enables the failure-panel buttons that the pressed action had
						// disabled, matching the pairs in showLocationFailure.
						if (actionType.equals("重新定位")) {
							locationAgainBtn.setText("重新定位");
							locationAgainAnim.setVisibility(View.GONE);
							checkHereBtn.setTextColor(0xFF4385F5);
							failHereRoot.setEnabled(true);
							photoWorkBtn.setTextColor(0xFF4385F5);
							photoWorkBtn.setEnabled(true);
							failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}else if (actionType.equals("在此位置打卡")) {
							checkHereBtn.setText("在此位置打卡");
							hereAgainAnim.setVisibility(View.GONE);
							locationAgainBtn.setTextColor(0xFF4385F5);
							failAgainRoot.setEnabled(true);
							photoWorkBtn.setTextColor(0xFF4385F5);
							photoWorkBtn.setEnabled(true);
							failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}
					}
				}
			});
			submitter.start();
		}
	}
	
	/**
	 * Fresh item on each call, carrying user, company, local time, device and the current shared
	 * location state.
	 */
	private void fillCheckinItem() {
		checkinItem = new CheckinListContent.CheckinItemContent();
		checkinItem.setType("1");
		checkinItem.setUpload_type("on");
		checkinItem.setUser_id(activity.currentUser.getId());
		checkinItem.setCompany_id(activity.currentUser.getCom_info().getId());
		// Uses the device's default time zone.
		checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
		checkinItem.setDevice_name(UiUtils.getDeviceName());
		checkinItem.setDevice_no(UiUtils.getDeviceNo());
		// is_force is "0" when a forced location exists and "1" otherwise.
		if (forcedLocation != null) {
			checkinItem.setIs_force("0");
		} else {
			checkinItem.setIs_force("1");
		}
		// Without a fix, lat, lng and address stay unset, as in a Wi-Fi check-in made before any
		// location arrived.
		if (currentLocation != null) {
			checkinItem.setLng("" + currentLocation.getLongitude());
			checkinItem.setLat("" + currentLocation.getLatitude());
			checkinItem.setLocation(currentLocation.getAddress());
		}
	}
}
