/*
 * Shows one custom flow record: its title, a line with the creation time and the author, the
 * detail text and a list of attached files, then a current-progress row and the operate buttons.
 * init stores the host activity, onCreateView binds the views, and setData then fills them.
 * setData therefore needs both earlier calls, because fillContent writes straight into the bound
 * views and uses the activity. The file rows share picUrls for image previews, and voice rows play
 * through the activity's voice player once updateVoiceState has attached their listener.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.FileIntentBuilder;
import com.jalvenix.base.OperateViewHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.VoicePlayHelper.VoiceViewHolder;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class CustomFlowDetailFragment extends AppraiseTouchFragment{
    /**
     * The cast in init requires a CustomFlowDetailActivity; the file rows use its openFile,
     * voicePlayer and layout inflater.
     */
    private CustomFlowDetailActivity activity;
    private LayoutInflater inflater;
    /**
     * Null until setData receives a record; fillContent and the methods it calls run only after a
     * non-null record arrives.
     */
    private ExcelAppModuleContent content = null;
    private TextView titleView;
    private TextView timeView;
    private TextView detailView;
    private LinearLayout fileNameLayout;
    private LinearLayout progressLayout;
    /**
     * Filled by loadItems from the first non-null approver entry and cleared on each setData, so
     * entries never pile up across calls.
     */
    private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
    /**
     * Image URLs of the current file list in display order, shared by every file row's click
     * listener so a preview can page through all pictures of the record.
     */
    private ArrayList<String> picUrls = new ArrayList<String>();
    private LinearLayout operateRoot;
    /**
     * Created on the first refresh and reused afterwards, given the new content each time.
     */
    private OperateViewHelper operateHelper;

    @Override
    public void reset() {

    }

    @Override
    public void setData(Object data) {
        // A null argument is accepted: loadItems then leaves items empty, and the views keep
        // whatever they showed before.
        content = (ExcelAppModuleContent) data;
        loadItems();
        if (content != null) {
            fillContent();
        }

    }

    @Override
    public void init(Activity activity, Object data, int index) {
        this.activity = (CustomFlowDetailActivity) activity;

    }

    @Override
    public void onVisible(boolean isVisibleToUser) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.report_detail_custon_fragment,
                container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.custom_flow_title);
        timeView = (TextView) view.findViewById(R.id.custom_flow_time);
        detailView = (TextView) view.findViewById(R.id.custom_flow_deatail);
        fileNameLayout = (LinearLayout) view
                .findViewById(R.id.custom_flow_file_name_layout);
        progressLayout = (LinearLayout) view
                .findViewById(R.id.custom_flow_progress_layout);
        operateRoot = (LinearLayout) view.findViewById(R.id.operate_root);
    }

    private void addProgressView() {
        // Cleared first so repeated fills do not stack progress rows.
        progressLayout.removeAllViews();
        // The current position selects the block to show; if no block matches, the progress area
        // stays empty.
        ExcelAppApproverItem curItem = content.findBlockById(content.getCurr_pos());
        if(curItem != null) {
            View convertView = inflater.inflate(
                    R.layout.listarray_config_application_normal_item, null);
            ApplicationCustomerSettingItemView itemview = (ApplicationCustomerSettingItemView) convertView
                    .findViewById(R.id.application_item);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.application_arrow);
            progressLayout.addView(convertView);
            arrow.setVisibility(View.GONE);
            itemview.setup(0, "当前进度", "", "1");
            // Status "10" shows the fixed text "已归档" in place of the block title; getStatus must
            // not be null here.
            if(curItem.getStatus().equals("10")){
                itemview.setTextContent("已归档");
            }else
                itemview.setTextContent(curItem.getTitle());

            itemview.updateView();
            RelativeLayout rootItem = (RelativeLayout) convertView.findViewById(R.id.setting_root);
            arrow.setVisibility(View.VISIBLE);

            // Tapping the row opens the progress screen with the whole record, not just the
            // current block.
            rootItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityNavigator.openFlowProgress(activity, content);
                }
            });
        }
    }

    /**
     * Rebuilds the file list from scratch. The progress row and operate buttons are refreshed at
     * the end.
     */
    private void fillContent() {
        fileNameLayout.removeAllViews();
        // picUrls is rebuilt together with the rows, so preview indexes refer only to the files
        // listed now.
        picUrls.clear();
        if (content.getTitle() != null) {
            titleView.setText(content.getTitle());
        }

        // For example, a created value formatted as "t" and a user whose nickname is "nick" give
        // "t · nick". A missing creation time leaves just the name, and a user that can no longer
        // be found gives "已删除用户".
        String str = "";
        if (content.getCreated() != null) {
            str += UiUtils.formatTime(content.getCreated()) + " · ";
        }
        GroupInfoContent.GroupUser contact = DataService.getInstance().getGroupUser(content.getUser_id());
        if(contact != null) {
            str += contact.getNickname();
        } else {
            str += "已删除用户";
        }

        if (str != null) {
            timeView.setText(str);
        }

        // Entry "item_2" holds the detail text; when it is absent the view is blanked so text from
        // an earlier record does not remain.
        ShenpiCustomItemContent detailInfo = content.getValueInExcelData("item_2", null);
        if (detailInfo != null) {
            detailView.setText(detailInfo.getValue().getValue());
        } else {
            detailView.setText("");
        }

        final ImagePreviewHelper imagePreviewHelper = new ImagePreviewHelper(activity);
        // Files are listed only when the record has an approver list; entry "item_3" holds the
        // attachments.
        if (content.getUser_list() != null) {
            ShenpiCustomItemContent fileItem = content.getValueInExcelData("item_3", null);
            // A missing file entry or value lists no files; the views below are still refreshed.
            if(fileItem != null && fileItem.getValue() != null
                    && fileItem.getValue().getFiles() != null && !fileItem.getValue().getFiles().isEmpty()) {
                for (final FileItemContent file : fileItem.getValue().getFiles()) {
                    View fileView = activity.getLayoutInflater().inflate(
                            R.layout.custom_flow_file_name_tv, null);
                    TextView fileNameTextView = (TextView) fileView.findViewById(R.id.custom_flow_file_name);
                    if(file.getFile_name() != null) {
                        fileNameTextView.setText(file.getFile_name());
                    }
                    // Only picture entries that have a URL go into picUrls, in list order, whether
                    // the URL is local or remote; getShowType must not be null.
                    if(file.getShowType().equals("pic") && file.getFile_url() != null) {
                        picUrls.add(file.getFile_url());
                    }
                    fileNameTextView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Rows without a URL do nothing on tap. Remote "files" open through
                            // the activity with their name and id, and local ones open through a
                            // system intent, which is skipped when none can be built.
                            if (file.getFile_url() != null) {
                                if(file.getShowType().equals("files")){
                                    if (UiUtils.isNetUrl(file.getFile_url())) {
                                        activity.openFile(file.getFile_url(), file.getFile_name(), file.getFile_id());
                                    } else {
                                        Intent intent = FileIntentBuilder.getOpenIntent(file.getFile_url());
                                        if (intent != null) {
                                            activity.startActivity(intent);
                                        }
                                    }
                                }else if(file.getShowType().equals("pic")){
                                    if(UiUtils.isNetUrl(file.getFile_url())) {
                                        // indexOf returns the first match, so with picUrls [a, b,
                                        // a] tapping the third picture starts the preview at index
                                        // 0. Local pictures are not previewed.
                                        imagePreviewHelper.showImages(picUrls, picUrls.indexOf(file.getFile_url()));
                                    }
                                }else if(file.getShowType().equals("voice")){
                                    // Each tap builds a fresh voice view that is not added to the
                                    // layout; its holder is stored in the view tag so
                                    // voiceClickListener can find it.
                                    VoiceViewHolder vh = new VoiceViewHolder();
                                    View voiceRoot = activity.getLayoutInflater().inflate(
                                            R.layout.attachment_create_job_voice_item, null);

                                    vh.rootView = voiceRoot;
                                    vh.iconView = (ImageView) voiceRoot.findViewById(R.id.attachment_voice_icon);
                                    vh.playingIconView = (ImageView) voiceRoot.findViewById(R.id.attachment_voice_playing_icon);
                                    vh.loadingBar = (ProgressBar) voiceRoot.findViewById(R.id.attachment_voice_loading);
                                    vh.url = file.getFile_url();
                                    voiceRoot.setTag(vh);
                                    vh.state = 0;
                                    // State 0 is idle, so updateVoiceState attaches
                                    // voiceClickListener and performClick then starts playback at
                                    // once.
                                    updateVoiceState(vh);
                                    voiceRoot.performClick();
                                }
                            }
                        }
                    });
                    fileNameLayout.addView(fileView);
                }
            }
        }

        addProgressView();
        refreshOperateView();

    }

    private OnClickListener voiceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The holder comes from the view tag, so the tag must be set before the view is
            // clicked; it is passed to the player together with its URL.
            VoiceViewHolder vh = (VoiceViewHolder) v.getTag();
            activity.voicePlayer.play(vh.url, vh);
        }
    };


    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    private void refreshOperateView() {
        operateRoot.removeAllViews();
        // operateRoot is emptied first so old buttons do not remain under the reused helper.
        if (operateHelper == null) {
            operateHelper = new OperateViewHelper(activity, operateRoot, UiUtils.dip2px(10.0F));
        }
        operateHelper.setContent(content);
    }

    // state 1: loading, state 2: playing, anything else: idle
    private void updateVoiceState(VoiceViewHolder vh) {
        // Loading and playing both remove the click listener, so a repeat tap cannot restart
        // playback. The playing icon's drawable must be an AnimationDrawable for the casts below.
        if (vh.state == 1) {
            vh.iconView.setVisibility(View.INVISIBLE);
            vh.playingIconView.setVisibility(View.INVISIBLE);
            vh.loadingBar.setVisibility(View.VISIBLE);
            vh.rootView.setOnClickListener(null);
        } else if (vh.state == 2) {
            vh.iconView.setVisibility(View.INVISIBLE);
            vh.playingIconView.setVisibility(View.VISIBLE);
            vh.loadingBar.setVisibility(View.INVISIBLE);
            vh.rootView.setOnClickListener(null);
            AnimationDrawable animDraw = (AnimationDrawable) vh.playingIconView
                    .getDrawable();
            if (!animDraw.isRunning())
                animDraw.start();
        } else {
            // Idle restores voiceClickListener and stops the animation if it is still running.
            vh.iconView.setVisibility(View.VISIBLE);
            vh.playingIconView.setVisibility(View.INVISIBLE);
            vh.loadingBar.setVisibility(View.INVISIBLE);
            vh.rootView.setOnClickListener(voiceClickListener);

            AnimationDrawable animDraw = (AnimationDrawable) vh.playingIconView
                    .getDrawable();
            if (animDraw.isRunning())
                animDraw.stop();
        }
    }

    private void loadItems() {
        items.clear();
        // Nothing is loaded when content or its approver list is null.
        if (content != null && content.getUser_list() != null) {

            // only the first non-null approver item is used
            for (ExcelAppApproverItem item : content.getUser_list()) {
                if (item == null)
                    continue;

                if(item.getExcel_content_list() != null) {
                    for (ShenpiCustomItemContent contentItem : item.getExcel_content_list()) {
                        items.add(contentItem);
                    }
                }
                // The loop ends after the first non-null entry even when that entry's content list
                // is null, which leaves items empty.
                break;
            }
        }
    }
}
