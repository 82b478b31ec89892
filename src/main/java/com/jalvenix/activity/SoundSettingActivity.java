/*
 * Shows a list of mute durations and saves the one the user taps. Each option row uses this
 * activity as its click listener. onClick maps the tapped row's view id to an hour count (0, 1, 2,
 * 8, 24, 48 or 72), passes it to AppConfigs.setMuteHours and closes the screen. The left title-bar
 * button closes the screen without saving anything.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppConfigs;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class SoundSettingActivity extends GroupsBaseActivity implements android.view.View.OnClickListener
{
	private LinearLayout titlebarRightBtn;
	private LinearLayout titlebarLeftBtn;
	private TextView titleText;
	
	private RelativeLayout cancelBtn;
	private RelativeLayout hour1Btn;
	private RelativeLayout hour2Btn;
	private RelativeLayout hour8Btn;
	private RelativeLayout hour24Btn;
	private RelativeLayout hour48Btn;
	private RelativeLayout hour72Btn;
	
	/**
	 * Starts at 0 and holds the last mapped value. A click from an id not handled in onClick saves
	 * whatever this already holds.
	 */
	private int selectedHours = 0;
	
	@Override
	public void onStateChanged(boolean success)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_setting);
		// Must run after setContentView, because every lookup in initViews searches the layout set
		// there.
		initViews();
	}

	public void initViews()
	{
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// The right title-bar button is hidden because this screen gives it no action.
		titlebarRightBtn.setVisibility(View.GONE);
		
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("静音一段时间");
		
		cancelBtn = (RelativeLayout) findViewById(R.id.sound_cancel);
		cancelBtn.setOnClickListener(this);
		
		hour1Btn = (RelativeLayout) findViewById(R.id.sound_1_hour);
		hour1Btn.setOnClickListener(this);
		
		hour2Btn = (RelativeLayout) findViewById(R.id.sound_2_hour);
		hour2Btn.setOnClickListener(this);
		
		hour8Btn = (RelativeLayout) findViewById(R.id.sound_8_hour);
		hour8Btn.setOnClickListener(this);
		
		hour24Btn = (RelativeLayout) findViewById(R.id.sound_24_hour);
		hour24Btn.setOnClickListener(this);
		
		hour48Btn = (RelativeLayout) findViewById(R.id.sound_48_hour);
		hour48Btn.setOnClickListener(this);
		
		hour72Btn = (RelativeLayout) findViewById(R.id.sound_72_hour);
		hour72Btn.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		// The cancel row maps to 0 hours, the same value as the field's initial state.
		if (vid == R.id.sound_cancel){
			selectedHours = 0;
		}else if (vid == R.id.sound_1_hour){
			selectedHours = 1;
		}else if (vid == R.id.sound_2_hour){
			selectedHours = 2;
		}else if (vid == R.id.sound_8_hour){
			selectedHours = 8;
		}else if (vid == R.id.sound_24_hour){
			selectedHours = 24;
		}else if (vid == R.id.sound_48_hour){
			selectedHours = 48;
		}else if (vid == R.id.sound_72_hour){
			selectedHours = 72;
		}
		
		// Saves the mapped value, so tapping sound_24_hour stores 24. Calling finish afterwards
		// means one tap both saves and closes.
		AppConfigs.setMuteHours(selectedHours);
		finish();
		
	}

	

}
