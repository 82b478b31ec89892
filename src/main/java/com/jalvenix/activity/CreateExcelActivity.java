/*
 * Builds and submits a form made of the blocks and items in an application config's excel
 * template, either for a new record or for editing an existing record passed in the intent.
 * onCreate reads the intent, loadConfig fills the shared `items` list (for edits, mergeExcelData
 * first folds the old record's values into the fresh template), and renderItems inflates one row
 * per item into `contentRoot`, tagging each row view with its item. Pickers, cameras and editors
 * report back through onActivityResult, which writes into `currentItem` (and `fileHelper` for
 * attachments) and refreshes the matching row by tag identity. The title-bar button validates the
 * rows, uploads any attachments, and then sends either ApprovalSaveTask (create) or
 * UpdateExcelTask (update). While a ConfigSync is pending, rendering waits and every activity
 * result goes to it.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.ConfigSync;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ValueCalculator;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.ApprovalSaveTask;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.UpdateExcelTask;
import com.jalvenix.service.DataService;
import com.ikan.utility.ValidateUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements ConfigSyncListener so that a pending config sync can either close the screen
 * (onConfigExit) or let it render once the config is ready (onConfigRetry).
 */
public class CreateExcelActivity extends GroupsBaseActivity implements ConfigSync.ConfigSyncListener {
    public static final String ACTION_NOTIFY_EXCEL_CREATE = "action.notify.excelcreate";
    /**
     * Key used to look up the config in AppConfigs and passed to ConfigSync and the table editors;
     * a missing intent extra is turned into an empty string in onCreate rather than left null.
     */
    private String excelAppId = "";//模块id
    /**
     * Non-null means an existing record is being edited. This switches the title button from
     * submitCreate to submitUpdate, feeds the old values into mergeExcelData, and supplies the
     * record id that UpdateExcelTask sends.
     */
    private ExcelAppModuleContent excelAppContent = null;//模版更新前内容
    /**
     * Template taken from the config item. The entries in `items` are the same objects as the
     * items inside this template's blocks, so edits made through the rows are already present in
     * getUser_list when ApprovalSaveTask sends it.
     */
    private ExcelAppModuleContent excelApp = null;//模版内容
    /**
     * Non-null only while a sync started in onCreate is still pending; onActivityResult forwards
     * every result to it during that time, and onConfigRetry clears it.
     */
    private ConfigSync configSync;
    private LinearLayout contentRoot;
    private LinearLayout titleLeftButton, titleRightButton;
    private TextView titleLeftText, titleRightText;
    private RelativeLayout followerRoot;
    private TextView followerText;
    private LoadingView loadingView;
    private ActivityHelper voiceInput;
    /**
     * Set while the finger is dragged far enough above the record button; dispatchTouchEvent reads
     * it on ACTION_UP to choose between cancelRecord and finishRecord.
     */
    private boolean voiceCancelled;// 是否取消录音
    /**
     * True from the record button's ACTION_DOWN until the next ACTION_UP seen by
     * dispatchTouchEvent; the move and up handling runs only while it is set.
     */
    private boolean voiceRecording;
    private ScrollView scrollView;
    private LinearLayout scrollContentRoot;
    private TextView appNameText, creatorNameText;
    /**
     * Ordered model behind the rendered rows. renderItems walks it in order, and table rows use
     * positions in it (tableIndex, and the index read back for request 96), so its order must stay
     * stable after rendering.
     */
    private ArrayList<ShenpiCustomItemContent> items = new ArrayList<>();
    /**
     * Snapshot of `items` taken right after mergeExcelData when editing. isItemChanged compares
     * against it by key. It stays empty when creating a record.
     */
    private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<>();//初始ITEM保存
    /**
     * True when configItem.isDataManager returns true for the current user. It makes every merged
     * item editable and lets submitUpdate skip validation.
     */
    private boolean dataManager = false;
    /**
     * Vertical drag distance, converted from 80dp to pixels, that the finger must move above
     * voiceStartY before a recording is marked as cancelled.
     */
    private static final int ITEM_SPACING = UiUtils.dpToPx(80);
    private static int BG_COLOR_LIGHT = 0xfff7f7f7;
    private static int TEXT_COLOR_GRAY = 0xff999999;
    private static int DIVIDER_COLOR = 0xffeeeeee;
    /**
     * Reference height for the cancel gesture, set on ACTION_DOWN of a voice item's button from
     * that row's position minus the scroll offset.
     */
    private float voiceStartY = 0;
    /**
     * Attachment manager of the row that last opened the attachment menu or started a recording.
     * addPhotoFiles, addFileWithName and addVoiceFile add new files to it.
     */
    private AttachmentManager fileHelper = null;
    /**
     * Item that the last opened picker, chooser or recording belongs to. onActivityResult writes
     * results into it, so it must be set before any picker is launched.
     */
    private ShenpiCustomItemContent currentItem = null;
    /**
     * Label and button of the row being recorded from. They are restored and cleared on ACTION_UP.
     */
    private TextView voiceHintText = null;
    private LinearLayout voiceButtonLayout = null;
    /**
     * Target path of the camera capture started by takePhoto; read back when the result for
     * request code 8 arrives.
     */
    private String photoPath = "";
    /**
     * Allows a single config fetch when no config is cached. loadConfig clears it before fetching,
     * so a second miss after the fetch finishes the activity instead of fetching again.
     */
    private boolean createFromNotice = false;
    private ApplicationConfigItem configItem = null;
    /**
     * Follower user ids that are sent with both create and update. refreshFollowers seeds them
     * from the edited record, and the follower picker result replaces them.
     */
    private ArrayList<String> followerUids = new ArrayList<>();
    private ApplicationContent.ApplicationWrapper applicationWrapper = null;
    /**
     * Followers of the edited record as received. isFollowersSame compares the current list
     * against it to decide whether an update without item changes still needs to be sent.
     */
    private ArrayList<String> originalFollowerUids = new ArrayList<>();
    /**
     * Per-block update payload last built by sendUpdateRequest.
     */
    private ArrayList<ExcelUpdateContent> updateList;
    /**
     * Table change flag. It is set when a row is deleted or an editor reports a change, and it is
     * never reset here. isItemChanged returns it for every table item.
     */
    private boolean itemChanged = false;

    /**
     * Resumes the voice input helper each time visibility is reported, whatever the flag says.
     */
    @Override
    public void onVisible(boolean isVisible) {
        voiceInput.onResume();
    }

    /**
     * Pauses the voice input helper together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        voiceInput.onPause();
    }

    /**
     * Setup order matters. Intent extras are read first, bindViews chooses the title text from
     * excelAppContent, the voice helper must exist before renderItems builds voice rows, and
     * loadConfig must fill `items` before anything is rendered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_excel);
        // Starts a fresh shared flow cache for this screen; onDestroy replaces it again.
        CreateCustomFlowActivity.flowCache = new HashMap<>();
        excelAppId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        createFromNotice = getIntent().getBooleanExtra("INTENT_CREATE_FROM_NOTICE", false);
        // Normalizes a missing id so that later equality checks and lookups do not receive null.
        if(excelAppId == null){
            excelAppId = "";
        }
        excelAppContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        // Keeps the edited record's follower list so a later change of followers can be detected.
        if(excelAppContent !=null && excelAppContent.getFollower_uids()!=null){
            originalFollowerUids = excelAppContent.getFollower_uids();
        }
        // Must run before loadConfig, which writes to appNameText and toggles loadingView.
        bindViews();
        voiceInput = new ActivityHelper(this);
        voiceInput.init(savedInstanceState, findViewById(R.id.root));
        loadConfig();
        // A sync is attempted only when the config has init data whose be_changed equals "0".
        // Otherwise rendering happens at once.
        if (configItem != null &&
                configItem.getConfig_init() != null &&
                configItem.getConfig_init().getBe_changed().equals("0")) {
            configSync = new ConfigSync(this, excelAppId, configItem.getConfig_init().getName(), this);

            // When startSync returns false, nothing is pending, so the form renders now and
            // configSync is dropped so that activity results take the normal path. When it returns
            // true, rendering is left to onConfigRetry.
            if(!configSync.startSync()) {
                renderItems();
                configSync = null;
            }
        } else {
            renderItems();
        }
    }

    //将新模版/老模版数据信息合并
    private void mergeExcelData() {
        // Copies owner, id and creation time from the old record onto the fresh template, then
        // overlays old values item by item. Blocks are matched by excel_key and items by key.
        // Template fields that have no old counterpart keep their template values, and old fields
        // that are missing from the template are dropped.
        excelApp.setUser_id(excelAppContent.getUser_id());
        //审批模版id
        excelApp.setId(excelAppContent.getId());
        excelApp.setCreated(excelAppContent.getCreated());
        if (excelApp.getUser_list() != null           && excelApp.getUser_list()!=null) {
            // Null blocks and blocks with no matching old block are skipped, so their items keep
            // template defaults. They still receive can_edit in the mapping pass below.
            for (ExcelAppApproverItem appapprover : excelApp.getUser_list()) {
                if (appapprover == null) continue;
                ExcelAppApproverItem oldapprover = excelAppContent.findBlockById(appapprover.getExcel_key());
                if (oldapprover == null) continue;
                // Keeps the original owner of each block. The mapping pass below uses that owner
                // to decide which items the current user may edit.
                appapprover.setExcel_user_id(oldapprover.getExcel_user_id());

                if(appapprover.getExcel_content_list() != null){

                    for (ShenpiCustomItemContent appItem : appapprover.getExcel_content_list()) {
                        ShenpiCustomItemContent oldItem = oldapprover.findItem(appItem.getKey());
                        if (oldItem == null) continue;
                        //表格合并
                        if (appItem.getValue() != null && appItem.isSpecial()
                                && appItem.getValue().getTable_tpl()!=null
                                && appItem.getValue().getTable_tpl().getExcel_content_list()!=null
                                && !appItem.getValue().getTable_tpl().getExcel_content_list().isEmpty()
                                && oldItem.getValue().getTable()!=null
                                && !oldItem.getValue().getTable().isEmpty()
                                && oldItem.getValue().getTable().get(0).getExcel_content_list()!=null
                                && !oldItem.getValue().getTable().get(0).getExcel_content_list().isEmpty()
                                ) {
                            // Special table items adopt the old rows as they are. The template's
                            // fields then take the first old row's values by key. For example,
                            // template fields "a" and "b" with an old first row holding only "a"
                            // copy the four value fields of "a" and leave "b" untouched.
                            appItem.getValue().setTable(oldItem.getValue().getTable());
                            for (ShenpiCustomItemContent item4table : appItem.getValue().getTable_tpl().getExcel_content_list()) {
                                for (ShenpiCustomItemContent tableItem : oldItem.getValue().getTable().get(0).getExcel_content_list()) {
                                    if (item4table.getKey().equals(tableItem.getKey())) {
                                        item4table.getValue().setValue(tableItem.getValue().getValue());
                                        item4table.getValue().setValue_name(tableItem.getValue().getValue_name());
                                        item4table.getValue().setValue_names(tableItem.getValue().getValue_names());
                                        item4table.getValue().setValues(tableItem.getValue().getValues());
                                    }
                                }
                            }
                        }else {
                            //刷新table的模板数据用配置，数据用旧表的
                            if(oldItem.getValue()!=null && oldItem.getValue().getTable()!=null && !oldItem.getValue().getTable().isEmpty()
                                    && appItem.getValue()!= null && appItem.getValue().getTable_tpl()!=null
                                    && appItem.getValue().getTable_tpl().getExcel_content_list() !=null ){
                                // For other table items, each old row that has fields keeps its
                                // values but takes the current template's name, options and
                                // options_ratio for matching keys, so renamed or re-optioned
                                // columns show their new settings.
                                ArrayList<ExcelAppApproverItem> tableNewTable = new ArrayList<>();
                                for(ExcelAppApproverItem tableItem : oldItem.getValue().getTable()){
                                    if(tableItem !=null && tableItem.getExcel_content_list() !=null){
                                        for(ShenpiCustomItemContent item : appItem.getValue().getTable_tpl().getExcel_content_list()){
                                            if(item !=null){
                                                ShenpiCustomItemContent oldItemInside = tableItem.findItem(item.getKey());
                                                if(oldItemInside!=null){
                                                    oldItemInside.setName(item.getName());
                                                    oldItemInside.getValue().setOptions(item.getValue().getOptions());
                                                    oldItemInside.getValue().setOptions_ratio(item.getValue().getOptions_ratio());
                                                }
                                            }
                                        }
                                        tableNewTable.add(tableItem);
                                    }
                                    appItem.getValue().setTable(tableNewTable);
                                }

                            }
                        }

                        //单一数据合并
                        if (oldItem.getValue() != null) {
                            // Every matched item with an old value takes its scalar value, files,
                            // display names and value lists from the old record. This happens
                            // after the table handling, so both the table and the scalar data come
                            // from the old record.
                            appItem.getValue().setValue(oldItem.getValue().getValue());
                            appItem.getValue().setFiles(oldItem.getValue().getFiles());
                            appItem.getValue().setValue_name(oldItem.getValue().getValue_name());
                            appItem.getValue().setValues(oldItem.getValue().getValues());
                            appItem.getValue().setValue_names(oldItem.getValue().getValue_names());
                        }
                    }
                }

            }
        }
        //将excel数据映射成item
        if (excelApp.getUser_list() != null && excelApp.getUser_list()!=null) {
            // Second pass: flattens the blocks into `items` in block order. Each block of user
            // type "2" contributes its approver item first, followed by its content items.
            for (ExcelAppApproverItem appapprover : excelApp.getUser_list()) {
                if (appapprover == null) continue;
                if(appapprover.getExcel_user_type().equals("2")){
                    // Approver items can be edited by data managers or when the template's
                    // CheckApproverEditable allows it for this block.
                    ShenpiCustomItemContent approverItem = appapprover.buildApproverItem(dataManager || excelApp.CheckApproverEditable(appapprover));
                    items.add(approverItem);
                }
                if (appapprover.getExcel_content_list() != null) {
                    for (ShenpiCustomItemContent appapproverItem : appapprover.getExcel_content_list()) {
                        items.add(appapproverItem);
                        // Content items can be edited only by data managers or by the user
                        // recorded as the block's owner (copied from the old record above).
                        if(dataManager || appapprover.getExcel_user_id().equals(currentUser.getId())){
                            appapproverItem.setCan_edit(true);
                        }else{
                            appapproverItem.setCan_edit(false);
                        }
                    }
                }
                // Adds a type "17" separator after every block except the last one. For a list of
                // three blocks, indexOf gives 0, 1 and 2 against size-1 = 2, so separators follow
                // blocks 0 and 1 only.
                if (excelApp.getUser_list().size() - 1 > excelApp.getUser_list().indexOf(appapprover)) {
                    ShenpiCustomItemContent seperator = new ShenpiCustomItemContent();
                    seperator.setValue(new ShenpiCustomValueContent());
                    seperator.getValue().setType("17");
                    seperator.setCan_edit(false);
                    items.add(seperator);
                }
            }
        }
    }


    /**
     * Rebuilds `items` (and `originalItems`) from the config for excelAppId. Both lists are
     * cleared first, so calling it again, as the fetch callback and onConfigRetry do, starts from
     * an empty model. It fills no views; callers run renderItems afterwards.
     */
    private void loadConfig() {
        ApplicationConfigItem config = AppConfigs.getConfigItem(excelAppId);
        items.clear();
        originalItems.clear();
        if (config == null) {
            // With no cached config, a screen opened from a notice fetches the config once and
            // reloads. Any other caller closes the screen.
            if(createFromNotice){
                createFromNotice = false;
                loadingView.setVisibility(View.VISIBLE);
                // The callback hides the spinner and repeats loadConfig plus renderItems; because
                // the flag is already cleared, a config still missing after the fetch ends in
                // finish.
                DataService.getInstance().fetchConfig(new DataService.DataServiceCallback() {
                    @Override
                    public void onConfigLoaded(ApplicationConfigContent thisConfig) {
                        loadingView.setVisibility(View.GONE);
                        loadConfig();
                        renderItems();
                    }
                }).start();
            }else{
                finish();
            }

        } else {
            // Works on the result of deepCopy rather than the cached item, so the edits and owner
            // assignments below are made on that result.
            configItem = (ApplicationConfigItem) config.deepCopy();
            dataManager = configItem.isDataManager(currentUser.getId());
            appNameText.setText(configItem.getName());
            excelApp = configItem.getExcel_app();
            // New record: only blocks of user type "1" become fully editable and are owned by the
            // current user. Other blocks add just an approver item, and only when
            // CheckApproverEditable allows it, so their content items do not appear.
            if(excelAppContent == null){
                if(excelApp.getUser_list() !=null  && !excelApp.getUser_list().isEmpty()){
                    for(ExcelAppApproverItem appapprover : excelApp.getUser_list()){
                        if(appapprover==null) continue;
                        if(appapprover.getExcel_user_type().equals("1")){
                            appapprover.setExcel_user_id(currentUser.getId());
                            if(appapprover.getExcel_content_list()!=null){
                                for(ShenpiCustomItemContent appapproarItem :appapprover.getExcel_content_list()){
                                    items.add(appapproarItem);
                                    appapproarItem.setCan_edit(true);
                                }
                            }
                        }else{
                            if(excelApp.CheckApproverEditable(appapprover)){
                                ShenpiCustomItemContent item = appapprover.buildApproverItem(true);
                                items.add(item);
                            }
                        }
                    }
                }


            }else{
                // Editing: merge first, then snapshot each resulting item with deepCopy, so
                // isItemChanged compares against the merged state and not the bare template.
                mergeExcelData();
                for(ShenpiCustomItemContent item : items){
                    originalItems.add((ShenpiCustomItemContent) item.deepCopy());
                }
            }
        }
    }
    /**
     * Adds the edited record's followers to followerUids and shows their joined names. It appends
     * and does not clear, so each call adds the same ids again.
     */
    public void refreshFollowers(){
        if(excelAppContent !=null && excelAppContent.getFollower_uids()!=null){

            followerUids.addAll(excelAppContent.getFollower_uids());
        }
        followerText.setText(UiUtils.joinUserNames(followerUids));
    }
    private void addSpecialItems() {
        ShenpiCustomItemContent contactItem = new ShenpiCustomItemContent();
        contactItem.setKey("888");
        contactItem.setValue(new ShenpiCustomValueContent());
        contactItem.getValue().setType("18");
        contactItem.setName("");
        contactItem.setHint("\u53ed\u53ed\u53ed");
        contactItem.setCan_edit(true);
        items.add(contactItem);

        ShenpiCustomItemContent textItem3 = new ShenpiCustomItemContent();
        textItem3.setKey("999");
        textItem3.setValue(new ShenpiCustomValueContent());
        textItem3.getValue().setType("20");
        textItem3.getValue().setType_extra("1");
        textItem3.setName("");
        textItem3.setHint("");
        textItem3.setCan_edit(true);
        items.add(textItem3);

        ShenpiCustomItemContent textItem2 = new ShenpiCustomItemContent();
        textItem2.setKey("777");
        textItem2.setValue(new ShenpiCustomValueContent());
        textItem2.getValue().setType("19");
        textItem2.getValue().setType_extra("3");
        textItem2.setName("");
        textItem2.setHint("");
        textItem2.setCan_edit(true);
        items.add(textItem2);

        ShenpiCustomItemContent approverItem = new ShenpiCustomItemContent();
        approverItem.setKey("6666");
        approverItem.setValue(new ShenpiCustomValueContent());
        approverItem.getValue().setType("23");
        approverItem.setName("");
        approverItem.setHint("");
        approverItem.setCan_edit(true);
        items.add(approverItem);
    }

    /**
     * Looks up the fixed views and wires the title bar. The right button submits, the left closes,
     * and the follower row opens a picker seeded with the current followers. It must run after
     * excelAppId and excelAppContent are read, because the handlers decide create or update from
     * excelAppContent.
     */
    private void bindViews() {
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        appNameText = (TextView) findViewById(R.id.app_name);
        creatorNameText = (TextView) findViewById(R.id.creator_name);
        contentRoot = (LinearLayout) findViewById(R.id.content_root);
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is decided at click time: no old record means create, otherwise only
                // the changed items are sent.
                if(excelAppContent == null){
                    submitCreate();
                }else{
                    submitUpdate(); //更新内容
                }

            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        if(excelAppContent == null){
            titleLeftText.setText("");
        }else{
            titleLeftText.setText("");
        }

        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("");
        scrollView = (ScrollView) findViewById(R.id.scroll);
        scrollContentRoot = (LinearLayout) findViewById(R.id.scroll_content_root);
        followerRoot = (RelativeLayout) findViewById(R.id.application_follower_root);
        followerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Converts the current follower ids into GroupUser objects so the picker can show
                // them as already selected.
                ActivityNavigator.openFollowerPicker(CreateExcelActivity.this, 28, "",buildGroupUsers(followerUids));
            }
        });
        followerText = (TextView) findViewById(R.id.application_follower);
    }
    /**
     * Maps user ids to cached GroupUser entries and silently drops ids that DataService no longer
     * resolves. A null list gives an empty result.
     */
    private ArrayList<GroupInfoContent.GroupUser> buildGroupUsers(ArrayList<String> uids){
        ArrayList<GroupInfoContent.GroupUser> list = new ArrayList<>();
        if(uids !=null){
            for(String id : uids){
                GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(id);
                if(user!=null){
                    list.add(user);
                }

            }
        }
        return list;
    }

    /**
     * Returns false and shows a toast for the first rule an item breaks. Branch order matters:
     * types "19", "23", "22" and "21" are checked before the generic groups, so the email, phone
     * and mobile types (also text types) get format checks instead of a plain emptiness check.
     * Items with is_option "1" that reach the later branches pass without any check, and
     * separators pass as well.
     */
    private boolean validateItem(ShenpiCustomItemContent item) {
        boolean valid = true;
        if (item.getValue().getType().equals("19")) {
            // type_extra is the minimum file count, defaulting to 0 when it does not parse. With
            // type_extra "3", two files fail; three or more pass.
            int filenum = UiUtils.parseIntOr(item.getValue().getType_extra(), 0);
            int selectfilenum = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();
            if (selectfilenum > 0 && selectfilenum < filenum) {
                valid = false;
                UiUtils.showToast("\"" + item.getName() + "\"数量不能少于" + filenum + "", 10);
            } else if (!item.getIs_option().equals("1") && selectfilenum == 0) {
                // An empty file list is allowed only for optional items. With the minimum 3 and
                // zero files, the first test is skipped because selectfilenum is 0, so this branch
                // decides.
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        } else if (item.getValue().getType().equals("23")) {
            // A required mobile field must hold a value that ValidateUtils.isMobileNumber accepts;
            // an empty value therefore fails for required fields.
            if (!item.getIs_option().equals("1")) {
                if (!ValidateUtils.isMobileNumber(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
                }
            } else {
                // An optional field may stay empty, but any non-empty value must still pass the
                // format check. The phone and email branches below follow the same pattern.
                if (!item.getValue().getValue().equals("") && !ValidateUtils.isMobileNumber(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
                }
            }
        } else if (item.getValue().getType().equals("22")) {
            if (!item.getIs_option().equals("1")) {
                if (!ValidateUtils.isPhoneNumber(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
                }
            } else {
                if (!item.getValue().getValue().equals("") && !ValidateUtils.isPhoneNumber(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
                }
            }
        }else if (item.getValue().getType().equals("21")) {
            if (!item.getIs_option().equals("1")) {
                if (!ValidateUtils.isEmail(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
                }
            } else {
                if (!item.getValue().getValue().equals("") && !ValidateUtils.isEmail(item.getValue().getValue())) {
                    valid = false;
                    UiUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
                }
            }
        } else if (item.isSpecial()) {
            // Special items must have a non-empty value, whether or not they are optional.
            if (item.getValue().getValue().equals("")) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        } else if (item.getValue().getType().equals("17")) {
            //如果是分隔条不进行处理
        } else if (item.getIs_option().equals("1")) {

        } else if (isTextType(item)) {
            // Required plain text types (for example "1", "2" and "3") must hold a non-empty
            // value.
            if (item.getValue().getValue().equals("")) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        } else if (isOptionType(item) || isUserListType(item)) {
            // Option and user/group list types require at least one selected id in values, not
            // just a display name.
            if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        } else if (isOpenPageType(item) || isDateType(item)) {
            // Open-page and date types store their selection in value, so an empty value means
            // nothing has been picked.
            if (item.getValue().getValue().equals("")) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }

        } else if (isFileType(item)) {
            // Reached by types "4" and "18" only, because "19" is handled by its own branch
            // earlier.
            if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        }else if (isTableType(item)) {
            // A table needs at least one row.
            if (item.getValue().getTable() == null || item.getValue().getTable().isEmpty()) {
                valid = false;
                UiUtils.showToast("" + item.getName() + "\"", 10);
            }
        }
        return valid;
    }

    /**
     * Compares an item with the snapshot entry that has the same key. Items with no snapshot entry
     * count as unchanged, so they are never sent by submitUpdate. Lists of ids and files are
     * compared as sets, ignoring order: original values [a, b] against current [b, a] report no
     * change.
     */
    public boolean isItemChanged(ShenpiCustomItemContent item) {
        boolean changed = false;
        for (ShenpiCustomItemContent originalItem : originalItems) {
            if (!originalItem.getKey().equals(item.getKey())) continue;
            // Table items do not compare rows; they report the shared itemChanged flag set by row
            // deletes and editor results.
            if (isTableType(item)) {
                changed = itemChanged;
            } else {
                // 类型比较无变化时，特殊条目仍按值比较
                boolean specialChanged = item.isSpecial() && !item.getValue().getValue().equals(originalItem.getValue().getValue());
                if (isOptionType(item) || isUserListType(item)) {
                    ArrayList<String> thisValues = new ArrayList<String>();
                    ArrayList<String> orignialValues = new ArrayList<String>();
                    if (item.getValue().getValues() != null) {
                        thisValues = item.getValue().getValues();
                    }
                    if (originalItem.getValue().getValues() != null) {
                        orignialValues = originalItem.getValue().getValues();
                    }
                    // A different count is a change right away. With equal counts, any current id
                    // missing from the original is a change; for example [a, c] against [a, b] is
                    // detected at "c".
                    if (thisValues.size() != orignialValues.size()) {
                        return true;
                    }
                    for (String id : thisValues) {
                        if (!orignialValues.contains(id)) {
                            return true;
                        }
                    }
                } else if (isTextType(item) || isOpenPageType(item) || isDateType(item)) {
                    // Text, open-page and date items compare only the stored value, not
                    // value_name.
                    if (!item.getValue().getValue().equals(originalItem.getValue().getValue())) {
                        return true;
                    }
                }else if (isFileType(item)) {
                    ArrayList<FileItemContent> thisValues = new ArrayList<FileItemContent>();
                    ArrayList<FileItemContent> orignialValues = new ArrayList<FileItemContent>();
                    if (item.getValue().getFiles()!= null) {
                        thisValues = item.getValue().getFiles();
                    }
                    if (originalItem.getValue().getFiles() != null) {
                        orignialValues = originalItem.getValue().getFiles();
                    }
                    // Any file with an empty file_id counts as a change before counts are
                    // compared, so even a list of the same size is reported.
                    for (FileItemContent thisFile : thisValues) {
                        if(thisFile.getFile_id().equals("")){
                            return true;
                        }
                    }
                    // After the size check, each current file id must appear in the original list;
                    // a new or swapped id reports a change.
                    if (thisValues.size() != orignialValues.size()) {
                        return true;
                    }
                    for (FileItemContent thisfile : thisValues) {
                        boolean findfile = false;
                        for (FileItemContent oldFile : orignialValues) {
                            if (thisfile.getFile_id().equals(oldFile.getFile_id())) {
                                findfile = true;
                                break;
                            }
                        }
                        if(!findfile){
                            return true;
                        }
                    }
                }
                // No branch above found a difference, so the result depends only on whether a
                // special item's value differs from the snapshot.
                changed = specialChanged;
            }
            // Only the first snapshot entry with a matching key is examined.
            break;
        }
        return changed;
    }

    /**
     * Reports whether the user has entered anything for one item. Separators, tables and types
     * outside the listed groups count as empty.
     */
    private boolean hasItemValue(ShenpiCustomItemContent item) {
        boolean hasValue = false;
        if (item.getValue().getType().equals("17")) {
            hasValue = false;
        } else if (isTextType(item)) {
            hasValue = !item.getValue().getValue().equals("");
        } else if (isOptionType(item) || isUserListType(item)) {
            hasValue = (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty());
        } else if (isOpenPageType(item) || isDateType(item)) {
            hasValue = !item.getValue().getValue().equals("");
        } else if (isFileType(item)) {
            hasValue = (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty());
        }
        return hasValue;
    }

    /**
     * Collects the changed items from the rendered rows in screen order and sends only those. The
     * first invalid item stops the whole submit after its toast. Files are uploaded before the
     * request so the update goes out only after every upload succeeds.
     */
    private void submitUpdate() {
        final ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
        final ArrayList<FileItemContent> uploadFiles = new ArrayList<FileItemContent>();
        // Reads each row's tag as an item. Every row added to contentRoot, separators included, is
        // tagged with its item, so the cast covers all children.
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) itemView.getTag();
            // Auto-computed items are included even when they are not editable, so recalculated
            // values are sent with the update.
            if (item.isCan_edit() || item.isSpecial()|| item.isAutoComputeValue()) {
                // Data managers skip validation entirely; for anyone else, a failing item aborts
                // the submit before any upload or request.
                if (dataManager || validateItem(item)) {
                    if (isItemChanged(item)) {
                        shenpiItems.add(item);
                        // Every file of a changed file item is handed to the uploader, including
                        // files that were already in the list.
                        if (isFileType(item) && item.getValue().getFiles() != null) {
                            uploadFiles.addAll(item.getValue().getFiles());
                        }
                    }
                } else {
                    return;
                }
            }
        }
        // The loading indicator is shown by the uploader's start callback; a failed upload hides
        // it and shows a toast without sending the update.
        if (!uploadFiles.isEmpty()) {
            new FileUploadManager(uploadFiles, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    showLoading();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> files) {
                    sendUpdateRequest(shenpiItems);
                }

                @Override
                public void onUploadFailed() {
                    hideLoading();
                    UiUtils.showToast("", 10);
                }
            }).startUpload();
        } else {
            sendUpdateRequest(shenpiItems);
        }
    }
    /**
     * Same flow as submitUpdate, but with no change detection and no validation bypass: every
     * editable or special row must pass validateItem and is submitted.
     */
    private void submitCreate() {
        final ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
        final ArrayList<FileItemContent> uploadFiles = new ArrayList<FileItemContent>();
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) itemView.getTag();
            // Auto-computed rows that are not editable are not collected here, unlike in
            // submitUpdate.
            if (item.isCan_edit() || item.isSpecial()) {
                if (validateItem(item)) {
                    shenpiItems.add(item);
                    if (isFileType(item) && item.getValue().getFiles() != null) {
                        uploadFiles.addAll(item.getValue().getFiles());
                    }

                } else {
                    return;
                }
            }
        }
        if (!uploadFiles.isEmpty()) {
            new FileUploadManager(uploadFiles, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    showLoading();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> files) {
                    sendCreateRequest(shenpiItems);
                }

                @Override
                public void onUploadFailed() {
                    hideLoading();
                    UiUtils.showToast("", 10);
                }
            }).startUpload();
        } else {
            sendCreateRequest(shenpiItems);
        }
    }

    /**
     * Copies chosen approvers back into their blocks, then saves the whole block list of the
     * template and not just the collected items. This works because the collected items are the
     * same objects as those in excelApp's blocks. An empty or null list sends nothing and shows no
     * message.
     */
    private void sendCreateRequest(ArrayList<ShenpiCustomItemContent> items) {
        if(items!=null && !items.isEmpty() ){
            for(ShenpiCustomItemContent item : items){
                // An approver item's key is the excel_key of its block, so findBlockById with that
                // key finds the block whose owner becomes the picked user id.
                if(item.getCheck_hint()!=null && item.getCheck_hint().equals("2") && item.isCan_edit()){
                    ExcelAppApproverItem approver = excelApp.findBlockById(item.getKey());
                    if(approver!=null){
                        approver.setExcel_user_id(item.getValue().getValue());
                    }
                }
            }
            // The loading indicator is shown by onStart and hidden once a result arrives.
            ApprovalSaveTask task = new ApprovalSaveTask(excelAppId,excelApp.getUser_list(),followerUids);
            task.setListener(new RequestListener() {
                @Override
                public void onResult(BaseContent result) {
                    hideLoading();
                    // On success, the screen closes with RESULT_OK. On failure, one specific error
                    // code gets the duplicate-submission message and any other failure a generic
                    // toast.
                    if (UiUtils.handleResponse(result, CreateExcelActivity.this, false)) {
                        UiUtils.showToast("", 10);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (result != null && result.getErrorcode().equals("")) {
                            UiUtils.showToast("已存在相同数据，请勿重复提交！", 10);
                        } else {
                            UiUtils.showToast("", 10);
                        }
                    }
                }

                @Override
                public void onStart() {
                    showLoading();
                }
            });
            task.execute();
        }
    }
    /**
     * Returns true when the follower list differs from the original, ignoring order. Original [a,
     * b] against [b, a] gives false; [a] against [a, b] gives true because the sizes differ. Equal
     * sizes with a swapped id, such as [a, b] against [a, c], give true.
     */
    public boolean isFollowersSame(ArrayList<String> follows) {
        boolean changed = false;
        if (originalFollowerUids.size() == follows.size()) {
            changed = false;
            for (String id : originalFollowerUids) {
                if (!follows.contains(id)) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }
        return changed;
    }
    private void sendUpdateRequest(ArrayList<ShenpiCustomItemContent> items) {
        // A request goes out when there are changed items or the followers differ; if neither
        // holds, only a toast is shown.
        if (items != null && !items.isEmpty() || isFollowersSame(followerUids)) {
            // Groups the changes by block key so each block is sent at most once. Approver changes
            // and content changes of the same block merge into one ExcelUpdateContent.
            HashMap<String, ExcelUpdateContent> updateMap = new HashMap<String, ExcelUpdateContent>();
            for(ShenpiCustomItemContent item : items){
                // Approver items carry their block's key, so the block is found directly and only
                // its owner id is updated.
                if(item.getCheck_hint()!=null && item.getCheck_hint().equals("2")){
                    ExcelAppApproverItem approver = excelApp.findBlockById(item.getKey());
                    ExcelUpdateContent excelupdate;
                    if(updateMap.containsKey(approver.getExcel_key())){
                        excelupdate = updateMap.get(approver.getExcel_key());
                    }else{
                        excelupdate = new ExcelUpdateContent();
                        excelupdate.setExcel_key(approver.getExcel_key());
                        updateMap.put(excelupdate.getExcel_key(), excelupdate);
                    }
                    excelupdate.setExcel_user_id(item.getValue().getValue());
                }else{
                    // Content items are traced to their block through the item key. Each adds a
                    // key/value entry, and several changed items of one block share that block's
                    // list.
                    ExcelAppApproverItem approver = excelApp.findBlockBySubItemId(item.getKey());
                    ExcelUpdateContent excelupdate;
                    if(updateMap.containsKey(approver.getExcel_key())){
                        excelupdate = updateMap.get(approver.getExcel_key());
                    }else{
                        excelupdate = new ExcelUpdateContent();
                        excelupdate.setExcel_key(approver.getExcel_key());
                        updateMap.put(excelupdate.getExcel_key(), excelupdate);
                    }
                    // The entry list is created lazily, so a block with only an approver change is
                    // sent without one.
                    if(excelupdate.getExcel_content_list() == null){
                        excelupdate.setExcel_content_list(new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>());
                    }
                    ExcelUpdateContent.ExcelUpateValueContent basicValueContent = new ExcelUpdateContent.ExcelUpateValueContent();
                    basicValueContent.setKey(item.getKey());
                    basicValueContent.setValue(item.getValue());
                    excelupdate.getExcel_content_list().add(basicValueContent);
                }


            }
            // Entries come from a HashMap, so the block order in updateList is unspecified.
            updateList = new ArrayList<>();
            Iterator iter = updateMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ExcelUpdateContent val = (ExcelUpdateContent) entry.getValue();
                updateList.add(val);
            }
            UpdateExcelTask task = new UpdateExcelTask(excelAppContent.getId(), updateList, followerUids);
            task.setListener(new RequestListener() {
                @Override
                public void onResult(BaseContent result) {
                    hideLoading();
                    if (UiUtils.handleResponse(result, CreateExcelActivity.this, false)) {
                        UiUtils.showToast("", 10);
                        // Non-managers mark the record as read after their own update.
                        if (!configItem.isDataManager(currentUser.getId())) {
                            DataService.getInstance().markRead(configItem.getShow_id(), excelAppContent.getId());
                        }
                        // The success result is expected to be an ExcelDetailContent; its block
                        // list becomes the new state returned to the caller.
                        ExcelDetailContent content = (ExcelDetailContent) result;
                        returnResult(content.getData().getUser_list(), followerUids);
                        finish();
                    } else {
                        UiUtils.showToast("", 10);
                    }
                }

                @Override
                public void onStart() {
                    showLoading();
                }
            });
            task.execute();
        }else{
            UiUtils.showToast("", 10);
        }
    }
    /**
     * Stores the server's blocks and the current followers into the local template and returns it
     * under the same extra key the screen reads on start, with result code 63, so the caller can
     * refresh without another fetch.
     */
    private void returnResult(ArrayList<ExcelAppApproverItem> approvers, ArrayList<String> followers) {
        excelApp.setFollower_uids(followers);
        excelApp.setUser_list(approvers);
        Intent result = new Intent();
        result.putExtra("INTENT_EXCEL_APP_CONTENT", excelApp);
        setResult(63, result);
    }
    /**
     * Opens a date-and-time picker that starts at the current time. On confirm it writes the same
     * "yyyy-MM-dd HH:mm" text into value and value_name and updates the row.
     */
    private void showDateTimePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView applicationItemView) {
        GregorianCalendar now = new GregorianCalendar();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        final DatePickDialog widget = new DatePickDialog(this);
        // Calendar.MONTH is 0-based; adding 1 and then subtracting 1 hands the widget the Calendar
        // month unchanged.
        widget.setDateTime(currentYear, currentMonth - 1, currentDay, currentHour, currentMinute);
        final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "").setView(widget.getView()).setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int month = widget.getMonth();
                int day = widget.getDay();
                int hour = widget.getHour();
                int minute = widget.getMinute();
                int year = widget.getYear();
                // The widget's getMonth is treated as 1-based, so one is subtracted for
                // GregorianCalendar. A reading of 3 becomes Calendar month index 2, which formats
                // as "03".
                GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String showName = format.format(calendar.getTime());
                item.getValue().setValue(showName);
                item.getValue().setValue_name(showName);
                applicationItemView.setTextContent(showName);
                applicationItemView.refreshView();
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        // Keeps the dialog title in sync with the widget while the user scrolls the wheels.
        widget.setOnDateChangeListener(new DatePickDialog.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(widget.getDateTimeTitle());
            }
        });
        dialog.setTitle(widget.getDateTimeTitle());
    }

    /**
     * Date-only variant. The row shows "yyyy-MM-dd", while value stores the same day at 00:00 in
     * "yyyy-MM-dd HH:mm", so stored values keep the same shape as those from the date-time picker.
     */
    private void showDatePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView applicationItemView) {
        GregorianCalendar now = new GregorianCalendar();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        final DatePickDialog widget = new DatePickDialog(this);
        widget.setDate(currentYear, currentMonth - 1, currentDay);
        final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "").setView(widget.getView()).setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int month = widget.getMonth();
                int day = widget.getDay();
                int year = widget.getYear();
                GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String showName = format.format(calendar.getTime());
                item.getValue().setValue(format2.format(calendar.getTime()));
                item.getValue().setValue_name(showName);
                applicationItemView.setTextContent(showName);
                applicationItemView.refreshView();
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        widget.setOnDateChangeListener(new DatePickDialog.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(widget.getDateTitle());
            }
        });
        dialog.setTitle(widget.getDateTitle());
    }

    /**
     * Year-only variant. The row and value_name show just the year, while value stores a full
     * "yyyy-MM-dd HH:mm:ss" timestamp built from the widget's fields.
     */
    private void showYearPicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView applicationItemView) {
        GregorianCalendar now = new GregorianCalendar();
        int currentYear = now.get(Calendar.YEAR);
        final DatePickDialog widget = new DatePickDialog(this);
        widget.setupYear(currentYear, false);
        final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "").setView(widget.getView()).setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int month = widget.getMonth();
                int day = widget.getDay();
                int year = widget.getYear();
                GregorianCalendar calendar = new GregorianCalendar(year, month - 2, day - 1, 0, 0);
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                item.getValue().setValue(format2.format(calendar.getTime()));
                item.getValue().setValue_name("" + year);
                applicationItemView.setTextContent("" + year);
                applicationItemView.refreshView();
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        widget.setOnDateChangeListener(new DatePickDialog.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle("");
            }
        });
        dialog.setTitle("");
    }

    /**
     * Renders a type "17" item as a plain 20dp strip. It is still tagged so that the loops over
     * contentRoot can cast every child's tag to an item.
     */
    private void addSeparator(ShenpiCustomItemContent item) {
        LinearLayout itemview = new LinearLayout(this);
        itemview.setBackgroundColor(0xffeeeeee);
        itemview.setTag(item);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(20));
        contentRoot.addView(itemview, lp);
    }

    /**
     * Renders a file item with its own AttachmentManager bound to this row's views. Adding files
     * goes through showAttachmentMenu, which records this manager and item as the target for the
     * chooser results.
     */
    private void addFileItem(final ShenpiCustomItemContent item) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
        TextView title = (TextView) itemview.findViewById(R.id.setting_title);
        final TextView text = (TextView) itemview.findViewById(R.id.setting_text);
        ImageView divider = (ImageView) itemview.findViewById(R.id.divider);
        ImageView optionImg = (ImageView) itemview.findViewById(R.id.setting_option_img);
        title.setText(item.getName());
        LinearLayout root = (LinearLayout) itemview.findViewById(R.id.root);
        HorizontalScrollView fileScrollView = (HorizontalScrollView) itemview.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentRoot = (LinearLayout) itemview.findViewById(R.id.create_announcement_attachment);
        LinearLayout filesRoot = (LinearLayout) itemview.findViewById(R.id.create_announcement_files_root);
        // The local manager shadows the field; it becomes the field's value only when this row's
        // menu is opened.
        final AttachmentManager fileHelper = new AttachmentManager(this, item.isCan_edit(), fileScrollView, attachmentRoot, filesRoot, null, null);
        // Removing a file updates both the manager and the item's list, then switches the row text
        // back to the hint once the list is empty.
        fileHelper.setListener(new AttachmentManager.AttachmentListener() {
            @Override
            public void onRemove(Object fileObject) {
                fileHelper.removeFile(fileObject);
                item.getValue().getFiles().remove(fileObject);
                if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                    text.setText("");
                } else {
                    text.setText(getHintText(item));
                }
            }

            @Override
            public void onUploadSuccess(Object fileObject, UploadFileResultContent content, String filepath) {

            }
        });
        LinearLayout addButton = (LinearLayout) itemview.findViewById(R.id.setting_add_file_btn);
        // Read-only rows hide the add button and use the light background with gray text.
        if (item.isCan_edit()) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachmentMenu(fileHelper, item);
                }
            });
            root.setBackgroundColor(0xffffffff);
        } else {
            addButton.setVisibility(View.GONE);
            root.setBackgroundColor(BG_COLOR_LIGHT);
            title.setTextColor(TEXT_COLOR_GRAY);
            text.setTextColor(TEXT_COLOR_GRAY);
        }
        if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
            text.setText("");
        } else {
            text.setText(getHintText(item));
        }
        // The option marker is shown only for editable rows that are required (is_option not "1").
        String isOption = "0";
        if (!item.isCan_edit() || item.getIs_option().equals("1")) {
            isOption = "0";
        } else {
            isOption = "1";
        }
        if (isOption.equals("1")) {
            optionImg.setVisibility(View.VISIBLE);
        } else {
            optionImg.setVisibility(View.GONE);
        }
        // Loads existing files, such as those merged from an old record, into the manager before
        // the row is attached.
        fileHelper.setFiles(item.getValue().getFiles());
        contentRoot.addView(itemview);
        itemview.setTag(item);
    }

    /**
     * Renders a voice item whose add button is press-and-hold to record. The press stores this
     * row's manager, item and views in fields, and dispatchTouchEvent finishes or cancels the
     * recording when the finger lifts.
     */
    private void addVoiceItem(final ShenpiCustomItemContent item) {
        final View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
        final TextView title = (TextView) itemview.findViewById(R.id.setting_title);
        final TextView text = (TextView) itemview.findViewById(R.id.setting_text);
        final TextView addButtonText = (TextView) itemview.findViewById(R.id.setting_add_file_btn_text);
        ImageView divider = (ImageView) itemview.findViewById(R.id.divider);
        ImageView optionImg = (ImageView) itemview.findViewById(R.id.setting_option_img);
        title.setText(item.getName());
        LinearLayout root = (LinearLayout) itemview.findViewById(R.id.root);
        HorizontalScrollView fileScrollView = (HorizontalScrollView) itemview.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentRoot = (LinearLayout) itemview.findViewById(R.id.create_announcement_attachment);
        LinearLayout filesRoot = (LinearLayout) itemview.findViewById(R.id.create_announcement_files_root);
        // The voice helper is passed in so the manager can work with recordings; its upload
        // callback below then adds the uploaded file to this item.
        final AttachmentManager fileHelper = new AttachmentManager(this, item.isCan_edit(), fileScrollView, attachmentRoot, filesRoot, voiceInput, null);
        fileHelper.setListener(new AttachmentManager.AttachmentListener() {
            @Override
            public void onRemove(Object fileObject) {
                fileHelper.removeFile(fileObject);
                item.getValue().getFiles().remove(fileObject);
                if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                    text.setText("");
                } else {
                    text.setText(getHintText(item));
                }
            }

            @Override
            public void onUploadSuccess(Object fileObject, UploadFileResultContent content, String filepath) {
                // The uploaded URL and size become a new voice file on whatever item `currentItem`
                // points to at that moment.
                addVoiceFile(content.getData().getUrl(), content.getData().getSize());
            }
        });
        final LinearLayout addButton = (LinearLayout) itemview.findViewById(R.id.setting_add_file_btn);
        if (item.isCan_edit()) {
            addButton.setVisibility(View.VISIBLE);
            // Only ACTION_DOWN starts a recording; every event is consumed so the button does not
            // also produce clicks.
            addButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        // Blocks scrolling while recording so that moving the finger is read as a
                        // cancel gesture and does not scroll the form; dispatchTouchEvent puts
                        // back a listener that lets events through.
                        scrollView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        voiceRecording = true;
                        // These fields hand the recording context to dispatchTouchEvent and
                        // addVoiceFile, which have no other link to this row.
                        CreateExcelActivity.this.fileHelper = fileHelper;
                        currentItem = item;
                        voiceHintText = addButtonText;
                        voiceButtonLayout = addButton;
                        // Reference point: the row's bottom edge plus 50dp, minus the current
                        // scroll offset.
                        voiceStartY = itemview.getY() + itemview.getHeight() + UiUtils.dpToPx(50) - scrollView.getScrollY();
                        voiceInput.startRecord(0);
                        addButtonText.setText("");
                        addButton.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
                        voiceCancelled = false;
                        System.out.println("onTouch y=" + voiceStartY);
                    }
                    return true;
                }
            });
            root.setBackgroundColor(0xffffffff);
        } else {
            addButton.setVisibility(View.GONE);
            root.setBackgroundColor(BG_COLOR_LIGHT);
            title.setTextColor(TEXT_COLOR_GRAY);
            text.setTextColor(TEXT_COLOR_GRAY);
        }
        if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
            text.setText("");
        } else {
            text.setText(getHintText(item));
        }
        String isOption = "0";
        if (!item.isCan_edit() || item.getIs_option().equals("1")) {
            isOption = "0";
        } else {
            isOption = "1";
        }
        if (isOption.equals("1")) {
            optionImg.setVisibility(View.VISIBLE);
        } else {
            optionImg.setVisibility(View.GONE);
        }
        fileHelper.setFiles(item.getValue().getFiles());
        contentRoot.addView(itemview);
        itemview.setTag(item);
    }

    /**
     * Watches every touch while recording, before any view gets it. The event is always passed on
     * to super afterwards, so normal dispatch still happens.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (voiceRecording) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger ends the recording. Scrolling is unblocked first, then the
                // recording is either cancelled or finished depending on the last drag state.
                voiceRecording = false;
                // 设置回顶层scrollview
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                if (voiceCancelled) {
                    voiceInput.cancelRecord();
                } else {
                    voiceInput.finishRecord();
                }
                // Restores the button and drops the references so a later press starts from a
                // clean state.
                voiceHintText.setText("");
                voiceButtonLayout.setBackgroundResource(R.drawable.chat_voice_input_bg);
                voiceHintText = null;
                voiceButtonLayout = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // With voiceStartY at 900 and ITEM_SPACING at 240px, a finger at 600 (delta -300)
                // enters the cancel state and one at 700 (delta -200) leaves it. A delta of
                // exactly -240 matches neither test and keeps the current state.
                if (event.getY() - voiceStartY < -ITEM_SPACING) {
                    if (!voiceCancelled) {
                        voiceCancelled = true;
                        voiceInput.showCancelHint();
                    }
                } else if (event.getY() - voiceStartY > -ITEM_SPACING) {
                    if (voiceCancelled) {
                        voiceCancelled = false;
                        voiceInput.hideCancelTip();
                    }
                }
                System.out.println("" + event.getY());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Makes the given manager and item the target for the camera, file and audio results, then
     * shows the source menu. Type "4" items get one extra option. The chosen label is compared
     * against the option texts to decide what to open.
     */
    public void showAttachmentMenu(AttachmentManager manager, ShenpiCustomItemContent item) {
        fileHelper = manager;
        currentItem = item;
        ArrayList<String> items = new ArrayList<String>();
        items.add("");
        items.add("");
        if (item.getValue().getType().equals("4")) {
            items.add("");
        }
        items.add("");
        final CharSequence[] options = items.toArray(new CharSequence[items.size()]);
        DialogUtils2.createTitledBuilder(this, "").setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence selected = options[which];
                if (selected.equals("")) {
                    takePhoto();
                } else if (selected.equals("")) {
                    pickFile();
                } else if (selected.equals("")) {
                    ActivityNavigator.openAudioChooser(CreateExcelActivity.this);
                }
            }
        }).setTitle("").create().show();
    }

    /**
     * Uses a millisecond timestamp under the image folder as the capture path so that each photo
     * gets its own file name; the path is kept in a field because the camera result does not carry
     * it back.
     */
    public void takePhoto() {
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 下面这句指定调用相机拍照后的照片存储的路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        // Request code 8 is the one onActivityResult treats as a camera capture.
        startActivityForResult(intent, 8);
    }

    /**
     * Opens the file chooser; results arriving with request code 31 are handled as chosen files.
     */
    public void pickFile() {
        ActivityNavigator.openFileChooser(this, false);
    }

    /**
     * Returns the item's hint unchanged; rows use it as placeholder text.
     */
    private String getHintText(final ShenpiCustomItemContent item) {
        String hint = item.getHint();
        return hint;
    }

    /**
     * Renders open-page, text and date items through ApplicationCustomerSettingItemView. The click
     * handler depends on the item's type and editability: editable rows open the matching picker
     * after recording `currentItem`, and read-only rows with a value open a detail page for it.
     */
    private void addNormalItem(final ShenpiCustomItemContent item) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView applicationItemView = (ApplicationCustomerSettingItemView) itemview.findViewById(R.id.application_item);
        ImageView divider = (ImageView) itemview.findViewById(R.id.divider);
        ImageView applicationArrow = (ImageView) itemview.findViewById(R.id.application_arrow);
        RelativeLayout settingRoot = (RelativeLayout) itemview.findViewById(R.id.setting_root);
        // The row is attached before the setup calls below; refreshItemText later finds it among
        // contentRoot's children by its tag.
        contentRoot.addView(itemview);
        // A long press clears the field view's content in every mode.
        settingRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                applicationItemView.clear();
                return true;
            }
        });
        String isOption = "";
        if (!item.isCan_edit() || item.getIs_option().equals("1")) {
            isOption = "";
        } else {
            isOption = "";
        }
        if (isOpenPageType(item) || item.isReferenceItem()) {
            applicationArrow.setVisibility(View.VISIBLE);
            applicationItemView.setup(0, item.getName(), getHintText(item), isOption);
            // Reference items open the reference picker whether or not the item is editable.
            if (item.isReferenceItem()) {
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = item;
                        ActivityNavigator.openReferenceOptionPicker(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic());
                    }
                });
            } else {
                if (item.isCan_edit()) {
                    settingRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentItem = item;
                            // Type "12" has three paths: a member of a group chosen in another
                            // item, an approver selection (check_hint "2"), or any user.
                            if (item.getValue().getType().equals("12")) {
                                // value_ref4logic names a block and item whose value is a group
                                // id. The referenced item must be found in the named block, or the
                                // click does nothing.
                                if (item.getValue_ref4logic()!=null && item.getValue_ref4logic().getLogic().equals("group.member.uids")) {
                                    ExcelAppApproverItem referItem = excelApp.findBlockById(item.getValue_ref4logic().getBlock_key());
                                    if(referItem!=null){
                                        ShenpiCustomItemContent referValueItem = referItem.findItem(item.getValue_ref4logic().getItem_key());
                                        if(referValueItem!=null){
                                            String groupId = referValueItem.getValue().getValue();
                                            // The referenced group has not been picked yet, so a
                                            // toast is shown instead of an empty picker.
                                            if (groupId.equals("")) {
                                                UiUtils.showToast(""+referValueItem.getName()+"'", 10);
                                            } else {
                                                GroupInfo group = DataService.getInstance().getGroupInfo(groupId);
                                                // Passes the group's member ids plus the current
                                                // value as a separate list, and uses select_num (0
                                                // when it does not parse) as the selection limit.
                                                ArrayList<String> checkedIds = new ArrayList<>();
                                                ArrayList<String> lockedIds = new ArrayList<>();
                                                if(!currentItem.getValue().getValue().equals("")){
                                                    lockedIds.add(currentItem.getValue().getValue());
                                                }
                                                if(group!=null){
                                                    ArrayList<GroupUser> users = group.getGroup_users();
                                                    if(users!=null && !users.isEmpty()){
                                                        for(GroupUser user : users){
                                                            if(user!=null){
                                                                checkedIds.add(user.getUser_id());
                                                            }
                                                        }
                                                    }
                                                }

                                                ActivityNavigator.openGroupMemberPicker(currentActivity, 6, checkedIds, lockedIds, UiUtils.parseIntOr(currentItem.getValue_ref4logic().getSelect_num(),0));


                                            }
                                        }
                                    }

                                } else {
                                    if (item.getCheck_hint() != null && item.getCheck_hint().equals("2")) {
                                        ArrayList<String> selectUsers = new ArrayList<String>();
                                        if (!item.getValue().getValue().equals("")) {
                                            selectUsers.add(item.getValue().getValue());
                                        }
                                        ArrayList<String> lockUsers = new ArrayList<>();
                                        // Unless every member may operate on the data, the picker
                                        // receives the config's approver list as its lock list.
                                        if(!configItem.isAllMemberDataOperator()){
                                            lockUsers = configItem.buildAllApproverList();
                                        }
                                        ActivityNavigator.openUserPicker(CreateExcelActivity.this, 6, lockUsers, selectUsers);
                                    } else {
                                        // Pre-selects the current user only when DataService still
                                        // knows the id.
                                        ArrayList<GroupUser> selectUsers = new ArrayList<GroupUser>();
                                        if (!item.getValue().getValue().equals("")) {
                                            GroupUser exsisting = DataService.getInstance().getGroupUser(item.getValue().getValue());
                                            if (exsisting != null) {
                                                selectUsers.add(exsisting);
                                            }
                                        }
                                        ActivityNavigator.openGroupUserList(CreateExcelActivity.this, 20, "", selectUsers);
                                    }
                                }
                            } else if (item.getValue().getType().equals("15")) {
                                // Type "15" opens the item picker with the current value and the
                                // item's value_ref4logic.
                                ActivityNavigator.openItemPicker(
                                        CreateExcelActivity.this,
                                        21,
                                        currentItem.getValue().getValue(), null, currentItem.getValue_ref4logic());
                            } else if (item.getValue().getType().equals("9")) {
                                // Type "9" opens the current user's detail page and not the stored
                                // value.
                                ActivityNavigator.openPersonDetail(
                                        CreateExcelActivity.this, currentUser.getId(), 1);
                            } else if (item.getValue().getType().equals("20")) {
                                // Type "20" opens the switch screen, passing true when type_extra
                                // is "0".
                                boolean boolAttendanceType = item.getValue().getType_extra().equals("0" )? true : false;
                                ActivityNavigator.openSwitch(CreateExcelActivity.this,boolAttendanceType);

                            }else {
                                // Any other open-page type falls back to the generic option
                                // picker.
                                ActivityNavigator.openOptionPicker(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), "");
                            }
                        }
                    });
                } else if (!item.getValue().getValue().equals("")) {
                    // Read-only rows with a value open a detail page that matches the type. Rows
                    // without a value get no click handler.
                    if (item.getValue().getType().equals("9")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openType9ValueDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("10")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openType10ValueDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("11")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openType11ValueDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("14")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openType14ValueDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("13")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openType13ValueDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("12")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The stored user may have been removed; a toast is shown instead
                                // of opening an empty detail page.
                                GroupUser user = DataService.getInstance().getGroupUser(item.getValue().getValue());
                                if (user != null) {
                                    ActivityNavigator.openUserDetail(CreateExcelActivity.this, user);
                                } else {
                                    UiUtils.showToast("该用户已被移除公司", 10);
                                }
                            }
                        });
                    } else if (item.getValue().getType().equals("15")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.openGroupDetail(CreateExcelActivity.this, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("20")) {
                        applicationArrow.setVisibility(View.VISIBLE);
                        settingRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Location values are stored as [longitude, latitude] by the
                                // request-53 result, so get(1) (latitude) and get(0) (longitude)
                                // are passed in that order. Any other list size does nothing.
                                if (item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
                                    excelApp.findBlockBySubItemId(item.getKey());
                                    ActivityNavigator.openCheckinLocation((Activity) CreateExcelActivity.this, "",
                                            item.getValue().getValues().get(1),
                                            item.getValue().getValues().get(0),
                                            (CheckinListContent.CheckinItemContent) null);
                                }
                            }
                        });
                    }
                }
            }
        } else if (isTextType(item)) {
            // Text rows edit in place: mode 1 makes the field editable, and a click on the row
            // starts editing.
            settingRoot.setBackgroundResource(R.drawable.transparent);
            applicationArrow.setVisibility(View.GONE);
            if (item.isCan_edit()) {
                applicationItemView.setup(1, item.getName(), getHintText(item), isOption);
                // Type "3" is limited to one line and two decimal places.
                if (item.getValue().getType().equals("3")) {
                    applicationItemView.setTextLines(1);
                    applicationItemView.setNumberDecima(2);
                }
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applicationItemView.startEdit();
                    }
                });
                //监听edittext里内容变化
                applicationItemView.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
                    @Override
                    public void onTextChanged(String content) {

                        // Writes only when the text actually changed, so repeated callbacks with
                        // the same text do not trigger a recalculation. A change to a type "3"
                        // item updates every auto-computed item whose logic mentions its key.
                        if (!item.getValue().getValue().equals(content)) {
                            item.getValue().setValue(content);
                            item.getValue().setValue_name(content);
                            //类型3的值变化时，重新计算依赖它的自动计算条目
                            if(item.getValue().getType().equals("3")){
                                recomputeDependents(item);
                            }
                        }
                    }
                });
            } else {
                applicationItemView.setup(0, item.getName(), getHintText(item), isOption);
            }
        } else if (isDateType(item)) {
            // Date rows open the picker that matches the item: year-only when isChooseYear is set,
            // date for "5", date-time for "6". Read-only rows hide the arrow and get no handler.
            applicationArrow.setVisibility(View.VISIBLE);
            applicationItemView.setup(0, item.getName(), getHintText(item), isOption);
            if (item.isCan_edit()) {
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isChooseYear()) {
                            showYearPicker(item, applicationItemView);
                        } else if (item.getValue().getType().equals("5")) {
                            showDatePicker(item, applicationItemView);
                        } else if (item.getValue().getType().equals("6")) {
                            showDateTimePicker(item, applicationItemView);
                        }
                    }
                });
            } else {
                applicationArrow.setVisibility(View.GONE);
            }
        } else if (isUserListType(item)) {
            // User list (type "24") and group list (type "25") rows pre-select the current ids
            // that are still cached, dropping any that no longer resolve.
            applicationArrow.setVisibility(View.VISIBLE);
            applicationItemView.setup(0, item.getName(), getHintText(item), isOption);
            if (item.isCan_edit()) {

                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = item;

                        if (item.getValue().getType().equals("24")) {
                            ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
                            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                                for (String id : item.getValue().getValues()) {
                                    GroupUser existingUser = DataService.getInstance().getGroupUser(id);
                                    if (existingUser != null) {
                                        groupUsers.add(existingUser);
                                    }
                                }
                            }
                            ActivityNavigator.openGroupUserList(CreateExcelActivity.this, 30, "", groupUsers);
                        } else if (item.getValue().getType().equals("25")) {
                            ArrayList<Parcelable> groupUsers = new ArrayList<Parcelable>();
                            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                                for (String id : item.getValue().getValues()) {
                                    GroupInfo existingUser = DataService.getInstance().getGroupInfo(id);
                                    if (existingUser != null) {
                                        groupUsers.add(existingUser);
                                    }
                                }
                            }
                            ActivityNavigator.openGroupInfoList(CreateExcelActivity.this, 31, groupUsers);
                        }
                    }
                });
            } else {
                // Read-only rows with values open a single detail page for one entry, or a list
                // page for several.
                if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                    settingRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.getValue().getType().equals("24")) {

                                if (item.getValue().getValues().size() == 1) {
                                    GroupUser user = DataService.getInstance().getGroupUser(item.getValue().getValues().get(0));
                                    if (user != null) {
                                        ActivityNavigator.openUserDetail(CreateExcelActivity.this, user);
                                    } else {
                                        UiUtils.showToast("该用户已被移除公司", 10);
                                    }
                                } else {
                                    ActivityNavigator.openUserList(CreateExcelActivity.this, item.getValue().getValues(), "");
                                }
                            } else if (item.getValue().getType().equals("25")) {
                                if (item.getValue().getValues().size() == 1) {
                                    ActivityNavigator.openGroupDetail(CreateExcelActivity.this, item.getValue().getValues().get(0));
                                } else {
                                    ActivityNavigator.openGroupInfos(CreateExcelActivity.this, item.getValue().getValues());
                                }
                            }
                        }
                    });
                }
            }
        }
        // Read-only styling is applied last so that it overrides the colors set up by the branches
        // above.
        if (!item.isCan_edit()) {
            settingRoot.setBackgroundColor(BG_COLOR_LIGHT);
            applicationItemView.setTextColor(TEXT_COLOR_GRAY);
            applicationItemView.setTextHintColor(TEXT_COLOR_GRAY);
            applicationItemView.setTitleColor(TEXT_COLOR_GRAY);
        }
        // The tag must be set before refreshItemText, which finds the row by comparing tags with
        // the item; without it the stored value would not be shown.
        itemview.setTag(item);
        refreshItemText(item);
    }

    /**
     * Renders option types (for example "7", "8" and "16") as a list of chosen options. A
     * placeholder row is added first, and refreshMultipleValues then replaces it with the actual
     * values.
     */
    private void addMultipleItem(final ShenpiCustomItemContent item) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        contentRoot.addView(itemview);
        ImageView arrow = (ImageView) itemview.findViewById(R.id.application_arrow);
        ImageView optionImg = (ImageView) itemview.findViewById(R.id.setting_option_img);
        TextView title = (TextView) itemview.findViewById(R.id.setting_title);
        title.setText(item.getName());
        LinearLayout itemRoot = (LinearLayout) itemview.findViewById(R.id.setting_mutiple_root);
        RelativeLayout settingRoot = (RelativeLayout) itemview.findViewById(R.id.setting_root);
        boolean canEdit = item.isCan_edit();
        // Reference items take precedence over editability; editable rows open the plain option
        // picker after recording `currentItem`.
        if (item.isReferenceItem()) {
            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = item;
                    ActivityNavigator.openReferenceOptionPicker(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic());
                }
            });
        } else if (canEdit) {
            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = item;
                    ActivityNavigator.openOptionPicker(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName());
                }
            });
        } else if (item.getValue().getType().equals("8")) {
            arrow.setVisibility(View.GONE);
        } else if (item.getOptions_ref() != null && item.getValue().getValues() != null && !item.getValue().getValues().isEmpty() && !item.getValue().getValues().get(0).equals("")) {
            arrow.setVisibility(View.VISIBLE);
            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAppDetail(CreateExcelActivity.this, item.getOptions_ref().getApp_id(), item.getValue().getValues().get(0));
                }
            });
        } else {
            arrow.setVisibility(View.GONE);
        }
        //占位符
        addSelectOption(getHintText(item), "", true, false, itemRoot, canEdit, null);
        // Tagged before refreshMultipleValues, which finds this row by tag and rebuilds its option
        // list.
        itemview.setTag(item);
        if (!canEdit) {
            settingRoot.setBackgroundColor(BG_COLOR_LIGHT);
            title.setTextColor(TEXT_COLOR_GRAY);
        }
        // The option marker is shown only when the row is editable and required.
        String isOption = "0";
        if (!item.isCan_edit() || item.getIs_option().equals("1")) {
            isOption = "0";
        } else {
            isOption = "1";
        }
        if (isOption.equals("1")) {
            optionImg.setVisibility(View.VISIBLE);
        } else {
            optionImg.setVisibility(View.GONE);
        }
        refreshMultipleValues(item, canEdit);
    }

    /**
     * Renders a special item as a single line of text that opens its table when tapped. The option
     * marker depends only on is_option, not on editability.
     */
    private void addOneTextItem(final ShenpiCustomItemContent item) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_onetext_item, null);
        contentRoot.addView(itemview);
        ImageView optionImg = (ImageView) itemview.findViewById(R.id.setting_option_img);
        TextView title = (TextView) itemview.findViewById(R.id.setting_title);
        title.setText(item.getName());
        itemview.setTag(item);
        String isOption = "0";
        if (item.getIs_option().equals("1")) {
            isOption = "0";
        } else {
            isOption = "1";
        }
        if (isOption.equals("1")) {
            optionImg.setVisibility(View.VISIBLE);
        } else {
            optionImg.setVisibility(View.GONE);
        }
        refreshOneTextItem(item);
    }

    /**
     * Finds the special item's row by tag identity, shows value_name, and rebinds the click.
     * Auto-computed results call it again to refresh the text.
     */
    private void refreshOneTextItem(final ShenpiCustomItemContent item) {
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemview = contentRoot.getChildAt(i);
            if (itemview.getTag() == item) {
                RelativeLayout settingRoot = (RelativeLayout) itemview.findViewById(R.id.setting_root);
                TextView selectText = (TextView) itemview.findViewById(R.id.setting_mutiple_root);
                String selectName = item.getValue().getValue_name();
                selectText.setText(selectName);
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position in `items` is stored and passed to the table screen; the
                        // request-96 result later reads an index back and uses it with items.get.
                        tableIndex = items.indexOf(item);
                        ActivityNavigator.openExcelTable(currentActivity, excelAppId,excelApp, item.getValue().getTable_tpl(), tableIndex, item.getKey(), item.getName(), item.isSpecial());
                    }
                });
                break;
            }
        }
    }

    /**
     * Rebuilds a tagged option row from the item's values. Both the placeholder and earlier values
     * are removed first, so calling it repeatedly leaves no duplicates.
     */
    private void refreshMultipleValues(final ShenpiCustomItemContent item, boolean canEdit) {
        // Type "8" rows show an icon beside each value and link read-only values to their detail
        // page.
        boolean small = item.getValue().getType().equals("8");
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemview = contentRoot.getChildAt(i);
            if (itemview.getTag() == item) {
                LinearLayout itemRoot = (LinearLayout) itemview.findViewById(R.id.setting_mutiple_root);
                itemRoot.removeAllViews();
                if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                    // Type "7" shows only the first value even when the list holds more; other
                    // types show one row per value, taking the name at the same index in
                    // getShowValue_names.
                    if (item.getValue().getType().equals("7")) {
                        addSelectOptionSimple(item.getValue().getShowValue_names().get(0), item.getValue().getValues().get(0), false, itemRoot, canEdit, item.getOptions_ref());
                    } else {
                        for (int k = 0; k < item.getValue().getValues().size(); k++) {
                            addSelectOption(item.getValue().getShowValue_names().get(k), item.getValue().getValues().get(k), false, small, itemRoot, canEdit, item.getOptions_ref());
                        }
                    }
                } else {
                    //占位符
                    addSelectOption(getHintText(item), "", true, small, itemRoot, canEdit, null);
                }
                break;
            }
        }
    }

    /**
     * Inflates a row for each visible item in `items` order, then fills in followers and the
     * creator line. Branch order decides the row type: an item in the open-page, text or date
     * group is rendered as a normal row even if it is special. Types not covered by any branch get
     * no row. Nothing happens without a config.
     */
    private void renderItems() {
        if (configItem != null) {
            for (ShenpiCustomItemContent item : items) {
                if (!item.isNeedToShowItem()) continue;
                if (isOpenPageType(item) || isTextType(item) || isDateType(item)) {
                    addNormalItem(item);
                } else if (isOptionType(item)) {
                    addMultipleItem(item);
                } else if (item.getValue().getType().equals("4") || item.getValue().getType().equals("19")) {
                    addFileItem(item);
                } else if (item.getValue().getType().equals("18")) {
                    addVoiceItem(item);
                } else if (item.getValue().getType().equals("17")) {
                    addSeparator(item);
                } else if (item.isSpecial()) {
                    addOneTextItem(item);
                } else if (isTableType(item)) {
                    addArrayItem(item);
                }
            }
            // Followers are shown once rows exist, so this sits after the item loop.
            refreshFollowers();
            // A new record has no creator, so the line is hidden; otherwise it shows the nickname
            // if cached, followed by the formatted creation time.
            if (excelAppContent == null) {
                creatorNameText.setVisibility(View.GONE);
            } else {
                GroupUser creator = DataService.getInstance().getGroupUser(excelAppContent.getUser_id());
                if (creator != null) {
                    creatorNameText.setText(creator.getNickname() + " " + UiUtils.formatDateTime(excelAppContent.getCreated()));
                } else {
                    creatorNameText.setText("" + UiUtils.formatDateTime(excelAppContent.getCreated()));
                }
            }
        }
    }

    /**
     * Renders a table item: a title bar, one row per existing table entry, and an add button. The
     * add button sends a copy of the template to the editor with index -1, which the result
     * handler treats as a new row.
     */
    private void addArrayItem(final ShenpiCustomItemContent item) {
        View itemview = currentActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
        contentRoot.addView(itemview);
        ImageView divider = (ImageView) itemview.findViewById(R.id.divider);
        ImageView optionImg = (ImageView) itemview.findViewById(R.id.setting_option_img);
        TextView title = (TextView) itemview.findViewById(R.id.setting_title);
        title.setText(item.getName());
        LinearLayout itemRoot = (LinearLayout) itemview.findViewById(R.id.setting_array_root);
        LinearLayout settingRoot = (LinearLayout) itemview.findViewById(R.id.setting_root);
        LinearLayout titleRoot = (LinearLayout) itemview.findViewById(R.id.setting_title_root);
        titleRoot.setBackgroundColor(DIVIDER_COLOR);
        LinearLayout addArray = (LinearLayout) itemview.findViewById(R.id.setting_array_add);
        boolean canEdit = item.isCan_edit();
        addArray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExcelAppApproverItem template = (ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.openExcelItemEditor(currentActivity, excelAppId, excelApp, template, -1, item.getKey(),"", true);
            }
        });
        // Read-only tables hide the add button, and their rows open the viewer instead of the
        // editor.
        if (!canEdit) {
            title.setTextColor(TEXT_COLOR_GRAY);
            addArray.setVisibility(View.GONE);
        } else {
            addArray.setVisibility(View.VISIBLE);
        }
        itemview.setTag(item);
        String isOption = "0";
        if (!item.isCan_edit() || item.getIs_option().equals("1")) {
            isOption = "0";
        } else {
            isOption = "1";
        }
        if (isOption.equals("1")) {
            optionImg.setVisibility(View.VISIBLE);
        } else {
            optionImg.setVisibility(View.GONE);
        }
        // Also recalculates the sum items once the rows exist.
        refreshArrayItems(item, itemRoot, canEdit);
    }

    /**
     * Rebuilds all row views from the table. Sums are recalculated only when there is at least one
     * row.
     */
    private void refreshArrayItems(final ShenpiCustomItemContent item, final LinearLayout itemRoot, boolean canEdit) {
        itemRoot.removeAllViews();
        if (item.getValue().getTable() != null && !item.getValue().getTable().isEmpty()) {
            for (final ExcelAppModuleContent.ExcelAppApproverItem subFlowItem : item.getValue().getTable()) {
                addArrayRow(item, subFlowItem, itemRoot, canEdit);
            }
            recomputeSums();
        }
    }
    /**
     * Recalculates every auto-computed item whose logic contains "sum.table.items" from the whole
     * item list, refreshes its row, and then updates everything that depends on that sum.
     */
    private void recomputeSums(){
        for(final ShenpiCustomItemContent cell : items){
            if(cell.isAutoComputeValue()
                    && cell.getValue_ref4logic().getLogic().contains("sum.table.items")
                    ){
                // A fresh calculator is created for each sum item; its callback refreshes the row
                // of the item it reports.
                ValueCalculator calculator = new ValueCalculator();
                calculator.setResultListener(new ValueCalculator.ResultListener() {
                    @Override
                    public void onResult(ValueCalculator calculator, ShenpiCustomItemContent item) {
                        refreshItemView(item);
                    }
                });
                calculator.calculate(cell,items);
                recomputeDependents(cell);
            }
        }
    }
    /**
     * Inflates one table row, binds it, and appends it. Appending keeps the child order equal to
     * the table order, which updateArrayRow relies on when it replaces a row by index.
     */
    private void addArrayRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem subFlowItem, final ViewGroup parent, boolean canEdit) {
        View arrayItemLayout = currentActivity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
        bindArrayRow(item, subFlowItem, parent, canEdit, arrayItemLayout);
        LinearLayout.LayoutParams itemLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(arrayItemLayout, itemLayoutParam);
    }

    /**
     * Binds one table entry's view. Also used by updateArrayRow to rebind an existing view after
     * its entry is replaced, so it sets listeners and texts without inflating anything.
     */
    private void bindArrayRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem subFlowItem, final ViewGroup parent, boolean canEdit, final View arrayItemLayout) {
        LinearLayout deleteButton = (LinearLayout) arrayItemLayout.findViewById(R.id.setting_array_delete);
        RelativeLayout root = (RelativeLayout) arrayItemLayout.findViewById(R.id.setting_array_child_root);
        TextView title = (TextView) arrayItemLayout.findViewById(R.id.setting_title);
        TextView text = (TextView) arrayItemLayout.findViewById(R.id.setting_text);
        ImageView arrowImg = (ImageView) arrayItemLayout.findViewById(R.id.arrow_img);

        // The row view is tagged with the table entry and not with the table item.
        arrayItemLayout.setTag(subFlowItem);
        // Removes the view and the entry together so views and entries stay aligned. Sums are then
        // recalculated, and the table is marked changed so the next update includes it.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(arrayItemLayout);
                item.getValue().getTable().remove(subFlowItem);
                recomputeSums();
                itemChanged = true;
            }
        });
        // Editable rows open the editor with the entry's current position, looked up at click time
        // because earlier deletes shift positions.
        if (canEdit) {
            deleteButton.setVisibility(View.VISIBLE);
            arrowImg.setVisibility(View.GONE);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int arrayIndex = -1;
                    if (item.getValue().getTable() != null) {
                        arrayIndex = item.getValue().getTable().indexOf(subFlowItem);
                    }
                    ActivityNavigator.openExcelItemEditor(currentActivity, excelAppId, excelApp, subFlowItem, arrayIndex, item.getKey(), "", true);
                }
            });
        } else {
            title.setTextColor(TEXT_COLOR_GRAY);
            arrayItemLayout.setBackgroundColor(BG_COLOR_LIGHT);
            deleteButton.setVisibility(View.GONE);
            arrowImg.setVisibility(View.VISIBLE);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int arrayIndex = -1;
                    if (item.getValue().getTable() != null) {
                        arrayIndex = item.getValue().getTable().indexOf(subFlowItem);
                    }
                    ActivityNavigator.openExcelItemViewer(currentActivity, excelAppId, excelAppContent, subFlowItem, arrayIndex, item.getKey(), "", true);
                }
            });
        }
        // For records of flow type "FLOW_APP_TYPE_CAIGOU", the row shows the display values of the
        // fields keyed item_448 and item_456. For all other records, the entry's own title and
        // value helpers are used.
        if(excelAppContent!=null && excelAppContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")){
            ShenpiCustomItemContent itemName = subFlowItem.findItem("item_448");
            if(itemName!=null){
                title.setText(itemName.getValue().getValue_name());
            }
            ShenpiCustomItemContent itemValue = subFlowItem.findItem("item_456");
            if(itemValue!=null){
                text.setText(itemValue.getValue().getValue_name());
            }
        }else {
            title.setText(subFlowItem.getArraySubItemTitle());
            text.setText(subFlowItem.getArraySubItemValue());
        }


    }

    /**
     * Applies an editor result to the table item with the given key. Index -1 appends a new entry
     * and view. Any other index replaces the entry in place and rebinds the view at the same
     * position, which works because views and entries are kept in the same order.
     */
    private void updateArrayRow(ExcelAppModuleContent.ExcelAppApproverItem arrayFlowItem, String itemKey, int index) {
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View arrayTableView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent originalItem = (ShenpiCustomItemContent) arrayTableView.getTag();
            if (originalItem != null && originalItem.getKey().equals(itemKey)) {
                LinearLayout itemRoot = (LinearLayout) arrayTableView.findViewById(R.id.setting_array_root);
                if (index == -1) {
                    if (originalItem.getValue().getTable() == null) {
                        originalItem.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
                    }
                    originalItem.getValue().getTable().add(arrayFlowItem);

                    addArrayRow(originalItem, arrayFlowItem, itemRoot, true);
                }else{
                    originalItem.getValue().getTable().set(index,arrayFlowItem);
                    bindArrayRow(originalItem,arrayFlowItem,itemRoot,true,itemRoot.getChildAt(index));
                }
            }
        }
    }

    /**
     * Finds the row tagged with this item and shows its value_name. It expects the row to contain
     * an ApplicationCustomerSettingItemView, which only rows from addNormalItem provide.
     */
    private void refreshItemText(final ShenpiCustomItemContent item) {
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemview = contentRoot.getChildAt(i);
            if (itemview.getTag() == item) {
                ApplicationCustomerSettingItemView applicationItemView = (ApplicationCustomerSettingItemView) itemview.findViewById(R.id.application_item);
                applicationItemView.setTextContent(item.getValue().getValue_name());

                applicationItemView.refreshView();
                break;
            }
        }
    }

    /**
     * Adds one option line. Hint lines use a lighter color and no icon, value lines show an icon
     * only when small. Read-only lines are grayed out and, when small, hold a value and have an
     * options_ref, link to that value's app detail page.
     */
    private void addSelectOption(String name, final String value, boolean hint, boolean small, LinearLayout parent, boolean canEdit, final ShenpiCustomItemContent.OptionRefContent optionRef) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        final ImageView icon = (ImageView) itemview.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) itemview.findViewById(R.id.mutiple_text);
        RelativeLayout mutipleRoot = (RelativeLayout) itemview.findViewById(R.id.mutiple_root);
        text.setText(name);
        parent.addView(itemview);
        if (hint) {
            text.setTextColor(0xffaaaaaa);
            icon.setVisibility(View.GONE);
        } else {
            text.setTextColor(0xff333333);
            if (small) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        if (!canEdit) {
            text.setTextColor(TEXT_COLOR_GRAY);
            if (small && !value.equals("") && optionRef != null) {
                mutipleRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openAppDetail(CreateExcelActivity.this, optionRef.getApp_id(), value);
                    }
                });
            }
        }
    }

    /**
     * Single-value variant used for type "7": no icon, gray when read-only, and a detail link
     * whenever a value and options_ref exist.
     */
    private void addSelectOptionSimple(String name, final String value, boolean hint, LinearLayout parent, boolean canEdit, final ShenpiCustomItemContent.OptionRefContent optionRef) {
        View itemview = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView icon = (ImageView) itemview.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) itemview.findViewById(R.id.mutiple_text);
        RelativeLayout mutipleRoot = (RelativeLayout) itemview.findViewById(R.id.mutiple_root);
        text.setText(name);
        parent.addView(itemview);
        icon.setVisibility(View.GONE);
        if (!canEdit) {
            text.setTextColor(TEXT_COLOR_GRAY);
            if (!value.equals("") && optionRef != null) {
                mutipleRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openAppDetail(CreateExcelActivity.this, optionRef.getApp_id(), value);
                    }
                });
            }
        } else {
            text.setTextColor(0xff333333);
        }
    }

    /**
     * Option types are stored as a list of ids in values.
     */
    private boolean isOptionType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("7") || item.getValue().getType().equals("8") || item.getValue().getType().equals("16");
    }

    /**
     * Type "24" holds user ids and "25" group ids, both in values.
     */
    private boolean isUserListType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
    }

    /**
     * Types whose value is chosen on another screen and stored as a single value.
     */
    private boolean isOpenPageType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20");
    }

    /**
     * Table type; its rows live in the value's table list.
     */
    private boolean isTableType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("26");
    }

    /**
     * Type "5" is date-only and "6" date-time; both store text in value.
     */
    private boolean isDateType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("5") || item.getValue().getType().equals("6");
    }

    /**
     * File types whose files are kept in the value's file list.
     */
    private boolean isFileType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("4") || item.getValue().getType().equals("19")
                || item.getValue().getType().equals("18");
    }

    /**
     * Types edited as text in place. Types "21", "22" and "23" belong here but get format checks
     * in validateItem.
     */
    private boolean isTextType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("1") || item.getValue().getType().equals("2") || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("21") || item.getValue().getType().equals("23") || item.getValue().getType().equals("22");
    }

    /**
     * Appends picked photos to the current attachment target. The file list is created if the item
     * has none, and the row text is updated once after all photos are added.
     */
    private void addPhotoFiles(List<String> photos) {
        for (String photo : photos) {
            FileItemContent file = new FileItemContent();
            file.setFile_path(photo);
            file.setType("1");
            // Goes to the manager last set by showAttachmentMenu or a voice press, which may
            // belong to a different row than `currentItem` if the two were set at different times.
            fileHelper.addFile(file);
            if (currentItem.getValue().getFiles() == null) {
                currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
            }
            currentItem.getValue().getFiles().add(file);
        }
        // Finds the current item's row by tag identity to update its text.
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View child = contentRoot.getChildAt(i);
            if (child.getTag() == currentItem) {
                TextView text = (TextView) child.findViewById(R.id.setting_text);
                text.setText("");
                break;
            }
        }
    }

    /**
     * Adds a non-image file, keeping its display name, to the current target in the same way
     * addPhotoFiles adds photos.
     */
    private void addFileWithName(String filePath, String fileName) {
        FileItemContent file = new FileItemContent();
        file.setFile_path(filePath);
        file.setType("3");
        file.setFile_name(fileName);
        fileHelper.addFile(file);
        if (currentItem.getValue().getFiles() == null) {
            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        currentItem.getValue().getFiles().add(file);
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View child = contentRoot.getChildAt(i);
            if (child.getTag() == currentItem) {
                TextView text = (TextView) child.findViewById(R.id.setting_text);
                text.setText("");
                break;
            }
        }
    }

    /**
     * Adds an uploaded recording, keeping its reported length, to the current target; called from
     * the voice row's upload callback.
     */
    private void addVoiceFile(String filePath, String length) {
        FileItemContent file = new FileItemContent();
        file.setFile_path(filePath);
        file.setType("2");
        file.setLength(length);
        fileHelper.addFile(file);
        if (currentItem.getValue().getFiles() == null) {
            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        currentItem.getValue().getFiles().add(file);
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View child = contentRoot.getChildAt(i);
            if (child.getTag() == currentItem) {
                TextView text = (TextView) child.findViewById(R.id.setting_text);
                text.setText("");
                break;
            }
        }
    }

    /**
     * Routes results to the current target by request code and result code. While a config sync is
     * pending, it receives every result and none is handled here. Request code 36 carries three
     * different results, distinguished by result code 3, RESULT_OK or 58.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (configSync != null) {
            configSync.handleActivityResult(requestCode, resultCode, data);
        } else {
            // The camera result is used only if a file exists at the stored path; otherwise it is
            // ignored.
            if (requestCode == 8 && resultCode == RESULT_OK) {
                String photopath = UiUtils.getExistingPath(photoPath);
                if (photopath != null && !photopath.equals("")) {
                    List<String> paths = new ArrayList<String>();
                    paths.add(photopath);
                    addPhotoFiles(paths);
                }
            } else if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
                // A list of photo paths is added to the current attachment target in one batch.
                @SuppressWarnings("unchecked")
                List<String> pathResult = (List<String>) data.getExtras().getSerializable("key_photos");
                addPhotoFiles(pathResult);
            } else if (requestCode == 31 && resultCode == RESULT_OK && data != null) {
                // Chosen files that look like images are treated as photos; everything else keeps
                // its file name.
                String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
                String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                if (filePath != null && !filePath.equals("")) {
                    if (UiUtils.isImagePath(filePath)) {
                        List<String> paths = new ArrayList<String>();
                        paths.add(filePath);
                        addPhotoFiles(paths);
                    } else {
                        addFileWithName(filePath, fileName);
                    }
                }
            } else if (requestCode == 79 && resultCode == RESULT_OK && data != null) {
                // Replaces the current item's whole value object with the one picked, then
                // refreshes the row in the style that matches its type.
                ShenpiCustomValueContent changeItem = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
                if (currentItem != null && changeItem != null) {
                    currentItem.setValue(changeItem);
                    if (isOptionType(currentItem)) {
                        refreshMultipleValues(currentItem, true);
                    } else if (isOpenPageType(currentItem) || isTextType(currentItem) || isDateType(currentItem)) {
                        refreshItemText(currentItem);
                    }
                }
            }else if (requestCode == 36 && resultCode == 3 && data != null) {
                // User picker result: type "12" keeps the first user (only if still cached), type
                // "24" keeps all ids with their joined names. An empty result clears the field.
                ArrayList<GroupUser> users = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
                if(currentItem!=null && currentItem.getValue()!=null){
                    if(users!=null && !users.isEmpty()){
                        if(currentItem.getValue().getType().equals("12")){
                            GroupUser user = DataService.getInstance().getGroupUser(users.get(0).getUser_id());
                            if(user!=null){
                                currentItem.getValue().setValue(user.getUser_id());
                                currentItem.getValue().setValue_name(user.getNickname());
                            }
                        }else if(currentItem.getValue().getType().equals("24")) {
                           ArrayList<String> ids = new ArrayList<String>();
                           for(GroupUser user : users){
                               ids.add(user.getUser_id());
                           }
                           currentItem.getValue().setValues(ids);
                           currentItem.getValue().setValue_name(UiUtils.joinGroupUserNames(users));
                        }
                        refreshItemText(currentItem);
                    }else{
                        if(currentItem.getValue().getType().equals("12")){
                            currentItem.getValue().setValue("");
                        }else{
                            currentItem.getValue().setValues(new ArrayList<String>());
                        }
                        currentItem.getValue().setValue_name("");
                        refreshItemText(currentItem);
                    }
                }

            } else if (requestCode == 36 && resultCode == RESULT_OK && data != null) {
                // Group picker result: type "15" keeps the first group, type "25" keeps all ids
                // with their joined names. An empty result clears the field.
                ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
                if (groups != null && !groups.isEmpty()) {
                    if(currentItem.getValue().getType().equals("15")){
                        String oldValue = currentItem.getValue().getValue();
                        currentItem.getValue().setValue(groups.get(0).getGroup_id());
                        currentItem.getValue().setValue_name(groups.get(0).getGroup_name());
                        // Picking a different group (when one was already set) clears every member
                        // field whose value_ref4logic has logic "group.member.uids", points at
                        // this item's key, and lives in the block it names. Changing group A to B
                        // clears that field; picking A again keeps it.
                        if(!oldValue.equals("") && !oldValue.equals(groups.get(0).getGroup_id())){
                            for(ExcelAppApproverItem itemList : excelApp.getUser_list()){
                                if(itemList == null || itemList.getExcel_content_list()==null){
                                    continue;
                                }
                                for(ShenpiCustomItemContent item : itemList.getExcel_content_list()){
                                    if(item.getValue_ref4logic()!=null
                                            && item.getValue_ref4logic().getLogic().equals("group.member.uids")
                                            && item.getValue_ref4logic().getItem_key().equals(currentItem.getKey())
                                            && itemList.getExcel_key().equals(item.getValue_ref4logic().getBlock_key())){
                                        item.getValue().setValue("");
                                        item.getValue().setValue_name("");
                                        refreshItemText(item);
                                    }
                                }
                            }
                        }

                    }else if(currentItem.getValue().getType().equals("25")) {
                        ArrayList<String> ids = new ArrayList<String>();
                        for(GroupInfo group : groups){
                            ids.add(group.getGroup_id());
                        }
                        currentItem.getValue().setValues(ids);
                        currentItem.getValue().setValue_name(UiUtils.joinGroupNames(groups));
                    }
                    refreshItemText(currentItem);
                }else{
                    if(currentItem.getValue().getType().equals("15")){
                        currentItem.getValue().setValue("");
                    }else if(currentItem.getValue().getType().equals("25")) {
                        currentItem.getValue().setValues(new ArrayList<String>());
                    }
                    currentItem.getValue().setValue_name("");
                    refreshItemText(currentItem);
                }
            } else if (requestCode == 61 && resultCode == RESULT_OK && data != null) {
                // An unknown customer id clears the field and does not keep a stale value.
                String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
                CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
                if (customer != null) {
                    currentItem.getValue().setValue_name(customer.getName());
                    currentItem.getValue().setValue(customer.getId());
                } else {
                    currentItem.getValue().setValue("");
                    currentItem.getValue().setValue_name("");
                }
                refreshItemText(currentItem);
            } else if (requestCode == 53 && resultCode == RESULT_OK && data != null) {
                // The location name goes into both value and value_name, and values holds
                // [longitude, latitude] in that order.
                String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
                String longt = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
                String locationName = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
                if (currentItem != null) {
                    currentItem.getValue().setValue_name(locationName);
                    currentItem.getValue().setValue(locationName);
                    currentItem.getValue().setValues(new ArrayList<String>());
                    currentItem.getValue().getValues().add(longt);
                    currentItem.getValue().getValues().add(lat);
                    refreshItemText(currentItem);
                }
            } else if (requestCode == 36 && resultCode == 58) {
                // The picked followers replace the list and are also written into the template
                // right away.
                ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
                followerUids.clear();
                for(GroupUser user : users){
                    followerUids.add(user.getUser_id());
                }
                excelApp.setFollower_uids(followerUids);
                followerText.setText(UiUtils.joinUserNames(followerUids));
            } else if (requestCode == 96 && resultCode == RESULT_OK) {
                // Template result for a special table item: the returned entry becomes both the
                // single table row and the template, and the item's auto-computed value is
                // recalculated from it.
                int excelIndex = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", 0);
                ExcelAppApproverItem item = (ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
                ArrayList<ExcelAppApproverItem> table = new ArrayList<ExcelAppApproverItem>();
                table.add(item);
                ShenpiCustomItemContent excelItem = items.get(excelIndex);
                excelItem.getValue().setTable(table);
                excelItem.getValue().setTable_tpl(item);
                handleTableTemplate(excelItem);

            } else if (requestCode == 87 && resultCode == RESULT_OK) {
                // Row editor result. The index defaults to -1 (append). The changed flag is OR-ed
                // in, so once set it stays set. Sums are recalculated after the row is applied.
                int arrayIndex = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
                boolean shouldCreateNew = data.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false);
                itemChanged = itemChanged || data.getBooleanExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", false);
                String itemKey = data.getStringExtra("INTENT_EXCEL_ITEM_KEY");
                ExcelAppApproverItem arrayFlowItem = (ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
                updateArrayRow(arrayFlowItem, itemKey, arrayIndex);
                recomputeSums();
                // When the editor asks for another row, it reopens straight away with a fresh
                // template copy.
                if (shouldCreateNew) {
                    openItemByKey(itemKey);
                }
            }
        }
    }
    /**
     * Opens a new-row editor for each row whose item key matches. Rows without a tag are skipped.
     */
    private void openItemByKey(String itemKey){
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) itemView.getTag();
            if (item != null && item.getKey().equals(itemKey)) {
                ExcelAppApproverItem template = (ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.openExcelItemEditor(this, excelAppId,excelApp, template, -1, item.getKey(), "", true);
            }
        }
    }
    /**
     * Position in `items` of the special table most recently opened; set when its row is tapped.
     */
    private int tableIndex = 0;
    /**
     * Recalculates an auto-computed special item from the fields of its template. Its text row and
     * dependent items are refreshed through the callback. Items without a template, or that are
     * not both auto-computed and special, are left as they are.
     */
    public void handleTableTemplate(final ShenpiCustomItemContent excelItem){
        if(excelItem.getValue().getTable_tpl() != null && excelItem.getValue().getTable_tpl().getExcel_content_list()!=null){
            ExcelAppApproverItem approverTpl = excelItem.getValue().getTable_tpl();
            //自动计算的特殊条目按模板内容重新计算
            if(excelItem.isAutoComputeValue() && excelItem.isSpecial()){
                ValueCalculator calculator = new ValueCalculator();
                calculator.setResultListener(new ValueCalculator.ResultListener() {
                    @Override
                    public void onResult(ValueCalculator calculator, ShenpiCustomItemContent item) {
                        if(item!=null){
                            refreshOneTextItem(item);
                            recomputeDependents(item);
                        }
                    }
                });
                calculator.calculate(excelItem,approverTpl.getExcel_content_list());
            }
        }
    }
    //重新计算依赖该条目的自动计算条目
    private void recomputeDependents(final ShenpiCustomItemContent changedItem) {
        // Recalculates every non-special auto-computed item whose logic string contains the
        // changed item's key, with all items as input. Matching is by substring, and a single
        // calculator serves all matches.
        ValueCalculator calculator = new ValueCalculator();
        calculator.setResultListener(new ValueCalculator.ResultListener() {
            @Override
            public void onResult(ValueCalculator calculator, ShenpiCustomItemContent item) {
                refreshItemView(item);
            }
        });
        for (final ShenpiCustomItemContent cell : items) {
            if (cell.isAutoComputeValue() && !cell.isSpecial()
                    && cell.getValue_ref4logic().getLogic()
                    .contains(changedItem.getKey())
                    ) {
                calculator.calculate(cell, items);
            }
        }
    }
    /**
     * Same lookup as refreshItemText, used as the target of calculator callbacks.
     */
    private void refreshItemView(ShenpiCustomItemContent cell) {
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            View itemview = contentRoot.getChildAt(i);
            if (itemview.getTag() == cell) {
                ApplicationCustomerSettingItemView applicationItemView = (ApplicationCustomerSettingItemView) itemview
                        .findViewById(R.id.application_item);
                applicationItemView.setTextContent(cell.getValue()
                        .getValue_name());

                applicationItemView.refreshView();
                break;
            }
        }
    }
    /**
     * Reports whether any rendered row holds a value according to hasItemValue, stopping at the
     * first one found.
     */
    public boolean hasAnyValue() {
        boolean hasValue = false;
        for (int i = 0; i < contentRoot.getChildCount(); i++) {
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) contentRoot.getChildAt(i).getTag();
            if (hasItemValue(item)) {
                hasValue = true;
                break;
            }
        }
        return hasValue;
    }

    /**
     * The sync chose to abandon loading, so the screen closes without rendering.
     */
    @Override
    public void onConfigExit() {
        finish();
    }

    /**
     * Runs the deferred setup from onCreate, then cancels the sync and clears it so later activity
     * results are handled by this screen.
     */
    @Override
    public void onConfigRetry() {
        loadConfig();
        renderItems();
        configSync.cancel();
        configSync = null;
    }
    /**
     * Replaces the shared flow cache again so nothing from this screen remains in it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CreateCustomFlowActivity.flowCache = new HashMap<>();
    }
}
