/*
 * Holds a list of per-user check-in rows, each with an on-duty and an off-duty record of time,
 * address and coordinates kept as strings. Every row getter turns a null field into an empty
 * string, so callers and the nested comparator can call equals on the results without null checks.
 * The comparator orders rows by one of the two times, parsed with the pattern yyyy-MM-dd HH:mm:ss,
 * ascending or descending as chosen at construction.
 */
package com.jalvenix.content;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class UserCheckinListContent extends BaseContent {
	/**
	 * Null until setData is called; setData stores the list reference as given rather than copying
	 * it.
	 */
	private ArrayList<UserCheckinItemContent> data = null;

	public ArrayList<UserCheckinItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<UserCheckinItemContent> data) {
		this.data = data;
	}
	
	public static class UserCheckinItemContent{
		private String user_id = "";
		private String name = "";
		private String onduty_time = "";
		private String onduty_address = "";
		private String onduty_longitude = "";
		private String onduty_latitude = "";
		private String offduty_time = "";
		private String offduty_address = "";
		private String offduty_longitude = "";
		private String offduty_latitude = "";
		
		public String getUser_id() {
			return user_id == null ? "" : user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public String getName() {
			return name == null ? "" : name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getOnduty_time() {
			return onduty_time == null ? "" : onduty_time;
		}
		public void setOnduty_time(String onduty_time) {
			this.onduty_time = onduty_time;
		}
		public String getOnduty_address() {
			return onduty_address == null ? "" : onduty_address;
		}
		public void setOnduty_address(String onduty_address) {
			this.onduty_address = onduty_address;
		}
		public String getOnduty_longitude() {
			return onduty_longitude == null ? "" : onduty_longitude;
		}
		public void setOnduty_longitude(String onduty_longitude) {
			this.onduty_longitude = onduty_longitude;
		}
		public String getOnduty_latitude() {
			return onduty_latitude == null ? "" : onduty_latitude;
		}
		public void setOnduty_latitude(String onduty_latitude) {
			this.onduty_latitude = onduty_latitude;
		}
		public String getOffduty_time() {
			return offduty_time == null ? "" : offduty_time;
		}
		public void setOffduty_time(String offduty_time) {
			this.offduty_time = offduty_time;
		}
		public String getOffduty_address() {
			return offduty_address == null ? "" : offduty_address;
		}
		public void setOffduty_address(String offduty_address) {
			this.offduty_address = offduty_address;
		}
		public String getOffduty_longitude() {
			return offduty_longitude == null ? "" : offduty_longitude;
		}
		public void setOffduty_longitude(String offduty_longitude) {
			this.offduty_longitude = offduty_longitude;
		}
		public String getOffduty_latitude() {
			return offduty_latitude == null ? "" : offduty_latitude;
		}
		public void setOffduty_latitude(String offduty_latitude) {
			this.offduty_latitude = offduty_latitude;
		}
		
		/**
		 * The time field and the direction are fixed in the constructor, so one instance gives a
		 * consistent order for a whole sort.
		 */
		public static class CheckinStateComparator implements Comparator<UserCheckinItemContent> {
			
			private boolean bOnDutyTime = true;
			private boolean bOrderAsc = true;
			
			public CheckinStateComparator(boolean bOnDutyTime, boolean bOrderAsc) {
				this.bOnDutyTime = bOnDutyTime;
				this.bOrderAsc = bOrderAsc;
			}
			
			@Override
			public int compare(UserCheckinItemContent lhs, UserCheckinItemContent rhs) {
				
				int iRet = 0;
				
				String lDate = "";
				String rDate = "";
				
				if(bOnDutyTime) {
					
					lDate = lhs.getOnduty_time();
					rDate = rhs.getOnduty_time();
					
				}else{
					
					lDate = lhs.getOffduty_time();
					rDate = rhs.getOffduty_time();
					
				}
				
				// A blank time is replaced by a far-future sentinel. Rows without that record then
				// sort after all real times when ascending and before them when descending, and
				// two blank rows compare equal.
				if(lDate.equals("")) {
					lDate = "2099-12-30 23:59:59";
				}
				
				if(rDate.equals("")) {
					rDate = "2099-12-30 23:59:59";
				}
				
			    try {
			    	GregorianCalendar l = new GregorianCalendar();
			    	GregorianCalendar r = new GregorianCalendar();
			    	
			    	// A new formatter is built on every comparison, so no formatter instance is
			    	// shared between calls.
			    	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    	
			    	l.setTime(myFmt.parse(lDate));
			    	r.setTime(myFmt.parse(rDate));
			    	
			    	// Example: on-duty times of 08:55 and 09:10 on the same day make l before r,
			    	// so ascending returns -1 and descending returns 1.
			    	if(l.before(r)) {
			    		
			    		if(bOrderAsc) {
			    			iRet = -1;
			    		}else{
			    			iRet = 1;
			    		}
			    		
			    	}else if(l.after(r)){
			    		
			    		if(bOrderAsc) {
			    			iRet = 1;
			    		}else{
			    			iRet = -1;
			    		}
			    		
			    	}else{
			    		iRet = 0;
			    	}
			    	
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return iRet;
			}
		}
	}
}
