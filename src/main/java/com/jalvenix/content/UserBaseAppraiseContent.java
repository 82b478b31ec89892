/*
 * Wraps a user's tomato counts in a Parcelable UserBaseAppraiseInfo so they can be passed between
 * Android components; the outer class adds no fields of its own.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBaseAppraiseContent extends BaseContent {

    public static class UserBaseAppraiseInfo implements Parcelable {
        private String tomato_total = "";
        private String tomato_today = "";
        public void setTomato_total(String tomato_total) {
            this.tomato_total = tomato_total;
        }
        public String getTomato_total() {
            return tomato_total;
        }
        public void setTomato_today(String tomato_today) {
            this.tomato_today = tomato_today;
        }
        public String getTomato_today() {
            return tomato_today;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes today before total, the reverse of declaration order; readFromParcel reads in
         * this same order, so the two must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tomato_today);
            dest.writeString(tomato_total);

        }

        /**
         * Android looks up this public static field by name to rebuild the object from a parcel.
         */
        public static final Parcelable.Creator<UserBaseAppraiseInfo> CREATOR = new Creator<UserBaseAppraiseInfo>() {
            public UserBaseAppraiseInfo createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            public UserBaseAppraiseInfo[] newArray(int size) {
                return new UserBaseAppraiseInfo[size];
            }
        };

        /**
         * Reading in declaration order instead would swap the two counts.
         */
        private static UserBaseAppraiseInfo readFromParcel(Parcel in) {
            UserBaseAppraiseInfo info = new UserBaseAppraiseInfo();
            info.setTomato_today(in.readString());
            info.setTomato_total(in.readString());
            return info;
        }

    }
}
