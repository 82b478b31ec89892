/*
 * Rebuilds the whole list on each setApprovers call. Every approver becomes one row of text: the
 * nickname from DataService (or the raw id), a status word, the desc and the time. Action controls
 * appear only on the row where the flow status is "0", the approver's status is "0", and the
 * signed-in user's id equals both curAprUid and that approver's user id. Each button hands that
 * row's approver and remark text to the listener field, which is read only at click time.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationContent.ApproverItem;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The approver chain of an application, one row per approver with what they did and said. While
 * the flow waits for the signed-in user, their row has a remark box and approve, reject and
 * transfer buttons (tags "approve", "reject", "transfer", "remark").
 */
public class ApproverDetailView extends LinearLayout {

	public interface ApproverOperateListener {
		void onApprove(ApproverItem approver, String remark);

		void onReject(ApproverItem approver, String remark);

		void onTransfer(ApproverItem approver, String remark);
	}

	private ApproverOperateListener listener;

	public ApproverDetailView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ApproverDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setApproverOperateListener(ApproverOperateListener listener) {
		this.listener = listener;
	}

	public void setApprovers(ArrayList<ApproverItem> approvers, String curAprUid, String flowStatus) {
		// Clears the old rows first so repeated calls don't stack; a null list leaves the view
		// empty.
		removeAllViews();
		if (approvers == null) {
			return;
		}
		UserProfile me = UserSession.getUserProfile();
		for (final ApproverItem approver : approvers) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(VERTICAL);
			TextView text = new TextView(getContext());
			text.setText(nameOf(approver.getUser_id()) + " " + statusText(approver) + " " + approver.getDesc()
					+ " " + approver.getDtime());
			row.addView(text);
			if ("0".equals(flowStatus) && "0".equals(approver.getStatus()) && me != null
					&& me.getId().equals(curAprUid) && me.getId().equals(approver.getUser_id())) {
				// Each row gets its own final remark box, so each set of buttons reads the remark
				// from its own row.
				final EditText remark = new EditText(getContext());
				remark.setTag("remark");
				row.addView(remark);
				LinearLayout buttons = new LinearLayout(getContext());
				buttons.addView(button("approve", "同意", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read when the button is clicked, so it may be set after
						// the rows are built; with none set, the click does nothing.
						if (listener != null) {
							listener.onApprove(approver, remark.getText().toString());
						}
					}
				}));
				buttons.addView(button("reject", "驳回", new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onReject(approver, remark.getText().toString());
						}
					}
				}));
				buttons.addView(button("transfer", "转交", new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onTransfer(approver, remark.getText().toString());
						}
					}
				}));
				row.addView(buttons);
			}
			addView(row);
		}
	}

	private Button button(String tag, String text, OnClickListener click) {
		Button button = new Button(getContext());
		button.setTag(tag);
		button.setText(text);
		button.setOnClickListener(click);
		return button;
	}

	private String nameOf(String userId) {
		GroupUser user = DataService.getInstance().getGroupUser(userId);
		// Falls back to the raw user id when the group has no such user.
		return user == null ? userId : user.getNickname();
	}

	/**
	 * Status "1", "2" and "3" get their own words, and "3" names the receiving user through the
	 * same lookup. Any other value, including null, shows as pending.
	 */
	private String statusText(ApproverItem approver) {
		String status = approver.getStatus();
		if ("1".equals(status)) {
			return "同意";
		} else if ("2".equals(status)) {
			return "驳回";
		} else if ("3".equals(status)) {
			return "转交给" + nameOf(approver.getTo_user_id());
		}
		return "待审批";
	}
}
