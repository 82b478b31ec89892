/*
 * Shows the user's home applications as a three-column drag-and-drop grid. In the grid, items can
 * be reordered, dropped onto one another to form folders, removed through a confirmation dialog,
 * or tapped to open an app or a folder popup. The list field items is the shared model: it is
 * loaded from DataService, handed by reference to GridAdapter, rebuilt from the adapter's order
 * before edits, and written back by finishEditing after each edit in the grid or folder popup.
 * Folder thumbnails are composed from up to four member icons and cached by folder id; a change to
 * a folder's contents removes and recycles its cached bitmap so the next bind redraws it. The
 * static openByName routes an app's display name to its screen through ActivityNavigator.
 */
package com.jalvenix.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.search.LocalSearch;
import com.jalvenix.activity.VisitDemonstrationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.FeedManager;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.InputHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.AppCustomView;
import com.jalvenix.custom.FolderPopup;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import com.jalvenix.activity.fragment.SmartCoverFragment.GridAdapter.ViewHolder;

public class SmartCoverFragment extends SmartCoverBaseFragment {

	public static final String logTag = SmartCoverFragment.class.getName();
	private org.askerov.dynamicgrid.DynamicGridView gridView;
	private GridAdapter adapter;
	/**
	 * Start and latest positions of the current drag; the drop listener compares them to decide
	 * whether the order changed.
	 */
	private int dragFrom;
	private int dragTo;
	/**
	 * Root background of the item whose drag bitmap is being created, captured in the
	 * bitmap-creation callback.
	 */
	private Drawable selectedBackground;
	/**
	 * Same list instance given to GridAdapter in initViews, so loadItems and syncItemsFromAdapter
	 * modify it in place instead of replacing it.
	 */
	private ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
	private TextView rightTextView;
	private TextView titleView;
	private ImageView tipView;
	private RelativeLayout rightButton;
	private LinearLayout rootLayout;
	/**
	 * Created lazily on the first openFolder call and reused for every later folder.
	 */
	private FolderPopup folderPopup = null;
	private LayoutInflater inflater;
	/**
	 * Grid position drawn with the highlight colour and used to locate a delete button; -1 means
	 * none, and finishEditing resets it to -1.
	 */
	private int selectedPosition = -1;
	/**
	 * Composed folder thumbnails keyed by folder id; bitmaps removed from here are recycled.
	 */
	private HashMap<String,Bitmap> folderIconCache=new HashMap<String, Bitmap>();
	
	/**
	 * The data argument is ignored; only activity, type and delegate are passed on to
	 * bindActivity.
	 */
	@Override
	public void setupData(GroupsBaseActivity activity,
			Object data, int type, TabPagerAdapter delegate) {
		super.bindActivity(activity, type, delegate);
	}

	/**
	 * Only a non-local refresh does anything: it hides the keyboard, reloads items from
	 * DataService, drops every cached folder icon because folder contents may have changed, and
	 * rebinds the adapter.
	 */
	@Override
	public void refreshData(boolean isFromLocal) {
	
		if(isFromLocal==false){
			InputHelper.hideKeyboard(activity, SmartCoverFragment.this, null);
			//refresh
			loadItems();
			clearFolderIcons();
			adapter.b(items);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * True when the grid is empty or scrolled fully up (first visible position 0 with its first
	 * child's top at 0), no folder popup is showing, and gridView.b() is false.
	 */
	public boolean isAtTop() {
		return (gridView.getChildCount() == 0 ||
                (gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0))
                && !isFolderOpen()&&!gridView.b();
	}
	
	/**
	 * Inflates the search bar layout, makes a tap open search with empty arguments, and passes the
	 * view to gridView.a.
	 */
	private void addSearchHeader() {
		// Search Header
		View searchContainer = inflater.inflate(R.layout.search_layout_no_cancle_btn, null);
		searchContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSearch(activity, "", "");
			}
		});
		gridView.a(searchContainer);
	}
	private void handleViewPair(View visibleView, View hiddenView) {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater=inflater;
		View rootView = this.inflater.inflate(
				R.layout.fragment_smart_cover_application, container, false);
		initViews(rootView);
		return rootView;

	}

	/**
	 * Wires the title bar, the "定制" button with its unread tip dot, and the grid's adapter, drag,
	 * drop, long-click and click listeners.
	 */
	private void initViews(View view) {
		rootLayout=(LinearLayout)view;
		gridView = (org.askerov.dynamicgrid.DynamicGridView) view.findViewById(R.id.application_grid_view);
		titleView=(TextView)view.findViewById(R.id.title_name);
		titleView.setText("应用");
		rightButton=(RelativeLayout)view.findViewById(R.id.right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//右上角定制点击后，把红色感叹号圆点隐藏
				AppConfigs.setCustomTipRead(GroupsBaseActivity.userProfile);
				tipView.setVisibility(View.INVISIBLE);
				ActivityNavigator.openWebPage(activity, com.jalvenix.base.AppConstants.FEEDBACK_FORM_URL,"定制");
			}
		});
		rightTextView=(TextView)view.findViewById(R.id.groups_titlebar_right_text);
		rightTextView.setText("定制");
		// Three columns here match the row height of a third of the screen width set in
		// ViewHolder.
		adapter = new GridAdapter(getActivity().getApplicationContext(),items,3);
		gridView.setAdapter(adapter);
		gridView.setOnDropListener(new org.askerov.dynamicgrid.DynamicGridView.OnDropListener() {

			// reorder complete
			@Override
			public void a() {
				if (dragFrom != dragTo) {
					syncItemsFromAdapter();
					finishEditing();
				} else {
					finishEditing();
				}
			}

		});
		gridView.setOnSelectedItemBitmapCreationListener(new org.askerov.dynamicgrid.DynamicGridView.OnSelectedItemBitmapCreationListener() {

			@Override
			public boolean a(int position) {
				ApplicationConfigItem item = (ApplicationConfigItem) adapter
						.getItem(position);
				if(item!=null){
					return item.isFolder();
				}
				return false;
			}

			@Override
			public void a(View dragView,int position, long id) {
				 ViewHolder holder = (ViewHolder) dragView.getTag(); 
				 selectedBackground = holder.root.getBackground();
			}

			@Override
			public void b(View dragView,int position, long id) {
				 ViewHolder holder = (ViewHolder) dragView.getTag();  
				holder.deleteButton.setVisibility(View.INVISIBLE);
			}

		});
		gridView.setOnDragListener(new DynamicGridView.OnDragListener() {

			@Override
			public void a(View view) {
				if (view != null) {
					ViewHolder viewHolder = (ViewHolder) view.getTag();
					if (viewHolder != null) {
						viewHolder.folderBackground
								.setVisibility(View.GONE);
					}

				}
			}

			@Override
			public void b(View view) {
				if (view == null) {
					return;
				}
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				if (viewHolder != null) {
					viewHolder.folderBackground
							.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void a(int sourcePosition, int targetPosition) {

				ApplicationConfigItem source = (ApplicationConfigItem) adapter
						.getItem(sourcePosition);
				ApplicationConfigItem target = (ApplicationConfigItem) adapter
						.getItem(targetPosition);
				addItemToFolder(target, source);
			}

			@Override
			public void a(
					int position) {
				dragFrom = position;
				dragTo = position;
				Log.d(logTag, "drag started at position " + dragFrom);
			}

			@Override
			public void b(int position, int newPosition) {
				dragTo = newPosition;
				Log.d(logTag,
						String.format("drag item position changed to %d",
								dragTo));
			}

			@Override
			public boolean b(int position) {
				return true;
			}

		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				gridView.a(position);
				return true;
			}

		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Captured as final so the delayed Runnable can reset the same cell's background.
				final ViewHolder holder = (ViewHolder) view.getTag();
				holder.root.setBackgroundColor(0xFFE4E6EB);
				ApplicationConfigItem item = (ApplicationConfigItem) adapter.getItem(position);
					if (item.isFolder()) {
						openFolder(item,false);
					} else {
						DataService.getInstance().openApp(activity, item);
					}
					view.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							holder.root.setBackgroundColor(0x00FFFFFF);
						}
					}, 500);
			}

		});
		
		tipView=(ImageView)view.findViewById(R.id.smart_cover_tight_tip);
		updateTipVisibility();
		
	}

	/**
	 * The tip dot stays visible until the custom tip is marked read for the current user id.
	 */
	private void updateTipVisibility() {
		boolean read=AppConfigs.isCustomTipRead(UserSession.getUserId());
		if (read) {
			tipView.setVisibility(View.INVISIBLE);
		}else {
			tipView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns false when nothing is selected (empty rect, width 0) or the touch falls on the
	 * delete button, except that an open folder popup then decides through its own handleTouch. A
	 * touch anywhere else ends editing and returns true.
	 */
	public boolean handleTouch(MotionEvent event) {
		
		Rect rect = getSelectedItemRect();
		boolean enableAction = false;
		if (rect.width() == 0
				|| rect.contains((int) event.getRawX(), (int) event.getRawY())) {
			enableAction = false;
			if (isFolderOpen()) {
				enableAction = folderPopup.handleTouch(event);
			}
			
		} else {
			finishEditing();
			enableAction = true;
		}
		return enableAction;
	}

	/**
	 * Removing the entry before recycling makes createFolderIcon build a fresh thumbnail on the
	 * next bind.
	 */
	private void recycleFolderIcon(String folderId){
		Bitmap icon=folderIconCache.remove(folderId);
		if(icon!=null){
			icon.recycle();
		}
	}
	
	/**
	 * Recycles every cached thumbnail and empties the cache, used whenever items are reloaded from
	 * DataService.
	 */
	private void clearFolderIcons(){
		for(Entry<String, Bitmap> entry:folderIconCache.entrySet()){
			Bitmap icon=entry.getValue();
			if(icon!=null){
				icon.recycle();
			}
		}
		folderIconCache.clear();
	}
	
	/**
	 * Only the first call builds the popup and its listener; later calls just show another folder,
	 * with or without animation.
	 */
	public void openFolder(final ApplicationConfigItem folder,boolean animate) {
	if(folderPopup==null){
		folderPopup = new FolderPopup(activity, new FolderPopup.FolderActionListener(){

		//文件夹中的item被拖出到gridview中，文件夹为空时将其移除
			@Override
			public void onItemMovedOut(ApplicationConfigItem sourceFolder, ApplicationConfigItem item) {
				// Items is rebuilt from the grid first so the moved-out app is appended after the
				// current on-screen order.
				syncItemsFromAdapter();
				items.add(item);
				recycleFolderIcon(sourceFolder.getFolder_id());
				// A folder emptied by the move is removed from the grid and its popup closed.
				if (sourceFolder.getFolder_apps().isEmpty()) {
					items.remove(sourceFolder);
					folderPopup.dismiss();
				}
				adapter.b(items);
				finishEditing();
			}

			@Override
			public void onTitleChanged(String text) {
				finishEditing();
			}

			@Override
			public void onFolderChanged(ApplicationConfigItem folder) {
				//文件夹发生变化，文件夹图标也需要更新
				recycleFolderIcon(folder.getFolder_id());
				finishEditing();
			}

			});
	}
	
		folderPopup.show(folder,animate);
	}

	/**
	 * Counts folder entries in items, used to number new folder names.
	 */
	private int countFolders(){
		int ret=0;
		for(ApplicationConfigItem item:items){
			if(item.isFolder()){
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Both branches resync items from the adapter, change the list, open the affected folder,
	 * rebind the adapter and save through finishEditing.
	 */
	public void addItemToFolder(ApplicationConfigItem targetItem,
			ApplicationConfigItem selectedItem) {
		
		System.out.println("addItemToFolder "+targetItem.getName()+" "+selectedItem.getName());
		syncItemsFromAdapter();
		// Merging two apps creates a folder that takes the target's grid position, lists the
		// target first and the dragged app second, and gets an id from UiUtils.randomId(10).
		if (targetItem.isFolder() == false) {
			ApplicationConfigItem folder = new ApplicationConfigItem();
			int num=countFolders();
			// With no folders the name has no suffix; with two existing folders it becomes
			// "新建文件夹3".
			if(num==0){
				folder.setName("新建文件夹");
			}else {
				folder.setName("新建文件夹"+(num+1));
			}
			folder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
			folder.getFolder_apps().add(targetItem);
			folder.getFolder_apps().add(selectedItem);
			folder.setFolder_id(com.jalvenix.base.UiUtils.randomId(10));
			int idx = items.indexOf(targetItem);
			items.set(idx, folder);
			// remove(Object) drops the first entry equal to the dragged app, leaving the folder in
			// the target's slot.
			items.remove(selectedItem);
			openFolder(folder,true);
		} else {
			targetItem.getFolder_apps().add(selectedItem);
			recycleFolderIcon(targetItem.getFolder_id());
			items.remove(selectedItem);
			openFolder(targetItem,false);
		}
		adapter.b(items);
		finishEditing();
	}

	/**
	 * Gives the screen bounds of the selected cell's delete button, or an empty rect when nothing
	 * is selected or the cell's view cannot be found.
	 */
	public Rect getSelectedItemRect() {

		if (selectedPosition != -1) {
			View selectedView = gridView.b(adapter
					.getItemId(selectedPosition));
			if (selectedView != null) {
				ViewHolder holder = (ViewHolder) selectedView.getTag();
				int[] buttonLocation = new int[2];
				holder.deleteButton
				.getLocationOnScreen(buttonLocation);
				return new Rect(buttonLocation[0], buttonLocation[1],
						buttonLocation[0] + holder.deleteButton.getWidth(),
						buttonLocation[1] + holder.deleteButton.getHeight());
			}
		}
		return new Rect(0, 0, 0, 0);
	}

	/**
	 * Persists items, calls gridView.c(), clears the selection and redraws, in that order.
	 */
	public void finishEditing() {
		saveItems();
		gridView.c();
		selectedPosition = -1;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unknown names fall through every branch and do nothing.
	 */
	public static void openByName(GroupsBaseActivity activity,String name){

		if (name.equals("任务")) {
			ActivityNavigator.openTasks(activity, 1);
		}else if (name.equals("消息")) {
			//消息：不处理
		}else if (name.equals("同事")) {
			ActivityNavigator.openColleagues(activity, true);
		}else if (name.equals("项目")) {
			ActivityNavigator.openProjects(activity);
		}else if (name.equals("文件")) {
			ActivityNavigator.openFiles(activity);
		}else if (name.equals("搜索")) {
			ActivityNavigator.openSearch(activity, "","");
		}else if (name.equals("考勤")) {
			ActivityNavigator.openAttendance(activity);
		}else if (name.equals("公告")) {
			ActivityNavigator.openAnnouncements(activity);
		}else if (name.equals("申请")) {
			// The first flag is true only when there are pending approvals and no unread flows.
			if(DataService.getInstance().getApprovalCount()>0&&FeedManager.countUnreadFlow()==0){
				ActivityNavigator.openApprovals(activity, true, false);
	 		 }else {
	 			ActivityNavigator.openApprovals(activity, false, false);
			 }
		}else if (name.equals("日报")) {
			ActivityNavigator.openDailyReport(activity);
		}else if (name.equals("执行力")) {
			ActivityNavigator.openExecution(activity);
		} else if (name.equals("日历")) {
			ActivityNavigator.openCalendar(activity);
		} else if (name.equals("设置")) {
			ActivityNavigator.openSettings(activity);
		}else if (name.equals("推事本客服")) {
			ActivityNavigator.openCustomerService(activity);
		} else if (name.equals("新手教程")) {
			ActivityNavigator.openTutorial(activity, false);
		} else if (name.equals("分享")) {
			// A profile with an empty promotion link opens the plain share screen; otherwise the
			// promotion share screen opens.
			if(GroupsBaseActivity.userProfile.getTuiguang_link().equals("")){
				ActivityNavigator.openShare(activity);
			}else {
				ActivityNavigator.openPromotionShare(activity);
			}
		} else if (name.equals("销售团队")) {
			ActivityNavigator.openSalesTeam(activity, false);
		} else if (name.equals("客户")) {
			ActivityNavigator.openCustomers(activity, "全部");
		} else if (name.equals("工作记录")) {
			ActivityNavigator.openWorkRecords(activity, 3, "");
		} else if (name.equals("销售机会")) {
			ActivityNavigator.openSalesOpportunities(activity, "");
		} else if (name.equals("销售目标")) {
			ActivityNavigator.openSalesTargets(activity);
		} else if (name.equals("拜访演示")) {
			// Before opening, the stored visit file list gets its last-modified stamp set from its
			// latest file date and is saved again; a missing file group shows a toast instead.
			VisitFileGroupListContent localFileList=DataService.getInstance().getLocalVisitFileList();
			if (localFileList!=null) {
				localFileList.setLast_modified_stamp(localFileList.getLatelyFileModifyDate(false));
				DataService.getInstance().saveLocalVisitFileList(localFileList);
			}
			VisitFileGroupContent groupContent=DataService.getInstance().getVisitFileGroup();
			if (groupContent!=null) {
					ActivityNavigator.openVisitDemonstration(VisitDemonstrationActivity.instance, groupContent.getId());
			}else {
				UiUtils.showToast("文件夹不存在", 10);
			}
		}else if(name.equals("邮箱")){
			openMail(activity);
		}else if(name.equals("历史记录")){
			ActivityNavigator.openHistory(activity, "");
		}else if(name.equals("关于")){
			ActivityNavigator.openAbout(activity);
		}else if(name.equals("更多自定义应用")){
			ActivityNavigator.openMoreCustomApps(activity);
		}else if(name.equals("工作板")){
			ActivityNavigator.openWorkBoard(activity, -1);
		}else if(name.equals("工作计划")){
			ActivityNavigator.openWorkPlan(activity);
		}
	}
	
	/**
	 * Returns 0 when there are no preferences or default account, or when reading the inbox throws
	 * MessagingException.
	 */
	private int getUnreadInboxCount(){
		Preferences accountsHelper=Preferences.getPreferences(activity);
		int unReadCount = 0;
		if(accountsHelper != null && accountsHelper.getDefaultAccount() != null){
				try {
					Account mAccount = accountsHelper.getDefaultAccount();
					unReadCount = mAccount.Q().getFolder(mAccount.getInboxFolderName()).getUnreadMessageCount();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		 return unReadCount;
	}
	
	/**
	 * With a default mail account, opens a message list searching its inbox; without one, opens
	 * mail setup.
	 */
	private static void openMail(final GroupsBaseActivity activity){
		
	
				Preferences accountsHelper=Preferences.getPreferences(activity);
				if(accountsHelper != null && accountsHelper.getDefaultAccount() != null){
						Account mAccount = accountsHelper.getDefaultAccount();
						LocalSearch search = new LocalSearch(mAccount.getInboxFolderName());
                        search.d(mAccount.getInboxFolderName());
                        search.b(mAccount.d());
                        ActivityNavigator.openMailList(activity, search, false);
					}else{
						ActivityNavigator.openMailSetup(activity);
					}
		
	}
	
	/**
	 * Rebuilds items in the adapter's current order so that grid changes such as a drag reorder
	 * are kept before items is edited or saved.
	 */
	private void syncItemsFromAdapter() {
		items.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			ApplicationConfigItem item = (ApplicationConfigItem) adapter
					.getItem(i);
			items.add(item);
		}
	}

	private void saveItems() {
		DataService.getInstance().saveAppConfigItems(items);
	}

	/**
	 * Refills in place rather than reassigning, so the adapter keeps pointing at the same list.
	 */
	private void loadItems() {
		items.clear();
		items.addAll(DataService.getInstance().getAppConfigItems());
	}

	/**
	 * Types 10 and 11 only redraw the grid; type 20 reloads items and drops cached folder icons,
	 * like a non-local refreshData without hiding the keyboard.
	 */
	public void onDataEvent(int type, Object data) {
		
		if (type == 10) {
			adapter.notifyDataSetChanged();
		}else if (type == 11) {
			adapter.notifyDataSetChanged();
		}else if (type == 20) {
			loadItems();
			clearFolderIcons();
			adapter.b(items);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onTextChanged2(String text) {
		
		// The "星空" theme makes the root fully transparent; any other theme uses white at alpha
		// 0xF2, about 95% opaque.
		if(text.equals("星空")){
			rootLayout.setBackgroundColor(0x00000000);
		}else{
			rootLayout.setBackgroundColor(0xF2FFFFFF);
		}
		
	}
	
	class GridAdapter extends BaseDynamicGridAdapter {
		
		public GridAdapter(Context context, List<?> items, int columnCount) {
			super(context, items, columnCount);
		}
	
		/**
		 * Reuses convertView and its ViewHolder tag when present; the selection colour is set
		 * after bind because bind always resets the background to transparent.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_grid, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.bind((ApplicationConfigItem) getItem(position));
			if (position == selectedPosition) {	
				holder.root.setBackgroundColor(0xFFE4E6EB);
			} else {
				holder.root.setBackgroundColor(0x00FFFFFF);
			}

			return convertView;
		}
		
	
	    public class ViewHolder{
	    	private AppCustomView  title;
	    	private ImageView icon;
	    	private TextView   badge;
	        private RelativeLayout  root;
	        private RelativeLayout  deleteButton;
	        private RelativeLayout  folderBackground;
	       
			private ViewHolder(View view) {
				title=(AppCustomView) view.findViewById(R.id.item_title);
				icon=(ImageView)view.findViewById(R.id.item_img);
				root=(RelativeLayout)view.findViewById(R.id.item_root);
				deleteButton=(RelativeLayout)view.findViewById(R.id.item_delete_btn);
				folderBackground=(RelativeLayout)view.findViewById(R.id.folder_bg);
				badge=(TextView)view.findViewById(R.id.notification_count);
				
				// Each cell is a third of the screen width tall, so a 1080 px wide screen gives
				// 360 px rows.
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) root.getLayoutParams();
				params.height=(int) (com.jalvenix.base.UiUtils.getScreenWidth(activity, 0)/3.0f);
				root.setLayoutParams(params);
			}

		    /**
		     * Returns the cached thumbnail for the folder id, or draws a 100x100 RGB_565 bitmap: a
		     * white fill, the folder background scaled to full size, then up to four member icons
		     * in a 2x2 grid. Folders with no apps give null, and nothing is cached for a null
		     * result or an empty folder id.
		     */
		    Bitmap createFolderIcon(ApplicationConfigItem folder){
		    	Bitmap ret=folderIconCache.get(folder.getFolder_id());
		    	if(ret==null){
			    	ArrayList<ApplicationConfigItem> items = folder.getFolder_apps();
			    	if (items != null&&items.size()!=0) {
			    		try {
			    			final int bitmap_width=100;
			    			final int bitmap_height=100;
			    			ret=Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.RGB_565);
			    			Canvas canvas = new Canvas(ret);
			    			Paint paint = new Paint();
			    			canvas.drawARGB(255, 255, 255, 255);
			    			Bitmap backgroundBmp = BitmapFactory.decodeResource(
									SmartCoverFragment.this.getResources(), R.drawable.bg_app_folder);
			    			if (backgroundBmp != null) {
			    				canvas.drawBitmap(backgroundBmp, new Rect(0, 0, backgroundBmp.getWidth(), backgroundBmp.getHeight()), new Rect(0,0,bitmap_width,bitmap_height), paint);
			    				backgroundBmp.recycle();
			    			}
			    			//取到缓存中的网络图标后，后续图标都不再回收
			    			boolean isDefaultIcon=true;
			    			// Once a cached network icon is found, isDefaultIcon stays false, so
			    			// that icon and every later one are drawn without being recycled;
			    			// icons decoded before that are recycled after drawing.
			    			for (int i = 0; i < items.size()&& i<4; i++) {
			    				ApplicationConfigItem appItem=items.get(i);
			    				Bitmap iconBmp=null;
			    				if(appItem.getIcon_url().equals("")){//系统图片
			    					iconBmp=BitmapFactory.decodeResource(SmartCoverFragment.this.getResources(),AppConstants.getAppIconRes(appItem.getName()));
			    				}else {//网络图片
			    					iconBmp = activity.imageCache.getBitmap(appItem.getIcon_url());
			    					if(iconBmp!=null){
			    						isDefaultIcon=false;
			    					}
			    				}
								// Network icons missing from the image cache, and local lookups
								// that decode nothing, fall back to the default web app icon.
								if (iconBmp == null) {
									iconBmp = BitmapFactory
											.decodeResource(
													IKanApplication.application.getResources(),
													R.drawable.ic_default_web_app);
								}
								if(iconBmp!=null){
									//图标出现的顺序按左->右->换行
									int row=i/2;
									int col=i%2;
									Rect src=new Rect(0, 0, iconBmp.getWidth(),iconBmp.getHeight());
									int iconWidth=35;
									int iconHeight=35;
									int dst_left=(col==0?10:5)+col*50;
									int dst_top=(row==0?10:5)+row*50;
									Rect dst=new Rect(dst_left,dst_top,dst_left+iconWidth,dst_top+iconHeight);
									canvas.drawBitmap(iconBmp, src, dst, paint);
									if(isDefaultIcon){
										iconBmp.recycle();
									}
									
								}
			    				
			    			}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
		    	
					if(!folder.getFolder_id().equals("")&&ret!=null){
						folderIconCache.put(folder.getFolder_id(), ret);
					}
			   }
		    	
				return ret;
			}
			
			/**
			 * Sets the delete confirmation, resets the background and folder backdrop, then fills
			 * title, icon and unread badge from the item.
			 */
			void bind(final ApplicationConfigItem item) {
				
				AppConstants.getThemeStyle(UserSession.getThemeId());
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils2.createTitledBuilder(activity,
								"确定将"+item.getName()+"移出首页?")
						.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// After confirmation the item leaves items, the adapter is rebound
								// and the new list is saved through finishEditing.
								items.remove(item);
								adapter.b(items);
								finishEditing();
							}

						}).setNegativeButton("取消",null).create()
						.show();
					}

				});
				
					root.setBackgroundColor(0x00FFFFFF);
				
				folderBackground.setVisibility(View.GONE);
				title.setTitle(item.getName(),70);
				//未添加图标的应用采用本地图片
				if(item.isFolder()){
					icon.setImageBitmap(createFolderIcon(item));
				}else {
					if(item.getIcon_url().equals("")){//不是自定义应用，显示本地图标
					    icon.setImageResource(AppConstants.getAppIconRes(item.getName()));
					}else{//显示后台传过来的图标
						ImageLoader.getInstance().displayImage(item.getIcon_url(), icon,ImageOptions.defaultOptions(),activity.imageCache);
					}
				}
				
				int unreadCount=item.getAppUnReadCount();
				// Counts above 99 show "99", so 150 unread displays as "99"; zero or negative
				// hides the badge while keeping its space.
				if(unreadCount>0){
					badge.setVisibility(View.VISIBLE);
					if(unreadCount>99){
						badge.setText("99");
					}else {
						badge.setText(""+unreadCount);
					}
				}else {
					badge.setVisibility(View.INVISIBLE);
				}
			}
		
	   }
		
	}

	/**
	 * Returns true only if a showing folder popup was dismissed by this call.
	 */
	public boolean dismissFolder() {
		boolean ret=false;
		if(folderPopup!=null&&folderPopup.isShowing()){
			folderPopup.dismiss();
			ret=true;
		}
		return ret;
	}

	public boolean isFolderOpen() {
		return folderPopup!=null&&folderPopup.isShowing();
	}
}
