/*
 * Base for launch screens: fades the init layout in over 1500 ms, warns when the network is down,
 * and advances a step counter that is posted to the handler a subclass supplies. Two events feed
 * the counter, the fade ending (+1) and the first init check (+2), so step 3 is reached only once
 * both have happened.
 */
package com.gardatra.groups;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;

public class InitBaseActivity extends GroupsBaseActivity {
    /**
     * Assigned by subclasses; while it is null, the fade-end step is counted but no message is
     * sent.
     */
    Handler handler;
    public boolean isDone = false;
    LinearLayout loginRoot;
    int stepCount = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        initLoginRoot();
        startSplashAnimation();
        AppConstants.createAppDirectories();
    }

    private void initLoginRoot() {
        this.loginRoot = (LinearLayout) findViewById(R.id.init_login_root);
    }

    void startSplashAnimation() {
        AlphaAnimation ani = new AlphaAnimation(0.1f, 1.0f);
        ani.setDuration(1500);
        ((RelativeLayout) findViewById(R.id.init_root)).startAnimation(ani);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (!UiUtils.isNetworkAvailable((Context) InitBaseActivity.this)) {
                    UiUtils.showToast("网络连接错误,请检查网络", 10);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                InitBaseActivity.this.stepCount = InitBaseActivity.this.stepCount + 1;
                if (InitBaseActivity.this.handler != null) {
                    Message msg = new Message();
                    msg.what = InitBaseActivity.this.stepCount;
                    msg.setTarget(InitBaseActivity.this.handler);
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Adds 2 only while stepCount is 0 or 1, so it acts once: check first gives 0 to 2 and the
     * fade then makes 3; fade first gives 1 and the check then makes 3.
     */
    void sendNextStep() {
        if (this.stepCount <= 1) {
            this.stepCount += 2;
            Message msg = new Message();
            msg.what = this.stepCount;
            msg.setTarget(this.handler);
            msg.sendToTarget();
        }
    }

    public void onInitChecked(boolean fromLogin) {
        sendNextStep();
    }
}
