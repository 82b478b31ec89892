/*
 * Holds a page of message box entries with unread counts kept as strings. Only getTotal_not_read
 * turns null into "", since that field has no default. data starts as an empty list, but setData
 * can replace it with null.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class MessageBoxContent extends BaseContent {
    private String not_read = "";
    private String not_read_by_time = "";
    private String total_not_read;
    private ArrayList<MessageBoxItemContent> data = new ArrayList<MessageBoxItemContent>();
    public String getNot_read() {
        return not_read;
    }

    public void setNot_read(String not_read) {
        this.not_read = not_read;
    }

    public String getNot_read_by_time() {
        return not_read_by_time;
    }

    public void setNot_read_by_time(String not_read_by_time) {
        this.not_read_by_time = not_read_by_time;
    }

    public String getTotal_not_read() {
        return total_not_read == null ? "" : total_not_read;
    }

    public void setTotal_not_read(String total_not_read) {
        this.total_not_read = total_not_read;
    }

    public ArrayList<MessageBoxItemContent> getData() {
        return data;
    }

    public void setData(ArrayList<MessageBoxItemContent> data) {
        this.data = data;
    }

}
