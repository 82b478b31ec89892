/*
 * Shows one sales target, loaded by the id in the starting intent. It draws money and time
 * progress bars that animate to their percentages, plus follower, owner and creator names and a
 * comment count, and it opens a slide-in comment panel. onCreate reads the extras, binds the views
 * in initViews and then calls loadData. On success, loadData stores the shared target field and
 * calls refreshViews. Before that success, target is null and the menu button stays hidden. The
 * top-right menu follows, unfollows, edits, deletes or copies the target through save, delete and
 * edit flows that set RESULT_OK. Chat pushes and edit results update the same target, but while
 * the comment panel is open they go to the panel instead.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetDetailContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.request.ItemDeleteTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SaleTargetDetailLoader;
import com.jalvenix.request.SaleTargetSaveTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * 销售目标详情，支持评论
 */
public class CrmSaleTargetDetailActivity extends GroupsBaseActivity  {
	
	/**
	 * Container handed to CommentPanel. contentLayout below is the area the panel callbacks scale
	 * to 95% and back to full size.
	 */
	private RelativeLayout topRoot;
	private RelativeLayout contentLayout;
		
	//子titlebar的右按钮
	private LinearLayout rightButton;
	
	//左按钮
	private LinearLayout leftButton;
	private TextView leftTitleText;
	
	private TextView creatorText;
	private TextView ownerText;
	private TextView followerText;
	
	//loading进度条
	private LoadingView loadingView;
	private RelativeLayout targetRoot;
	
	//底部的评论栏
	private RelativeLayout bottomBar;
	/**
	 * Shows the size of target's comment list, with a null list counted as 0.
	 */
	private TextView feedNumText = null;
	
	private TextView titleText;
	
	/**
	 * Money progress widgets. The finish root's width is animated to the completed percent, and
	 * the ratio root is moved to follow its right edge.
	 */
	private LinearLayout moneyRoot;
	private LinearLayout moneyFinishRoot;
	private TextView moneyFinishText;
	private LinearLayout moneyUnfinishRoot;
	private TextView moneyUnfinishText;
	private TextView estimateMoneyText;
	private LinearLayout moneyRatioRoot;
	private TextView moneyRatioText;
	
	/**
	 * Time progress widgets, driven by the same animation as the money bar but with an
	 * elapsed-days percent.
	 */
	private LinearLayout timeRatioRoot;
	private LinearLayout timeFinishRoot;
	private TextView timeFinishText;
	private LinearLayout timeUnfinishRoot;
	private TextView timeUnfinishText;
	private TextView estimateTimeText;
	private TextView timeRatioText;
	
	//评论面板
	private CommentPanel commentPanel = null;
	
	//刷新的通知
	public final static String ACTION_NOTIFY_SALE_TARGET = "action.notify.saleTarget";
	
	/**
	 * Null until the first successful load. An edit result for the same id replaces it, and chat
	 * comments are appended to its comment list.
	 */
	private SaleTargetContent target = null;
	
	/**
	 * Used for the load, save and delete requests, the "salestarget_" DataService key, and
	 * matching incoming chat messages to this screen.
	 */
	private String targetId = "";
	
	//是否要跳转到评论面板
	private boolean feedFromWorkRecord = false;
	
	@Override
	public void onStateChanged(boolean changed) {}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_target_detail);
        
        // Every later request depends on this extra. Only the boolean extra has an explicit
        // default.
        targetId = this.getIntent().getStringExtra("INTENT_CRM_SALE_TARGET_ID_KEY");
        feedFromWorkRecord = this.getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
        
        // initViews must run first because the loader's callbacks write to the views it looks up.
        initViews();        
        loadData();        
    }   
	
	private void initViews()
	{
					
		topRoot = (RelativeLayout) findViewById(R.id.top_root);
		contentLayout = (RelativeLayout) findViewById(R.id.target_detail_content);
				
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{			
				showMoreMenu();				
			}
		});
		// Kept invisible until a load succeeds, because every menu action reads target.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{			
				CrmSaleTargetDetailActivity.this.finish();				
			}
		});	
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("销售目标");
		
		titleText = (TextView)findViewById(R.id.target_title);
		
		estimateMoneyText = (TextView)findViewById(R.id.target_estimate_money);
		
		moneyRoot = (LinearLayout)findViewById(R.id.target_money_root);
		moneyRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the money block opens the records screen for this target id. The 2 is
				// passed through unchanged.
				ActivityNavigator.openSaleTargetRecords(CrmSaleTargetDetailActivity.this, targetId, 2);
			}
		});
		
		moneyFinishRoot = (LinearLayout)findViewById(R.id.target_money_finish_root);
		moneyFinishText = (TextView)findViewById(R.id.target_money_finish_text);
		// The finished and unfinished labels start hidden. animateProgressBars shows each one at
		// the end only if its segment is at least 30%.
		moneyFinishText.setVisibility(View.GONE);
		moneyUnfinishRoot = (LinearLayout)findViewById(R.id.target_money_unfinish_root);
		moneyUnfinishText = (TextView)findViewById(R.id.target_money_unfinish_text);
		moneyUnfinishText.setVisibility(View.GONE);
		
		moneyRatioRoot = (LinearLayout)findViewById(R.id.target_money_ratio_root);
		moneyRatioText = (TextView)findViewById(R.id.target_money_ratio_text);
		
		estimateTimeText = (TextView)findViewById(R.id.target_estimate_time);
		timeFinishRoot = (LinearLayout)findViewById(R.id.target_time_finish_root);
		timeFinishText = (TextView)findViewById(R.id.target_time_finish_text);
		timeFinishText.setVisibility(View.GONE);
		timeUnfinishRoot = (LinearLayout)findViewById(R.id.target_time_unfinish_root);
		timeUnfinishText = (TextView)findViewById(R.id.target_time_unfinish_text);
		timeUnfinishText.setVisibility(View.GONE);
		
		timeRatioRoot = (LinearLayout)findViewById(R.id.target_time_ratio_root);
		timeRatioText = (TextView)findViewById(R.id.target_time_ratio_text);
		
		ownerText = (TextView)findViewById(R.id.target_owner_text);
		followerText = (TextView)findViewById(R.id.target_follower_text);
		creatorText = (TextView)findViewById(R.id.target_creator_text);
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		targetRoot = (RelativeLayout)findViewById(R.id.target_root);

		// The bottom comment bar opens the comment panel. The current count is drawn by
		// updateCommentCount.
		bottomBar = (RelativeLayout)findViewById(R.id.job_detail_bottom);
		bottomBar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0) {

				showCommentPanel();
			}
			
		});
		
		feedNumText = (TextView)findViewById(R.id.job_detail_bottom_feed_num);
		
	}
	
	/**
	 * 加载数据
	 */
	private void loadData()
	{
		SaleTargetDetailLoader loader = new SaleTargetDetailLoader(targetId);
		loader.setListener(new RequestListener() 
		{					
			@Override
			public void onStart() {				
				// Hides the content and shows the spinner while the request runs.
				targetRoot.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onResult(BaseContent result) 
			{				
				if(UiUtils.checkResult(result,
						CrmSaleTargetDetailActivity.this,false))
				{
					// The content and menu button become visible only for a result that
					// UiUtils.checkResult accepts.
					targetRoot.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					rightButton.setVisibility(View.VISIBLE);
				
					SaleTargetDetailContent rst = (SaleTargetDetailContent)result;
					target = rst.getData();
					refreshViews();
					
					//如果是从工作报告进来的，显示评论面板
					if(feedFromWorkRecord)
					{
						// Cleared before opening, so the panel opens automatically only once for a
						// work-record entry.
						feedFromWorkRecord = false;
						showCommentPanel();
					}
					
					// Drops the DataService record stored under this target's key once the details
					// are shown.
					DataService.getInstance().removeRecord("salestarget_"+targetId);
	
				}
				else
				{
					//服务有异常回退
				    if(result != null && result.getErrorcode().equals("ERROR_NO_AUTHORITY"))
				    {	
				    	// No authority and deleted target both drop the stored record before
				    	// closing. Any other failure, including a null result, only closes the
				    	// screen.
				    	DataService.getInstance().removeRecord("salestarget_"+targetId);
					    finish();
				    }
				
				    else if(result != null && result.getErrorcode().equals("ERROR_BE_DELETED"))
				    {
				    	DataService.getInstance().removeRecord("salestarget_"+targetId);
					    finish();
				    }
				    else
				    {
				    	finish();
				    }
				}				
			}
		});
		loader.execute();		
	}
	
	/**
	 * 显示评论面板，这个评论面板采用左右滑动的方式
	 */
	private void showCommentPanel()
	{
		// A panel is built only when none exists. commentPanel is cleared only when onHide reports
		// cancelled as false, and that path also recounts comments.
		if(commentPanel == null)
		{
			commentPanel = new CommentPanel(CrmSaleTargetDetailActivity.this ,topRoot, target, new CommentPanel.CommentPanelListener() 
			{
				
				@Override
				public void onHide(boolean cancelled) {
					
					//收起面板后
					if(cancelled == false)
					{
						commentPanel = null;
						// Recounts from target's comment list after the panel closes.
						updateCommentCount();
					}
					else
					{
						//恢复缩放比例
						ViewPropertyAnimator.animate(contentLayout).setDuration(300)
				        	.scaleX(1.0f).scaleY(1.0f);						
					}
				}
				
				@Override
				public void onShow(boolean cancelled) {
					
					
					// Shrinks the content to 95% over 300 ms when onShow reports cancelled. The
					// cancelled onHide path restores it to 1.0.
					if(cancelled)
					{
						//缩小内容区域
						ViewPropertyAnimator.animate(contentLayout).setDuration(300)
				        	.scaleX(0.95f).scaleY(0.95f);
					}					
				}
			});
			
			commentPanel.show(true);
		}
	}
	
	//刷新评论数量
	private void updateCommentCount()
	{
		//刷新评论数量
		int feedNum = 0;
		if(target.getComments() != null)
		{
			feedNum = target.getComments().size();
		}
		feedNumText.setText(""+feedNum);
	}
	
	private void refreshViews()
	{
		// The header, money bar and time bar are bound independently, and the comment count goes
		// last. Each step reads the current target.
		bindHeaderInfo();
		bindProgress();
		bindTime();
		
		updateCommentCount();

	}
	
	private void bindHeaderInfo() 
	{		
		titleText.setText(target.getTitle());
		
		// The follower line is hidden when the list is null or empty. Otherwise it lists the names
		// from UiUtils.getUserNames.
		if(target.getFollower_uids() != null
				&& !target.getFollower_uids().isEmpty())
		{
			followerText.setVisibility(View.VISIBLE);
			followerText.setText("关注人:"+UiUtils.getUserNames(target.getFollower_uids()));
		}
		else
		{
			followerText.setVisibility(View.GONE);
		}

		// A group takes precedence over owner uids, and only the first entry of either list is
		// used. If the lookup returns null, the owner text keeps whatever it showed before.
		if(target.getGroup_ids() != null
				&& !target.getGroup_ids().isEmpty())
		{
			GroupInfoContent.GroupInfo group =  DataService.getInstance().getGroupInfo(target.getGroup_ids().get(0));
			if(group != null )
			{
				ownerText.setText("执行人:"+ group.getGroup_name());
			}
		}
		else if(target.getOwner_uids() != null
				&& !target.getOwner_uids().isEmpty())
		{
			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(target.getOwner_uids().get(0));
			if(user != null)
			{
				ownerText.setText("执行人:"+user.getNickname());
			}
		}
		
		// If the creator is no longer found, the stored nickname is shown with a departed marker.
		// An empty nickname gives the removed-member text instead.
		GroupInfoContent.GroupUser creator = DataService.getInstance().getGroupUser(target.getCreator_uid());
		if(creator != null)
		{
			creatorText.setText("创建人:"+creator.getNickname());
		}
		else
		{
			//被删除成员
			creatorText.setText(!target.getCreator_nickname().equals("") ? "创建人"+target.getCreator_nickname()+"(已离职)":"创建人:被移除成员");
		}
	}
	
	private void bindProgress() 
	{
		// Unparseable or missing sums fall back to 0.0.
		double sumTarget = UiUtils.parseDouble(target.getSum_target(), 0.0);
		
		double sumReal = UiUtils.parseDouble(target.getSum_real(), 0.0);
		// Clamped so that overachievement shows nothing left. For example, target 120000 and real
		// 150000 gives 0, not -30000.
		double unfinished = sumTarget - sumReal;
		if(unfinished < 0)
		{
			unfinished = 0;
		}
		
		// The percent comes straight from the server value and is not derived from the two sums.
		int percent = UiUtils.parseInt(target.getPercent(),0);
		
		String sumTargetStr = UiUtils.formatDecimal(""+sumTarget, 2);
		String sumRealStr = UiUtils.formatDecimal(""+sumReal, 2);
		String unfinishedStr = UiUtils.formatDecimal(""+unfinished, 2);
		
		// From 100000 upward, amounts are divided by 10000 and suffixed 万. For example, 250000
		// becomes 25 before two-place formatting, and the unfinished amount is scaled the same way
		// alongside it.
		if(sumTarget >= 100000)
		{
			sumTargetStr = UiUtils.formatDecimal(""+sumTarget/10000, 2) + "万";
			unfinishedStr = UiUtils.formatDecimal(""+unfinished/10000, 2) + "万";
		}
		
		if(sumReal >= 100000)
		{
			sumRealStr = UiUtils.formatDecimal(""+sumReal/10000, 2) + "万";
		}
			
		if(unfinished >= 100000)
		{
			unfinishedStr = UiUtils.formatDecimal(""+unfinished/10000, 2) + "万";
		}

		// The texts are set but stay hidden. The animation's last frame decides whether they
		// appear.
		moneyFinishText.setText(sumRealStr);
		moneyFinishText.setVisibility(View.GONE);

		moneyUnfinishText.setText(unfinishedStr);
		moneyUnfinishText.setVisibility(View.GONE);
		
		estimateMoneyText.setText("目标: "+sumTargetStr);

		//刷新进度条
		animateProgressBars(percent, moneyFinishRoot, moneyUnfinishRoot,moneyFinishText,moneyUnfinishText,moneyRatioRoot,moneyRatioText);
	}
	
	private void bindTime()
	{
		DateTime start = new DateTime(target.getDate_start());  
		DateTime end = new DateTime(target.getDate_end());
		DateTime now = DateTime.now(TimeZone.getDefault());
		
		int finished = 0;
		int percent = 0;
		// Inclusive day count, so a span that starts and ends on the same day gives 1, and a
		// ten-day span gives 10.
		int days = start.numDaysFrom(end)+1;
		
		// Days elapsed since the start. This is negative before the target begins and is capped at
		// the total so an expired target reads 100%.
		finished = start.numDaysFrom(now);
		if(finished > days)
		{
			finished = days;
		}
		//同一天处理
		if(days == 1 && finished == 0)
		{
			// On a one-day target, progress is the share of hours passed. For example, hour 18
			// gives 100*18/24 = 75%.
			percent = 100 * now.getHour().intValue() / 24;
			timeFinishText.setText(now.getHour() + "小时");
			timeUnfinishText.setText(24-now.getHour().intValue() + "小时");	
		}
		else if(days != 0)
		{
			timeFinishText.setText(finished + "天");
			if(finished > 0)
			{
				timeUnfinishText.setText((days-finished) + "天");
				// For example, 3 of 10 days gives 30%. When finished is 0 or negative, percent
				// stays 0 and the whole span is shown as remaining.
				percent = finished*100/days;
			}
			else
			{
				//finished 不大于0，百分比不计算
				timeUnfinishText.setText(days + "天");
			}
		}
	
		timeFinishText.setVisibility(View.GONE);
		timeUnfinishText.setVisibility(View.GONE);
		
		estimateTimeText.setText("时间: " + UiUtils.formatDate(target.getDate_start()) + "~" + UiUtils.formatDate(target.getDate_end()));

	    if(percent > 100)
	    {
	    	percent = 100;
	    }
		//刷新进度条
		animateProgressBars(percent, timeFinishRoot, timeUnfinishRoot,timeFinishText,timeUnfinishText,timeRatioRoot,timeRatioText);
	}
	
	//刷新进度条
	private void animateProgressBars(final int percent, final LinearLayout finishRoot, final LinearLayout unfinishRoot,
			final TextView finishText, final TextView unfinishText, final LinearLayout percentRatioRoot, final TextView percentText)
	{
		// 50 dp is the bar width that corresponds to 100%.
		final int maxWidth = UiUtils.dip2px(CrmSaleTargetDetailActivity.this, 50);
		final int targetPercent = percent > 100? 100: percent;
		
		// Each message's what is the percent to draw. The handler re-posts itself every 20 ms
		// until it reaches the target.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				//刷新进度条
				LinearLayout.LayoutParams finishRootP = (LinearLayout.LayoutParams)finishRoot.getLayoutParams();
				// For example, at 40% with maxWidth 100 px, the finished part is 40 px wide.
				finishRootP.width = msg.what * maxWidth / 100;
				finishRoot.setLayoutParams(finishRootP);
				
				//未完成点百分比移动
				LinearLayout.LayoutParams rateP = (LinearLayout.LayoutParams)percentRatioRoot.getLayoutParams();
				// Places the ratio badge at the end of the finished part, shifted by 25 dp minus
				// 16 dp.
				rateP.leftMargin = finishRootP.width + UiUtils.dpToPx(25.0f) - UiUtils.dpToPx(16.0f);
				percentRatioRoot.setLayoutParams(rateP);

				percentText.setText(msg.what + "%");
				
				if(msg.what < targetPercent)
				{
					if(targetPercent - msg.what > 1)
					{
						// Steps by 2 while the gap is more than 1, then by 1, so an odd target
						// lands exactly. For a target of 5, the frames are 0, 2, 4, 5. A negative
						// percent stops at the first frame showing 0%.
						sendEmptyMessageDelayed(msg.what+2, 20);
					}
					else if(targetPercent - msg.what == 1)
					{
						sendEmptyMessageDelayed(msg.what+1, 20);
					}
					
				}
				else if(msg.what == targetPercent)
				{
					//最后一次,30写死
					if(targetPercent >= 30)
					{
						finishText.setVisibility(View.VISIBLE);
					}
					if(100-targetPercent >= 30)
					{
						unfinishText.setVisibility(View.VISIBLE);
					}
					
					// Shows the uncapped input. A money percent of 130 stops the bar at full width
					// but reads "130%".
					percentText.setText(percent+"%");
					
					
				}
			}
			
		};
		
		handler.sendEmptyMessage(0);
	}
		
	/** 右上角更多操作 */
	private void showMoreMenu()
	{
		// The menu labels double as action keys in the click handler below, so renaming one means
		// changing both places.
		ArrayList<String> menuList = new ArrayList<String>();
		if(target.isFollower(loginUser.getId()))
		{
			menuList.add("取消关注此目标");
		}
		else
		{
			menuList.add("关注此目标");
		}
		//创建人可编辑,删除
		if(target.getCreator_uid().equals(loginUser.getId()))
		{
			menuList.add("编辑目标");
			menuList.add("删除");
		}
		
		menuList.add("复制目标");			

	
		new ActionPopup(this, menuList, new ActionPopup.ItemClickListener() {
			
			@Override
			public void onItemClick(Object obj) {
				
				String action = (String)obj;
				
				if(action.equals("取消关注此目标"))
				{
					updateFollowState(false);
				}
				else if(action.equals("关注此目标"))
				{
					updateFollowState(true);
				}
				else if(action.equals("编辑目标"))
				{
					ActivityNavigator.openSaleTargetEdit(CrmSaleTargetDetailActivity.this, target);
				}
				else if(action.equals("删除"))
				{
					confirmDelete();
					
				}
				else if(action.equals("复制目标"))
				{
					// Copying continues only if UiUtils.checkCreatePermission passes.
					if(UiUtils.checkCreatePermission(CrmSaleTargetDetailActivity.this, ""))
					{
						copyTarget();
					}					
				}
			}
		}).show(rightButton);		
	}
	
	private void copyTarget()
	{
		//复制创建
		SaleTargetContent target2 = (SaleTargetContent)target.clone();
		//不用当前目标的评论
		target2.setComments(null);
		//自己为新建
		target2.setId("");
		//负责人为默认
		target2.setOwner_uids(null);
		target2.setGroup_ids(null);
		ActivityNavigator.openSaleTargetEdit(CrmSaleTargetDetailActivity.this, target2);
	}
	
	/**
	 * 确认删除
	 */
	public void confirmDelete() 
	{	
		DialogUtils2.createTitledBuilder(this,"确定删除销售目标?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				deleteTarget();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
			}
		})
		.create().show();
	}

	private void updateFollowState(final boolean follow)
	{
		// The change is made on a clone, so target stays as it was until the server accepts it.
		// Comments are cleared from the payload.
		SaleTargetContent target2 = (SaleTargetContent)target.clone();
		//不用当前目标的评论
		target2.setComments(null);
		if(target2.getFollower_uids() ==  null)
		{
			target2.setFollower_uids(new ArrayList<String>());
		}
		if(follow)
		{
			target2.getFollower_uids().add(loginUser.getId());
		}
		else
		{
			// Removing an id that is not in the list leaves it unchanged.
			target2.getFollower_uids().remove(loginUser.getId());
		}
				
		final SaleTargetContent updated = target2;
				
		SaleTargetSaveTask sTask = new SaleTargetSaveTask(targetId, updated);
		sTask.setListener(new RequestListener() 
		{
					
			@Override
			public void onStart() {
						
				showWaitDialog();
			}
					
			@Override
			public void onResult(BaseContent result) 
			{
				hideWaitDialog();
				if(UiUtils.checkResult(result, CrmSaleTargetDetailActivity.this, false))
				{	
					
					// Only the follower list is copied back to target, and then just the header is
					// redrawn.
					target.setFollower_uids(updated.getFollower_uids());
					
					
					//刷新面板
					bindHeaderInfo();
							
					setResult(RESULT_OK);
					if(follow)
					{
						UiUtils.showToast("关注成功",10);	
					}
					else
					{
						UiUtils.showToast("取消关注成功",10);
						// Unfollowing closes the screen. Following keeps it open.
						CrmSaleTargetDetailActivity.this.finish();
					}
							
				}
			}
		});
				
		sTask.execute();
	}
		
	/**
	 * 删除目标
	 */
	private void deleteTarget()
	{
		// Deletes by id. On success, it drops the stored record, sets RESULT_OK and closes.
		ItemDeleteTask dTask = new ItemDeleteTask(targetId);
		dTask.setListener(new RequestListener() 
		{
			
			@Override
			public void onStart() {
				
				showWaitDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				hideWaitDialog();
				if(UiUtils.checkResult(result, CrmSaleTargetDetailActivity.this, false))
				{					
					DataService.getInstance().removeRecord("salestarget_"+targetId);
					
					UiUtils.showToast("删除成功",10);		
					
					//有修改的地方刷新
					setResult(RESULT_OK);
					CrmSaleTargetDetailActivity.this.finish();
				}
			}
		});
		dTask.execute();
	}
	
	/**
	 * 有状态要更改
	 */
	@Override
	public boolean onReceiveMessage(Object msg)
	{
		if(msg instanceof GroupChatContent)
		{
			GroupChatContent chat = (GroupChatContent)msg;
			// Handles only chat pushes of type "salestarget_notice" whose identify id resolves to
			// this target. Only comment, picture and voice message types are handled.
			if(chat != null
				&& targetId.equals(UiUtils.parseIdentifyId(chat.getParams().getIdentify_id()))
				&& chat.getType().equals("salestarget_notice"))
			{
				if(chat.getParams().getMsg_type().equals("salestarget_comment") ||
						chat.getParams().getMsg_type().equals("pic") ||
						chat.getParams().getMsg_type().equals("voice"))
				{			
					// Works on a deep clone so that changing its content does not alter the
					// message other receivers get.
					GroupChatContent msgNew = (GroupChatContent)chat.deepClone();
					
					//评论面板打开时交给面板处理
					if(commentPanel != null)
					{
						// While the panel is open, its return value is passed back. Every other
						// path returns false.
						return commentPanel.handleChatMessage(msgNew);
					}
					else if(target != null)
					{
						
						//刷新评论的数字
						ArrayList<CustomerCommentsItemContent> comments = target.getComments();
						if(comments == null)
						{
							comments = new ArrayList<CustomerCommentsItemContent>();
							target.setComments(comments);
						}
						
						// A non-empty msg_data replaces the message content before it is turned
						// into a comment item and counted.
						if(!msgNew.getParams().getMsg_data().equals(""))
						{
							msgNew.setContent(msgNew.getParams().getMsg_data());
						}
						comments.add(CommentPanel.toCommentItem(msgNew));
						
						updateCommentCount();						
					}					
				}
			}
		}	
		
		return false;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if(commentPanel != null)
		{

			commentPanel.onActivityResult(requestCode, resultCode, data);		
		}	
		else
		{

			// With no panel open, only request code 73 with RESULT_OK is handled.
			if(requestCode == 73
					&& resultCode == RESULT_OK)
			{
				SaleTargetContent save = (SaleTargetContent)data.getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
				
				// A result with the same id replaces target and keeps the comments already held. A
				// copied target comes back with a different id, so it leaves this screen
				// unchanged, but RESULT_OK is still set.
				if(save != null && save.getId().equals(targetId))
				{
					//更新数据
					save.setComments(target.getComments());
					target = save;
					
					//刷新界面
					refreshViews();					
				}
				
				setResult(RESULT_OK);						
			}					
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rst = true;
		// Back with the panel open hides the panel as cancelled and consumes the key, so the
		// screen stays open.
		if(commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			commentPanel.hide(true);
		}
		else
		{
			rst = super.onKeyDown(keyCode, event);
		}
		return rst;
	}

}
