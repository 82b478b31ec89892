/*
 * Shows one app's records as a spreadsheet-style table, with a fixed header row and a fixed
 * order-number column, in a TableFixHeaders view; the app is chosen by an id from the launching
 * intent. onCreate reads the intent, loads a copy of the app config and builds the column list
 * from it. It then either starts a ConfigSync or calls reloadData, which empties the rows and
 * requests page one through ExcelListTask. Each finished page is merged into the shared modules
 * list, and the inner ExcelTableAdapter draws cells from modules, columns, sortField and
 * sortDescending. Header taps, the search box, the filter screen and results from the edit and
 * detail screens each end in reloadData, removeModule or an in-place row replacement, followed by
 * notifyDataSetChanged.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.ConfigSync;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleListContent;
import com.jalvenix.content.FilterListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.tableFixHeaders.TableFixHeaders;
import com.jalvenix.custom.tableFixHeaders.TableFixHeadersAdapter;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class ExcelTableActivity extends GroupsBaseActivity implements ConfigSync.ConfigSyncListener {
	/**
	 * Width in dp, used in getColumnWidth both as the amount taken off the screen width before
	 * dividing and as the floor for each data column.
	 */
	private static final int MIN_COLUMN_WIDTH = 80;
	
	/**
	 * Cell view types returned by getCellType; getCellTypeCount reports 5 to match these
	 * constants, so adding a type means changing both.
	 */
	private static final int TYPE_FIRST_HEADER = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FIRST_BODY = 2;
	private static final int TYPE_BODY = 3;
	private static final int TYPE_ORDER_NUMBER = 4;
	public static final String ACTION_NOTIFY_EXCEL_TABLE = "action.notify.exceltable";
	private TableFixHeaders tableView;
	private LinearLayout leftButton;
	private TextView titleText;
	private ImageView createButton;
	private LinearLayout rightButton;
	private ImageView filterButton;
	private LinearLayout bottomDivider;
	
	private String appId = "";
	/**
	 * Table rows in display order; a row's index here is the position every body and order-number
	 * cell reads. Page one replaces the list and later pages append to it.
	 */
	private ArrayList<ExcelAppModuleContent> modules = new ArrayList<ExcelAppModuleContent>();
	/**
	 * Copy taken through deepCopy in loadAppConfig; buildColumns calls setCan_edit(false) on items
	 * reached through it.
	 */
	private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	/**
	 * When user_list is non-null, index 0 is a blank placeholder for the submitter/time column;
	 * the adapter adds one to its column index when showCreator is false.
	 */
	private ArrayList<ShenpiCustomItemContent> columns = new ArrayList<ShenpiCustomItemContent>();
	private LoadingView loadingView;
	/**
	 * Last page loaded successfully; onLoadMore asks for pageIndex+1, and only a successful
	 * onResult changes this value.
	 */
	private int pageIndex = 1;
	
	/**
	 * Non-null while a request is in flight. loadPage cancels any earlier task, and sortBy ignores
	 * header taps while this is set.
	 */
	private ExcelListTask listTask = null;
	private ExcelTableAdapter adapter = null;
	
	/**
	 * An empty value means the submitter/time column; otherwise it holds what getSortField
	 * returned for a column key.
	 */
	private String sortField = "";  //排序字段
	private boolean sortDescending = false;  //排序是否是降序
	private ConfigSync configSync = null;  //配置同步对象
	/**
	 * When false, the adapter hides entry 0 of columns, reports one fewer column and shifts every
	 * header and body index up by one.
	 */
	private boolean showCreator = true;
	private TextView titleBarSubtitle;
	private LinearLayout titleBarExtra;
	
	/**
	 * Fixed filter taken from the launching intent and sent with every non-search list request;
	 * nothing in this class changes it afterwards.
	 */
	private String filterField;
	private String filterValue;
	
	private EditText searchEdit;
	private ImageView cleanButton;
	/**
	 * Filter chosen on the filter screen; while it is non-null the filter icon shows its pressed
	 * image. A non-empty search clears it, because search requests carry no filter.
	 */
	private FilterListContent filterValues = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excel_table);
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		filterField = getIntent().getStringExtra("INTENT_EXCEL_FILTER_FIELD");
		filterValue = getIntent().getStringExtra("INTENT_EXCEL_FILTER_VALUE");
		
		// Views must exist before loadAppConfig writes the title and before reloadData uses the
		// adapter.
		initViews();
		
		// When no config exists, loadAppConfig has already called finish, so nothing else is set
		// up.
		if(loadAppConfig() == true) {
			if(appConfig.isShowAddBtn() == true) {
				createButton.setVisibility(View.VISIBLE);
			}
			else{
				createButton.setVisibility(View.GONE);
			}
			if(appConfig.isHideCreator() == true) {
				showCreator = false;
			}
			
			// If the init entry's be_changed equals "0", a ConfigSync runs first and data waits
			// for onConfigRetry. If startSync returns false, data loads at once and configSync is
			// dropped so onActivityResult handles results itself.
			if(appConfig != null && appConfig.getConfig_init() != null &&
					appConfig.getConfig_init().getBe_changed().equals("0")) {
				configSync = new ConfigSync(this, appId, appConfig.getConfig_init().getName(), this);
				if(configSync.startSync() == false) {
					reloadData();
					configSync = null;
				}
			}
			else{
				reloadData();
			}
		}
	}
	
	/*
	 * 调用接口获取某一页列表
	 */
	private void loadPage(final int page) {
		// Cancelling the earlier task stops a stale page from overwriting modules after a reload
		// or a sort change.
		if(listTask != null) {
			listTask.cancel();
			listTask = null;
		}
		listTask = new ExcelListTask(page);
		listTask.setListener(new RequestListener() {			
			@Override
			public void onStart() {
				// Page one shows the full-screen loading view; later pages use the table's own
				// load-more indicator.
				if(page == 1) {
					loadingView.setVisibility(View.VISIBLE);
				}
				else{
					tableView.showLoadMore();
				}
			}
			
			@Override
			public void onResult(BaseContent result) {
				// Cleared before anything else, so sortBy accepts taps again even when the result
				// is an error.
				listTask = null;
				loadingView.setVisibility(View.GONE);
				ExcelAppModuleListContent moduleList = (ExcelAppModuleListContent)result;
				// Only a result accepted by UiUtils.checkResult changes modules or pageIndex;
				// otherwise load-more is turned off.
				if(UiUtils.checkResult(moduleList, ExcelTableActivity.this, false) == true) {
					if(page == 1) {
						modules.clear();
					}
					if(moduleList.getData() != null) {
						// On page one, rows that DataService reports as editable for this app's
						// show id go ahead of the rest, keeping server order within each group.
						// For example, server order A, B, C with only C editable becomes C, A, B.
						// Later pages are appended unsorted.
						if(page == 1) {
							ArrayList<ExcelAppModuleContent> dataList1 = new ArrayList<ExcelAppModuleContent>();
							ArrayList<ExcelAppModuleContent> dataList2 = new ArrayList<ExcelAppModuleContent>();
							for(ExcelAppModuleContent item : moduleList.getData()) {
								if(DataService.getInstance().isEditableExcel(appConfig.getShow_id(), item.getId()) == true) {
									dataList1.add(item);
								}
								else{
									dataList2.add(item);
								}
							}
							modules.addAll(dataList1);
							modules.addAll(dataList2);
							// A toast with the server's total count appears only for the first
							// page of a filtered load.
							if(filterValues != null && moduleList != null && moduleList.getData() != null) {
								UiUtils.showToast("筛选到"+ ((ExcelAppModuleListContent)result).getTotal_count() + "条数据", 10);
							}
						}
						else{
							modules.addAll(moduleList.getData());
						}
					}
					// A full page of 20 rows means more may follow; 19 rows, zero rows or a null
					// list ends load-more. A last page of exactly 20 therefore allows one more
					// request, which returns fewer.
					if(moduleList.getData() != null && moduleList.getData().size() == 20) {
						tableView.enableLoadMore();
					}
					else{
						tableView.disableLoadMore();
					}
					// Set only on success, so a failed request leaves the last good page number in
					// place.
					pageIndex = page;
					adapter.notifyDataSetChanged();
				}
				else{
					tableView.disableLoadMore();
				}
			}
		});
		listTask.execute();
	}
	
	/*
	 * 重新加载数据
	 */
	private void reloadData() {
		// Load-more is off and the table is empty until page one arrives, so load-more cannot fire
		// against rows from the previous query.
		tableView.disableLoadMore();
		modules.clear();
		adapter.notifyDataSetChanged();
		loadPage(1);
	}
	
	/*
	 * 初始化view
	 */
	private void initViews() {
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		tableView = (TableFixHeaders)findViewById(R.id.excel_table);
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		createButton = (ImageView)findViewById(R.id.create_excel_btn);
		bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		bottomDivider.setVisibility(View.GONE);
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setVisibility(View.GONE);
		filterButton = (ImageView)findViewById(R.id.groups_titlebar_right_image2);
		filterButton.setImageResource(R.drawable.com_filter_btn);
		
		createButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openExcelEdit(ExcelTableActivity.this, appId, null, false);
			}
		});
		filterButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Hands the current config and filter to the filter screen; its answer comes back
				// through the onActivityResult branch that reads INTENT_EXCEL_FILTER_VALUES.
				ActivityNavigator.openExcelFilter(currentActivity, appConfig, filterValues);
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);		
		// onRefresh does nothing; only load-more is wired up, and it always asks for the page
		// after the last successful one.
		tableView.setListener(new TableFixHeaders.Listener() {			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				loadPage(pageIndex+1);
			}
		});	
		// The adapter reads modules and columns directly, so every change to them must be followed
		// by notifyDataSetChanged.
		adapter = new ExcelTableAdapter();
		tableView.setAdapter(adapter);
		
		initSearch();
	}
	
	/*
	 * 初始化搜索框
	 */
	private void initSearch() {
		searchEdit = (EditText)findViewById(R.id.search_view_edit);
		// The box starts unfocused with no cursor; the TextWatcher and touch listener below switch
		// between a centered look and a left-aligned editing look.
		searchEdit.clearFocus();
		searchEdit.setCursorVisible(false);
		
		cleanButton = (ImageView)findViewById(R.id.clean_btn);
		cleanButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Clearing the text also drops any chosen filter, so the reload keeps only the
				// intent's fixed filter.
				searchEdit.setText("");
				if(filterValues != null) {
					filterValues = null;
					filterButton.setImageResource(R.drawable.com_filter_btn);
				}
				reloadData();
			}
		});
		
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action reloads, but the listener returns true for every action,
				// so the editor's default handling never runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					UiUtils.hideKeyboard(currentActivity, searchEdit);
					reloadData();
                }
				return true;
			}
		});
		
		TextWatcher searchEditListener = new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text counts as empty: the clear button hides and the
				// text is centered again. ExcelListTask uses the same trimmed test to choose
				// between list and search requests.
				if(s.toString().trim().equals("") == false) {
					cleanButton.setVisibility(View.VISIBLE);
					searchEdit.setCursorVisible(true);
					// Gravity is compared first so setGravity runs only when it really changes.
					if(searchEdit.getGravity() != (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
						searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					}
				}
				else{
					if(searchEdit.getGravity() != Gravity.CENTER) {
						searchEdit.setGravity(Gravity.CENTER);
					}
					searchEdit.setCursorVisible(false);
					cleanButton.setVisibility(View.GONE);
				}
			}
		};
		searchEdit.addTextChangedListener(searchEditListener);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the keyboard, cursor and left alignment
				// are set here rather than by the EditText's own touch handling.
				UiUtils.showKeyboard(currentActivity, searchEdit);
				
				searchEdit.setCursorVisible(true);
				searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				return true;
			}
		});
	}
	
	@Override
	public void onStateChanged(boolean isRunning) {
	}

	/*
	 * 构建要显示在table页面的列
	 * 规则为：第一列为提交人、时间，然后显示app设置中需要显示在表格中的所有item
	 */
	private void buildColumns() {
		// Rebuilt from appConfig on each loadAppConfig call; if user_list is null the list stays
		// empty and getColumnWidth returns 0 for data columns.
		columns.clear();
		if(appConfig.getExcel_app().getUser_list() != null) {
			ShenpiCustomItemContent firstColumn = new ShenpiCustomItemContent();
			// Keeps index 0 for the submitter column; buildTitleHeader and buildFirstBodyView draw
			// that column, and they never read this entry's name.
			firstColumn.setName("");
			columns.add(firstColumn);
			for(ExcelAppModuleContent.ExcelAppApproverItem item : appConfig.getExcel_app().getUser_list()) {
				if(item != null) {
					// An approver column is added only for entries whose excel_user_type is "2"
					// and that pass checkIsShowUserTable; content items must pass
					// checkIsShowItemTable, and each one added is marked not editable.
					if(item.getExcel_user_type().equals("2") && item.checkIsShowUserTable() == true) {  //需要显示审批人
						ShenpiCustomItemContent customItem = item.buildApproverItem(false);
						columns.add(customItem);
					}
					if(item.getExcel_content_list() != null) {
						for(ShenpiCustomItemContent customItem : item.getExcel_content_list()) {
							if(customItem.checkIsShowItemTable() == true) {
								columns.add(customItem);
								customItem.setCan_edit(false);
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * 根据item的key查找对应字段
	 */
	private String getSortField(String key) {
		// Returns "" when there is no config. Any column whose key maps to "" shares the submitter
		// column's sort state and arrow.
		if(appConfig != null && appConfig.getExcel_app() != null) {
			return appConfig.getExcel_app().getSortFiled(key);
		}
		return "";
	}
	
	/*
	 * 根据appId加载app配置信息
	 */
	private boolean loadAppConfig() {
		// With no config the activity finishes, shows a toast and returns false so onCreate stops.
		ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getConfigItem(appId);
		if(item == null) {
			finish();
			UiUtils.showToast("应用不存在", 10);
			return false;
		}
		// Title and columns come from this copy; onConfigRetry calls this method again to pick up
		// the config after syncing.
		appConfig = (ApplicationConfigContent.ApplicationConfigItem)item.deepCopy();
		titleText.setText(appConfig.getName());
		buildColumns(); 
		return true;
	}
	
	/*
	 * 删除某一条数据后将其从页面中移除
	 */
	private void removeModule(String excelId) {
		// Only the first row with a matching id is removed, and the loop breaks before its
		// iterator is used again. An id that matches nothing still triggers a redraw.
		for(ExcelAppModuleContent item : modules) {
			if(item.getId().equals(excelId)) {
				modules.remove(item);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While a ConfigSync exists it gets every activity result, and none of the branches below
		// run.
		if(configSync != null)
			configSync.handleActivityResult(requestCode, resultCode, data);
		else{
			if(requestCode == 83 && resultCode == Activity.RESULT_OK) {  //新建数据
				reloadData();
			}
			else if(resultCode == 62) {  //删除了某一条数据
				removeModule(data.getStringExtra("INTENT_EXCEL_ID"));
			}
			else if(resultCode == 63) {  //编辑了某一条数据
				// The returned record replaces the row with the same id at that row's position, so
				// an edit never reorders the table; a record whose id is not loaded is ignored.
				ExcelAppModuleContent excelItem = (ExcelAppModuleContent)data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
				if(excelItem != null) {
					for(ExcelAppModuleContent item : modules) {
						if(item.getId().equals(excelItem.getId())) {
							modules.set(modules.indexOf(item), excelItem);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			else if(resultCode == 75) {
				// The search box is emptied first, because non-empty search text makes
				// ExcelListTask ignore the filter. A null filter result resets the icon.
				searchEdit.setText("");
				searchEdit.clearFocus();
				filterValues = (FilterListContent) data.getSerializableExtra("INTENT_EXCEL_FILTER_VALUES");
				if(filterValues == null) {
					filterButton.setImageResource(R.drawable.com_filter_btn);
				}
				else{
					filterButton.setImageResource(R.drawable.com_filter_p_btn);
				}
				reloadData();
			}
		}
	}

	@Override
	public void onConfigExit() {
		finish();
	}

	@Override
	public void onConfigRetry() {
		// Reloads the config and columns, then the data, then discards the sync so later activity
		// results reach the normal branches.
		loadAppConfig();
		reloadData();
		configSync.cancel();
		configSync = null;
	}
	
	@Override
	public void onEvent(int eventType, Object data) {
		super.onEvent(eventType, data);
		// Only a redraw is needed here, since cells ask DataService for user names and editability
		// each time they are drawn.
		if(eventType == 21) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the activity's search text, filters and sort fields when the request runs, not when
	 * the task is built. A non-empty trimmed search sends only the app id, text and page, drops
	 * sort and all filters, and also clears filterValues and its icon.
	 */
	public class ExcelListTask extends BaseRequestTask {
		private ExcelAppModuleListContent listContent;
		private FilterListContent filterContent;
		private int pageNo = 1;
		
		@Override
		protected BaseContent request() {
			if(searchEdit == null || searchEdit.getText().toString().trim().equals("")) {
				String filterValueStr = "";
				if(filterValues != null) {
					// The chosen filter is sent as a JSON string serialized with
					// UiUtils.AppJsonFilter; with no filter an empty string is sent.
					filterValueStr = JSON.toJSONString(filterValues, new UiUtils.AppJsonFilter());
				}
				return ApiClient.getExcelList(profile.getId(), profile.getToken(), appId, ""+pageNo, sortField, sortDescending, filterField, filterValue, filterValueStr);
			}
			else{
				if(filterValues != null) {
					filterButton.setImageResource(R.drawable.com_filter_btn);
					filterValues = null;
				}
				return ApiClient.searchExcelList(appId, searchEdit.getText().toString().trim(), "", ""+pageNo);
			}
		}
		
		public ExcelListTask(int page) {
			pageNo = page;
		}
	}
	
	public class ExcelTableAdapter extends TableFixHeadersAdapter {

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public int getColumnCount() {
			// Counts data columns only; the order-number column at -1 is not included. With
			// showCreator false, 5 entries in columns give 4.
			if(showCreator == true) {
				return columns.size();
			}
			else{
				return columns.size()-1;
			}
		}

		@Override
		public View getCellView(int position, int column, View convertView, ViewGroup parent) {
			View convertViewResult = null;
			// getCellType decides which builder draws the cell; a type with no case returns null.
			int viewType = getCellType(position, column);
			switch (viewType) {
				case TYPE_FIRST_HEADER:
					convertViewResult = buildTitleHeader(position, column, convertView, parent);
					break;
				case TYPE_HEADER:
					convertViewResult = buildHeaderView(position, column, convertView, parent);
					break;
				case TYPE_FIRST_BODY:
					convertViewResult = buildFirstBodyView(position, column, convertView, parent);
					break;
				case TYPE_BODY:
					convertViewResult = buildBodyView(position, column, convertView, parent);
					break;
				case TYPE_ORDER_NUMBER:
					convertViewResult = buildOrderNumberView(position, column, convertView, parent);
					break;

				default:
					break;
			}
			return convertViewResult;
		}
		
		/*
		 * 构建左上角标题
		 * 左上角标题始终是'提交人\n提交时间'
		 */
		private View buildTitleHeader(int position, int column, View convertView, ViewGroup parent) {
			View view = convertView;
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
			}
			TextView titleText = (TextView)view.findViewById(R.id.excel_head_title);
			titleText.setText("提交人\n提交时间");
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			ImageView sortImageView = (ImageView)view.findViewById(R.id.excel_sort_arrow);
			// The arrow shows here only while sortField is empty, which is also the starting
			// state. It shows the down arrow when sortDescending is false and the top arrow when
			// it is true.
			if(sortField.equals("")) {
				sortImageView.setVisibility(View.VISIBLE);
				sortImageView.setImageResource(sortDescending?R.drawable.excel_arrow_top:R.drawable.excel_arrow_down);
			}
			else{
				sortImageView.setVisibility(View.GONE);
			}
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Sorting by the empty key selects this column; a second tap reverses the
					// direction.
					sortBy("");
				}
			});
			return view;
		}
		
		/*
		 * 构建序号列的view
		 */
		private View buildOrderNumberView(int position, int column, View convertView, ViewGroup parent) {
			View view = convertView;
			int orderNumber;
			ExcelAppModuleContent item;
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_excel_order_number, parent, false);
			}
			TextView orderNumberText = (TextView)view.findViewById(R.id.excel_order_number);
			RelativeLayout rootLayout = (RelativeLayout)view.findViewById(R.id.order_number_root);
			ImageView yesImageView = (ImageView)view.findViewById(R.id.excel_body_img);
			yesImageView.setVisibility(View.VISIBLE);
			orderNumberText.setVisibility(View.VISIBLE);
			// Row -1 is the fixed top-left corner: no number, no image, and a shadow background.
			if(position == -1) {
				orderNumberText.setText("");
				orderNumberText.setVisibility(View.VISIBLE);
				rootLayout.setBackgroundResource(R.drawable.com_topbar_shadow_btn);
				yesImageView.setVisibility(View.INVISIBLE);
			}
			else{
				// Numbers start at 1, so position 0 shows 1. Editable rows hide the number and
				// show the image instead, but the text is still set so a reused view is right when
				// it switches back.
				orderNumber = position+1;
				// Clearing the background removes the corner's shadow when a recycled corner view
				// is reused for a row, since both use TYPE_ORDER_NUMBER.
				rootLayout.setBackgroundResource(0);
				item = modules.get(position);
				if(DataService.getInstance().isEditableExcel(appConfig.getShow_id(), item.getId()) == true) {
					yesImageView.setVisibility(View.VISIBLE);
					orderNumberText.setVisibility(View.INVISIBLE);
				}
				else{
					yesImageView.setVisibility(View.INVISIBLE);
					orderNumberText.setVisibility(View.VISIBLE);
				}
				orderNumberText.setText(""+orderNumber);
			}
			orderNumberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12f);
			return view;
		}
		
		/*
		 * 点击表头进行排序
		 */
		private void sortBy(String newSortField) {
			// Taps during a load are ignored. Tapping the same field reverses the direction; a new
			// field keeps the current direction, so descending on A and then tapping B sorts B
			// descending.
			if(listTask == null) {
				if(sortField.equals(newSortField) == true) {
					sortDescending = !sortDescending;
				}
				else{
					sortField = newSortField;
				}
				reloadData();
			}
		}
		
		/*
		 * 构建表头的view
		 * 不显示提交人时索引要+1，跳过第一列的提交人
		 */
		private View buildHeaderView(int position, int column, View convertView, ViewGroup parent) {
			// Inflated fresh on every call; convertView is ignored.
			View view = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
			int columnIndex = column;
			if(showCreator == false) {
				columnIndex = column+1;  //第一列为提交人、时间, 所以索引要+1
			}
			final ShenpiCustomItemContent item = columns.get(columnIndex);
			TextView titleText = (TextView)view.findViewById(R.id.excel_head_title);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			titleText.setText(item.getName());
			titleText.setMaxLines(2);
			ImageView sortImageView = (ImageView)view.findViewById(R.id.excel_sort_arrow);
			// The arrow shows on the column whose sort key from getSortField equals sortField.
			if(sortField.equals(getSortField(item.getKey()))) {
				sortImageView.setVisibility(View.VISIBLE);
				sortImageView.setImageResource(sortDescending?R.drawable.excel_arrow_top:R.drawable.excel_arrow_down);
			}
			else{
				sortImageView.setVisibility(View.GONE);
			}
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					sortBy(getSortField(item.getKey()));
				}
			});
			return view;
		}
		
		/*
		 * 构造第一列的cell
		 * 第一列显示提交人和提交时间
		 */
		private View buildFirstBodyView(int position, int column, View convertView, ViewGroup parent) {
			View view = convertView;
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_excel_first_body, parent, false);
			}
			final ExcelAppModuleContent item = modules.get(position);
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openExcelDetail(ExcelTableActivity.this, appId, item.getId());
				}
			});
			TextView contentText = (TextView)view.findViewById(R.id.excel_body_content);
			// A user that DataService no longer finds shows the row's stored nickname with a
			// marker that the user has left. The second line is the creation time formatted by
			// date4j's DateTime with the "MM-DD" pattern, month then day.
			GroupInfoContent.GroupUser groupUser = DataService.getInstance().getGroupUser(item.getUser_id());
			contentText.setText((groupUser == null? item.getNickname() +"(已离职)":groupUser.getNickname())+"\n" + new DateTime(item.getCreated()).format("MM-DD"));
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			return view;
		}
		
		/*
		 * 构造其他数据列cell
		 * 列表字段显示为“N项”，需要填写而未填写的字段显示为“请填写”
		 */
		private View buildBodyView(int position, int column, View convertView, ViewGroup parent) {
			View view = convertView;
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_excel_body, parent, false);
			}
			final ExcelAppModuleContent item = modules.get(position);
			int columnIndex = column;
			if(showCreator == false) {
				columnIndex = column+1;  //第一列为提交人、时间, 所以索引要+1
			}
			ShenpiCustomItemContent currentItem = columns.get(columnIndex);
			boolean[] flag = new boolean[]{false};
			// getValueInExcelData fills flag[0] through the one-element array; the prompt branch
			// below reads it.
			ShenpiCustomItemContent useItem = item.getValueInExcelData(currentItem.getKey(), flag);
			
			ShenpiCustomItemContent subBlock = null;
			if(useItem != null) {
				subBlock = appConfig.getExcel_app().findSubBlockBySubItemId(useItem.getKey());
			}
			
			// Taps on editable rows open the editor and taps on other rows open the detail screen;
			// the prompt branch below sets the editor again.
			if(DataService.getInstance().isEditableExcel(appConfig.getShow_id(), item.getId()) == true) {
				view.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openExcelEdit(ExcelTableActivity.this, appId, item, false);
					}
				});
			}
			else{
				view.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openExcelDetail(ExcelTableActivity.this, appId, item.getId());
					}
				});
			}
			TextView contentText = (TextView)view.findViewById(R.id.excel_body_content);
			// Color and line limit are reset on every bind, because a recycled cell may have been
			// tinted by the prompt branch.
			contentText.setTextColor(0xFF333333);
			contentText.setMaxLines(2);
			String str = "";
			// Text is chosen in order: the item's non-empty show value; else, when the block's
			// value type is "26", type_extra is not "100" and the value has a table, its row count
			// with 项, so 3 rows gives "3项"; else "请填写" when the column is not optional, flag[0] is
			// set and the block needs showing; otherwise blank.
			if(useItem != null && !useItem.getShowValue().equals("")) {
				str = useItem.getShowValue();
			}
			else if(subBlock != null && subBlock.getValue() != null &&
					subBlock.getValue().getType().equals("26") && !subBlock.getValue().getType_extra().equals("100") 
					&& useItem != null && useItem.getValue().getTable() != null) {
				str = useItem.getValue().getTable().size()+"项";
			}
			else if(!currentItem.getIs_option().equals("1") && flag[0] == true && subBlock.isNeedToShowItem() == true){
				str = "请填写";
				contentText.setTextColor(0xFFFFCE66);
				view.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openExcelEdit(ExcelTableActivity.this, appId, item, false);
					}
				});
			}
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			contentText.setText(str);
			return view;
		}
		
		@Override
		public int getColumnWidth(int column) {
			switch (column) {
				case -1:
					return UiUtils.dp(30f);
	
				default:
					int width = UiUtils.getScreenWidth(ExcelTableActivity.this, 0);
					if(columns.size() == 0) {
						return 0;
					}
					else{
						width = (width-UiUtils.dp(MIN_COLUMN_WIDTH))/columns.size();
						if(width < UiUtils.dp(MIN_COLUMN_WIDTH)) {
							width = UiUtils.dp(MIN_COLUMN_WIDTH);
						}
						return width;
					}
			}
		}

		@Override
		public int getRowHeight(int row) {
			// The header row is 40dp high and every body row 45dp.
			if(row == -1) {
				return UiUtils.dp(40f);
			}
			else {
				return UiUtils.dp(45f);
			}
		}

		@Override
		public int getCellType(int row, int column) {
			// Row -1 is the header row and column -1 the order-number column. With showCreator,
			// column 0 gets the submitter header and body types. Without it, every data column is
			// TYPE_BODY, and the corner and order cells both use TYPE_ORDER_NUMBER.
			if(showCreator == true) {  //显示提交人
				if(row == -1 && column == -1)
					return TYPE_ORDER_NUMBER;
				else if(row == -1 && column == 0) {
					return TYPE_FIRST_HEADER;
				}
				else if(row == -1) 
					return TYPE_HEADER;
				else if(column == -1)
					return TYPE_ORDER_NUMBER;
				else if(column == 0)
					return TYPE_FIRST_BODY;
				else
					return TYPE_BODY;
			}
			else{
				if(row == -1 && column == -1)
					return TYPE_ORDER_NUMBER;
				else if(row == -1)
					return TYPE_HEADER;
				else if(column == -1) {
					return TYPE_ORDER_NUMBER;
				}
				else
					return TYPE_BODY;
			}
		}

		@Override
		public int getCellTypeCount() {
			// Must equal the number of TYPE_ constants so the table keeps separate recycled views
			// for each type.
			return 5;
		}

	}
	
}
