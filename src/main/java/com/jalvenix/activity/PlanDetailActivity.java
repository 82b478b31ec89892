/*
 * Shows one work plan, fetched in the background, and lets permitted users change its status,
 * summary, action steps and linked tasks, or open a comment panel. onCreate reads the plan id and
 * a feed flag, and initViews finds the views and starts LoadPlanTask. Its response goes to
 * bindPlan, which fills the views and wires click handlers according to whether the current user
 * is the creator, an owner, a member or in one of the plan's groups. Edits come back through
 * onActivityResult, which either rebinds locally or sends the change with UpdatePlanTask and
 * rebinds from the server's reply. The field plan holds the last bound plan, and while
 * commentsHelper is non-null the comment panel takes the back key and all activity results.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.custom.FilterDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Detail screen for a single work plan; it also serves as the listener for its own comment panel's
 * show and hide events.
 */
public class PlanDetailActivity extends GroupsBaseActivity implements CommentPanel.CommentPanelListener
{
	//标题栏
	private TextView leftTitle;
	private TextView planTitle;
	private TextView planTime;
	private TextView planStatus;
	private TextView actionContentText;
	
	private LinearLayout leftButton;
	private LinearLayout dividerView;
	private ImageView rightImage, rightImage2;
	private LinearLayout rightButton, rightButton2;
	private ImageView editButton;
	private RelativeLayout headRoot;
	private RelativeLayout addSummaryButton,taskRoot;
	
	//表格
	private TextView ownerText;
	private LinearLayout ownerArrow;
	private RelativeLayout ownerRoot;
	private TextView memberText;
	private LinearLayout memberArrow;
	private RelativeLayout memberRoot;
	private TextView followerText;
	private LinearLayout followerArrow;
	private RelativeLayout followerRoot;
	private TextView groupText;
	private LinearLayout groupArrow;
	private RelativeLayout groupRoot;
	
	private TextView descText;
	private TextView fileText;
	private LinearLayout attachmentLayout;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout filesRoot;
	private RelativeLayout planFileRoot;
	private LinearLayout actionContainer;
	private RelativeLayout actionRoot;
	
	private TextView summaryTitle, summaryText;
	private RelativeLayout summaryRoot;
	private RelativeLayout basicRoot;
	
	private ScrollView scrollView;
	
	//底部栏
	private TextView feedCountText;
	private TextView createText;
	private RelativeLayout bottomBar;
	private TextView hintText;
	
	//添加
	private ImageView addActionButton;
	private RelativeLayout addTaskButton;
	
	/**
	 * Last plan passed to bindPlan; it stays null until a load succeeds, and handlers such as
	 * addActionView and the task-count paths in onActivityResult dereference it.
	 */
	private WorkPlanContent plan;
	private String planId;
	/**
	 * Set when request code 79 returns a plan, so that finishWithResult reports result code 79 to
	 * the caller.
	 */
	private boolean dataChanged;
	/**
	 * Consumed once by bindPlan to open the comment panel automatically after the first successful
	 * bind.
	 */
	private boolean openFromFeed;
	
	private RelativeLayout rootLayout, topRoot;
	/**
	 * Non-null exactly while a comment panel exists; showComments creates it and
	 * onCommentPanelHide(false) clears it.
	 */
	private CommentPanel commentsHelper;
	private AttachmentManager attachmentHelper;
	private LoadingView loadingView;
	private TextView fileHint;
	private TextView taskCountText;
	
	/**
	 * Used as the update type sent by showStatusPicker; SUMMARY_TYPE goes to the content editor
	 * and comes back as INTENT_PROJECT_TYPE on request 81.
	 */
	public final static String STATUS_TYPE = "status";
	public final static String SUMMARY_TYPE = "summary";
	public final static String EMPTY_TYPE_A = "";
	public final static String EMPTY_TYPE_B = "";
	
	/**
	 * The loading state is shown with loadingView instead, so this override does nothing.
	 */
	@Override
	public void setLoading(boolean isLoading)
	{
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);
        
        // Both extras are read before initViews, because initViews starts the load with planId
        // straight away.
        planId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
        openFromFeed = getIntent().getBooleanExtra("INTENT_WORK_PLAN_Feed", false); 
        
        initViews();
    }
	 	
	private void initViews()
	{
		rootLayout = (RelativeLayout)findViewById(R.id.root);
		topRoot = (RelativeLayout)findViewById(R.id.top_root);
		
		loadingView = (LoadingView)findViewById(R.id.load_view);
		loadingView.setVisibility(View.VISIBLE);
		
		// Starting the load before the remaining views are looked up works because onPostExecute
		// runs on the main thread only after this method has returned, when every field below is
		// assigned.
		new LoadPlanTask(planId).execute();

		leftTitle = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftTitle.setText("");
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finishWithResult();
			}
		});
		rightImage = (ImageView)findViewById(R.id.groups_titlebar_right_image);
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// The click handlers for both title-bar right buttons are set only in bindPlan, so they do
		// nothing until a plan has loaded.
		rightImage.setImageResource(R.drawable.com_edit_white_btn);

		rightImage2 = (ImageView)findViewById(R.id.groups_titlebar_right_image2);
		editButton = (ImageView)findViewById(R.id.rd_btn);
		rightImage2.setImageResource(R.drawable.com_add_btn_white);
		rightButton2 = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn2);
		
		dividerView = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		dividerView.setVisibility(View.GONE);
		
		planTitle = (TextView)findViewById(R.id.plan_title);
		planTime = (TextView)findViewById(R.id.plan_time);
		planStatus = (TextView)findViewById(R.id.plan_status);
		actionContentText = (TextView)findViewById(R.id.plan_action_content);
		
		headRoot = (RelativeLayout)findViewById(R.id.head_root);
		addSummaryButton = (RelativeLayout)findViewById(R.id.add_summ_btn);
		
		ownerText = (TextView)findViewById(R.id.plan_owner);
		ownerArrow = (LinearLayout)findViewById(R.id.plan_owner_arrow);
		ownerRoot = (RelativeLayout)findViewById(R.id.plan_owner_root);
		
		memberText = (TextView)findViewById(R.id.plan_member);
		memberArrow = (LinearLayout)findViewById(R.id.plan_member_arrow);
		memberRoot = (RelativeLayout)findViewById(R.id.plan_member_root);
		
		followerText = (TextView)findViewById(R.id.plan_follower);
		followerArrow = (LinearLayout)findViewById(R.id.plan_follower_arrow);
		followerRoot = (RelativeLayout)findViewById(R.id.plan_follower_root);
		
		groupText = (TextView)findViewById(R.id.plan_group);
		groupArrow = (LinearLayout)findViewById(R.id.plan_group_arrow);
		groupRoot = (RelativeLayout)findViewById(R.id.plan_group_root);
		
		descText = (TextView)findViewById(R.id.plan_desc_content);
		
		fileText = (TextView)findViewById(R.id.plan_file_text);
		
		attachmentLayout = (LinearLayout)findViewById(R.id.head_job_detail_attachment); 
		attachmentScroll = (HorizontalScrollView)findViewById(R.id.head_job_detail_h_scrollview);
		filesRoot = (LinearLayout)findViewById(R.id.head_job_detail_files_root);
		planFileRoot = (RelativeLayout)findViewById(R.id.plan_file_root);
		actionContainer = (LinearLayout)findViewById(R.id.plan_action_child);
		actionRoot = (RelativeLayout)findViewById(R.id.action_root);
		
		summaryTitle = (TextView)findViewById(R.id.plan_summ_text);
		summaryText = (TextView)findViewById(R.id.plan_summ_content);
		summaryRoot = (RelativeLayout)findViewById(R.id.plan_summ_root);
		basicRoot = (RelativeLayout)findViewById(R.id.basic_root);
		taskRoot = (RelativeLayout)findViewById(R.id.task_root);
		
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		
		feedCountText = (TextView)findViewById(R.id.job_detail_bottom_feed_num);
		hintText = (TextView)findViewById(R.id.textView1);
		createText = (TextView)findViewById(R.id.create_text);
		bottomBar = (RelativeLayout)findViewById(R.id.job_detail_bottom);
		addActionButton = (ImageView)findViewById(R.id.add_action_btn);
		fileHint = (TextView)findViewById(R.id.file_no_hint); 
		
		taskCountText = (TextView)findViewById(R.id.plan_task_content);
		addTaskButton = (RelativeLayout)findViewById(R.id.add_task_btn);
		
		// Shows the plan's attachments in the horizontal strip; bindPlan supplies the files
		// through setFiles.
		attachmentHelper = new AttachmentManager(this, false, attachmentScroll,
				attachmentLayout, filesRoot, null, null);
		attachmentHelper.setListener(new AttachmentManager.AttachmentListener()
		{
			@Override
			public void onFileChanged(Object obj)
			{
				// A file change reported by the helper is handled by removing that file from the
				// helper's own list.
				attachmentHelper.removeFile(obj);
			}

			@Override
			public void onUploadFinished(
					Object path, UploadFileResultContent result, String resultJson)
			{
				
			}
		});
	}
	
	/**
	 * The result code is set only when dataChanged is true; otherwise the activity finishes with
	 * the default result, RESULT_CANCELED.
	 */
	public void finishWithResult()
	{
		if (dataChanged)
		{
			Intent intent = new Intent();
			setResult(79, intent);
		}
		
		finish();
	}
	
	private void showOptionsDialog(ArrayList<String> itemsArray,final WorkPlanContent plan)
	{
		// The chosen item's text decides the action: one label opens the plan editor, the other
		// starts DeletePlanTask. The popup is anchored under rightButton.
		final ActionPopup popupWindow = new ActionPopup(this, itemsArray, true, new ActionPopup.ItemClickListener()
		{
			
			@Override
			public void onItemClick(Object item)
			{
				String text = (String)item;
				
				if (text.equals(""))
				{
					ActivityNavigator.toEditWorkPlan(currentActivity, plan, "");
				}
				else if (text.equals(""))
				{
					new DeletePlanTask().execute();
				}
			}
		});
		popupWindow.show(rightButton);
	}
	
	/**
	 * Inflates one action row and appends it to actionContainer. The status code is stored as a
	 * tag on the content view, so collectActions can rebuild the list from the rows alone.
	 */
	public void addActionView(final WorkPlanContent.PlanAction actionItem)
	{
		final View view = getLayoutInflater().inflate(R.layout.listarray_action_item, null);
		RelativeLayout itemRoot = (RelativeLayout)view.findViewById(R.id.item_root);
		
		TextView actionContent = (TextView)view.findViewById(R.id.action_content);
		TextView statusText = (TextView)view.findViewById(R.id.status_text);
		// Read before addView, so it equals the row's final position: with two rows present, the
		// new row gets index 2. The edit screen returns it as INTENT_WORK_PLAN_ACTION_INDEX for
		// request 80.
		final int index = actionContainer.getChildCount();
	
		if (actionItem != null)
		{
			// Only the codes "0" to "3" get a tag; collectActions reads these same four values
			// back.
			if (actionItem.getStatus().equals("0"))
			{
				actionContent.setTag("0");
			}
			else if (actionItem.getStatus().equals("1"))
			{
				actionContent.setTag("1");
			}
			else if (actionItem.getStatus().equals("2"))
			{
				actionContent.setTag("2");
			}
			else if (actionItem.getStatus().equals("3"))
			{
				actionContent.setTag("3");
			}
			
			actionContent.setText(actionItem.getContent());
			statusText.setText(buildStatusText(actionItem.getStatus(), actionItem.getRemark()));
		}
		
		ImageView deleteBtn = (ImageView)view.findViewById(R.id.action_delete);
			
		// Only the plan's creator or an owner can open a row for editing. This reads the field
		// plan, so bindPlan must assign it before it calls bindActions.
		if (plan.getUser_id().equals(currentUser.getId()) || 
				plan.getOwner_uids().contains(currentUser.getId()))
		{
			itemRoot.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.toEditPlanAction(currentActivity, actionItem, index);
				}
			});
		}
		
		deleteBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The row is removed first, so collectActions leaves it out of the list that is
				// sent. If an update is already running, startPlanUpdate drops this request.
				actionContainer.removeView(view);
				startPlanUpdate("actions", collectActions(), null);
			}
		});
		
		actionContainer.addView(view);
	}
	
	/**
	 * Builds coloured HTML for a status: code "0" is green #33bb33, "1" blue #4488ff, "2" red
	 * #ff5544 and "3" grey #999999. The coloured prefix depends on whether value is empty, and
	 * value is then appended after the font tag. Any other code returns null.
	 */
	public static Spanned buildStatusText(String status, String value)
	{
		Spanned statusText = null;

		if (status.equals("0"))
		{
			String statusFont = "<font color=#33bb33>";
			String fontEnd = "</font>";
			// Because value is appended to the HTML before parsing, any markup in a remark is
			// interpreted rather than shown literally.
			statusText = Html.fromHtml(statusFont
					+ (TextUtils.isEmpty(value) ? "" : "")
					+ fontEnd + value);
		}
		else if (status.equals("1"))
		{
			String statusFont = "<font color=#4488ff>";
			String fontEnd = "</font>";
			statusText = Html.fromHtml(statusFont
					+ (TextUtils.isEmpty(value) ? "" : "")
					+ fontEnd + value);
		}
		else if (status.equals("2"))
		{
			String statusFont = "<font color=#ff5544>";
			String fontEnd = "</font>";
			statusText = Html.fromHtml(statusFont
					+ (TextUtils.isEmpty(value) ? "" : "")
					+ fontEnd + value);
		}
		else if (status.equals("3"))
		{
			String statusFont = "<font color=#999999>";
			String fontEnd = "</font>";
			statusText = Html.fromHtml(statusFont
					+ (TextUtils.isEmpty(value) ? "" : "")
					+ fontEnd + value);
		}
		
		return statusText;
	}
	
	/**
	 * Non-null while an update sent through startPlanUpdate is running;
	 * UpdatePlanTask.onPostExecute resets it whether the update succeeded or failed.
	 */
	private UpdatePlanTask updatePlanTask;
	
	/**
	 * Lets only one update run at a time through this path; a call made while one is running is
	 * dropped, not queued. showStatusPicker creates its task directly and skips this check.
	 */
	public void startPlanUpdate(String type, Object param1, Object oldParam1)
	{
		if (updatePlanTask == null)
		{
			updatePlanTask = new UpdatePlanTask(type, param1, oldParam1);
			updatePlanTask.execute();
		}
	}
	
	/**
	 * Rebuilds the action list in row order from what is on screen. The status comes from each
	 * content view's tag, and the remark is the displayed status text after the per-status replace
	 * calls.
	 */
	private ArrayList<WorkPlanContent.PlanAction> collectActions()
	{
		ArrayList<WorkPlanContent.PlanAction> actionsArray = new ArrayList<WorkPlanContent.PlanAction>();
		
		for (int i = 0; i < actionContainer.getChildCount(); i++)
		{
			View view = actionContainer.getChildAt(i);
			TextView actionContent = (TextView)view.findViewById(R.id.action_content);
			TextView statusText = (TextView)view.findViewById(R.id.status_text);
			
			WorkPlanContent.PlanAction action = new WorkPlanContent.PlanAction();
			String remark = statusText.getText().toString();
			
			if (actionContent.getTag().toString().equals("0"))
			{
				action.setStatus("0");
				remark = remark.replace("", "").replace("", "");
			}
			else if (actionContent.getTag().toString().equals("1"))
			{
				action.setStatus("1");
				remark = remark.replace("", "").replace("", "");
			}
			else if (actionContent.getTag().toString().equals("2"))
			{
				action.setStatus("2");
				remark = remark.replace("", "").replace("", "");
			}
			else if (actionContent.getTag().toString().equals("3"))
			{
				action.setStatus("3");
				remark = remark.replace("", "").replace("", "");
			}
			
			action.setContent(actionContent.getText().toString());
			action.setRemark(remark);
			
			actionsArray.add(action);
		}
		
		return actionsArray;
	}
	
	/**
	 * Fills every view from the plan and reattaches all click handlers; each setOnClickListener
	 * call replaces the handler from the previous bind. A null plan is ignored, so the screen
	 * keeps its earlier state.
	 */
	private void bindPlan(final WorkPlanContent plan)
	{
		if (plan != null)
		{
			// Assigned before anything else, because bindActions, the row handlers and later
			// activity results read this field.
			this.plan = plan;
			
			planTitle.setText(plan.getPlan_name());
			
			// Picks a label from the time type ("year", "month", "quarter" or other) and puts it
			// before the formatted time range in brackets.
			String type =  plan.getTime().getType().equals("year") ? "" :
				plan.getTime().getType().equals("month") ? "" : 
				plan.getTime().getType().equals("") ? "" : 
				plan.getTime().getType().equals("quarter") ? "" : "" ;
						
			planTime.setText(type + "(" + CreateWorkplanActivity.formatTime(plan.getTime(), null, null) + ")");
			
			planStatus.setText(plan.getStatus_str());
			
			ownerText.setText(UiUtils.getUserNames(plan.getOwner_uids()));
			// Each role row shows its arrow only when its id list is non-empty.
			if (plan.getOwner_uids().size() > 0)
			{
				ownerArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				ownerArrow.setVisibility(View.GONE);
			}
			followerText.setText(UiUtils.getUserNames(plan.getFollower_uids()));
			if (plan.getFollower_uids().size() > 0)
			{
				followerArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				followerArrow.setVisibility(View.GONE);
			}
			memberText.setText(UiUtils.getUserNames(plan.getMember_uids()));
			if (plan.getMember_uids().size() > 0)
			{
				memberArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				memberArrow.setVisibility(View.GONE);
			}
			groupText.setText(UiUtils.getGroupNames(plan.getGroup_ids()));
			descText.setText(plan.getDesc());
			if (!TextUtils.isEmpty(plan.getDesc()))
			{
				descText.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v)
					{
						showDescDialog(plan.getDesc());
					}
				});
			}
			
			taskCountText.setText("" + plan.getTask_count() + "");
			taskCountText.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					// The unfinished count is the total minus the completed count, with unparsable
					// values treated as 0: totals "10" and "4" give 6, passed on as a string with
					// the completed count.
					int unfinishedCount = UiUtils.parseInt(plan.getTask_count(), 0) - UiUtils.parseInt(plan.getTask_complete_count(), 0);
					ActivityNavigator.toPlanTaskList(currentActivity, currentUser.getId() + "" ,planId, unfinishedCount + "" ,plan.getTask_complete_count());
				}
			});
			
			attachmentHelper.setFiles(plan.getFiles());
			// The attachment section is hidden when the file list is null or empty, even though
			// the helper still receives it.
			if (plan.getFiles() == null || plan.getFiles().isEmpty())
			{
				planFileRoot.setVisibility(View.GONE);
			}
			else
			{
				planFileRoot.setVisibility(View.VISIBLE);
			}
			bindActions(plan.getActions());
			summaryText.setText(plan.getSummary());
			// The comment count shown is capped: 150 comments display "99", and 7 display "7".
			feedCountText.setText(plan.getComments().size() > 99 ? "99" : "" + plan.getComments().size());
			createText.setText(plan.getNickname() + ""  + plan.getCreated());
			
			ownerRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.toMemberList(PlanDetailActivity.this,
							plan.getOwner_uids(),"");
				}
			});
			
			memberRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.toMemberList(PlanDetailActivity.this,
							plan.getMember_uids(),"");
				}
			});
			
			followerRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.toMemberList(PlanDetailActivity.this,
							plan.getFollower_uids(),
							"");
				}
			});
			
			bottomBar.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					showComments(plan);
				}
			});
			
			rightButton2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.toCreateSubPlan(currentActivity, planId,"");
				}
			});
			
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<String> items = new ArrayList<String>();
					items.add("");
					// The creator gets a popup with an extra option. Any other user who sees this
					// button, which can only be an owner, goes straight to the plan editor.
					if (plan.getUser_id().equals(currentUser.getId()))
					{
						items.add("");
						showOptionsDialog(items, plan);
					}
					else
					{
						ActivityNavigator.toEditWorkPlan(currentActivity, plan, "");
					}
				}
			});
			
			// The creator and owners may change the status and the summary; everyone else has the
			// edit controls hidden.
			if (plan.getUser_id().equals(currentUser.getId()) || 
					plan.getOwner_uids().contains(currentUser.getId()))
			{
				planStatus.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v)
					{
						showStatusPicker(plan.getStatus_str());
					}
				});
				
				summaryText.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v)
					{
						ActivityNavigator.toEditContent(currentActivity, SUMMARY_TYPE, plan.getSummary(),"");
					}
				});
				
				addSummaryButton.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v)
					{
						// Delegates to summaryText, so both controls open the same summary editor
						// with the current summary.
						summaryText.performClick();
					}
				});
				
				addSummaryButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
			}
			else
			{
				rightButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				addSummaryButton.setVisibility(View.GONE);
			}
			
			// Adding tasks, actions and sub-plans is open to more people: the creator, owners,
			// members, and anyone DataService reports as a member of one of the plan's groups.
			if (plan.getUser_id().equals(currentUser.getId()) || 
					plan.getOwner_uids().contains(currentUser.getId()) || 
					plan.getMember_uids().contains(currentUser.getId()) || 
					DataService.getInstance().isMemberOfGroups(currentUser.getId(), plan.getGroup_ids()))
			{
				addTaskButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						showAddDialog();
					}
				});
				
				addActionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityNavigator.toEditContent(currentActivity, "actions", "", "新增行动拆解");
					}
				});
				
				addTaskButton.setVisibility(View.VISIBLE);
				rightButton2.setVisibility(View.VISIBLE);
				// The sub-plan button is hidden when the plan has more than three parent ids: four
				// parents hide it, three keep it.
				if (plan.getParent_ids().size() > 3)
				{
					rightButton2.setVisibility(View.GONE);
				}
				addActionButton.setVisibility(View.VISIBLE);
			}
			else
			{
				addActionButton.setVisibility(View.GONE);
				addTaskButton.setVisibility(View.GONE);
				rightButton2.setVisibility(View.GONE);
			}
			
			if (openFromFeed)
			{
				// Cleared before the panel opens, so later rebinds such as after an update or
				// panel close don't reopen it.
				openFromFeed = false;
				showComments(plan);
			}
		}
	}
	
	private void bindActions(ArrayList<WorkPlanContent.PlanAction> actionItems)
	{
		// All rows are cleared first, so rebinding never duplicates rows. The placeholder text is
		// shown only when the list is null or empty.
		actionContainer.removeAllViews();
		
		if (actionItems != null && !actionItems.isEmpty())
		{
			for (WorkPlanContent.PlanAction actionItem : actionItems)
			{
				addActionView(actionItem);
			}
			
			actionContentText.setVisibility(View.GONE);
		}
		else
		{
			actionContentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resolves user ids through DataService and skips any id it can't find; a null list gives an
	 * empty result.
	 */
	private ArrayList<GroupInfoContent.GroupUser> loadUsers(ArrayList<String> ids)
	{
		ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
		if (ids != null)
		{
			for (String uid : ids)
			{
				GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(uid);
				if (user != null)
				{
					users.add(user);
				}
			}
		}
		return users;
	}
	

	
	/**
	 * Loads the plan detail off the main thread and binds it, or closes the screen when the plan
	 * is gone or access is refused.
	 */
	private class LoadPlanTask extends AsyncTask 
	{
		private WorkPlanDataContent result;
		private String id;
		
		public LoadPlanTask(String id)
		{
			this.id = id;
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{			
			result = ApiClient.getWorkPlanDetail(id, "0");
			return null;
		}
		
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			loadingView.setVisibility(View.GONE);
			
			// this.result is the API response. The parameter named result is only the null
			// returned by doInBackground.
			if(UiUtils.checkResult(this.result,currentActivity,false))
			{
				bindPlan(this.result.getData());
			}
			else if (this.result!= null && this.result.getErrorcode().equals("ERROR_BE_DELETED"))
			{
				finish();
			}
			else if (this.result != null && this.result.getErrorcode().equals("ERROR_NO_AUTHORITY"))
			{
				finish();
			}
			else
			{
				UiUtils.showToast("",10);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
	
	/**
	 * Deletes the plan behind a progress dialog. On success it returns result code 77 with
	 * INTENT_WORK_PLAN_DELETE set to true, then finishes.
	 */
	private class DeletePlanTask extends AsyncTask 
	{
		private BaseContent result;
		
		@Override
		protected Object doInBackground(Object... params) 
		{	
			result = ApiClient.deleteWorkPlan(planId);
			return null;
		}
		
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			currentActivity.hideProgressDialog();
			
			if(UiUtils.checkResult(this.result,currentActivity,false))
			{
				UiUtils.showToast("",10);
				Intent data = new Intent();
				data.putExtra("INTENT_WORK_PLAN_DELETE", true);
				setResult(77, data);
				finish();
			}
			else
			{
				UiUtils.showToast("",10);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			currentActivity.showProgressWithMessage("");
		}
	}
	
	/**
	 * Sends one field change for the plan and rebinds from the reply. type is either "actions",
	 * whose value is a list of actions, or a field name whose value must be a String.
	 */
	private class UpdatePlanTask extends AsyncTask 
	{
		private String type;
		private Object value;
		private Object oldValue;
		private WorkPlanDataContent result;
		
		public UpdatePlanTask(String type, Object value, Object oldValue)
		{
			this.type = type;
			this.value = value;
			this.oldValue = oldValue;
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{	
			String value = null;
			if (type.equals("actions"))
			{
				// Action lists are sent as a fastjson JSON array. Every other value is cast to
				// String, so a non-String value for another type raises ClassCastException here.
				value = JSON.toJSONString(this.value);
			}
			else
			{
				value = (String)this.value;
			}
			result = ApiClient.updateWorkPlan(planId, type, value);
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			currentActivity.showProgressDialog();
			super.onPreExecute();
		}
		
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
				
			currentActivity.hideProgressDialog();
			
			if(UiUtils.checkResult(this.result,currentActivity,false))
			{	
				if (type.equals("actions"))
				{
					// value here is the field holding the sent list; the String local of the same
					// name exists only inside doInBackground. bindPlan below then rebinds the rows
					// from the response's own actions.
					bindActions((ArrayList<WorkPlanContent.PlanAction>) value);
				
				}
				else if (type.equals(STATUS_TYPE))
				{
					// The status label is set locally from the code that was sent, with
					// statusToLabel, before the response is bound.
					this.result.getData().setStatus_str(statusToLabel((String)value));
				}
				
				// The response's file list is replaced with the current plan's files, so the
				// attachments on screen come from the earlier load rather than from this response.
				this.result.getData().setFiles(plan.getFiles());
				bindPlan(this.result.getData());
				
			}
			else 
			{
				UiUtils.showToast("",10);
			}
			
			// Reset on success and on failure alike, so the next startPlanUpdate call is accepted.
			updatePlanTask = null;
		}
	}
	
	/**
	 * Links existing tasks to the plan by id and updates the task count on screen without
	 * reloading the plan.
	 */
	private class AddTasksTask extends AsyncTask 
	{
		private BaseContent result;
		private ArrayList<String> taskIds;
		private String type;
		
		public AddTasksTask(String type, ArrayList<String> taskIds)
		{
			this.taskIds = taskIds;
			this.type = type;
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{			
			result = ApiClient.addWorkPlanTasks(planId, type, JSON.toJSONString(taskIds));						
			return null;
		}
		
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			currentActivity.hideProgressDialog();
			
			if(UiUtils.checkResult(this.result,currentActivity,false))
			{
				UiUtils.showToast("",10);
				// The new count is the old count plus the number of ids sent: a count of "5" plus
				// 3 ids gives 8, which is shown and stored in plan.
				int count = UiUtils.parseInt(plan.getTask_count(), 0) + taskIds.size();
				taskCountText.setText("" + count + "");
				plan.setTask_count("" + count + "");
			}
			else
			{
				UiUtils.showToast("",10);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			currentActivity.showProgressWithMessage("");
		}
	}
	
	//////////////////评论/////////////////////
	
	private void showComments(WorkPlanContent plan)
	{		
		// A panel is created only when none is open and the plan has a comment list, so repeated
		// taps never stack panels.
		if (commentsHelper == null && plan.getComments() != null)
		{
			commentsHelper = new CommentPanel(this, topRoot, plan, this);
			commentsHelper.show(true);
		}
	}

	@Override
	public void onCommentPanelHide(boolean isOpen) 
	{
		// A closed panel is released so that showComments can build a new one next time. The other
		// branch undoes the scale-down done in onCommentPanelShow.
		if (!isOpen)
		{
			commentsHelper = null;
		}
		else 
		{
			// 评论面板收起时恢复页面缩放并刷新
			ViewPropertyAnimator.animate(rootLayout).setDuration(300L)
					.scaleX(1.0f).scaleY(1.0f);
			bindPlan(plan);
		}		
	}


	@Override
	public void onCommentPanelShow(boolean isOpen) 
	{
		// Shrinks the page to 95% over 300 ms while the panel opens; onCommentPanelHide restores
		// it to full size.
		if (isOpen)
		{
			ViewPropertyAnimator.animate(rootLayout).setDuration(300L)
					.scaleX(0.95f).scaleY(0.95f);
		}
	}
	
	@Override
	public boolean onMessageReceived(Object o)
	{
		// Reacts only to chat messages whose item id matches this plan and whose type is
		// "workplan_comment"; every other message returns false.
		if (o instanceof GroupChatContent)
		{
			GroupChatContent chat = (GroupChatContent)o;
			if (chat != null && plan != null && plan.getId().equals(chat.getParams().getItem_id())
					&& chat.getParams().getMsg_type().equals("workplan_comment"))
			{
				// The rest of the method works on the object returned by deepClone, which the
				// local branch below modifies.
				chat = (GroupChatContent)chat.deepClone();
				
				if (commentsHelper != null)
				{
					// While a panel is open, it takes the comment and its return value is passed
					// back. Otherwise the comment goes into plan's list and only the capped count
					// is refreshed, returning false.
					return commentsHelper.receiveComment(chat);
				}
				else if (plan != null)
				{
					ArrayList comments = plan.getComments();
					
					// Non-empty message data replaces the chat content before the comment is
					// converted and added.
					if (!chat.getParams().getMsg_data().equals(""))
					{
						chat.setContent(chat.getParams().getMsg_data());
					}
					
					comments.add(CommentPanel.toCommentItem(chat));
					feedCountText.setText(comments.size() > 99 ? "99" : "" + comments.size());
				}
					
			}
		}
		
		return false;
	}
	
	
	/**
	 * Turns a status code sent by showStatusPicker into the label stored in status_str, which the
	 * picker later compares by name to leave out the current status.
	 */
	private String statusToLabel(String status)
	{
		String result;
		
		if (status.equals(""))
		{
			result = "";
		}
		else if (status.equals("1"))
		{
			result = "";
		}
		else
		{
			result = "";
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first dismisses an open comment panel and consumes the key. Otherwise
		// finishWithResult sets the result before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (commentsHelper != null)
			{
				commentsHelper.dismiss(true);
				return true;
			}
			
			finishWithResult();
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// While a panel is open it gets every result, and none of the branches below run.
		if (commentsHelper != null)
		{
			commentsHelper.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 98 && data != null)
		{
			// Request 98 returns task ids, which are linked to the plan with AddTasksTask.
			ArrayList<String> taskIds = data.getStringArrayListExtra("INTENT_WORK_PLAN_TASKS");
			new AddTasksTask("", taskIds).execute();
		}
		else if (requestCode == 99 && data != null)
		{
			// Request 99 returns a full plan, which is rebound locally without a server call.
			WorkPlanContent plan = (WorkPlanContent)data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			if (plan != null)
			{
				bindPlan(plan);
			}
		}
		else if (resultCode == 6 && data != null)
		{
			// This branch tests the result code, not the request code, so any result with code 6
			// and data that reaches it is counted as one added task, even for request codes 81, 79
			// and 80 checked below. For example, "4" becomes 5.
			int taskCount = UiUtils.parseInt(plan.getTask_count(), 0) + 1;
			taskCountText.setText("" + taskCount + "");
			plan.setTask_count("" + taskCount + "");
		}
		else if (requestCode == 81 && data != null)
		{
			String name = data.getStringExtra("INTENT_EDIT_CONTENT");
			String type = data.getStringExtra("INTENT_PROJECT_TYPE");
			
			// A new action gets status "0", is appended as a row, and then the whole row list is
			// sent. A summary is sent as plain text.
			if (type.equals("actions"))
			{
				WorkPlanContent.PlanAction action = new WorkPlanContent.PlanAction();
				action.setContent(name);
				action.setStatus("0");
				addActionView(action);
				startPlanUpdate("actions", collectActions(), null);
			}
			else if (type.equals(SUMMARY_TYPE))
			{
				startPlanUpdate(SUMMARY_TYPE, name, null);
			}
		}
		else if (requestCode == 79 && data != null)
		{
			WorkPlanContent plan = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			if (plan != null)
			{
				// Request 79 only marks the data as changed for the caller; the returned plan
				// isn't bound here.
				dataChanged = true;
			}			
		}
		else if (requestCode == 80 && data != null)
		{
			WorkPlanContent.PlanAction action = (WorkPlanContent.PlanAction)data.getSerializableExtra("INTENT_WORK_PLAN_ACTION");
			int index  = data.getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
			
			if (action != null)
			{
				// The old list is taken from the rows before the edit. The edited action then
				// replaces the entry at its index, which defaults to 0, the screen is rebound, and
				// the new list is sent with the old one as oldValue.
				ArrayList<WorkPlanContent.PlanAction> oldActionListItems = collectActions();
				plan.getActions().set(index, action);
				bindPlan(plan);
				startPlanUpdate("actions", plan.getActions(), oldActionListItems);
			}
			
		}
	}
	
	/**
	 * Offers the status options except the one whose name matches the current label. A choice that
	 * differs from the shown status is mapped to a code and sent straight away with
	 * UpdatePlanTask.
	 */
	public void showStatusPicker(String statusLabel)
	{
		ArrayList<ShenpiCustomItemContent> filterData = new ArrayList<ShenpiCustomItemContent>();
		
		final ShenpiCustomItemContent waitingPlan = new ShenpiCustomItemContent();
		waitingPlan.setName("");
		
		final ShenpiCustomItemContent executedPlan  = new ShenpiCustomItemContent();
		executedPlan.setName("");
		
		final ShenpiCustomItemContent finishedPlan = new ShenpiCustomItemContent();
		finishedPlan.setName("");
		
		filterData.add(waitingPlan);
		filterData.add(executedPlan);
		filterData.add(finishedPlan);
		
		// 去掉当前状态
		Iterator<ShenpiCustomItemContent> it = filterData.iterator();
		while (it.hasNext())
		{
			ShenpiCustomItemContent item = it.next();
			if (item.getName().equals(statusLabel))
			{
				it.remove();
			}
		}
		
		FilterDialog dialog = new FilterDialog(currentActivity, filterData);
		dialog.setListener(new FilterDialog.OnFilterSelectListener() {
			
			@Override
			public void onSelected(ShenpiCustomItemContent item) 
			{
				if (!item.getName().equals(planStatus.getText().toString()))
				{
					String status = "";
					if (item.getName().equals(""))
					{
						status = "1";
					}
					else if (item.getName().equals(""))
					{
						status = "";
					}
					else if (item.getName().equals(""))
					{
						status = "2";
					}
					
					new UpdatePlanTask(STATUS_TYPE, status, null).execute();
				}
			}
		});
		dialog.show();
	}

	public void showDescDialog(String desc)
	{
		TextView descText = new TextView(this);
		descText.setGravity(Gravity.CENTER);
		
		// LinkMovementMethod makes any links in the description tappable inside the dialog.
		descText.setMovementMethod(LinkMovementMethod.getInstance());
		
		android.app.AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		
		descText.setText(desc);
		descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Text is set to black only when DialogUtils2 reports Honeycomb or later.
		if (DialogUtils2.isHoneycombOrLater())
		{
			descText.setTextColor(0xFF000000);
		}
		
		descText.setPadding(UiUtils.dip2px(15), UiUtils.dip2px(10), UiUtils.dip2px(15), UiUtils.dip2px(20));
		
		builder.setView(descText);
		
		// The neutral button only closes the dialog, which AlertDialog does by default.
		builder.setNeutralButton("", new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		
		builder.show();
	}
	
	/**
	 * Offers ways to attach a task to this plan. The choice is matched by item text: EMPTY_TYPE_A
	 * opens task creation with the default start and end and this plan's id, and the second item
	 * opens the task picker.
	 */
	public void showAddDialog()
	{
		ArrayList<String> items = new ArrayList<String>();
		items.add(EMPTY_TYPE_A);
		items.add("从任务列表中添加");
		items.add(EMPTY_TYPE_B);
		
		final CharSequence[] titles = items.toArray(new CharSequence[items.size()]);
		
		android.app.AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		
		builder.setItems(titles, new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The dialog is dismissed before navigating, so it isn't left open behind the next
				// screen.
				dialog.dismiss();

				String text = (String)titles[which];
				
				if (text.equals(EMPTY_TYPE_A))
				{
					ActivityNavigator.toCreateTask(currentActivity, UiUtils.getDefaultTaskStart(), UiUtils.getDefaultTaskEnd(), planId);
				}
				else if (text.equals("从任务列表中添加"))
				{
					ActivityNavigator.toTaskPicker(currentActivity);
				}
			}
		});
		
		builder.setTitle("");
		
		android.app.AlertDialog dialog = builder.create();
				
		dialog.show();
	}

}
