/*
 * Builds an editable form for one row of an Excel-style app record. init keeps the activity and
 * parent content and calls loadItems. That method reads the row and flags from the fragment
 * arguments, decides for each field whether it may be edited, may pre-fill a group field for new
 * records, and keeps deep copies in originalItems. onCreateView wires the save buttons to the host
 * activity and renders editItems through CustomFieldsView, which also receives touch events and
 * activity results. Arguments must be set before init, and init must come before onCreateView,
 * whose button visibility depends on the flags it reads.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvenix.activity.CustomFlowArrayEditActivity;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.CustomFieldsView;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ExcelEditFragment extends AppraiseTouchFragment {

    private LinearLayout contentRoot;
    private ScrollView scrollView;
    private Button saveButton;
    private Button nextButton;

    private GroupsBaseActivity activity;
    private ExcelAppApproverItem approverItem = null;
    private CustomFieldsView renderer = null;
    private LinearLayout buttonRoot;


    /**
     * The row's own field objects, not copies.
     */
    private ArrayList<ShenpiCustomItemContent> editItems = new ArrayList<ShenpiCustomItemContent>();
    /**
     * Deep copies taken at load time, holding the fields as they were before editing.
     */
    private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<ShenpiCustomItemContent>();

    private ActivityHelper pageHelper;
    private ApplicationConfigItem configItem = null;

    /**
     * Both flags come from the arguments. Either one lets every field be edited when the current
     * position is not this block, and special also hides the button bar.
     */
    private boolean special;
    private boolean editType;
    private String action;
    private String itemKey;
    private String appId;
    private int itemIndex;

    private ExcelAppModuleContent appContent = null;

    @Override
    public void init(Activity activity, Object parentContent,
                     int page) {
        this.activity = (GroupsBaseActivity) activity;
        appContent = (ExcelAppModuleContent) parentContent;
        loadItems();
    }

    @Override
    public void setData(Object data) {
    }

    @Override
    public void reset() {

    }

    @Override
    public void onVisible(boolean isVisible) {

    }

    @Override
    public void onTouchEvent(MotionEvent e) {
        // renderer is created only in onCreateView, so touches must not arrive before the view
        // exists.
        renderer.onTouchEvent(e);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_flow_array_edit, container, false);
        pageHelper = new ActivityHelper(activity);
        pageHelper.onCreate(savedInstanceState, rootView.findViewById(R.id.root));
        buttonRoot = (LinearLayout) rootView.findViewById(R.id.btn_root);
        if (special) {
            buttonRoot.setVisibility(View.GONE);
        }

        contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
        buttonRoot = (LinearLayout) rootView.findViewById(R.id.btn_root);
        saveButton = (Button) rootView.findViewById(R.id.create_btn);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is delegated only to a CustomFlowArrayEditActivity host; this button
                // passes false and the next button passes true.
                if (activity instanceof CustomFlowArrayEditActivity) {
                    ((CustomFlowArrayEditActivity) activity).save(false);
                }
            }
        });
        nextButton = (Button) rootView.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof CustomFlowArrayEditActivity) {
                    ((CustomFlowArrayEditActivity) activity).save(true);
                }
            }
        });
        nextButton.setText("保存并继续添加");
        // For an existing record (non-empty id) the buttons are hidden unless editType is set; a
        // new record keeps them unless special already hid them.
        if (!(appContent == null || appContent.getId().equals(""))) {
            if (!editType) {
                buttonRoot.setVisibility(View.GONE);
            }
        }
        renderer = new CustomFieldsView(activity, appId, appContent, editItems, pageHelper, contentRoot, scrollView, new CustomFieldsView.OnCustomFieldListener() {
            @Override
            public void onFieldChanged(ShenpiCustomItemContent item) {

            }
        }, 0);
        refreshViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page helper is resumed after the fragment itself.
        pageHelper.onResume();
    }

    public void refreshViews() {
        contentRoot.removeAllViews();
        renderer.render();
    }

    private void loadItems() {
        editItems.clear();
        originalItems.clear();
        Bundle b = getArguments();
        approverItem = (ExcelAppApproverItem) b.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
        appId = b.getString("INTENT_EXCEL_APP_ID");
        itemIndex = b.getInt("INTENT_EXCEL_ITEM_INDEX");
        itemKey = b.getString("INTENT_EXCEL_ITEM_KEY");
        action = b.getString("INTENT_EXCEL_ACTION");
        special = b.getBoolean("INTENT_EXCEL_SPECIAL_KEY", false);
        editType = b.getBoolean("INTENT_EXCEL_TYPE__KEY", false);
        ExcelAppApproverItem moduleItem = null;
        if (appContent != null) {
            configItem = AppConfigs.getConfigItem(appContent.getApp_id());
            moduleItem = appContent.findBlockBySubItemId(itemKey);
        }

        // Without app content or fields, any fields present are all made editable with no
        // per-field check.
        if (appContent == null || approverItem == null || approverItem.getExcel_content_list() == null) {
            if (approverItem != null && approverItem.getExcel_content_list() != null) {
                for (ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
                    item.setCan_edit(true);
                    editItems.add(item);
                }
            }
        } else {
            boolean canEditAll = false;
            // All fields are editable for a new record (empty id), for the block at the current
            // position when the user is its current approver, or at other positions when special
            // or editType is set. At the current position, a user who is not the approver gets no
            // help from special or editType, and each field decides from the current position.
            if (appContent.getId().equals("")) {
                canEditAll = true;
            } else if (appContent.getCurr_pos().equals(moduleItem.getExcel_key())) {
                if (approverItem.isCurApprover(GroupsBaseActivity.currentUser.getId())) {
                    canEditAll = true;
                }
            } else if (special || editType) {
                canEditAll = true;
            }

            for (ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
                boolean cur_canEdit = false;
                if (canEditAll) {
                    cur_canEdit = true;
                } else {
                    cur_canEdit = item.isEditable(appContent.getCurr_pos());
                }
                editItems.add(item);
                item.setCan_edit(cur_canEdit);
                // a new record pre-fills the creator's group when there is exactly one
                if (appContent.getId().equals("")) {
                    // With zero or several belonging groups, the field stays empty.
                    if (cur_canEdit && item.getValue().getType().equals("15")) {
                        if (item.getValue_ref4logic() != null) {
                            if (item.getValue_ref4logic().getLogic().equals("creator.groups.ids") && item.getValue().getValue_name().equals("")) {
                                GroupInfo groupsInfo = DataService.getInstance().getGroupInfo();
                                ArrayList<GroupInfo> belongGroups = groupsInfo.getBelongGroups(GroupsBaseActivity.currentUser.getId());
                                if (belongGroups != null && belongGroups.size() == 1) {
                                    item.getValue().setValue_name(belongGroups.get(0).getGroup_name());
                                    item.getValue().setValue(belongGroups.get(0).getGroup_id());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Copies are taken after pre-filling, so a pre-filled group counts as part of the original
        // values.
        for (ShenpiCustomItemContent item : editItems) {
            originalItems.add((ShenpiCustomItemContent) item.deepCopy());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the renderer, whatever its codes.
        renderer.onActivityResult(requestCode, resultCode, data);
    }


}
