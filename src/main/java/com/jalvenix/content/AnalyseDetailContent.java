package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One metric of an appraisal ("complete_count", "percent" or "score") over a period ("day", "month",
 * or "" for the running total): its values newest first, the score bands, and the totals of the last
 * seven days.
 */
public class AnalyseDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private AnalyseDetailContentWrapper data;

	public AnalyseDetailContentWrapper getData() {
		return data;
	}

	public void setData(AnalyseDetailContentWrapper data) {
		this.data = data;
	}

	public static class AnalyseDetailContentWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The values, newest first: items.get(0) is today (or this month). */
		private ArrayList<String> items = new ArrayList<String>();
		/** The score bands (perfect_min/max, good_min/max). */
		private UserAnalysisContent.UserAnalysis level;
		/** Task counts of the last seven days and today's score. */
		private UserAnalysisContent.UserAnalysis summary;

		public ArrayList<String> getItems() {
			return items;
		}

		public void setItems(ArrayList<String> items) {
			this.items = items;
		}

		public UserAnalysisContent.UserAnalysis getLevel() {
			return level;
		}

		public void setLevel(UserAnalysisContent.UserAnalysis level) {
			this.level = level;
		}

		public UserAnalysisContent.UserAnalysis getSummary() {
			return summary;
		}

		public void setSummary(UserAnalysisContent.UserAnalysis summary) {
			this.summary = summary;
		}
	}
}
