/*
 * Builds and drives a travel request form inside CreateApplicationActivity: start and return date
 * and location rows, a growable list of destination rows, a detail field and an attachment strip
 * run by AttachmentManager. The host calls init with an optional existing application wrapper.
 * onCreateView builds the views, and onVisible copies that wrapper into them through fillData.
 * Date fields open a picker dialog that writes yyyy-MM-dd text back, and attachment picks come
 * back through onActivityResult into the uploader. The activity's submit button calls submit,
 * which checks fields in a fixed order and hands the collected data to activity.submitApplication.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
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
import java.util.TimeZone;

public class CreateTravelFragment extends AbstractAppraiseFragment {

    /**
     * Host activity, cast in init; any other activity type fails there with a ClassCastException.
     */
    private CreateApplicationActivity activity;

    /**
     * startPlace and endPlace hold dates, not places: their actions open pickDate, and submit
     * reads them as the start and end times.
     */
    private ApplicationSettingItemView startPlace;
    private ApplicationSettingItemView startLocation;
    private ApplicationSettingItemView endPlace;
    private ApplicationSettingItemView endLocation;

    /**
     * Holds one inflated row per destination. Row order is the order sent on submit and the source
     * of each row's number.
     */
    private LinearLayout placeContainer;
    private LinearLayout addNewRoot;
    private TextView addNewText;

    private ApplicationSettingItemView detail;

    private HorizontalScrollView attachScroll;
    private LinearLayout attachmentRoot;
    private LinearLayout filesRoot;
    private LinearLayout addFileButton;
    /**
     * Owns the attachment list that hasData checks and submit sends; photos and files picked in
     * onActivityResult are added here.
     */
    private AttachmentManager uploader;

    private int position = 0;

    /**
     * Saved in onCreateView and reused by addDestinationRow, so rows can only be added once the
     * view exists.
     */
    private LayoutInflater inflater = null;

    /**
     * Non-null means an existing application is being shown; null means a blank form, which gets
     * one default destination row in initViews.
     */
    private ApplicationContent.ApplicationWrapper wrapper = null;

    @Override
    public void init(Activity activity, Object obj, int position) {
        // Fields are only stored here; views are filled later by onVisible, after onCreateView has
        // built them.
        this.activity = (CreateApplicationActivity) activity;
        this.position = position;
        wrapper = (ApplicationContent.ApplicationWrapper) obj;
    }

    @Override
    public void onVisible(boolean isVisibleToUser) {
        // Each visible call refills the views from the same wrapper.
        if (wrapper != null)
            fillData(wrapper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = this.inflater.inflate(R.layout.page_create_application_travel, container, false);

        initViews(v);

        return v;
    }

    private void initViews(View v) {
        LinearLayout row;
        row = (LinearLayout) v.findViewById(R.id.setting_travel_start);

        startPlace = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);
        startPlace.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                pickDate(startPlace);
            }
        });
        setHalfWidth(startPlace);

        startLocation = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);
        startLocation.setup(1, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {

            }
        });
        // Half width goes on the row's RelativeLayout root, not the item view, because
        // setHalfWidth needs LinearLayout params from the view's parent.
        setHalfWidth((RelativeLayout) row.findViewById(R.id.setting_2_root));

        row = (LinearLayout) v.findViewById(R.id.setting_travel_end);

        endPlace = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);
        endPlace.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                pickDate(endPlace);
            }
        });
        setHalfWidth(endPlace);

        endLocation = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);
        endLocation.setup(1, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
            }
        });
        setHalfWidth((RelativeLayout) row.findViewById(R.id.setting_2_root));

        detail = (ApplicationSettingItemView) v
                .findViewById(R.id.setting_detail);
        detail.setup(1, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
            }
        });

        // 附件的图片
        attachScroll = (HorizontalScrollView) v
                .findViewById(R.id.create_announcement_scrollview);
        attachScroll.setVisibility(View.GONE);

        attachmentRoot = (LinearLayout) v
                .findViewById(R.id.create_announcement_attachment);

        // 附件的file
        filesRoot = (LinearLayout) v.findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);

        // Removal only updates the uploader's list; finished uploads need no extra handling on
        // this page.
        uploader = new AttachmentManager(activity, true, attachScroll, attachmentRoot, filesRoot, null, new AttachmentManager.AttachmentListener() {

            @Override
            public void onRemove(Object removedItem) {
                uploader.removeAttachment(removedItem);
            }

            @Override
            public void onUploadFinished(Object item,
                          UploadFileResultContent result, String localPath) {
            }

        });

        addFileButton = (LinearLayout) v.findViewById(R.id.setting_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAttachmentMenu();
            }
        });

        // Refreshes the text fields once the soft keyboard is hidden, so their display matches
        // what was typed.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                resetTopFields();
            }
        };

        activity.setOnKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onStateChanged(int state) {
                // -2: 键盘收起
                if (state == -2) {
                    // The 100 ms delay lets the layout settle after the keyboard closes before the
                    // fields refresh.
                    attachScroll.postDelayed(refresh, 100);
                }
            }
        });

        placeContainer = (LinearLayout) v.findViewById(R.id.setting_travel_place_root);
        addNewRoot = (LinearLayout) v.findViewById(R.id.add_new_root);
        addNewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                addDestinationRow(false, null);
            }
        });
        addNewText = (TextView) v.findViewById(R.id.add_new_text);

        // 提交监听器
        activity.setOnSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // A blank form starts with one destination row that has no delete button; when editing,
        // fillData adds the rows.
        if (wrapper == null) {
            addDestinationRow(true, null);
        }
    }

    private void addDestinationRow(boolean isFullWidth, ApplicationContent.DestinationItem item) {
        // Inflated without a parent, so the layout params passed to addView set the row's width
        // and height.
        final View row = inflater.inflate(R.layout.listarray_application_travel, null);
        placeContainer.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final ApplicationSettingItemView placeView = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);
        placeView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
                pickDate(placeView);
            }
        });
        setHalfWidth(placeView);

        final ApplicationSettingItemView numberView = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);
        // The child count is read after addView, so the first row gets 1 and a row added when two
        // exist gets 3.
        numberView.setup(1, "" + UiUtils.formatNumber(placeContainer.getChildCount()) + "", new ApplicationSettingItemView.ItemActionListener() {
            @Override
            public void onAction() {
            }
        });
        setHalfWidth((RelativeLayout) row.findViewById(R.id.setting_2_root));

        LinearLayout deleteButton = (LinearLayout) row.findViewById(R.id.setting_2_delete);

        // Only the first row hides its delete button, so at least one destination row stays unless
        // more were added.
        if (isFullWidth) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmRemoveDestination(row);
            }
        });

        // Shows the number the next row will get, e.g. 2 rows present gives 3.
        addNewText.setText("" + UiUtils.formatNumber(placeContainer.getChildCount() + 1) + "");

        // When filling from saved data the arrival date is formatted for display, and the name
        // goes into the second field.
        if (item != null) {
            placeView.setTextContent(UiUtils.formatDate(item.getArrdate()));
            numberView.setTextContent(item.getName());
        }
    }

    private void confirmRemoveDestination(final View row) {
        // Removes a row only after the user confirms; cancelling leaves everything unchanged.
        DialogUtils2.createTitledBuilder(activity, "确定移除目的地?")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        placeContainer.removeView(row);

                        // Renumbering after removal keeps titles contiguous: removing row 2 of 3
                        // leaves rows 1 and 2, and the add label shows 3.
                        renumberDestinations();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    private void renumberDestinations() {
        // Titles follow the current child order, so every row's number matches its position.
        for (int i = 0; i < placeContainer.getChildCount(); i++) {
            View row = placeContainer.getChildAt(i);

            ApplicationSettingItemView numberView = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);
            numberView.setTitle("" + UiUtils.formatNumber(i + 1) + "");
        }

        addNewText.setText("" + UiUtils.formatNumber(placeContainer.getChildCount() + 1) + "");
    }

    /**
     * Refreshes the text-entry fields (locations, detail and each row's second field) so their
     * display state matches their content.
     */
    private void resetTopFields() {
        startLocation.refreshState();
        endLocation.refreshState();
        detail.refreshState();

        for (int i = 0; i < placeContainer.getChildCount(); i++) {
            View row = placeContainer.getChildAt(i);

            ApplicationSettingItemView numberView = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);

            numberView.refreshState();
        }
    }

    /**
     * Refreshes only the date fields, including every destination row's first field; run after a
     * date dialog closes.
     */
    private void resetDateFields() {
        startPlace.refreshState();
        endPlace.refreshState();

        for (int i = 0; i < placeContainer.getChildCount(); i++) {
            View row = placeContainer.getChildAt(i);

            ApplicationSettingItemView dateView = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);

            dateView.refreshState();
        }
    }

    /**
     * Seeds the picker from the field's current text or from today, then on confirm writes the
     * chosen date back to that same field.
     */
    private void pickDate(final ApplicationSettingItemView item) {
        Calendar c = null;

        String dateTextContent = item.getTextContent();

        // Empty text means no date chosen yet, so c stays null and today's date is used.
        if (!dateTextContent.equals("")) {
            // Parses the text with date4j, which takes the yyyy-MM-dd form this method writes, and
            // converts it to the default time zone.
            DateTime dateTime = new DateTime(dateTextContent);
            c = new GregorianCalendar();
            c.setTimeInMillis(dateTime.getMilliseconds(TimeZone.getDefault()));
        }

        int curYear, curMonth, curDay;

        if (c == null) {
            Calendar old = new GregorianCalendar();
            curYear = old.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added here and subtracted again in setDate:
            // January is 0, then 1, then 0 again.
            curMonth = old.get(Calendar.MONTH) + 1;
            curDay = old.get(Calendar.DAY_OF_MONTH);
        } else {
            curYear = c.get(Calendar.YEAR);
            curMonth = c.get(Calendar.MONTH) + 1;
            curDay = c.get(Calendar.DAY_OF_MONTH);
        }

        final DatePickDialog picker = new DatePickDialog(activity);
        picker.setDate(curYear, curMonth - 1, curDay);

        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(activity, "");
        builder.setView(picker.getContentView());
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int month = picker.getMonth();
                int day = picker.getDay();
                int year = picker.getYear();

                Calendar calendar = new GregorianCalendar();
                // The picker month is treated as one-based, so picker month 1 becomes
                // GregorianCalendar month 0 at midnight.
                calendar = new GregorianCalendar(year, month - 1, day, 0, 0);

                // The yyyy-MM-dd form written here is what pickDate parses again the next time the
                // field is opened.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                item.setTextContent(format.format(calendar.getTime()));
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The dialog is shown first so the listener below can change its title as the picker date
        // moves.
        final AlertDialog dialog = builder.show();
        picker.setOnDateChangedListener(new DatePickDialog.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int monthDayCount, int monthIndex) {
                dialog.setTitle(picker.getTitleText());
            }
        });

        dialog.setTitle(picker.getTitleText());
        // Dismissal runs on confirm and on cancel alike, so date fields refresh either way.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                resetDateFields();
            }
        });
    }

    public void showAttachmentMenu() {
        List<CharSequence> items = new ArrayList<CharSequence>();
        items.add("");
        items.add("");
        items.add("");
        items.add("");

        final CharSequence[] theItems = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(activity, "");
        builder.setItems(theItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                CharSequence txt = theItems[item];

                if (txt.equals("")) {
                    takePhoto();
                } else if (txt.equals("")) {
                    pickFromGallery();
                } else if (txt.equals("")) {
                    ActivityNavigator.openFileChooser(activity);
                }
            }
        });

        builder.setTitle("").create().show();
    }

    /**
     * Set by takePhoto and read back in onActivityResult, so it must keep its value while the
     * camera runs.
     */
    private String photoPath = "";

    public void takePhoto() {
        // Each capture gets a new path from the current time, so photos do not overwrite each
        // other.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photoPath)));
        // Request code 8 is the one onActivityResult checks to pick up this photo.
        startActivityForResult(intent, 8);
    }

    public void pickFromGallery() {
        ActivityNavigator.openPhotoPicker(activity, false);
    }

    /**
     * 添加照片到上传列表
     *
     * @param pictureFileNames
     */
    public void addPhotos(List<String> pictureFileNames) {
        // Each path becomes a separate attachment of type "1"; an empty list adds nothing.
        for (String item : pictureFileNames) {
            FileItemContent newUploadFile = new FileItemContent();
            newUploadFile.setFile_path(item);
            newUploadFile.setType("1");
            uploader.addAttachment(newUploadFile);
        }
    }

    /**
     * Non-image files from the chooser are added with type "3" and keep their display name.
     */
    private void addFile(String path, String name) {
        FileItemContent attachFileContent = new FileItemContent();
        attachFileContent.setFile_path(path);
        attachFileContent.setType("3");
        attachFileContent.setFile_name(name);
        uploader.addAttachment(attachFileContent);
    }

    /**
     * The view's parent must be a LinearLayout, or the cast fails; width is half the screen, e.g.
     * 1080 px gives 540.
     */
    private void setHalfWidth(View v) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        int width = UiUtils.getScreenWidth((Context) activity, 0) / 2;
        params.width = width;
        v.setLayoutParams(params);
    }

    /**
     * Copies saved data into the views, including one destination row per saved destination, then
     * refreshes both field groups.
     */
    public void fillData(ApplicationContent.ApplicationWrapper wrapper) {
        // Detail text and attachments are filled only when a description object is present.
        if (wrapper.getDesc() != null) {
            detail.setTextContent(wrapper.getDesc().getContent());
            ArrayList<FileItemContent> fileList = wrapper.getDesc().getAttachments();
            if (fileList != null) {
                uploader.setAttachments(fileList);
            }
        }

        startPlace.setTextContent(UiUtils.formatDate(wrapper.getItem().getStime()));
        startLocation.setTextContent(wrapper.getItem().getStartloc());
        endPlace.setTextContent(UiUtils.formatDate(wrapper.getItem().getEtime()));
        endLocation.setTextContent(wrapper.getItem().getBackloc());

        if (wrapper.getItem().getDsts() != null && !wrapper.getItem().getDsts().isEmpty()) {
            for (int i = 0; i < wrapper.getItem().getDsts().size(); ++i) {
                // The first saved destination is added with isFullWidth true, so, like a new
                // form's default row, it has no delete button.
                addDestinationRow(i == 0, wrapper.getItem().getDsts().get(i));
            }
        }

        resetTopFields();
        resetDateFields();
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
        // Handles the camera result from takePhoto; a null or empty processed path adds nothing.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            String path = UiUtils.processPhoto(photoPath);
            if (path != null && !path.equals("")) {
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.add(path);
                addPhotos(pathList);
            }
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Reads the selected photo paths from a serializable list stored under "key_photos" in
            // the result extras.
            addPhotos((List<String>) data.getExtras().getSerializable(
                    "key_photos"));
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

            if (path != null && !path.equals("")) {
                // Chosen files that are images join the photo attachments; anything else is added
                // as a file with its name.
                if (UiUtils.isImagePath(path)) {
                    ArrayList<String> pathList = new ArrayList<String>();
                    pathList.add(path);
                    addPhotos(pathList);
                } else {
                    addFile(path, name);
                }
            }
        }
    }

    /**
     * Any filled field, attachment or approver counts as data; destination rows count only when
     * there are more than one, since a blank form always has one.
     */
    public boolean hasData() {
        return (!detail.getTextContent().equals("")
                || !uploader.getAttachments().isEmpty()
                || !activity.getApprovers().isEmpty()
                || !startPlace.getTextContent().equals("")
                || !endPlace.getTextContent().equals("")
                || !startLocation.getTextContent().equals("")
                || !endLocation.getTextContent().equals("")
                || placeContainer.getChildCount() > 1);
    }

    /**
     * Checks fields in order and stops at the first gap with a toast: start time, start place,
     * return time, return place, then approvers, then each destination row.
     */
    private void submit() {
        String stime;
        String etime;
        String content;

        String startTime = startPlace.getTextContent();// 开始的时间
        String endTime = endPlace.getTextContent(); // 结束时间

        String startLoc = startLocation.getTextContent();// 开始的地址
        String endLoc = endLocation.getTextContent(); // 结束地址

        String desc = detail.getTextContent();// 事由

        if (startTime.equals("")) {
            UiUtils.showToast("请选择出发时间", 10);
            return;
        }

        stime = startTime + "";

        if (startLoc.equals("")) {
            UiUtils.showToast("请输入出发地点", 10);
            return;
        }

        if (endTime.equals("")) {
            UiUtils.showToast("请选择返回时间", 10);
            return;
        }

        etime = endTime + "";

        if (endLoc.equals("")) {
            UiUtils.showToast("请输入返回地点", 10);
            return;
        }

        ArrayList<String> approvers = activity.getApprovers();

        if (approvers.isEmpty()) {
            UiUtils.showToast("请选择审批人", 10);
            return;
        }

        ApplicationContent.ItemData item = new ApplicationContent.ItemData();
        item.setStime(stime);
        item.setEtime(etime);
        item.setStartloc(startLoc);
        item.setBackloc(endLoc);

        // Each row must have both a date and a name; the row's title is used in the toast for the
        // first row missing either.
        if (placeContainer.getChildCount() > 0) {
            ArrayList<ApplicationContent.DestinationItem> destinations = new ArrayList<ApplicationContent.DestinationItem>();

            for (int i = 0; i < placeContainer.getChildCount(); i++) {
                View row = placeContainer.getChildAt(i);
                ApplicationSettingItemView dateView = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);
                ApplicationSettingItemView placeView = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);

                String date = dateView.getTextContent();
                String place = placeView.getTextContent();
                String title = placeView.getTitle();

                if (date.equals("")) {
                    UiUtils.showToast("" + title + "", 10);
                    return;
                }

                ApplicationContent.DestinationItem destItem = new ApplicationContent.DestinationItem();
                destItem.setArrdate(date + "");

                if (place.equals("")) {
                    UiUtils.showToast("" + title, 10);
                    return;
                }

                destItem.setName(place);

                destinations.add(destItem);
            }

            item.setDsts(destinations);
        }

        content = desc;
        ArrayList<String> callers = activity.getCallers();
        String receiver = "";
        // Sends the collected item, approvers, callers, detail text and the uploader's current
        // attachments, with an empty receiver.
        activity.submitApplication(activity.getApplicationType(), item, null, approvers, callers, content, receiver, uploader.getAttachments());
    }

}
