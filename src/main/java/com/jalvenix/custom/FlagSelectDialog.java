/*
 * Shows a centered pop-up with three priority rows and a cancel row, and reports the chosen
 * priority to the caller's listener. The caller builds it with a listener and then calls select
 * with the current flag, which marks that row with the active radio image and shows the dialog.
 * Tapping a priority row re-marks the rows, passes the matching JobExpireDialog flag constant as
 * the listener's "which" argument with a null dialog, logs a tracking event, and closes the dialog
 * 100 ms later through the shared dismissTask. The cancel row reports FLAG_CANCEL and closes at
 * once.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.base.UiUtils;
import com.ikan.utility.EventTracker;
import com.gardatra.groups.R;

public class FlagSelectDialog extends Dialog
{
    /**
     * Row containers, looked up in bindViews; each priority row gets its own click listener that
     * reports a fixed flag.
     */
    RelativeLayout veryImportantLayout;
    RelativeLayout importantLayout;
    RelativeLayout normalLayout;
    RelativeLayout cancelLayout;

    /**
     * Radio images for the three priority rows; updateSelection resets all three before marking
     * one, so at most one shows as active.
     */
    ImageView veryImportantImage;
    ImageView importantImage;
    ImageView normalImage;

    Window window = null;

    /**
     * May be null: taps then still update the marks and close the dialog, but nothing is reported
     * and no tracking event is logged.
     */
    private DialogInterface.OnClickListener selectListener;
    Activity activity = null;

    public FlagSelectDialog(Activity activity, DialogInterface.OnClickListener selectListener)
    {
        super(activity, R.style.dialog);
        this.selectListener = selectListener;
        this.activity = activity;
        initView();
    }

    public void initView()
    {
        this.setContentView(R.layout.dialog_flag_select);
        window = this.getWindow();

        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Width is 90% of the screen width, e.g. 1080 px gives 972 px; height is four rows of
        // dip2px(51), one per priority plus the cancel row.
        wl.width = (int) (UiUtils.getScreenWidth((Context) activity, 0) * 0.9f);
        wl.height = UiUtils.dip2px(51.0f) * 4;

        window.setAttributes(wl);

        // Runs after setContentView, since the lookups in bindViews need the inflated layout.
        bindViews();

        // Back or an outside tap closes the dialog without calling the listener, so the caller
        // only hears about taps on the four rows.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    private void bindViews()
    {
        veryImportantLayout = (RelativeLayout) findViewById(R.id.flag_very_important);
        importantLayout = (RelativeLayout) findViewById(R.id.flag_important);
        normalLayout = (RelativeLayout) findViewById(R.id.flag_normal);
        cancelLayout = (RelativeLayout) findViewById(R.id.flag_cancel);
        veryImportantImage = (ImageView) findViewById(R.id.flag_very_important_img);
        importantImage = (ImageView) findViewById(R.id.flag_important_img);
        normalImage = (ImageView) findViewById(R.id.flag_normal_img);

        veryImportantLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateSelection(JobExpireDialog.FLAG_VERY_IMPORTANT);
                if (selectListener != null)
                {
                    selectListener.onClick(null, JobExpireDialog.FLAG_VERY_IMPORTANT);
                    // The event is logged only when a listener exists, inside the same check.
                    EventTracker.onEvent(activity, "SET_TASK_LEVEL");
                }

                // Dismissal is posted with a 100 ms delay instead of being immediate, leaving the
                // newly marked row on screen for that time.
                v.postDelayed(dismissTask, 100);
            }
        });

        importantLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateSelection(JobExpireDialog.FLAG_IMPORTANT);
                if (selectListener != null)
                {
                    selectListener.onClick(null, JobExpireDialog.FLAG_IMPORTANT);
                    EventTracker.onEvent(activity, "SET_TASK_LEVEL");
                }

                v.postDelayed(dismissTask, 100);
            }
        });

        normalLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateSelection(JobExpireDialog.FLAG_NORMAL);
                if (selectListener != null)
                {
                    selectListener.onClick(null, JobExpireDialog.FLAG_NORMAL);
                    EventTracker.onEvent(activity, "SET_TASK_LEVEL");
                }

                v.postDelayed(dismissTask, 100);
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports FLAG_CANCEL (3) without touching the radio images, then dismisses
                // immediately.
                if (selectListener != null)
                    selectListener.onClick(null, JobExpireDialog.FLAG_CANCEL);
                dismiss();
            }
        });
    }

    /**
     * Any flag other than 0, 1 or 2, such as FLAG_CANCEL, leaves all three rows unmarked.
     */
    public void select(int flag)
    {
        updateSelection(flag);
        show();
    }

    private void updateSelection(int flag)
    {
        veryImportantImage.setImageResource(R.drawable.groups_radio_disactive);
        importantImage.setImageResource(R.drawable.groups_radio_disactive);
        normalImage.setImageResource(R.drawable.groups_radio_disactive);
        if (flag == JobExpireDialog.FLAG_VERY_IMPORTANT)
        {
            veryImportantImage.setImageResource(R.drawable.groups_radio_actived);
        }
        else if (flag == JobExpireDialog.FLAG_IMPORTANT)
        {
            importantImage.setImageResource(R.drawable.groups_radio_actived);
        }
        else if (flag == JobExpireDialog.FLAG_NORMAL)
        {
            normalImage.setImageResource(R.drawable.groups_radio_actived);
        }
    }

    /**
     * One Runnable shared by all three priority rows; each posts it on its own view.
     */
    public Runnable dismissTask = new Runnable()
    {
        @Override
        public void run()
        {
            dismiss();
        }
    };
}
