/*
 * Shows a travel application read-only: start and return rows with a time and a place each, then
 * one inflated row per destination with its arrival time and name. init must run before
 * onCreateView. onCreateView keeps the inflater, wires the fixed rows, fills them from the
 * wrapper's item and then tells the activity to show its content. Every row's action listener is
 * empty and each destination's delete button is hidden.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.gardatra.groups.R;

public class ApplicationTravelFragment extends AbstractAppraiseFragment{

    private ApplicationDetailActivity activity
    = null;
    private ApplicationContent.ApplicationWrapper wrapper
    = null;
    private LayoutInflater inflater
    = null;
    private int position = 0;
    
    private ApplicationSettingItemView startTimeView;
    private ApplicationSettingItemView startLocView;
    private ApplicationSettingItemView endTimeView;
    private ApplicationSettingItemView endLocView;

    private LinearLayout placeRoot;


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
        
        View view = inflater.inflate(R.layout.page_detail_application_travel, container, false);
        
        initViews(view);        
        bindContent();
        activity.showContent();                
        return view;
    }
    
    private void initViews(View view)
    {
        // The start and return blocks reuse the ids setting_1, setting_2 and setting_2_root. Each
        // lookup is therefore made from its own block root, because searching from view would find
        // the first block's children both times.
        LinearLayout root = (LinearLayout) view.findViewById(R.id.setting_travel_start);
        startTimeView = (ApplicationSettingItemView) root.findViewById(R.id.setting_1);
        startTimeView.setupItem(0, "出发时间", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        setHalfWidth(startTimeView);
        startTimeView.finishSetup();
        
        startLocView = (ApplicationSettingItemView) root.findViewById(R.id.setting_2);
        startLocView.setupItem(0, "出发地点", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        startLocView.finishSetup();
        
        // The place cell is halved through its RelativeLayout wrapper, not the item view itself.
        // Time and place then share one row at half the screen width each.
        RelativeLayout rv = (RelativeLayout) root.findViewById(R.id.setting_2_root);
        setHalfWidth(rv);
        
        LinearLayout root2 = (LinearLayout) view.findViewById(R.id.setting_travel_end);
        endTimeView = (ApplicationSettingItemView) root2.findViewById(R.id.setting_1);
        endTimeView.setupItem(0, "返回时间", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        setHalfWidth(endTimeView);
        endTimeView.finishSetup();
        
        endLocView = (ApplicationSettingItemView) root2.findViewById(R.id.setting_2);
        endLocView.setupItem(0, "返回地点", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        endLocView.finishSetup();
        
        RelativeLayout rv2 = (RelativeLayout) root2.findViewById(R.id.setting_2_root);
        setHalfWidth(rv2);
        
        placeRoot = (LinearLayout) view.findViewById(R.id.setting_travel_place_root);
    }

    
    /**
     * Appends a destination row to placeRoot. The row is inflated without a parent, so addView
     * supplies full width and wrapped height. The row must be added before its label is built,
     * because the label number comes from placeRoot's child count.
     */
    private void addDestination(ApplicationContent.DestinationItem content)
    {
        View child_view = inflater.inflate(R.layout.listarray_application_travel, null);
        placeRoot.addView(child_view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        ApplicationSettingItemView v1 = (ApplicationSettingItemView) child_view.findViewById(R.id.setting_1);
        v1.setupItem(0, "抵达时间", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        this.setHalfWidth(v1);
        v1.finishSetup();
        // Arrival dates use the same formatDate call as the start and return times.
        v1.setTextContent(UiUtils.formatDate(content.getArrdate()));
        
        ApplicationSettingItemView v2 = (ApplicationSettingItemView) child_view.findViewById(R.id.setting_2);
        // the destination number is the row's position, the new row already counted
        v2.setupItem(0, "第" + UiUtils.toChineseNumber(placeRoot.getChildCount()) + "目的地", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        v2.finishSetup();
        v2.setTextContent(content.getName());
        
        RelativeLayout rv = (RelativeLayout) child_view.findViewById(R.id.setting_2_root);
        setHalfWidth(rv);
        
        LinearLayout delete_btn = (LinearLayout)child_view.findViewById(R.id.setting_2_delete);
        delete_btn.setVisibility(View.GONE);
        
    }
    
    /**
     * wrapper.getItem() must be non-null, since every line here reads from it. Destinations are
     * added in list order, so the first entry is numbered 1. A null list adds no rows.
     */
    private void bindContent()
    {
        startTimeView.setTextContent(UiUtils.formatDate(wrapper.getItem().getStime()));
        startLocView.setTextContent(wrapper.getItem().getStartloc());
        endTimeView.setTextContent(UiUtils.formatDate(wrapper.getItem().getEtime()));
        endLocView.setTextContent(wrapper.getItem().getBackloc());
        
        if(wrapper.getItem().getDsts() != null)
        {
            for(ApplicationContent.DestinationItem key : wrapper.getItem().getDsts())
            {
                addDestination(key);
            }
        }
    }
    
    /**
     * Sets the width to half of UiUtils.getScreenWidth, so 1080 px gives 540 px. The view's parent
     * must be a LinearLayout, or the cast of its layout params throws.
     */
    private void setHalfWidth(View v)
    {
        LinearLayout.LayoutParams params
        = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.width
        = UiUtils.getScreenWidth(activity, 0) / 2;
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
        // Only passes the result to the base fragment; this screen starts no activity for a result
        // itself.
        super.onActivityResult(requestCode, resultCode, data);                
    }
    
}
