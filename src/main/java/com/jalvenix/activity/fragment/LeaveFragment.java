/*
 * Builds and drives the leave-request page of the create-application screen. It inflates a form of
 * setting items (leave type, duration in days, start and end dates, and detail text) plus an
 * attachment strip, and gives the host activity a submit listener. init must run before the view
 * is built, because initViews relies on the stored activity for pickers, listeners and screen
 * width. When init received an application wrapper, onVisible copies its description, attachments,
 * subtype, duration and times into the form. Camera, album and file-picker results arrive through
 * onActivityResult and go to the shared AttachmentManager. submit checks the fields in a fixed
 * order and passes the collected data to the activity's submitApplication.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class LeaveFragment extends AbstractAppraiseFragment {
    /**
     * Order matters here. submit stores the array index plus one as the subtype, and fillData
     * subtracts one to read it back, so reordering or inserting labels changes the meaning of
     * every stored subtype.
     */
    private static final String[] leaveTypes = {"事假", "病假", "丧假", "婚假", "年休假", "调休假",
            "产假", "陪产假"};

    private CreateApplicationActivity activity;
    private View rootView;
    private int pageIndex = 0;
    private LayoutInflater inflater = null;

    private ApplicationSettingItemView typeItem;
    private ApplicationSettingItemView daysItem;
    private ApplicationSettingItemView startDateItem;
    private ApplicationSettingItemView endDateItem;
    private ApplicationSettingItemView detailItem;

    /**
     * Null until a date is picked or fillData loads one. submit and hasInput treat null as no date
     * chosen. These calendars use Calendar's zero-based months.
     */
    private GregorianCalendar startCalendar = null;
    private GregorianCalendar endCalendar = null;

    private AttachmentManager fileHelper;

    private HorizontalScrollView announcementScroll;
    private LinearLayout announcementAttachment;
    private LinearLayout announcementFilesRoot;
    private LinearLayout addFileButton;

    /**
     * The application passed to init. While it is non-null, every onVisible call refills the form
     * from it.
     */
    private ApplicationContent.ApplicationWrapper wrapper = null;

    /**
     * Kept in a field so the listener is created and registered with the activity only once, even
     * if onCreateView runs again for this instance.
     */
    private KeyboardLayout.OnKeyboardStateListener keyboardStateListener = null;

    @Override
    public void init(Activity activity, Object data, int pageIndex) {
        // The cast means only CreateApplicationActivity can host this fragment. Leave pickers,
        // approver lists and submission all go through it.
        this.activity = (CreateApplicationActivity) activity;
        this.pageIndex = pageIndex;
        wrapper = (ApplicationContent.ApplicationWrapper) data;
    }

    @Override
    public void onVisible(boolean visible) {
        // Nothing is filled when init received no data, so the form stays empty.
        if (wrapper != null) {
            fillData(wrapper);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = this.inflater.inflate(
                R.layout.page_create_application_leave, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View contentView) {
        /*
         * Leave type
         */
        typeItem = (ApplicationSettingItemView) contentView.findViewById(R.id.setting_type);
        // The type is chosen from a picker, not typed. A pick writes the label into the item and a
        // clear resets it; submit later maps the label back to its index.
        typeItem.setup(0, "类型", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                // The activity owns the picker. This fragment only supplies the labels and reacts
                // to a pick or a clear.
                activity.showLeaveTypePicker(leaveTypes, new CreateApplicationActivity.OnItemPickedListener() {
                    @Override
                    public void onPicked(String content) {
                        typeItem.setTextContent(content);
                    }

                    @Override
                    public void onCleared() {
                        typeItem.reset();
                    }
                });
            }
        });
        setItemWidth(typeItem);

        /*
         * Days
         */
        daysItem = (ApplicationSettingItemView) contentView.findViewById(R.id.setting_days);
        daysItem.setup(1, "时长(天)", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
            }
        });
        daysItem.setNumberDecima(1);
        daysItem.setSingleLine(true);
        setItemWidth(daysItem);

        /* Start date */
        startDateItem = (ApplicationSettingItemView) contentView.findViewById(R.id.setting_start_date);
        startDateItem.setup(0, "开始", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                showDatePicker(true);
            }
        });
        setItemWidth(startDateItem);

        /* End date */
        endDateItem = (ApplicationSettingItemView) contentView.findViewById(R.id.setting_end_date);
        endDateItem.setup(0, "结束", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                showDatePicker(false);
            }
        });
        setItemWidth(endDateItem);

        /*
         * Detail
         */
        detailItem = (ApplicationSettingItemView) contentView.findViewById(R.id.setting_detail);
        detailItem.setup(1, "说明", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
            }
        });

        /*
         * Attachment files
         */
        announcementScroll = (HorizontalScrollView) contentView.findViewById(
                R.id.create_announcement_scrollview);
        // The scroll strip and file root start hidden and are handed to AttachmentManager together
        // with the attachment container.
        announcementScroll.setVisibility(View.GONE);
        announcementAttachment = (LinearLayout) contentView.findViewById(
                R.id.create_announcement_attachment);
        announcementFilesRoot = (LinearLayout) contentView.findViewById(
                R.id.create_announcement_files_root);
        announcementFilesRoot.setVisibility(View.GONE);
        fileHelper = new AttachmentManager(activity, true, announcementScroll,
                announcementAttachment, announcementFilesRoot, null,
                new AttachmentManager.AttachmentListener() {
                    @Override
                    public void onRemove(Object tag) {
                        // Removal from the strip is routed back to the manager itself, so removing
                        // a file needs only the tag it was shown with.
                        fileHelper.removeFile(tag);
                    }
                    @Override
                    public void onUploadSuccess(Object tag, UploadFileResultContent fileResult, String localFilePath) {
                    }
                });
        /* Add attachment button */
        addFileButton = (LinearLayout) contentView.findViewById(R.id.setting_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFileDialog();
            }
        });

        // Wraps refreshTextItems so the keyboard listener can post it with a delay.
        final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                refreshTextItems();
            }
        };

        // add listener for keyboard show/hide event, once per fragment instance
        if (keyboardStateListener == null) {
            // Only state -2 is acted on. The item refresh is posted on the scroll view 100 ms
            // later instead of running at once.
            keyboardStateListener = new KeyboardLayout.OnKeyboardStateListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == -2) {
                        announcementScroll.postDelayed(scrollRunnable, 100);
                    }
                }
            };
            activity.addKeyboardStateListener(keyboardStateListener);
        }

        // add submit listener for activity
        activity.setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's submit control runs this fragment's submit. initViews sets it
                // again each time the view is built.
                submit();
            }
        });
    }

    /**
     * Copies a stored application into the form. Description and attachments are skipped when
     * getDesc is null, but the item's subtype, duration, stime and etime are always read.
     */
    public void fillData(ApplicationContent.ApplicationWrapper wrapper) {
        if (wrapper.getDesc() != null) {
            detailItem.setTextContent(wrapper.getDesc().getContent());
            ArrayList<FileItemContent> fileList = wrapper.getDesc().getAttachments();
            fileHelper.setAttachments(fileList);
        }

        int typeIndex = UiUtils.parseIntOrDefault(wrapper.getItem().getSubtype(), 0);
        // The subtype is one-based: a stored subtype "2" gives index 1, the second label. This
        // matches submit, which writes the index plus one.
        typeItem.setTextContent(leaveTypes[typeIndex - 1]);
        daysItem.setTextContent(wrapper.getItem().getDuration());

        DateTime begin = new DateTime(wrapper.getItem().getStime());
        // date4j months run from 1 to 12, while GregorianCalendar expects 0 to 11, hence the minus
        // one; a stored month of 3 becomes 2. Hours, minutes and seconds are kept, so submit sends
        // the loaded time back unchanged unless a new date is picked.
        startCalendar = new GregorianCalendar(begin.getYear(), begin.getMonth() - 1, begin.getDay(), begin.getHour(), begin.getMinute(), begin.getSecond());
        DateTime end = new DateTime(wrapper.getItem().getEtime());
        endCalendar = new GregorianCalendar(end.getYear(), end.getMonth() - 1, end.getDay(), end.getHour(), end.getMinute(), end.getSecond());

        // The items show only the day part, although the calendars keep the full time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startDateItem.setTextContent(sdf.format(startCalendar.getTime()));
        endDateItem.setTextContent(sdf.format(endCalendar.getTime()));

        refreshTextItems();
        refreshPickers();
    }

    private void refreshTextItems() {
        daysItem.reset();
        detailItem.reset();
    }

    private void refreshPickers() {
        typeItem.reset();
        startDateItem.reset();
        endDateItem.reset();
    }

    /**
     * Opens a date dialog for the start or end date. It opens on the date already chosen for that
     * side, or on today when there is none. Confirming stores a new calendar at midnight and
     * updates the matching item.
     */
    private void showDatePicker(final boolean isStart) {
        int year;
        int month;
        int day;

        GregorianCalendar preCalendar = isStart ? startCalendar : endCalendar;
        if (preCalendar == null) {
            GregorianCalendar calendar = new GregorianCalendar();
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added here and subtracted again for setDate,
            // which therefore takes a zero-based month.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            year = preCalendar.get(Calendar.YEAR);
            month = preCalendar.get(Calendar.MONTH) + 1;
            day = preCalendar.get(Calendar.DAY_OF_MONTH);
        }

        final DatePickDialog picker = new DatePickDialog(activity);
        picker.setDate(year, month - 1, day);
        final AlertDialog dialog = DialogUtils2.createTitledBuilder(activity, "选择时间")
                .setView(picker.getView()).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int month = picker.getMonth();
                                final int day = picker.getDay();
                                final int year = picker.getYear();
                                // The picker's month is treated as one-based, so one is subtracted
                                // for the calendar. The time is fixed at 00:00, so a start and an
                                // end picked on the same day compare equal, which submit accepts.
                                GregorianCalendar tempCalendar = new GregorianCalendar(year, month - 1, day, 0, 0);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                if (isStart) {
                                    startCalendar = tempCalendar;
                                    startDateItem.setTextContent(sdf.format(startCalendar.getTime()));
                                } else {
                                    endCalendar = tempCalendar;
                                    endDateItem.setTextContent(sdf.format(endCalendar.getTime()));
                                }

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        // Keeps the dialog title in step with the picker, both on every date change and once right
        // after show.
        picker.setOnDateChangeListener(new DatePickDialog.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int monthOfYear,
                                      int dayOfMonth, int hourOfDay, int minute) {
                dialog.setTitle(picker.getTitle());
            }
        });
        dialog.setTitle(picker.getTitle());
        // However the dialog closes, by confirm, cancel or back, the picker items are reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshPickers();
            }
        });
    }

    /**
     * Shows a chooser with camera, album, attachment and cancel entries. The handler matches the
     * clicked label text, not its position, so the labels in the list and in the comparisons must
     * stay identical. Cancel matches none of them and only dismisses.
     */
    public void showAddFileDialog() {
        ArrayList<String> items = new ArrayList<String>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        final CharSequence[] itemContents = items.toArray(new CharSequence[items.size()]);
        AlertDialog dialog = DialogUtils2.createTitledBuilder(activity, "").setItems(itemContents,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CharSequence item = itemContents[which];
                        if (item.equals("相机")) {
                            openCamera();
                        } else if (item.equals("从相册选择")) {
                            openAlbum();
                        } else if (item.equals("附件")) {
                            ActivityNavigator.openAttachment(activity);
                        }
                    }
                }).setTitle("请选择").create();
        dialog.show();
    }

    private static final int REQUEST_CODE_CAMERA = 8;
    private static final int REQUEST_CODE_ALBUM = 11;
    private static final int REQUEST_CODE_ADD_FILE = 31;

    private String photoPath = "";

    public void openCamera() {
        // photoPath must last until onActivityResult, which reads it back for the camera request.
        // Each capture is named with the current time in milliseconds under IMAGE_DIR.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera app writes the image to this file URI instead of returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    public void openAlbum() {
        ActivityNavigator.openPhotoPicker(activity, false);
    }

    /**
     * Each path becomes an image attachment of type "1". Files of other kinds get type "3" in
     * addFile and also carry a display name.
     */
    public void addImageFiles(List<String> imageList) {
        for (String path : imageList) {
            FileItemContent file = new FileItemContent();
            file.setFile_path(path);
            file.setType("1");
            fileHelper.addAttachment(file);
        }
    }

    private void addFile(String path, String name) {
        FileItemContent file = new FileItemContent();
        file.setFile_path(path);
        file.setType("3");
        file.setFile_name(name);
        fileHelper.addAttachment(file);
    }

    /**
     * 调整宽度
     */
    private void setItemWidth(View item) {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) item.getLayoutParams();
        // Each setting item takes half the screen width, for example 540 px on a screen 1080 px
        // wide.
        param.width = UiUtils.getScreenWidth((Context) activity, 0) / 2;
        item.setLayoutParams(param);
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
        // For all three requests, any result code other than RESULT_OK is ignored.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // Only a non-empty path from toFilePath is added, so a capture that yields no usable
            // path adds nothing.
            String str = UiUtils.toFilePath(photoPath);
            if (str != null && !str.equals("")) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(str);
                addImageFiles(list);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK) {
            // The photo list arrives as a serializable extra under "key_photos", and each entry is
            // added as an image.
            List<String> list = (List<String>) data.getExtras().getSerializable("key_photos");
            addImageFiles(list);
        } else if (requestCode == REQUEST_CODE_ADD_FILE && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath == null || filePath.equals("")) {
                return;
            }
            // A chosen file that is an image becomes an image attachment. Anything else becomes a
            // generic file with its name.
            if (UiUtils.isImageFile(filePath)) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(filePath);
                addImageFiles(list);
            } else {
                addFile(filePath, fileName);
            }
        }
    }

    /**
     * True when any field, attachment or approver has been entered. A date counts as soon as its
     * calendar is set.
     */
    public boolean hasInput() {
        return !detailItem.getTextContent().equals("")
                || !fileHelper.getAttachments().isEmpty()
                || !activity.getApprovers().isEmpty()
                || !typeItem.getTextContent().equals("")
                || !daysItem.getTextContent().equals("")
                || startCalendar != null
                || endCalendar != null;
    }

    /**
     * Checks in this order and stops at the first failure with a toast: type, duration present,
     * duration valid, start date, end date, date order, approvers. The detail text and carbon
     * copies are optional.
     */
    private void submit() {
        String contentDesc = detailItem.getTextContent();

        String typeStr = typeItem.getTextContent();
        if (typeStr.equals("")) {
            UiUtils.showToast("请选择类型", 10);
            return;
        }
        // Maps the label back to its array index. If no label matches, type stays 0 and the first
        // leave type is sent.
        int type = 0;
        for (int i = 0; i < leaveTypes.length; i++) {
            if (typeStr.equals(leaveTypes[i])) {
                type = i;
                break;
            }
        }

        // The duration stays the entered string and is passed on unchanged once isValidDuration
        // accepts it.
        String days = daysItem.getTextContent();
        if (days.equals("")) {
            UiUtils.showToast("请输入时长", 10);
            return;
        } else if (!UiUtils.isValidDuration(days)) {
            UiUtils.showToast("时长不合法", 10);
            return;
        }

        // Dates are sent with a time. A picked date goes out as midnight, while a date loaded by
        // fillData keeps its stored time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate;
        if (startCalendar == null) {
            UiUtils.showToast("请选择开始时间", 10);
            return;
        } else {
            startDate = sdf.format(startCalendar.getTime());
        }

        String endDate;
        if (endCalendar == null) {
            UiUtils.showToast("请选择结束时间", 10);
            return;
        } else {
            endDate = sdf.format(endCalendar.getTime());
        }

        // Equal start and end are allowed, which covers a single-day leave picked on the same day
        // for both.
        if (startCalendar.before(endCalendar) || startCalendar.equals(endCalendar)) {
            // 正常的时间序列
        } else {
            UiUtils.showToast("结束必须晚于开始时间时间", 10);
            return;
        }

        // The activity holds the approvers and carbon copies, not this fragment; only approvers
        // are required.
        ArrayList<String> approvers = activity.getApprovers();
        if (approvers.isEmpty()) {
            UiUtils.showToast("请选择审批人", 10);
            return;
        }
        ArrayList<String> carbonCopys = activity.getCcList();

        ApplicationContent.ItemData itemData = new ApplicationContent.ItemData();
        // Converted back to one-based, so index 1 is sent as subtype "2".
        itemData.setSubtype("" + (type + 1));
        itemData.setStime(startDate);
        itemData.setEtime(endDate);
        itemData.setDuration(days);

        // The attachments go as the manager holds them, and a progress dialog is shown right after
        // this call returns.
        activity.submitApplication(activity.getApplicationType(), itemData, null, approvers, carbonCopys,
                contentDesc, "", fileHelper.getAttachments());
        DialogUtils.createProgressDialog(activity, "提交中...");
    }
}
