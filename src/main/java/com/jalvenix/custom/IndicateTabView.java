/*
 * Draws a row of equal-width text tabs with a coloured slider bar and a one-pixel line along the
 * bottom, all as children of one RelativeLayout. addTabs creates the tabs, onLayout sizes and
 * places them once the view width is known, and selectTab or selectTabInstant select one by title
 * and move the slider through animateSlider. Layout and selection share tabWidth, curSelectTab and
 * laidOut. A selection made before the first layout only records curSelectTab, and the first
 * layout pass then places the slider from it. Set the slider mode and the text size before calling
 * addTabs, because each tab reads them when it is created.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class IndicateTabView extends RelativeLayout {
    /**
     * Text size in dip. It is read only when addTabs builds a title.
     */
    private int textSize = 16;
    private Context context;
    /**
     * One holder per tab. The list index is the tab position that every index-based method uses.
     */
    private ArrayList<TabHolder> tabs = new ArrayList<TabHolder>();
    private OnTabChangedListener tabListener = null;
    private LinearLayout indicatorSlider = null;
    private LinearLayout bottomLine = null;
    /**
     * When true, the slider sits at the top at full tab width. When false, it sits at the bottom,
     * inset 25 px on each side.
     */
    private boolean sliderMarginTop = false;
    /**
     * Width of each tab, set in onLayout as the view width divided by the tab count. It is 0 until
     * then.
     */
    int tabWidth;
    /**
     * Index of the selected tab, or -1 before any selection.
     */
    public int curSelectTab = -1;
    private int viewWidth, viewHeight;
    /**
     * Becomes true after the first layout pass that had tabs. Until then, animateSlider does
     * nothing.
     */
    private boolean laidOut = false;

    /**
     * The selected title turns blue in top-slider mode and dark grey otherwise, and every other
     * title turns light grey. An index outside the range leaves all titles light grey.
     */
    public void setTitleColorIndex(int index){
    	for(int i = 0;i < tabs.size();i++){
			if(index == i){
				if(sliderMarginTop){
					tabs.get(i).title.setTextColor(0xff4385f5);
				} else {
					tabs.get(i).title.setTextColor(0xff333333);
				}
			} else {
				tabs.get(i).title.setTextColor(0xff999999);
			}
		}
    }
    /**
     * Works like setTitleColorIndex with caller colours, except that in top-slider mode the
     * selected title stays blue and selectColor is not used.
     */
    public void setTabColors(int index,int selectColor,int noselectColor){
    	for(int i = 0;i < tabs.size();i++){
			if(index == i){
				if(sliderMarginTop){
					tabs.get(i).title.setTextColor(0xff4385f5);
				} else {
					tabs.get(i).title.setTextColor(selectColor);
				}
			} else {
				tabs.get(i).title.setTextColor(noselectColor);
			}
		}
    }
    /**
     * Passing true hides both the slider and the bottom line. Passing false shows them.
     */
    public void setSliderVisiable(boolean status){
    	if(status){
    		indicatorSlider.setVisibility(View.GONE);
    		bottomLine.setVisibility(View.GONE);
    	} else {
    		indicatorSlider.setVisibility(View.VISIBLE);
    		bottomLine.setVisibility(View.VISIBLE);
    	}
    	
    }
    /**
     * 设置下边的滑块在上面还是下面
     * @param isMarginTop
     */
    public void setIndicateSliderIsMarginTop(boolean isMarginTop){
    	this.sliderMarginTop = isMarginTop;
    }
    /**
     * 设置一下字体的大小
     * @param fontSize
     */
    public void setIndicateTextSize(int fontSize){
    	textSize = fontSize;
    }
    /**
     * Recomputes tab and slider geometry only when the bounds changed and at least one tab exists.
     * Example: a width of 720 with 3 tabs gives tabWidth 240. In bottom mode the slider is then
     * 190 px wide and, for tab 1, starts at 240 + 25 = 265, centred under the tab.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            viewWidth = r - l;
            viewHeight = b - t;

            if (tabs.size() == 0) {
                return;
            }

            tabWidth = viewWidth / tabs.size();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorSlider.getLayoutParams();
            if(sliderMarginTop){
            	params.width = tabWidth;
            } else {
            	params.width = tabWidth - 50;
            }
            
            // The bar is 3 dip tall. In bottom mode, the top margin pushes it down into the last 3
            // dip of the view.
            params.height = UiUtils.dip2px(3);
            System.out.println(params.height);
            if(!sliderMarginTop){
            	params.topMargin = viewHeight - params.height;
            }
            
            // Only the first pass places the slider from curSelectTab. Later passes keep the
            // margin that animateSlider set.
            if (!laidOut) {
                // Ensure the slider is correctly positioned
            	if(!sliderMarginTop){
            		params.leftMargin = curSelectTab * tabWidth + 25;
            	} else{
            		params.leftMargin = curSelectTab * params.width ;
            	}
                
            }
            indicatorSlider.setLayoutParams(params);

            // Now resize the children
            for (int i = 0; i < tabs.size(); i++) {
                params = (RelativeLayout.LayoutParams) tabs.get(i).container.getLayoutParams();
                params.width = tabWidth;
                params.height = viewHeight - UiUtils.dip2px(3);
                params.leftMargin = tabWidth * i;
                tabs.get(i).container.setLayoutParams(params);
            }

            laidOut = true;
        }
    }

    //========================================================
    // Class ctor and initialization stuff
    //========================================================
    public IndicateTabView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initView(ctx);
    }

    public IndicateTabView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initView(ctx);
    }

    public IndicateTabView(Context ctx) {
        super(ctx);
        initView(ctx);
    }

    /**
     * The slider is added without layout params, so it gets RelativeLayout defaults that onLayout
     * later casts and resizes. Tabs added afterwards are drawn above both bars.
     */
    private void initView(Context ctx) {
        context = ctx;
        this.setBackgroundColor(0xfff9f9f9);
        // Create the selection slider
        indicatorSlider = new LinearLayout(context);
        indicatorSlider.setBackgroundColor(0xff4385f5);
        addView(indicatorSlider);
        
        bottomLine = new LinearLayout(context);
        bottomLine.setBackgroundColor(0xffb2b2b2);
        // Full width, 1 px tall, pinned to the bottom edge.
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layout.addRule(ALIGN_PARENT_BOTTOM);
        bottomLine.setLayoutParams(layout);
        addView(bottomLine);
    }
    public void setBackgroudColor(int color){
    	this.setBackgroundColor(color);
    }
    /**
     * Appends one tab per string, in list order, after any existing tabs.
     */
    public void addTabs(ArrayList<String> tabList) {
        for (int i = 0; i < tabList.size(); i++) {
            // The layout to hold the tab item
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);

            TabHolder holder = new TabHolder();
            holder.container = layout;

            // The tab string title
            TextView title = new TextView(context);
            title.setTextColor(0xff333333);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            title.setGravity(Gravity.CENTER);
            title.setText(tabList.get(i));
            // The tag keeps the original string, so clicks still report it after setTabTitle
            // changes the shown text.
            title.setTag(tabList.get(i));
            // A click only notifies the listener. The selection changes only if the listener calls
            // selectTab or selectTabInstant.
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tab = (String)v.getTag();
                    if (tabListener != null) {
                        tabListener.onTabChanged(tab);
                    }
                }
            });
            title.setLineSpacing(UiUtils.dip2px(3), 1.0f);
            holder.title = title;

            // In top-slider mode the title gets a 3 dip top margin, which leaves room for the bar
            // above it.
            if(sliderMarginTop){
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	params.setMargins(0, UiUtils.dip2px(3), 0, 0);
                layout.addView(title, params);
            } else {
            	 layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
           
            // The badge is a 20 dip square placed 4 dip to the right of the title.
            LinearLayout.LayoutParams para  = new LinearLayout.LayoutParams(UiUtils.dip2px(20), UiUtils.dip2px(20));
            para.leftMargin = UiUtils.dip2px(4);

            // The badge view
            TextView badge = new TextView(context);
            badge.setTextColor(0x0fffffff);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            badge.setGravity(Gravity.CENTER);
            badge.setText("99");
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundResource(R.drawable.check_in_late_button);
            // Badges start hidden. setTabBadge shows them.
            badge.setVisibility(View.GONE);
            holder.badge = badge;
            layout.addView(badge, para);
            tabs.add(holder);

            addView(layout);
        }

        // Trigger a layout pass
        requestLayout();
    }

    /**
     * Picks the first tab whose current title contains str, or tab 0 when none does, and slides to
     * it over 300 ms. curSelectTab is updated even if layout has not happened yet.
     */
    public void selectTab(String str) {
        int selectTab = 0;

        for (int i = 0;i < tabs.size();i++) {
            if (tabs.get(i).title.getText().toString().contains(str)) {
                selectTab = i;
                break;
            }
        }

        animateSlider(curSelectTab,selectTab,true);
        curSelectTab = selectTab;
    }
    
    /**
     * 切换tab
     * @param str
     */
    public void selectTabInstant(String str) {
        // Matches tabs the same way as selectTab, but the slider jumps there with a zero-length
        // animation.
        int selectTab = 0;

        for (int i = 0;i < tabs.size();i++) {
            if (tabs.get(i).title.getText().toString().contains(str)) {
                selectTab = i;
                break;
            }
        }

        animateSlider(curSelectTab,selectTab,false);
        curSelectTab = selectTab;
    }
    public void setOnTabChangedListener(OnTabChangedListener l) {
        tabListener = l;
    }

    /**
     * Sets the slider's final left margin, then plays a TranslateAnimation from -slideAmount to 0
     * so the slider appears to start at the old tab. Example: with tabWidth 240, moving from tab 0
     * to tab 2 gives slideAmount 480, so the slider starts 480 px left of its new spot. An old
     * selection of -1 is treated as tab 0.
     */
    private void animateSlider(int oldSelection,int newSelection,boolean smooth) {
        if (!laidOut) {
            return;
        }
        
        if (oldSelection == -1) {
            animateSlider(0,newSelection,smooth);   
        } else {
            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) indicatorSlider.getLayoutParams();
            if(sliderMarginTop){
            	newParams.leftMargin = tabWidth * newSelection;
            } else {
            	newParams.leftMargin = tabWidth * newSelection + 25;
            }
            int slideAmount = (newSelection - oldSelection) * tabWidth;
            indicatorSlider.setLayoutParams(newParams);

            TranslateAnimation anim = new TranslateAnimation(-slideAmount,0,0,0);
            if(smooth){
            	anim.setDuration(300);
            } else{
            	anim.setDuration(0);
            }
            
            indicatorSlider.startAnimation(anim);
        }
    }

    public int getCurSelectTab() {
        return curSelectTab;
    }

    public String getCurSelectTabString() {
        // Returns the shown title. After setTabTitle, this can differ from the string reported to
        // the listener.
        return curSelectTab == -1 ? "" : tabs.get(curSelectTab).title.getText().toString();
    }

    /**
     * Positions at or past the tab count are ignored.
     */
    public void setTabTitle(int pos,String title) {
        if (pos < tabs.size()) {
            tabs.get(pos).title.setText(title);
        }
    }
    
    public void setTabTitle(int pos,Spanned title) {
        if (pos < tabs.size()) {
            tabs.get(pos).title.setText(title);
        }
    }

    /**
     * Counts above 99 show "99". Zero or negative counts hide the badge.
     */
    public void setTabBadge(int pos, int number) {
        if (pos < tabs.size()) {
            if (number > 0) {
                tabs.get(pos).badge.setVisibility(View.VISIBLE);
                if (number > 99) {
                    tabs.get(pos).badge.setText("99");
                } else {
                    tabs.get(pos).badge.setText("" + number);
                }
            } else {
                tabs.get(pos).badge.setVisibility(View.GONE);
            }
        }
    }

    public interface OnTabChangedListener {
        void onTabChanged(String tab);
    }

    /**
     * Groups the views of one tab. container is the view that onLayout sizes and places.
     */
    public class TabHolder {
        public LinearLayout container;
        public TextView title;
        public TextView badge;
    }
}
