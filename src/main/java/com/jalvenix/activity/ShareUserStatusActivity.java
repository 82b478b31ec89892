/*
 * Renders a status card from intent extras (status text, picture path, work minutes, task count,
 * rest flag) and offers share and save actions on it. Targets 0 to 2 need an uploaded image URL:
 * the first tap captures rootLayout, uploads it, stores the URL and calls share again. Targets 3
 * and 4 first bind the account through a ShareDialog when needed, then open the weibo share screen
 * with the saved image. shareBitmap caches one capture of the card for every later share or save.
 * onActivityResult forwards results to the dialog's authHandler.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.ImageUploadTask;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.WeChatShareHelper;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ShareDialog;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShareUserStatusActivity extends GroupsBaseActivity {

	/**
	 * Platform codes handed to share(), which compares against the literals 0 to 4 matching these
	 * values; shareToPlatform maps them on to its own share types.
	 */
	private static final int SHARE_QUAN = 0;
	private static final int SHARE_WEIXIN = 1;
	private static final int SHARE_QQ = 2;
	private static final int SHARE_SINA = 3;
	private static final int SHARE_TENCENT = 4;
	
	private LinearLayout backButton;
	private TextView titleView;
	private LinearLayout rootLayout;
	private CircleAvatar avatarView;
	private ImageView statusImage;
	private TextView contentText;
	private LinearLayout quanLayout;
	private LinearLayout weixinLayout;
	private LinearLayout qqLayout;
	private LinearLayout sinaLayout;
	private LinearLayout tencentLayout;
	private LinearLayout saveLayout;
	private TextView tuiguangHint;
	/**
	 * Lazily captured picture of rootLayout, reused until recycled, so later changes to the screen
	 * do not reach shares or saves.
	 */
	private Bitmap shareBitmap = null;
	private String picPath = "";
	private String statusContent = "";
	private String workTime = "";
	private String jobCount = "";
	/**
	 * Stays empty until the first successful upload; afterwards every share to targets 0 to 2
	 * reuses it without uploading again.
	 */
	private String uploadedImageUrl = "";
	private ShareDialog shareDialog = null;
	private boolean isRest = false;
	/**
	 * Written by saveToAlbum and read immediately afterwards by the save button's listener.
	 */
	private boolean albumSaved = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_user_status);
		statusContent = getIntent().getStringExtra("INTENT_SHARE_STATE_CONTENT_KEY");
		picPath = getIntent().getStringExtra("INTENT_SHARE_STATE_PIC_KEY");
		workTime = getIntent().getStringExtra("INTENT_WORK_TIME_KEY");
		isRest = getIntent().getBooleanExtra("INTENT_SHARE_REST_KEY", false);
		// An empty value becomes "0" so the card and share text always show a number.
		if (workTime.equals("")) {
			workTime = "0";
		}
		jobCount = getIntent().getStringExtra("INTENT_JOB_COUNT_KEY");
		if (jobCount.equals("")) {
			jobCount = "0";
		}
		initViews();
	}
	
	public void initViews()
	{
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareUserStatusActivity.this.finish();
			}
		});
		titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleView.setText("晒状态,得奖励");
		rootLayout = (LinearLayout) findViewById(R.id.status_share_root);
		avatarView = (CircleAvatar) findViewById(R.id.status_avatar);
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView, ImageOptions.getDefault(), imageLoadingListener);
		
		statusImage = (ImageView) findViewById(R.id.status_img);
		loadStatusPicture();
		contentText = (TextView) findViewById(R.id.status_content);
		
        //自定义字体
        Typeface cusFont = Typeface.createFromAsset(getAssets(), "wwt.ttf" );
        contentText.setTypeface(cusFont);
		
		// Null or empty content leaves the text blank instead of showing empty quotes.
		if (statusContent != null && !statusContent.equals("")) {
			contentText.setText("\""+statusContent+"\"");
		} else {
			contentText.setText("");
		}
		TextView status_hint = (TextView)findViewById(R.id.status_hint);
		status_hint.setText(getShareTitle());
        status_hint.setTypeface(cusFont);
        
        tuiguangHint = (TextView) findViewById(R.id.status_share_tuiguang_hint);
        String hint_txt = "通过你的推荐注册的用户充值后，你将获得现金返还，最少90元，最高6750元，累积上不封顶。";
        
        // The span covers only the appended "详情": it runs from hint_txt.length() to the end, so
        // for a hint of N characters it spans N to N+2.
        SpannableString text = new SpannableString(hint_txt
				+ "详情");
		text.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

				// An empty referral link opens the rules page; any link opens the link page.
				if(currentUser.getTuiguang_link().equals("")){
					ActivityNavigator.openReferralRules(ShareUserStatusActivity.this);
					
				}else{
					ActivityNavigator.openReferralLink(ShareUserStatusActivity.this);
				}
			}
		}, hint_txt.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tuiguangHint.setText(text);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		tuiguangHint.setMovementMethod(LinkMovementMethod.getInstance());
		
		quanLayout = (LinearLayout) findViewById(R.id.status_share_quan);
		quanLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share(SHARE_QUAN);
			}
		});
		weixinLayout = (LinearLayout) findViewById(R.id.status_share_weixin);
		weixinLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share(SHARE_WEIXIN);
			}
		});
		qqLayout = (LinearLayout) findViewById(R.id.status_share_qq);
		qqLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				share(SHARE_QQ);
			}
		});
		sinaLayout = (LinearLayout) findViewById(R.id.status_share_sina);
		sinaLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				share(SHARE_SINA);
			}
		});
		tencentLayout = (LinearLayout) findViewById(R.id.status_share_tencent);
		tencentLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				share(SHARE_TENCENT);
			}
		});
		saveLayout = (LinearLayout)findViewById(R.id.status_share_save);
		// Integer division of the converted 328 dp width into five gaps; if the conversion returns
		// 656 px, each icon after the first gets a 131 px left margin.
		int iconSpace = UiUtils.dipToPx((Context) this, 328) / 5;
		setLeftMargin(weixinLayout, iconSpace);
		setLeftMargin(qqLayout, iconSpace);
		setLeftMargin(sinaLayout, iconSpace);
		setLeftMargin(tencentLayout, iconSpace);
		setLeftMargin(saveLayout, iconSpace);
		saveLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// saveToAlbum runs synchronously, so albumSaved already reflects this save when
				// checked.
				saveToAlbum();
				if (albumSaved) {
					UiUtils.showToast("保存相册成功", 10);
				} else {
					UiUtils.showToast("保存相册失败", 10);
				}
			}
		});
	}
	
	/**
	 * 设置左边距
	 */
	public void setLeftMargin(LinearLayout view, int leftMargin)
	{
		// Assumes the view sits inside a LinearLayout; any other parent's params would fail this
		// cast.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = leftMargin;
		view.setLayoutParams(params);
	}
	
	public void share(final int platform)
	{
		if (platform == 0 || platform == 1 || platform == 2) {
			// The callback stores the URL and re-enters share with the same platform, which then
			// takes the else branch; on failure nothing happens and the next tap retries the
			// upload.
			if (uploadedImageUrl.equals("")) {
				// saveShareImage captures the card and writes the temp JPEG before the task is
				// created.
				new ImageUploadTask(ShareUserStatusActivity.this,"",
						saveShareImage(),false,false,true,new ImageUploadTask.UploadCallback() {
					@Override
					public void onUploadComplete(boolean result, String imageUrl) {
						if (result) {
							uploadedImageUrl = imageUrl;
							share(platform);
						}
					}
				}).execute();
			}else {

				// The two WeChat targets make the same call and differ only in the final boolean
				// flag.
				if (platform == 0) {
					WeChatShareHelper task = new WeChatShareHelper(
							ShareUserStatusActivity.this);

					task.shareBitmapWebpage(createShareBitmap(), getShareText(), getShareTitle(),uploadedImageUrl, true);
				} else if (platform == 1) {
					WeChatShareHelper task = new WeChatShareHelper(
							ShareUserStatusActivity.this);

					task.shareBitmapWebpage(createShareBitmap(), getShareText(), getShareTitle(),uploadedImageUrl, false);
				} else if (platform == 2) {

					QqShareHelper task = new QqShareHelper(
							ShareUserStatusActivity.this);
					task.shareBitmapWebPage(createShareBitmap(), getShareText(), getShareTitle(),uploadedImageUrl);
				}
			}
		} else if (platform == 3) {
			// A value of "1" means the account is already bound; otherwise the dialog binds it
			// first and its callback shares, ignoring the result list.
			if (currentUser.getSina_weibo_valid().equals("1")) {
				shareToPlatform(platform);
			} else {
				shareDialog = new ShareDialog(ShareUserStatusActivity.this,
						new ShareDialog.Callback() {

							@Override
							public void onComplete(
									ArrayList<OrganizationInfoContent> result) {
								shareToPlatform(platform);
							}
						}, false);
				shareDialog.bindSinaWeibo();
			}
		} else if (platform == 4) {
			if (currentUser.getTencent_weibo_valid().equals("1")) {
				shareToPlatform(platform);
			} else {
				shareDialog = new ShareDialog(ShareUserStatusActivity.this,
						new ShareDialog.Callback() {

							@Override
							public void onComplete(
									ArrayList<OrganizationInfoContent> result) {
								shareToPlatform(platform);
							}
						}, false);
				shareDialog.bindTencentWeibo();
			}
		}
	}
	
	/**
	 * Maps platform 3 to share type 2 and 4 to type 1; any other value gives 0.
	 */
	public void shareToPlatform(int platform)
	{
		int shareType = 0;
		if (platform == 3) {
			shareType = 2;
		} else if (platform == 4) {
			shareType = 1;
		}
		// Shares the text plus the saved image's file path, not the uploaded URL.
		ActivityNavigator.openWeiboShare((Activity)ShareUserStatusActivity.this, getShareText(), saveShareImage(), shareType);
	}
	
	public String getShareText()
	{
		// Rest mode reports the task count, e.g. jobCount "3" gives "我完成了3件任务。"; otherwise the
		// quoted status or an empty string.
		if (isRest) {
			return "我完成了" + jobCount + "件任务。";
		} else {
			if (statusContent != null && !statusContent.equals("")) {
				return "\""+statusContent+"\"";
			} else {
				return "";
			}
		}
	}
	
	public String getShareTitle()
	{
		if (isRest) {
			return "今天我休息";
		} else {
			return "时间都去哪儿了?";
		}
	}
	
	public String getWorkTimeText()
	{
		// Minutes are parsed with a default of 0; for example 90 gives "1.5", while 0, negatives
		// or unparsable input give "0".
		int minutes = UiUtils.parseInt(workTime, 0);
		if (minutes > 0) {
			// Keeps any positive value from showing as "0.0": 2 minutes would otherwise format
			// 0.033 hours as "0.0".
			if (minutes <= 6) {
				return "0.1";
			} else {
				DecimalFormat fnum = new DecimalFormat("0.0");
				return fnum.format((float)minutes / 60.0f); 
			}
		} else {
			return "0";
		}
	}
	
	@Override
	public void onDataUpdate(Object obj) {

	}

	@Override
	public void onRefresh(boolean success) {

	}
	
	public void loadStatusPicture()
	{
		// A null or empty path skips loading, and an undecodable file leaves the image view
		// untouched.
		if (picPath != null && !picPath.equals("")) {
			Bitmap bitmap = BitmapFactory.decodeFile(picPath);
			if (bitmap == null) {
				return;
			}
			int bitmapWidth = bitmap.getWidth();
			// Scales the height so the picture keeps its aspect ratio at the target width;
			// multiplying before dividing keeps integer precision, e.g. 1000x500 at width 78 gives
			// 500*78/1000 = 39.
			int height = bitmap.getHeight() * (UiUtils.dipToPx((Context)ShareUserStatusActivity.this, 60) -2*21) / bitmapWidth;
			ViewGroup.LayoutParams params = statusImage.getLayoutParams();
			params.height = height;
			statusImage.setLayoutParams(params);
			statusImage.setImageBitmap(bitmap);
		}
	}
	
	 public Bitmap createShareBitmap()
	 {
		 // The decoded background is copied onto a fresh bitmap and the work-time text is centred
		 // on top.
		 Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_weixin_bg);
		 String workTxt = getWorkTimeText();
		 
		 int w = bitmap.getWidth();
		 int h = bitmap.getHeight();
		 
		 // create a bitmap for the result
		 Bitmap bmpWithBorder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		 // create a canvas to draw with
		 Canvas canvas = new Canvas(bmpWithBorder);
		 // draw src into
		 canvas.drawBitmap(bitmap, 0, 0, null);
		 
		 TextPaint textPaint = new TextPaint();
		 textPaint.setAntiAlias(true);
		 textPaint.setFilterBitmap(true);
		 textPaint.setColor(Color.BLACK);
		 textPaint.setStrokeWidth(3);
		 // Text size is a fixed 60 px regardless of the background's size.
		 textPaint.setTextSize(60);
		 float width =  measureTextWidth(textPaint, workTxt);
		 float height = getTextHeight(textPaint);
		 // x = (w - width) / 2 centres horizontally, e.g. w 300 and width 100 give 100; the
		 // baseline offset moves the text box's top to (h - height) / 2.
		 canvas.drawText(workTxt, (w - width) / 2.0f, (h - height) / 2.0f + getTextBaseline(textPaint), textPaint);
		 
		 return bmpWithBorder;
	 }
	
	 public float measureTextWidth(Paint paint, String str){
	        float width =  paint.measureText(str);
	        return width;
	    }

	    public float getTextHeight(Paint paint)
	    {
	        Paint.FontMetrics fm = paint.getFontMetrics();
	        // Ascent is negative, so this adds both extents to get the full line height.
	        return fm.descent - fm.ascent;
	    }
	    
	    public float getTextBaseline(Paint paint)
	    {
	    	Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	        // Distance from the line's top to its baseline, positive because ascent is negative.
	        return fontMetrics. leading -fontMetrics. ascent;
	    }
	
	public Bitmap getShareBitmap()
	{
		// Shares its cache with saveShareImage, so saving and sharing use the same capture.
		if (shareBitmap == null || shareBitmap.isRecycled()){
			shareBitmap = UiUtils.captureView(rootLayout, 0xffeeeeee);
		}
		
		return shareBitmap;
	}
	
	public String saveShareImage()
	{
		if (shareBitmap == null || shareBitmap.isRecycled()) {
			shareBitmap = UiUtils.captureView(rootLayout, 0xffeeeeee);
		}
		// Overwrites the same temp file name on every call.
		String imagePath = UiUtils.getTempFilePath("tmpUpload.jpg");
		UiUtils.saveBitmap(imagePath, shareBitmap);
		return imagePath;
	}
	
	public void saveToAlbum()
	{
		Bitmap bitmapsave = getShareBitmap();
		
		// mkdir creates only this last folder level, so DCIM itself must already exist.
		String path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM)+"/Tuishiben/";
		String filename = path + System.currentTimeMillis() + ".jpg";
		
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
		UiUtils.saveBitmap(filename, bitmapsave);
		File savedFile = new File(filename);
		// Success is judged from the written file existing with a non-zero size.
		albumSaved = savedFile.exists() && savedFile.length() > 0;
		
		// The media scan broadcast makes the gallery index the new file.
		scanMediaFile(this, filename);
	}
	
	public void scanMediaFile(Activity activity, String path)
	{
		Uri scannerUri = Uri.fromFile(new File(path));
		Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scannerUri);
	    activity.sendBroadcast(scannerIntent);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the auth handler only while a dialog exists, so a binding flow it started
		// can complete.
		if(shareDialog != null && shareDialog.authHandler != null)
		    shareDialog.authHandler.onActivityResult(requestCode, resultCode, data);

	}

}
