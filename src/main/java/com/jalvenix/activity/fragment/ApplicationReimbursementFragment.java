/*
 * Shows a reimbursement application read-only: a total amount row, then one inflated row per
 * expense item with its type, amount and usage. init must run before onCreateView, because
 * onCreateView uses the stored activity and wrapper. onCreateView keeps the inflater, wires the
 * fixed views, fills them from the wrapper and then tells the activity to show its content. Every
 * row's action listener is empty and each item's delete button is hidden.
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

public class ApplicationReimbursementFragment extends AbstractAppraiseFragment{

    private ApplicationDetailActivity activity
    = null;
    private ApplicationContent.ApplicationWrapper wrapper
    = null;
    private LayoutInflater inflater
    = null;
    private int position = 0;
    
    /**
     * Labels chosen by item subtype: subtype n uses index n-1, so the 8 entries cover subtypes 1
     * through 8.
     */
    private static final String[] EXPENSE_TYPES
        = new String[]{"差旅费","招待费","采购","市内交通","培训费","资料","其他","通讯费"};
    
    private ApplicationSettingItemView totalView;
    private LinearLayout itemRoot;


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
        
        View view = inflater.inflate(R.layout.page_detail_application_reimbursement, container, false);
        
        // initViews must come first, because bindContent writes into totalView and itemRoot and
        // addItem uses the inflater stored above.
        initViews(view);        
        bindContent();
        activity.showContent();                
        return view;
    }
    
    private void initViews(View view)
    {
        totalView = (ApplicationSettingItemView) view.findViewById(R.id.setting_total);
        
        totalView.setupItem(0, "合计金额", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        totalView.finishSetup();
        
        itemRoot = (LinearLayout) view.findViewById(R.id.setting_item_root);
    }

    
    /**
     * Appends one row to itemRoot for an expense item. The row is inflated without a parent, so
     * addView gives it full width and wrapped height. The type and amount cells are then set to
     * half the screen width, and each cell runs setupItem, then finishSetup, before its text is
     * set.
     */
    private void addItem(ApplicationContent.ItemsData content)
    {
        View child_view = inflater.inflate(R.layout.listarray_application_procurement, null);
        itemRoot.addView(child_view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        ApplicationSettingItemView v1 = (ApplicationSettingItemView) child_view.findViewById(R.id.setting_1);
        v1.setupItem(0, "类型", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        this.setHalfWidth(v1);
        v1.finishSetup();
        
        ApplicationSettingItemView v2 = (ApplicationSettingItemView) child_view.findViewById(R.id.setting_2);
        v2.setNumberDecima(2);
        v2.setupItem(0, "金额", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        this.setHalfWidth(v2);
        v2.finishSetup();
        
        ApplicationSettingItemView v3 = (ApplicationSettingItemView) child_view.findViewById(R.id.setting_3);
        v3.setupItem(0, "用途", new ApplicationSettingItemView.ItemActionListener(){

            @Override
            public void onAction()
            {
                
            }});
        v3.finishSetup();
        
        LinearLayout delete_btn = (LinearLayout)child_view.findViewById(R.id.setting_3_delete);
        delete_btn.setVisibility(View.GONE);
        
        // subtype numbering starts at 1
        int type = UiUtils.parseInt(content.getSubtype(),0);
        // A subtype of 3 shows EXPENSE_TYPES[2]. A subtype of 0 (also the parse default for bad
        // input) or 9 leaves the type cell empty.
        if(type >= 1 && type <= EXPENSE_TYPES.length)
        {
            v1.setTextContent(EXPENSE_TYPES[type-1]);
        }
        
        Double sum = UiUtils.parseDouble(content.getSum(),0.0);
        // A missing or unparseable amount parses to the 0.0 default and shows the fixed text 0.00.
        // Any other value is turned into its string form, so 12.5 becomes "12.5", and passed to
        // formatDecimal with 2.
        if(sum == 0)
        {
            v2.setTextContent("0.00");
        }
        else
        {
            v2.setTextContent(UiUtils.formatDecimal(sum+"", 2));
        }
        
        v3.setTextContent(content.getUsage());
        
    }
    
    /**
     * Fills the total with the same zero rule as the item amounts, then adds the items in list
     * order. A null item list leaves itemRoot empty.
     */
    private void bindContent()
    {
        Double sum = UiUtils.parseDouble(wrapper.getAmount(), 0.0);
        if(sum == 0)
        {
            totalView.setTextContent("0.00");
        }
        else
        {
            totalView.setTextContent(UiUtils.formatDecimal(sum+"",2));
        }

        if(wrapper.getItems() != null)
        {
            for(ApplicationContent.ItemsData key : wrapper.getItems())
            {
                addItem(key);
            }
        }
    }
    
    /**
     * Sets the width to half of UiUtils.getScreenWidth, so a 1080 px screen gives 540 px. The
     * view's parent must be a LinearLayout, or the cast of its layout params throws.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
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
    
}
