/*
 * Shows a work-hours application read-only in three cells of equal width: duration in hours, start
 * and end. init must run before onCreateView. onCreateView wires the cells, fills them from the
 * wrapper's item and then tells the activity to show its content.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.gardatra.groups.R;

public class ApplicationWorkFragment extends AbstractAppraiseFragment{

    private ApplicationDetailActivity activity
    = null;
    private ApplicationContent.ApplicationWrapper wrapper
    = null;
    private LayoutInflater inflater
    = null;
    private int position = 0;
    
    private ApplicationSettingItemView durationView;
    private ApplicationSettingItemView startDateView;
    private ApplicationSettingItemView endDateView;


    @Override
    public void init(Activity act, Object data,int pos)
    {
        activity = (ApplicationDetailActivity) act;
        wrapper = (ApplicationContent.ApplicationWrapper) data;
        position = pos;
    }

    @Override
    public void onVisible(boolean visible)
    {
        
    }

    @Override
    public View onCreateView(LayoutInflater infla, ViewGroup container,
            Bundle savedInstanceState)
    {
        inflater = infla;
        
        View view = inflater.inflate(R.layout.page_detail_application_work, container, false);
        
        initViews(view);        
        bindContent();
        activity.showContent();                
        return view;
    }
    
    private void initViews(View view)
    {
        // Each cell runs setupItem, then finishSetup. The duration cell is also set to a single
        // line before finishSetup and gets its width after it, while the two date cells get their
        // width before.
        durationView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
        durationView.setupItem(0, "时长(小时)", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        durationView.setSingleLine(true);
        durationView.finishSetup();
        setThirdWidth(durationView);
        
        startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
        startDateView.setupItem(0, "开始", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        setThirdWidth(startDateView);
        startDateView.finishSetup();
        
        endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
        endDateView.setupItem(0, "结束", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        setThirdWidth(endDateView);
        endDateView.finishSetup();
        
    }


    /**
     * wrapper.getItem() must be non-null. A missing or unparseable duration parses to the 0.0
     * default and shows as 0.0. Any other value, such as 7.5, becomes the string "7.5" and is
     * passed to formatDecimal with 1. Start and end go through formatDateTime, not the date-only
     * formatter.
     */
    private void bindContent()
    {
        Double duration = UiUtils.parseDouble(wrapper.getItem().getDuration(), 0.0);
        if(duration == 0)
        {
            durationView.setTextContent("0.0");
        }
        else
        {
            durationView.setTextContent(UiUtils.formatDecimal(duration+"",1));
        }

        startDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getStime()));
        endDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getEtime()));
    }
    
    /**
     * Sets the width to a third of UiUtils.getScreenWidth, so 1080 px gives 360 px and the three
     * cells fill one row. The view's parent must be a LinearLayout, or the cast throws.
     */
    private void setThirdWidth(View v)
    {
        LinearLayout.LayoutParams params
        = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.width
        = UiUtils.getScreenWidth(activity, 0) / 3;
        v.setLayoutParams(params);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only passes the result on to the base fragment.
        super.onActivityResult(requestCode, resultCode, data);                
    }
    
}
