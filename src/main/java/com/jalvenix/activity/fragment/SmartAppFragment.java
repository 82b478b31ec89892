/*
 * Shows a drag-sortable grid of the apps in the "常用" entry of appGroups, then one footer section
 * per other group with its apps laid out four to a row. Edit mode can be entered from the title
 * button, the popup menu or a long press. In edit mode, add badges in the footer sections append
 * apps to the "常用" list and delete badges in the grid remove them, and both set configChanged.
 * Leaving edit mode saves that list through DataService and starts UploadAppConfigTask, which
 * clears configChanged when the server accepts it. The grid and footers share selectedNames and
 * the name-keyed view maps so each footer badge shows whether its app is already in the grid. The
 * refresh paths use the adapter and views built in onCreateView, so they assume the view has been
 * created.
 */
package com.jalvenix.activity.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.SmartAppNewActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CommonAppListContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.custom.AppCustomTitleView;
import com.jalvenix.custom.DragGridView.DragGridView;
import com.jalvenix.custom.DragGridView.DragListener;
import com.jalvenix.custom.DragGridView.DragSortAdapter;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class SmartAppFragment extends SmartCoverBaseFragment {
	private DragGridView dragGridView;
	private AppGridAdapter appAdapter;
	private LayoutInflater inflater;
	private RelativeLayout rootLayout;
	private RelativeLayout headerLayout;
	private ImageView headerImageView;
	private View appTitleView;
	private LinearLayout titleLeftButton;

	private TextView titleRightText;
	private ImageView titleRightImage;
	private RelativeLayout titleRightButton;
	private ImageView titleLineImage;
	private RelativeLayout titleRoot;
	private TextView searchHintView;
	private RelativeLayout searchViewLayout;
	private RelativeLayout searchLayout;
	private View dividerView;
	private RelativeLayout searchButtonLayout;
	private String sessionId;
	private LinearLayout footerContainer;
	private TextView dragHintView;
	private TextView hintText;
	private View placeholderView;
	/**
	 * Maps group name to its apps in insertion order. The "常用" key feeds the grid and every other
	 * key becomes a footer section. The whole map is replaced from DataService in onCreateView and
	 * loadAppGroups.
	 */
	private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appGroups = new LinkedHashMap<String,ArrayList<ApplicationConfigContent.ApplicationConfigItem>>();
	/**
	 * Holds one inflated footer per group name, so later binds reuse it instead of adding another
	 * footer to the grid.
	 */
	private HashMap<String,View> footerViews = new HashMap<String, View>();
	private boolean editMode = false;
	/**
	 * Set by adding, removing or moving an app, and cleared only after an upload succeeds, so a
	 * failed upload is retried the next time edit mode is left.
	 */
	private boolean configChanged = false;
	/**
	 * Used as a set of the app names currently in the grid, with key equal to value. A non-null
	 * lookup marks an app as already added.
	 */
	private HashMap<String,String> selectedNames = new HashMap<String,String>();
	/**
	 * Holds the badge view last bound for each app name. If a name appears in two groups, only the
	 * later binding is kept here.
	 */
	private HashMap<String,ImageView> iconButtons = new HashMap<String,ImageView>();
	private HashMap<String,TextView> countViews = new HashMap<String,TextView>();
	private HashMap<String,TextView> footerHintViews = new HashMap<String,TextView>();
	/**
	 * Static, so it is shared by every instance. It maps group name to that group's app count as a
	 * string, is filled only for non-empty groups, and its entries are never removed here.
	 */
	public static LinkedHashMap<String,String> appGroupCounts = new LinkedHashMap<String, String>();

	@Override
	public void setupData(GroupsBaseActivity activity, Object object,int num, TabPagerAdapter gpadapter) {
		// Only binds the host activity and page index. Data is loaded in refreshData.
		super.bindActivity(activity, num, gpadapter);
		Log.e("skyline","FragmentInit");
	}

	@Override
	public void refreshData(boolean showLoading) {
		// Reloads the session and groups, then rebuilds the grid with isClose false, so a refresh
		// never triggers a save or upload.
		sessionId = DataService.getInstance().getSessionId();
		loadAppGroups();
		refreshAppList(false);
		updateGroupCounts();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
			this.inflater = inflater;
			View view = inflater.inflate(R.layout.fragment_smart_new_application, container, false);
			// The groups must be loaded before initViews, because addFixedFootViews walks them to
			// create the footers.
			appGroups = DataService.getInstance().getAppGroups();
			
			Log.e("skyline", "getAppList");

			initViews(view);
			return view;
	}

	private void initViews(View view) {
		final LinearLayout bottomLine = (LinearLayout) view.findViewById(R.id.bottom_line);
		bottomLine.setVisibility(View.GONE);
		
		rootLayout = (RelativeLayout)view.findViewById(R.id.app_root);
		appTitleView = view.findViewById(R.id.app_title);
		
		titleLeftButton = (LinearLayout) view.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleRightImage = (ImageView) view.findViewById(R.id.groups_titlebar_right_image);
		titleRightImage.setVisibility(View.GONE);
		titleRightButton = (RelativeLayout) view.findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView) view.findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setVisibility(View.VISIBLE);
		titleRightText.setText("更多操作");
		// The button's role is chosen by its current text. "更多操作" opens the menu; any other text
		// (the "完成" shown in edit mode) toggles edit mode, which here means leaving it.
		titleRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(titleRightText.getText().toString().equals("更多操作")){
					showMoreMenu();
				}else{
					SmartAppFragment.this.setEditMode(!editMode);
				}
			}
		});
		
		titleLineImage = (ImageView)view.findViewById(R.id.title_line_img);
		titleRoot = (RelativeLayout)view.findViewById(R.id.title_root);
		searchHintView = (TextView)view.findViewById(R.id.choose_organization_search_hint);
		searchViewLayout = (RelativeLayout)view.findViewById(R.id.search_view_layout);
		searchLayout = (RelativeLayout)view.findViewById(R.id.search_layout);
		dividerView = view.findViewById(R.id.divide1);
		searchButtonLayout = (RelativeLayout)view.findViewById(R.id.choose_related_search_btn);

		dragGridView = (DragGridView) view.findViewById(R.id.drag_view);

		// Footers for groups are created only here, by addFixedFootViews with isFirst true. A
		// later bindGroupSection call with isFirst false returns early for a group that has no
		// footer yet.
		addDragHeader();
		addNormalFoot();
		addFixedFootViews();
		addHeaderView();

		// 创建adapter
		appAdapter = new AppGridAdapter(activity);
		dragGridView.setAdapter(appAdapter);

		dragGridView.setDragCallback(new DragListener() {

			@Override
			public void onDragStart(int position) {
				Log.i("dragview", "start drag at " + position);
			}

			@Override
			public void onDragEnd(int position) {
				Log.i("dragview", "end drag at " + position);
			}
		});

		dragGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				// Taps on grid cells open apps only outside edit mode. In edit mode a tap does
				// nothing.
				if(!SmartAppFragment.this.editMode)
					appAdapter.openApp(position);
			}
		});
		
		dragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(SmartAppFragment.this.editMode){
					dragGridView.startDrag(position);
				}else{
					SmartAppFragment.this.setEditMode(true);
					SmartAppFragment.this.titleRightImage.setVisibility(View.GONE);
					SmartAppFragment.this.titleRightText.setVisibility(View.VISIBLE);
					SmartAppFragment.this.refreshAppList(false);
				}
				return false;
			}
		});
		
		initSearchButton(view);
	}

	/**
	 * Entering edit mode shows "完成" and refreshes without uploading. Leaving it restores "更多操作"
	 * and refreshes with isClose true, which saves and uploads when configChanged is set.
	 */
	private void setEditMode(boolean edit){
		if (edit) {
			this.editMode = true;
			this.titleRightText.setVisibility(View.VISIBLE);
			this.titleRightText.setText("完成");
			this.refreshAppList(false);
		}
	    else {
	    	this.editMode = false;
	    	this.titleRightText.setText("更多操作");
	    	this.titleRightText.setVisibility(View.VISIBLE);
	    	this.refreshAppList(true);
	    }
	}
	
	private void showMoreMenu(){
		ArrayList<String> results = new ArrayList<String>();
		results.add("编辑应用界面");
		results.add("定制新应用");
		results.add("联系客服");
		ActionPopup reflectPopup = new ActionPopup(activity, results, new ActionPopup.ItemClickListener() {

			@Override
			public void onItemClick(Object obj) {
				String name = (String)obj;
				// Choices are matched by label text, so these strings must stay identical to the
				// ones added to the list above.
				if(name.equals("编辑应用界面")){
					SmartAppFragment.this.setEditMode(!SmartAppFragment.this.editMode);
				}else if(name.equals("定制新应用")){
					ActivityNavigator.openWebPage(activity, AppConstants.CUSTOM_APP_PAGE, "定制");
				}else if(name.equals("联系客服")){
					ActivityNavigator.contactCustomerService(activity);
				}
			}
		} );
		reflectPopup.show(titleRightButton);
	}
	
	private void initSearchButton(View view){
		final View searchButton = view.findViewById(R.id.search_button);
		
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SmartAppNewActivity)activity).animateCover(appTitleView.getHeight(),rootLayout,searchButton,true);
			}
		});
	}
	
	/**
	 * Does nothing when there is no "常用" list. Otherwise it copies the list into the adapter and
	 * rebuilds selectedNames from the item names, skipping nulls. For example, after adding an app
	 * and tapping "完成", configChanged and isClose are both true, so the list is saved locally and
	 * uploaded.
	 */
	private void refreshAppList(boolean isClose) {
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = appGroups.get("常用");
		if (data != null) {
			appAdapter.setItems(data);
			selectedNames.clear();
			for (ApplicationConfigContent.ApplicationConfigItem item : data) {
				if(item != null)
					selectedNames.put(item.getName(), item.getName());
			}
			if (configChanged && isClose) {
				DataService.getInstance().saveCommonApps(data);
				new UploadAppConfigTask().execute();
			}

			// 通知数据设置改变
			appAdapter.notifyDataSetChanged();
			refreshBadges();
			updateDragHint();
		}
	}
	
	private void addHeaderView(){
		View v = inflater.inflate(R.layout.new_app_headview, null);
		RelativeLayout rli = (RelativeLayout)v.findViewById(R.id.title_root);
		rli.setVisibility(View.GONE);
		dragGridView.addFooter(v);
	}
	
	/**
	 * Creates a footer for every group except "常用", including empty groups, which bindGroupSection
	 * then hides.
	 */
	private void addFixedFootViews(){
		for (Entry<String, ArrayList<ApplicationConfigItem>> entry : appGroups.entrySet()) {
			if(!entry.getKey().equals("常用")){
				bindGroupSection(entry.getValue(), entry.getKey(),true);
			}
		}
	}
	
	/**
	 * Only non-empty groups are counted and rebound. Because isFirst is false, a group first seen
	 * after initViews is counted but gets no footer.
	 */
	private void updateGroupCounts(){
		for (Entry<String, ArrayList<ApplicationConfigItem>> entry : appGroups.entrySet()) {
			if(!entry.getKey().equals("常用")){
				if(entry.getValue().size() > 0){
					appGroupCounts.put(entry.getKey(), entry.getValue().size()+"");
					bindGroupSection(entry.getValue(), entry.getKey(),false);
				}
			}
		}
	}

	private void loadAppGroups() {
		appGroups = DataService.getInstance().getAppGroups();
	}
	
	private void addDragHeader(){
		View v = inflater.inflate(R.layout.new_app_headview, null);
		this.dragHintView = (TextView)v.findViewById(R.id.app_drag_hint);
		dragGridView.addHeader(v);
	}
	
	private void addNormalFoot(){
		View v = inflater.inflate(R.layout.new_app_normal_footview, null);
		dragGridView.addFooter(v);
	}
	
	/**
	 * Rebuilds the section's rows on every call after clearing linear_grid. Rows are the ceiling
	 * of size over four: for 6 apps, 6 % 4 is 2, giving 6 / 4 + 1 = 2 rows, and slots 6 and 7 in
	 * the second row receive null.
	 */
	private void bindGroupSection(ArrayList<ApplicationConfigContent.ApplicationConfigItem> datas,String groupName,boolean isFirst) {
		View v = footerViews.get(groupName);
		if(v == null){
			if(isFirst){
				v = inflater.inflate(R.layout.new_app_fiexd_footview, null);
				footerViews.put(groupName,v);
				dragGridView.addFooter(v);
			}else{
				return;
			}
		}
		TextView title = (TextView)v.findViewById(R.id.foot_title);
		TextView hintView = (TextView)v.findViewById(R.id.app_foot_hint);
		// Recorded on each bind so refreshBadges can show or hide every section's hint as edit
		// mode changes.
		footerHintViews.put(groupName, hintView);
		title.setText(groupName);
		
		ImageView eHeaderImg;
		ImageView eFooterDeleteImg;
		AppCustomTitleView eFooterAppName;
		LinearLayout eFooterRoot;
		TextView eUnReadCount;
		
		LinearLayout linearGrid = (LinearLayout)v.findViewById(R.id.linear_grid);
		linearGrid.removeAllViews();
		if(datas == null || datas.isEmpty()){
			v.setVisibility(View.GONE);
		}else{
			// four apps per row
			int rowCount = datas.size() % 4 == 0?datas.size()/4:datas.size()/4+1;
			for (int i = 0; i < rowCount; i++) {
				View view = inflater.inflate(R.layout.new_app_foot_view_item, null);
				eHeaderImg = (ImageView)view.findViewById(R.id.icon_img_1);
				eFooterAppName = (AppCustomTitleView)view.findViewById(R.id.name_tv_1);
				eFooterDeleteImg = (ImageView)view.findViewById(R.id.delete_img_1);
				eFooterRoot = (LinearLayout)view.findViewById(R.id.item_root_1);
				eUnReadCount = (TextView)view.findViewById(R.id.notification_count_1);
				// Slot k of row i holds index i*4+k, and an index past the end yields null. Each
				// cell root is tagged "group-index".
				ApplicationConfigContent.ApplicationConfigItem item = i*4+0 < datas.size()?datas.get(i*4+0):null;
				eFooterRoot.setTag(""+groupName+"-"+(i*4+0));
				bindAppItem(item, eUnReadCount, eFooterDeleteImg, eFooterRoot, eFooterAppName, eHeaderImg);
				
				eHeaderImg = (ImageView)view.findViewById(R.id.icon_img_2);
				eFooterAppName = (AppCustomTitleView)view.findViewById(R.id.name_tv_2);
				eFooterDeleteImg = (ImageView)view.findViewById(R.id.delete_img_2);
				eFooterRoot = (LinearLayout)view.findViewById(R.id.item_root_2);
				eUnReadCount = (TextView)view.findViewById(R.id.notification_count_2);
				ApplicationConfigContent.ApplicationConfigItem item2 = i*4+1 < datas.size()?datas.get(i*4+1):null;
				eFooterRoot.setTag(""+groupName+"-"+(i*4+1));
				bindAppItem(item2, eUnReadCount, eFooterDeleteImg, eFooterRoot, eFooterAppName, eHeaderImg);
				
				eHeaderImg = (ImageView)view.findViewById(R.id.icon_img_3);
				eFooterAppName = (AppCustomTitleView)view.findViewById(R.id.name_tv_3);
				eFooterDeleteImg = (ImageView)view.findViewById(R.id.delete_img_3);
				eFooterRoot = (LinearLayout)view.findViewById(R.id.item_root_3);
				eUnReadCount = (TextView)view.findViewById(R.id.notification_count_3);
				ApplicationConfigContent.ApplicationConfigItem item3 = i*4+2 < datas.size()?datas.get(i*4+2):null;
				eFooterRoot.setTag(""+groupName+"-"+(i*4+2));
				bindAppItem(item3, eUnReadCount, eFooterDeleteImg, eFooterRoot, eFooterAppName, eHeaderImg);
				
				eHeaderImg = (ImageView)view.findViewById(R.id.icon_img_4);
				eFooterDeleteImg = (ImageView)view.findViewById(R.id.delete_img_4);
				eFooterAppName = (AppCustomTitleView)view.findViewById(R.id.name_tv_4);
				eFooterRoot = (LinearLayout)view.findViewById(R.id.item_root_4);
				eUnReadCount = (TextView)view.findViewById(R.id.notification_count_4);
				ApplicationConfigContent.ApplicationConfigItem item4 = i*4+3 < datas.size()?datas.get(i*4+3):null;
				eFooterRoot.setTag(""+groupName+"-"+(i*4+3));
				bindAppItem(item4, eUnReadCount, eFooterDeleteImg, eFooterRoot, eFooterAppName, eHeaderImg);
				
				linearGrid.addView(view);
			}
			
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The badge shows only outside edit mode and for a positive count, capped at "99": 150 shows
	 * "99" and 7 shows "7". Otherwise it becomes INVISIBLE, so it keeps its space.
	 */
	private void bindUnreadCount(ApplicationConfigContent.ApplicationConfigItem item,TextView unReadCount){
		int eUnited  = item.getAppUnReadCount();
		if(eUnited > 0 && !this.editMode){
			unReadCount.setVisibility(View.VISIBLE);
			if (eUnited > 99)
				unReadCount.setText("99");
			else
				unReadCount.setText(eUnited+"");
		}else{
			unReadCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Registers the badge and count views under the app name for refreshBadges. The badge tag "1"
	 * means the app can be added and "0" means it is already in the grid.
	 */
	private void bindAppItem(final ApplicationConfigContent.ApplicationConfigItem item,TextView unReadCount,final ImageView deleteImg,
							 final LinearLayout root, final AppCustomTitleView name, ImageView header){
		if(item != null){
			iconButtons.put(item.getName(), deleteImg);
			countViews.put(item.getName(), unReadCount);
			bindUnreadCount(item,unReadCount);
			
			if(selectedNames.get(item.getName()) == null){
				deleteImg.setImageResource(R.drawable.apps_edit_add_btn);
				deleteImg.setTag("1");//代表添加按钮
			}else{
				deleteImg.setTag("0");//代表已添加按钮
				deleteImg.setImageResource(R.drawable.apps_edit_alr_btn);
			}
			deleteImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only badges tagged "1" react. onAddFinished appends the item to the end of
					// the "常用" list, which therefore must exist, and then rebuilds the grid.
					if(deleteImg.getTag().equals("1"))
					dragGridView.animateAddItem(root, new DragGridView.AddCallback() {
						
						@Override
						public void onAddFinished() {
				            configChanged = true;
					        appGroups.get("常用").add(item);
					        refreshAppList(false);
					        refreshBadges();
						}
					});
				}
			});
			if(this.editMode){
				deleteImg.setVisibility(View.VISIBLE);
			}else{
				deleteImg.setVisibility(View.GONE);
			}
			
			root.setVisibility(View.VISIBLE);
			root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!SmartAppFragment.this.editMode){
						DataService.getInstance().openApp(SmartAppFragment.this.activity,item);
					}
				}
			});
			
			name.setText(item.getName());
			// An empty icon URL falls back to a built-in icon chosen by app name. Any other value
			// is loaded through ImageLoader.
			if(item.getIcon_url().equals("")){
				header.setImageResource(AppConstants.getAppIconRes(item.getName()));
			}else{
				ImageLoader.getInstance().displayImage(item.getIcon_url(),header,ImageOptions.getDefaultOptions(),activity.imageLoadingListener);
			}
		}else{
			// An empty slot is made INVISIBLE rather than GONE, so the remaining cells in the row
			// keep their columns.
			root.setVisibility(View.INVISIBLE);
		}
	}

	private void updateDragHint() {
		if (this.editMode) {
			this.dragHintView.setVisibility(View.VISIBLE);
		}
		else{
			this.dragHintView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Collects the apps of every non-"常用" group and refreshes their badges and counts through the
	 * name-keyed maps. Names with no bound view are skipped.
	 */
	private void refreshBadges(){
		ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
		for (Entry<String, ArrayList<ApplicationConfigItem>> entry : appGroups.entrySet()) {
			if(!entry.getKey().equals("常用")){
				if(entry.getValue().size() > 0){
					items.addAll(entry.getValue());
				}
			}
		}
		
		for (ApplicationConfigItem item : items) {
			if(item != null){
				ImageView imageView = iconButtons.get(item.getName());
				// Outside edit mode every known badge is hidden. Inside it, the tag and icon are
				// reset from selectedNames so a removed app shows the add icon again.
				if(imageView != null && this.editMode){
					String name = selectedNames.get(item.getName());
					if(name != null){
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.apps_edit_alr_btn);
						imageView.setTag("0");
					}else{
						imageView.setTag("1");
						imageView.setImageResource(R.drawable.apps_edit_add_btn);
						imageView.setVisibility(View.VISIBLE);
					}
				}else if(imageView != null){
					imageView.setVisibility(View.GONE);
				}
				
				TextView textView = countViews.get(item.getName());
				if(textView != null){
					bindUnreadCount(item,textView);
				}
			}
		}
		
		for (Entry<String,TextView> entry : footerHintViews.entrySet()) {
			TextView hintView = entry.getValue();
			if(this.editMode){
				hintView.setVisibility(View.VISIBLE);
			}
			else{
				hintView.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isListAtTop(){

		// An empty grid counts as at the top. The short-circuit keeps getChildAt(0) from being
		// called when there are no children.
		return dragGridView.getChildCount() == 0 || (dragGridView.getFirstVisiblePosition() == 0 && dragGridView.getChildAt(0).getTop() == 0); 
	}
	
	public boolean isEditMode(){
		return this.editMode;
	}

	// 11: refresh with the current groups; 20: reload the groups first
	public void onNotify(int what, Object data){
		// Any other code is ignored.
		if(what == 11){
			refreshAppList(false);
			updateGroupCounts();
		}else if(what == 20){
			loadAppGroups();
			refreshAppList(false);
			updateGroupCounts();
		}
	}

	/**
	 * Uploads the "常用" list as deep copies with excel_app cleared on each copy, followed by any
	 * extra common apps from DataService. The payload is serialized with fastjson through
	 * AppJsonFilter and saved under "commonApp_config".
	 */
	private class UploadAppConfigTask extends AsyncTask<Object, Object, Object> {
		private BaseContent result;

		@Override
		protected Object doInBackground(Object... params) {
			CommonAppListContent.CommonAppContent content = new CommonAppListContent.CommonAppContent();
			
			ArrayList<ApplicationConfigContent.ApplicationConfigItem> temp = appGroups.get("常用");
			ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
			for (ApplicationConfigContent.ApplicationConfigItem item : temp) {
				ApplicationConfigContent.ApplicationConfigItem t = (ApplicationConfigContent.ApplicationConfigItem)item.deepCopy();
				if(t.getExcel_app() != null){
					t.setExcel_app(null);
				}
				data.add(t);
			}
			
			content.setData(data);
			if (DataService.getInstance().getExtraCommonApps() != null)
				content.getData().addAll(DataService.getInstance().getExtraCommonApps());

			// The response is kept in a field so onPostExecute, running on the UI thread, can
			// check it.
			result = ApiClient.saveAppConfig(JSON.toJSONString(content,new UiUtils.AppJsonFilter()), sessionId, "commonApp_config");
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object content) {
			Boolean isupdate = UiUtils.checkResult(this.result, activity, false);
			// configChanged is cleared only on success, so a later exit from edit mode uploads
			// again.
			if (isupdate) {
				configChanged = false;
			}
			super.onPostExecute(content);
		}
	}

    /**
     * Keeps its own list filled by setItems, and positions double as ids. Removals and moves put a
     * clone back into appGroups, so the "常用" entry and the adapter hold equal contents in separate
     * lists.
     */
    public class AppGridAdapter extends BaseAdapter implements DragSortAdapter{

		private ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        private Context context;
		
		public AppGridAdapter(Context context){
			this.context = context;
		}
        
        public  void setItems(List<ApplicationConfigItem> data){
			this.items.clear();
			this.items.addAll(data);
        }

        @Override
        public int getCount() {
        	return items.size();
        }

        @Override
        public Object getItem(int position) {
                return items.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.drag_view_item, null);

                holder.deleteView =  (ImageView)convertView.findViewById(R.id.delete_img);
                holder.iconView =  (ImageView)convertView.findViewById(R.id.icon_img);
                holder.nameView = (AppCustomTitleView)convertView.findViewById(R.id.name_tv);
                holder.containerView = convertView.findViewById(R.id.item_container);
                holder.countView = (TextView)convertView.findViewById(R.id.notification_count);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final ApplicationConfigContent.ApplicationConfigItem item = ((ApplicationConfigItem)getItem(position));
            holder.deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	dragGridView.animateRemoveItem(position, new DragGridView.RemoveCallback() {

						@Override
						public void onRemoveFinished() {
		                    // Removes by the position captured at bind time, then puts a clone of
		                    // the list into appGroups, replacing the "常用" entry with a new list.
		                    final ApplicationConfigItem data = items.remove(position);
		                    appGroups.put("常用", (ArrayList<ApplicationConfigItem>) items.clone());
		                    configChanged = true;
		                    selectedNames.remove(data.getName());
		                    refreshBadges();
		                    AppGridAdapter.this.notifyDataSetChanged();
						}
					});
                }
            });
            
            // An app named "任务" never shows a delete badge, so it cannot be removed from the grid.
            if(SmartAppFragment.this.editMode && !item.getName().equals("任务")){
            	holder.deleteView.setVisibility(View.VISIBLE);
            }else{
            	holder.deleteView.setVisibility(View.GONE);
            }
            
            bindUnreadCount(item,holder.countView);
            holder.nameView.setText(item.getName());
            holder.containerView.setBackgroundColor(Color.WHITE);
            if(item.getIcon_url().equals("")){
            	holder.iconView.setImageResource(AppConstants.getAppIconRes(item.getName()));
            }else{
            	ImageLoader.getInstance().displayImage(item.getIcon_url(),holder.iconView,ImageOptions.getDefaultOptions(),activity.imageLoadingListener);
            }
            return convertView;
        }

        @Override
        public void moveItem(int oldPosition, int newPosition) {
        	// A move past the end is ignored. For example, with [A,B,C] and a move from 0 to 2,
        	// removing A leaves [B,C] and inserting at 2 gives [B,C,A]. The order is saved locally
        	// at once, but uploading waits for leaving edit mode.
        	if(newPosition < this.items.size()){
	            ApplicationConfigItem temp = items.remove(oldPosition);
	            items.add(newPosition, temp);
		        appGroups.put("常用", (ArrayList<ApplicationConfigItem>) items.clone());
		        DataService.getInstance().saveCommonApps((ArrayList<ApplicationConfigItem>) this.items.clone());
		        configChanged = true;
	            notifyDataSetChanged();
        	}
        }

       
        class ViewHolder {
        	public AppCustomTitleView nameView;
        	public ImageView deleteView;
            public ImageView iconView;
            public TextView countView;
            public View containerView;
        }
        
        public void openApp(int position){
        	// Positions at or beyond the item count are ignored.
        	if(position < this.items.size())
        		DataService.getInstance().openApp(SmartAppFragment.this.activity,this.items.get(position));
        }
    }
}
