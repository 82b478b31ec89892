/*
 * Lets the user reorder the quick-action shortcuts in a drag-sortable list and saves the order
 * when the activity pauses. shortcutItems is the shared list: it is loaded from AppConfigs, gets a
 * marker dividerItem at index 6 when it has more than six entries, is swapped in place by the
 * adapter during drags, and has the divider removed before saving. Tapping a row opens the page
 * for that shortcut according to its type. onActivityResult turns a card photo result into a
 * prefilled new customer, and turns a task-target result into ids stored on SmartCoverActivity.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.card.recognize.CardResult.CardField;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverButtonSettingActivity extends GroupsBaseActivity
{
	/**
	 * Rows 0 to 5 sit above the divider, matching the hint that "+" shows the first six shortcuts.
	 */
	private static final int MAX_VISIBLE_COUNT = 6;
	
	private LinearLayout leftButton;
	private TextView titleText;
	
	private LinearLayout rightButton;
	private TextView rightText;
	
	private TextView hintText;
	
	private DynamicListView listView;
	private ShortcutAdapter adapter;
	private ArrayList<ApplicationConfigItem> shortcutItems = new ArrayList<ApplicationConfigItem>();
	/**
	 * An empty item used only as a marker row; getItemViewType finds it by reference.
	 */
	private ApplicationConfigItem dividerItem = new ApplicationConfigItem();
	
	@Override
	public void onResumeStateChanged(boolean resume)
	{}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_cover_button_setting);
		
		initViews();
	}
	
	public void initViews()
	{
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		// The left title reads "Adjust order"; the right "Done" button is hidden.
		titleText.setText("调整顺序");
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setVisibility(View.GONE);
		
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("完成");
		
		listView = (DynamicListView) findViewById(R.id.source_list);
		listView.a(new DynamicListView.a_2()
		{
			// Returns the hover drawable at alpha 178 out of 255, so it is drawn partly
			// transparent.
			public Drawable a(Drawable hoverDrawable)
			{
				hoverDrawable.setAlpha(178);
				return hoverDrawable;
			}
			
			@Override
			public void a()
			{
				// orderChanged is set by the adapter's swap and cleared here, so the divider
				// fix-up runs once per change.
				if (adapter.orderChanged)
				{
					adapter.orderChanged = false;
					
					// 有分割线而且不在第七项，将分割线移到第七项(index 6)
					if (shortcutItems.contains(dividerItem) && shortcutItems.get(MAX_VISIBLE_COUNT) != dividerItem)
					{
						shortcutItems.remove(dividerItem);
						shortcutItems.add(MAX_VISIBLE_COUNT, dividerItem);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		// With exactly six shortcuts no divider is added; with seven, the seventh moves to index
		// 7.
		shortcutItems.addAll(AppConfigs.getShortcutList());
		if (shortcutItems.size() > MAX_VISIBLE_COUNT)
			shortcutItems.add(MAX_VISIBLE_COUNT, dividerItem);
		adapter = new ShortcutAdapter();
		listView.setAdapter(adapter);
		// The same adapter also handles row taps.
		listView.setOnItemClickListener(adapter);
		
		hintText = (TextView) findViewById(R.id.hint);
		hintText.setText("拖动右侧可以排序,\"+\"中会显示前六个功能");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause persists the order whenever the user leaves, including through the
		// left button's finish.
		saveShortcuts();
	}
	
	private void saveShortcuts()
	{
		// A missing config or data list is created so the save still works the first time.
		ApplicationConfigContent applicationConfigContent = DataService.getInstance().getApplicationConfig();
		if (applicationConfigContent == null)
		{
			applicationConfigContent = new ApplicationConfigContent();
		}
		if (applicationConfigContent.getData() == null)
		{
			applicationConfigContent.setData(new ApplicationConfigList());
		}
		// Works on a copy, so removing the divider does not change the list the adapter is
		// showing.
		ArrayList<ApplicationConfigItem> applicationConfigItems = new ArrayList<ApplicationConfigItem>();
		applicationConfigItems.addAll(shortcutItems);
		applicationConfigItems.remove(dividerItem);
		applicationConfigContent.getData().setShortcut_list(applicationConfigItems);
		
		DataService.getInstance().saveApplicationConfig(applicationConfigContent);
	}
	
	private boolean hasShortcutNamed(String name)
	{
		// A linear scan that returns true at the first item whose name equals the argument
		// exactly.
		for (ApplicationConfigItem item : shortcutItems)
		{
			if (item.getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 62
				&& resultCode == Activity.RESULT_OK)
		{
			// 拍照名片识别
			String picPath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
			// The photo path from the result extra is handed to the card scanner.
			createCustomerFromCard(picPath);
		}
		else if(requestCode == 22 && resultCode == 6)
		{
			// The three ids go into static fields of SmartCoverActivity and are persisted by
			// saveLastTaskTarget; an empty group id is replaced with "PRIVATE_JOB_ID" first.
			SmartCoverActivity.groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			if (SmartCoverActivity.groupId.equals(""))
				SmartCoverActivity.groupId = "PRIVATE_JOB_ID";
			SmartCoverActivity.projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
			
			SmartCoverActivity.customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			
			
			SmartCoverActivity.saveLastTaskTarget();
		}
	}
	
	// 创建一个客户
	private void createCustomerFromCard(String pic)
	{
		BusinessCardScanner scanner = new BusinessCardScanner(SmartCoverButtonSettingActivity.this);
		
		scanner.scan(pic, new BusinessCardScanner.ScanListener()
		{
			
			@Override
			public void onSuccess(String pic, List<CardField> s)
			{
				CustomerItemContent content = new CustomerItemContent();
				content.setEmails(new ArrayList<String>());
				content.setPhones(new ArrayList<String>());
				content.setFiles(new ArrayList<FileItemContent>());
				
				// Labels map to customer fields: name, mobile or phone into phones, email into
				// emails, and company and job title. Unmatched labels are dropped. Company and
				// title are appended, each followed by a space, so two company fields "A" and "B"
				// become "A B " after the current value.
				for (CardField e : s)
				{
					if (e.getLabel().equals("姓名"))
					{
						content.setName(e.getValue());
					}
					else if (e.getLabel().equals("手机") || e.getLabel().equals("电话"))
					{
						content.getPhones().add(e.getValue());
					}
					else if (e.getLabel().equals("邮件"))
					{
						content.getEmails().add(e.getValue());
					}
					else if (e.getLabel().equals("公司"))
					{
						content.setCompany_name(content.getCompany_name() + e.getValue() + " ");
					}
					else if (e.getLabel().equals("职称"))
					{
						content.setPosition(content.getPosition() + e.getValue() + " ");
					}
				}
				// The card photo is attached as a file of type "1", and the new-customer page
				// opens prefilled with this content.
				FileItemContent fileItem = new FileItemContent();
				fileItem.setFile_path(pic);
				fileItem.setType("1");
				content.getFiles().add(fileItem);
				
				content.setSource_type("2");
				content.setIs_top_leaders_visible("on");
				
				ActivityNavigator.openNewCustomer(SmartCoverButtonSettingActivity.this, content);
			}
			
			@Override
			public void onFailure()
			{
				// The toast says card recognition failed.
				UiUtils.showToast("名片识别失败", 10);
			}
		});
	}
	
	/**
	 * Reads and mutates the activity's shortcutItems directly, so the list order on screen is the
	 * order that gets saved.
	 */
	public class ShortcutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			DynamicListView.c
	{
		public class ViewHolder
		{
			TextView titleView;
			ImageView moveIcon;
			ImageView iconView;
		}
		
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_DIVIDER = 1;
		private static final int TYPE_COUNT = 2;
		
		private boolean orderChanged = false;
		
		@Override
		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Two view types let the list recycle item rows only into item rows, which keeps the
			// getTag cast in getView valid.
			return getItem(position) == dividerItem ? TYPE_DIVIDER : TYPE_ITEM;
		}
		
		@Override
		public int getCount()
		{
			return shortcutItems.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return shortcutItems.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Ids come from each item's hashCode, and 0 is used outside the range. Because
			// hasStableIds is true, an id follows its item rather than its position while rows are
			// swapped.
			return position >= 0 && position < getCount() ? getItem(position).hashCode() : 0;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (getItemViewType(position) == TYPE_DIVIDER)
			{
				// Divider rows are inflated fresh every time, and convertView is ignored.
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_smart_cover_divider, null);
			}
			else
			{
				ViewHolder holder;
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.listarray_smart_cover_btn_setting, null);
					holder.titleView = (TextView) convertView.findViewById(R.id.shortcut_title);
					holder.moveIcon = (ImageView) convertView
							.findViewById(R.id.shortcut_move_icon);
					holder.iconView = (ImageView) convertView.findViewById(R.id.shortcut_icon);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				
				final ApplicationConfigItem item = (ApplicationConfigItem) getItem(position);
				
				holder.titleView.setText(item.getName());
				
				holder.moveIcon.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// On ACTION_DOWN, listView.a() is posted to run after the current event.
						// Returning false lets the touch keep reaching other handlers.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							listView.post(new Runnable()
							{
								public void run()
								{
									listView.a();
								}
							});
						}
						return false;
					}
				});
				
				// Type "3" and "6" icons come from the custom or module config, with the default
				// icon when none is found. Type "1" uses the item's own URL. Other types get a
				// built-in drawable chosen by name when app_url is empty, else the default icon.
				if (item.getType().equals("3"))
				{
					ApplicationConfigItem config = AppConfigs.getCustomAppConfig(item.getApp_id());
					if (config != null)
						ImageLoader.getInstance().displayImage(config.getAddNewIconUrl(),
								holder.iconView, ImageOptions.getDefaultIcon(), imageLoadListener);
					else
						holder.iconView.setImageBitmap(ImageOptions.getDefaultIcon());
				}
				else if (item.getType().equals("6"))
				{
					ApplicationConfigItem config = AppConfigs.getModuleAppConfig(item.getApp_id());
					if (config != null)
						ImageLoader.getInstance().displayImage(config.getAddNewIconUrl(),
								holder.iconView, ImageOptions.getDefaultIcon(), imageLoadListener);
					else
						holder.iconView.setImageBitmap(ImageOptions.getDefaultIcon());
				}
				else if (item.getType().equals("1"))
				{
					ImageLoader.getInstance().displayImage(item.getIcon_url(),
							holder.iconView, ImageOptions.getDefaultIcon(), imageLoadListener);
				}
				else
				{
					holder.iconView.setImageBitmap(ImageOptions.getDefaultIcon());
					// The default icon set above stays in place when app_url is non-empty or when
					// the name matches none of the listed ones.
					if (item.getApp_url().equals(""))
					{
						if (item.getName().equals("签到"))
							holder.iconView.setImageResource(R.drawable.smart_cover_register);
						else if (item.getName().equals("新工作记录"))
							holder.iconView.setImageResource(R.drawable.smart_cover_notes);
						else if (item.getName().equals("新任务"))
							holder.iconView.setImageResource(R.drawable.smart_cover_assignment);
						else if (item.getName().equals("发消息"))
							holder.iconView.setImageResource(R.drawable.smart_cover_messages);
						else if (item.getName().equals("新客户"))
							holder.iconView.setImageResource(R.drawable.smart_cover_custom);
						else if (item.getName().equals("新销售机会"))
							holder.iconView.setImageResource(R.drawable.smart_cover_create_sale);
						else if (item.getName().equals("新公告"))
							holder.iconView.setImageResource(R.drawable.smart_cover_create_announcement);
						else if (item.getName().equals("新申请"))
							holder.iconView.setImageResource(R.drawable.smart_cover_create_application);
						else if(item.getName().equals("打考勤"))
							holder.iconView.setImageResource(R.drawable.smart_cover_create_checkin);
						
					}
				}
			}
			
			return convertView;
		}
		
		@Override
		public void a(int origPosition, int newPosition)
		{
			// A move is applied only when both positions are in range, as a swap of the two
			// entries; any out-of-range pair is ignored and leaves orderChanged untouched.
			if (origPosition >= 0 && origPosition < getCount() && newPosition >= 0
					&& newPosition < getCount())
			{
				ApplicationConfigItem temp = shortcutItems.get(origPosition);
				shortcutItems.set(origPosition, shortcutItems.get(newPosition));
				shortcutItems.set(newPosition, temp);
				orderChanged = true;
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions at or past the end of shortcutItems are ignored.
			if (position < getCount())
			{
				if (getItemViewType(position) == TYPE_DIVIDER)
				{
					// do nothing
				}
				else
				{
					ApplicationConfigItem item = (ApplicationConfigItem) getItem(position);
					
					String action = item.getName();
					if (item.getType().equals("3"))
					{
						ActivityNavigator.openAppModule((Activity)SmartCoverButtonSettingActivity.this, item.getApp_id(), (ExcelAppModuleContent)null,
								true);
					}
					else if (item.getType().equals("6"))
					{
						ActivityNavigator.openExcelModule((Activity)SmartCoverButtonSettingActivity.this, item.getApp_id(), (ExcelAppModuleContent)null);
					}
					else if (item.getType().equals("7"))
					{// h5应用
						// The URL path carries the app id, the user id and the session token.
						ActivityNavigator.openCreateAppPage(SmartCoverButtonSettingActivity.this, "https://web.app.example/mobile/createApp/list/" + item.getApp_id() + "/" + UserSession.getUserId()
								+ "/" + UserSession.getToken(), item.getName(), "7", item.getApp_id(), true);
					}
					else if (item.getType().equals("1"))
					{ // hybrid
						// Type "1" builds a hybrid create URL from the module when one is set;
						// otherwise it opens the item's own jump URL with the name as the title.
						if(!TextUtils.isEmpty(item.getModule())){
						    String url = "https://web.app.example/mobile/hybrid/" + item.getModule() + "/create";
						    ActivityNavigator.openWebPage(SmartCoverButtonSettingActivity.this,url , item.getName());
						}else{
						    ActivityNavigator.openWebPage(SmartCoverButtonSettingActivity.this,item.getAppJumpUrl(),action);
						}  
					}
					else
					{
						// Any other type is passed to SmartCoverActivity.handleQuickAction, keyed
						// by the shortcut's name.
						SmartCoverActivity.handleQuickAction(SmartCoverButtonSettingActivity.this, action);
					}
				}
			}
		}
	}
}
