/*
 * Shows the current user's avatar and nickname with the device name and time taken from intent
 * extras. The back key is swallowed, so the screen closes only through a touch or a refresh. A
 * touch down sets DataService.state to 5, asks DataService to reconnect, finishes and stores "0"
 * under RELOGIN_NEED_KEY. A refresh finishes the screen whenever that key no longer holds "1".
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class ReloginActivity extends GroupsBaseActivity {

	private RelativeLayout rootLayout;
	private CircleAvatar avatarView;
	private TextView nicknameView;
	private TextView lastDeviceView;
	private TextView lastLoginTimeView;
	private String deviceName = "";
	private String kickTime = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras replace the "" defaults; if an extra is absent the field becomes null and
		// string concatenation later prints "null".
		deviceName = getIntent().getStringExtra("INTENT_DEVICE_NAME_KEY");
		kickTime = getIntent().getStringExtra("INTENT_ONKICK_TIME_KEY");
		setContentView(R.layout.activity_relogin);
		initViews();
	}
	
	public void initViews()
	{
		rootLayout = (RelativeLayout) findViewById(R.id.relogin_root);
		avatarView = (CircleAvatar) findViewById(R.id.relogin_avatar);
		nicknameView = (TextView) findViewById(R.id.relogin_nickname);
		lastDeviceView = (TextView) findViewById(R.id.relogin_last_login_device);
		lastLoginTimeView = (TextView) findViewById(R.id.relogin_last_login_time);
		// With no current user, avatar and nickname keep whatever the layout shows by default.
		if (currentUser != null) {
			ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView, ImageOptions.getDefault(), imageLoadingListener);
			nicknameView.setText(currentUser.getNickname());
		}
		lastDeviceView.setText("最近登录终端: " + deviceName);
		lastLoginTimeView.setText("最近登录时间: " + kickTime);
	}

	@Override
	public void onDataUpdate(Object obj) {

	}

	@Override
	public void onMessage(String message) {

	}

	@Override
	public void onRefresh(boolean success) {
		// Closes the screen once the stored relogin flag is anything other than "1", for example
		// after a touch has already reset it to "0".
		if(!PomodoroState.get("RELOGIN_NEED_KEY").equals("1") ){
			finish();
		}
	}
	
	@Override
	/**
	 * 禁用后退键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so it cannot dismiss this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
           return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the initial press acts; move and up events of the same gesture fall through to the
		// default handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			DataService.state = 5;
			DataService.getInstance().reconnect();
			finish();
			// Runs after finish because finish only schedules the close, so this flag reset still
			// happens.
			PomodoroState.put("RELOGIN_NEED_KEY", "0");
		}
		return super.onTouchEvent(event);
	}

}
