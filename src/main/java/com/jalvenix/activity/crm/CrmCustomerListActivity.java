/*
 * Shows a CRM screen with a column of tags on the left and a list of customers or companies on the
 * right. loadData(false) rebuilds tagNames from CrmConfigCache and starts a CustomerLoadTask,
 * which copies, sorts and groups DataService data off the main thread. Its onPostExecute swaps the
 * results into the activity's lists and calls refreshList, which fills displayItems for currentTag
 * and tagType. Tag clicks, the all/mine toggle and search typing then rebuild displayItems from
 * the lists already loaded. The A–Z side bar scrolls to a matching row, and dialogs start customer
 * creation or an export to phone contacts through ExportTask.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.DataLoader;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.PhoneContactHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent.CustomerCompartor;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.task.CrmConfigCache;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CrmCustomerListActivity extends GroupsBaseActivity {
	
	/**
	 * These labels are also the keys for tags: currentTag is matched against them with equals, and
	 * status tags from CrmConfigCache are matched against each customer's getStatus_str, so
	 * renaming a label changes which rows a tag shows.
	 */
	public static final String TAB_SEARCH = "搜索";
	public static final String TAB_ALL = "全部";
	public static final String TAB_BY_COMPANY = "按公司";
	public static final String TAB_RECENT_CONTACT = "最近联系";
	public static final String TAB_RECENT_BIRTHDAY = "最近生日";
	public static final String TAB_RECENT_PROGRESS = "最近推进";
	public static final String TAB_NO_OWNER = "无负责人";
	public static final String TAB_CUSTOMER_STATUS = "客户状态";
	
	/**
	 * MSG_* are the 'what' codes for handler; MODE_* are the only values listMode takes, and they
	 * are compared only with each other.
	 */
	private static final int MSG_HIDE_HINT = 0;
	private static final int MSG_SHOW_HINT = 1;
	private static final int MODE_LIST = 2;
	private static final int MODE_SEARCH = 3;
	
	private LoadingView loadingView;
	private ListView tagListView;
	private ListView contactListView;
	private LinearLayout tagTypeRoot;
	private Button allTypeButton;
	private Button mineTypeButton;
	private RelativeLayout searchRoot;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private AzSideBar sideBar;
	private RelativeLayout headRoot;
	private TextView selectedLetterView;
	private DataLoader contactSyncHelper;
	private EmptyListHintView emptyHint;
	private LinearLayout exportButton;
	
	private final ArrayList<String> tagNames = new ArrayList<String>();
	/**
	 * Replaced in onCreate by the intent extra; every filter and row renderer below branches on
	 * this string.
	 */
	private String currentTag = TAB_ALL;
	/**
	 * Only 0 and 1 are ever assigned, and updateTagButtons styles only those two values.
	 */
	private int tagType = 0; // 全部客户 我负责的客户
	/**
	 * Starts as MODE_LIST, so switchMode(MODE_LIST) does nothing until switchTag(TAB_SEARCH) has
	 * entered search mode.
	 */
	private int listMode = MODE_LIST;
	
	/**
	 * isCustomTag looks names up here to decide side-bar visibility; the status tags loaded in
	 * loadData go into tagNames.
	 */
	private ArrayList<String> customTags = new ArrayList<String>();
	/**
	 * Main-thread copy of the last CustomerLoadTask result, already sorted by CustomerCompartor
	 * for the tag that was current at load time.
	 */
	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
	/**
	 * Holds both CustomerItemContent and CrmCompanyItemContent entries, so ContactAdapter and
	 * scrollToLetter branch on instanceof. refreshList or filterBySearch clear and refill it on
	 * the main thread.
	 */
	private ArrayList<Object> displayItems = new ArrayList<Object>();
	/**
	 * Sorted companies whose respons_customer was filled by the load task; the "by company" tag
	 * and search read this list.
	 */
	private ArrayList<CrmCompanyItemContent> companies = new ArrayList<CrmCompanyItemContent>();
	
	private TagAdapter tagAdapter = null;
	private ContactAdapter contactAdapter = null;
	/**
	 * The load in flight, if any; loadData(false) cancels it before starting a new one, and
	 * onPostExecute clears it.
	 */
	private CustomerLoadTask loadTask;
	/**
	 * MSG_SHOW_HINT removes any pending hide before scheduling a new one, so the letter stays up
	 * for a full second after the last touch. For example, letters at 0 ms and 600 ms hide at 1600
	 * ms, not at 1000 ms.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_HIDE_HINT) {
				selectedLetterView.setVisibility(View.INVISIBLE);
			} 
			else if (msg.what == MSG_SHOW_HINT) {
				handler.removeMessages(MSG_HIDE_HINT);
				String letter = (String) msg.obj;
				selectedLetterView.setText(letter);
				selectedLetterView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 1000);
			}
		}
		
	};
	/**
	 * Company id to that company's customers, rebuilt in CustomerLoadTask.doInBackground and read
	 * by buildOwnerNames. Only ids in the current load get fresh lists, so keys from earlier loads
	 * keep their old lists.
	 */
	private HashMap<String, ArrayList<CustomerItemContent>> customersByCompany = new HashMap<String, ArrayList<CustomerItemContent>>();
	private String lastKeyword = "";

	/**
	 * Created anew each time showExportDialog runs and then read by ExportTask on its background
	 * thread.
	 */
	private PhoneContactHelper exportHelper;
	
	/**
	 * On the search tab this re-applies the current keyword to the lists already loaded, then asks
	 * DataService for fresh customers if the last sync was long enough ago.
	 */
	@Override
	public void onRefresh(boolean isLoadMore) {
		if (TAB_SEARCH.equals(currentTag)) {
			filterBySearch(searchEdit.getText().toString().trim());
		}
		syncIfStale();
	}

	/**
	 * Static, so the throttle is shared by every instance in the process and survives the activity
	 * being recreated; its start value of 0 makes the first call sync.
	 */
	private static Long lastSyncTime = 0L;

	private void syncIfStale() {
		// 5 * 60 * 1000 = 300000 ms; a call 200000 ms after the last sync does nothing.
		if (System.currentTimeMillis() - lastSyncTime > 5 * 60 * 1000) {
			lastSyncTime = System.currentTimeMillis();
			DataService.getInstance().refreshCustomers();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_list);
		
		// A missing or empty extra falls back to TAB_ALL.
		currentTag = getIntent().getStringExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY");
		if (currentTag == null || currentTag.equals("")) {
			currentTag = TAB_ALL;
		}
		// initViews must run first because updateTagButtons, applyTagVisibility and the load
		// callbacks all touch views and adapters it creates.
		initViews();
		updateTagButtons();
		applyTagVisibility(currentTag);
		loadData(false);
	}
	
	private void initViews() {
		loadingView = (LoadingView)findViewById(R.id.loading_view);
		
		// 客户分类区
		tagListView = (ListView)findViewById(R.id.tag_list);
		tagAdapter = new TagAdapter();
		tagListView.setAdapter(tagAdapter);
		
		// 列表区
		contactListView = (ListView)findViewById(R.id.contact_list);
		contactAdapter = new ContactAdapter();
		contactListView.setAdapter(contactAdapter);
		
		// 分类选择区
		tagTypeRoot = (LinearLayout)findViewById(R.id.tag_type_btn_root);
		allTypeButton = (Button)findViewById(R.id.tag_type_all_btn);
		// Acts only when the choice changes; loadData(true) re-filters the loaded lists and
		// scrolls to the top without reloading.
		allTypeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tagType != 0) {
					tagType = 0;
					updateTagButtons();
					loadData(true);
				}
			}
		});
		
		mineTypeButton = (Button)findViewById(R.id.tag_type_mine_btn);
		mineTypeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tagType != 1) {
					tagType = 1;
					updateTagButtons();
					loadData(true);
				}
			}
		});
		
		// 搜索区
		searchRoot = (RelativeLayout)findViewById(R.id.contact_search_root);
		searchEdit = (EditText)findViewById(R.id.contact_search_edit);
		// Each edit posts its own filter run 10 ms later with the keyword captured at that moment.
		// Earlier runs are not cancelled; they run in order, so the last keystroke's filter
		// decides the list.
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				final String keyword = s.toString().trim();
				searchEdit.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						filterBySearch(keyword);
					}
				}, 10);
			}
		});
		// 清除搜索键
		searchClearButton = (LinearLayout)findViewById(R.id.contact_search_clear_btn);
		// setText("") also fires the watcher's delayed filter; the direct call updates the list at
		// once.
		searchClearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterBySearch("");
			}
		});
		
		exportButton = (LinearLayout) findViewById(R.id.groups_titlebar_export_btn);
		exportButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showExportDialog();
			}
		});
		LinearLayout titleBack = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titleBackText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleBackText.setText("客户");
		
		LinearLayout titleMenu = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleMenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The add dialog opens only when UiUtils.canOperate allows it.
				if (UiUtils.canOperate(CrmCustomerListActivity.this, "")) {
					showAddDialog();
				}
			}
		});
		
		TextView titleMenuText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleMenuText.setText("新建");
		
		// 首字母选择区
		sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String letter) {
				scrollToLetter(letter);
			}
		});
		

		headRoot = (RelativeLayout) findViewById(R.id.contact_head_root);
		// 首字母提示
		selectedLetterView = (TextView)findViewById(R.id.contact_sidebar_select);
		// 列表空提示
		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);
		
		// A DataLoader is started only when DataService reports no loaded data for the current
		// user.
		if (!DataService.getInstance().isDataLoaded(currentUser.getId())) {
			contactSyncHelper = new DataLoader(this);
			contactSyncHelper.load();
		}
	}
	
	/**
	 * The click handler works on the chosen label's text, not its position, so the items can be
	 * reordered as long as the compared strings stay the same. "取消" matches no branch and only
	 * dismisses the dialog.
	 */
	private void showAddDialog() {
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();	
		items.add("手机通讯录导入客户");
		items.add("手动输入客户");
		items.add("新建公司");
		items.add("取消");
		
		final CharSequence [] choices = items.toArray(new CharSequence[items.size()]);
		Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(choices, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence text = choices[which];
				if (text.equals("手机通讯录导入客户")) { // 从通讯录选
					ActivityNavigator.openImportFromContacts(CrmCustomerListActivity.this, 0);
				} else {
					if (text.equals("手动输入客户")) { // 从输入框输入姓名添加
						ActivityNavigator.openAddCustomerByInput(CrmCustomerListActivity.this, "");
					} else if (text.equals("名片扫描")) {
					} else if (text.equals("新建公司")) {
						// The cast selects the openCompanyEdit overload that takes a
						// CrmCompanyDetailContent, passing null as the detail.
						ActivityNavigator.openCompanyEdit((Activity)CrmCustomerListActivity.this, (CrmCompanyDetailContent) null);
					}
				}
			}});

		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The labels are turned into the scope strings that ExportTask.doInBackground compares, so
	 * both sides must change together.
	 */
	public void showExportDialog() {
		exportHelper = new PhoneContactHelper(context);
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();	
		items.add("将我负责客户导出到手机通讯录");
		items.add("将全部客户导出到手机通讯录");
		
		final CharSequence [] choices = items.toArray(new CharSequence[items.size()]);
		Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(choices, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence text = choices[which];
				if (text.equals("将全部客户导出到手机通讯录")) {
					new ExportTask("导出全部").execute();
				} else if (text.equals("将我负责客户导出到手机通讯录")) {
					new ExportTask("导出我负责").execute();
				}
			}});

		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds a new customer from the scan results by field label, then opens the add-customer
	 * screen with it prefilled. Each company or title field appends its text plus a space to the
	 * existing value, so several such fields end up joined.
	 */
	private void handleCardImage(String imagePath) {
		BusinessCardScanner scanner = new BusinessCardScanner(this);
		scanner.scan(imagePath, new BusinessCardScanner.ScanListener() {
			
			@Override
			public void onSuccess(String filePath, List<com.card.recognize.CardResult.CardField> results) {
				// The lists are set before the loop so the phone and email adds below have a list
				// to write into.
				CustomerItemContent customer = new CustomerItemContent();
				customer.setEmails(new ArrayList<String>());
				customer.setPhones(new ArrayList<String>());
				customer.setFiles(new ArrayList<FileItemContent>());
				for (com.b.a.a_2.b_2 item : results) {
					if (item.b().equals("姓名")) {
						customer.setName(item.c());
					} else if (item.b().equals("手机") || item.b().equals("电话")) {
						customer.getPhones().add(item.c());
					} else if (item.b().equals("邮件")) {
						customer.getEmails().add(item.c());
					} else if (item.b().equals("公司")) {
						customer.setCompany_name(customer.getCompany_name() + item.c() + " ");
					} else if (item.b().equals("职称")) {
						customer.setPosition(customer.getPosition() + item.c() + " ");
					}
				}
				
				// The scanned image path is attached as a file of the new customer before the add
				// screen opens.
				FileItemContent file = new FileItemContent();
				file.setFile_path(filePath);
				file.setType("1");
				customer.getFiles().add(file);
				customer.setSource_type("2");
				customer.setIs_top_leaders_visible("on");

				ActivityNavigator.openAddCustomer(CrmCustomerListActivity.this, customer);
			}
			
			@Override
			public void onFailure() {
				// Scan failure only shows a toast; no customer screen is opened.
				UiUtils.showToast("名片识别失败", 10);
			}
		});
	}
	
	public void onEmptyAction() {
		
	}
	
	/**
	 * Selecting the current tag again does nothing. The search tag enters search mode, which
	 * clears the box and lists everything. Any other tag leaves search mode, re-filters and
	 * scrolls to the top.
	 */
	public void switchTag(String newTag) {
		if (!newTag.equals(currentTag)) {
			currentTag = newTag;
			if (currentTag.equals(TAB_SEARCH)) {
				// The search path never reaches refreshList, which is where tagAdapter is
				// otherwise notified, so the highlight must be refreshed here.
				tagAdapter.notifyDataSetChanged();
				switchMode(MODE_SEARCH);
				sideBar.setVisibility(View.INVISIBLE);
			} else {
				if (currentTag.equals(TAB_NO_OWNER)) {
					headRoot.setVisibility(View.GONE);
				} else {
					headRoot.setVisibility(View.VISIBLE);
				}
				switchMode(MODE_LIST);
				loadData(true);
				
				// The side bar is shown for all, by company, no owner and custom tags, and hidden
				// for the recent tabs and for status tags not in customTags.
				if (currentTag.equals(TAB_ALL) 
						|| currentTag.equals(TAB_BY_COMPANY) 
						|| currentTag.equals(TAB_NO_OWNER) 
						|| isCustomTag(currentTag)) {
					sideBar.setVisibility(View.VISIBLE);
				} else {
					sideBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Applies the same header and side-bar rules as switchTag, for startup, without changing the
	 * mode or loading data.
	 */
	private void applyTagVisibility(String tag) {
		if (tag.equals(TAB_SEARCH)) {
			sideBar.setVisibility(View.INVISIBLE);
		} else {
			if (tag.equals(TAB_NO_OWNER)) {
				headRoot.setVisibility(View.GONE);
			} else {
				headRoot.setVisibility(View.VISIBLE);
			}
			if (tag.equals(TAB_ALL) || tag.equals(TAB_BY_COMPANY) || tag.equals(TAB_NO_OWNER) 
					|| isCustomTag(tag)) {
				sideBar.setVisibility(View.VISIBLE);
			} else {
				sideBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private boolean isCustomTag(String tag) {
		for (String str : customTags) {
			if (str.equals(tag)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Scans displayItems from the start and selects the first row, customer or company, whose
	 * getFirst_char equals the letter exactly, then posts the hint. When nothing matches, both the
	 * list and the hint stay as they are.
	 */
	public void scrollToLetter(String letter) {
		for (int i = 0; i < displayItems.size(); i++) {
			Object object = displayItems.get(i);
			String firstChar = "";
			if (object instanceof CustomerItemContent) {
				CustomerItemContent customerItem = (CustomerItemContent)object;
				firstChar = customerItem.getFirst_char();
			} else if (object instanceof CrmCompanyItemContent) {
				CrmCompanyItemContent companyItem = (CrmCompanyItemContent)object;
				firstChar = companyItem.getFirst_char();
			}
			
			if (firstChar.equals(letter)) {
				contactListView.setSelection(i);
				android.os.Message msg = handler.obtainMessage();
				msg.what = MSG_SHOW_HINT;
				msg.obj = letter;
				handler.sendMessage(msg);
				return;
			}
		}
	}
	
	/**
	 * false does a full reload: it refreshes tagNames and rebuilds all data in a CustomerLoadTask,
	 * whose result is not scrolled to the top. true only re-filters the lists already loaded,
	 * through refreshList(true).
	 */
	private void loadData(boolean refresh) {
		if (!refresh) {
			CrmConfigCache.load(CrmConfigCache.CUSTOMER_STATUS_TYPE, new CrmConfigCache.Callback() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(boolean success, Object data) {
					if (success) {
						// The fixed tabs always come first, then the status names from the cache.
						// TAB_CUSTOMER_STATUS acts as a header row that TagAdapter draws as not
						// clickable. When the callback reports failure, tagNames keeps its
						// previous content, which is empty on the first load.
						tagNames.clear();
						tagNames.add(TAB_SEARCH);
						tagNames.add(TAB_ALL);
						tagNames.add(TAB_BY_COMPANY);
						tagNames.add(TAB_RECENT_CONTACT);
						tagNames.add(TAB_RECENT_BIRTHDAY);
						tagNames.add(TAB_RECENT_PROGRESS);
						tagNames.add(TAB_NO_OWNER);
						tagNames.add(TAB_CUSTOMER_STATUS);
						for (String tag : (ArrayList<String>)data) {
							tagNames.add(tag);
						}
						tagAdapter.notifyDataSetChanged();
					}
				}
			});
			
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load
			// never overwrites the lists of a newer one.
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			loadTask = new CustomerLoadTask(refresh);
			loadTask.execute();
		} else {
			refreshList(refresh);
		}
	}
	
	private void refreshList(boolean toTop) {
		displayItems.clear();
		
		// With "mine", a company is kept only when respons_customer is non-empty. buildOwnerNames
		// fills that field only with customers the current user manages, so "mine" means companies
		// that have at least one such customer.
		if (currentTag.equals(TAB_BY_COMPANY)) {
			if (tagType == 0) {
				displayItems.addAll(companies);
			} else {
				for (int n = 0; n < companies.size(); n++) {
					CrmCompanyItemContent item = companies.get(n);
					if (!item.respons_customer.equals("")) {
						displayItems.add(item);
					}
				}
			}
		} else {
			ArrayList<CustomerItemContent> allItems = getCustomersForTag();
			// The no-owner tag ignores tagType and lists every matching customer.
			if (currentTag.equals(TAB_NO_OWNER)) {
				displayItems.addAll(allItems);
			} else {
				if (tagType == 0) {
					displayItems.addAll(allItems);
				} else {
					for (CustomerItemContent item : allItems) {
						if (item.isCustomerManager(currentUser.getId())) {
							displayItems.add(item);
						}
					}
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
		tagAdapter.notifyDataSetChanged();
		
		// Scrolls to the first row only when asked; loadData(false) passes false, so a reload
		// keeps the scroll position.
		if (toTop) {
			contactListView.setSelection(0);
		}
		
		if (displayItems.isEmpty()) {
			emptyHint.showHint();
		} else {
			emptyHint.hideHint();
		}
	}
	
	/**
	 * Picks customers for non-company tags, in load order. The all and recent tabs take every
	 * customer. The no-owner tab takes customers whose owner list is null or empty. Any other tag
	 * takes customers whose getStatus_str() equals the tag exactly: a tag named X matches status X
	 * only.
	 */
	private ArrayList<CustomerItemContent> getCustomersForTag() {
		ArrayList<CustomerItemContent> result = new ArrayList<CustomerItemContent>();
		if (currentTag.equals(TAB_ALL) 
				|| currentTag.equals(TAB_RECENT_CONTACT)
				|| currentTag.equals(TAB_RECENT_BIRTHDAY)
				|| currentTag.equals(TAB_RECENT_PROGRESS)) {
			result.addAll(customers);
		} else {
			for (int n = 0; n < customers.size(); n++) {
				if (currentTag.equals(TAB_NO_OWNER)) {
					if (customers.get(n).getOwner_uids() == null || customers.get(n).getOwner_uids().isEmpty()) {
						result.add(customers.get(n));
					}
				} else if (customers.get(n).getStatus_str().equals(currentTag)) {
					result.add(customers.get(n));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing when the mode is unchanged. List mode restores the all/mine toggle and sets the
	 * header by tag; search mode shows the search box with an empty keyword, so every customer and
	 * company is listed.
	 */
	private void switchMode(int mode) {
		if (mode != listMode) {
			listMode = mode;
			if (listMode == MODE_LIST) {
				tagTypeRoot.setVisibility(View.VISIBLE);
				searchRoot.setVisibility(View.INVISIBLE);
				
				if (currentTag.equals(TAB_NO_OWNER)) {
					headRoot.setVisibility(View.GONE);
				} else {
					headRoot.setVisibility(View.VISIBLE);
				}
			} else {
				headRoot.setVisibility(View.VISIBLE);
				tagTypeRoot.setVisibility(View.INVISIBLE);
				searchRoot.setVisibility(View.VISIBLE);
				// setText("") also triggers the watcher's delayed filter; filterBySearch("") fills
				// the list right away.
				searchEdit.setText("");
				filterBySearch("");
			}
		}
	}
	
	/**
	 * Styles the two toggle buttons as a segmented control, with the pressed background and white
	 * text on the selected side.
	 */
	private void updateTagButtons() {
		if (tagType == 0) {
			allTypeButton.setBackgroundResource(R.drawable.bt_left_press);
			allTypeButton.setTextColor(0xffffffff);
			mineTypeButton.setBackgroundResource(R.drawable.bt_right_nol);
			mineTypeButton.setTextColor(0xff3b3c3e);
		} else if (tagType == 1) {
			allTypeButton.setBackgroundResource(R.drawable.bt_left_nol);
			allTypeButton.setTextColor(0xff3b3c3e);
			mineTypeButton.setBackgroundResource(R.drawable.bt_right_press);
			mineTypeButton.setTextColor(0xffffffff);
		}
	}
	
	/**
	 * Ignores currentTag and tagType. An empty keyword lists every customer, then every company.
	 * Otherwise it does a case-insensitive substring match on customer name or shown company name,
	 * then on phones and emails, and then on company title or alias. Customers always come before
	 * companies; for example "138" matches a phone "13800001111".
	 */
	private void filterBySearch(final String keyword) {
		displayItems.clear();
		if (keyword.equals("")) {
			displayItems.addAll(customers);
			displayItems.addAll(companies);
		} else {
			for (CustomerItemContent item : customers) {
				if (item.getName().toLowerCase().contains(keyword.toLowerCase()) || item.getShowCompanyname().toLowerCase().contains(keyword.toLowerCase())) {
					displayItems.add(item);
				} else {
					ArrayList<String> infoes = new ArrayList<String>();
					if (item.getPhones() != null) {
						infoes.addAll(item.getPhones());
					}
					if (item.getEmails() != null) {
						infoes.addAll(item.getEmails());
					}
					for (String info : infoes) {
						if (info.toLowerCase().contains(keyword.toLowerCase())) {
							displayItems.add(item);
							break;
						}
					}
				}
			}
			
			for (CrmCompanyItemContent item : companies) {
				if (item.getTitle().toLowerCase().contains(keyword.toLowerCase()) || item.getAlias().toLowerCase().contains(keyword.toLowerCase())) {
					displayItems.add(item);
				}
			}
		}
		
		if (displayItems.isEmpty()) {
			emptyHint.showHint();
		} else {
			emptyHint.hideHint();
		}
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs inside CustomerLoadTask.doInBackground. It comma-joins the names of the company's
	 * customers that the current user manages, and returns "" when there are none or the id has no
	 * entry. Example: "Li,Wang," has its last comma cut to give "Li,Wang".
	 */
	private String buildOwnerNames(String companyId) {
		StringBuilder personsInCompany = new StringBuilder();
		ArrayList<CustomerItemContent> cusPeronInCompany = customersByCompany.get(companyId);
		if (cusPeronInCompany != null) {
			for (CustomerItemContent item : cusPeronInCompany) {
				if (item != null) {
					if (item.getCustomer_com_id().equals(companyId)) {
						if (item.isCustomerManager(currentUser.getId())) {
							personsInCompany.append(item.getName()).append(",");
						}
					}
				}
			}
		}
		
		if (personsInCompany.length() > 0) {
			personsInCompany.replace(personsInCompany.length()-1, personsInCompany.length(), "");
		}
		
		return personsInCompany.toString();
	}
	
	/**
	 * One row per entry in tagNames; the row equal to currentTag is highlighted, and clicking any
	 * other row calls switchTag.
	 */
	public class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tagNames.size();
		}

		@Override
		public Object getItem(int position) {
			return tagNames.get(position);
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_tag, null);
				viewHolder = new TagViewHolder();
				viewHolder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.tag_root);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.tag_name);
				viewHolder.leftImage = (ImageView)convertView.findViewById(R.id.tag_select_img_left);
				viewHolder.rightImage = (ImageView)convertView.findViewById(R.id.tag_select_img_right);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (TagViewHolder)convertView.getTag();
			}
			
			final String tag = (String)getItem(position);
			viewHolder.nameView.setText(tag);
			if (tag.equals(TAB_CUSTOMER_STATUS)) {
				// Recycled rows may carry a listener from a normal tag, so it is cleared for the
				// header row.
				viewHolder.rootLayout.setOnClickListener(null);
				viewHolder.leftImage.setVisibility(View.INVISIBLE);
				viewHolder.rightImage.setVisibility(View.INVISIBLE);
				viewHolder.nameView.setTextColor(0xff6a6e71);
				viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			} else {
				viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				if (currentTag.equals(tag)) {
					viewHolder.rootLayout.setBackgroundColor(0xffffffff);
					viewHolder.leftImage.setVisibility(View.VISIBLE);
					viewHolder.rightImage.setVisibility(View.INVISIBLE);
					viewHolder.nameView.setTextColor(0xff3fa9f5);
					viewHolder.rootLayout.setBackgroundColor(0xffffffff);
				} else {
					viewHolder.rootLayout.setBackgroundColor(0xfff4f4f4);
					viewHolder.nameView.setTextColor(0xff3b3c3e);
					viewHolder.leftImage.setVisibility(View.INVISIBLE);
					viewHolder.rightImage.setVisibility(View.VISIBLE);
				}
				// The listener is set again on each bind because a recycled row may now show a
				// different tag.
				viewHolder.rootLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switchTag(tag);
					}
				});
			}
			
			return convertView;
		}
		
		public class TagViewHolder {
			RelativeLayout rootLayout;
			TextView nameView;
			ImageView leftImage;
			ImageView rightImage;
		}
		
	}
	
	/**
	 * Draws customers and companies with the same row layout, choosing fields by the item's
	 * runtime type.
	 */
	public class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return displayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return displayItems.get(position);
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_item, null);
				viewHolder = new ContactViewHolder();
				viewHolder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.customer_root);
				viewHolder.avatarView = (CircleAvatar)convertView.findViewById(R.id.avatar);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
				viewHolder.infoView = (TextView)convertView.findViewById(R.id.info);
				viewHolder.stateView = (TextView)convertView.findViewById(R.id.state);
				viewHolder.birthdayIcon = (ImageView)convertView.findViewById(R.id.pic_birthday);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ContactViewHolder)convertView.getTag();
			}
			
			Object object = getItem(position);
			if (object instanceof CustomerItemContent) {
				final CustomerItemContent customer = (CustomerItemContent)object;
				viewHolder.nameView.setText(customer.getName());
				viewHolder.birthdayIcon.setVisibility(View.GONE);

				// On the birthday tab, fewer than 7 days left shows the icon and relative text: 0
				// gives "今天", 1 gives "明天", and 3 gives "3天后". Larger values show the formatted
				// birthday. An empty birthday clears the text, and INVISIBLE keeps the icon's
				// space.
				if (currentTag.equals(TAB_RECENT_BIRTHDAY)) {
					if (!customer.getBirthday().equals("")) {
						int dayNum = UiUtils.getDaysToBirthday(customer.getBirthday());
						if (dayNum < 7) {
							viewHolder.birthdayIcon.setVisibility(View.VISIBLE);
							if (dayNum == 0) {
								viewHolder.infoView.setText("今天");
							} else if (dayNum == 1) {
								viewHolder.infoView.setText("明天");
							} else {
								viewHolder.infoView.setText(dayNum + "天后");
							}
						} else {
							viewHolder.birthdayIcon.setVisibility(View.GONE);
							viewHolder.infoView.setText(UiUtils.formatBirthday(customer.getBirthday()));
						}
					} else {
						viewHolder.infoView.setText("");
						viewHolder.birthdayIcon.setVisibility(View.INVISIBLE);
					}
				} else if (currentTag.equals(TAB_RECENT_PROGRESS)) {
					// An empty time clears the text so a recycled row does not keep an earlier
					// value.
					if (customer.getStatus_change_time().equals("")) {
						viewHolder.infoView.setText("");
					} else if (customer.getStatus_change_time() != null) {
						viewHolder.infoView.setText(UiUtils.formatTime(customer.getStatus_change_time()));
					}
				} else if (currentTag.equals(TAB_RECENT_CONTACT)) {
					if (customer.getLatest_wr_time().equals("")) {
						viewHolder.infoView.setText("");
					} else if (customer.getLatest_wr_time() != null) {
						viewHolder.infoView.setText(UiUtils.formatTime(customer.getLatest_wr_time()));
					}
				} else {
					// Tags without special info text show the customer's company name.
					viewHolder.infoView.setText(customer.getShowCompanyname());
				}
				
				viewHolder.rootLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openCustomerDetail(CrmCustomerListActivity.this, customer.getId());
					}
				});
				
				// The status label is hidden only when the status is null.
				final String status_str = customer.getStatus_str();
				if (status_str == null) {
					viewHolder.stateView.setVisibility(View.GONE);
				} else {
					viewHolder.stateView.setVisibility(View.VISIBLE);
					viewHolder.stateView.setText(status_str);
				}
				
				return convertView;
			} else if (object instanceof CrmCompanyItemContent) {
				final CrmCompanyItemContent company = (CrmCompanyItemContent)object;
				viewHolder.nameView.setText(company.getTitle());
				viewHolder.birthdayIcon.setVisibility(View.GONE);
				viewHolder.stateView.setVisibility(View.GONE);
				// Shows the owner names computed by buildOwnerNames during the last load.
				viewHolder.infoView.setText(company.respons_customer);
				
				viewHolder.rootLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openCompanyDetail(CrmCustomerListActivity.this, company.getId());
					}
				});
			}
			
			return convertView;
		}
		
		public class ContactViewHolder {
			RelativeLayout rootLayout;
			CircleAvatar avatarView;
			TextView nameView;
			TextView infoView;
			TextView stateView;
			ImageView birthdayIcon;
		}
		
	}
	
	/**
	 * Runs the export off the main thread between a progress dialog and a result toast.
	 * doInBackground returns a Boolean that onPostExecute casts.
	 */
	private class ExportTask extends AsyncTask {
		
		private String exportScope;

		public ExportTask(String e) {
			exportScope = e;
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean written = true;
			if (exportScope.equals("导出全部")) { // 导出全部
				List<PhoneContactHelper.PhoneContact> localContacts = exportHelper.getPhoneContacts();
				ArrayList<CustomerItemContent> allCustomers = DataService.getInstance().getCustomers();
				// When getPhoneContacts returns null, each customer is added on its own. &= still
				// runs every add, but a single false makes the result false: true, false, true
				// gives false. Otherwise mergeContacts' single result is used.
				if (localContacts == null) {
					for (int i = 0; i < allCustomers.size(); ++i) {
						written &= exportHelper.addContact(allCustomers.get(i));
					}
				} else {
					written = exportHelper.mergeContacts(localContacts, allCustomers);
				}
			} else { // 导出我负责的
				ArrayList<CustomerItemContent> allCustomers = DataService.getInstance().getCustomers();
				ArrayList<CustomerItemContent> mineCustomers = new ArrayList<CustomerItemContent>();
				// "Mine" uses the same isCustomerManager test as the list filter.
				for (CustomerItemContent customer : allCustomers) {
					if (customer.isCustomerManager(currentUser.getId())) {
						mineCustomers.add(customer);
					}
				}
				List<PhoneContactHelper.PhoneContact> localContacts = exportHelper.getPhoneContacts();
				if (localContacts == null) {
					for (int i = 0; i < mineCustomers.size(); ++i) {
						written &= exportHelper.addContact(mineCustomers.get(i));
					}
				} else {
					written = exportHelper.mergeContacts(localContacts, mineCustomers);
				}
			}
			
			return written;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			UiUtils.showToast((Boolean) result ? "导出成功" : "导出失败", 10);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Builds sorted, grouped copies of the DataService data in the background; the activity's
	 * lists change only in onPostExecute on the main thread.
	 */
	private class CustomerLoadTask extends AsyncTask {
		
		private boolean refreshSelection;
		// Built in the background and copied into the activity's lists in onPostExecute.
		private final ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
		private final ArrayList<CrmCompanyItemContent> companies = new ArrayList<CrmCompanyItemContent>();
		
		public CustomerLoadTask(boolean refresh) {
			refreshSelection = refresh;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			customers.clear();
			companies.clear();
			Log.e("crmtrace", "0");
			// A null customer list leaves customers empty rather than failing.
			if (DataService.getInstance().getCustomers() != null) {
				customers.addAll(DataService.getInstance().getCustomers());
			}
			companies.addAll(DataService.getInstance().getCrmCompanies());
			// The comparator gets the tag current at load time. Later tag switches go through
			// refreshList and never re-sort, so a list loaded under TAB_ALL keeps that order on
			// the recent tabs.
			Collections.sort(customers, new CustomerCompartor(currentTag));
			Collections.sort(companies, new CrmCompanyItemContent());
			for (CrmCompanyItemContent company : companies) {
				// Stores the upper-cased pinyin of the first character; substring(0, 1) needs a
				// non-empty title or name.
				company.setPinyin(PinyinUtils.getPinyin(company.getTitle().substring(0, 1)).toUpperCase());
				// Every company gets a fresh list before grouping; a customer whose company id has
				// no entry is left out of the grouping.
				customersByCompany.put(company.getId(), new ArrayList<CustomerItemContent>());
			}
			for (CustomerItemContent customer : customers) {
				customer.setPinyin(PinyinUtils.getPinyin(customer.getName().substring(0, 1)).toUpperCase());
				ArrayList<CustomerItemContent> cusPersonInCompany = customersByCompany.get(customer.getCustomer_com_id());
				if (cusPersonInCompany != null) {
					cusPersonInCompany.add(customer);
				}
			}
			// The reset and fill come after grouping because buildOwnerNames reads the groups
			// built just above.
			for (CrmCompanyItemContent company : companies) {
				company.respons_customer = "";
			}
			for (CrmCompanyItemContent company : companies) {
				company.respons_customer = buildOwnerNames(company.getId());
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * Runs on the main thread, so it can clear and refill the lists the adapters read and then
		 * rebuild displayItems.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Log.e("crmtrace", "1");
			CrmCustomerListActivity.this.customers.clear();
			CrmCustomerListActivity.this.customers.addAll(customers);
			CrmCustomerListActivity.this.companies.clear();
			CrmCustomerListActivity.this.companies.addAll(companies);
			refreshList(refreshSelection);
			loadTask = null;
			loadingView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Only this request code with RESULT_OK passes the returned image path on to handleCardImage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 62) {
			if (resultCode == Activity.RESULT_OK) {
				final String imagePath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
				handleCardImage(imagePath);
			}
		}
	}
	
	/**
	 * This command type triggers a full reload of tags and data; other types only reach the
	 * superclass.
	 */
	@Override
	public void onRemoteUpdate(int commandType, Object data) {
		super.onRemoteUpdate(commandType, data);
		if (commandType == 12) {
			loadData(false);
		}
	}
}
