/*
 * Serializable record of the check-in and check-out times last shown in the feed, the current
 * status entry and the go_to_work flag. getGo_to_work ties the flag to now_statu: reading the flag
 * can reset it from "1" to "0". The getter therefore changes state, and its result depends on what
 * setNow_statu stored before it.
 */
package com.jalvenix.content;

import com.jalvenix.base.UiUtils;

import java.io.Serializable;

public class UserLocalStatusContent implements Serializable {
	/**
	 * Serialized instances can be read back only by a class that declares this same value.
	 */
	private static final long serialVersionUID = -3667787221371673917L;
	private String last_show_checkin_time = "";
	private String last_show_offwork_time = "";
	/*
	 * 记录显示在“动态”中的签到、签退的时间
	 */
	private UserStatuListContent.UserStatus now_statu = null;
	/*点击“我去上班啦”按钮的标记，如果标准为1，说明用户刚点了按钮，如果这个时候列表刷新出来的now_statu不是签到签退了，则忽略为0*/
	private String go_to_work = "";
	
	public void setLast_show_checkin_time(String last_show_checkin_time) {
		this.last_show_checkin_time = last_show_checkin_time;
	}
	public String getLast_show_checkin_time() {
		return last_show_checkin_time == null ? "" : last_show_checkin_time;
	}
	public void setNow_statu(UserStatuListContent.UserStatus now_statu) {
		this.now_statu = now_statu;
	}
	public UserStatuListContent.UserStatus getNow_statu() {
		return now_statu;//可能为null
	}
	public String getLast_show_offwork_time() {
		return last_show_offwork_time == null ? "" : last_show_offwork_time;
	}
	public void setLast_show_offwork_time(String last_show_offwork_time) {
		this.last_show_offwork_time = last_show_offwork_time;
	}
	public String getGo_to_work() {
		if(go_to_work == null) {
			return "";
		}
		else{
			if(go_to_work.equals("1") == true){//标记为1，说明刚点了“我去上班啦”，还没有数据返回。
				//万一以前有数据返回的记录，但还是没有处理，不能影响这个标记！
				if(now_statu != null){
					if(now_statu.getCreated().equals("") == false){
						// The flag is cleared only when now_statu exists, its created value is
						// non-empty and UiUtils.getDayOffset reports a nonzero offset for it. An
						// offset of zero leaves "1" in place, and any value other than "1" is
						// returned unchanged.
						if(UiUtils.getDayOffset(now_statu.getCreated()) != 0){
							go_to_work = "0";
						}
					}
				}
			}
			return go_to_work;
		}
	}
	public void setGo_to_work(String go_to_work) {
		this.go_to_work = go_to_work;
	}	
}
