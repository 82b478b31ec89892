/*
 * Shows a bitmap in a full-screen dialog holding a ScanImageView, and can swap in the image loaded
 * from a URL. showImage picks a cached bitmap or falls back to the caller's bitmap while
 * ImageLoader fetches the URL into the view; both paths go through showBitmap, which sizes the
 * window, shows it and applies the chosen background colour shortly after. Tapping the image
 * clears the background and dismisses.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.UiUtils;
import com.jalvenix.custom.cropimage.ScanImageView;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

public class ImageDrawable extends Dialog 
{
	private Context context = null;	
	private long lastShowTime = 0L;
	
	private BitmapLoader bitmapLoader = new BitmapLoader();
	
	private int backgroundColor = 0x00000000;
	
	private ScanImageView scanImageView = null;
	private Window window=null;
	
	public ImageDrawable(Context context) 
	{
		super(context,R.style.scanImageDialog);
		this.context = context;
		
		setContentView(R.layout.dialog_groups_scan_image);

		
		scanImageView = (ScanImageView)getWindow().findViewById(R.id.groups_scan_imageview);
		
		scanImageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				scanImageView.setBackgroundColor(0x00000000);
				dismiss();
			}
		});
		
		//设置图片缩放视图尺寸
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)scanImageView.getLayoutParams();
		params.width = UiUtils.getScreenWidth(context, 0);
		// The cast means the dialog must be built with an Activity context; the view's height
		// leaves room for the status bar, while the window itself spans the full screen.
		params.height = UiUtils.getScreenHeight(context, 0) - UiUtils.getStatusBarHeight((Activity) context);
		scanImageView.setLayoutParams(params);
		
		window = ImageDrawable.this.getWindow();
	}
	
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}
	
	public void showBitmap(Bitmap bitmap)
	{
		scanImageView.setImage(bitmap, true);

		updateWindowLayout();

		setCanceledOnTouchOutside(true);
		show();
		
		// The colour from setBackgroundColor reaches the view only here, 100ms after show; a later
		// setBackgroundColor call has no effect until the next show.
		scanImageView.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				scanImageView.setBackgroundColor(backgroundColor);
			}
		}, 100);
	}

	public void showImage(Bitmap bitmap, final String url)
	{
		long currtTime = System.currentTimeMillis();
		
		// Drops calls while the dialog is open or within 700ms of the last accepted call: after
		// one accepted at 1000ms, a call at 1500ms is dropped and one at 1800ms goes through.
		// Dropped calls do not move lastShowTime.
		if (isShowing() || currtTime - lastShowTime < 700) return;
		
		lastShowTime = currtTime;
		
		Bitmap cacheBitmap = bitmapLoader.getCachedBitmap(url);
		
		if(cacheBitmap == null)
		{			
			// 该预览图加载起来需要一点点时间，为了减少用户等待时间，先显示为之前的图作为过渡画面
			this.showBitmap(bitmap);
			
			// 重新加载真实图
			ImageLoader.getInstance().displayImage(url, scanImageView, null, bitmapLoader);
		}else{
			// A cached copy of the URL's image is shown directly, with no reload.
			this.showBitmap(cacheBitmap);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void updateWindowLayout()
	{
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = Gravity.CENTER;
		// The window spans the whole screen whatever size the dialog theme would give it.
		attributes.width = UiUtils.getScreenWidth(context, 0);
		attributes.height = UiUtils.getScreenHeight(context, 0);
		window.setAttributes(attributes);
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		// The loader's finalize is run when the dialog leaves the window.
		bitmapLoader.finalize();
	}
}
