/*
 * Wraps the reply that holds a reserved ID and its check token in a Parcelable DataWrapper, so the
 * pair can be passed between screens. The Parcel constructor reads in the same order writeToParcel
 * writes, tuishiben_id then check_token. Changing one order without the other would swap the two
 * values.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reserved account ID (tuishiben id) with the check token that lets it be registered.
 */
public class TuishibenIDContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, so callers check it before reading the ID or the token.
	 */
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Parcelable {
		private String tuishiben_id = "";
		private String check_token = "";

		public DataWrapper() {
		}

		/**
		 * Used by CREATOR to rebuild a wrapper from a parcel. It reads the fields in the order
		 * they were written.
		 */
		protected DataWrapper(Parcel in) {
			tuishiben_id = in.readString();
			check_token = in.readString();
		}

		public String getTuishiben_id() {
			return tuishiben_id;
		}

		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}

		public String getCheck_token() {
			return check_token;
		}

		public void setCheck_token(String check_token) {
			this.check_token = check_token;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tuishiben_id);
			dest.writeString(check_token);
		}

		public static final Creator<DataWrapper> CREATOR = new Creator<DataWrapper>() {
			@Override
			public DataWrapper createFromParcel(Parcel in) {
				return new DataWrapper(in);
			}

			@Override
			public DataWrapper[] newArray(int size) {
				return new DataWrapper[size];
			}
		};
	}
}
