/*
 * Builds one page of a procurement application form. The page has a fixed first item (name,
 * estimated amount, purpose), any number of added item rows, a description and attachments. The
 * host activity must be a CreateApplicationActivity. init stores it and the application to show,
 * onCreateView builds the views, and onVisible then fills them from that application. The budget
 * fields of the first item and of every row call updateTotal on text change, which sums them into
 * the total field. The activity's submit listener runs submit, which validates every item and
 * requires approvers before calling activity.submitApplication.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemsData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.KeyboardLayout;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationProcurementFragment2 extends AbstractAppraiseFragment {
    /**
     * Application passed to init; when non-null it is redrawn into the views on every onVisible
     * call.
     */
    private ApplicationWrapper application;
    /**
     * Cast from the Activity given to init, so any other host type throws ClassCastException
     * there. initViews and setHalfWidth use it, so init must run before onCreateView.
     */
    private CreateApplicationActivity activity;
    /**
     * Kept from onCreateView so addItemView can inflate extra rows later.
     */
    private LayoutInflater inflater = null;

    private int mode = 0; // 页面模式

    private LinearLayout addNewRoot;
    private TextView addNewText;

    /**
     * The first item's fields live in the page layout; extra items are rows in itemContainer that
     * reuse the ids setting_1, setting_2 and setting_3.
     */
    private ApplicationSettingItemView itemName;
    private ApplicationSettingItemView budgetAmount;
    private ApplicationSettingItemView purpose;
    private LinearLayout itemContainer;

    /**
     * Shows the summed budget; input is disabled and it starts at "0.00".
     */
    private ApplicationSettingItemView totalAmount;

    /**
     * 附件logo容器
     */
    private HorizontalScrollView attachmentScroll;

    /**
     * 附件Logo 容器
     */
    private LinearLayout attachmentContainer;

    /**
     * 文件显示条
     */
    private LinearLayout filesRoot;

    /**
     * 附件管理器
     */
    private AttachmentManager attachmentManager;
    /**
     * 加载文件菜单
     */
    private LinearLayout addFileButton;

    /**
     * Set by takePhoto before the camera starts and read back in onActivityResult, because the
     * result intent is not used to find the photo.
     */
    private String photoPath = "";
    /**
     * Free-text description; also loaded from and sent with the application's desc.
     */
    private ApplicationSettingItemView description;

    @Override
    public void init(Activity activity, Object object, int mode) {
        // Throws ClassCastException unless the host is a CreateApplicationActivity.
        this.activity = (CreateApplicationActivity) activity;
        this.mode = mode;
        this.application = (ApplicationWrapper) object;
    }

    @Override
    public void onVisible(boolean isVisibleToUser) {
        // Runs on every call whatever isVisibleToUser is, so the views must already exist.
        // showApplication clears old rows before re-adding them.
        if(this.application != null){
            showApplication(this.application);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = this.inflater.inflate(R.layout.page_create_application_procurement, container, false);
        initViews(rootView);
        return rootView;
    }
    /**
     * Wires the fixed fields, the attachment area, keyboard and submit listeners, and the add-row
     * button. Uses the activity field, so init must have run first.
     */
    private void initViews(View rootView){
        itemName = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_1);
        itemName.setup(1, "待购项目", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        setHalfWidth(itemName);

        budgetAmount = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_2);
        // Called before setup on every budget field, the same order addItemView uses.
        budgetAmount.setNumberDecima(2);
        budgetAmount.setup(1, "预计金额", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        setHalfWidth(budgetAmount);
        // Recomputes the total on each edit of the first item's amount.
        budgetAmount.setApplicationEditTextListener(new ApplicationSettingItemView.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                updateTotal();
            }
        });

        purpose = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_3);
        purpose.setup(1, "用途", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });

        description = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_detail);
        description.setup(1, "说明", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });

        totalAmount = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_total);
        totalAmount.setup(0, "合计金额", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        totalAmount.setTextContent("0.00");
        totalAmount.disableInput();

        // 附件相关
        attachmentScroll = (HorizontalScrollView) rootView.findViewById(R.id.create_announcement_scrollview);
        attachmentScroll.setVisibility(View.GONE);
        attachmentContainer = (LinearLayout) rootView.findViewById(R.id.create_announcement_attachment);
        filesRoot = (LinearLayout) rootView.findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);
        // The manager owns the attachment scroll area, container and file strip. Removing an
        // attachment in its UI calls back here to drop it from the list that submit and hasContent
        // read.
        attachmentManager = new AttachmentManager(activity, true, attachmentScroll, attachmentContainer, filesRoot, null,new AttachmentManager.AttachmentListener() {
            @Override
            public void onAttachmentRemoved(Object attachment) {
                attachmentManager.removeAttachment(attachment);
            }
            @Override
            public void onUploadSuccess(Object attachment, UploadFileResultContent resultContent, String absoluteFilePath) {
            }
        });
        addFileButton = (LinearLayout) rootView.findViewById(R.id.setting_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddFileDialog();
            }
        });
        // Shared by the keyboard listener so each delayed post re-runs the same refresh.
        final Runnable refreshRunnable = new Runnable() {
            public void run() {
                refreshItemViews();
            }
        };
        // 根据键盘状态 重新布置界面
        activity.setOnKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onStateChanged(int state) {
                // Only state -2 triggers a refresh, posted 100 ms later on attachmentScroll. The
                // refresh also re-runs updateTotal.
                if (state == -2) {
                    attachmentScroll.postDelayed(refreshRunnable, 100);
                }
            }
        });


        itemContainer = (LinearLayout) rootView.findViewById(R.id.setting_item_root);
        addNewRoot = (LinearLayout) rootView.findViewById(R.id.add_new_root);
        addNewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null data argument adds an empty row.
                addItemView(null);
            }
        });
        addNewText = (TextView) rootView.findViewById(R.id.add_new_text);

        // Registers this page's submit on the hosting activity's submit action.
        activity.setOnSubmitListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Fills the form from a stored application. The description and attachments are set only when
     * getDesc is non-null.
     */
    public void showApplication(ApplicationWrapper application){
        if(application.getDesc() != null) {
            description.setTextContent(application.getDesc().getContent());
            ArrayList<FileItemContent> files = application.getDesc().getAttachments();
            attachmentManager.setAttachments(files);
        }

        // With no items the fixed fields and existing rows are left as they are.
        if (application.getItems() != null && !application.getItems().isEmpty()) {
            // 第一项填入固定的输入框，其余各项逐个添加
            ItemsData headData = application.getItems().get(0);
            itemName.setTextContent(headData.getSubtype());
            budgetAmount.setTextContent(headData.getSum());
            purpose.setTextContent(headData.getUsage());
            // Clears earlier rows so that repeated onVisible calls do not duplicate items 2..n.
            // For example, three items fill the fixed fields from item 0 and add two rows.
            itemContainer.removeAllViews();
            for (int i = 1; i < application.getItems().size(); i++) {
                addItemView(application.getItems().get(i));
            }
        }
        refreshItemViews();
        refreshItemNames();
        // The total comes from the stored amount, not from the item sums. It overwrites the value
        // updateTotal set inside refreshItemViews; an unparseable amount falls back to 0.0.
        Double total = UiUtils.parseDouble(application.getAmount(), 0.0d);
        totalAmount.setTextContent(UiUtils.formatDecimal((total + ""), 2));
    }
    /**
     * Inflates one extra item row and appends it. Its locals shadow the fixed-field members of the
     * same names.
     */
    private void addItemView(ItemsData data){
        // Inflated without a parent and then added with MATCH_PARENT by WRAP_CONTENT, so the
        // layout params come from addView.
        final View itemView = inflater.inflate(R.layout.listarray_application_procurement, null);
        itemContainer.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ApplicationSettingItemView itemName = (ApplicationSettingItemView) itemView.findViewById(R.id.setting_1);
        itemName.setup(1, "待购项目", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        setHalfWidth(itemName);

        ApplicationSettingItemView budgetAmount = (ApplicationSettingItemView) itemView.findViewById(R.id.setting_2);
        budgetAmount.setNumberDecima(2);
        budgetAmount.setup(1, "预计金额", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        budgetAmount.setApplicationEditTextListener(new ApplicationSettingItemView.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                updateTotal();
            }
        });
        setHalfWidth(budgetAmount);

        ApplicationSettingItemView purpose = (ApplicationSettingItemView) itemView.findViewById(R.id.setting_3);
        purpose.setup(1, "用途", new ApplicationSettingItemView.ItemActionListener() {
            public void onAction() {

            }
        });
        LinearLayout delete = (LinearLayout) itemView.findViewById(R.id.setting_3_delete);
        // Only added rows get a visible delete button; the first item cannot be removed.
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveItem(itemView);
            }
        });

        // Prefills the row from data; a null row keeps empty fields.
        if(data != null){
            itemName.setTextContent(data.getSubtype());
            budgetAmount.setTextContent(data.getSum());
            purpose.setTextContent(data.getUsage());
        }
    }

    /**
     * Sums the first item and every row in itemContainer, skipping empty fields. For example, 12.5
     * plus one row of 7.25 gives 19.75, which goes to formatDecimal with 2 places.
     */
    private void updateTotal(){
        Double total = 0d;
        String firstBudget = budgetAmount.getTextContent();
        if(!firstBudget.equals("")){
            total += UiUtils.parseDouble(firstBudget, 0.0d);
        }

        for (int i = 0; i < itemContainer.getChildCount(); i++){
            View view = itemContainer.getChildAt(i);
            // Each row is found by the shared setting_2 id inside that row's own view.
            ApplicationSettingItemView budget = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
            String itemBudget = budget.getTextContent();
            if(!itemBudget.equals("")){
                total += UiUtils.parseDouble(itemBudget, 0.0d);
            }
        }
        // A zero sum, including all fields empty, is written as "0.00" directly.
        if(total == 0){
            totalAmount.setTextContent("0.00");
        }else{
            totalAmount.setTextContent(UiUtils.formatDecimal((total + ""), 2));
        }

    }

    /**
     * Asks before deleting a row. On confirm it removes the row and recomputes the total; cancel
     * does nothing.
     */
    private void confirmRemoveItem(final View view){
        DialogUtils2.createTitledBuilder(activity, "确定移除采购项目?").setPositiveButton("确定"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemContainer.removeView(view);
                        updateTotal();
                    }
                }).setNegativeButton("取消"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }
    /**
     * Refreshes the fixed fields, the description and every row's three fields, then recomputes
     * the total from the current text.
     */
    private void refreshItemViews(){
        itemName.refresh();
        budgetAmount.refresh();
        purpose.refresh();
        description.refresh();
        for (int i = 0; i < itemContainer.getChildCount(); i++){
            View view = itemContainer.getChildAt(i);
            ((ApplicationSettingItemView) view.findViewById(R.id.setting_1)).refresh();
            ((ApplicationSettingItemView) view.findViewById(R.id.setting_2)).refresh();
            ((ApplicationSettingItemView) view.findViewById(R.id.setting_3)).refresh();
        }
        updateTotal();
    }

    /**
     * Refreshes only the name fields of the first item and all rows.
     */
    private void refreshItemNames(){
        itemName.refresh();
        for (int i = 0; i < itemContainer.getChildCount(); i ++){
            View v = itemContainer.getChildAt(i);
            ((ApplicationSettingItemView) v.findViewById(R.id.setting_1)).refresh();
        }
    }

    /**
     * 显示添加附件对话框
     */
    public void showAddFileDialog() {
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");

        final CharSequence[] itemsString = items.toArray(new CharSequence[items.size()]);

        // The choice is matched by its label text, not its index. The last entry matches no
        // branch, so picking it only dismisses the dialog.
        DialogUtils2.createTitledBuilder(activity, "")
                .setItems(itemsString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        CharSequence selectedContent = itemsString[which];
                        if (selectedContent.equals("相机")) {
                            takePhoto();
                        } else if (selectedContent.equals("从相册选择")) {
                            chooseFromAlbum();
                        } else if (selectedContent.equals("附件")) {
                            ActivityNavigator.openFileChooser(activity);
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    /**
     * 拍照
     */
    public void takePhoto() {
        // The file name is the current time in milliseconds, so each shot gets a new path under
        // AppConstants.PHOTO_DIR.
        photoPath = AppConstants.PHOTO_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        // Request code 8 is the one onActivityResult checks for camera results.
        startActivityForResult(intent, 8);
    }

    /**
     * 从相册选择
     */
    public void chooseFromAlbum() {
        ActivityNavigator.openPhotoAlbum(activity, false);
    }

    /**
     * 添加多个附件
     */
    public void addFiles(List<String> photos) {
        // Each path becomes an attachment of type "1"; an empty list adds nothing.
        for (String photo : photos) {
            FileItemContent content = new FileItemContent();
            content.setFile_path(photo);
            content.setType("1");
            attachmentManager.addAttachment(content);
        }
    }

    /**
     * 添加文件
     */
    private void addFile(String photo, String fileName) {
        // Non-image files are typed "3" and also keep their display name.
        FileItemContent content = new FileItemContent();
        content.setFile_path(photo);
        content.setType("3");
        content.setFile_name(fileName);
        attachmentManager.addAttachment(content);
    }
    /**
     * The view must have LinearLayout.LayoutParams or the cast throws. The width is half the
     * screen by integer division, so 1081 px gives 540.
     */
    private void setHalfWidth(View view){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = UiUtils.getScreenWidth(activity, 0) / 2;
        view.setLayoutParams(params);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 8 handles the photo written to photoPath, provided handleCapturedPhoto returns a
        // non-empty path.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                String selectedImagePath = UiUtils.handleCapturedPhoto(photoPath);
                if (selectedImagePath != null && !selectedImagePath.equals("")) {
                    ArrayList<String> photoList = new ArrayList<String>();
                    photoList.add(selectedImagePath);
                    addFiles(photoList);
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                addFiles((List<String>)(data.getExtras().getSerializable("key_photos")));
            }
        } else if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
                String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                if (filePath != null && !filePath.equals("")) {
                    boolean isPhoto = UiUtils.isImageFile(filePath);
                    if (isPhoto) {
                        ArrayList<String> photoList = new ArrayList<String>();
                        photoList.add(filePath);
                        addFiles(photoList);
                    } else {
                        addFile(filePath, fileName);
                    }
                }
            }
        }
    }
    /**
     * True if any field has text, any attachment or approver exists, or any extra row exists, even
     * an empty one.
     */
    public boolean hasContent(){
        if (!description.getTextContent().equals("")
                || !attachmentManager.getAttachments().isEmpty()
                || !activity.getApprovers().isEmpty()
                || !itemName.getTextContent().equals("")
                || !budgetAmount.getTextContent().equals("")
                || !purpose.getTextContent().equals("")
                || itemContainer.getChildCount() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Checks the first item and then each row in order: name, then a non-empty and valid amount,
     * then purpose. The first failure shows a toast and returns without submitting anything.
     */
    private void submit(){
        String desc = description.getTextContent();
        String firstItemName = itemName.getTextContent();
        String firstBudget = budgetAmount.getTextContent();
        String firstPurpose = purpose.getTextContent();

        if(firstItemName.equals("")){
            UiUtils.showToast("请输入待购项目", 10);
            return;
        }

        if(firstBudget.equals("")){
            UiUtils.showToast("请输入预计金额", 10);
            return;
        }else{
            if(!UiUtils.isValidNumber(firstBudget)){
                UiUtils.showToast("预计金额不合法", 10);
                return;
            }
        }

        if(firstPurpose.equals("")){
            UiUtils.showToast("请输入用途", 10);
            return;
        }
        // The first item is always index 0, followed by the rows in display order.
        ArrayList<ItemsData> items = new ArrayList<>();
        ItemsData item = new ItemsData();
        item.setSubtype(firstItemName);
        item.setSum(firstBudget);
        item.setUsage(firstPurpose);
        items.add(item);
        if(itemContainer.getChildCount() > 0){
            for (int i = 0; i < itemContainer.getChildCount(); i++){
                View view = itemContainer.getChildAt(i);
                ApplicationSettingItemView itemName = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
                ApplicationSettingItemView budgerAmount = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
                ApplicationSettingItemView purpose = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
                String itemNameText = itemName.getTextContent();
                String budgerAmountText = budgerAmount.getTextContent();
                String purposeText = purpose.getTextContent();
                if(itemNameText.equals("")){
                    UiUtils.showToast("请输入代购项目", 10);
                    return;
                }

                if(budgerAmountText.equals("")){
                    UiUtils.showToast("请输入预计金额", 10);
                    return;
                }else{
                    if(!UiUtils.isValidNumber(budgerAmountText)){
                        UiUtils.showToast("预计金额不合法", 10);
                        return;
                    }
                }

                if(purposeText.equals("")){
                    UiUtils.showToast("请输入用途", 10);
                    return;
                }

                item = new ItemsData();
                item.setSubtype(itemNameText);
                item.setSum(budgerAmountText);
                item.setUsage(purposeText);
                items.add(item);
            }
        }
        // Approvers are checked only after all items pass validation. The CC list is passed as the
        // activity returns it.
        ArrayList<String> buddies = activity.getApprovers();
        if(buddies.isEmpty()){
            UiUtils.showToast("请选择审批人", 10);
            return;
        }
        ArrayList<String> cc = activity.getCcUsers();
        String reason = "";
        // The second argument is null and reason is always empty; the attachments come straight
        // from the manager.
        activity.submitApplication(activity.getApplicationType(), null, items, buddies, cc, desc, reason, attachmentManager.getAttachments());
    }

}
