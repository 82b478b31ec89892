package com.jalvenix.custom.treeview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CompleteTaskToast;

/**
 * The panel a tapped task opens over its list (templateId names the task's completion template):
 * the task with its people and time, and what can be done with it: complete it (with the undo
 * toast), open its detail, or close the panel. The listener hears the panel shown and closed,
 * and the task after it changed.
 */
public class TreeView {

	public interface TreeViewListener {
		void onItemUpdated(String jobId, Object newItem);

		void onTreeViewDismissed(boolean shown);

		void onTreeViewShown(boolean shown);
	}

	private final Activity activity;
	private final ViewGroup root;
	private final String templateId;
	private final JobItemContent item;
	private final TreeViewListener listener;
	private LinearLayout panel;

	public TreeView(Activity activity, ViewGroup root, String templateId, JobItemContent item, TreeViewListener listener) {
		this.activity = activity;
		this.root = root;
		this.templateId = templateId;
		this.item = item;
		this.listener = listener;
	}

	private boolean isShowing() {
		return panel != null && panel.getParent() != null;
	}

	public void show(boolean animate) {
		if (isShowing()) {
			return;
		}
		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xf0ffffff);
		panel.setPadding(24, 24, 24, 24);
		panel.setClickable(true);
		TextView content = new TextView(activity);
		content.setText(item.getContent());
		content.setTextSize(18);
		panel.addView(content);
		TextView people = new TextView(activity);
		people.setText("负责人: " + UiUtils.getNicknames(item.getOwners()));
		panel.addView(people);
		TextView time = new TextView(activity);
		time.setText(item.getEnd_date_normal().equals("") ? "无截止日期" : "截止 " + UiUtils.formatDateTime(item.getEnd_date_normal()));
		panel.addView(time);
		final Button complete = button("完成");
		complete.setEnabled(!item.isJobComplete() && !CompleteTaskToast.isPending(item.getId()));
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				complete.setEnabled(false);
				completeJob();
			}
		});
		button("详情").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskDetail(activity, item.getId());
			}
		});
		button("关闭").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(true);
			}
		});
		root.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (listener != null) {
			listener.onTreeViewShown(true);
		}
	}

	private Button button(String text) {
		Button button = new Button(activity);
		button.setText(text);
		panel.addView(button);
		return button;
	}

	private void completeJob() {
		UserProfile me = UserSession.getCurrentUser();
		if (me == null) {
			return;
		}
		GroupUser owner = item.findOwner(me.getId());
		if (owner == null) {
			owner = new GroupUser();
			owner.setUser_id(me.getId());
		}
		CompleteTaskToast.show2(activity, item.getId(), owner, new StringUtils.StatusListener() {
			@Override
			public void onComplete(GroupUser user, boolean isSuccess) {
				if (isSuccess) {
					item.setStatu(user.getStatu());
					if (listener != null) {
						listener.onItemUpdated(item.getId(), item);
					}
					dismiss(true);
				} else if (isShowing()) {
					dismiss(true);
				}
			}
		});
	}

	/** Closes the panel; the listener hears it closed (shown false). */
	public void dismiss(boolean animate) {
		if (panel != null && panel.getParent() != null) {
			root.removeView(panel);
		}
		if (listener != null) {
			listener.onTreeViewDismissed(false);
		}
	}

	/** Results of screens opened from the panel: a changed task closes it so the list reloads. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 5 || resultCode == 51) {
			dismiss(false);
		}
	}
}
