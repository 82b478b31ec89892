/*
 * Models the home header response: a wrapper with task counts per due period, update hints tied to
 * tasks, and the tasks expiring today. The wrapper and its lists default to null, so callers must
 * check each one before use, while the count fields default to empty strings.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class HomeHeaderContent extends BaseContent
{
    private HomeHeaderWrapper data = null;

    public void setData(HomeHeaderWrapper data)
    {
        this.data = data;
    }

    public HomeHeaderWrapper getData()
    {
        return data;
    }

    public static class HomeHeaderWrapper
    {
        /**
         * Null when the response has no counts object.
         */
        private TaskNumContent counts = null;
        private ArrayList<UpdateHintContent> update_hints = null;
        /**
         * Null, not empty, when no tasks were delivered.
         */
        private ArrayList<JobListContent.JobItemContent> expire_today_tasks = null;

        public TaskNumContent getCounts()
        {
            return counts;
        }

        public void setCounts(TaskNumContent counts)
        {
            this.counts = counts;
        }

        public ArrayList<UpdateHintContent> getUpdate_hints()
        {
            return update_hints;
        }

        public void setUpdate_hints(ArrayList<UpdateHintContent> update_hints)
        {
            this.update_hints = update_hints;
        }

        public void setExpire_today_tasks(
                ArrayList<JobListContent.JobItemContent> expire_today_tasks) {
            this.expire_today_tasks = expire_today_tasks;
        }

        public ArrayList<JobListContent.JobItemContent> getExpire_today_tasks() {
            return expire_today_tasks;
        }
    }

    /**
     * The counts arrive as strings and default to "". A missing count therefore fails
     * Integer.parseInt rather than reading as zero, unless the caller checks for an empty string
     * first.
     */
    public static class TaskNumContent
    {
        private String today = "";
        private String tomorrow = "";
        private String after_tomorrow = "";
        private String expire = "";
        private String others = "";
        public String getToday()
        {
            return today;
        }
        public void setToday(String today) {
            this.today = today;
        }
        public String getTomorrow()
        {
            return tomorrow;
        }
        public void setTomorrow(String tomorrow) {
            this.tomorrow = tomorrow;
        }
        public String getAfter_tomorrow()
        {
            return after_tomorrow;
        }
        public void setAfter_tomorrow(String after_tomorrow)
        {
            this.after_tomorrow = after_tomorrow;
        }
        public String getExpire()
        {
            return expire;
        }
        public void setExpire(String expire)
        {
            this.expire = expire;
        }
        public String getOthers()
        {
            return others;
        }
        public void setOthers(String others)
        {
            this.others = others;
        }
    }

    /**
     * Pairs a task id with a hint text; both default to "" when absent.
     */
    public static class UpdateHintContent
    {
        private String task_id = "";
        private String content = "";

        public String getTask_id()
        {
            return task_id;
        }

        public void setTask_id(String task_id)
        {
            this.task_id = task_id;
        }

        public String getContent()
        {
            return content;
        }

        public void setContent(String content)
        {
            this.content = content;
        }
    }
}
