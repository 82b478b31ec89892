/*
 * Draws progress as a band of borderWidth thickness traced clockwise around the view's border,
 * starting at the middle of the top edge. setProgress clamps the value to 0 to 100 and
 * invalidates. onDraw converts the value to a length along the perimeter and fills the whole sides
 * already passed plus part of the current side. onSizeChanged supplies the width and height used,
 * so nothing visible is drawn before the first layout.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.jalvenix.base.UiUtils;

public class SquareProgressbar extends View {
	private float progress = 0;
	private int color = 0xff2bba2a;
	private int borderWidth = UiUtils.dipToPx(8);
	
	Paint paint = new Paint();
	private int viewWidth;
	private int viewHeight; 
	
	public SquareProgressbar(Context context) {
		super(context);
	}
	
	public SquareProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setColor(int color) {
		// Takes effect on the next redraw, because this setter does not invalidate.
		this.color = color;
	}
	
	public void startBlinking() {
		// Fades from fully opaque to transparent over one second and back, repeating until
		// stopBlinking clears it.
		AlphaAnimation animaiton = new AlphaAnimation(1, 0);
		
		animaiton.setRepeatMode(Animation.REVERSE);
		animaiton.setDuration(1000);
		animaiton.setRepeatCount(Animation.INFINITE);
		
		startAnimation(animaiton);
	}
	
	public void stopBlinking() {
		clearAnimation();
	}
	
	public void setProgress(float progress) {
		if (progress < 0)
			this.progress = 0;
		else if (progress > 100)
			this.progress = 100;
		else
			this.progress = progress;
		
		this.invalidate();
	}
	
	public float getProgress() {
		return this.progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect r;
		
		paint.setColor(color);
		canvas.drawColor(Color.TRANSPARENT);
		
		// Gives the length along the perimeter 2 * (width + height), rounded by adding 0.5.
		// Example: a 200 by 100 view at 50 gives 300 of 600, which falls in the bottom-edge branch
		// between 200 and 400. val becomes 100, and the bottom band runs from x = 100 to 200 after
		// the top-right half and the right side are filled. A progress of 0 gives 0, which matches
		// no branch, so nothing is drawn.
		int val = (int)((this.progress / 100) * (2 * (viewWidth + viewHeight)) + 0.5);
		if(val > 0 && val <= viewWidth / 2) {
			//从中间向右扫描
			r = new Rect(viewWidth / 2, 0, viewWidth / 2 + val, borderWidth);
			canvas.drawRect(r, paint);
		}else if(val > viewWidth / 2 && val <= viewWidth / 2 + viewHeight) {
			//从右边向下扫描
			val = val - viewWidth / 2;
			r = new Rect(viewWidth / 2, 0, viewWidth, borderWidth);
			canvas.drawRect(r, paint);
			// The right side grows downward from the top by the remaining length.
			r = new Rect(viewWidth - borderWidth, 0, viewWidth, val);
			canvas.drawRect(r, paint);
		}else if(val > viewWidth / 2 + viewHeight && val <= 1.5 * viewWidth + viewHeight) {
			//从下边向左扫描
			val = val - (viewWidth / 2 + viewHeight);
			
			r = new Rect(viewWidth / 2, 0, viewWidth, borderWidth);//上右
			canvas.drawRect(r, paint);
			
			r = new Rect(viewWidth - borderWidth, 0, viewWidth, viewHeight);//右
			canvas.drawRect(r, paint);
			
			r = new Rect(viewWidth - val, viewHeight - borderWidth, viewWidth, viewHeight);//下右
			canvas.drawRect(r, paint);			
		}else if(val > 1.5 * viewWidth + viewHeight && val <= 1.5 * viewWidth + 2 * viewHeight) {
			//从左边向上扫描
			val = (int)(val - (1.5 * viewWidth + viewHeight));
			
			r = new Rect(viewWidth / 2, 0, viewWidth, borderWidth);//上右
			canvas.drawRect(r, paint);
			
			r = new Rect(viewWidth - borderWidth, 0, viewWidth, viewHeight);//右
			canvas.drawRect(r, paint);
			
			r = new Rect(0, viewHeight - borderWidth, viewWidth, viewHeight);//下
			canvas.drawRect(r, paint);
			
			r = new Rect(0, viewHeight - val, borderWidth, viewHeight);//左下
			canvas.drawRect(r, paint);
		}else if(val > 1.5 * viewWidth + 2 * viewHeight && val <= 2 * viewWidth + 2 * viewHeight) {
			//从上边向中间扫描
			val = (int)(val - (1.5 * viewWidth + 2 * viewHeight));
			
			r = new Rect(viewWidth / 2, 0, viewWidth, borderWidth);//上右
			canvas.drawRect(r, paint);
			
			r = new Rect(viewWidth - borderWidth, 0, viewWidth, viewHeight);//右
			canvas.drawRect(r, paint);
			
			r = new Rect(0, viewHeight - borderWidth, viewWidth, viewHeight);//下
			canvas.drawRect(r, paint);
			
			r = new Rect(0, 0, borderWidth, viewHeight);//左
			canvas.drawRect(r, paint);
			
			r = new Rect(0, 0, val, borderWidth);//上左
			canvas.drawRect(r, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		
		this.invalidate();
	}
}
