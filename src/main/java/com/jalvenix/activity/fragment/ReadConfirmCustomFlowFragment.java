/*
 * Shows a single read-confirm flow entry: its title, its creation time with the issuer's nickname,
 * and the attachment files found in its first approver block, plus a button that confirms receipt.
 * The host activity passes itself through init and the entry through setData, which rebuilds the
 * collected items and the views; setData needs onCreateView to have run, since bindData writes
 * into those views. Tapping an attachment row opens a document, previews a picture among all of
 * the entry's picture URLs, or builds and plays a voice view. The confirm button sends a
 * SingleValueRequestTask, and on success returns the updated entry to the caller and closes the
 * activity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.base.AttachmentManager.VoiceViewHolder;
import com.jalvenix.base.FileIntentBuilder;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SingleValueRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ReadConfirmCustomFlowFragment extends AppraiseTouchFragment {

    /**
     * init casts the host to CustomFlowDetailActivity, so any other activity type makes that cast
     * throw.
     */
    private CustomFlowDetailActivity activity;
    private LayoutInflater inflater;
    private TextView titleView;
    private TextView timeView;
    private LinearLayout fileContainer;
    private Button handleButton;
    private ExcelAppModuleContent appContent = null;

    private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
    /**
     * Holds picture URLs in row order and is rebuilt on each bind; a tapped picture's preview
     * index is taken from this list.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    @Override
    public void setData(Object data) {
        // A null entry leaves the current views and lists untouched.
        appContent = (ExcelAppModuleContent) data;
        if (appContent != null) {
            collectItems();
            bindData();
        }
    }

    @Override
    public void init(Activity activity, Object data, int arg2) {
        this.activity = (CustomFlowDetailActivity) activity;
    }

    @Override
    public void reset() {

    }

    @Override
    public void onVisible(boolean visible) {

    }

    @Override
    public void onTouchEvent(MotionEvent ev) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.read_confirm_custon_flow_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.custom_flow_title);
        timeView = (TextView) view.findViewById(R.id.custom_flow_time);
        fileContainer = (LinearLayout) view.findViewById(R.id.custom_flow_file_name_layout);
        handleButton = (Button) view.findViewById(R.id.handle_btn);
        // The button is shown by bindData only while the entry is not yet confirmed.
        handleButton.setText("确认收文");
        handleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task is built at click time from the current appContent, which setData has
                // set by the time bindData makes the button visible.
                SingleValueRequestTask task = new SingleValueRequestTask(appContent.getId());
                task.setListener(new RequestListener() {
                    @Override
                    public void onStart() {
                        activity.showProgressDialog();
                    }

                    @Override
                    public void onResult(BaseContent result) {
                        // The dialog is dismissed before the result is checked, so it closes on
                        // failure too, and the screen then stays open.
                        activity.dismissProgressDialog();
                        ExcelDetailContent postResult = (ExcelDetailContent) result;

                        if (UiUtils.checkResult(postResult, activity, false)) {
                            UiUtils.showToast("处理成功", 10);
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_EXCEL_APP_CONTENT", postResult.getData());
                            // The caller receives result code 63 with the refreshed entry under
                            // INTENT_EXCEL_APP_CONTENT.
                            activity.setResult(63, intent);
                            activity.finish();

                        }
                    }
                });
                task.execute();
            }
        });
    }

    /**
     * 绑定取得的数据给子视图
     */
    private void bindData() {
        // Old rows and URLs are dropped first, so calling setData again does not duplicate
        // attachments or preview images.
        fileContainer.removeAllViews();
        imageUrls.clear();
        if (!appContent.isReadConfirm()) {
            handleButton.setVisibility(View.VISIBLE);
        } else {
            handleButton.setVisibility(View.GONE);
        }
        // 设置标题
        if (appContent.getTitle() != null) {
            titleView.setText(appContent.getTitle());
        }

        // 设置时间和作者签名
        String tmp = "";
        // With a creation time the text reads "<time> · 签发：<nickname>"; without one only the
        // issuer part is shown.
        if (appContent.getCreated() != null)
            tmp += UiUtils.formatDetailTime(appContent.getCreated()) + " · ";

        tmp += "签发：" + appContent.getNickname();
        if (tmp != null) {
            timeView.setText(tmp);
        }

        //新建用于查看大图的ImagePreviewHelper对象
        final ImagePreviewHelper imagePreview = new ImagePreviewHelper(activity);
        // Attachments are shown only when the entry has a user list; findFileContent further needs
        // it to be non-empty.
        if (appContent.getUser_list() != null) {
            ShenpiCustomValueContent valueContent = findFileContent();
            if (valueContent != null && valueContent.getFiles() != null && !valueContent.getFiles().isEmpty()) {
                for (final FileItemContent file : valueContent.getFiles()) {
                    View rowView = activity.getLayoutInflater().inflate(R.layout.custom_flow_file_name_tv, null);
                    TextView tv = (TextView) rowView.findViewById(R.id.custom_flow_file_name);
                    if (file.getFile_name() != null) {
                        tv.setText(file.getFile_name());
                    }

                    // Picture URLs are collected while rows are built, so by the time of a tap the
                    // list holds every picture of the entry.
                    if (file.getShowType().equals("pic") && file.getFile_url() != null) {
                        imageUrls.add(file.getFile_url());
                    }
                    tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (file.getFile_url() != null) {
                                if (file.getShowType().equals("files")) {//文档
                                    if (UiUtils.isRemoteUrl(file.getFile_url())) {
                                        activity.openRemoteFile(file.getFile_url(), file.getFile_name(), file.getFile_id());
                                    } else {
                                        Intent intent = FileIntentBuilder.buildOpenFileIntent(file.getFile_url());
                                        if (intent != null)
                                            activity.startActivity(intent);
                                    }
                                } else if (file.getShowType().equals("pic")) {//查看大图
                                    if (UiUtils.isRemoteUrl(file.getFile_url())) {
                                        // The index comes from indexOf, so with three pictures a
                                        // tap on the second opens at index 1; duplicate URLs
                                        // resolve to the first match, and local picture paths are
                                        // ignored on tap.
                                        imagePreview.show(imageUrls, imageUrls.indexOf(file.getFile_url()));
                                    }
                                } else if (file.getShowType().equals("voice")) {//语音
                                    // A fresh voice view is built on each tap with state 0, so
                                    // updateVoiceView attaches voiceClickListener and performClick
                                    // then hands the URL and holder to activity.voicePlayer.
                                    VoiceViewHolder vh = new VoiceViewHolder();
                                    View voiceView = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
                                    vh.itemView = voiceView;
                                    vh.icon = (ImageView) voiceView.findViewById(R.id.attachment_voice_icon);
                                    vh.playingIcon = (ImageView) voiceView.findViewById(R.id.attachment_voice_playing_icon);
                                    vh.loadingView = (ProgressBar) voiceView.findViewById(R.id.attachment_voice_loading);
                                    vh.url = file.getFile_url();
                                    voiceView.setTag(vh);
                                    vh.state = 0;

                                    updateVoiceView(vh);
                                    voiceView.performClick();
                                }
                            }
                        }
                    });
                    fileContainer.addView(rowView);
                }
            }
        }
    }

    /**
     * Looks only at the first approver block and returns the value of the first item keyed
     * item_393 that has a non-null file list; in every other case it returns null.
     */
    private ShenpiCustomValueContent findFileContent() {
        if (appContent != null && appContent.getUser_list() != null && !appContent.getUser_list().isEmpty()) {
            ExcelAppApproverItem block = appContent.getUser_list().get(0);
            if (block == null || block.getExcel_content_list() == null) {
                return null;
            }
            for (ShenpiCustomItemContent item : block.getExcel_content_list()) {
                if (item != null && item.getKey() != null && item.getKey().equals("item_393")
                        && item.getValue() != null && item.getValue().getFiles() != null) {
                    return item.getValue();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The holder is read back from the tag that the voice view was given when it was built.
     */
    private View.OnClickListener voiceClickListener = new OnClickListener() {//语音
        @Override
        public void onClick(View v) {
            VoiceViewHolder vh = (VoiceViewHolder) v.getTag();
            activity.voicePlayer.play(vh.url, vh);
        }
    };

    /**
     * State 1 shows only the loading view, state 2 shows the playing icon and starts its
     * animation, and any other state shows the idle icon and stops the animation. Clicks are
     * removed in states 1 and 2, so a second tap cannot restart playback. playingIcon's drawable
     * must be an AnimationDrawable for these casts.
     */
    private void updateVoiceView(VoiceViewHolder vh) {
        if (vh.state == 1) {
            vh.icon.setVisibility(View.INVISIBLE);
            vh.playingIcon.setVisibility(View.INVISIBLE);
            vh.loadingView.setVisibility(View.VISIBLE);
            vh.itemView.setOnClickListener(null);
        } else if (vh.state == 2) {
            vh.icon.setVisibility(View.INVISIBLE);
            vh.playingIcon.setVisibility(View.VISIBLE);
            vh.loadingView.setVisibility(View.INVISIBLE);
            vh.itemView.setOnClickListener(null);
            AnimationDrawable ad = (AnimationDrawable) vh.playingIcon.getDrawable();
            if (!ad.isRunning()) {
                ad.start();
            }
        } else {
            vh.icon.setVisibility(View.VISIBLE);
            vh.playingIcon.setVisibility(View.INVISIBLE);
            vh.loadingView.setVisibility(View.INVISIBLE);
            vh.itemView.setOnClickListener(voiceClickListener);

            AnimationDrawable ad = (AnimationDrawable) vh.playingIcon.getDrawable();
            if (ad.isRunning()) {
                ad.stop();
            }
        }
    }

    /**
     * 收集自定义办公流程的item内容
     */
    private void collectItems() {//收集流程审批人内容
        // Only the first non-null approver block is collected, because of the break below; null
        // blocks before it are skipped, so [null, A, B] yields A's items.
        items.clear();
        if (appContent.getUser_list() != null) {
            for (ExcelAppApproverItem block : appContent.getUser_list()) {
                if (block == null)
                    continue;
                if (block.getExcel_content_list() != null) {
                    for (ShenpiCustomItemContent itemContent : block.getExcel_content_list()) {
                        items.add(itemContent);
                    }
                }
                break;
            }
        }
    }
}
