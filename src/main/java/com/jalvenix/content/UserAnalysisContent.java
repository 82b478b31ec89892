/*
 * Carries the execution-index reply. data is a UserAnalysis that holds the scores, the band bounds
 * and the task counts, all as text, plus a list of Score entries for recent days. Nothing here
 * computes, ranks or checks any of these values. Callers parse them and decide where today's score
 * falls.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's execution index: today's score and the score bands (perfect, good), the
 * daily scores of the last days (newest first) and the task counts behind them.
 */
public class UserAnalysisContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setData runs, so callers check it before reading any figure.
	 */
	private UserAnalysis data;

	public UserAnalysis getData() {
		return data;
	}

	public void setData(UserAnalysis data) {
		this.data = data;
	}

	/** One day's score. */
	public static class Score implements Serializable {
		private static final long serialVersionUID = 1L;

		private String dayis = "";
		private String today_score = "";

		public String getDayis() {
			return dayis;
		}

		public void setDayis(String dayis) {
			this.dayis = dayis;
		}

		public String getToday_score() {
			return today_score;
		}

		public void setToday_score(String today_score) {
			this.today_score = today_score;
		}
	}

	public static class UserAnalysis implements Serializable {
		private static final long serialVersionUID = 1L;

		private String today_score = "";
		/**
		 * The bounds are text, and comparing them as strings puts "100" before "90". Callers
		 * therefore parse them to numbers before placing a score in a band.
		 */
		private String perfect_min = "";
		private String perfect_max = "";
		private String good_min = "";
		private String good_max = "";
		/**
		 * The counts are independent fields. The class does not check that total_count equals the
		 * sum of on_time_count, after_time_count and not_complete_count, or any other relation
		 * between them.
		 */
		private String total_count = "";
		private String on_time_count = "";
		private String after_time_count = "";
		private String not_complete_count = "";
		private String total_complete_count = "";
		private String today_count = "";
		private String self_task_count = "";
		private String assign_user_count = "";
		private String assign_task_count = "";
		/**
		 * Starts as an empty list, so a reply with no daily scores gives callers an empty list to
		 * loop over rather than null.
		 */
		private List<Score> scores = new ArrayList<Score>();

		public String getToday_score() {
			return today_score;
		}

		public void setToday_score(String today_score) {
			this.today_score = today_score;
		}

		public String getPerfect_min() {
			return perfect_min;
		}

		public void setPerfect_min(String perfect_min) {
			this.perfect_min = perfect_min;
		}

		public String getPerfect_max() {
			return perfect_max;
		}

		public void setPerfect_max(String perfect_max) {
			this.perfect_max = perfect_max;
		}

		public String getGood_min() {
			return good_min;
		}

		public void setGood_min(String good_min) {
			this.good_min = good_min;
		}

		public String getGood_max() {
			return good_max;
		}

		public void setGood_max(String good_max) {
			this.good_max = good_max;
		}

		public String getTotal_count() {
			return total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}

		public String getOn_time_count() {
			return on_time_count;
		}

		public void setOn_time_count(String on_time_count) {
			this.on_time_count = on_time_count;
		}

		public String getAfter_time_count() {
			return after_time_count;
		}

		public void setAfter_time_count(String after_time_count) {
			this.after_time_count = after_time_count;
		}

		public String getNot_complete_count() {
			return not_complete_count;
		}

		public void setNot_complete_count(String not_complete_count) {
			this.not_complete_count = not_complete_count;
		}

		public String getTotal_complete_count() {
			return total_complete_count;
		}

		public void setTotal_complete_count(String total_complete_count) {
			this.total_complete_count = total_complete_count;
		}

		public String getToday_count() {
			return today_count;
		}

		public void setToday_count(String today_count) {
			this.today_count = today_count;
		}

		public String getSelf_task_count() {
			return self_task_count;
		}

		public void setSelf_task_count(String self_task_count) {
			this.self_task_count = self_task_count;
		}

		public String getAssign_user_count() {
			return assign_user_count;
		}

		public void setAssign_user_count(String assign_user_count) {
			this.assign_user_count = assign_user_count;
		}

		public String getAssign_task_count() {
			return assign_task_count;
		}

		public void setAssign_task_count(String assign_task_count) {
			this.assign_task_count = assign_task_count;
		}

		public List<Score> getScores() {
			return scores;
		}

		/**
		 * Stores the given list itself, so later changes to that list show through getScores. A
		 * null argument makes getScores return null.
		 */
		public void setScores(List<Score> scores) {
			this.scores = scores;
		}
	}
}
