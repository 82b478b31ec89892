/*
 * Shows one on/off switch for a company-level setting and sends changes to the server.
 * updateToggle reads the state from userInfo's company ext_config disable_trans flag, draws the
 * matching image and stores the state as a Boolean tag on that image. Tapping the row inverts the
 * tag and runs ToggleTask. On success, ToggleTask writes the new flag into the session, saves it
 * and redraws the switch. refresh simply calls updateToggle.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

//消息功能设置
public class SettingMessageActivity extends GroupsBaseActivity {

	private LinearLayout titleLeftBtn;
	private TextView titleText;

	RelativeLayout taskRoot;
	ImageView toggleImage;
	
	@Override
	public void refresh(boolean sync) {
		updateToggle();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_message);
		
		initViews();
	}	
	
	public void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("消息功能设置");
		
		taskRoot = (RelativeLayout) findViewById(R.id.setting_msg_task_root);
		toggleImage = (ImageView) findViewById(R.id.setting_msg_task_enable_img);
		
		taskRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is set only by updateToggle, so this cast needs updateToggle to have run
				// first with a non-null userInfo.
				boolean enable = !(Boolean)toggleImage.getTag();
				new ToggleTask(enable).executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		});
	}
	
	public void updateToggle() {
		if (userInfo == null) {
			return;
		}
		
		// A missing company info or ext config counts as enabled. Only a disable_trans of exactly
		// "1" draws the switch as disabled.
		if (userInfo.getCom_info() != null 
				&& userInfo.getCom_info().getExt_config() != null
				&& userInfo.getCom_info().getExt_config().getDisable_trans().equals("1")) {
			toggleImage.setImageResource(R.drawable.android_button_disable);
			toggleImage.setTag(new Boolean(false));
		} else {
			toggleImage.setImageResource(R.drawable.android_button_enable);
			toggleImage.setTag(new Boolean(true));
		}
	}
	
	private class ToggleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;
		private BaseContent result;
		private String value;
		
		public ToggleTask(boolean enable) {
			// The server flag means disabled, so enabled maps to "0". Example: the tag is true
			// (currently on), so enable is false and "1" is sent.
			value = enable ? "0" : "1";
		}
		
		@Override
		protected Void doInBackground(Void... clubIds) {
			result = ApiClient.setCompanyDisableTrans(userInfo.getId(), userInfo.getToken(),
					userInfo.getCom_info() == null ? "" : userInfo.getCom_info().getId(), value);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = DialogUtils.createProgressDialog(SettingMessageActivity.this, "");
				progress.setCancelable(true);
				progress.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (progress != null) {
				progress.dismiss();
			}
			
			if (UiUtils.checkResult(this.result, SettingMessageActivity.this, false)) {
				// Creates the config object if it is absent, so the confirmed value has somewhere
				// to be stored.
				if (userInfo.getCom_info().getExt_config() == null) {
					OrganizationInfoContent.CompanyConfig config = new OrganizationInfoContent.CompanyConfig();
					userInfo.getCom_info().setExt_config(config);
				}
				userInfo.getCom_info().getExt_config().setDisable_trans(value);
				// Persists the session so the cached flag matches what the server accepted.
				UserSession.save(SettingMessageActivity.this);
				updateToggle();
			} else {
				UiUtils.showToast("", 10);
			}
			super.onPostExecute(result);
		}
	}
}
