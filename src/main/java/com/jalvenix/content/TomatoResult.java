/*
 * Declares a response type whose nested DataWrapper carries today's and the total tomato counts as
 * strings; both getters return "" instead of null, so callers can show or compare them without a
 * null check.
 */
package com.jalvenix.content;

public class TomatoResult extends BaseContent {
   
    public static class DataWrapper
    {
        private String tomato_today = "";
        private String tomato_total = "";

        public String getTomato_today() {
            return tomato_today == null ? "" : tomato_today;
        }

        public void setTomato_today(String tomato_today) {
            this.tomato_today = tomato_today;
        }

        public String getTomato_total() {
            return tomato_total == null ? "" : tomato_total;
        }

        public void setTomato_total(String tomato_total) {
            this.tomato_total = tomato_total;
        }
    }
    
}
