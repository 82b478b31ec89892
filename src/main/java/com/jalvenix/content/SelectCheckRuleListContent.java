package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The company's attendance rules (data.atd_configs; the first is the default rule, which applies
 * to everyone no other rule names).
 */
public class SelectCheckRuleListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private SelectCheckRuleContent data = null;

	public SelectCheckRuleContent getData() {
		return data;
	}

	public void setData(SelectCheckRuleContent data) {
		this.data = data;
	}

	/** The rule set, saved as a whole. */
	public static class SelectCheckRuleContent implements Parcelable, Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<CheckinSettingContent> atd_configs = new ArrayList<CheckinSettingContent>();

		public SelectCheckRuleContent() {
		}

		public ArrayList<CheckinSettingContent> getAtd_configs() {
			return atd_configs;
		}

		public void setAtd_configs(ArrayList<CheckinSettingContent> atd_configs) {
			this.atd_configs = atd_configs;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(this);
		}

		public static final Creator<SelectCheckRuleContent> CREATOR = new Creator<SelectCheckRuleContent>() {
			@Override
			public SelectCheckRuleContent createFromParcel(Parcel in) {
				return (SelectCheckRuleContent) in.readSerializable();
			}

			@Override
			public SelectCheckRuleContent[] newArray(int size) {
				return new SelectCheckRuleContent[size];
			}
		};
	}

	/** The reply to saving the rule set: the rule that now applies to the signed-in user. */
	public static class AppliedRuleContent extends BaseContent {
		private static final long serialVersionUID = 1L;

		private CheckinSettingContent data = null;

		public CheckinSettingContent getData() {
			return data;
		}

		public void setData(CheckinSettingContent data) {
			this.data = data;
		}
	}
}
