/*
 * Lets the user compose a work record of text, photos, voice clips, files and a location, and
 * posts it either to a group or to a customer. Intent extras seed the target and location in
 * loadIntentData, bindViews wires every button, and refreshHeader redraws the
 * group/customer/location header from the shared fields. Pickers launched from the buttons report
 * back through onActivityResult, which updates those same fields or the attachment list.
 * Submitting uploads any attachments first, collects their file ids, and only then sends the
 * record with RecordSubmitTask.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.request.RecordSubmitTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.service.DataService;
import com.ikan.utility.EventTracker;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrmCreateWorkRecordActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY = "action.notify.createworkrecord";

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private EditText recordEditText;
    private LinearLayout voiceButton;
    private LinearLayout picButton;
    private LinearLayout locationButton;
    private LinearLayout groupButton;
    private LinearLayout customerButton;

    private HorizontalScrollView picScrollView;
    private LinearLayout picRoot;
    private LinearLayout fileRoot;
    private ActivityHelper activityHelper;

    private TextView locationText;
    private TextView groupText;
    private TextView customerText;
    private TextView groupTitle;
    private TextView customerTitle;
    private ImageView midDivider;
    private ImageView groupSelectIcon;
    private ImageView customerSelectIcon;

    /**
     * The two ids are kept mutually exclusive: each picker result in onActivityResult sets one and
     * clears the other, and an empty string means not set.
     */
    private String groupId = "";
    private String customerId = "";
    /**
     * Filled only inside the upload success callback, so it holds server file ids for the current
     * submit rather than local paths.
     */
    private ArrayList<String> fileIds = new ArrayList<String>();

    private String latitude = "";
    private String longitude = "";
    private String locationName = "";

    /**
     * The single list of pending attachments; every add or remove pushes the whole list back into
     * attachmentManager via setFiles so the preview matches it.
     */
    private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

    /**
     * Remembered across the camera round trip, because the camera writes straight to this file and
     * the result handler for request code 8 reads it back from here.
     */
    private String photoPath = "";
    private AttachmentManager attachmentManager;

    @Override
    public void refreshView(boolean flag) {
        // Relies on views and activityHelper created in bindViews, so this must not run before
        // onCreate has finished binding.
        refreshHeader();
        activityHelper.resume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm_create_work_record);

        // Intent data is read first so the ids and location are already settled when the views are
        // bound.
        loadIntentData();
        bindViews();
    }

    // 加载从页面传入的数据
    private void loadIntentData() {
        Intent intent = getIntent();
        // An id passed in is kept only if DataService already knows it; for example a group id
        // missing from its cache is reset to "" and then treated as absent.
        groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");
        if(groupId == null) {
            groupId = "";
        }
        else {
            GroupInfoContent.GroupInfo groupInfo = DataService.getInstance().getGroupInfo(groupId);
            if(groupInfo == null) {
                groupId = "";
            }
        }
        customerId = intent.getStringExtra("INTENT_CUSTOMER_ID_KEY");
        if(customerId == null) {
            customerId = "";
        }
        else {
            CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
            if(customer == null) {
                customerId = "";
            }
        }
        if(groupId.equals("") && customerId.equals("")) {
            // 若GROUP ID和CUSTOMER ID都是空，则默认为个人
            groupId = UiUtils.getPersonalGroupId(currentUser.getId());
        }

        // Each location extra falls back to "" so later equals checks and the submit call never
        // see null from here.
        latitude = intent.getStringExtra("INTENT_LOCATION_LAT_KEY");
        if(latitude == null) {
            latitude = "";
        }
        longitude = intent.getStringExtra("INTENT_LOCATION_LONG_KEY");
        if(longitude == null) {
            longitude = "";
        }
        locationName = intent.getStringExtra("INTENT_LOCATION_NAME_KEY");
        if(locationName == null) {
            locationName = "";
        }
    }

    private void bindViews() {
        recordEditText = (EditText)findViewById(R.id.record_edit_text);
        voiceButton = (LinearLayout)findViewById(R.id.record_voice_btn);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });
        picButton = (LinearLayout)findViewById(R.id.record_pic_btn);
        picButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });
        locationButton = (LinearLayout)findViewById(R.id.record_location_btn);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked location, customer or group is applied only when its result reaches
                // onActivityResult, not here.
                ActivityNavigator.toLocationSelect(CrmCreateWorkRecordActivity.this, false);
            }
        });
        customerButton = (LinearLayout)findViewById(R.id.record_customer_btn);
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.toCustomerSelect(CrmCreateWorkRecordActivity.this, currentUser.getId(), 1);
            }
        });
        groupButton = (LinearLayout)findViewById(R.id.record_group_btn);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.toGroupSelect(CrmCreateWorkRecordActivity.this, 16, "", null);
            }
        });

        locationText = (TextView)findViewById(R.id.record_location_text);
        groupText = (TextView)findViewById(R.id.record_group_text);
        customerText = (TextView)findViewById(R.id.record_customer_text);
        groupTitle = (TextView)findViewById(R.id.record_group_title);
        customerTitle = (TextView)findViewById(R.id.record_customer_title);
        midDivider = (ImageView)findViewById(R.id.mid_divider);

        leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmDiscard returns true only when nothing has been edited; otherwise it
                // shows its own dialog, which calls finish itself if confirmed.
                if(confirmDiscard()) {
                    finish();
                }
            }
        });
        rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("新工作记录");
        titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("确定");

        picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
        picRoot = (LinearLayout) findViewById(R.id.pic_root);
        fileRoot = (LinearLayout) findViewById(R.id.file_root);
        // activityHelper is created before attachmentManager because the manager is handed this
        // helper; refreshView and onPause also call into it.
        activityHelper = new ActivityHelper(this);
        activityHelper.attach(null, null);

        attachmentManager = new AttachmentManager(this, true, picScrollView, picRoot, fileRoot, activityHelper, new AttachmentManager.AttachmentListener() {
            @Override
            public void onRemove(Object o) {
                // Removing by object identity from the shared list, then re-pushing the list,
                // keeps files and the manager's preview in step.
                files.remove(o);
                attachmentManager.setFiles(files);
            }

            @Override
            public void onUploaded(Object o, UploadFileResultContent result, String filePath) {

            }
        });

        groupSelectIcon = (ImageView) findViewById(R.id.record_group_select_icon);
        customerSelectIcon = (ImageView) findViewById(R.id.record_customer_select_icon);

    }

    private void refreshHeader() {
        // 当前身份没有客户管理权限
        if(!DataService.getInstance().hasCustomerPermission(currentUser.getId())) {
            midDivider.setVisibility(View.GONE);
            customerButton.setVisibility(View.GONE);
        }

        // The selected target shows its value text under a title shrunk to 10dip, while the other
        // title stays at 14dip with its value hidden.
        if(groupId.equals("") && customerId.equals("")) {
            // 默认个人
            groupSelectIcon.setImageResource(R.drawable.ic_select);
            customerSelectIcon.setImageResource(R.drawable.ic_unselect);
            groupText.setText("个人");
            groupText.setVisibility(View.VISIBLE);
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            customerText.setVisibility(View.GONE);
            customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        else {
            if(!groupId.equals("")) {
                groupSelectIcon.setImageResource(R.drawable.ic_select);
                customerSelectIcon.setImageResource(R.drawable.ic_unselect);
                groupText.setVisibility(View.VISIBLE);
                groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                customerText.setVisibility(View.GONE);
                customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // The name is looked up on every refresh; an id not found in DataService leaves
                // whatever text the view already had.
                GroupInfoContent.GroupInfo groupInfo = DataService.getInstance().getGroupInfo(groupId);
                if(groupInfo != null) {
                    groupText.setText(groupInfo.getGroup_name());
                }
            }
            else if(!customerId.equals("")) {
                groupSelectIcon.setImageResource(R.drawable.ic_unselect);
                customerSelectIcon.setImageResource(R.drawable.ic_select);
                groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                groupText.setVisibility(View.GONE);
                customerText.setVisibility(View.VISIBLE);
                customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
                if(customer != null) {
                    customerText.setText(customer.getName());
                }
            }
        }

        // Shows a placeholder instead of a blank line when no location is chosen.
        if(locationName.equals("")) {
            locationText.setText("无位置");
        }
        else {
            locationText.setText(locationName);
        }
    }

    private boolean confirmDiscard() {
        boolean discard = true;
        // Any non-blank text, any attachment (voice clips included) or any location counts as
        // unsaved work, so a location passed in by the intent alone is enough to trigger the
        // prompt.
        if(!recordEditText.getText().toString().trim().equals("") || !files.isEmpty() || !locationName.equals("")) {
            discard = false;
        }
        // The dialog is asynchronous: this method has already returned false by the time the user
        // answers, so the confirm button has to finish the activity on its own.
        if(!discard) {
            DialogUtils2.createTitledBuilder(this, "确定放弃已编辑的内容?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create()
                    .show();
        }
        // Callers finish or pass on the back key only when this is true.
        return discard;
    }

    /**
     * 点击图片按钮出现附加内容菜单
     */
    public void showAttachMenu() {
        // 隐藏已弹出的输入法
        UiUtils.hideSoftInput(this, recordEditText);
        // 附件选择
        ArrayList<String> items = new ArrayList<String>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        // The labels double as the dispatch keys below, so renaming an entry here means changing
        // the matching comparison; the cancel entry matches no branch and just dismisses.
        final CharSequence[] items1 = items.toArray(new CharSequence[items.size()]);
        DialogUtils2.createTitledBuilder(this, "")
                .setItems(items1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                // Dismissed before branching so the menu is gone before the
                                // camera, album or file picker opens.
                                dialog.dismiss();
                                if (items1[item].equals("相机")) {
                                    // 进入相机
                                    takePhoto();
                                } else if (items1[item].equals("从相册选择")) {
                                    // 进入相册
                                    pickFromAlbum();
                                } else if (items1[item].equals("附件")) {
                                    // 进入附件列表
                                    ActivityNavigator.toFileChoose(CrmCreateWorkRecordActivity.this);
                                }
                            }
                        }).setTitle("请选择").create().show();
    }

    /**
     * 拍照
     */
    public void takePhoto() {
        // A millisecond timestamp gives each shot a fresh file name under IMAGE_DIR.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photoPath)));
        // Request code 8 is the one onActivityResult checks to handle the captured photo.
        startActivityForResult(cameraIntent, 8);
    }

    /**
     * 从相册中选择图片
     */
    public void pickFromAlbum() {
        ActivityNavigator.toAlbumSelect(this, false);
    }

    /**
     * Each path becomes an attachment of type "1"; the manager is refreshed once after the whole
     * batch rather than per photo.
     */
    private void addPhotos(List<String> paths) {
        FileItemContent fi;
        for(String path : paths) {
            fi = new FileItemContent();
            fi.setType("1");
            fi.setFile_path(path);
            files.add(fi);
        }
        attachmentManager.setFiles(files);
    }

    /**
     * Non-image files are stored as type "3" together with their display name.
     */
    private void addFile(String path, String fileName) {
        FileItemContent fi = new FileItemContent();
        fi.setFile_path(path);
        fi.setType("3");
        fi.setFile_name(fileName);
        files.add(fi);
        attachmentManager.setFiles(files);
    }

    public void startVoiceInput() {
        UiUtils.hideSoftInput(this, recordEditText);
        VoiceInputDialog vi = new VoiceInputDialog(this, false, new VoiceInputDialog.ContentSubmitListener() {

            @Override
            public void onSubmit(String text, ArrayList<String> audioPaths, ArrayList<String> long_list) {
                // Empty recognized text discards the whole submission, including any recorded
                // audio; otherwise the text is appended to what is already typed and the cursor
                // moved to the end.
                if (!text.equals("")) {
                    String string = recordEditText.getText().toString() + text;
                    recordEditText.setText(string);
                    recordEditText.setSelection(string.length());
                    // audioPaths and long_list are read pairwise by index, so long_list must have
                    // at least as many entries as audioPaths.
                    for(int i = 0; i < audioPaths.size(); i++) {
                        addVoiceFile(audioPaths.get(i), long_list.get(i));
                    }
                }
            }
        });
        vi.show();
    }

    private void submit() {
        // Text is mandatory even when attachments are present; a blank or whitespace-only body
        // stops here.
        if(recordEditText.getText().toString().trim().equals("")) {
            UiUtils.showToast("请输入内容", 10);
            return;
        }

        // Attachments must be uploaded before the record exists, because the record refers to them
        // only by the file ids the upload returns.
        if(!files.isEmpty()) {
            FileUploadManager fileUploadManager = new FileUploadManager(files, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    showLoading();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> results) {
                    // Cleared first so a second submit after an earlier upload does not send stale
                    // or duplicate ids.
                    fileIds.clear();
                    for(FileItemContent uri : results) {
                        fileIds.add(uri.getFile_id());
                    }
                    // Loading stays visible into createRecord, whose own request hides it when the
                    // result arrives.
                    createRecord();
                }

                @Override
                public void onUploadFailed() {
                    // On failure nothing is submitted and the draft stays intact, so the user can
                    // tap confirm again.
                    hideLoading();
                    UiUtils.showToast("创建失败", 10);
                }
            });
            fileUploadManager.start();
        }
        else {
            // With no attachments fileIds is still empty and serializes as an empty JSON array.
            createRecord();
        }
    }

    private void createRecord() {
        // Trimmed the same way as the check in submit, so the sent body never has leading or
        // trailing whitespace.
        String content = recordEditText.getText().toString().trim();
        String groups = "";
        // groupId为用户id时表示个人，不传群组
        if(!groupId.equals("") && !groupId.equals(currentUser.getId())) {
            groups = groupId;
        }
        // fileIds goes out as a JSON array string, e.g. ids a and b become ["a","b"].
        RecordSubmitTask rs = new RecordSubmitTask(groups, customerId, content, JSON.toJSONString(fileIds), locationName, longitude, latitude);
        rs.setListener(new RequestListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onResult(BaseContent result) {
                hideLoading();
                // Loading is hidden before the check so it disappears on both success and failure.
                if (UiUtils.checkResult(result, CrmCreateWorkRecordActivity.this, false)) {
                    EventTracker.onEvent(CrmCreateWorkRecordActivity.this,"CREATE_WORK_RECORD_SUCCESS");
                    UiUtils.showToast("创建成功", 10);
                    // finish only schedules closing, so the statements after it still run: the two
                    // static fields on SmartCoverActivity are set and the customer's cached record
                    // time is updated.
                    finish();
                    SmartCoverActivity.draftPath = customerId;
                    SmartCoverActivity.draftText = groupId;
                    // 修改客户在本地的工作记录访问时间
                    if(!customerId.equals("")) {
                        // The new time is set on the cached customer and then saveCustomers is
                        // called; an id no longer in the cache is skipped.
                        CustomerListContent.CustomerItemContent cic = DataService.getInstance().getCustomer(customerId);
                        if(cic != null) {
                            cic.setLatest_wr_time(UiUtils.getCurrentTime());
                            DataService.getInstance().saveCustomers();
                        }
                    }
                } else {
                    UiUtils.showToast("创建失败", 10);
                }

            }
        });
        rs.execute();
    }

    private void addVoiceFile(String url, String time) {
        FileItemContent fi = new FileItemContent();
        fi.setType("2");
        fi.setFile_path(url);
        fi.setLength(time);
        files.add(fi);
        attachmentManager.setFiles(files);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the resume in refreshView so the helper follows the activity's visible
        // lifecycle.
        activityHelper.pause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            // 相机返回
            if (resultCode == RESULT_OK) {
                // Nothing is attached when processing yields null or an empty path, for example
                // when the shot file was not written.
                String path = UiUtils.processCapturedImage(photoPath);
                if(path != null && !path.equals("")) {
                    ArrayList<String> paths = new ArrayList<String>();
                    paths.add(path);
                    addPhotos(paths);
                }
            }
        } else if(requestCode == 11) {
            // 相册返回
            if (resultCode == RESULT_OK) {
                // The photo list comes back as a serializable extra under key_photos and is added
                // as one batch.
                Bundle bundle = data.getExtras();
                @SuppressWarnings("unchecked")
                List<String> photos = (List<String>) bundle.getSerializable("key_photos");
                addPhotos(photos);
            }
        } else if(requestCode == 31) {
            // 附件选择返回
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
                String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                if(path != null && !path.equals("")) {
                    // A chosen file that is an image is shown with the photos as type "1" rather
                    // than as a generic file.
                    if(UiUtils.isImageFile(path)) {
                        // 是图片
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(path);
                        addPhotos(paths);
                    }
                    else {
                        addFile(path, fileName);
                    }
                }
            }
        } else if(requestCode == 53) {
            // 定位选择返回
            if (resultCode == RESULT_OK) {
                // Unlike loadIntentData, these values are taken as returned, with no fallback to
                // "".
                latitude = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
                longitude = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
                locationName = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
            }
        } else if(requestCode == 61) {
            // 客户选择返回
            if (resultCode == RESULT_OK) {
                // Choosing a customer clears the group, so the record goes to that customer alone.
                customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
                groupId = "";
            }
        } else if(requestCode == 36) {
            // 群组选择返回
            if (resultCode == RESULT_OK) {
                // Choosing a group clears the customer, keeping exactly one target.
                groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
                customerId = "";
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press while the discard dialog is up; with nothing
        // edited the key passes to the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && !confirmDiscard()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
