/*
 * Shows the department's execution index and completed-task counts. Each refreshData first shows
 * any summary DataService keeps for the group. It then starts one AnalyseSummaryTask and shows
 * that summary, unless this is the creation call, a load already succeeded, or one is running.
 * loaded and loadTask together keep at most one request in flight and none after a success.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.AnalyseSummaryTask;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * A page of GroupAppraiseActivity: the department's totals (AppraiseTotalFragment for a department):
 * today's execution index, tasks done in all and today. Shows the totals kept by the last load first.
 */
public class AppraiseSummaryFragment extends SmartCoverBaseFragment {

	private GroupInfoContent.GroupInfo groupInfo;
	private LoadingView loadingView;
	private TextView scoreText, completeCountText, todayCountText;

	/**
	 * Set only once a summary arrives; a failed load leaves it false, so the next refresh retries.
	 */
	private boolean loaded = false;
	private AnalyseSummaryTask loadTask;

	@Override
	public void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter adapter) {
		super.bindActivity(activity, pageIndex, adapter);
		this.groupInfo = (GroupInfoContent.GroupInfo) data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_group_appraise_summary, container, false);
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		scoreText = (TextView) view.findViewById(R.id.score_hint);
		completeCountText = (TextView) view.findViewById(R.id.appraise_total_complete_task_num);
		todayCountText = (TextView) view.findViewById(R.id.appraise_today_complete_task_num);
		return view;
	}

	@Override
	public void refreshData(boolean isFromCreate) {
		// This runs before the load checks, so the creation call and calls after a success still
		// refresh the text from DataService.
		UserAnalysisContent.UserAnalysis kept = DataService.getInstance().getTargetSummary(groupInfo.getGroup_id());
		if (kept != null) {
			showSummary(kept);
		}
		// The creation call returns here after showing the kept summary, so no request is made
		// then.
		if (isFromCreate || loaded || loadTask != null) {
			return;
		}
		// Asks for "score" with empty second and third arguments. The callback clears loadTask in
		// every case.
		loadTask = new AnalyseSummaryTask(activity, groupInfo.getGroup_id(), "score", "", "", 1,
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
							loaded = true;
							showSummary(data.getSummary());
						}
					}
				});
		loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	private void showSummary(UserAnalysisContent.UserAnalysis summary) {
		scoreText.setText("团队今日执行力指数" + summary.getToday_score());
		// Both counts are set exactly as the summary gives them, with no parsing.
		completeCountText.setText(summary.getTotal_complete_count());
		todayCountText.setText(summary.getToday_count());
	}
}
