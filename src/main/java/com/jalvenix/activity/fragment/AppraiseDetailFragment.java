/*
 * Loads the department's task-completion summary once through AnalyseSummaryTask and shows the
 * total due, plus the on-time, late and not-done shares of it. refreshData ignores the call made
 * on creation. Later calls either reuse the cached summary or start a single load; a non-null
 * loadTask marks a load in flight, so repeat calls start no second one. A failed load leaves
 * summary null, so the next refreshData tries again.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.AnalyseSummaryTask;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.text.DecimalFormat;

/**
 * A page of GroupAppraiseActivity: the department's tasks due in the last seven days, done in time,
 * done late and not done, as counts and shares (AppraiseCompleteFragment for a department).
 */
public class AppraiseDetailFragment extends SmartCoverBaseFragment {

	/**
	 * Set by setupData, which must run before refreshData because the load needs its group id.
	 */
	private GroupInfoContent.GroupInfo groupInfo;
	private LoadingView loadingView;
	private TextView hintText, completePercent, delayPercent, notCompletePercent;

	/**
	 * Cached after the first good load and never cleared, so later refreshes show it without a
	 * request.
	 */
	private UserAnalysisContent.UserAnalysis summary;
	private AnalyseSummaryTask loadTask;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter adapter) {
		super.bindActivity(activity, pageIndex, adapter);
		this.groupInfo = (GroupInfoContent.GroupInfo) data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_group_appraise_detail, container, false);
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		hintText = (TextView) view.findViewById(R.id.complete_hint);
		completePercent = (TextView) view.findViewById(R.id.complete_percent);
		delayPercent = (TextView) view.findViewById(R.id.dealy_complete_percent);
		notCompletePercent = (TextView) view.findViewById(R.id.not_complete_percent);
		return view;
	}

	@Override
	public void refreshData(boolean isFromCreate) {
		// The creation call does nothing; the page first loads on a later refreshData.
		if (isFromCreate) {
			return;
		}
		if (summary != null) {
			showSummary();
		} else if (loadTask == null) {
			// Asks for "complete_count" by "day" for this group. The callback clears loadTask
			// whether or not data came back.
			loadTask = new AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "complete_count", "day", "", 1,
					new AnalyseSummaryTask.LoadCallback() {

						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper data) {
							loadingView.setVisibility(View.INVISIBLE);
							loadTask = null;
							if (data != null && data.getSummary() != null) {
								summary = data.getSummary();
								showSummary();
							}
						}
					});
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	private void showSummary() {
		// A missing total falls back to 0 through getIntOrDefault, and share then shows 0% for all
		// three lines.
		int total = UiUtils.getIntOrDefault(summary.getTotal_count(), 0);
		hintText.setText("团队最近七天累计需要完成" + total + "个任务");
		completePercent.setText("按时完成 " + share(summary.getOn_time_count(), total));
		delayPercent.setText("延迟完成 " + share(summary.getAfter_time_count(), total));
		notCompletePercent.setText("未完成 " + share(summary.getNot_complete_count(), total));
	}

	/** The count's share of total as "#.#%"; 0% when there is nothing due. */
	private String share(String count, int total) {
		// Example: 3 of 8 gives 37.5, shown as "37.5%". 1 of 3 gives 33.33, shown as "33.3%". The
		// pattern drops a zero fraction, so 4 of 8 shows "50%".
		float percent = total == 0 ? 0f : UiUtils.getIntOrDefault(count, 0) * 100f / total;
		DecimalFormat format = new DecimalFormat();
		format.applyPattern("#.#");
		return format.format(percent) + "%";
	}
}
