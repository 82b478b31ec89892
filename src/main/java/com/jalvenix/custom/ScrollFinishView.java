/*
 * Layout that feeds every touch to a GestureDetector and turns its callbacks into three listener
 * calls: a horizontal drag becomes onSwipe, a single tap onSingleTap and a long press
 * onLongPress2. It always reports touches as handled, so views beneath it do not get them. Every
 * listener call is skipped while no listener is set.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ScrollFinishView extends RelativeLayout {
	
	private static final int MIN_SWIPE_DISTANCE = 60;
	
	public interface ScrollListener {
		void onSwipe();
		void onSingleTap();
		void onLongPress2();
	}
	
	private GestureDetector gestureDetector = null;
	private ScrollListener listener = null;
	
	public ScrollFinishView(Context context) {
		super(context);
		initGestures(context);
	}
	
	public ScrollFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures(context);
	}
	
	public void initGestures(Context context){
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null)
					listener.onSingleTap();
				return true;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				
				// Distance is measured from the down event in raw pixels. Once the drag passes 60
				// px sideways, onSwipe is called again on each further scroll callback of the same
				// gesture, so a listener may see several calls.
				float deltaX = Math.abs(e1.getX() - e2.getX());
				
				if(deltaX < MIN_SWIPE_DISTANCE){
					return true;
				}
				
				if (listener != null)
					listener.onSwipe();
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null)
					listener.onLongPress2();
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				
				return true;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	public void setListener(ScrollListener listener) {
		this.listener = listener;
	}
	
	public ScrollListener getListener() {
		return listener;
	}
}
