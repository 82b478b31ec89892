package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.HistoryFeedAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.HistoryFeedListContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.UITableView;
import com.jalvenix.request.ConditionalFetchTask;
import com.jalvenix.request.FeedListRequest;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class HistoryFeedActivity extends GroupsBaseActivity {

	public final static String ACTION_NOTIFY_HISTORY_FEED = "action.notify.historyfeed";
	
	/**
	 * Module key that selects both the title and the server-side feed; the empty string stands for
	 * the combined history, which never gets the menu button.
	 */
	private String feedModule = "";

	private TextView titleText;
	private UITableView feedList;
	private HistoryFeedAdapter feedAdapter;
	private EmptyListHintView emptyHint;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private LoadingView loadingView;
	private ActionPopup moreMenu;
	private LoadMoreController2 loadMoreHelper;

	/**
	 * Set by loadFeeds and reset to null when its result arrives, so it is non-null only while a
	 * page load is pending.
	 */
	private FeedListRequest feedRequest = null;

	/**
	 * Visibility changes cause no reload; the list loads only from onCreate and from the load-more
	 * footer.
	 */
	@Override
	public void onVisibilityChanged(boolean visible){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_feed);

		// A missing extra becomes the empty string so the equals and startsWith checks below never
		// see null.
		feedModule = getIntent().getStringExtra("INTENT_FEED_MODULE_KEY");
		if(feedModule == null){
			feedModule = "";
		}
		// initViews has to run first, because the loadFeeds listener touches feedList, emptyHint,
		// loadingView and loadMoreHelper.
		initViews();
		loadFeeds(1);
	}
	
	private void initViews(){

		feedList = (UITableView)findViewById(R.id.feed_list);
		feedList.setSectionClass(JobSectionConfig.JobSection.class);
		
		loadMoreHelper = new LoadMoreController2(this, feedList, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pages are 20 entries long and numbered from 1, so the next page is count / 20 +
				// 1; with 40 entries loaded this asks for page 3.
				int page = feedAdapter.getFeedCount() / 20 + 1;
				loadFeeds(page);
			}
		});
		
		// The adapter is created before any load, since both the footer handler above and
		// loadFeeds read it.
		feedAdapter = new HistoryFeedAdapter(this, feedModule);
		feedAdapter.setOnItemClickListener(new HistoryFeedAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(HistoryFeedListContent.HistoryFeedItem item) {
				// Only unread entries ("0") trigger a server call; clicking an entry already at
				// "1" does nothing here.
				if(item.getIs_read().equals("0")){
					markItemRead(item);
				}
			}
		});
		feedList.setAdapter(feedAdapter);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// The menu button starts hidden and is shown by loadFeeds once a page arrives, but only
		// for a non-empty module; the empty-module branch below keeps it invisible.
		titleRightButton.setVisibility(View.GONE);
		titleText.setText("动态");
		// Picks the title from the module key and, for most modules, asks ChatService to load that
		// module's data; a key that matches no branch keeps the generic title set just above.
		if(feedModule.equals("")){
			titleText.setText("历史记录");
			titleRightButton.setVisibility(View.INVISIBLE);
		}else if(feedModule.equals("an")){
			titleText.setText("公告动态");
			ChatService.getInstance().loadAnnouncements();
		}else if(feedModule.equals("flow")){
			titleText.setText("申请动态");
		}else if(feedModule.equals("task")){
			titleText.setText("任务动态");
			ChatService.getInstance().loadTasks();
		}else if(feedModule.equals("ai")){
			titleText.setText("公司动态");
		}else if(feedModule.equals("workrecord")){
			titleText.setText("工作记录动态");
			ChatService.getInstance().loadWorkRecords();
		}else if(feedModule.equals("workhandover")){
			titleText.setText("工作交接动态");
			ChatService.getInstance().loadWorkHandovers();
		}else if(feedModule.equals("customer")){
			titleText.setText("客户动态");
			ChatService.getInstance().loadCustomers();
		}else if(feedModule.equals("dailylog")){
			titleText.setText("日报动态");
			ChatService.getInstance().loadDailyLogs();
		}else if(feedModule.equals("salechance")){
			titleText.setText("销售机会动态");
			ChatService.getInstance().loadSalesChances();
		}else if(feedModule.equals("salestarget")){
			titleText.setText("销售目标动态");
			ChatService.getInstance().loadSalesChances();
		}else if(feedModule.equals("project")){
			titleText.setText("项目动态");
			ChatService.getInstance().loadProjects();
		}else if(feedModule.startsWith("tableapp")){
			ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getTableAppConfig(feedModule.replace("tableapp", ""));
			if(item != null){
				titleText.setText(item.getName() + "动态");
				ChatService.getInstance().loadTableApp(item.getApp_id());
			}
		}else if(feedModule.startsWith("iflow\u2161")){
			ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getIflow2AppConfig(feedModule.replace("iflow\u2161", ""));
			if(item != null){
				titleText.setText(item.getName() + "动态");
				ChatService.getInstance().loadIflow2App(item.getApp_id());
			}
		}else if(feedModule.startsWith("hybrid")){
			// Hybrid apps are looked up and loaded by the full key, prefix included.
			ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getHybridAppConfig(feedModule);
			if(item != null){
				titleText.setText(item.getName() + "动态");
				ChatService.getInstance().loadHybridApp(feedModule);
			}
		}else if(feedModule.startsWith("iflow")){
			ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getIflowAppConfig(feedModule.replace("iflow", ""));
			if(item != null){
				titleText.setText(item.getName() + "动态");
				ChatService.getInstance().loadIflowApp(item.getApp_id());
			}
		}else if(feedModule.startsWith("iflow\u2161")){
			ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getIflow2AppConfig(feedModule.replace("iflow\u2161", ""));
			if(item != null){
				titleText.setText(item.getName() + "动态");
				ChatService.getInstance().loadIflow2App(item.getApp_id());
			}
		}else if(feedModule.equals("tuishiben")){
			titleText.setText("系统动态");
			ChatService.getInstance().loadSystemNotices();
		}
		
		emptyHint = (EmptyListHintView)findViewById(R.id.empty_hint);
		
		// The listener can fire only after loadFeeds has made the button visible, which never
		// happens for the empty module key.
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreMenu();
			}

		});

	}
	
	/**
	 * Sends one page request and renders its result. Page 1 swaps the list for the loading view,
	 * while later pages use the footer's spinner. Results are appended, so asking for the same
	 * page twice would add its entries twice.
	 */
	private void loadFeeds(final int page){

		if(feedModule.startsWith("iflow\u2161")){
			feedRequest = new FeedListRequest(UiUtils.getModuleKeyFromIflow(feedModule), page);
		}else{
			feedRequest = new FeedListRequest(feedModule, page);
		}

		feedRequest.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				if(page == 1){
					feedList.setVisibility(View.INVISIBLE);
					emptyHint.hide();
					loadingView.setVisibility(View.VISIBLE);
				}else{
					loadMoreHelper.showLoading();
				}
			}
			
			@Override
			public void onResult(BaseContent resultContent) {
				// Cleared first so the field shows no request pending, whatever the outcome.
				feedRequest = null;
				loadingView.setVisibility(View.INVISIBLE);
				feedList.setVisibility(View.VISIBLE);
				if(!feedModule.equals("")){
					titleRightButton.setVisibility(View.VISIBLE);
				}
				if(UiUtils.isResultOk(resultContent, HistoryFeedActivity.this, false)){
					HistoryFeedListContent result = (HistoryFeedListContent)resultContent;
					int count = result.getData().size();
					// An empty first page shows the empty hint. An empty later page falls through,
					// appends nothing and hides the footer, since 0 < 20.
					if(count == 0 && page == 1){
						emptyHint.show();
						loadMoreHelper.hideLoadMore();
					}else{
						feedAdapter.appendItems(result.getData());
						// A short page means the end was reached: 7 entries hide the footer, while
						// 20 keep it for the next page.
						if(count < 20){
							loadMoreHelper.hideLoadMore();
						}else{
							loadMoreHelper.showLoadMore();
						}
					}
				}else{
					// When a later page fails, the footer comes back so the user can retry that
					// same page. A failed first page leaves an empty list with no hint.
					if(page != 1){
						loadMoreHelper.showLoadMore();
					}
				}
			}
		});
		feedRequest.execute();
	}
	
	/**
	 * The popup is built once and reused; the item list is rebuilt on each call, but only the
	 * first one reaches the popup.
	 */
	public void showMoreMenu(){

		ArrayList<String> items = new ArrayList<String>();
		items.add("全部标记为已读");
		items.add("清空消息");

		if(moreMenu == null){
			moreMenu = new ActionPopup(HistoryFeedActivity.this, items, new ActionPopup.ItemClickListener() {

				@Override
				public void onItemClick(Object item) {
					String str = (String)item;
					// Actions are matched by label text, so any change to the labels above must be
					// made here too.
					if(str.equals("全部标记为已读")){
						markAllRead();
					}else if(str.equals("清空消息")){
						confirmClearAll();
					}
				}
			});
		}
		moreMenu.show(titleRightButton);
	}
	
	/**
	 * Asks the server to mark every entry of this module read, passing "all" where markItemRead
	 * passes a feed id; does nothing when no entries are loaded.
	 */
	public void markAllRead(){
	
		if(feedAdapter.getFeedCount() == 0){
			return;
		}
		
		ConditionalFetchTask fetchJob;
		
		if(feedModule.startsWith("iflow\u2161")){
			fetchJob = new ConditionalFetchTask("", "all", UiUtils.getModuleKeyFromIflow(feedModule));
		}else{
			fetchJob = new ConditionalFetchTask("", "all", feedModule);
		}
		fetchJob.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				// showTabRoot and hideTabRoot bracket the request: shown on start, hidden when the
				// result arrives.
				showTabRoot();
			}
			
			@Override
			public void onResult(BaseContent resultContent) {
				hideTabRoot();
				if (UiUtils.isResultOk(resultContent, HistoryFeedActivity.this, false)) {
					// Local state changes only after the server confirms: the adapter marks its
					// entries and DataService drops the module's unread count.
					HistoryFeedActivity.this.feedAdapter.markAllRead();
					DataService.getInstance().clearFeedModuleUnread(HistoryFeedActivity.this.feedModule);
				}
			}
		});
		fetchJob.execute();
	}
	
	/**
	 * Marks a single entry read, passing its identify id, its feed id and the module key.
	 */
	public void markItemRead(final HistoryFeedListContent.HistoryFeedItem item){
		
		ConditionalFetchTask fetchJob = new ConditionalFetchTask(item.getParams().getIdentify_id(), item.getFeed_id(),
				feedModule.startsWith("iflow\u2161") ? UiUtils.getModuleKeyFromIflow(feedModule) : feedModule);
		fetchJob.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				// The entry is updated locally in onStart, before the server answers, so the list
				// shows it read at once; onResult changes nothing in either outcome.
				item.setIs_read("1");
				HistoryFeedActivity.this.feedAdapter.notifyDataSetChanged();
				DataService.getInstance().markFeedItemRead(item.getParams().getIdentify_id());
			}
			
			@Override
			public void onResult(BaseContent resultContent) {
				if (UiUtils.isResultOk(resultContent, HistoryFeedActivity.this, false)) {
					
				}
			}
		});
		fetchJob.execute();
	}
	
	/**
	 * Deletes every entry of this module on the server; returns early when the adapter holds none.
	 */
	public void clearAllFeeds(){
		
		if(feedAdapter.getFeedCount() == 0){
			return;
		}
		
		ConditionalFetchTask fetchJob;
		
		if(feedModule.startsWith("iflow\u2161")){
			fetchJob = new ConditionalFetchTask(UiUtils.getModuleKeyFromIflow(feedModule));
		}else{
			fetchJob = new ConditionalFetchTask(feedModule);
		}
		fetchJob.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				showTabRoot();
			}
			
			@Override
			public void onResult(BaseContent resultContent) {
				hideTabRoot();
				if (UiUtils.isResultOk(resultContent, HistoryFeedActivity.this, false)) {
					// A confirmed clear resets the screen to its empty state: no entries, no
					// footer, the empty hint shown and the module's unread count cleared.
					HistoryFeedActivity.this.feedAdapter.clearAll();
					HistoryFeedActivity.this.loadMoreHelper.hideLoadMore();
					HistoryFeedActivity.this.emptyHint.show();
					DataService.getInstance().clearFeedModuleUnread(feedModule);
				}
			}
		});
		fetchJob.execute();
	}
	
	/**
	 * Only the confirm button calls clearAllFeeds; cancel just closes the dialog.
	 */
	public void confirmClearAll(){
		
		AlertDialog.Builder dialog = DialogUtils2.createTitledBuilder(HistoryFeedActivity.this, "确定清空所有消息?");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearAllFeeds();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		dialog.create().show();
	}
}
