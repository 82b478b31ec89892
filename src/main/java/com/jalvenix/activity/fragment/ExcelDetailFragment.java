/*
 * Shows one row of an Excel-style app record read-only. init reads the row, app id, row index and
 * item key from the fragment arguments. loadItems then puts the row's fields into shenpiItems with
 * editing turned off, and onCreateView renders them through ApplicationCustomItemsManager into
 * contentRoot. openEditor opens the row editor, and a result with code 63 brings back the whole
 * app content, from which the row at itemIndex is taken again and re-rendered. init must run
 * before onCreateView, because the renderer uses the fields it sets.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvenix.activity.CustomFlowArrayDetailActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ApplicationCustomItemsManager;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ExcelDetailFragment extends AppraiseTouchFragment {


    private ExcelAppApproverItem approverItem = null;
    private ApplicationCustomItemsManager renderer = null;
    private CustomFlowArrayDetailActivity activity;
    private ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
    private LinearLayout contentRoot;
    private ScrollView scrollView;
    private int itemIndex;
    private String appId;
    private String itemKey;


    private ExcelAppModuleContent appContent = null;

    @Override
    public void init(Activity activity, Object parentContent,
                     int page) {
        this.activity = (CustomFlowArrayDetailActivity) activity;
        Bundle b = getArguments();
        approverItem = (ExcelAppApproverItem) b.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
        appId = b.getString("INTENT_EXCEL_APP_ID");
        itemIndex = b.getInt("INTENT_EXCEL_ITEM_INDEX");
        itemKey = b.getString("INTENT_EXCEL_ITEM_KEY");
        setData(parentContent);
    }

    @Override
    public void setData(Object data) {
        // A null argument keeps the previous content, but the items are still reloaded from
        // approverItem.
        if (data != null) appContent = (ExcelAppModuleContent) data;
        loadItems();
    }

    @Override
    public void reset() {

    }

    @Override
    public void onVisible(boolean isVisible) {

    }

    @Override
    public void onTouchEvent(MotionEvent e) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_flow_array_detail, container, false);
        contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
        // The renderer is given shenpiItems, which loadItems refills in place rather than
        // replacing.
        renderer = new ApplicationCustomItemsManager(activity, appId, appContent, shenpiItems, activity.activityHelper, contentRoot);
        refreshViews();
        return rootView;
    }


    private void loadItems() {

        shenpiItems.clear();
        // The row's own field objects are added, not copies, so setting can_edit to false also
        // changes them in approverItem's list.
        if (approverItem.getExcel_content_list() != null)
            for (ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
                shenpiItems.add(item);
                item.setCan_edit(false);
            }
    }

    public void refreshViews() {
        contentRoot.removeAllViews();
        renderer.render();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code, not the request code; only 63 is handled.
        switch (resultCode) {
            case 63:
                ExcelAppModuleContent content = (ExcelAppModuleContent) data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
                if (content != null){
                    ShenpiCustomItemContent items = content.getValueInExcelData(itemKey, null);
                    // The row is replaced only if the returned table still has an entry at
                    // itemIndex; otherwise the old row is kept while the content is still
                    // replaced.
                    if (items != null)
                        if (items.getValue().getTable().size() > itemIndex) {
                            approverItem = items.getValue().getTable().get(itemIndex);
                        }
                    setData(content);
                    refreshViews();
                }
                break;
        }
    }

    public void openEditor(){
        // Without loaded content, the app id from the arguments is used.
        ActivityNavigator.openExcelItemEdit(activity,appContent == null ? appId : appContent.getApp_id(), appContent, approverItem, itemIndex, itemKey, "");
    }
}
