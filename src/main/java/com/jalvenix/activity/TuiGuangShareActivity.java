/*
 * Presents the user's referral link and offers to share it by SMS, email, QQ, WeChat chat or
 * WeChat Moments, or to copy it. The link shown at first is the cached value on currentUser.
 * FetchLinkTask then requests the current link from the server; on success it updates the
 * displayed text, the link field that the share methods read, and the saved session copy. Two
 * further buttons open the referral query screen and the protocol screen.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.WeChatShareHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.TuiGuangContent;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class TuiGuangShareActivity extends GroupsBaseActivity {

	private LinearLayout backButton;
	private TextView titleText;
	
	private RelativeLayout queryBtn;
	private RelativeLayout protocolBtn;
	
	private LinearLayout emsBtn;
	private LinearLayout emailBtn;
	private LinearLayout quanBtn;
	private LinearLayout qqBtn;
	private LinearLayout weixinBtn;
	private LinearLayout linkBtn;
	
	private TextView linkText;
	private TextView hintText;
	
	/**
	 * Each share action reads this when it runs. A share started before FetchLinkTask finishes
	 * therefore uses the cached link from currentUser.
	 */
	private String link = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tuiguang_share);
		
		// Read before initViews so that linkText can show it straight away.
		link = currentUser.getTuiguang_link();
		
		initViews();
		
		new FetchLinkTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public void initViews() {
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("推荐给朋友");
		
		queryBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_query_btn);
		queryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTuiGuangQuery(TuiGuangShareActivity.this);
			}
		});
		
		protocolBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_protocol_btn);
		protocolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openTuiGuangProtocol(TuiGuangShareActivity.this,
						"", false);
			}
		});
		
		
		emsBtn = (LinearLayout) findViewById(R.id.tuiguang_ems_btn);
		emsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSms();
			}
		});
		
		emailBtn = (LinearLayout) findViewById(R.id.tuiguang_email_btn);
		emailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		
		quanBtn = (LinearLayout) findViewById(R.id.tuiguang_quan_btn);
		quanBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWeixinTimeline();
			}
		});
		
		qqBtn = (LinearLayout) findViewById(R.id.tuiguang_qq_btn);
		qqBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareQq();
			}
		});
		
		weixinBtn = (LinearLayout) findViewById(R.id.tuiguang_weixin_btn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWeixin();
			}
		});
		
		linkBtn = (LinearLayout) findViewById(R.id.tuiguang_link_btn);
		linkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.copyToClipboard(TuiGuangShareActivity.this, link, "已复制到粘贴板");
			}
		});
		
		linkText = (TextView) findViewById(R.id.tuiguang_link);
		linkText.setText(link);
		
		hintText = (TextView) findViewById(R.id.tuiguang_share_hint);
		
		String hint = "将此链接分享给您有需要的朋友。或者放在你的网站上。";
		String hint2 = "获得更多收益的窍门";

		SpannableString ssb = new SpannableString(hint + hint2);
		
		// The clickable span covers only hint2: it starts at hint.length() and runs to the end of
		// the combined text, so tapping the first sentence does nothing.
		ssb.setSpan(new ClickableSpan() {

					@Override
					public void onClick(View arg0) {
						DialogUtils2.createTitledBuilder(TuiGuangShareActivity.this, "推事本提示").setMessage("把链接分享给更多的人！如果能够同时配上你个人真实的推荐评价和一些图片，相信效果会更好。").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
							}
						}).create().show();
					}
				}, hint.length(), ssb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		hintText.setText(ssb);
		// Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpan.
		hintText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * The long text ends with the link appended directly. It is used for SMS and email, where the
	 * message body is the only thing that carries the link.
	 */
	public String getInviteText() {
		
		String text = "推事本可以用来管理团队的任务，还能像微信一样聊天，简单又方便，电脑手机都能用。我觉得你和你的团队可能会喜欢它。它对6人以下的团队是免费的，试试看。通过此链接注册，如果团队规模较大，需要付费，会额外有10%的优惠。";
		
		text +=link;
		
		return text;
	}
	
	/**
	 * Used for QQ and WeChat, where the link is passed separately as the web page target, so it is
	 * not appended here.
	 */
	public String getShortInviteText() {
		
		String text = "推事本可以用来管理团队的任务，还能像微信一样聊天，简单又方便。";
		
		return text;
	}
	
	public void sendSms() {
		// The sms_body extra, together with the vnd.android-dir/mms-sms type, opens the messaging
		// app with the invite text prefilled.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("sms_body", getInviteText());
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}

	public void sendEmail() { 
		
		// The recipient is left empty, so the user picks it in the mail app.
		MailLauncher mailSender = new MailLauncher(this, "", "推事本邀请",
				getInviteText());
		mailSender.sendMail();
	}
	
	public void shareQq() {
		
		QqShareHelper helper = new QqShareHelper(this);
		
		// Each of the three share methods decodes this same large icon as the thumbnail.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big);
		
		helper.shareBitmapWebPage(bitmap, getShortInviteText(), "推事本邀请", link);
	}
	
	public void shareWeixin() {
		
		WeChatShareHelper helper = new WeChatShareHelper(this);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big);
		
		// The last argument is the only difference from shareWeixinTimeline: false here and true
		// there, matching the chat and Moments buttons.
		helper.shareBitmapWebpage(bitmap, getShortInviteText(), "推事本邀请", link, false);
	}
	
	public void shareWeixinTimeline() {
		
		WeChatShareHelper helper = new WeChatShareHelper(this);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big);
		
		helper.shareBitmapWebpage(bitmap, getShortInviteText(), "推事本邀请", link, true);
	}
	
	/**
	 * Refreshes the referral link from the server for the current user.
	 */
	public class FetchLinkTask extends AsyncTask<Void, Void, Void> {

		TuiGuangContent content;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			content = ApiClient.getTuiGuangLink(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken());
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		
		protected void onPostExecute(Void result) {
			
			if (UiUtils.checkResult(content, TuiGuangShareActivity.this, false)) {
				
				// The new link replaces the displayed text and the shared field. On failure
				// neither changes, so the cached link stays in use.
				linkText.setText(content.getData());
				link = content.getData();
				
				// Passed to UserSession so that the stored copy matches the link shown here.
				UserSession.saveTuiGuangLink(link);
			} 
			
			super.onPostExecute(result);
		}
	}

	@Override
	public void onRefresh(boolean isFirst) {
		
	}
}
