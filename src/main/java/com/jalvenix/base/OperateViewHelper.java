package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;

/**
 * The action buttons of a custom flow record's current step: one button per action the step
 * offers, shown to the user who takes the step; a tap opens the step's edit screen for that action.
 */
public class OperateViewHelper {

	private final Activity activity;
	private final LinearLayout root;
	private final int padding;

	public OperateViewHelper(Activity activity, LinearLayout root, int padding) {
		this.activity = activity;
		this.root = root;
		this.padding = padding;
	}

	/** The name of an action code. */
	public static String actionName(String action) {
		switch (Integer.parseInt(action)) {
		case 1: return "批示";
		case 2: return "驳回";
		case 4: return "确定";
		case 6: return "提交";
		case 7: return "确认发布";
		case 8: return "转承办人";
		case 9: return "转领导批示";
		case 10: return "归档";
		case 12: return "转发文";
		default: return action;
		}
	}

	public void setContent(final ExcelAppModuleContent content) {
		root.removeAllViews();
		ExcelAppApproverItem block = content == null ? null : content.findCurBlock();
		if (block == null || GroupsBaseActivity.currentUser == null
				|| !block.isCurApprover(GroupsBaseActivity.currentUser.getId())) {
			root.setVisibility(View.GONE);
			return;
		}
		root.setVisibility(View.VISIBLE);
		for (final String action : block.getActions()) {
			Button button = new Button(activity);
			button.setText(actionName(action));
			button.setPadding(padding, padding, padding, padding);
			button.setTag(action);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openCustomFlowEdit(activity, content, action);
				}
			});
			root.addView(button);
		}
	}
}
