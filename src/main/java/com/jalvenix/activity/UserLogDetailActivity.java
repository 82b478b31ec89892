/*
 * Shows one user's daily work log for a chosen date and lets the viewer like it, comment on it
 * and, when it is their own log, edit its summary text. onCreate reads the user id, start date and
 * feed flag from the intent, builds the views, then calls selectDate, which binds a cached day or
 * fetches it from the server. bindLogDetail is the one place where a loaded day reaches the like
 * bar, comment count, header text, permission footer and record list, and it stores the day in
 * logDetail, which every later handler reads and changes in place. The comment panel and date
 * picker are each held in a field only while shown, and chat messages, activity results and the
 * back key are routed to the panel when one is open.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.LogListAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.DatePickerDialog;
import com.jalvenix.custom.LineView;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.FetchThreeStringsTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SetFlagRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class UserLogDetailActivity extends GroupsBaseActivity
{
	public static final String ACTION_NOTIFY_USERLOG = "action.notify.userlog";
	//不想每次都打开的时候都弹出评论框，需要保存状态
	private boolean openFromFeed = false;

	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;

	private String anotherUserId;
	//flag
	private LinearLayout zanButton;
	private ImageView zanImage;
	private TextView commentNumText;
	private LinearLayout commentButton;
	//content
	private ListView logList;
	private LogListAdapter adapter;
	private TextView nameText;
	private CircleAvatar avatar;
	//header
	private String content = "";
	private TextView headCommentText;
	private RelativeLayout headCommentRoot;
	/**
	 * Divider rules drawn under the header text, one per visible line and at least three;
	 * setLineCount keeps this list matching the rule views added to headCommentRoot.
	 */
	ArrayList<View> lineViews = new ArrayList<View>();

	private RelativeLayout dayDateRoot;
	private TextView titleCenterText;
	private LoadingView loadingView;

	private FetchThreeStringsTask logRequest;
	/**
	 * Keyed by "YYYY-MM-DD"; soft references let the VM drop days under memory pressure, so a hit
	 * must also check that get() is non-null.
	 */
	private HashMap<String, SoftReference<UserLogDetailWrapper>> dataCache = new HashMap<String, SoftReference<UserLogDetailWrapper>>();
	/**
	 * The day currently bound; handlers edit it in place, so likes, comments and deletions show
	 * without refetching.
	 */
	private UserLogDetailWrapper logDetail;
	private DateTime date;
	private DatePickerDialog datePickerDialog;

	private CommentPanel commentPanel;

	private TextView zanText;
	
	//footer
	private TextView invisibleCountText;
	private RelativeLayout invisibleRoot;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_or_group_log_detail);

		anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
		openFromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		DateTime d = (DateTime) getIntent().getSerializableExtra("INTENT_DATETIME_KEY");

		// Views must exist before selectDate, because a cache hit binds into them at once.
		initViews();
        selectDate(d);
    }

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.user_log_detail_root);
		contentLayout = (RelativeLayout) findViewById(R.id.user_log_detail_content);

		LinearLayout groupsTitleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		groupsTitleBarLeftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		LinearLayout groupsTitleBarCenterBtn = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
		groupsTitleBarCenterBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDatePicker();
			}
		});
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		dayDateRoot = (RelativeLayout) findViewById(R.id.user_day_date_root);
		titleCenterText = (TextView) findViewById(R.id.groups_titlebar_center_text);
		logList = (ListView) findViewById(R.id.log_list);
		// Header and footer are added before setAdapter, which is the order older ListView
		// versions require.
		View headView = getLayoutInflater().inflate(R.layout.head_user_log_detail, null);
		avatar = (CircleAvatar) headView.findViewById(R.id.avatar);
		nameText = (TextView) headView.findViewById(R.id.name);
		headCommentText = (TextView) headView.findViewById(R.id.head_user_comment);
		headCommentRoot = (RelativeLayout) headView.findViewById(R.id.head_user_comment_root);
		logList.addHeaderView(headView);
		
		View footView = getLayoutInflater().inflate(R.layout.foot_log_detail, null);
		zanText = (TextView) footView.findViewById(R.id.content);
		invisibleCountText = (TextView) footView.findViewById(R.id.invisible_count);
		invisibleRoot = (RelativeLayout) footView.findViewById(R.id.invisible_root);
		logList.addFooterView(footView);
		
		adapter = new LogListAdapter(this);
		logList.setAdapter(adapter);

		zanImage = (ImageView) findViewById(R.id .record_zan_img);
		zanButton = (LinearLayout) findViewById(R.id.record_zan_btn);
		commentNumText = (TextView) findViewById(R.id.record_comment_num_text);
		commentButton = (LinearLayout) findViewById(R.id.record_comment_btn);
		commentButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCommentPanel();
			}
		});
	}

	/**
	 * Prefers the live group member for avatar and nickname; otherwise falls back to the nickname
	 * in the log data, and if that is empty shows the deleted-user label.
	 */
	private void bindUserHeader(UserLogDetailWrapper data) {
		GroupUser groupUser = DataService.getInstance().getGroupUser(anotherUserId);
		if(groupUser != null) {
			ImageLoader.getInstance().displayImage(groupUser.getAvatar(), avatar, ImageOptions.getAvatarOptions(), imageLoadingListener);
			nameText.setText(groupUser.getNickname());
		}else {
			if(data != null && !TextUtils.isEmpty(data.getNickname())) {
				nameText.setText(data.getNickname());
			}else {
				nameText.setText("已删除用户");
			}
		}
	}

	/**
	 * Caches the log text in the content field; an empty text is replaced by a generated sentence,
	 * e.g. content "" and wr_sum "5" give "我今天有5条工作记录".
	 */
	private String buildContentText() {
		content = logDetail.getContent();

		String text = content.equals("") ? "我今天有"+(logDetail != null ? logDetail.getWr_sum() : "0")+"条工作记录" : content;

		return text;
	}

	/**
	 * Makes the rule count equal max(lineCount, 3). New rules get width -1 (match parent), 1dp
	 * height and topMargin lineHeight * (1 + index) - 6dp, so with lineHeight 40 the first rule
	 * sits at 40 - 6dp. When shrinking from 5 to 3, removeViews(4, 2) drops two children and the
	 * loop removes list indices 4 and 3.
	 */
	private void setLineCount(int lineCount) {
		int lineHeight = headCommentText.getLineHeight();
		int lineCount2 = lineViews.size();
		if(lineCount <= 3) {
			lineCount = 3;
		}
		if(lineCount2 < lineCount) {
			for(int i=0; i < lineCount - lineCount2; i++) {
				LineView line = new LineView(this, -1118482);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, UiUtils.dip2px(1));
				params.topMargin = lineHeight * (1 + lineViews.size()) - UiUtils.dip2px(6);
				headCommentRoot.addView(line, params);
				lineViews.add(line);
			}
		}else if(lineCount2 > lineCount) {
			headCommentRoot.removeViews(lineCount+1, lineCount2 - lineCount);
			for(int i=lineCount2 - 1; i>lineCount - 1; i--) {
				lineViews.remove(i);
			}
		}


	}

	/**
	 * Lists who liked the log and rebinds the like button on each call, so a tap removes the
	 * current user's like if present and adds it otherwise.
	 */
	private void updateZanState() {
		if(logDetail.getEvaluations() == null || logDetail.getEvaluations().isEmpty()) {
			zanText.setText("");
		}else {
			zanText.setText(UiUtils.getUserNames(logDetail.getEvaluations())+"点了赞");
		}

		if(logDetail.isEvaluate(GroupsBaseActivity.currentUser.getId())) {
			zanImage.setImageResource(R.drawable.ic_good_press);
			zanButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendEvaluate(false);
				}
			});
		}else {
			zanImage.setImageResource(R.drawable.ic_good);
			zanButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendEvaluate(true);
				}
			});
		}
	}

	/**
	 * Sends the like change for the shown date; on success it edits the local evaluation list
	 * instead of reloading, creating the list if the server gave none.
	 */
	private void sendEvaluate(final boolean add) {
		SetFlagRequestTask task = new SetFlagRequestTask(date.format("YYYY-MM-DD"), add, anotherUserId, "");
		task.setListener(new RequestListener()
		{
			@Override
			public void onStart()
			{
				showWaitDialog();
			}

			@Override
			public void onResult(BaseContent result)
			{
				dismissWaitDialog();
				if(UiUtils.checkResult(result, UserLogDetailActivity.this, false)) {
					if(logDetail.getEvaluations() == null) {
						logDetail.setEvaluations(new ArrayList<String>());
					}
					if(add) {
						logDetail.getEvaluations().add(GroupsBaseActivity.currentUser.getId());
					}else {
						logDetail.getEvaluations().remove(GroupsBaseActivity.currentUser.getId());
					}

					updateZanState();
				}
			}
		});
		task.execute();
	}

	/**
	 * Writes the comma-joined names of the groups the user belongs to, e.g. "A,B,C"; if group info
	 * is missing or the user has no groups, the TextView keeps its previous text.
	 */
	public static void showBelongGroups(TextView tv, GroupUser user)
	{
		//显示所属群组
		GroupInfo group = DataService.getInstance().getGroupInfo();
		if(group != null) {
			ArrayList<GroupInfo> belongs = group.getBelongGroups(user.getUser_id());
			if(belongs != null && !belongs.isEmpty()) {
				StringBuilder sBuilder = new StringBuilder();
				for(int i=0; i<belongs.size(); i++) {
					sBuilder.append(belongs.get(i).getGroup_name());
					if(i != belongs.size() - 1) {
						sBuilder.append(",");
					}
				}
				tv.setText(sBuilder.toString());
			}
		}

	}

	@Override
	public boolean handleChatMessage(Object data)
	{
		//聊天消息
		if(data instanceof GroupChatContent) {
			GroupChatContent msgContent = (GroupChatContent) data;
			// Only messages whose identify id names the shown user are handled, and then only if
			// their date is the same day as the one on screen.
			if(msgContent != null && anotherUserId.equals(UiUtils.getUserIdFromIdentify(msgContent.getParams().getIdentify_id()))) {
				DateTime date2 = UiUtils.getDateFromIdentify(msgContent.getParams().getIdentify_id());
				if(date.isSameDayAs(date2)) {
					if(msgContent.getType().equals("dailylog_notice")
							&& (msgContent.getParams().getMsg_type().equals("dailylog_comment")
							|| msgContent.getParams().getMsg_type().equals("pic")
							|| msgContent.getParams().getMsg_type().equals("voice"))) {
						// A clone is used so setting the content below does not change the message
						// other handlers receive.
						GroupChatContent c = (GroupChatContent) msgContent.deepClone();
						// An open panel consumes the message itself; otherwise the comment is
						// added to logDetail so the count stays right, and false is still
						// returned.
						if(commentPanel != null) {
							return commentPanel.onChatMessage(c);
						}else {
							if(logDetail != null) {
								ArrayList<CustomerCommentsItemContent> comments = logDetail.getComments();
								if(comments == null) {
									comments = new ArrayList<CustomerCommentsItemContent>();
									logDetail.setComments(comments);
								}
								if(!c.getParams().getMsg_data().equals("")) {
									c.setContent(c.getParams().getMsg_data());
								}
								CustomerCommentsItemContent comm = CommentPanel.toCommentItem(c);
								comments.add(comm);
								updateCommentCount();
							}
						}
					}
				}else {
					return false;
				}
			}
		}
		return false;
	}

	private void updateTitleDate()
	{
		titleCenterText.setText(date.getMonth()+"-"+date.getDay()+"  "+UiUtils.getWeekDayName(date.getWeekDay()));
	}

	/**
	 * The dismiss listener clears the field so datePickerDialog is non-null only while the picker
	 * is shown.
	 */
	private void showDatePicker() {
		datePickerDialog = new DatePickerDialog(this, UiUtils.getScreenWidth(), date, true, new DatePickerDialog.DateSelectListener()
		{
			@Override
			public void onDateSelected(DateTime selectedDate)
			{
				selectDate(selectedDate);
			}
		});
		datePickerDialog.setTopOffset(UiUtils.dip2px(50));
		datePickerDialog.show();
		datePickerDialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				datePickerDialog = null;
			}
		});
	}

	/**
	 * A null date means today in the device time zone; the title is updated whether the day came
	 * from cache or is still loading.
	 */
	private void selectDate(DateTime selectDate) {
		date = selectDate == null ? DateTime.today(TimeZone.getDefault()) : selectDate;
		String dateText = date.format("YYYY-MM-DD");
		SoftReference<UserLogDetailWrapper> sr = dataCache.get(dateText);
		if(sr != null && sr.get() != null) {
			bindLogDetail(sr.get());
		}else {
			fetchLogByDate(dateText);
		}

		updateTitleDate();
	}

	/**
	 * Ensures only one panel exists; logDetail is tagged with user id and date first so the panel
	 * knows which log it posts to.
	 */
	private void showCommentPanel() {
		if(commentPanel == null) {
			if(logDetail != null) {
				logDetail.setUser_id(anotherUserId);
				logDetail.setDate(date.format("YYYY-MM-DD"));
			}
			commentPanel = new CommentPanel(this, rootLayout, logDetail, new CommentPanel.CommentPanelListener()
			{

				@Override
				public void onShow(boolean animate)
				{
					if(animate) {
						ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
					}
				}

				// onHide(true) starts the close animation; onHide(false) marks the panel gone, so
				// the reference is cleared and the count refreshed with comments added meanwhile.
				@Override
				public void onHide(boolean animate)
				{
					if(!animate) {
						commentPanel = null;
						updateCommentCount();
					}else {
						ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1).scaleY(1);
					}
				}
			});
			commentPanel.show(true);
		}
	}

	/**
	 * Capped at 99 for display, so 150 comments show as "99"; no loaded day shows 0.
	 */
	private void updateCommentCount()
	{
		int count =  (logDetail != null && logDetail.getComments() != null) ? Math.min(logDetail.getComments().size(), 99) : 0;

		commentNumText.setText(""+count);
	}










	/**
	 * Cancels any earlier request so at most one fetch runs and a slow stale reply cannot arrive
	 * after a newer one.
	 */
	private void fetchLogByDate(final String date) {
		if(logRequest != null) {
			logRequest.cancel();
			logRequest = null;
		}
		logRequest = new FetchThreeStringsTask(anotherUserId, "", date);
		logRequest.setListener(new RequestListener()
		{
			@Override
			public void onStart()
			{
				loadingView.setVisibility(View.VISIBLE);
				dayDateRoot.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onResult(BaseContent result)
			{
				loadingView.setVisibility(View.INVISIBLE);
				dayDateRoot.setVisibility(View.VISIBLE);
				if(UiUtils.checkResult(result, UserLogDetailActivity.this, false)) {
					UserLogDetailWrapper data = ((UserLogDetailContent)result).getData();
					// The header is bound from every successful reply, even for a date that is no
					// longer selected.
					bindUserHeader(data);
					// The user may have picked another date while this ran, so the day is bound
					// only if it still matches; it is cached either way.
					if(UserLogDetailActivity.this.date.format("YYYY-MM-DD").equals(date)) {
						bindLogDetail(data);
					}
					dataCache.put(date, new SoftReference<UserLogDetailWrapper>(data));
					DataService.getInstance().clearNotification("dailylog_user_" + anotherUserId + "_" +date);
				}
			}
		});
		logRequest.execute();
	}

	/**
	 * wr_sum is the total record count and wr_list holds only the visible ones, so wr_sum "7" with
	 * 4 listed shows "3条无权限查看工作记录"; an unparsable sum counts as 0.
	 */
	private void updatePermissionHint(UserLogDetailWrapper data)
	{
		int totalCount = UiUtils.parseInt(data.getWr_sum(), 0);
		int currentCount = data.getWr_list().size();
		
		if(totalCount > currentCount) {
			invisibleRoot.setVisibility(View.VISIBLE);
			invisibleCountText.setText((totalCount - currentCount)+"条无权限查看工作记录");
		}else {
			invisibleRoot.setVisibility(View.GONE);
		}
	}

	private void updateContentView()
	{
		//延期加载
		headCommentText.post(new Runnable()
		{
			@Override
			public void run()
			{
				setLineCount(headCommentText.getLineCount());
			}
		});
		//content
		final String text = buildContentText();
		// The owner sees the HTML-escaped text plus a grey edit hint and can tap to open the
		// editor; others get a no-op listener that replaces any edit listener left from an earlier
		// bind.
		if(anotherUserId.equals(currentUser.getId())) {
			String content = "<font color=#333333>" + TextUtils.htmlEncode(text) + "</font>"
					+ "<font color=#B7B7B7>"+"(点击修改)"+"</font>" ;
			Spanned s = Html.fromHtml(content);
			headCommentText.setText(s);

			headCommentRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.openLogContentEditor(UserLogDetailActivity.this, date, text, logDetail.getFollowers());
				}
			});
		}else {
			headCommentText.setText(text);
			headCommentRoot.setOnClickListener(new UiUtils.NoOpClickListener());
		}
	}

	/**
	 * logDetail is assigned first because every update method below reads the field, not the
	 * argument.
	 */
	private void bindLogDetail(UserLogDetailWrapper data) {
		logDetail = data;
		updateZanState();
		updatePermissionHint(data);
		logDetail.setUser_id(anotherUserId);
		logDetail.setDate(date.format("YYYY-MM-DD"));
		updateCommentCount();
		updateContentView();
		
		if(commentPanel != null) {
			commentPanel.setLogDetail(logDetail);
		}else {
			//不要每次打开都显示
			if(openFromFeed) {
				openFromFeed = false;
				showCommentPanel();
			}
		}
		adapter.setData(logDetail.getWr_list());
		// Scrolls back to the header, since a new day replaces the whole list.
		logList.setSelection(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result 0x39 is matched on its result code alone: the first record with the returned id
		// is removed, wr_sum is lowered by one (e.g. "5" to "4"), and the whole day is rebound so
		// the footer and header refresh.
		if(resultCode == 0x39) {
			//删除
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			if(logDetail != null && logDetail.getWr_list() != null) {
				for(int i=0; i < logDetail.getWr_list().size(); i++) {
					if(logDetail.getWr_list().get(i).getId().equals(recordId)) {
						logDetail.getWr_list().remove(i);
						//删除工作记录后，需要调整总数
						int total = UiUtils.parseInt(logDetail.getWr_sum(), 0) - 1;
						logDetail.setWr_sum(""+total);
						bindLogDetail(logDetail);
						break;
					}
				}
			}
		}else if(requestCode == 0x28 && resultCode == RESULT_OK) {
			//修改内容
			String content = data.getStringExtra("INTENT_COMMENT_CONTENT_KEY");
			ArrayList<String> followers = (ArrayList<String>) data.getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");
			logDetail.setContent(content);
			logDetail.setFollowers(followers);
			updateContentView();
		}else {
			// Any other result belongs to the comment panel, and is dropped when no panel is open.
			if(commentPanel != null) {
				commentPanel.onActivityResult(requestCode, resultCode, data);
			}
		}


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean intercepted = true;
		// Back with the panel open closes the panel and consumes the key instead of finishing the
		// activity.
		if(commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.hide(true);
		}else {
			intercepted = super.onKeyDown(keyCode, event);
		}
		return intercepted;
	}

	@Override
	public void onLoadStateChanged(boolean isLoading)
	{
		
	}
	
}
