/*
 * Lets the user edit and post a status, with an optional picture, to one microblog site chosen by
 * the launching intent. onCreate reads the text, picture path and site tag from the intent.
 * initViews then fills the editor, titles the bar for that site and calls loadPreviewImage to size
 * the picture. The title bar's right button sends everything through an ImageUploadTask. If the
 * result reports that the site's authorization has expired, the stored authorization is cleared
 * and showAuthDialog starts a new one whose completion clicks the right button again, retrying the
 * share. onActivityResult forwards results to the dialog's ssoHandler so that authorization can
 * finish.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ImageUploadTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.custom.ShareDialog;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ShareUserStatusByWeiboActivity extends GroupsBaseActivity{
	
	
	private LinearLayout leftBtn = null;
	private TextView leftText = null;
	
	private LinearLayout rightBtn = null;
	private TextView rightText = null;
	
	private String picPath = "";
	private String shareContent = "";
	
	/**
	 * 进入分享状态时，分享到腾讯微博还是新浪微博的标记
	 * 1表示腾讯微博；2表示新浪微博
	 */
	private int thirdSiteTag = 0;
	
	private EditText shareEdit = null;
	private ImageView shareImage = null;
	
	private ShareDialog shareDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_user_status_by_weibo);
		shareContent = this.getIntent().getStringExtra("INTENT_SHARE_STATE_CONTENT_KEY");
		picPath = this.getIntent().getStringExtra("INTENT_SHARE_STATE_PIC_KEY");
		// A missing site tag falls back to 0, which matches neither site in the branches below.
		thirdSiteTag = this.getIntent().getIntExtra("INTENT_THIRD_SITE_TAG_KEY", 0);
		initViews();
	}
	
	public void initViews()
	{
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read from the editor at click time, so the user's edits replace the
				// intent text, and surrounding whitespace is trimmed.
				final String content = shareEdit.getText().toString().trim();
				
				boolean shareToSina = false;
				boolean shareToTencent = false;
				
				// Exactly one target flag is set from the tag; with tag 0 both flags stay false.
				if(thirdSiteTag == 2)
				{
					shareToSina = true;
				}
				else if(thirdSiteTag == 1)
				{
					shareToTencent = true;
				}
				
			    new ImageUploadTask(ShareUserStatusByWeiboActivity.this, content, picPath, shareToSina, shareToTencent, false, new ImageUploadTask.Callback() {
					
					@Override
					public void onResult(boolean success, String errorCode) {
						// On success the screen closes; on failure it stays open so the typed text
						// is kept for a retry.
						if(success == true)
						{
							finish();
							UiUtils.showToast("分享成功", 10);
						}
						else
						{
							// An expired-authorization code marks that site invalid on the cached
							// user, clears stored weibo authorization and starts reauthorization
							// through showAuthDialog. Any other code only shows a retry toast.
							if(errorCode.equals("ERROR_USER_WEIBO_VALID_SINA_WEIBO"))
							{
								userInfo.setSina_weibo_valid("0");
								UserSession.clearWeiboAuth(ShareUserStatusByWeiboActivity.this);
								UiUtils.showToast("新浪微博授权过期,请重新授权", 10);
								showAuthDialog();
							}
							else if(errorCode.equals("ERROR_USER_WEIBO_VALID_TENCENT_WEIBO"))
							{
								userInfo.setTencent_weibo_valid("0");
								UserSession.clearWeiboAuth(ShareUserStatusByWeiboActivity.this);
								UiUtils.showToast("腾讯微博授权过期,请重新授权", 10);
								showAuthDialog();
							}
							else
							{
								UiUtils.showToast("分享失败,请重试", 10);
							}
						}
					}
				}).execute();
				
			}
		});
		
		leftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("分享");
		shareEdit = (EditText)findViewById(R.id.share_edit);
		shareEdit.setText(shareContent);
		// Places the cursor after the prefilled text so typing appends to it.
		shareEdit.setSelection(shareContent.length());
		shareImage = (ImageView)findViewById(R.id.share_img);
		if(thirdSiteTag == 2)
		{
			leftText.setText("分享到新浪微博");
		}
		else if(thirdSiteTag == 1)
		{
			leftText.setText("分享到腾讯微博");
		}
		
		loadPreviewImage();
	}
	
	public void loadPreviewImage()
	{
		// Nothing is shown when no path was given or the file cannot be decoded; the image view
		// then keeps its layout height.
		if(picPath != null && picPath.equals("") == false)
		{
			// 按100dp比例缩放预览高度
			Bitmap bitmap = BitmapFactory.decodeFile(picPath);
			if(bitmap == null)
			{
				return;
			}
		    int width = bitmap.getWidth();
		    int height = bitmap.getHeight();
		    
		    int y_px = UiUtils.dp2px(ShareUserStatusByWeiboActivity.this, 100);
		    // The height keeps the picture's aspect ratio against a 100dp reference. A 400x300
		    // picture with 100dp = 200px gives (200*300)/400 = 150px, and integer division
		    // truncates any fraction.
		    height = (y_px*height)/width;
		    ViewGroup.LayoutParams lp;
		    lp = shareImage.getLayoutParams();
		    lp.height = height;
		    shareImage.setLayoutParams(lp);
			shareImage.setImageBitmap(bitmap);
		}
		
	}
	
	public void showAuthDialog()
	{
		// The dialog is kept in a field because onActivityResult must reach its ssoHandler when
		// the authorization flow returns. Both branches retry the share by clicking the right
		// button once the dialog reports a selection. Tag 0 creates no dialog.
		if(thirdSiteTag == 2)
		{
			shareDialog = new ShareDialog(ShareUserStatusByWeiboActivity.this, new ShareDialog.Callback() {
				@Override
				public void onSelected(ArrayList<OrganizationInfoContent> shareMicroBlogs) {
					rightBtn.performClick();
				}
			}, false);
			
			shareDialog.authSinaWeibo();
		}
		else if(thirdSiteTag == 1)
		{
			shareDialog = new ShareDialog(ShareUserStatusByWeiboActivity.this, new ShareDialog.Callback() {
				@Override
				public void onSelected(ArrayList<OrganizationInfoContent> shareMicroBlogs) {
					rightBtn.performClick();
				}
			}, false);
			
			shareDialog.authTencentWeibo();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDataUpdate(Object data) {
		
	}
	
	@Override
	public void onNetworkChanged(boolean connected) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a dialog that has an ssoHandler receives this result; otherwise the result is
		// ignored.
		if (shareDialog != null && shareDialog.ssoHandler != null) {  
            shareDialog.ssoHandler.handleActivityResult(requestCode, resultCode, data);
        } 
	}
	
}
