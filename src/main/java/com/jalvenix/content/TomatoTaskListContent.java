/*
 * Holds a list of tomato task entries, which GroupTomatosListContent also reuses as the members of
 * each group. Every entry field is a string defaulting to "", except show_end, a boolean
 * defaulting to false. The list itself is null until set.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class TomatoTaskListContent extends BaseContent {

    private ArrayList<TomatoTaskContent> data = null;

    public ArrayList<TomatoTaskContent> getData() {
        return data;
    }

    public void setData(ArrayList<TomatoTaskContent> data) {
        this.data = data;
    }

    public static class TomatoTaskContent
    {
        private String id = "";
        private String content = "";
        private String clock_start = "";
        private String clock_runtime = "";
        private String project_id = "";
        private String from_group_id = "";
        private String user_id = "";
        private String end_date = "";
        private String statu = "";

        /**
         * Unlike the string fields, it has no null state and reads false until setShow_end is
         * called.
         */
        private boolean show_end = false;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getClock_start() {
            return clock_start;
        }

        public void setClock_start(String clock_start) {
            this.clock_start = clock_start;
        }

        /**
         * Returns "" when the runtime was set to null, like getEnd_date; the other getters return
         * whatever was set, null included.
         */
        public String getClock_runtime() {
            return clock_runtime == null ? "" : clock_runtime;
        }

        public void setClock_runtime(String clock_runtime) {
            this.clock_runtime = clock_runtime;
        }

        public String getProject_id() {
            return project_id;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        /**
         * Null becomes "" here, so callers comparing dates need no null check.
         */
        public String getEnd_date() {
            return end_date == null ? "" : end_date;
        }

        public void setEnd_date(String end_date) {
            this.end_date = end_date;
        }

        public String getStatu() {
            return statu;
        }

        public void setStatu(String statu) {
            this.statu = statu;
        }

        public String getFrom_group_id() {
            return from_group_id;
        }

        public void setFrom_group_id(String from_group_id) {
            this.from_group_id = from_group_id;
        }

        public void setShow_end(boolean show_end) {
            this.show_end = show_end;
        }

        public boolean isShow_end() {
            return show_end;
        }
    }
}
