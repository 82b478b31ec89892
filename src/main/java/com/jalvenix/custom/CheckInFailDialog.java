/*
 * Shows a centred dialog after a failed check-in. It displays a caller-supplied message and offers
 * relocate, take-photo, an optional at-this-position action and cancel. The constructor stores the
 * listener, message and visibility flag, then builds the views at once, so all of them are fixed
 * at construction. Each listener-backed button dismisses the dialog and then calls the matching
 * CheckInFailListener method; cancel only dismisses.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class CheckInFailDialog extends Dialog {
	private TextView messageText;
	private RelativeLayout relocationButton;
	private RelativeLayout takePhotoButton;
	private RelativeLayout cancelButton;
	private RelativeLayout atThisPositionButton;

	private String message;
	
	private boolean showAtThisPosition;

	private CheckInFailListener listener;

	private GroupsBaseActivity activity;
	private Window window = null;
	public CheckInFailDialog(GroupsBaseActivity context,CheckInFailListener listener, String message, boolean showAtThisPosition) {
		super(context, R.style.dialog);
		this.activity = context;
		this.listener = listener;
		this.message = message;
		this.showAtThisPosition = showAtThisPosition;
		this.initViews();
	}

	private void initViews() {
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 90% of what UiUtils.getScreenSize returns for index 0, truncated to int: a
		// value of 1080 gives 972.
		lp.width = (int) (UiUtils.getScreenSize(activity, 0) * 0.9f);// 设置宽度
		lp.height = UiUtils.dipToPx(240f);// 设置高度
		// The attributes are edited on the copy read above, so they take effect only once written
		// back here.
		window.setAttributes(lp);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dialog_company_check_in_fail);

		messageText = (TextView) this.findViewById(R.id.check_in_fail_text);
		messageText.setText(message);

		relocationButton = (RelativeLayout) this.findViewById(R.id.check_in_relocation);
		relocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener this button does nothing at all, not even dismiss; the same
				// holds for the take-photo and at-this-position buttons.
				if (listener != null) {
					CheckInFailDialog.this.dismiss();
					listener.onRelocate();
				}
			}
		});

		takePhotoButton = (RelativeLayout) this.findViewById(R.id.check_in_take_a_photo);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					CheckInFailDialog.this.dismiss();
					listener.onTakePhoto();
				}
			}
		});
		
		atThisPositionButton = (RelativeLayout) this.findViewById(R.id.check_in_at_this_position);
		atThisPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					CheckInFailDialog.this.dismiss();
					listener.onAtThisPosition();
				}
			}
		});
		
		// Visibility is set in both branches, so the layout's default for this row never decides.
		if(!showAtThisPosition){
			atThisPositionButton.setVisibility(View.GONE);	
		}else{
			atThisPositionButton.setVisibility(View.VISIBLE);
		}
		
		cancelButton = (RelativeLayout) this.findViewById(R.id.check_in_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel dismisses without touching the listener, so it works even when the
				// listener is null.
				CheckInFailDialog.this.dismiss();
			}
		});
	}


	/**
	 * Callers implement this to react to the three choices; each method runs after the dialog has
	 * been dismissed.
	 */
	public interface CheckInFailListener {
		/**
		 * 重新定位
		 */
		void onRelocate();
		/**
		 * 关闭窗口并拍照
		 */
		void onTakePhoto();
		
		/**
		 * 就在此位置
		 */
		void onAtThisPosition();
	}
}
