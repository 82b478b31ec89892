/*
 * Shows a timed toast announcing the completion of a task, and completes the task when the toast
 * times out. The cancel button aborts it. The description button pauses the timer and opens a
 * dialog whose confirm button completes the task with the text typed in. A completion is either
 * saved locally or sent through a StringUtils worker that reports back to this toast's onComplete,
 * which forwards it to the caller's listener. A static map holds every task whose toast is still
 * open.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.StringUtils.StatusListener;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CompleteTaskToast extends SuperToast implements StatusListener {
    private LinearLayout cancelButton;
    private LinearLayout descButton;
    private TextView messageView;
    private StatusListener listener;
    private PendingTask task;

    // 正在等待完成的任务，按任务 key 保存
    private static Map<String, PendingTask> pendingTasks = Collections.synchronizedMap(new HashMap<String, PendingTask>());

    /**
     * True from construction until cancel or onComplete removes the key.
     */
    public static boolean isPending(String key) {
        return pendingTasks.containsKey(key);
    }

    public static class PendingTask {
        GroupUser user;
        String key;

        PendingTask(String key, GroupUser user) {
            this.key = key;
            this.user = user;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.completetoast, null);
        messageView = (TextView) view.findViewById(R.id.message_textview);
        cancelButton = (LinearLayout) view.findViewById(R.id.complete_toast_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removed before dismissing and reported as a failure; onComplete then removes the
                // key again, which is harmless.
                pendingTasks.remove(task.key);
                dismiss();
                onComplete(task.user, false);
            }
        });
        descButton = (LinearLayout) view.findViewById(R.id.complete_toast_desc_btn);
        // Number shown in the message: completed count plus pending count plus one, e.g. 4
        // completed and 1 pending give 6.
        final int nth = DataService.getInstance().getCompletedTaskCount() + pendingTasks.size() + 1;
        messageView.setText("\u592A\u68D2\u4E86!\u4F60\u5C06\u5B8C\u6210\u7B2C" + nth + "\u4E2A\u4EFB\u52A1");
        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Timer is paused while the dialog is open; cancel, back press or the negative
                // button resume it, and the positive button completes and dismisses.
                pauseTimer();
                final View view2 = DialogUtils2.inflateTextEntry((Activity) context);
                final EditText text = (EditText) view2.findViewById(R.id.dialog_edit);
                text.setHint("\u7B80\u8981\u63CF\u8FF0\u4EFB\u52A1\u7684\u5B8C\u6210\u60C5\u51B5");
                // Both title forms highlight the number in color; the Honeycomb-or-later form also
                // colors the surrounding text explicitly.
                Spanned title = DialogUtils2.isHoneycombOrLater() ?
                        Html.fromHtml("<font color=#000000>\u592A\u68D2\u4E86!\u4F60\u5C06\u5B8C\u6210\u7B2C</font>"
                                + "<font color=#33B5E4>" + nth + "</font>"
                                + "<font color=#000000>\u4E2A\u4EFB\u52A1</font>")
                        : Html.fromHtml("\u592A\u68D2\u4E86!\u4F60\u5C06\u5B8C\u6210\u7B2C<font color=#33B5E4>"
                        + nth + "</font>\u4E2A\u4EFB\u52A1");
                final Dialog dialog = DialogUtils2.createTitledBuilder(context, title)
                        .setView(view2)
                        .setPositiveButton("\u786E\u5B9A", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UiUtils.hideKeyboard((Activity) context, text);
                                String desc = text.getText().toString().trim();
                                // Description is trimmed and may be empty.
                                completeTask(desc);
                                dismiss();
                            }
                        })
                        .setNegativeButton("\u53D6\u6D88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UiUtils.hideKeyboard((Activity) context, text);
                                resumeTimer();
                            }
                        })
                        .create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resumeTimer();
                    }
                });
                dialog.show();
                UiUtils.showKeyboard((Activity) context, text);
            }
        });
        return view;
    }

    private void completeTask(String desc) {
        // 无网络或离线任务时在本地保存完成状态
        if (!UiUtils.isNetworkAvailable(context) || task.key.startsWith("offline")) {
            task.user.setStatu("5-complete");
            JobActionHelper.saveOfflineStatus(context, task.key, desc, "");
            onComplete(task.user, true);
        } else {
            StringUtils worker = new StringUtils(null, "5-complete", task.user, desc, task.key, "", this);
            worker.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }

    public CompleteTaskToast(Context context, String taskKey, GroupUser user, StatusListener listener) {
        // Type 1 is passed to SuperToast unchanged.
        super(context, 1);
        task = new PendingTask(taskKey, user);
        // Registered as pending before the toast is shown.
        pendingTasks.put(taskKey, task);
        this.listener = listener;
        setOnTimeoutListener(new SuperToast.OnTimeoutListener() {
            @Override
            public void onTimeout(View view) {
                // Timing out counts as completion with an empty description.
                completeTask("");
            }
        });
    }

    public static void show2(Context ctx, String taskKey, GroupUser user, StatusListener listener) {
        CompleteTaskToast t = new CompleteTaskToast(ctx, taskKey, user, listener);
        // Three-second display before the timeout completes the task.
        t.setDuration(3000);
        t.show();
    }

    @Override
    public void onComplete(GroupUser user, boolean isSuccess) {
        pendingTasks.remove(task.key);
        if (listener != null) {
            listener.onComplete(user, isSuccess);
        }
    }

    @Override
    public void onDismiss() {

    }
}
