/*
 * Short-lived hop for notification taps: it reads the wrapped intent from the
 * INTENT_NOTIFY_JUMP_KEY extra, tells ChatService which kind of notification was opened based on
 * that intent's action, then routes it and finishes. With no signed-in user the app is launched
 * through InitActivity alone. In the foreground the wrapped intent is started directly; otherwise
 * InitActivity is launched carrying it, so it forwards after reconnecting. A feedback record named
 * in the wrapped intent is then reported through ConditionalFetchTask.
 */
package com.gardatra.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.LockAppActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.request.ConditionalFetchTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

public class NotifyJumpActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = (Intent) getIntent().getParcelableExtra("INTENT_NOTIFY_JUMP_KEY");
        if (intent != null) {
            // While LockAppActivity is current, the tap is dropped: the activity finishes at once
            // and skips both routing and the feedback report.
            if (GroupsBaseActivity.currentActivity == null || !(GroupsBaseActivity.currentActivity instanceof LockAppActivity)) {
                String jumpAction = intent.getAction();
                if (jumpAction != null) {
                    Log.v("TAG", jumpAction);
                    // An action that matches no branch is still routed; only the ChatService
                    // notice is skipped. The flow and application actions each trigger two
                    // notices.
                    if (jumpAction.equals(ChatActivity.ACTION_NOTIFY_CHAT) || jumpAction.equals("action.notify.smartcovertab.chatlist")) {
                        com.jalvenix.service.ChatService.getInstance().onChatNotifyOpened();
                    } else if (jumpAction.equals("action.notify.jobdetail")) {
                        com.jalvenix.service.ChatService.getInstance().onJobNotifyOpened();
                    } else if (jumpAction.equals("action.notify.flowlist") || jumpAction.equals("action.notify.application")) {
                        com.jalvenix.service.ChatService.getInstance().onFlowNotifyOpened();
                        com.jalvenix.service.ChatService.getInstance().onApplicationNotifyOpened();
                    } else if (jumpAction.equals("action.notify.announcementlist") || jumpAction.equals("action.notify.announcement")) {
                        com.jalvenix.service.ChatService.getInstance().onAnnouncementNotifyOpened();
                    } else if (jumpAction.equals("action.notify.customerdetail")) {
                        com.jalvenix.service.ChatService.getInstance().onCustomerNotifyOpened();
                    } else if (jumpAction.equals("action.notify.workrecord")) {
                        com.jalvenix.service.ChatService.getInstance().onWorkRecordNotifyOpened();
                    } else if (jumpAction.equals("action.notify.userlog") || jumpAction.equals("action.notify.grouplog")) {
                        com.jalvenix.service.ChatService.getInstance().onLogNotifyOpened();
                    } else if (jumpAction.equals("action.notify.saleOpportunity")) {
                        com.jalvenix.service.ChatService.getInstance().onSaleOpportunityNotifyOpened();
                    } else if (jumpAction.equals("action.notify.saleTarget")) {
                        com.jalvenix.service.ChatService.getInstance().onSaleTargetNotifyOpened();
                    } else if (jumpAction.equals("action.notify.projectDetail")) {
                        com.jalvenix.service.ChatService.getInstance().onProjectNotifyOpened();
                    } else if (jumpAction.equals("action.notify.exceltable") || jumpAction.equals("action.notify.exceldetail") || jumpAction.equals("action.notify.excelcreate")) {
                        com.jalvenix.service.ChatService.getInstance().onExcelNotifyOpened(intent.getStringExtra("INTENT_EXCEL_APP_ID"));
                    }
                }
                if (UserSession.getLoginUser() == null) {
                    Intent openAppIntent = new Intent(this, InitActivity.class);
                    // 67108864 is FLAG_ACTIVITY_CLEAR_TOP and 268435456 is FLAG_ACTIVITY_NEW_TASK,
                    // so InitActivity comes to the top of its task and the activities above it are
                    // cleared.
                    openAppIntent.addFlags(67108864);
                    openAppIntent.addFlags(268435456);
                    startActivity(openAppIntent);
                } else if (UiUtils.isAppInForeground((Context) this)) {
                    startActivity(intent);
                } else {
                    Intent openApp = new Intent(this, InitActivity.class);
                    openApp.addFlags(67108864);
                    openApp.addFlags(268435456);
                    // The alarm-launch marker goes on the wrapped intent itself, and
                    // InitActivity's notification-jump branch starts that intent after a
                    // reconnect.
                    intent.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
                    openApp.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
                    startActivity(openApp);
                }
            } else {
                finish();
                return;
            }
        }
        if (intent != null) {
            String feedBackId = intent.getStringExtra("INTENT_INDETIFY_ID");
            String feedBackModule = intent.getStringExtra("INTENT_FEED_MODULE_KEY");
            // Both the id and the module must be non-empty, otherwise nothing is reported.
            if (!(TextUtils.isEmpty(feedBackId) || TextUtils.isEmpty(feedBackModule))) {
                reportFeedback(feedBackId, feedBackModule);
            }
        }
        // Reached on every path except the LockAppActivity one, which has already returned.
        finish();
    }

    /**
     * The record is removed locally when the request starts, not when a result arrives, and the
     * result itself is ignored.
     */
    private void reportFeedback(final String id, String module) {
        ConditionalFetchTask req = new ConditionalFetchTask(id, "", module);
        req.setListener(new RequestListener() {
            public void onResult(BaseContent ret) {
            }

            public void onStart() {
                DataService.getInstance().removeFeedRecord(id);
            }
        });
        req.execute();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }
}
