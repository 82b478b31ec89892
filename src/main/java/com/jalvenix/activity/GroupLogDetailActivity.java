/*
 * Shows one group's daily log for a selected date: a header with the group avatar and name, a list
 * of log records, a footer naming who liked the log, and like and comment buttons. onCreate reads
 * the group id, an optional date and an auto-open flag from the intent, builds the views, then
 * calls setSelectedDate. That method either reuses a softly cached UserLogDetailWrapper for the
 * "YYYY-MM-DD" key or fetches one with FetchThreeStringsTask. showLogDetail makes the wrapper the
 * shared logDetail and refreshes the like state, the comment count and the list. Incoming comment
 * notices for the same group and day go to the open CommentPanel, or are appended to logDetail's
 * comments.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.request.FetchThreeStringsTask;
import com.jalvenix.request.SetFlagRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.base.adapter.LogListAdapter;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.content.UserLogDetailContent.LogItemContent;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.DatePickerDialog;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class GroupLogDetailActivity extends GroupsBaseActivity {
    public static final String ACTION_NOTIFY_GROUP_LOG = "action.notify.grouplog";

    private String groupId;

    private RelativeLayout rootLayout;

    private RelativeLayout contentLayout;

    private RelativeLayout dateRoot;

    private TextView titleText;

    private ListView logList;

    private LogListAdapter adapter;

    private ImageView zanImg;

    private LinearLayout zanButton;

    private TextView commentNumText;

    private LinearLayout commentButton;

    private FetchThreeStringsTask detailLoader;

    private DateTime selectedDate;

    /**
     * Keyed by the selected date formatted as "YYYY-MM-DD". Values are held through SoftReference,
     * so the garbage collector may clear them; setSelectedDate treats a cleared reference as a
     * miss and fetches again.
     */
    private HashMap<String, SoftReference<UserLogDetailWrapper>> wrapperCache = new HashMap<String, SoftReference<UserLogDetailWrapper>>();

    /**
     * The wrapper currently on screen, null until the first showLogDetail. It is shared with the
     * like handlers, the comment count and the comment panel.
     */
    private UserLogDetailContent.UserLogDetailWrapper logDetail;

    /**
     * Non-null only while a comment panel exists; onPanelHide(false) clears it. Message routing,
     * the back key and activity results all branch on this reference.
     */
    private CommentPanel logPopup = null;

    private LoadingView loadingView;

    private CircleAvatar avatar;

    private TextView nameText;

    private TextView groupText;

    private TextView contentText;

    private DatePickerDialog datePickerDialog;

    /**
     * Consumed once in showLogDetail to open the comment panel on first display, then reset so
     * that later date changes do not reopen it.
     */
    private boolean isWorkRecordToFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_or_group_log_detail);
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        isWorkRecordToFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
        // The extra may be absent; setSelectedDate substitutes today in the default time zone for
        // null.
        DateTime curDate = (DateTime) this.getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
        // initViews must run first, because loadGroupInfo and setSelectedDate write into the views
        // it looks up.
        initViews();
        loadGroupInfo();
        setSelectedDate(curDate);
    }

    private void initViews() {
        this.rootLayout = (RelativeLayout) this.findViewById(R.id.user_log_detail_root);
        this.contentLayout = (RelativeLayout) this.findViewById(R.id.user_log_detail_content);
        LinearLayout button = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button = (LinearLayout) this.findViewById(R.id.groups_titlebar_center_btn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        this.loadingView = (LoadingView) this.findViewById(R.id.wait_loading);
        this.dateRoot = (RelativeLayout) this.findViewById(R.id.user_day_date_root);
        this.titleText = (TextView) this.findViewById(R.id.groups_titlebar_center_text);
        logList = (ListView) this.findViewById(R.id.log_list);
        // Inflated without a parent and added as the list header; groupText is hidden again by
        // loadGroupInfo when group info is found.
        View head = this.getLayoutInflater().inflate(R.layout.head_log_detail, null);
        this.avatar = (CircleAvatar) head.findViewById(R.id.avatar);
        this.nameText = (TextView) head.findViewById(R.id.name);
        this.groupText = (TextView) head.findViewById(R.id.group);
        this.logList.addHeaderView(head);

        // The footer's text view receives the "liked by" names from updateZanState.
        View foot = this.getLayoutInflater().inflate(R.layout.foot_log_detail, null);
        this.contentText = (TextView) foot.findViewById(R.id.content);

        this.logList.addFooterView(foot);
        // Header and footer are added before setAdapter, which older Android versions require for
        // ListView.
        adapter = new LogListAdapter(this);
        logList.setAdapter(adapter);
        zanImg = (ImageView) this.findViewById(R.id.record_zan_img);
        // No click listener is set here; updateZanState binds one once a log is shown, so a tap
        // before data arrives does nothing.
        zanButton = (LinearLayout) this.findViewById(R.id.record_zan_btn);
        commentNumText = (TextView) this.findViewById(R.id.record_comment_num_text);
        commentButton = (LinearLayout) this.findViewById(R.id.record_comment_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCommentPanel();
            }
        });
    }

    /**
     * Reads only DataService's local group info. If none is found for groupId, the header keeps
     * its inflated defaults.
     */
    private void loadGroupInfo() {
        GroupInfo groupInfo = DataService.getInstance().getGroupInfo(groupId);
        if (null != groupInfo) {
            ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), this.avatar, ImageOptions.getGroupAvatarOptions(),
                    imageLoadingListener);
            this.nameText.setText(groupInfo.getGroup_name());
            this.groupText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onReceiveMessage(Object chat) {
        if (chat instanceof GroupChatContent) {
            GroupChatContent chatContent = (GroupChatContent) chat;
            // The identify id carries both the group and the date; messages for another group are
            // ignored, and the next check drops other days.
            if (chatContent != null && groupId.equals(UiUtils.getGroupIdFromIdentify(chatContent.getParams().getIdentify_id()))) {
                DateTime recordDate = UiUtils.getDateFromIdentify(chatContent.getParams().getIdentify_id());
                if (!this.selectedDate.isSameDayAs(recordDate)) {
                    return false;
                }
                // Only dailylog_notice messages whose subtype is a comment, a picture or a voice
                // note count as comments.
                if (chatContent.getType().equals("dailylog_notice")
                        && (chatContent.getParams().getMsg_type().equals("dailylog_comment")
                                || chatContent.getParams().getMsg_type().equals("pic")||chatContent.getParams().getMsg_type().equals("voice"))) {
                    GroupChatContent copy = (GroupChatContent) chatContent.deepClone();
                    // 判断是否弹出了panel
                    if (this.logPopup != null) {
                        // While the panel is open it takes the comment and its result is returned;
                        // logDetail is not touched on this path.
                        return this.logPopup.addChatComment(copy);
                    }
                    if (this.logDetail != null) {
                        ArrayList<CustomerCommentsItemContent> comments = this.logDetail.getComments();
                        // The comments list is created lazily and stored back on the wrapper, so
                        // the count and later additions see the same list.
                        if (null == comments) {
                        	comments = new ArrayList<CustomerCommentsItemContent>();
                            this.logDetail.setComments(comments);
                        }

                        // A non-empty msg_data replaces the message content before conversion to a
                        // comment item; an empty one keeps the existing content.
                        if (!(copy.getParams().getMsg_data().equals(""))) {
                            copy.setContent(copy.getParams().getMsg_data());
                        }
                        comments.add(CommentPanel.toCommentItem(copy));
                        this.updateCommentCount();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires a non-null logDetail; it is called only from showLogDetail and after a confirmed
     * like toggle. The listener is rebound on each call, so the next tap does the opposite: if the
     * current user's id is in evaluations, a tap unlikes.
     */
    private void updateZanState() {
        if (this.logDetail.getEvaluations() == null || this.logDetail.getEvaluations().isEmpty()) {
            this.contentText.setText("");
        } else {
            this.contentText.setText(UiUtils.getUserNames(this.logDetail.getEvaluations()) + "点了赞");
        }
        if (this.logDetail.isEvaluate(this.currentUser.getId())) {
            zanImg.setImageResource(R.drawable.ic_good_press);
            zanButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleEvaluate(false);
                }
            });
        } else {
            zanImg.setImageResource(R.drawable.ic_good);
            zanButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleEvaluate(true);
                }
            });
        }
    }

    private void toggleEvaluate(final boolean flag) {
        // The request targets the selected day, formatted with the date4j pattern "YYYY-MM-DD",
        // and this group. The flag is true to like and false to unlike.
        SetFlagRequestTask request = new SetFlagRequestTask(this.selectedDate.format("YYYY-MM-DD"), flag, "", this.groupId);
        request.setListener(new RequestListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onResult(BaseContent result) {
                hideLoadingDialog();

                // The local evaluation list changes only after checkResult accepts the server
                // reply, so a failed request leaves the like state as it was.
                if (UiUtils.checkResult(result, GroupLogDetailActivity.this, false)) {
                    if (logDetail.getEvaluations() == null) {
                        logDetail.setEvaluations(new ArrayList<String>());
                    }
                    if (flag) {
                        logDetail.getEvaluations().add(currentUser.getId());
                    } else {
                        // Removes the first entry equal to the current user's id.
                        logDetail.getEvaluations().remove(currentUser.getId());
                    }
                    updateZanState();
                }
            }
        });
        request.execute();
    }

    /**
     * Writes the names of the organization groups that the user belongs to, joined by commas;
     * groups "A" and "B" give "A,B". The view is left unchanged when there is no organization or
     * no group.
     */
    public static void showBelongGroups(TextView view, GroupUser user) {
        GroupInfo rootGroup = DataService.getInstance().getOrganization();
        if (rootGroup != null) {
            ArrayList<GroupInfo> belongGroups = rootGroup.getBelongGroups(user.getUser_id());

            if (belongGroups != null && !belongGroups.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < belongGroups.size(); i++) {

                    builder.append(belongGroups.get(i).getGroup_name());
                    // Commas go only between names, never after the last one.
                    if (i != belongGroups.size() - 1) {
                        builder.append(",");
                    }
                }
                view.setText(builder.toString());
            }
        }
    }

    @Override
    public void onFlagChanged(boolean isLogin) {
    }

    private void updateTitleDate() {
        // Month and day are not zero-padded, so 7 March gives "3-7" followed by two spaces and the
        // weekday text.
        this.titleText.setText(this.selectedDate.getMonth() + "-" + this.selectedDate.getDay() + "  "
                + UiUtils.getWeekDayText(this.selectedDate.getWeekDay()));
    }

    /**
     * The picker starts at UiUtils' default start date with the current day preselected; a choice
     * goes through setSelectedDate. The field is cleared when the dialog is dismissed.
     */
    private void showDatePicker() {
        this.datePickerDialog = new DatePickerDialog(this, UiUtils.getDefaultStartDate(), selectedDate, true,
                new DatePickerDialog.DateSelectListener() {

                    @Override
                    public void onDateSelected(DateTime date) {
                        setSelectedDate(date);
                    }
                });
        this.datePickerDialog.setTopOffset(UiUtils.dip2px(50.0F));
        this.datePickerDialog.show();
        this.datePickerDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                datePickerDialog = null;

            }
        });
    }

    /**
     * Single entry point for changing the day. A cache hit displays at once and a miss starts a
     * fetch; in both cases the title switches to the new date immediately.
     */
    private void setSelectedDate(DateTime date) {
        this.selectedDate = date == null ? DateTime.today(TimeZone.getDefault()) : date;
        String dateKey = this.selectedDate.format("YYYY-MM-DD");
        SoftReference<UserLogDetailWrapper> softRef = this.wrapperCache.get(dateKey);
        if (softRef != null && softRef.get() != null) {
            showLogDetail(softRef.get());
        } else {
            loadLogByDate(dateKey);
        }
        this.updateTitleDate();
    }

    /**
     * Does nothing while a panel is already open. logDetail may still be null before the first
     * load; showLogDetail later passes the loaded wrapper through setLogDetail. The group id and
     * date are stamped on the wrapper before it is handed to the panel.
     */
    private void showCommentPanel() {
        if (this.logPopup == null) {
            if (logDetail != null) {
                this.logDetail.setGroup_id(groupId);
                this.logDetail.setDate(selectedDate.format("YYYY-MM-DD"));
            }
            this.logPopup = new CommentPanel(this, this.rootLayout, this.logDetail, new CommentPanel.CommentPanelListener() {

                @Override
                public void onPanelShow(boolean isup) {
                    if (isup) {
                        // Shrinks the content to 95% over 300 ms while the panel is up;
                        // onPanelHide(true) scales it back to 100%.
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX((float) 0.95).scaleY((float) 0.95);
                    }

                }

                @Override
                public void onPanelHide(boolean isup) {
                    // isup false is handled as a full close: the reference is dropped so the next
                    // tap builds a new panel, and the count is refreshed for comments added in the
                    // panel.
                    if (!isup) {
                        logPopup = null;
                        updateCommentCount();
                    } else {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX((float) 1).scaleY((float) 1);
                    }
                }
            });
            this.logPopup.show(true);
        }
    }

    private void updateCommentCount() {
        int count = 0;
        if (this.logDetail != null && this.logDetail.getComments() != null) {
            // Capped at 99, so 120 comments show as "99".
            count = Math.min(this.logDetail.getComments().size(), 99);
        }
        this.commentNumText.setText(count + "");
    }

    /**
     * Only one fetch at a time: any previous loader is cancelled before the new one starts.
     */
    private void loadLogByDate(final String date) {
        if (detailLoader != null) {
            detailLoader.cancel();
            detailLoader = null;
        }
        detailLoader = new FetchThreeStringsTask("", groupId, date);
        detailLoader.setListener(new RequestListener() {

            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
                dateRoot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResult(BaseContent result) {
                loadingView.setVisibility(View.INVISIBLE);
                dateRoot.setVisibility(View.VISIBLE);
                if (UiUtils.checkResult(result, GroupLogDetailActivity.this, false)) {
                    UserLogDetailWrapper logDetail = ((UserLogDetailContent) result).getData();

                    // The result is shown only if the user is still on that date, but it is cached
                    // either way, so going back to it is instant.
                    if (selectedDate.format("YYYY-MM-DD").equals(date)) {
                        showLogDetail(logDetail);
                    }

                    wrapperCache.put(date, new SoftReference<UserLogDetailWrapper>(logDetail));

                    // The notice key has the form "dailylog_group_" + groupId + "_" + date.
                    DataService.getInstance().markNoticeRead("dailylog_group_"+groupId+"_" + date);
                }
            }
        });
        detailLoader.execute();
    }

    /**
     * data must be non-null. An open panel is switched to the new wrapper; otherwise the one-time
     * auto-open flag may open the panel.
     */
    private void showLogDetail(UserLogDetailWrapper data) {
        this.logDetail = data;
        this.updateZanState();
        this.logDetail.setGroup_id(this.groupId);
        this.logDetail.setDate(this.selectedDate.format("YYYY-MM-DD"));
        this.updateCommentCount();
        if (this.logPopup != null) {
            this.logPopup.setLogDetail(this.logDetail);
        }else if (isWorkRecordToFeed) {
            isWorkRecordToFeed = false;
            showCommentPanel();
        }
        this.adapter.setData(this.logDetail.getProject_info(), this.logDetail.getWr_list());
        // Scrolls back to the top, where position 0 is the header view.
        logList.setSelection(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 57 is handled as a record deletion whose id comes in the intent; any other
        // code goes to the open panel, or is dropped when there is none.
        if (resultCode == 57) {
            String deleteRecordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
            if (this.logDetail == null || this.logDetail.getWr_list() == null) {
                return;
            }
            // Removes only the first record with a matching id, lowers wr_sum by one and redraws;
            // "5" becomes "4", and an unparseable sum is read as 0 and becomes "-1".
            for (int i = 0; i < this.logDetail.getWr_list().size(); i++) {
                LogItemContent item = this.logDetail.getWr_list().get(i);
                if (item.getId().equals(deleteRecordId)) {
                    this.logDetail.getWr_list().remove(i);
                    // 同时将日志数目也减一
                    int lsum = UiUtils.parseInt(this.logDetail.getWr_sum(), 0);
                    lsum--;
                    this.logDetail.setWr_sum(lsum + "");
                    showLogDetail(logDetail);
                    return;
                }
            }
        } else {
            if (this.logPopup != null) {
                this.logPopup.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        if (this.logPopup != null && keyCode == KeyEvent.KEYCODE_BACK) {
            this.logPopup.hide(true);
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }
}
