/*
 * ViewPager whose own touch handling is turned off, so users cannot swipe between pages, while
 * child views still get touches. An optional TouchInterceptor sees every event first and can
 * swallow it.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoneScrollViewPager extends ViewPager {
	public NoneScrollViewPager(Context context, AttributeSet paramAttributeSet)
	{
		super(context, paramAttributeSet);
	}

	public NoneScrollViewPager(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Returning false here and in onInterceptTouchEvent keeps the pager from taking drags away
		// from its pages.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		return false;		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// When the interceptor returns true, the event is consumed and nothing below sees it;
		// otherwise normal dispatch runs.
		return touchInterceptor != null && touchInterceptor.intercept(e) ? true : super.dispatchTouchEvent(e);
	}
	
	private TouchInterceptor touchInterceptor;
	
	public void setTouchInterceptor(TouchInterceptor touchInterceptor) {
		this.touchInterceptor = touchInterceptor;
	}
	
	public TouchInterceptor getTouchInterceptor() {
		return touchInterceptor;
	}
	
	public interface TouchInterceptor {
		boolean intercept(MotionEvent e);
	}
}
