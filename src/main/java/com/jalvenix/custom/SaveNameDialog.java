/*
 * Asks the user for a name in a centred dialog, stores it on a FilterListContent, and reports
 * through ResultCallback whether the user confirmed or cancelled. Confirming with non-blank text
 * sets the name, hides the keyboard, calls back with true and dismisses; the cancel button
 * dismisses and calls back with false.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.FilterListContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class SaveNameDialog extends Dialog {

	public interface ResultCallback
	{
		public void onResult(boolean isOk);
	}
	
	private GroupsBaseActivity activity = null;
	
	public SaveNameDialog(GroupsBaseActivity activity, FilterListContent content, final ResultCallback callback)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		initView(activity, content, callback);
	}
	
	private void initView(Context context, final FilterListContent content, final ResultCallback callback)
	{
		setContentView(R.layout.filter_save_name_dialog);
		
		Window window = getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 90% of the screen width, e.g. 972px on a 1080px screen.
		attributes.width = (int) (UiUtils.getScreenWidth((Context)activity, 0)*0.9);
		window.setAttributes(attributes);
				
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		final TextView confirmButton      = (TextView)findViewById(R.id.confirm_btn);
		final TextView cancleButton      = (TextView)findViewById(R.id.cancle_btn);
		final EditText inputEdit = (EditText)findViewById(R.id.input_edit);

		inputEdit.requestFocus();

		UiUtils.showSoftInput(activity, inputEdit);
		
		confirmButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String name = inputEdit.getText().toString().trim();
				
				// Blank or whitespace-only input leaves the dialog open and the content unchanged.
				if (name.equals(""))
				{
					UiUtils.showToast("请输入名称", 10);
					return;
				}
				
				content.setName(name);
				
				UiUtils.hideSoftInput(activity, inputEdit);
				
				if (callback != null)
				{
					callback.onResult(true);
				}
				
				dismiss();
			}
		});
		
		// Closing by back press or outside touch runs neither button handler, so these listeners
		// report no result in that case.
		cancleButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
				if (callback != null)
				{
					callback.onResult(false);
				}
			}
		});
	}
}
