/*
 * Carries a list of ScoreItem pairs, a day and its score, both kept as text. ScoreItem is
 * Parcelable so items can travel in an Intent or Bundle. writeToParcel and createFromParcel must
 * handle the fields in the same order, dayis then score; otherwise each value lands in the other
 * field.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** Scores by day (a day's work-record count); the log screens hand changed ones back in INTENT_COMMENT_SCORE_KEY. */
public class ScoreListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so getData never returns null unless setData stores null.
	 */
	private List<ScoreItem> data = new ArrayList<ScoreItem>();

	public List<ScoreItem> getData() {
		return data;
	}

	public void setData(List<ScoreItem> data) {
		this.data = data;
	}

	public static class ScoreItem implements Parcelable {
		private String dayis = "";
		private String score = "";

		public String getDayis() {
			return dayis;
		}

		public void setDayis(String dayis) {
			this.dayis = dayis;
		}

		public String getScore() {
			return score;
		}

		public void setScore(String score) {
			this.score = score;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(dayis);
			dest.writeString(score);
		}

		public static final Parcelable.Creator<ScoreItem> CREATOR = new Parcelable.Creator<ScoreItem>() {
			public ScoreItem createFromParcel(Parcel source) {
				// Fields are assigned straight from the parcel. A field written as null therefore
				// comes back null, even though a new item starts with "" in both fields.
				ScoreItem item = new ScoreItem();
				item.dayis = source.readString();
				item.score = source.readString();
				return item;
			}

			public ScoreItem[] newArray(int size) {
				return new ScoreItem[size];
			}
		};
	}
}
