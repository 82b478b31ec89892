/*
 * Shows the app's sound settings and lets the user change them through the system ringtone picker.
 * initViews wires clicks, and refreshSoundSettings redraws the current values from AppConfigs on
 * every resume. A row click goes to pickRingtone, which launches the picker with a request code
 * tied to one sound slot. onActivityResult uses that code to store the picked title and URI into
 * the matching AppConfigs slot. The vibrate image toggles a stored flag directly. Each sound slot
 * is read as a two-element array: title at index 0, URI string at index 1.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppConfigs;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class NotificationSoundSettingActivity extends GroupsBaseActivity {

	/**
	 * The three TYPE_ values pick which sound slot pickRingtone edits. Job maps to request code
	 * 30, common to 29 and the third to 31, and onActivityResult routes results by those codes.
	 */
	private static final int TYPE_JOB = 0;
	private static final int TYPE_COMMON = 1;
	private static final int TYPE_VIBRATE = 2;

	private RelativeLayout jobRootLayout;
	private TextView jobCurrentText;

	private RelativeLayout commonRootLayout;
	private TextView commonCurrentText;
	private ImageView vibrateImage;

	@Override
	public void onNightModeChanged(boolean mode) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_sound_setting);
		this.initViews();
	}

	/**
	 * Binds the title bar and settings rows. Only the job and common rows open the picker, so the
	 * slot tied to request code 31 is not reachable from this screen.
	 */
	public void initViews() {

		LinearLayout loLayout = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);

		loLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView loTitle = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		loTitle.setText("铃声设置");

		this.jobRootLayout = (RelativeLayout) this.findViewById(R.id.sound_job_root);
		this.jobRootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickRingtone(TYPE_JOB);
			}
		});

		this.jobCurrentText = (TextView) this.findViewById(R.id.sound_job_current);

		this.commonRootLayout = (RelativeLayout) this.findViewById(R.id.sound_common_root);
		this.commonRootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickRingtone(TYPE_COMMON);
			}
		});
		this.commonCurrentText = (TextView) this.findViewById(R.id.sound_common_current);

		this.vibrateImage = (ImageView) this.findViewById(R.id.sound_viberate_img);
		this.vibrateImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag first, then redraws, so the switch image always reflects
				// the value just saved.
				AppConfigs.setVibrate(!AppConfigs.isVibrate());
				refreshSoundSettings();
			}
		});

	}

	/**
	 * An empty title at index 0 means no sound was chosen. The job row then shows a fixed default
	 * label. The common row instead looks up the system default notification ringtone and shows
	 * its title, or a fixed label if no ringtone is returned.
	 */
	public void refreshSoundSettings() {
		String[] jobSound = AppConfigs.getJobSound();
		String[] commonSound = AppConfigs.getCommonSound();

		boolean vibrate = AppConfigs.isVibrate();

		if (jobSound[0].equals("")) {
			jobCurrentText.setText("默认");

		} else {
			jobCurrentText.setText(jobSound[0]);
		}

		if (commonSound[0].equals("")) {
			Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				String name = ringtone.getTitle(this);
				commonCurrentText.setText(name);
			} else {
				commonCurrentText.setText("系统");	
			}
		} else {
			commonCurrentText.setText(commonSound[0]);
		}

		if (vibrate) {
			vibrateImage.setImageResource(R.drawable.android_button_enable);
		} else {
			vibrateImage.setImageResource(R.drawable.android_button_disable);
		}

	}

	/**
	 * Refreshing here also covers returning from the picker, because Android delivers
	 * onActivityResult before onResume, so a newly saved title is already stored when this redraw
	 * runs.
	 */
	@Override
	protected void onResume() {
		refreshSoundSettings();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 29) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked sound is saved only when the URI is non-null and RingtoneManager
				// resolves it to a Ringtone. Otherwise the earlier setting stays unchanged.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				// Save the picked ringtone's title and uri
				if (null != uri) {

					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					if (ringtone != null) {
						AppConfigs.setCommonSound(ringtone.getTitle(this), uri.toString());
					}

				}
			}
		} else if (requestCode == 30) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				// Save the picked ringtone's title and uri
				if (null != uri) {

					// Title and URI are saved together, so refreshSoundSettings (title) and
					// pickRingtone (URI) stay consistent for this slot.
					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					if (ringtone != null) {
						AppConfigs.setJobSound(ringtone.getTitle(this), uri.toString());
					}

				}
			}
		} else if (requestCode == 31) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				if (null != uri) {

					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					if (ringtone != null) {
						// Same save path as above, but for the slot behind request code 31,
						// reached through TYPE_VIBRATE in pickRingtone.
						AppConfigs.setExtraSound(ringtone.getTitle(this), uri.toString());
					}
				}
			}
		}

	}

	/**
	 * Builds a picker intent, fills in the slot's default and current URIs, and starts it with
	 * that slot's request code. For example, TYPE_COMMON reads getCommonSound and uses code 29,
	 * which onActivityResult turns into a setCommonSound call.
	 */
	private void pickRingtone(int type) {

		int requestCode = 0;

		String[] currentRingtoneArray = new String[2];

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The picker offers a Default entry and lists every ringtone type, but no Silent entry.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

		if (type == TYPE_JOB) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			currentRingtoneArray = AppConfigs.getJobSound();
			requestCode = 30;
		} else if (type == TYPE_COMMON) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			currentRingtoneArray = AppConfigs.getCommonSound();
			requestCode = 29;
		} else if (type == TYPE_VIBRATE) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			currentRingtoneArray = AppConfigs.getExtraSound();
			requestCode = 31;
		}

		// An empty stored URI string means nothing was saved, so the system default notification
		// sound is preselected instead.
		if (!currentRingtoneArray[1].equals("")) {
			Uri currentRingtone = Uri.parse(currentRingtoneArray[1]);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}

		startActivityForResult(intent, requestCode);
	}
}
