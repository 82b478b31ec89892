/*
 * Opens a bottom-anchored, full-width dialog where the user types a comment on a
 * WorksInOneDayContent task and sends it. The send button dismisses the dialog and starts
 * SubmitTask, which shows the activity's progress dialog, posts the text through
 * ApiClient.addComment on a background thread, then hides the progress and shows a toast on
 * success. The constructor also switches the host activity's window to adjust-resize input mode.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.base.UiUtils;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class ReplyDialog extends Dialog {

	private GroupsBaseActivity activity = null; 
	
	public ReplyDialog(GroupsBaseActivity activity, WorksInOneDayContent content)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		initView(activity, content);
		setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private class SubmitTask extends AsyncTask
	{
		private BaseContent result = null;
		private WorksInOneDayContent content = null;
		private String text = null;
		
		public SubmitTask(WorksInOneDayContent content, String text)
		{
			this.content = content;
			this.text = text;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// The response is kept in the field rather than returned, so onPostExecute reads
			// this.result; its own parameter is always null.
			result = ApiClient.addComment("", "", text, content.getTask_id(), "task_comment", "", "", "", "",null);
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			
			activity.showProgressDialog();
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			
			activity.dismissProgressDialog();
			
			// checkResult decides whether the response counts as success, and the toast appears
			// only in that case.
			if (UiUtils.checkResult(this.result, activity, false))
			{
				UiUtils.showToast("发送成功", 10);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Changes the activity's window, not this dialog's, and writes the attributes only when the
	 * mode differs and the activity is not finishing.
	 */
	public static void setSoftInputMode(Activity activity,int mode){
        if(!activity.isFinishing()){
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            if(attrs.softInputMode != mode){
                attrs.softInputMode = mode;
                activity.getWindow().setAttributes(attrs);
            }
        }
    }
	
	private void initView(Context context, final WorksInOneDayContent content)
	{
		setContentView(R.layout.dialog_reply);
		
		Window window = getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		attributes.width = UiUtils.getScreenWidth(activity, 0);
		window.setAttributes(attributes);
				
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		
		final TextView replyButton      = (TextView)findViewById(R.id.chat_reply_btn);
		final TextView replyEdit        = (TextView)findViewById(R.id.chat_reply_edit);
		
		replyEdit.requestFocus();
		UiUtils.showSoftInput(activity,replyEdit);
		
		replyButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				String text = replyEdit.getText().toString().trim();
				
				// Text is trimmed first, so whitespace-only input is rejected and the dialog stays
				// open.
				if (text.equals(""))
				{
					UiUtils.showToast("请输入评论内容", 10);
					return;
				}
				
				// The dialog closes before the request starts; progress is shown by the activity
				// instead.
				dismiss();
				
				new SubmitTask(content, text).execute();
				
			}
		});
	}
}
