/*
 * Shows one work record, fetched by id when the screen opens, and lets the viewer like it, comment
 * on it and, when they wrote it, delete it. onCreate wires the views, starts the map view and
 * calls loadRecord. A successful fetch stores the record in workRecord, and refreshViews fans it
 * out to the header, the task or sales row, attachments, likes and comment count. Later events
 * such as a like, an incoming comment message or the comment panel closing change workRecord in
 * place and re-run only the binder they affect. On leaving, saveResult hands likes, comment count
 * and id back to the caller, while a successful delete returns result code 57 instead.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.request.FetchByIdTask;
import com.jalvenix.request.FlagRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkRecordDetailContent;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * All location callbacks are empty; the CommentPanel listener lets the panel report opening,
 * scaling and readiness back to this screen.
 */
public class CrmWorkRecordDetailActivity extends GroupsBaseActivity implements
		AMapLocationListener, CommentPanel.CommentPanelListener {

	public static final String ACTION_NOTIFY_WORKRECORD = "action.notify.workrecord";

	private CircleAvatar avatar;
	private TextView titleText;
	private TextView timeText;
	private TextView contentText;
	private ImageView typeIcon;
	private LinearLayout customerRoot;
	private TextView customerText;

	private RelativeLayout locationRoot;
	private LinearLayout locationNameRoot;
	private TextView locationNameText;

	private TextView zanUserText;
	private TextView commentNumText;
	private ImageView zanImg;

	private LinearLayout fileRoot;

	private LinearLayout commentBtn;
	private LinearLayout zanBtn;
	
	private LinearLayout titlebarRightBtn;

	/**
	 * Id read from the launch intent and reused for the fetch, message filtering, the cache key
	 * and every result intent.
	 */
	private String recordId = "";
	/**
	 * Null until the first successful fetch; refreshViews and every binder read it without a null
	 * check, so they run only after loading.
	 */
	private WorkRecordListContent.WorkRecordItemContent workRecord = null;
	
	private LinearLayout taskRoot;
	private TextView taskContentText;
	private ImageView taskTypeIcon;
	private LinearLayout taskCustomerRoot;
	private TextView taskCustomerText;
	private ImageView salesOpportunityTypeIcon;
	private LoadingView loadingView;
	private RelativeLayout contentRoot;
	
	private LinearLayout customerStatusRoot;
	private TextView customerStatusText;//客户状态
	private TextView customerContentText;//content
	
	private RelativeLayout detailContentRoot;
	/**
	 * Non-null only while a comment panel exists; onCommentPanelToggled clears it on close, which
	 * lets showCommentPanel build a new one later.
	 */
	private CommentPanel commentPanel;
	private ActivityHelper mediaHelper;
	private AttachmentManager attachmentView;
	private MapView mapView;
	private AMap map;
	private RelativeLayout locationAvatarRoot;
	private CircleAvatar locationAvatar;

	
	private RelativeLayout topRoot;
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_work_record_detail);
		initViews();
		// The same key is written back into both result intents, so the caller can match the
		// result to the record it opened.
		recordId = this.getIntent().getStringExtra("INTENT_RECORD_ID_KEY");
		openedFromFeed = this.getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// The map view gets onCreate with the saved state before initMap asks it for its map and
		// before any camera or marker call made once the record arrives.
		mapView.onCreate(savedInstanceState);
		initMap();
		loadRecord();
		// Code 0 is the platform's canceled result; it stands until saveResult or a delete
		// replaces it, so leaving before the record loads reports nothing.
		this.setResult(0);
	}

	private int iconSizePx = UiUtils.dipToPx(45.0F);
	private int thumbSizePx = UiUtils.dipToPx(60.0F);

	private void initViews() {
		LinearLayout backBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores the result before finishing, as the hardware back path in onKeyDown also
				// does.
				saveResult();
				CrmWorkRecordDetailActivity.this.finish();
			}
		});

		TextView titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("工作记录");
		
		avatar = (CircleAvatar)findViewById(R.id.record_avatar);
		this.titleText = (TextView)findViewById(R.id.record_title);
		timeText = (TextView)findViewById(R.id.record_time);
		contentText = (TextView)findViewById(R.id.record_content);
		locationRoot = (RelativeLayout)findViewById(R.id.record_location_root);
		mapView = (MapView)findViewById(R.id.record_location_map);
		// Stays hidden until bindHeader finds a location name.
		locationRoot.setVisibility(View.GONE);
		locationNameText = (TextView)findViewById(R.id.record_location_name);
		locationAvatarRoot = (RelativeLayout)findViewById(R.id.record_location_avatar_root);
		locationAvatar = (CircleAvatar)findViewById(R.id.record_location_avatar);
		
		
		titlebarRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// Hidden until bindHeader confirms the record's author is the signed-in user.
		titlebarRightBtn.setVisibility(View.INVISIBLE);
		titlebarRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup offers a single delete action, which only opens the confirmation
				// dialog.
				ArrayList<String> timeStatuses = new ArrayList<String>();
				timeStatuses.add("删除");
				new ActionPopup(CrmWorkRecordDetailActivity.this, timeStatuses, new ActionPopup.ItemClickListener() {
					@Override
					public void onItemClick(Object item) {
						String action = (String)item;
						if(action.equals("删除")){//删除工作记录
							showDeleteDialog();
						}
					}
				}).show(titlebarRightBtn);
			}
		});
		
		picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)findViewById(R.id.file_root);
		mediaHelper = new ActivityHelper(this);
		mediaHelper.init((Bundle)null, (View)null);
		// The attachment manager shares mediaHelper, which onPause pauses and onCommentPanelReady
		// resets.
		attachmentView = new AttachmentManager(this, false, picScrollView, picRoot, fileRoot, mediaHelper, null);

		commentBtn = (LinearLayout)findViewById(R.id.record_comment_btn);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCommentPanel();
			}
		});

		commentNumText = (TextView)findViewById(R.id.record_comment_num_text);

		zanBtn = (LinearLayout)findViewById(R.id.record_zan_btn);
		zanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the field itself, so toggleLike changes this record's like list in place.
				toggleLike(workRecord);
			}
		});

		zanImg = (ImageView)findViewById(R.id.record_zan_img);

		this.locationNameRoot = (LinearLayout)findViewById(R.id.record_location_name_root);
		customerRoot = (LinearLayout)findViewById(R.id.record_customer_root);
		customerText = (TextView)findViewById(R.id.record_customer_text);
		taskRoot = (LinearLayout)findViewById(R.id.record_task_root);
		taskContentText = (TextView)findViewById(R.id.record_task_content);
		taskCustomerRoot = (LinearLayout)findViewById(R.id.record_task_customer_root);
		taskCustomerText = (TextView)findViewById(R.id.record_task_customer_text);
		
		topRoot = (RelativeLayout)findViewById(R.id.top_root);
		detailContentRoot = (RelativeLayout)findViewById(R.id.work_record_detail_content);
		customerRoot = (LinearLayout)findViewById(R.id.record_customer_root);
		customerText = (TextView)findViewById(R.id.record_customer_text);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		contentRoot = (RelativeLayout)findViewById(R.id.content_root);
		
		customerStatusRoot = (LinearLayout) findViewById(R.id.record_customer_status_root);
		customerStatusText = (TextView)findViewById(R.id.record_customer_status);
		zanUserText = (TextView)findViewById(R.id.record_zan_user_text);
		typeIcon = (ImageView)findViewById(R.id.record_type_pic);
		taskTypeIcon = (ImageView)findViewById(R.id.record_task_type_pic);
		customerContentText = (TextView)findViewById(R.id.record_customer_content);
		salesOpportunityTypeIcon = (ImageView)findViewById(R.id.record_sales_opportunity_type_pic);
		
	}
	
	private void saveResult() {
		// A result is set only once the record has loaded; the comment count goes as a string, "0"
		// for a null list and "3" for three comments.
		if (workRecord != null) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY", workRecord.getEvaluations());
			intent.putExtra("INTENT_RECORD_COMMENT_COUNT_KEY", "" + (workRecord.getComments() == null ? 0 : workRecord.getComments().size()));
			intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
			setResult(Activity.RESULT_OK, intent);
		}
	}
	
	private void showDeleteDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "确定删除工作记录?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// deleteTask is non-null while a delete runs, so repeated taps on yes start at
				// most one request; onDeleteFinished clears it again.
				if (deleteTask == null) {
					deleteTask = new DeleteRecordTask();
					deleteTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
            }
        });
		
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            // No action; the dialog simply closes.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		builder.show();
	}
	
	/**
	 * Set from the launch intent; when true the first successful load opens the comment panel, and
	 * it is cleared at once so that happens only once.
	 */
	private boolean openedFromFeed = false;
	private void loadRecord() {
		FetchByIdTask fetchTask = new FetchByIdTask(recordId);
		fetchTask.setListener(new RequestListener() {
			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				contentRoot.setVisibility(View.GONE);
			}

			@Override
			public void onResult(BaseContent result) {
				// A failed check closes the screen, so the binders below only ever run with a
				// record present.
				if (UiUtils.checkResult(result, CrmWorkRecordDetailActivity.this, false) == true) {
					loadingView.setVisibility(View.GONE);
					contentRoot.setVisibility(View.VISIBLE);
					WorkRecordDetailContent rt = (WorkRecordDetailContent)result;
					workRecord = rt.getData();
					refreshViews();
					
					// An existing panel is handed the newly loaded record object so it works on
					// the same instance as this screen.
					if (commentPanel != null) {
						commentPanel.setWorkRecord(workRecord);
					}else if(openedFromFeed){
						openedFromFeed = false;
						showCommentPanel();
					}
					
					// After a fresh fetch the cached entry under "workrecord_" plus the id is
					// dropped, the same key the delete path clears.
					DataService.getInstance().removeCache("workrecord_" + recordId);
				}else{
					CrmWorkRecordDetailActivity.this.finish();
				}
			}
		});
		fetchTask.execute();
	}

	private void showCommentPanel() {
		// Creates at most one panel at a time and none before the record has loaded.
		if (commentPanel == null && workRecord != null) {
			commentPanel = new CommentPanel(this, topRoot, workRecord, this);
			commentPanel.show(true);
		}
	}
	
	private void initMap(){
		// Keeps the first map instance; later calls reuse it.
		if(map == null){
			map = mapView.getMap();
		}
	}
	
	private void showLocation(final Double lat ,final Double lng){
		// The preview is static: gestures and controls are off and marker taps are consumed by
		// returning true. Tapping the map opens the user-location screen with the raw location
		// strings at index 1 then index 0, the order bindHeader parses as latitude and longitude.
		map.getUiSettings().setAllGesturesEnabled(false);
	    map.setOnMapClickListener(new AMap.OnMapClickListener() {
			public void onMapClick(LatLng latLng) {
				ActivityNavigator.showUserLocation((Activity) CrmWorkRecordDetailActivity.this, workRecord.getUser_id(), workRecord.getLocation().get(1), workRecord.getLocation().get(0), (CheckinListContent.CheckinItemContent) null);
			}
		});
		
		map.setMyLocationEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setScaleControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		LatLng latlng = new LatLng(lat,lng);
		// Centres on the point at zoom level 16 with an animated camera move.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
		map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				return true;
			}
		});
		// The marker bitmap is drawn from locationAvatarRoot when this runs 200 ms later, so it
		// captures what that view shows at that moment, including the avatar requested in
		// bindHeader if it has arrived.
		mapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				addLocationMarker(lat, lng);
			}
		}, 200);
	}

	private void refreshViews() {
		// Each binder reads workRecord directly; the comment counter is refreshed last from the
		// record's comment list.
		bindHeader();
		bindTaskInfo();
		bindAttachments();
		bindEvaluations();
		refreshCommentCount();
	}

	private void bindHeader() {
		// Reset on every bind so ownership is decided afresh for whichever record is shown.
		titlebarRightBtn.setVisibility(View.INVISIBLE);
		
		// Author lookup in cached group data; null makes the branch below show a fallback name and
		// default avatar.
		final GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(workRecord.getUser_id());
		StringBuilder sb = new StringBuilder();
		
		if (user != null) {
			ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, ImageOptions.defaultAvatar(), imageLoadListener);
			ImageLoader.getInstance().displayImage(user.getAvatar(), locationAvatar, ImageOptions.defaultAvatar(), imageLoadListener);
			sb.append(user.getNickname());
			avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActivityNavigator.openUserProfile(CrmWorkRecordDetailActivity.this , user);
				}
			});
			
			// The delete menu appears only when the author's id equals the signed-in user's id.
			if(user.getUser_id().equals(loginUser.getId())){
				titlebarRightBtn.setVisibility(View.VISIBLE);
			}
			
		}else {
			avatar.setImageBitmap(ImageOptions.defaultAvatar());
			avatar.setOnClickListener(null);
			// An empty stored nickname shows the removed-user label; otherwise the nickname gets
			// the left-the-company suffix.
			if(workRecord.getNickname().equals("")){
				sb.append("被移除用户");
			}else{
				sb.append(workRecord.getNickname() + "(已离职)");
			}
		}

		titleText.setText(sb.toString());

		String contentStr = workRecord.getContent();
		// Types other than 4, 5 and 6 with an empty status string show the status row only for
		// records with a customer id whose content starts with one of two call prefixes. The
		// prefix, minus its full stop, moves into the row and is removed from the body: content
		// "呼叫客户。Price agreed" gives the label "呼叫客户" and body "Price agreed".
		if(!workRecord.getType().equals("4") && !workRecord.getType().equals("6") && !workRecord.getType().equals("5") && workRecord.getCustomer_status_str().equals("")) {
			if(!workRecord.getCustomer_id().equals("")) {//没有客户id表示个人的工作记录
				if (contentStr.startsWith("呼叫客户。") || contentStr.startsWith("接听客户呼叫。")) {//加前缀判断是否是语音工作记录
					customerStatusText.setVisibility(View.INVISIBLE);
					customerContentText.setVisibility(View.VISIBLE);
					if(contentStr.startsWith("呼叫客户。")) {
						customerContentText.setText("呼叫客户。".replace("。", ""));
						contentStr = contentStr.replace("呼叫客户。", "");
					}else if(contentStr.startsWith("接听客户呼叫。")) {
						customerContentText.setText("接听客户呼叫。".replace("。", ""));
						contentStr = contentStr.replace("接听客户呼叫。", "");
					}
				}else {
					customerStatusRoot.setVisibility(View.GONE);
				}
			}else {
				customerStatusRoot.setVisibility(View.GONE);
			}
		}else {
			// Types 4, 5 and 6, or any record with a status string, always show the row; the
			// wording below depends on the type.
			customerStatusRoot.setVisibility(View.VISIBLE);
			if(workRecord.getType().equals("4")) {//判断完成任务
				customerStatusText.setVisibility(View.INVISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("完成了任务");
			}else if(workRecord.getType().equals("6")){//判断评论类型
				customerStatusText.setVisibility(View.INVISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText(workRecord.getContent());
				// For type 6 the record content moves into the status line and the body shows the
				// task's comment instead, or nothing when there is no task info.
				contentStr = workRecord.getTask_info() != null ? workRecord.getTask_info().getComment() : "";
			}else if(workRecord.getType().equals("5")) {//判断销售机会
				customerStatusText.setVisibility(View.VISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("将销售机会标记为");
				// The sale phase reads key, space, value and a percent sign, so key "B" with value
				// "60" gives "B 60%"; without sale info the label is empty.
				customerStatusText.setText(workRecord.getSale_chance_info() == null ? "" : workRecord.getSale_chance_info().getSale_phase_key() + " " + workRecord.getSale_chance_info().getSale_phase_value() + "%");
			}else{
				customerStatusText.setVisibility(View.VISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("将客户标记为");
				customerStatusText.setText(workRecord.getCustomer_status_str());
			}
		}
		
		// The body is hidden when empty and for types 4 and 5 regardless, whose details appear in
		// the task row.
		if(!contentStr.equals("") && !workRecord.getType().equals("4") && !workRecord.getType().equals("5")){
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(contentStr);
		}else{
			contentText.setVisibility(View.GONE);
		}
		
		// Types 4, 5 and 6 hide the owner row. Otherwise an empty group_id shows the personal
		// label, and a group missing from the cache shows the deleted-department label; both clear
		// the click.
		if(!workRecord.getType().equals("4") && !workRecord.getType().equals("5") && !workRecord.getType().equals("6")){
			if(!workRecord.getType().equals("2") && !workRecord.getType().equals("5")) {
				if(workRecord.getGroup_id().equals("")){
					customerText.setText("个人");
					typeIcon.setImageResource(R.drawable.ic_private_blue);
					this.customerRoot.setOnClickListener(null);
				}else{
					typeIcon.setImageResource(R.drawable.ic_group_blue);
					GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(workRecord.getGroup_id());
					if(group != null){
						customerText.setText(group.getGroup_name());
						customerRoot.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ActivityNavigator.openGroupInfo(CrmWorkRecordDetailActivity.this, workRecord.getGroup_id());
							}
						});
					}else{
						customerText.setText("已删除部门");
						this.customerRoot.setOnClickListener(null);
					}
				}
			}else{
				// Type 2 shows its customer: the cached name when present, else the stored
				// customer_name, both linking to customer detail; with neither, the no-permission
				// label is shown and clicks are cleared.
				typeIcon.setImageResource(R.drawable.ic_customer_blue);
				CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(workRecord.getCustomer_id());
				if(customer != null){
					this.customerText.setText(customer.getName());
					customerRoot.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getCustomer_id());
						}
					});
				}else {
					if(!TextUtils.isEmpty(workRecord.getCustomer_name())) {
						customerText.setText(workRecord.getCustomer_name());
						customerRoot.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getCustomer_id());
							}
						});
					}else {
						this.customerText.setText("无权限客户");
						customerRoot.setOnClickListener(null);
					}
				}
			}
		}else{
			customerRoot.setVisibility(View.GONE);
		}

		// The map appears only for a non-empty location name; each coordinate string is parsed
		// with 0.0 passed as the fallback.
		if (workRecord.getLoc_name() != null && !workRecord.getLoc_name().equals("")) {
			this.locationRoot.setVisibility(View.VISIBLE);
			showLocation(UiUtils.parseDouble(workRecord.getLocation().get(1), 0.0), UiUtils.parseDouble(workRecord.getLocation().get(0), 0.0));
			locationNameText.setText(workRecord.getLoc_name());
		}else{
			this.locationRoot.setVisibility(View.GONE);
		}



		timeText.setText(UiUtils.formatTime(workRecord.getCreated()));
	}

	private void bindTaskInfo(){
		// Types 4 and 6 with task info show the task row, labelled by the first non-empty id among
		// the task's customer, project and group, else the personal label. The cached customer is
		// looked up by the task's customer id, while the fallback name is the record's own
		// customer_name.
		if((workRecord.getType().equals("4") || workRecord.getType().equals("6")) && workRecord.getTask_info() != null){//如果是完成任务或评论任务
			salesOpportunityTypeIcon.setVisibility(View.GONE);
			taskRoot.setVisibility(View.VISIBLE);
			taskRoot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String task_id = workRecord.getTask_info().getTask_id();
					ArrayList<String> ids = new ArrayList<String>();
					ids.add(task_id);
					ActivityNavigator.openTaskCards(CrmWorkRecordDetailActivity.this, "", 0, ids);
				}
			});

			taskContentText.setText(workRecord.getTask_info().getTask_content());
			
			if (!workRecord.getTask_info().getCustomer_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
				CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(workRecord.getTask_info().getCustomer_id());
				if(customer != null){
					this.taskCustomerText.setText(customer.getName());
					taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getTask_info().getCustomer_id());
						}
					});
				}else {
					if(!TextUtils.isEmpty(workRecord.getCustomer_name())) {
						taskCustomerText.setText(workRecord.getCustomer_name());
						taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getTask_info().getCustomer_id());
							}
						});
					}else {
						this.taskCustomerText.setText("无权限客户");
						taskCustomerRoot.setOnClickListener(null);
					}
				}
			}else if (!workRecord.getTask_info().getProject_id().equals("")){ 
				taskTypeIcon.setImageResource(R.drawable.ic_project_blue);
				taskCustomerText.setText(workRecord.getTask_info().getProject_title());
				taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityNavigator.openProject(CrmWorkRecordDetailActivity.this, workRecord.getTask_info().getProject_id());
					}
				});
			}else if (!workRecord.getTask_info().getGroup_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_group_blue);
				GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(workRecord.getTask_info().getGroup_id());
				if(group != null){
					taskCustomerText.setText(group.getGroup_name());
					taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityNavigator.openGroupInfo(CrmWorkRecordDetailActivity.this, workRecord.getTask_info().getGroup_id());
						}
					});
				}else{
					taskCustomerText.setText("已删除部门");
					taskCustomerRoot.setOnClickListener(null);
				}
			}else{
				taskTypeIcon.setImageResource(R.drawable.ic_private_blue);
				taskCustomerText.setText("个人");
				taskCustomerRoot.setOnClickListener(null);
			}
		}else if(workRecord.getType().equals("5") && workRecord.getSale_chance_info() != null){//如果是销售机会类型, 这只显示客户相关的
			taskRoot.setVisibility(View.VISIBLE);
			salesOpportunityTypeIcon.setVisibility(View.VISIBLE);
			taskRoot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String sale_chance_id = workRecord.getSale_chance_info().getSale_chance_id();
					ActivityNavigator.openSaleChance(CrmWorkRecordDetailActivity.this, sale_chance_id);
				}
			});

			taskContentText.setText(workRecord.getSale_chance_info().getSale_chance_name());
			if (!workRecord.getCustomer_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
				CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(workRecord.getCustomer_id());
				if(customer != null){
					this.taskCustomerText.setText(customer.getName());
					taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getCustomer_id());
						}
					});
				}else {
					if(!TextUtils.isEmpty(workRecord.getCustomer_name())) {
						taskCustomerText.setText(workRecord.getCustomer_name());
						taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ActivityNavigator.openCustomerDetail(CrmWorkRecordDetailActivity.this, workRecord.getCustomer_id());
							}
						});
					}else {
						this.taskCustomerText.setText("无权限客户");
						taskCustomerRoot.setOnClickListener(null);
					}
				}
				taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
			}
			
		}else{
			// Every other type, or a missing task or sale info, hides the row.
			taskRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onGroupMessage(Object data) {
		// Accepts only workrecord_notice messages whose identify id resolves to this record and
		// whose msg_type is a comment, picture or voice. A deep copy is edited so the incoming
		// message is left unchanged. With the panel open the panel decides the return value.
		// Otherwise the comment is appended to workRecord's list, created when null, the counter
		// is refreshed and false is returned; before the record loads a matching message is
		// ignored.
		if (data instanceof GroupChatContent) {
			GroupChatContent content = (GroupChatContent)data;
			if (content != null
					&& recordId.equals(UiUtils.getIdFromIdentify(content.getParams().getIdentify_id())) == true
					&& content.getType().equals("workrecord_notice") == true
					&& (content.getParams().getMsg_type().equals("workrecord_comment") == true
					|| content.getParams().getMsg_type().equals("pic") == true
					|| content.getParams().getMsg_type().equals("voice") == true)) {

				GroupChatContent copy = (GroupChatContent)content.deepClone();
				if (commentPanel != null) {
					return commentPanel.addCommentMessage(copy);
				}else if (workRecord != null) {
					ArrayList<CustomerCommentsItemContent> comments = workRecord.getComments();
					if (comments == null) {
						comments = new ArrayList<CustomerCommentsItemContent>();
						workRecord.setComments(comments);
						
					}

					// A non-empty msg_data becomes the copy's content before it is converted into
					// a comment item.
					if(!copy.getParams().getMsg_data().equals("")){
						copy.setContent(copy.getParams().getMsg_data());
					}
					comments.add(CommentPanel.toCommentItem(copy));
					refreshCommentCount();
				}
			}
		}

	    return false;
	}
	
	private void bindAttachments() {
		attachmentView.setFiles(workRecord.getFiles());
	}

	private void bindEvaluations() {
		// Shows the resolved names with the liked suffix; the text is empty when nobody liked it
		// or the names resolve to an empty string.
		if (workRecord.getEvaluations() != null && !workRecord.getEvaluations().isEmpty()) {
			String userNames = UiUtils.getUserNames(workRecord.getEvaluations());
			if (!userNames.equals("")) {
				zanUserText.setText(userNames + "点了赞");
			}else {
				zanUserText.setText("");
			}
		}else {
			zanUserText.setText("");
		}

		// The pressed thumb icon marks that the signed-in user is in the like list.
		if (workRecord.isEvaluate(loginUser.getId())) {
			zanImg.setImageResource(R.drawable.ic_good_press);
		}else {
			zanImg.setImageResource(R.drawable.ic_good);
		}
	}

	private void refreshCommentCount() {
		// A null comment list counts as zero.
		int commentCount = ((workRecord.getComments() != null) ? workRecord.getComments().size() : 0) ;
		commentNumText.setText("" + commentCount);
		
	}

	private void addLocationMarker(Double lat ,Double lng){	 
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(new LatLng(lat, lng));
		// Not draggable; the icon comes from the avatar view rendered by createLocationIcon.
		markerOption.draggable(false);
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(createLocationIcon()));
		map.addMarker(markerOption);
	}
	
	private Bitmap createLocationIcon(){
		return UiUtils.viewToBitmap(this.locationAvatarRoot, 0);
	}
	
	/**
	 * None of the location callbacks do anything; the map only shows the record's stored point.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onLocationChanged(AMapLocation amaplocationservice) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while a comment panel exists; otherwise they are dropped
		// after the base handling.
		if (commentPanel != null) {
			commentPanel.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the panel exists, back only closes it and the key is consumed. Any other key, or
		// back with no panel, saves the result first and then gets default handling, so back
		// finishes with the result in place.
		if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.hide(true);
		}else {
			saveResult();
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view is told of resume, pause, state saving and destroy alongside the activity,
		// as its SDK requires.
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Also pauses the media helper shared with the attachment manager.
		mediaHelper.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mapView!=null){
			mapView.onDestroy();
		}
	}

	@Override
	public void onCommentPanelToggled(boolean opened) {
		// Closing clears the panel reference so it can be reopened and re-counts comments from
		// workRecord; opening restores the detail view to full size after the 0.95 shrink applied
		// in onCommentPanelScaled.
		if (opened == false) {
			commentPanel = null;
			refreshCommentCount();
		}else {
			ViewPropertyAnimator.animate(detailContentRoot).setDuration(300).scaleX(1.0f).scaleY(1.0f);
		}
	}

	@Override
	public void onCommentPanelScaled(boolean down) {
		// Only shrinking is handled here; the return to full size happens when the panel reports
		// it opened.
		if (down) {
			ViewPropertyAnimator.animate(detailContentRoot).setDuration(300).scaleX(0.95f).scaleY(0.95f);
		}
	}

	@Override
	public void onCommentPanelReady(boolean opened) {
		// Resets the media helper each time the panel reports ready.
		mediaHelper.reset();
	}

	private void toggleLike(final WorkRecordListContent.WorkRecordItemContent workRecord) {
		// Requests the opposite of the current like state: a user not yet in the list gives flag
		// true and, on success, is added. The local list changes only after the response passes
		// the check, then bindEvaluations redraws; a waiting dialog covers the request. The
		// parameter shadows the field of the same name.
		final UserProfile user = UserSession.getUserProfile();
		final boolean flag = (workRecord.isEvaluate(user.getId()) == false);
		FlagRequestTask request = new FlagRequestTask(workRecord.getId(), flag);
		request.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showWaitingDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				hideWaitingDialog();
				if (UiUtils.checkResult(result, CrmWorkRecordDetailActivity.this, false) == true) {
					if (flag) {
						workRecord.addEvaluation(user.getId());
					}else {
						workRecord.removeEvaluation(user.getId());
					}
					
					bindEvaluations();
				}
			}
		});
		request.execute();
	}

	
	
	/**
	 * Non-null only while a delete is in flight; see showDeleteDialog and onDeleteFinished.
	 */
	private DeleteRecordTask deleteTask = null;
	private class DeleteRecordTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private BaseContent response;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread with the signed-in user's id and token; the response is
			// kept for onDeleteFinished.
			response = ApiClient.deleteWorkRecord(CrmWorkRecordDetailActivity.loginUser.getId(), CrmWorkRecordDetailActivity.loginUser.getToken(), recordId);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteFinished(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog blocks the screen until the request returns.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createProgressDialog(CrmWorkRecordDetailActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
		protected void onDeleteFinished(Void result){
			// Cleared first so a failed delete can be retried from the dialog.
			deleteTask = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// On success the cached entry is dropped and result code 57 with the record id is set
			// before the delayed finish; on failure a toast is shown and the screen stays open.
			if (UiUtils.checkResult(response, CrmWorkRecordDetailActivity.this, false) == true) {
				DataService.getInstance().removeCache("workrecord_" + recordId);
				Intent intent = new Intent();
				intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
				CrmWorkRecordDetailActivity.this.setResult(57, intent);
				IKanApplication.finishActivityDelayed(CrmWorkRecordDetailActivity.this);
			}else{
				UiUtils.showToast("删除失败", 10);
			}
		}
		
	}
}
