/*
 * Centered single-choice dialog with six repeat options and a cancel row, built by looping over
 * two parallel arrays of view ids. The caller creates it with a listener and calls select with the
 * current index, which marks that row and shows the dialog. Tapping an option re-marks the rows,
 * reports its index from 0 to 5 with a null dialog, logs a tracking event, and closes the dialog
 * 100 ms later through dismissTask. Unlike FlagSelectDialog, the cancel row closes the dialog
 * without calling the listener.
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

public class RepeatSelectDialog extends Dialog
{
    RelativeLayout cancelLayout;

    Window window = null;

    private DialogInterface.OnClickListener selectListener;
    Activity activity = null;

    /**
     * Must equal the length of both id arrays below, since every loop indexes them up to this
     * count.
     */
    private static final int REPEAT_COUNT = 6;
    
    RelativeLayout[] repeatLayouts = new RelativeLayout[REPEAT_COUNT];
    ImageView[] repeatImages = new ImageView[REPEAT_COUNT];
    /**
     * The array position is the index reported to the listener: R.id.repeat_everyday gives 0 and
     * R.id.repeat_none gives 5.
     */
    int[] repeatLayoutIds = new int[] { R.id.repeat_everyday, R.id.repeat_workday, R.id.repeat_week, R.id.repeat_month, R.id.repeat_year, R.id.repeat_none };
    int[] repeatImageIds = new int[] { R.id.repeat_everyday_img, R.id.repeat_workday_img, R.id.repeat_week_img, R.id.repeat_month_img, R.id.repeat_year_img, R.id.repeat_none_img };

    public RepeatSelectDialog(Activity activity, DialogInterface.OnClickListener selectListener)
    {
        super(activity, R.style.dialog);
        this.selectListener = selectListener;
        this.activity = activity;
        initView();
    }

    public void initView()
    {
        this.setContentView(R.layout.dialog_repeat_select);
        window = this.getWindow();

        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.width = (int) (UiUtils.getScreenWidth((Context) activity, 0) * 0.9f);
        // one row per repeat option plus the cancel row
        wl.height = UiUtils.dip2px(51.0f) * (REPEAT_COUNT + 1);

        window.setAttributes(wl);

        bindViews();

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    private void bindViews()
    {
        for (int index = 0; index < REPEAT_COUNT; index++)
        {
            repeatLayouts[index] = (RelativeLayout) findViewById(repeatLayoutIds[index]);
            repeatImages[index] = (ImageView) findViewById(repeatImageIds[index]);

            // The tag stores the row's index, so the listener reads it back from the view instead
            // of capturing the loop variable.
            repeatLayouts[index].setTag(index);
            repeatLayouts[index].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int which = (Integer) v.getTag();
                    updateSelection(which);
                    if (selectListener != null)
                    {
                        selectListener.onClick(null, which);
                        EventTracker.onEvent(activity, "SET_TASK_REPEAT");
                    }

                    // Same delayed close as in FlagSelectDialog; the marked row stays visible for
                    // 100 ms.
                    v.postDelayed(dismissTask, 100);
                }
            });
        }

        // The cancel row uses the id flag_cancel in this layout as well.
        cancelLayout = (RelativeLayout) findViewById(R.id.flag_cancel);
        cancelLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * An index outside 0 to 5, such as -1, leaves every row unmarked.
     */
    public void select(int flag)
    {
        updateSelection(flag);
        show();
    }

    /**
     * Sets every image on each call, so exactly one row is active when flag is from 0 to 5.
     */
    private void updateSelection(int flag)
    {
        for (int index = 0; index < REPEAT_COUNT; index++)
        {
            if (index == flag)
                repeatImages[index].setImageResource(R.drawable.groups_radio_actived);
            else
                repeatImages[index].setImageResource(R.drawable.groups_radio_disactive);
        }
    }

    /**
     * One Runnable shared by all six option rows.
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
