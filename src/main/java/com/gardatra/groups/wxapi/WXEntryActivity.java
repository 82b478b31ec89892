package com.gardatra.groups.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardatra.groups.GroupsBaseActivity;

/**
 * The activity WeChat starts with its reply. A sign-in reply (SendAuth.Resp) goes to the screen
 * that asked for it, GroupsBaseActivity.currentWeixinActivity, as request type 7; the screen is
 * then forgotten. Share replies need nothing more. The activity closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI weixinApi;
	/** A share reached WeChat; the execution index page reports it once when it shows again. */
	public static boolean shareSucceeded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		weixinApi.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		weixinApi.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && GroupsBaseActivity.currentWeixinActivity != null) {
			GroupsBaseActivity target = GroupsBaseActivity.currentWeixinActivity;
			GroupsBaseActivity.currentWeixinActivity = null;
			target.handleResult(7, resp);
		} else if (resp instanceof SendMessageToWX.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			shareSucceeded = true;
		}
	}
}
