/*
 * A ViewPager whose swiping is switched by one flag, which defaults to true. The other overrides
 * only delegate to ViewPager.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InscrollableViewPager extends ViewPager {
    private boolean scrollEnabled = true;   
    public InscrollableViewPager(Context context) {  
        super(context);  
    }  
    public InscrollableViewPager(Context context, AttributeSet attrs) {  
        super(context,attrs);  
    }  
    public void setScroll(boolean s) {  
        scrollEnabled = s;  
    }  
    @Override 
    public void scrollTo(int x, int y) { 
        super.scrollTo(x, y); 
    } 
    /**
     * While scrollEnabled is true, both touch handlers return false, so the pager neither
     * intercepts nor consumes touches. When it is false, ViewPager handles touches as usual.
     * setCurrentItem still changes pages in either case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(scrollEnabled){
        	return false;
        } else {
        	return super.onTouchEvent(ev);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(scrollEnabled)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {  
        super.setCurrentItem(item, smoothScroll);  
    }  
    @Override 
    public void setCurrentItem(int item) {  
        super.setCurrentItem(item);
    }
}
