/*
 * Bottom-anchored reminder for one job: it shows the job text followed by the current date and
 * time, a time line chosen by the reminder type, and complete and ok actions. On show it plays a
 * sound and/or vibrates, according to app settings. The sound uses one static MediaPlayer shared
 * by all instances, which is released and set back to null on playback completion, on a playback
 * error, or when a dialog is cancelled. Tapping the text cancels the dialog and opens the job
 * detail screen. The complete button stops playback and cancels the dialog, then marks the job
 * done on the server through an AsyncTask, or stores the status offline when there is no network.
 * The ok button only cancels.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.AlarmService;
import com.jalvenix.service.DataService;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.IOException;
import java.util.ArrayList;

public class JobExpireDialog extends Dialog
{
    /**
     * These constants also serve as the priority codes FlagSelectDialog reports; here they are
     * compared against remindType to choose the time text.
     */
    public final static int FLAG_VERY_IMPORTANT = 0;
    public final static int FLAG_IMPORTANT = 1;
    public final static int FLAG_NORMAL = 2;
    public final static int FLAG_CANCEL = 3;

    private Context context;
    private Window window = null;
    private JobListContent.JobItemContent job = null;
    /**
     * Only FLAG_IMPORTANT, FLAG_CANCEL and FLAG_NORMAL set the time text; with FLAG_VERY_IMPORTANT
     * (0) the time view keeps whatever the layout gives it.
     */
    private int remindType = 0;

    private TextView timeText;
    private TextView contentText;
    private LinearLayout completeButton;
    private LinearLayout okButton;

    /**
     * Static, so it outlives one dialog; while a sound from an earlier dialog is still playing,
     * playExpireSound starts nothing new because this field is non-null.
     */
    private static MediaPlayer player = null;

    public JobExpireDialog(final Context context, JobListContent.JobItemContent job, int type)
    {
        super(context, R.style.addSelectionDialogBottom2Top);
        this.job = job;
        remindType = type;
        initWindow(context);
    }

    public void initWindow(Context context)
    {
        this.context = context;
        this.setContentView(R.layout.dialog_job_expire_remind);

        window = this.getWindow();

        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full screen width with a fixed height of dip2px(196), anchored to the bottom edge.
        lp.width = UiUtils.getScreenWidth(this.context, 0);
        lp.height = UiUtils.dip2px(196.0f);
        window.setAttributes(lp);
        this.setCanceledOnTouchOutside(true);

        bindViews();
    }

    public void bindViews()
    {
        timeText = (TextView) this.findViewById(R.id.job_expire_time);
        contentText = (TextView) this.findViewById(R.id.job_expire_content);
        // job must be non-null here; the same job is used again for the time text and by the click
        // actions.
        contentText.setText(buildContentText(UiUtils.getJobContent(job)));

        if (remindType == FLAG_IMPORTANT)
            timeText.setText(UiUtils.getRemindTimeText(job.getTodayVaildRemindTime()));
        else if (remindType == FLAG_CANCEL)
            timeText.setText(UiUtils.getRemindTimeText("0"));
        else if (remindType == FLAG_NORMAL)
            timeText.setText(UiUtils.getExpireTimeText(job.getTodayVaildRemindTime()));

        // cancel() runs before navigation so the cancel listener stops and releases the sound
        // before the detail screen opens.
        contentText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JobExpireDialog.this.cancel();
                openJobDetail();
            }
        });

        completeButton = (LinearLayout) this.findViewById(R.id.job_expire_complete);
        completeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops the sound right away; completeJob then calls cancel(), whose listener
                // releases the player.
                if (player != null && player.isPlaying())
                    player.stop();
                completeJob();
            }
        });

        okButton = (LinearLayout) this.findViewById(R.id.job_expire_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JobExpireDialog.this.cancel();
            }
        });

        // Only the cancel path reaches this listener: the ok button, the text tap, completeJob,
        // back and outside taps. Plain dismiss() does not reach it.
        setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (player != null)
                {
                    player.stop();
                    player.release();
                    player = null;
                }
            }
        });
    }

    /**
     * The job text is sized 16 dp and black, and the appended part 12 dp and grey. firstLength is
     * taken before appending, so for "Report" it is 6; the first spans cover 0 to 6 and the second
     * spans cover 6 to the end, which includes the two separating spaces.
     */
    private Spannable buildContentText(String orignText)
    {
        String tip = UiUtils.getDateText(0) + " " + UiUtils.getTimeText();
        int firstLength = orignText.length();
        
        if (!tip.equals(""))
            orignText += "  " + tip;
        
        Spannable span = new SpannableString(orignText);
        span.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(16.0f)), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(12.0f)), firstLength, orignText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        span.setSpan(new ForegroundColorSpan(0xFF000000), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(0xFFAAAAAA), firstLength, orignText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return span;
    }

    /**
     * Cancelling first also stops the sound through the cancel listener, before any network work
     * starts.
     */
    public void completeJob()
    {
        cancel();

        if (UiUtils.isNetworkAvailable(context))
            new CompleteJobTask("").executeOnExecutor(BaseRequestTask.EXECUTOR);
        else
            JobActionHelper.saveOfflineStatus(context, job.getId(), "", "");
    }

    /**
     * Runs the completion call off the UI thread: doInBackground delegates to requestComplete and
     * onPostExecute delegates to handleResult. The result field carries the server response
     * between the two threads.
     */
    public class CompleteJobTask extends AsyncTask<Void, Void, Void>
    {
        private String remark = "";
        private BaseContent result = null;

        CompleteJobTask(String remark)
        {
            this.remark = remark;
        }

        /**
         * With no logged-in profile, no request is sent and result stays null for handleResult.
         */
        protected Void requestComplete(Void... params)
        {
            UserProfile profile = UserSession.getUserProfile();
            if (profile != null)
                result = ApiClient.updateJobStatus(profile.getId(), profile.getToken(), job.getId(), profile.getId(), null, "5-complete", remark, "");

            return null;
        }

        protected void handleResult(Void v)
        {
            super.onPostExecute(v);

            // The job-change notifications go out only when checkResult accepts the response.
            if (UiUtils.checkResult(result, null, false))
            {
                DataService.getInstance().notifyJobsChanged();
                DataService.getInstance().notifyJobCompleted(job.getId());
            }
        }

        @Override
        protected Void doInBackground(Void... variable)
        {
            return requestComplete(variable);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            handleResult(result);
        }
    }

    /**
     * Opens the detail screen with a one-job list and index 0. The group name falls back to ""
     * when DataService has no entry for the job's group.
     */
    private void openJobDetail()
    {
        GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(job.getFrom_group_id());
        String group_name = (group != null) ? group.getGroup_name() : "";
        ArrayList<String> list = new ArrayList<String>();
        list.add(job.getId());

        // The intent is built with the application object, but it is started from this dialog's
        // context below.
        Intent intent = new Intent(IKanApplication.application, JobDetaiActivity.class);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", list);

        // opened from the alarm service, which is no activity
        if (context == AlarmService.instance)
        {
            // Launching an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
            // and the extra marks the launch as coming from the alarm.
            intent.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Opens the bundled asset before checking player, and closes it at the end on every path. The
     * asset is only used as the data source when no valid ringtone is configured.
     */
    public void playExpireSound()
    {
        AssetFileDescriptor assetFile = null;
        try
        {
            assetFile = context.getAssets().openFd("Task Expire.mp3");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (player == null)
        {
            player = new MediaPlayer();
            // Both listeners release the shared player and null the field, so the next show can
            // create a fresh one.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (player != null)
                    {
                        player.stop();
                        player.release();
                        player = null;
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    if (player != null)
                    {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    // Returning false makes MediaPlayer also call the completion listener; by then
                    // player is null, so that call does nothing.
                    return false;
                }
            });

            player.setAudioStreamType(2);

            try
            {
                // the configured ringtone if it is set and valid, else the bundled sound
                String[] path = AppConfigs.getRingtoneSetting();
                // path[1] holds the ringtone setting as a URI string. It is used only when it is
                // non-empty and UiUtils reports that it exists.
                if (path[1].equals("") || !UiUtils.isRingtoneExist(path[1]))
                {
                    player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                }
                else
                {
                    // The default notification URI string is passed to setDataSource as is; any
                    // other URI is converted to a file path first.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (path[1].equals(notification.toString()))
                        player.setDataSource(path[1]);
                    else
                    {
                        Uri uri = Uri.parse(path[1]);
                        player.setDataSource(UiUtils.getPathFromUri(uri, IKanApplication.application));
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                // prepare() is synchronous here; failures are only printed, and start() below
                // still runs.
                player.prepare();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            player.setLooping(false);
            player.start();
        }

        if (assetFile != null)
        {
            try
            {
                assetFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void vibrate2()
    {
        // The pattern waits 500 ms, vibrates 500 ms, pauses 500 ms, then vibrates 500 ms; the -1
        // repeat index plays it once, about 2 s in total.
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(new long[] { 500, 500, 500, 500 }, -1);
    }

    @Override
    public void show()
    {
        // The dialog is shown first, then the sound (when the sound setting is 0) and the
        // vibration are started independently, so both can run together.
        super.show();
        if (AppConfigs.getSoundSetting() == 0)
            playExpireSound();
        if (AppConfigs.isVibrateEnabled())
            vibrate2();
    }

}
