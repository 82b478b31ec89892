/*
 * Holds a list of groups, each pairing a group id with the tomato task entries under the "uids"
 * key; both lists stay null until set.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class GroupTomatosListContent extends BaseContent {

    private ArrayList<GroupTomatosContent> data = null;

    public ArrayList<GroupTomatosContent> getData() {
        return data;
    }

    public void setData(ArrayList<GroupTomatosContent> data) {
        this.data = data;
    }

    public static class GroupTomatosContent {

        private String group_id = "";
        /**
         * Holds full TomatoTaskContent entries, not bare ids, and is null when the response omits
         * it.
         */
        private ArrayList<TomatoTaskListContent.TomatoTaskContent> uids = null;

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public ArrayList<TomatoTaskListContent.TomatoTaskContent> getUids() {
            return uids;
        }

        public void setUids(ArrayList<TomatoTaskListContent.TomatoTaskContent> uids) {
            this.uids = uids;
        }
    }
}
