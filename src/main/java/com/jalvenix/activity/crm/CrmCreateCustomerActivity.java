/*
 * Lets the user create a new CRM customer or edit an existing one, including contact rows, avatar,
 * attachments and extra fields built from a server-supplied template. onCreate reads the customer
 * id or object from the intent, starts an asynchronous template load, resolves data in initData,
 * binds views in initView and fills them in fillContent. Each template field becomes a row in
 * configRoot whose tag is its ShenpiCustomItemContent, and submitCreate or submitUpdate walks
 * those tags, validates them with checkItem, uploads pending files through FileUploadManager and
 * then calls createCustomers or updateCustomer. Pickers and cameras are launched after setting
 * currentItem and currentUploader, and onActivityResult writes the returned data into whichever
 * item and uploader those fields name at that moment.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.request.CustomerTemplateTask;
import com.jalvenix.request.CustomerCreateTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.CustomerListRequestTask;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.base.adapter.CompanySearchAdapter;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UpdateCustomerResultContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.service.DataService;
import com.ikan.utility.EventTracker;
import com.ikan.utility.ValidateUtils;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Relies on GroupsBaseActivity for showProgressDialog, dismissProgressDialog, imageLoadingListener
 * and the static userProfile used when opening the customer picker.
 */
public class CrmCreateCustomerActivity extends GroupsBaseActivity
{
	/**
	 * Vertical drag distance, in pixels converted once from 80dp, that a finger must move upward
	 * past touchStartY before a voice recording switches to the cancel state in
	 * dispatchTouchEvent.
	 */
	private static final int DRAG_THRESHOLD = UiUtils.dip2px(80.0F);
	private static int DEFAULT_BG_COLOR = 0xfff7f7f7;
	/**
	 * Text colour applied by addMultipleSelectView and addSingleSelectView when their isOption
	 * argument is false.
	 */
	private static int HINT_TEXT_COLOR = 0xff999999;
	
	/**
	 * Empty string means create mode and any other value means edit mode; initData turns a missing
	 * extra into "" so later equals calls are safe.
	 */
	private String customerId;
	/**
	 * Comes from the intent extra, but initData replaces it with the cached copy from DataService
	 * whenever customerId is non-empty.
	 */
	private CustomerItemContent customer = null;
	
	/**
	 * Owner and follower id lists are handed to the member picker and later cleared and refilled
	 * in place by onActivityResult, so the same list objects end up in the submitted
	 * CustomerItemContent.
	 */
	private ArrayList<String> ownerUids;
	private ArrayList<String> followerUids;
	
	/**
	 * Defaults to true for a new customer; submit turns it into "" when true and "off" when false,
	 * and initData reads it back as true only when the stored value is "".
	 */
	private boolean topLeadersVisible = true;
	
	/**
	 * dateFormat parses and shows the birthday as a date only, while dateTimeFormat is what submit
	 * sends, giving a midnight time because the picker builds the calendar with hour and minute 0.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	/**
	 * Set only when the main attachment list gains or loses a file; on update it decides whether
	 * file ids are re-sent and whether the cached customer's files are replaced.
	 */
	private boolean filesChanged = false;
	
	/**
	 * Null means no birthday, which submit sends as an empty string.
	 */
	private GregorianCalendar birthday = null;
	
	/**
	 * Non-null once setAvatar has run; its file id and url start blank and are filled by the
	 * upload, and its presence alone makes both submit paths upload before sending.
	 */
	private FileItemContent avatarFile = null;//记录file类型的头像文件路径
	
	private CompanySearchAdapter companyAdapter = null;
	
	/**
	 * Deep copies of the template items after the customer's stored values were merged in, used by
	 * isItemEdited as the baseline; it stays empty when the customer has no ext_info.
	 */
	private ArrayList<ShenpiCustomItemContent> originItems = new ArrayList<ShenpiCustomItemContent>();
	
	/**
	 * Voice recording state shared between the touch listener set in addVoiceItem and
	 * dispatchTouchEvent; cancelRecord flips while the finger is above the drag threshold.
	 */
	private boolean cancelRecord = false;
	private boolean isRecording = false;
	/**
	 * Y position the drag distance is measured from, computed on ACTION_DOWN from the voice row's
	 * bottom edge plus 50dp minus the scroll offset.
	 */
	private float touchStartY = 0;
	/**
	 * The pressed voice button and its label, restored and cleared on ACTION_UP.
	 */
	private TextView recordBtnText = null;
	private LinearLayout recordBtn = null;
	/**
	 * Target of the next incoming image, file or voice file: either attachmentUploader for the
	 * main attachment area or a per-row manager created for a custom file or voice field.
	 */
	private AttachmentManager currentUploader = null;
	/**
	 * Custom item that the next picker result is written into; set before each picker launch and
	 * read by many onActivityResult branches.
	 */
	private ShenpiCustomItemContent currentItem = null;
	
	/**
	 * Set to true by showCustomItemPhotoMenu and to false by showPhotoMenu.
	 */
	private boolean isCustomItemPick = false;
	
	/**
	 * Absolute path the camera writes to, chosen in takePhoto and read back by the request 8 and
	 * 59 branches of onActivityResult.
	 */
	private String cameraFilePath = "";
	
	/**
	 * Template items from DataService; every rendered custom row holds one of these objects as its
	 * tag, and edits are written straight into them.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;
	
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private AttachmentManager attachmentUploader;
	private ImageView visibleImg;
	private LinearLayout addAvatarBtn;
	private CircleAvatar avatarView;
	private RelativeLayout avatarRoot;
	private TextView ownerText;
	private TextView watcherText;
	
	private EditText nameEdit;
	private AutoCompleteTextView companyEdit;
	private LinearLayout companySearchBtn;
	private EditText positionEdit;
	private EditText remarkEdit;
	private TextView birthdayText;
	private LinearLayout phoneAddBtn;
	private LinearLayout phoneRoot;
	private LinearLayout emailAddBtn;
	private LinearLayout emailRoot;
	private LinearLayout addFileBtn;
	private ScrollView scrollView;
	private LinearLayout configRoot;
	private ActivityHelper activityHelper;
	private RelativeLayout ownerRoot;
	private RelativeLayout watcherRoot;
	private RelativeLayout visibleRoot;
	private ImageView birthdayClearBtn;
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		activityHelper.pause();
	}

	@Override
	public void onSoftKeyboardShow(boolean isShow)
	{
		companyEdit.dismissDropDown();
		
		activityHelper.hidePanel();
	}
	
	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_crm_create_customer);
		
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		
		customer = (CustomerItemContent)this.getIntent().getSerializableExtra("INTENT_CUSTOMER_CONTENT_KEY");
		
		//获取配置
		loadCustomerTemplate();
		//初始化客户数据和审批自定义配置
		initData();
		
		//界面初始化
		initView();
		
		activityHelper = new ActivityHelper(this);
		activityHelper.init(arg0, findViewById(R.id.root));
				
		//创建和编辑填充内容
		fillContent();
	}
	
	//获取配置
	private void loadCustomerTemplate()
	{
		CustomerTemplateTask task = new CustomerTemplateTask();
		task.setListener(new RequestListener()
		{
			@Override
			public void onResult(BaseContent result)
			{
				if(result != null){
					// The listener only handles this task's result type, so the cast follows from
					// the task that is run.
					SettingApplicationListContent.CustomerTemplateListContent content = (SettingApplicationListContent.CustomerTemplateListContent)result;
					if(content != null){
						DataService.getInstance().setCustomerTemplate(content.getExt_info());
						// the form was drawn before the first template came: draw its fields now
						if(customItems == null || customItems.isEmpty()){
							initCustomItems();
							initCustomViews();
						}
					}
				}
			}

			@Override
			public void onStart()
			{
			}
		});
		task.execute();
	}
	
	private void initData()
	{
		if(customerId == null)
			customerId = "";
		
		if(!customerId.equals("")){
			customer = DataService.getInstance().getCustomer(customerId);
		}
		
		if(customer != null){
			ownerUids = customer.getOwner_uids();
			followerUids = customer.getFollower_uids();
			// The flag round-trips through the string field: "" reads as visible, any other value
			// such as "off" as hidden.
			topLeadersVisible = customer.getIs_top_leaders_visible().equals("");
		}
		
		if(ownerUids == null)
			ownerUids = new ArrayList<String>();
		
		if(followerUids == null)
			followerUids = new ArrayList<String>();
		
		// Default members are added in create mode only, so editing never adds the current user to
		// an existing customer.
		if(customerId.equals("")){
			//填充负责人和关注人
			fillDefaultMembers(ownerUids, followerUids);
		}
		
		
		initCustomItems();
	}
	
	private void initCustomItems()
	{
		customItems = DataService.getInstance().getCustomerTemplate();
		
		if(customer != null 
				&& customer.getExt_info() != null
				&& customItems != null )
		{
			//将原有客户数据填充至审批数据中
			for(ShenpiCustomItemContent item : customer.getExt_info()){
				for(ShenpiCustomItemContent customItem : customItems){
					if(item.getKey().equals(customItem.getKey())){
						if(item.getValue() != null){
							customItem.getValue().setValue(item.getValue().getValue());
							customItem.getValue().setFiles(item.getValue().getFiles());
							customItem.getValue().setValue_name(item.getValue().getValue_name());
							customItem.getValue().setValues(item.getValue().getValues());
						}
					}
				}
			}
			
			originItems.clear();
			
			for(ShenpiCustomItemContent item : customItems){
				originItems.add((ShenpiCustomItemContent)item.deepCopy());
			}
		}
	}
	
	//创建后我就是负责人，或者设置了默认关注人
	public static void fillDefaultMembers(ArrayList<String> ownerList, ArrayList<String> followerList)
	{
		// Fills only lists that are empty, so lists already set by the caller stay unchanged, and
		// nothing is added when there is no signed-in profile. The current user becomes the sole
		// owner, and followers come from the value createCustomers stored after the last
		// successful create.
		UserProfile userProfile = UserSession.getUserProfile();
		
		if(userProfile != null)
		{
			if(ownerList != null && ownerList.isEmpty())
				ownerList.add(userProfile.getId());
			
			if(followerList != null && followerList.isEmpty()){
				// The stored value is follower ids joined by "-", for example "u1-u2" for two
				// followers, or the marker "empty" when the last created customer had none.
				String customerFollowerKey = AppConfigs.getString("CUSTOMER_FOLLOWER_KEY");
				
				// "empty" means no default followers at all; an empty stored value instead adds
				// the current user as the only follower.
				if(!customerFollowerKey.equals("empty")){
					if(!customerFollowerKey.equals("")){
						// Splitting "u1-u2" yields two ids, and each is added only if DataService
						// still knows that user, so ids of removed users are silently dropped.
						String[] followers = customerFollowerKey.split("-");
						if(followers != null){
							for(String follower : followers){
								if(DataService.getInstance().isUserExist(follower))
									followerList.add(follower);
							}
						}
					}else{
						followerList.add(userProfile.getId());
					}
				}
			}
		}
	}
	
	private void initView()
	{
		nameEdit = (EditText)this.findViewById(R.id.customer_name_edit);
		
		companySearchBtn = (LinearLayout) this.findViewById(R.id.customer_company_search);
		companySearchBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A company chosen in that screen comes back through the request 67 branch of
				// onActivityResult, which writes its name into companyEdit.
				ActivityNavigator.openCompanySearch(CrmCreateCustomerActivity.this, false);
			}
		});
		
		companyEdit = (AutoCompleteTextView) this.findViewById(R.id.customer_company_edit);
		companyAdapter = new CompanySearchAdapter(this);
		companyEdit.setAdapter(companyAdapter);
		
		// The suggestion list is anchored to the whole company row rather than the text box and
		// appears after a single typed character because of the threshold of 1.
		companyEdit.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		companyEdit.setDropDownAnchor(R.id.customer_company_root);
		companyEdit.setDropDownBackgroundResource(R.drawable.select_time_bg);
		companyEdit.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Picking a suggestion copies only its title; submit later looks the company id up
				// again by that name.
				CrmCompanyItemContent item = (CrmCompanyItemContent)companyAdapter.getItem(position);
				companyEdit.setText(item.getTitle());
				companyEdit.setSelection(item.getTitle().length());
			}
		});
		companyEdit.setThreshold(1);
		
		positionEdit = (EditText)this.findViewById(R.id.customer_position_edit);
		
		remarkEdit = (EditText)this.findViewById(R.id.customer_describe_edit);
		
		birthdayText = (TextView)this.findViewById(R.id.customer_birthday_text);
		birthdayText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showBirthdayPicker();
			}
		});
		
		phoneAddBtn = (LinearLayout)this.findViewById(R.id.customer_phone_add_btn);
		phoneAddBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty string makes addPhoneItem give the new row focus and open the keyboard.
				addPhoneItem("");
			}
		});
		
		phoneRoot = (LinearLayout) this.findViewById(R.id.customer_phone_add_root);
		
		emailAddBtn = (LinearLayout)this.findViewById(R.id.customer_email_add_btn);
		emailAddBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addEmailItem("");
			}
		});
		
		emailRoot = (LinearLayout) this.findViewById(R.id.customer_email_add_root);
		
		addFileBtn = (LinearLayout)this.findViewById(R.id.customer_add_file_btn);
		addFileBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// false selects the main attachment manager as currentUploader and builds the
				// longer menu that is used for non-avatar picks.
				showPhotoMenu(false);
			}
		});
		
		LinearLayout backBtn = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CrmCreateCustomerActivity.this.finish();
			}
		});
		
		TextView backText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		if(customerId.equals(""))
			backText.setText("");
		else
			backText.setText("");
		
		LinearLayout okBtn = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		okBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The mode chosen in initData decides which submit path runs.
				if(customerId.equals(""))
					submitCreate();
				else
				{
					submitUpdate();
				}
			}
		});
		
		TextView okText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
		okText.setText("");
		
		ownerRoot = (RelativeLayout)this.findViewById(R.id.customer_owner_root);
		watcherRoot = (RelativeLayout) this.findViewById(R.id.customer_watcher_root);
		watcherRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The current lists are passed so the picker opens with the present selection; the
				// request 36 branches with result codes 54 and 55 in onActivityResult replace
				// owners and followers in place.
				ActivityNavigator.openCustomerMemberPicker(CrmCreateCustomerActivity.this, 1, "", followerUids);
			}
		});
		
		ownerRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.openCustomerMemberPicker(CrmCreateCustomerActivity.this, 0, "", ownerUids);
			}
		});
		
		visibleRoot = (RelativeLayout) this.findViewById(R.id.customer_visible_root);
		visibleRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the local flag changes; it reaches the server on the next submit.
				topLeadersVisible = !topLeadersVisible;
				refreshVisibleImg();
			}
		});
		
		visibleImg = (ImageView) this.findViewById(R.id.customer_visible_img);
		ownerText = (TextView) this.findViewById(R.id.customer_owner_text);
		watcherText = (TextView) this.findViewById(R.id.customer_watcher_text);
		
		picScrollView = (HorizontalScrollView) this.findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) this.findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) this.findViewById(R.id.file_root);
		
		// Manages the main attachment area; when an item reports a change it is removed from the
		// manager and filesChanged is set, so an update sends the new file id list even when no
		// file was added.
		attachmentUploader = new AttachmentManager(this, true, picScrollView, picRoot, fileRoot, null, new AttachmentManager.AttachmentListener()
		{
			@Override
			public void onItemChanged(Object tag)
			{
				attachmentUploader.removeFile(tag);
				filesChanged = true;
			}
			
			@Override
			public void onUploadDone(Object tag, UploadFileResultContent result, String thumbUrl)
			{
				
			}
		});
		
		addAvatarBtn  = (LinearLayout) this.findViewById(R.id.customer_add_avatar_btn);
		avatarView = (CircleAvatar) this.findViewById(R.id.customer_avatar);
		avatarRoot = (RelativeLayout) this.findViewById(R.id.customer_avatar_root);
		avatarRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// true keeps the current uploader unchanged and routes the photo through the
				// avatar camera and crop codes 59, 60 and 12 instead of the attachment codes.
				showPhotoMenu(true);
			}
		});
		
		birthdayClearBtn = (ImageView) this.findViewById(R.id.customer_birthday_clear_btn);
		birthdayClearBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After confirmation the birthday is set to null, so the next submit sends an
				// empty birthday string.
				DialogUtils2.createTitledBuilder(CrmCreateCustomerActivity.this, "确定清除客户生日?")
				.setPositiveButton("", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						birthday = null;
						birthdayText.setText("");
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
					}
				}).show();
			}
		});
		
		scrollView = (ScrollView) this.findViewById(R.id.scroll);
		configRoot = (LinearLayout) this.findViewById(R.id.config_root);
	}
	
	//审批自定义界面填充
	private void initCustomViews()
	{
		if(customItems != null){
			for(ShenpiCustomItemContent item : customItems){
				if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19")){
					addFileItem(item);
				}else if(item.getValue().getType().equals("18")){
					addVoiceItem(item);
				}else if(item.getValue().getType().equals("17")){
					addSpaceItem(item);
				}else if(isSelectType(item)){
					addMultipleItem(item);
				}else if(isChooseType(item) || isInputType(item) || isDateType(item)){
					addNormalItem(item);
				}
			}
		}
	}
	
	private void showDateTimePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView tv)
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		int date_year = gc.get(Calendar.YEAR);
        int date_month = gc.get(Calendar.MONTH) + 1;
        int date_day = gc.get(Calendar.DAY_OF_MONTH);
        int date_hour = gc.get(Calendar.HOUR_OF_DAY);
        int date_minute = gc.get(Calendar.MINUTE);
		
        final DatePickDialog datePickDialog = new DatePickDialog(this);
		
        // date_month was raised by one above, so subtracting one here hands the dialog Calendar's
        // 0-based month again.
        datePickDialog.initDateTime(date_year, date_month - 1, date_day, date_hour, date_minute);
		
		final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
		.setView(datePickDialog.getView())
		.setPositiveButton("", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int month = datePickDialog.getMonth();
				int day = datePickDialog.getDay();
				int hour = datePickDialog.getHour();
				int minute = datePickDialog.getMinute();
				int year = datePickDialog.getYear();
				// The code treats getMonth as 1-based, so it subtracts one for GregorianCalendar;
				// a picked month 3 becomes calendar index 2.
				GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute);
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String datestr = dateFmt.format(gc.getTime());
				
				item.getValue().setValue(datestr);
				item.getValue().setValue_name(datestr);
				tv.setTextContent(datestr);
				tv.refreshView();
			}
		})
		.setNegativeButton("", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
		
		// The listener keeps the dialog title in step with the wheels as they move, and the call
		// after it sets the title once for the starting value.
		datePickDialog.setOnDateChangeListener(new DatePickDialog.DateChangeListener()
		{
			
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(datePickDialog.getDateTimeTitle());
			}
		});
		
		dialog.setTitle(datePickDialog.getDateTimeTitle());
	}
	
	private void showDatePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView tv)
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		int date_year = gc.get(Calendar.YEAR);
        int date_month = gc.get(Calendar.MONTH) + 1;
        int date_day = gc.get(Calendar.DAY_OF_MONTH);
		
        final DatePickDialog datePickDialog = new DatePickDialog(this);
        datePickDialog.initDate(date_year, date_month - 1, date_day);
		
		final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
		.setView(datePickDialog.getView())
		.setPositiveButton("", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int month = datePickDialog.getMonth();
				int day = datePickDialog.getDay();
				int year = datePickDialog.getYear();
				// Hour and minute are fixed at 0, which is where the "00:00" in the stored value
				// comes from.
				GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, 0, 0);
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat valueFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String datestr = dateFmt.format(gc.getTime());
				
				item.getValue().setValue(valueFmt.format(gc.getTime()));
				item.getValue().setValue_name(datestr);
				tv.setTextContent(datestr);
				tv.refreshView();
			}
		})
		.setNegativeButton("", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
		
		datePickDialog.setOnDateChangeListener(new DatePickDialog.DateChangeListener()
		{
			
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(datePickDialog.getDateTitle());
			}
		});
		
		dialog.setTitle(datePickDialog.getDateTitle());
	}
	
	private void addSpaceItem(ShenpiCustomItemContent item)
	{
		//空行
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(0xffffffff);
		ll.setTag(item);
		
		LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,UiUtils.dip2px(20.0F));
		
		configRoot.addView(ll, p);
	}
	
	private void addFileItem(final ShenpiCustomItemContent item)
	{
		final View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		final TextView title = (TextView) view.findViewById(R.id.setting_title);
		title.setTextColor(0xffaaaaaa);
		final TextView textView = (TextView) view.findViewById(R.id.setting_text);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView option = (ImageView)view.findViewById(R.id.setting_option_img);
		
		title.setText(item.getName());
		
		LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
		
		HorizontalScrollView scrollview =  (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout localFileRoot =  (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		LinearLayout volumeFileRoot =  (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		final AttachmentManager tempUploader = new AttachmentManager(CrmCreateCustomerActivity.this, true, scrollview, localFileRoot, volumeFileRoot, null, null);
		tempUploader.setListener(new AttachmentManager.AttachmentListener()
		{
			
			@Override
			public void onUploadDone(Object tag, UploadFileResultContent result, String thumbUrl)
			{
				
			}
			
			@Override
			public void onItemChanged(Object tag)
			{
				// Removing an attachment drops it from both the row's manager and the item's files
				// list, so a later submit no longer uploads or sends it.
				FileItemContent fileItem = (FileItemContent)tag;
				tempUploader.removeFile(fileItem);
				item.getValue().getFiles().remove(fileItem);
				
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
					textView.setText(getHintText(item));
				}else{
					textView.setText("");
				}
			}
		});
		
		LinearLayout addBtn = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
		addBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Records this row's manager and item as the targets before the menu opens, so the
				// camera or picker result lands in this field.
				showCustomItemPhotoMenu(tempUploader, item);
			}
		});
		
		root.setBackgroundColor(0xffffffff);
		
		if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
			textView.setText(getHintText(item));
		}else{
			textView.setText("");
		}
		
		// is_option "1" marks an optional item, which checkItem skips unless its type has its own
		// rule; the option image is hidden for such items.
		if(item.getIs_option().equals("1"))
			option.setVisibility(View.GONE);
		else
			option.setVisibility(View.VISIBLE);
		
		// Shows files already stored on the item, for example those merged from the existing
		// customer in initCustomItems.
		tempUploader.setFiles(item.getValue().getFiles());
		
		configRoot.addView(view);
		// The tag is how addImages, addFile, refreshItemValue and submit find this row again; they
		// compare it by reference with the item.
		view.setTag(item);
	}
	
	private void addVoiceItem(final ShenpiCustomItemContent item)
	{
		final View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		final TextView title = (TextView) view.findViewById(R.id.setting_title);
		final TextView textView = (TextView) view.findViewById(R.id.setting_text);
		title.setTextColor(0xffaaaaaa);
		final TextView addBtnText = (TextView) view.findViewById(R.id.setting_add_file_btn_text);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView option = (ImageView)view.findViewById(R.id.setting_option_img);
		
		title.setText(item.getName());
		
		LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
		
		HorizontalScrollView scrollview =  (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout localFileRoot =  (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		LinearLayout volumeFileRoot =  (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		final AttachmentManager tempUploader = new AttachmentManager(CrmCreateCustomerActivity.this, true, scrollview, localFileRoot, volumeFileRoot, activityHelper, null);
		tempUploader.setListener(new AttachmentManager.AttachmentListener()
		{
			
			@Override
			public void onUploadDone(Object tag, UploadFileResultContent result, String thumbUrl)
			{
				
			}
			
			@Override
			public void onItemChanged(Object tag)
			{
				FileItemContent fileItem = (FileItemContent)tag;
				tempUploader.removeFile(fileItem);
				item.getValue().getFiles().remove(fileItem);
				
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
					textView.setText(getHintText(item));
				}else{
					textView.setText("");
				}
			}
		});
		
		final LinearLayout addBtn = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
		addBtn.setVisibility(View.VISIBLE);
		addBtn.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_DOWN is handled here; the rest of the gesture is read in
				// dispatchTouchEvent, which sees events even after the finger leaves the button.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					// 设置onTouch，避免滚动
					scrollView.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							return true;
						}
					});
					
					isRecording = true;
					currentUploader = tempUploader;
					currentItem = item;
					recordBtnText = addBtnText;
					recordBtn = addBtn;
					// Reference point for the cancel drag: the row's bottom edge plus 50dp, minus
					// how far the form is scrolled. For example, a row at y 600 with height 100,
					// 50dp equal to 150px and a scroll of 200 gives 650.
					touchStartY = view.getY() + view.getHeight() + UiUtils.dip2px(50.0F) - scrollView.getScrollY();
					
					// Recording begins through the helper.
					activityHelper.startRecord(0);
					
					addBtnText.setText("");
					addBtn.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
					
					// Each new press starts in the recording state, whatever the previous gesture
					// ended as.
					cancelRecord = false;
					
					System.out.println("onTouch y="+touchStartY);
				}
				
				// Returning true for every action keeps the rest of the gesture on this button
				// instead of letting the row or scroll view take it.
				return true;
			}
		});
		
		root.setBackgroundColor(0xffffffff);
		
		if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
			textView.setText(getHintText(item));
		}else{
			textView.setText("");
		}
		
		if(item.getIs_option().equals("1"))
			option.setVisibility(View.GONE);
		else
			option.setVisibility(View.VISIBLE);
		
		tempUploader.setFiles(item.getValue().getFiles());
		
		configRoot.addView(view);
		view.setTag(item);
	}
	
	private boolean isSelectType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("7")
				|| item.getValue().getType().equals("8")
				|| item.getValue().getType().equals("16")){
			return true;
		}
		
		return false;
	}
	
	private boolean isMultiPickType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("25")
				|| item.getValue().getType().equals("24")){
			return true;
		}
		
		return false;
	}
	
	private boolean isChooseType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("9")
				|| item.getValue().getType().equals("10")
				|| item.getValue().getType().equals("11")
				|| item.getValue().getType().equals("12")
				|| item.getValue().getType().equals("13")
				|| item.getValue().getType().equals("14")
				|| item.getValue().getType().equals("15")
				|| item.getValue().getType().equals("20")){
			return true;
		}
		
		return false;
	}
	
	private boolean isDateType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("5")
				|| item.getValue().getType().equals("6")){
			return true;
		}
		
		return false;
	}
	
	private boolean isFileType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("4")
				|| item.getValue().getType().equals("19")
				|| item.getValue().getType().equals("18")){
			return true;
		}
		
		return false;
	}
	
	private boolean isInputType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("1")
				|| item.getValue().getType().equals("2")
				|| item.getValue().getType().equals("3")
				|| item.getValue().getType().equals("21")
				|| item.getValue().getType().equals("23")
				|| item.getValue().getType().equals("22")){
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isRecording){
			if(ev.getAction() == MotionEvent.ACTION_UP){
				// The flag is cleared first so events after this release are not treated as part
				// of the recording.
				isRecording = false;
				
				//恢复onTouch
				scrollView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						return false;
					}
				});
					
				// The state at the moment of release decides whether the helper discards or keeps
				// the recording.
				if(cancelRecord){
					activityHelper.cancelRecord();
				}else{
					activityHelper.finishRecord();
				}
				recordBtnText.setText("");
				recordBtn.setBackgroundResource(R.drawable.chat_voice_input_bg);
				// The references are dropped because the next press sets them again.
				recordBtnText = null;
				recordBtn = null;
				
			}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
				// 上滑超过阈值时进入取消状态
				if(ev.getY() - touchStartY < -DRAG_THRESHOLD && !cancelRecord){
					cancelRecord = true;
					activityHelper.showCancelTip();
				}else if(ev.getY() - touchStartY > -DRAG_THRESHOLD && cancelRecord){
					cancelRecord = false;
					activityHelper.showRecordTip();
				}
				
				System.out.println(""+ev.getY());
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	
	
	private void refreshVisibleImg()
	{
		if(topLeadersVisible)
			visibleImg.setImageResource(R.drawable.android_button_enable);
		else
			visibleImg.setImageResource(R.drawable.android_button_disable);
	}
	
	private void fillContent()
	{
		if(customer == null)
			customer = DataService.getInstance().getCustomer(customerId);
		
		if(customer == null && !customerId.equals("")){
			this.finish();
		}else{
			if(customer != null){
				// A non-empty birthday is parsed as "yyyy-MM-dd"; the calendar is created before
				// parsing, so if parsing fails it keeps the current time it was created with, and
				// that is what gets shown and later submitted.
				if(!customer.getBirthday().equals("")){
					try
					{
						birthday = new GregorianCalendar();
						birthday.setTime(dateFormat.parse(customer.getBirthday()));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				
				refreshVisibleImg();
				
				nameEdit.setText(customer.getName());
				
				String companyname = customer.getShowCompanyname();
				companyEdit.setText(companyname);
				
				positionEdit.setText(customer.getPosition());
				
				remarkEdit.setText(customer.getRemark());
				
				if(customer.getPhones() != null
						&& !customer.getPhones().isEmpty())
				{
					// Each stored phone and email gets its own row; these rows are created with
					// text, so they do not take focus or open the keyboard.
					for(String phone : customer.getPhones()){
						addPhoneItem(phone);
					}
				}
				
				if(customer.getEmails() != null
						&& !customer.getEmails().isEmpty())
				{
					for(String email : customer.getEmails()){
						addEmailItem(email);
					}
				}
				
				if(birthday != null)
					birthdayText.setText(dateFormat.format(birthday.getTime()));
				
				// A remote avatar hides the add button, loads the image into the circle view and
				// keeps the URL as the view's tag; avatarFile stays null, so an unchanged avatar
				// is never uploaded again.
				if(!customer.getAvatar().equals("")){
					addAvatarBtn.setVisibility(View.INVISIBLE);
					
					ImageLoader.getInstance().displayImage(customer.getAvatar(), avatarView, ImageOptions.getAvatarOptions(), this.imageLoadingListener);
					avatarView.setTag(customer.getAvatar());
				}
				
				
				if(customer.getFiles() != null)
					attachmentUploader.setFiles(customer.getFiles());
			}
			
			// Member names are shown in both modes, whether from the customer or from
			// fillDefaultMembers.
			ownerText.setText(UiUtils.getUserNames(ownerUids));
			watcherText.setText(UiUtils.getUserNames(followerUids));
			
			// Drawing the rows here, after activityHelper exists, is what lets voice rows receive
			// the helper.
			initCustomViews();
		}
	}
	
	//更新默认的follower关注人并创建客户
	private void createCustomers(ArrayList<CustomerItemContent> dataList)
	{
		// Before sending, it stores the first customer's followers as the default for the next
		// create: followers u1 and u2 are saved as "u1-u2", and no followers as "empty", which
		// makes fillDefaultMembers add none next time. This default is saved even if the request
		// later fails.
		if(dataList != null && dataList.size() != 0){
			CustomerItemContent customerItem = dataList.get(0);
			if(customerItem.getFollower_uids() != null && customerItem.getFollower_uids().size() != 0){
				String followerStr = customerItem.getFollower_uids().get(0);
				for(int i = 1 ; i < customerItem.getFollower_uids().size() ; i++){
					followerStr += "-"+customerItem.getFollower_uids().get(i);
				}
				
				AppConfigs.putString("CUSTOMER_FOLLOWER_KEY", followerStr);
			}else{
				AppConfigs.putString("CUSTOMER_FOLLOWER_KEY", "empty");
			}
		}
		
		// On success, the returned customers and any non-empty company ids are cached locally,
		// RESULT_OK is set, this screen finishes and the detail screen opens for the first
		// returned customer; a failed request leaves the form open with a toast.
		CustomerListRequestTask task = new CustomerListRequestTask(dataList);
		task.setListener(new RequestListener()
		{
			@Override
			public void onStart()
			{
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result)
			{
				dismissProgressDialog();
				
				if (UiUtils.isRequestSuccess(result, CrmCreateCustomerActivity.this, false))
				{
					CustomerListContent content = (CustomerListContent)result;
					
					//更新到数据库
					DataService.getInstance().saveCustomers(content.getData());
					
					for(CustomerItemContent item : content.getData()){
						if(!item.getCustomer_com_id().equals("")){
							DataService.getInstance().saveCompany(item.getCustomer_com_id(), item.getCompany_name(), "");
						}
					}
					
					UiUtils.showToast("创建客户成功", 10);
					
					CrmCreateCustomerActivity.this.setResult(RESULT_OK);
					CrmCreateCustomerActivity.this.finish();
					// finish only marks the activity to close, so it can still start the detail
					// screen as the context right after.
					ActivityNavigator.openCustomerDetail(CrmCreateCustomerActivity.this, content.getData().get(0).getId());
					
					EventTracker.onEvent(CrmCreateCustomerActivity.this, "CREATE_CUSTOMER_SUCCESS");
				}
				else
				{
					if(result != null && result.getErrorcode().equals("")){
						UiUtils.showToast("该客户已存在，无法创建", 10);
					}else{
						UiUtils.showToast("", 10);
					}
				}
			}
		});
		task.execute();
		
	}
	
	private void updateCustomer(final CustomerItemContent dataItem, final ArrayList<ShenpiCustomItemContent> shenpiItems)
	{
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		// Birthday, company, emails, name, phones, position, remark and visibility are always
		// sent, even when empty, so clearing a field in the form clears it on the server.
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_BIRTHDAY, dataItem.getBirthday()));
		
		if(avatarFile != null)
			paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_AVATAR_FILE_ID, avatarFile.getFile_id()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_COMPANY_NAME, dataItem.getCompany_name()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_CUSTOMER_COM_ID, dataItem.getCustomer_com_id()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_EMAILS, JSON.toJSONString(dataItem.getEmails())));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_NAME, dataItem.getName()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_PHONES, JSON.toJSONString(dataItem.getPhones())));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_POSITION, dataItem.getPosition()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_REMARK, dataItem.getRemark()));
		paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_IS_TOP_LEADERS_VISIBLE, dataItem.getIs_top_leaders_visible()));
		
		ArrayList<ShenpiCustomItemContent> tempList = new ArrayList<ShenpiCustomItemContent>();
		for(ShenpiCustomItemContent originItem : shenpiItems){
			// Working on deep copies keeps the stripping of name, hint, options and other display
			// fields away from shenpiItems, which are stored whole in the cache on success.
			ShenpiCustomItemContent tempItem = (ShenpiCustomItemContent)originItem.deepCopy();
			tempItem.setIs_option(null);
			tempItem.setName(null);
			tempItem.setHint(null);
			tempItem.setShow_type(null);
			if(tempItem.getValue() != null){
				tempItem.getValue().setOptions(null);
				tempItem.getValue().setType_extra(null);
			}
			tempList.add(tempItem);
		}
		
		// ext_info is sent only when the form had at least one custom row, serialized through the
		// app's JSON filter.
		if(!tempList.isEmpty())
			paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_EXT_INFO, JSON.toJSONString(tempList, new UiUtils.AppJsonFilter(), new SerializerFeature[0])));
		
		if(dataItem.getOwner_uids() != null){
			String uidsStr = JSON.toJSONString(dataItem.getOwner_uids());
			paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_OWNER_UIDS, uidsStr));
		}
		
		if(dataItem.getFollower_uids() != null){
			String uidsStr = JSON.toJSONString(dataItem.getFollower_uids());
			paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_FOLLOWER_UIDS, uidsStr));
		}
		
		// Leaving file ids out when nothing changed keeps the server's attachment list as it is.
		if(filesChanged)
			paramsList.add(new BasicNameValuePair(CustomerCreateTask.KEY_FILE_IDS, JSON.toJSONString(dataItem.getFile_ids())));
		
		final CustomerCreateTask task = new CustomerCreateTask(customerId, paramsList);
		task.setListener(new RequestListener()
		{
			@Override
			public void onStart()
			{
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result)
			{
				dismissProgressDialog();
				
				if (UiUtils.isRequestSuccess(result, CrmCreateCustomerActivity.this, false))
				{
					UpdateCustomerResultContent content = (UpdateCustomerResultContent)result;
					
					// The cached copy is updated only if it still exists; a missing cached copy
					// gives no error, and the success toast still shows.
					CustomerItemContent oldItem = DataService.getInstance().getCustomer(customerId);
					//数据库更新
					if(oldItem != null){
						oldItem.setBirthday(dataItem.getBirthday());
						oldItem.setName(dataItem.getName());
						oldItem.setCompany_name(dataItem.getCompany_name());
						oldItem.setCustomer_com_id(dataItem.getCustomer_com_id());
						oldItem.setPosition(dataItem.getPosition());
						oldItem.setRemark(dataItem.getRemark());
						oldItem.setEmails(dataItem.getEmails());
						oldItem.setPhones(dataItem.getPhones());
						oldItem.setIs_top_leaders_visible(dataItem.getIs_top_leaders_visible());
						oldItem.setExt_info(shenpiItems);
						
						
						// When a company name was sent and the server returns a company id, that
						// id replaces the locally looked-up one and is cached with the name.
						if(!dataItem.getCompany_name().equals("")
								&& content != null
								&& content.getData() != null
								&& !content.getData().getCustomer_com_id().equals("")
								)
						{
							oldItem.setCustomer_com_id(content.getData().getCustomer_com_id());
							
							DataService.getInstance().saveCompany(content.getData().getCustomer_com_id(), dataItem.getCompany_name(), dataItem.getCompany_name());
						}
						
						// Files and avatar are copied only when they changed, matching what was
						// sent to the server.
						if(filesChanged)
							oldItem.setFiles(dataItem.getFiles());
						
						if(avatarFile != null)
							oldItem.setAvatar(dataItem.getAvatar());
						
						DataService.getInstance().saveCustomerList();
					}
					
					UiUtils.showToast("", 10);
					CrmCreateCustomerActivity.this.finish();
				}
				else
				{
					UiUtils.showToast("", 10);
				}
			}
		});
		task.execute();
	}
	
	private void submitCreate()
	{
		final ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> attachments = new ArrayList<FileItemContent>();
		
		String name = nameEdit.getText().toString().trim();
		if(name.equals("")){
			UiUtils.showToast("客户姓名不能为空", 10);
			return;
		}
		
		if(ownerUids.isEmpty()){
			UiUtils.showToast("客户责任人不能为空", 10);
			return;
		}
		
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		if(phoneRoot.getChildCount() > 0){
			for (int i = 0 ; i < phoneRoot.getChildCount() ; i++)
			{
				View view = phoneRoot.getChildAt(i);
				EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
				String phone = editText.getText().toString().trim();
				if(!phone.equals(""))
					phones.add(phone);
			}
		}
		
		if(emailRoot.getChildCount() > 0){
			for (int i = 0 ; i < emailRoot.getChildCount() ; i++)
			{
				View view = emailRoot.getChildAt(i);
				EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
				String email = editText.getText().toString().trim();
				if(!email.equals(""))
					emails.add(email);
			}
		}
		
		String companyName = companyEdit.getText().toString().trim();
		// Only a company already cached under exactly this trimmed name gets an id; any other name
		// is sent with an empty id.
		CrmCompanyItemContent localCompany = DataService.getInstance().findCompanyByName(companyName);
		String companyId = "";
		if(localCompany != null)
			companyId = localCompany.getId();
		
		String position = positionEdit.getText().toString().trim();
		
		String birthdayStr = "";
		if(birthday != null)
			birthdayStr = dateTimeFormat.format(birthday.getTime());
		
		String remarks = remarkEdit.getText().toString().trim();
		
		final ArrayList<CustomerItemContent> dataList = new ArrayList<CustomerItemContent>();
		final CustomerItemContent dataItem = new CustomerItemContent();
		// true is written as "" and false as "off", matching how initData reads the field.
		dataItem.setIs_top_leaders_visible(topLeadersVisible ? "" : "off");
		dataItem.setName(name);
		dataItem.setCompany_name(companyName);
		dataItem.setCustomer_com_id(companyId);
		dataItem.setPosition(position);
		dataItem.setBirthday(birthdayStr);
		dataItem.setRemark(remarks);
		dataItem.setEmails(emails);
		dataItem.setPhones(phones);
		dataItem.setFollower_uids(followerUids);
		dataItem.setOwner_uids(ownerUids);
		dataItem.setExt_info(shenpiItems);
		
		// A passed-in customer with a non-empty source type keeps it; otherwise "1" is used.
		if(customer != null && !customer.getSource_type().equals(""))
			dataItem.setSource_type(customer.getSource_type());
		else
			dataItem.setSource_type("1");
		
		dataList.add(dataItem);
		
		// Every configRoot child must carry a ShenpiCustomItemContent tag, which each add*Item
		// method sets, or the cast fails.
		for (int i = 0 ; i < configRoot.getChildCount() ; i++)
		{
			View view = configRoot.getChildAt(i);
			
			final ShenpiCustomItemContent shenpiItem = (ShenpiCustomItemContent)view.getTag();
			
			if(!checkItem(shenpiItem))
				return;
			
			shenpiItems.add(shenpiItem);
			
			// Files from custom file and voice rows are collected so they get uploaded together
			// with the main attachments.
			if(isFileType(shenpiItem) && shenpiItem.getValue().getFiles() != null){
				attachments.addAll(shenpiItem.getValue().getFiles());
			}
		}
		
		// With no main attachments, no new avatar and no custom-field files, the create is sent at
		// once without the upload step.
		if(attachmentUploader.getFiles().isEmpty() && avatarFile == null && attachments.isEmpty()){
			createCustomers(dataList);
			return;
		}else{
			//获取图片文件
			attachments.addAll(attachmentUploader.getFiles());
			//获取头像文件，一定要解析file_id接口返回的信息
			if(avatarFile != null)
				attachments.add(avatarFile);
		}
		
		
		// Uploads every collected file, then completes the customer from the results: the avatar
		// gets its URL and file id, and file_ids lists only files that belong to the main
		// attachment area. Files of custom rows are not listed in file_ids; they go out inside
		// ext_info on the items.
		FileUploadManager task = new FileUploadManager(attachments, new FileUploadManager.UploadListener()
		{
			@Override
			public void onUploadStart()
			{
				showProgressDialog();
			}
			
			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> fileList)
			{
				if(avatarFile != null){
					dataItem.setAvatar(avatarFile.getFile_url());
					dataItem.setAvatar_file_id(avatarFile.getFile_id());
					// The avatar is taken out of the result list so it is not counted as a main
					// attachment.
					fileList.remove(avatarFile);
				}
				
				//获取图片文件
				if(!fileList.isEmpty()){
					ArrayList<String> picUrls = new ArrayList<String>();
					for(FileItemContent fileItem : fileList){
						if(attachmentUploader.getFiles().contains(fileItem)){
							picUrls.add(fileItem.getFile_id());
						}
					}
					dataItem.setFile_ids(picUrls);
				}
				
				createCustomers(dataList);
			}
			
			@Override
			public void onUploadFailed()
			{
				// On failure nothing is created, and the form stays filled so the user can submit
				// again.
				dismissProgressDialog();
				UiUtils.showToast("", 10);
			}
		});
		task.start();
	}
	
	
	private void submitUpdate()
	{
		String name = nameEdit.getText().toString().trim();
		
		final ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> attachments = new ArrayList<FileItemContent>();
		
		
		if(name.equals("")){
			UiUtils.showToast("客户姓名不能为空", 10);
			return;
		}
		
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		if(phoneRoot.getChildCount() > 0){
			for (int i = 0 ; i < phoneRoot.getChildCount() ; i++)
			{
				View view = phoneRoot.getChildAt(i);
				EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
				String phone = editText.getText().toString().trim();
				if(!phone.equals(""))
					phones.add(phone);
			}
		}
		
		if(emailRoot.getChildCount() > 0){
			for (int i = 0 ; i < emailRoot.getChildCount() ; i++)
			{
				View view = emailRoot.getChildAt(i);
				EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
				String email = editText.getText().toString().trim();
				if(!email.equals(""))
					emails.add(email);
			}
		}
		
		String companyName = companyEdit.getText().toString().trim();
		String companyId = "";
		// An unchanged company name keeps the stored id; a name cleared to empty sends ""; any
		// other name is looked up locally and sends "" when not found.
		if(companyName.equals(customer.getShowCompanyname())){
			//没有修改客户公司，沿用原公司id
			companyId = customer.getCustomer_com_id();
		}else{
			if(companyName.equals("")){//公司名称为空
				companyId = "";
			}else{
				CrmCompanyItemContent localCompany = DataService.getInstance().findCompanyByName(companyName);
				if(localCompany != null)
					companyId = localCompany.getId();
			}
		}
		
		String position = positionEdit.getText().toString().trim();
		String birthdayStr = "";
		if(birthday != null)
			birthdayStr = dateTimeFormat.format(birthday.getTime());
		String remarks = remarkEdit.getText().toString().trim();
		
		final CustomerItemContent dataItem = new CustomerItemContent();
		dataItem.setIs_top_leaders_visible(topLeadersVisible ? "" : "off");
		dataItem.setName(name);
		dataItem.setCompany_name(companyName);
		dataItem.setCustomer_com_id(companyId);
		dataItem.setPosition(position);
		dataItem.setBirthday(birthdayStr);
		dataItem.setRemark(remarks);
		dataItem.setEmails(emails);
		dataItem.setPhones(phones);
		dataItem.setFollower_uids(followerUids);
		dataItem.setOwner_uids(ownerUids);
		
		dataItem.setAvatar(customer.getAvatar());
		
		// The main attachment list, including already uploaded files, becomes the customer's
		// files, so removing an item here removes it from the customer once filesChanged is set.
		dataItem.setFiles(attachmentUploader.getFiles());
		
		
		for (int i = 0 ; i < configRoot.getChildCount() ; i++)
		{
			View view = configRoot.getChildAt(i);
			
			final ShenpiCustomItemContent shenpiItem = (ShenpiCustomItemContent)view.getTag();
			
			if(!checkItem(shenpiItem))
				return;
			
			shenpiItems.add(shenpiItem);
			
			if(isFileType(shenpiItem) && shenpiItem.getValue().getFiles() != null){
				attachments.addAll(shenpiItem.getValue().getFiles());
			}
		}
		
		// An update skips the upload step when main attachments did not change, no new avatar was
		// chosen and no custom row holds files.
		if(!filesChanged && avatarFile == null && attachments.isEmpty()){
			updateCustomer(dataItem, shenpiItems);
			return;
		}else{
			//获取图片文件
			if(filesChanged)
				attachments.addAll(dataItem.getFiles());
			//获取头像文件，一定要解析file_id接口返回的信息
			if(avatarFile != null)
				attachments.add(avatarFile);
		}
		
		FileUploadManager task = new FileUploadManager(attachments, new FileUploadManager.UploadListener()
		{
			@Override
			public void onUploadStart()
			{
				showProgressDialog();
			}
			
			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> fileList)
			{
				if(avatarFile != null){
					// The uploaded avatar URL replaces the existing one, so updateCustomer can
					// copy it into the cache.
					dataItem.setAvatar(avatarFile.getFile_url());
					
					fileList.remove(avatarFile);
				}
				
				//获取图片文件
				if(!fileList.isEmpty()){
					ArrayList<String> picUrls = new ArrayList<String>();
					for(FileItemContent fileItem : fileList){
						// Only results that are in the customer's main file list become file_ids;
						// custom-field files are left out here as in submitCreate.
						if(dataItem.getFiles() != null && dataItem.getFiles().contains(fileItem)){
							picUrls.add(fileItem.getFile_id());
						}
					}
					dataItem.setFile_ids(picUrls);
				}
				
				updateCustomer(dataItem, shenpiItems);
			}
			
			@Override
			public void onUploadFailed()
			{
				dismissProgressDialog();
				UiUtils.showToast("", 10);
			}
		});
		task.start();
	}
	
	private void showBirthdayPicker()
	{
		UiUtils.hideSoftInput(this, nameEdit);
		
		GregorianCalendar gc;
		int date_year, date_month, date_day;
		if(birthday == null)
		{
			gc = new GregorianCalendar();
			date_year = gc.get(Calendar.YEAR);
	        date_month = gc.get(Calendar.MONTH) + 1;
	        date_day = gc.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			date_year = birthday.get(Calendar.YEAR);
	        date_month = birthday.get(Calendar.MONTH) + 1;
	        date_day = birthday.get(Calendar.DAY_OF_MONTH);
		}
		
		final DatePickDialog datePickDialog = new DatePickDialog(this);
		
        datePickDialog.initDate(date_year, date_month - 1, date_day);
		
		final AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
		.setView(datePickDialog.getView())
		.setPositiveButton("", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int month = datePickDialog.getMonth();
				int day = datePickDialog.getDay();
				int year = datePickDialog.getYear();
				// getMonth is treated as 1-based here too, so one is subtracted for
				// GregorianCalendar.
				birthday = new GregorianCalendar(year, month - 1, day, 0, 0);
				birthdayText.setText(dateFormat.format(birthday.getTime()));
				
			}
		})
		.setNegativeButton("", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
		
		datePickDialog.setOnDateChangeListener(new DatePickDialog.DateChangeListener()
		{
			
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(datePickDialog.getDateTitle());
			}
		});
		
		dialog.setTitle(datePickDialog.getDateTitle());
		
	}
	
	private void addPhoneItem(final String phoneStr)
	{
		final View view = this.getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView titleText = (TextView) view.findViewById(R.id.customer_contact_title);
		titleText.setText("");
		if(!phoneStr.equals(""))
			editText.setText(phoneStr);
		else{
			editText.requestFocus();
			UiUtils.showSoftInput(this, editText);
		}
		
		Button delete = (Button) view.findViewById(R.id.customer_contact_delete_btn);
		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removing the view is enough to drop the number, since submit only reads the rows
				// that remain.
				phoneRoot.removeView(view);
			}
		});
		
		phoneRoot.addView(view);
	}
	
	private void addMultipleItem(final ShenpiCustomItemContent item)
	{
		View tempView = this.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		configRoot.addView(tempView);
		
		ImageView divider = (ImageView)tempView.findViewById(R.id.divider);
		ImageView optionImg = (ImageView)tempView.findViewById(R.id.setting_option_img);
		
		TextView titleText = (TextView)tempView.findViewById(R.id.setting_title);
		titleText.setTextColor(0xffaaaaaa);
		titleText.setText(item.getName());
		final LinearLayout mutipleRoot = (LinearLayout)tempView.findViewById(R.id.setting_mutiple_root);
		
		RelativeLayout itemRoot = (RelativeLayout)tempView.findViewById(R.id.setting_root);
		itemRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				currentItem = item;
				
				ActivityNavigator.openApplicationChoose(CrmCreateCustomerActivity.this, currentItem.getValue(), currentItem.getName());
			}
		});
		
		
		this.addMultipleSelectView(this.getHintText(item), true, false, mutipleRoot, true);
		
		tempView.setTag(item);
		
		if(item.getIs_option().equals("1"))
			optionImg.setVisibility(View.GONE);
		else
			optionImg.setVisibility(View.VISIBLE);
		
		// Runs right away so values merged from an existing customer show on first draw instead of
		// the placeholder.
		this.refreshMultipleItem(item, true);
	}
	
	private void addNormalItem(final ShenpiCustomItemContent item)
	{
		final View tempView = this.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView)tempView.findViewById(R.id.application_item);
		settingItem.setTitleColor(0xffaaaaaa);
		
		ImageView divider = (ImageView)tempView.findViewById(R.id.divider);
		ImageView arrow = (ImageView)tempView.findViewById(R.id.application_arrow);
		
		RelativeLayout itemRoot = (RelativeLayout)tempView.findViewById(R.id.setting_root);
		final ShenpiCustomItemContent itemData = item;
		
		configRoot.addView(tempView);
		
		itemRoot.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				settingItem.onLongPress();
				return true;
			}
		});
		
		String hintText = "";
		if(!itemData.getIs_option().equals("1")){
			hintText = "";
		}
		
		if(isChooseType(item)){
			arrow.setVisibility(View.VISIBLE);
			
			// Choose, date and multi-pick rows set the view up with 0 and input rows with 1; in
			// this code only input rows start editing on tap.
			settingItem.setup(0, itemData.getName(), this.getHintText(itemData), hintText);
			
			itemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					currentItem = item;
					
					// Type 12 opens a single user picker, preselected with the stored user only if
					// that user still resolves locally; the result comes back on request 36 with
					// result code 3.
					if(item.getValue().getType().equals("12")){
						ArrayList<GroupUser> userList = new ArrayList<GroupUser>();
						if(!item.getValue().getValue().equals(""))
						{
							GroupUser groupUser = DataService.getInstance().getGroupUser(item.getValue().getValue());
							if(groupUser != null)
								userList.add(groupUser);
						}
						ActivityNavigator.openUserPicker(CrmCreateCustomerActivity.this, 20, "", userList);
					}else if(item.getValue().getType().equals("15")){
						ActivityNavigator.openGroupPicker(CrmCreateCustomerActivity.this,21,currentItem.getValue().getValue(),null);
					}else if(item.getValue().getType().equals("9")){
						ActivityNavigator.openCustomerPicker(CrmCreateCustomerActivity.this, GroupsBaseActivity.userProfile.getId(), 1);
					}else if(item.getValue().getType().equals("20")){
						// For type 20, a type_extra of exactly "0" is what sets is_outer for the
						// location picker.
						boolean is_outer = item.getValue().getType_extra().equals("0");
						ActivityNavigator.openLocationPicker(CrmCreateCustomerActivity.this, is_outer);
					}else{
						ActivityNavigator.openApplicationChoose(CrmCreateCustomerActivity.this, currentItem.getValue(), "");
					}
				}
			});
		}else if(isInputType(item)){
			itemRoot.setBackgroundResource(R.drawable.transparent);
			arrow.setVisibility(View.GONE);
			
			settingItem.setup(1, itemData.getName(), this.getHintText(itemData), hintText);
			
			// Type 3 is limited to a single line with two decimal places.
			if(item.getValue().getType().equals("3")){
				settingItem.setTextLines(1);
				settingItem.setNumberDecima(2);
			}
			
			itemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					settingItem.startEdit();
				}
			});
			
			settingItem.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener()
			{
				@Override
				public void onTextChanged(String text)
				{
					// Text goes into both value and value_name on every change, so submit and
					// refreshItemValue see the latest input without an explicit save.
					item.getValue().setValue(text);
					item.getValue().setValue_name(text);
				}
			});
		}else if(isDateType(item)){
			arrow.setVisibility(View.GONE);
			settingItem.setup(0, itemData.getName(), this.getHintText(itemData), hintText);
			
			itemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(item.getValue().getType().equals("5"))
					{
						showDatePicker(item, settingItem);
					}else if(item.getValue().getType().equals("6"))
					{
						showDateTimePicker(item, settingItem);
					}
				}
			});
		}else if(isMultiPickType(item)){
			arrow.setVisibility(View.VISIBLE);
			
			settingItem.setup(0, itemData.getName(), this.getHintText(itemData), hintText);
			
			itemRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					currentItem = item;
					
					// Multi-pick fields preselect the stored ids that still resolve to a known
					// user or group; ids that do not resolve are left out.
					if(item.getValue().getType().equals("24")){
						ArrayList<GroupUser> userList = new ArrayList<GroupUser>();
						if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty())
						{
							for(String uid : item.getValue().getValues()){
								GroupUser groupUser = DataService.getInstance().getGroupUser(uid);
								if(groupUser != null)
									userList.add(groupUser);
							}
						}
						ActivityNavigator.openUserPicker(CrmCreateCustomerActivity.this, 30, "", userList);
					}else if(item.getValue().getType().equals("25")){
						ArrayList<Parcelable> groupList = new ArrayList<Parcelable>();
						if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty())
						{
							for(String groupid : item.getValue().getValues()){
								GroupInfo groupInfo = DataService.getInstance().getGroupInfo(groupid);
								if(groupInfo != null)
									groupList.add(groupInfo);
							}
						}
						ActivityNavigator.openMultiGroupPicker(CrmCreateCustomerActivity.this, 31, groupList);
					}
				}
			});
		}
		
		tempView.setTag(item);
		
		// Shows the stored value_name, so values merged from an existing customer appear on first
		// draw.
		refreshItemValue(item);
	}
	
	private String getHintText(ShenpiCustomItemContent item)
	{
		return item.getHint();
	}
	
	private void addEmailItem(final String mailStr)
	{
		final View view = this.getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		EditText editText = (EditText) view.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView titleText = (TextView) view.findViewById(R.id.customer_contact_title);
		titleText.setText("email");
		if(!mailStr.equals(""))
			editText.setText(mailStr);
		else{
			editText.requestFocus();
			UiUtils.showSoftInput(this, editText);
		}
		
		Button delete = (Button) view.findViewById(R.id.customer_contact_delete_btn);
		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				emailRoot.removeView(view);
			}
		});
		
		emailRoot.addView(view);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 8 && resultCode == RESULT_OK)
		{
			// The camera result is read from cameraFilePath, not from the intent; nothing is added
			// if no valid path comes back.
			String tempFilePath = UiUtils.getValidPath(cameraFilePath);
			if(tempFilePath != null && !tempFilePath.equals("")){
				ArrayList<String> pathList = new ArrayList<String>();
				pathList.add(tempFilePath);
				addImages(pathList);
			}
		}
		else if(requestCode == 11 && resultCode == RESULT_OK)
		{
			Bundle args = data.getExtras();
			List<String> photoList = (List<String>)args.getSerializable("key_photos");	
			addImages(photoList);
		}
		else if(requestCode == 31 && resultCode == RESULT_OK)
		{
	        String filepath =data.getStringExtra("INTENT_CHOOSE_FILE_KEY"); 
	        String filename = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY"); 
	        // A picked file whose path is an image joins the picture list; any other file is added
	        // as a named file.
	        if (filepath != null && !filepath.equals(""))
	        {
				if(UiUtils.isImagePath(filepath)){
					ArrayList<String> pathList = new ArrayList<String>();
					pathList.add(filepath);
					addImages(pathList);
				}else{
					addFile(filepath, filename);
				}
	        }
		}
		else if(requestCode == 59 && resultCode == RESULT_OK)
		{
			String tempFilePath = UiUtils.getValidPath(cameraFilePath);
			
			Bitmap bitmap = UiUtils.decodeBitmap(tempFilePath);	
			int orientation = UiUtils.getRotateDegree(tempFilePath);
			// The photo is decoded and written back rotated only when its orientation is not 0;
			// upright photos are left as they are.
			if(orientation != 0)	//仅处理需要旋转的照片
			{
				bitmap = UiUtils.rotateBitmap(orientation, bitmap);
				UiUtils.saveBitmap(tempFilePath, bitmap);
			}
			
			//添加到相册
			UiUtils.addToGallery((Context) this, tempFilePath);
			
			//裁剪
			ActivityNavigator.cropPhoto(this, Uri.fromFile(new File(tempFilePath)), 12);
		}
		else if(requestCode == 60 && resultCode == RESULT_OK)
		{
			Bundle args = data.getExtras();
			List<String> photoList = (List<String>)args.getSerializable("key_photos");	
			// Only the first picked photo is cropped for the avatar.
			ActivityNavigator.cropPhoto(this, Uri.fromFile(new File(photoList.get(0))), 12);
		}
		else if(requestCode == 12 && resultCode == RESULT_OK)
		{
			//使用裁剪好的图片作为头像
			if(data != null)
			{
				// The crop result is read from the fixed cache file tmpUpload.jpg, compressed in
				// place and used as the avatar; the intent is only checked for null.
				String path = UiUtils.getCacheFilePath("tmpUpload.jpg");
				BitmapLoader.compress(path);
				
				setAvatar(path);
			}
		}else if(requestCode == 67 && resultCode == RESULT_OK)
		{
			if(data != null)
			{
				String key = data.getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
				companyEdit.setText(key);
				companyEdit.setSelection(key.length());
			}
		}else if(requestCode == 36 && resultCode == 54)
		{
			ArrayList<String> groupRoleList = data.getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
	        
	        if(groupRoleList != null){
	        	// clear and addAll keep the same list object that the pickers and submit already
	        	// reference; a null result leaves the old owners in place.
	        	ownerUids.clear();
	        	ownerUids.addAll(groupRoleList);
	        	ownerText.setText(UiUtils.getUserNames(ownerUids));
	        }
		
		}
		else if(requestCode == 36 && resultCode == 55)
		{
			ArrayList<String> groupRoleList = data.getStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY");
	        
	        if(groupRoleList != null){
	        	followerUids.clear();
	        	followerUids.addAll(groupRoleList);
	        	watcherText.setText(UiUtils.getUserNames(followerUids));
	        }
		}
		else if(requestCode == 79 && resultCode == RESULT_OK)
		{
			ShenpiCustomValueContent value = (ShenpiCustomValueContent)data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			
			if(value != null){
				// The whole value object is replaced by the returned one; the row is then redrawn
				// as a normal or a select row depending on the type.
				currentItem.setValue(value);
				
				if(isChooseType(currentItem)){
					refreshItemValue(currentItem);
				}else if(isSelectType(currentItem)){
					this.refreshMultipleItem(currentItem, true);
				}
			}
		}
		else if(requestCode == 36 && resultCode == 3)
		{
			ArrayList<GroupUser> userList = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			
			if(userList != null && !userList.isEmpty()){
				// Type 12 keeps only the first returned user, looked up in the cache to get the
				// nickname, while type 24 stores every returned id with joined nicknames.
				if(currentItem.getValue().getType().equals("12")){
					GroupUser groupUser = DataService.getInstance().getGroupUser(userList.get(0).getUser_id());
					if(groupUser != null){
						currentItem.getValue().setValue(groupUser.getUser_id());
						currentItem.getValue().setValue_name(groupUser.getNickname());
					}
				}else if(currentItem.getValue().getType().equals("24")){
					
					ArrayList<String> uidList = new ArrayList<String>();
					for(GroupUser user: userList)
						uidList.add(user.getUser_id());
					
					currentItem.getValue().setValues(uidList);
					currentItem.getValue().setValue_name(UiUtils.getUserNickNames(userList));
				}
				
				refreshItemValue(currentItem);
			}else{
				// An empty user result clears the field: the single value for type 12, the values
				// list for the others.
				if(currentItem.getValue().getType().equals("12")){
					currentItem.getValue().setValue("");
				}else{
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				
				currentItem.getValue().setValue_name("");
				
				refreshItemValue(currentItem);
			}
		}
		else if(requestCode == 36 && resultCode == RESULT_OK)
		{
			ArrayList<GroupInfo> groupList = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			
			if(groupList != null && !groupList.isEmpty()){
				// Type 15 keeps only the first returned group and type 25 all of them; an empty
				// result clears whichever one applies.
				if(currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue(groupList.get(0).getGroup_id());
					currentItem.getValue().setValue_name(groupList.get(0).getGroup_name());
				}else if(currentItem.getValue().getType().equals("25")){
					
					ArrayList<String> groupIdList = new ArrayList<String>();
					for(GroupInfo groupInfo: groupList)
						groupIdList.add(groupInfo.getGroup_id());
					
					currentItem.getValue().setValues(groupIdList);
					currentItem.getValue().setValue_name(UiUtils.getGroupNames(groupList));
				}
				
				refreshItemValue(currentItem);
			}else{
				if(currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue("");
				}else if(currentItem.getValue().getType().equals("25")){
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				
				currentItem.getValue().setValue_name("");
				
				refreshItemValue(currentItem);
			}
		}
		else if(requestCode == 61 && resultCode == RESULT_OK)
		{
			// These locals hide the customerId and customer fields; the screen's own customer is
			// untouched and only currentItem gets the chosen customer's id and name.
			String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			
			CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
			if(customer != null){
				currentItem.getValue().setValue_name(customer.getName());
				currentItem.getValue().setValue(customer.getId());
			}else{
				currentItem.getValue().setValue("");
				currentItem.getValue().setValue_name("");
			}
			
			
			refreshItemValue(currentItem);
		}
        //处理地址选择
        else if(requestCode == 53 && resultCode == RESULT_OK)
        {
        	String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
        	String lng = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
        	String name = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
        	
        	// The place name is both the stored and the shown value, and values holds the
        	// coordinates as longitude then latitude.
        	currentItem.getValue().setValue_name(name);
        	currentItem.getValue().setValue(name);
        	
        	currentItem.getValue().setValues(new ArrayList<String>());
        	currentItem.getValue().getValues().add(lng);
        	currentItem.getValue().getValues().add(lat);
        	
        	refreshItemValue(currentItem);
        }
	}
	
	private void setAvatar(String storePath)
	{
		ImageLoader.getInstance().displayLocalImage(storePath, avatarView, ImageOptions.getAvatarOptions(), this.imageLoadingListener);
		avatarView.setTag(storePath);
		
		addAvatarBtn.setVisibility(View.INVISIBLE);
		
		if(avatarFile == null)
			avatarFile = new FileItemContent();
		
		avatarFile.setFile_path(storePath);
		avatarFile.setFile_id("");
		avatarFile.setFile_url("");
		avatarFile.setType("1");
	}
	
	private void addImages(List<String> pathList)
	{
		for(String path : pathList){
			FileItemContent imageItem = new FileItemContent();
			imageItem.setFile_path(path);
			imageItem.setType("1");
			
			currentUploader.addFile(imageItem);
			
			if(currentUploader != attachmentUploader){
				if(currentItem.getValue().getFiles() == null){
					currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
				}
				currentItem.getValue().getFiles().add(imageItem);
			}
		}
		
		if(currentUploader != attachmentUploader){
			for (int i = 0 ; i < configRoot.getChildCount() ; i++)
			{
				View view = configRoot.getChildAt(i);
				// Rows are matched by identity with the item, so the row is found only if it holds
				// this exact object.
				if(view.getTag() == currentItem){
					final TextView textView = (TextView) view.findViewById(R.id.setting_text);
					textView.setText("");
					break;
				}
			}
		}else{
			filesChanged = true;
		}
	}
	
	private void addFile(String path, String name)
	{
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(path);
		fileItem.setType("3");
		fileItem.setFile_name(name);
		
		currentUploader.addFile(fileItem);
		
		if(currentUploader != attachmentUploader){
			if(currentItem.getValue().getFiles() == null){
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(fileItem);
		
			for (int i = 0 ; i < configRoot.getChildCount() ; i++)
			{
				View view = configRoot.getChildAt(i);
				if(view.getTag() == currentItem){
					final TextView textView = (TextView) view.findViewById(R.id.setting_text);
					textView.setText("");
					break;
				}
			}
		}else{
			filesChanged = true;
		}
	}
	
	public void showPhotoMenu(final boolean isHead)
	{
		this.isCustomItemPick = false;
		
		if(!isHead)
			currentUploader = this.attachmentUploader;
		
		UiUtils.hideSoftInput(this, nameEdit);
		
		List<CharSequence> menuList = new ArrayList<CharSequence>();
	      
		menuList.add("");
        menuList.add("");
        if(!isHead)
        	menuList.add("");
        menuList.add("");
		
		final CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
		
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
			.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int index)
				{
					dialog.dismiss();
					
					CharSequence menu = items[index];
					if (menu.equals(""))
					{
						takePhoto(isHead);
					}
					else if (menu.equals(""))
					{
						pickPhoto(isHead);
					}
					else if (menu.equals(""))
					{
						ActivityNavigator.openFilePicker(CrmCreateCustomerActivity.this);
					}
				}
			}).setTitle("").create();
		
		dialog.show();
	}
	
	public void showCustomItemPhotoMenu(AttachmentManager attach, ShenpiCustomItemContent item)
	{
		this.currentUploader = attach;
		this.currentItem = item;
		this.isCustomItemPick = true;
		
		List<CharSequence> menuList = new ArrayList<CharSequence>();
	      
		menuList.add("");
        menuList.add("");
        if(item.getValue().getType().equals("4"))
        	menuList.add("");
        menuList.add("");
        
        final CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
		
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
			.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int index)
				{
					dialog.dismiss();
					
					CharSequence menu = items[index];
					if (menu.equals(""))
					{
						takePhoto(false);
					}
					else if (menu.equals(""))
					{
						pickPhoto(false);
					}
					else if (menu.equals(""))
					{
						ActivityNavigator.openFilePicker(CrmCreateCustomerActivity.this);
					}
				}
			}).setTitle("").create();
		
		dialog.show();
	}
	
	public void takePhoto(boolean isHead)
	{
		cameraFilePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
		if(isHead)
			startActivityForResult(intent, 59);
		else
			startActivityForResult(intent, 8);
	}
	
	public void pickPhoto(boolean isHead)
	{
		if(isHead)
			ActivityNavigator.pickPhotosForResult(this, true, 60);
		else
			ActivityNavigator.pickPhotos(this, false);
	}
	
	private void addVoiceFile(String path, String length)
	{
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(path);
		fileItem.setType("2");
		fileItem.setLength(length);
		
		currentUploader.addFile(fileItem);
		
		if(currentItem.getValue().getFiles() == null){
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		currentItem.getValue().getFiles().add(fileItem);
		
		for (int i = 0 ; i < configRoot.getChildCount() ; i++)
		{
			View view = configRoot.getChildAt(i);
			if(view.getTag() == currentItem){
				final TextView textView = (TextView) view.findViewById(R.id.setting_text);
				textView.setText("");
				break;
			}
		}
	}
	
	private void addMultipleSelectView(String title, boolean isSelectViewGroup, boolean haveArrow, LinearLayout mutipleRoot, boolean isOption)
	{		
		View contentView = this.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView imgView = (ImageView) contentView.findViewById(R.id.mutiple_icon);
		TextView textView = (TextView) contentView.findViewById(R.id.mutiple_text);
		
		textView.setText(title);
		mutipleRoot.addView(contentView);
		
		if(isSelectViewGroup){
			textView.setTextColor(0xffaaaaaa);
			imgView.setVisibility(View.GONE);
		}else{
			textView.setTextColor(0xff333333);
			if(haveArrow)
				imgView.setVisibility(View.VISIBLE);
			else
				imgView.setVisibility(View.GONE);
		}
		
		if(!isOption)
			textView.setTextColor(HINT_TEXT_COLOR);
	}
	
	private void addSingleSelectView(String title, boolean haveArrow, LinearLayout mutipleRoot, boolean isOption)
	{		
		View contentView = this.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView imgView = (ImageView) contentView.findViewById(R.id.mutiple_icon);
		TextView textView = (TextView) contentView.findViewById(R.id.mutiple_text);
		
		textView.setText(title);
		mutipleRoot.addView(contentView);
	
		imgView.setVisibility(View.GONE);
		
		if(!isOption)
			textView.setTextColor(HINT_TEXT_COLOR);
		else
			textView.setTextColor(0xff333333);
	}
	
	//更新界面上的值
	private void refreshItemValue(ShenpiCustomItemContent item)
	{
		// Puts value_name into the row's setting view; it expects rows built by addNormalItem,
		// since those are the ones whose layout contains application_item.
		for (int i = 0 ; i < configRoot.getChildCount() ; i++)
		{
			View view = configRoot.getChildAt(i);
			if(view.getTag() == item){
				ApplicationCustomerSettingItemView textView = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
				textView.setTextContent(item.getValue().getValue_name());
				textView.refreshView();
				break;
			}
		}
	}
	
	private void refreshMultipleItem(ShenpiCustomItemContent item, boolean isSelectViewGroup)
	{
		boolean isMuti = (item.getValue().getType().equals("8"));
		
		for (int i = 0 ; i < configRoot.getChildCount() ; i++)
		{
			View view = configRoot.getChildAt(i);
			if(view.getTag() == item){
				LinearLayout mutipleRoot = (LinearLayout)view.findViewById(R.id.setting_mutiple_root);
				mutipleRoot.removeAllViews();
				
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
					this.addMultipleSelectView(getHintText(item), true, isMuti, mutipleRoot, isSelectViewGroup);
				}else{
					if(item.getValue().getType().equals("7")){
						this.addSingleSelectView(item.getValue().getValues().get(0), false, mutipleRoot, isSelectViewGroup);
					}else{
						for(String unit : item.getValue().getValues()){
							this.addMultipleSelectView(unit, false, isMuti, mutipleRoot, isSelectViewGroup);
						}
					}
				}
				
				break;
			}
		}
	}
	
	//审核自定义条目是否已编辑
	public boolean isItemEdited(ShenpiCustomItemContent itemContent)
	{
		// Returns true at the first difference between the item and the snapshot with the same
		// key, and false when there is no such snapshot, which is always the case in create mode
		// where originItems stays empty. Select and multi-pick values are compared by size and
		// membership, so a reordered list counts as unchanged.
		for(ShenpiCustomItemContent item : originItems){
			if(item.getKey().equals(itemContent.getKey())){
				if(isInputType(itemContent)){
					if(!itemContent.getValue().getValue().equals(item.getValue().getValue()))
						return true;
				}else if(isChooseType(itemContent) || isDateType(itemContent)){
					if(!itemContent.getValue().getValue().equals(item.getValue().getValue()))
						return true;
				}else if(isSelectType(itemContent) || isMultiPickType(itemContent)){
					ArrayList<String> values = new ArrayList<String>();
					ArrayList<String> valuesOrigin = new ArrayList<String>();
					
					if(itemContent.getValue().getValues() != null)
						values = itemContent.getValue().getValues();
					if(item.getValue().getValues() != null)
						valuesOrigin = item.getValue().getValues();
					
					if(values.size() != valuesOrigin.size()){
						return true;
					}
					
					for(String value : values){
						if(!valuesOrigin.contains(value))
							return true;
						
					}
				}else if(isFileType(itemContent)){
					ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
					ArrayList<FileItemContent> filesOrigin = new ArrayList<FileItemContent>();
					
					if(itemContent.getValue().getFiles() != null)
						files = itemContent.getValue().getFiles();
					if(item.getValue().getFiles() != null)
						filesOrigin = item.getValue().getFiles();
					
					// 存在未上传的新文件即视为已编辑
					boolean deleted = true;
					// Any file with an empty file id has not been uploaded yet, so its presence
					// alone counts as an edit.
					for(FileItemContent file : files){
						if(file.getFile_id().equals("")){
							deleted = false;
							break;
						}
					}
					
					if(!deleted)
						return true;
					
					// Otherwise the ids are compared as sets of equal size: files a and b against
					// an original b and a count as unchanged, while a against an original a and b
					// counts as changed.
					if(files.size() == filesOrigin.size()){
						for(FileItemContent file : files){
							boolean haveFile = false;
							for(FileItemContent originFile : filesOrigin){
								if(file.getFile_id().equals(originFile.getFile_id())){
									haveFile = true;
									break;
								}
							}
							
							if(!haveFile)
								return true;
						}
					}else{
						return true;
					}
				}
					
				break;
			}
		}
		
		return false;
	}
	
	//验证用户在审批自定义条目中填写的数据是否符合提交条件
	private boolean checkItem(ShenpiCustomItemContent item)
	{
		//判断内容
		boolean returnValue = true;
		
		//附件
		if(item.getValue().getType().equals("19")){
			// Type 19 reads its minimum file count from type_extra, with 0 as the fallback passed
			// to UiUtils.parseInt. With a minimum of 3, two files fail; zero files fail only when
			// the item is required, so an optional field may be left empty despite its minimum.
			int minCount = UiUtils.parseInt(item.getValue().getType_extra(), 0);
			int curCount = 0;
			if(item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()){
				curCount = item.getValue().getFiles().size();
			}
			
			if(curCount >0 && curCount < minCount){
				UiUtils.showToast("\""+item.getName()+"\"数量不能少于"+minCount+"", 10);
				returnValue = false;
			}else if(!item.getIs_option().equals("1") && curCount == 0){
				UiUtils.showToast(""+item.getName()+"\"", 10);
				returnValue = false;
			}
		}else if(item.getValue().getType().equals("23")){//手机
			// For mobile, phone and email types, an optional item is checked only when it is
			// non-empty, while a required item is always passed to the validator, so an empty
			// required field fails the check.
			if(item.getIs_option().equals("1")){
				if(!item.getValue().getValue().equals("")){
					if(!ValidateUtils.isMobile(item.getValue().getValue())){
						UiUtils.showToast("\""+item.getName()+"\"不是个有效的手机号码", 10);
						returnValue = false;
					}
				}
			}else{
				if(!ValidateUtils.isMobile(item.getValue().getValue())){
					UiUtils.showToast("\""+item.getName()+"\"不是个有效的手机号码", 10);
					returnValue = false;
				}
			}
		}else if(item.getValue().getType().equals("22")){//电话
			if(item.getIs_option().equals("1")){
				if(!item.getValue().getValue().equals("")){
					if(!ValidateUtils.isPhone(item.getValue().getValue())){
						UiUtils.showToast("\""+item.getName()+"\"不是个有效的电话号码", 10);
						returnValue = false;
					}
				}
			}else{
				if(!ValidateUtils.isPhone(item.getValue().getValue())){
					UiUtils.showToast("\""+item.getName()+"\"不是个有效的电话号码", 10);
					returnValue = false;
				}
			}
		}else if(item.getValue().getType().equals("21")){//邮箱
			if(item.getIs_option().equals("1")){
				if(!item.getValue().getValue().equals("")){
					if(!ValidateUtils.isEmail(item.getValue().getValue())){
						UiUtils.showToast("\""+item.getName()+"\"不是个有效的邮箱", 10);
						returnValue = false;
					}
				}
			}else{
				if(!ValidateUtils.isEmail(item.getValue().getValue())){
					UiUtils.showToast("\""+item.getName()+"\"不是个有效的邮箱", 10);
					returnValue = false;
				}
			}
		}else if(item.getValue().getType().equals("17")){
			
		}else if(item.getIs_option().equals("1")){
			
		}else{
			// Required items need a non-empty value for input, choose and date types, a non-empty
			// values list for select and multi-pick types, and at least one file for file and
			// voice types.
			if(isInputType(item)){
				if(item.getValue().getValue().equals("")){
					UiUtils.showToast(""+item.getName()+"\"", 10);
					returnValue = false;
				}
			}else if(isChooseType(item) || isDateType(item)){
				if(item.getValue().getValue().equals("")){
					UiUtils.showToast(""+item.getName()+"\"", 10);
					returnValue = false;
				}
			}else if(isSelectType(item) || isMultiPickType(item)){
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
					UiUtils.showToast(""+item.getName()+"\"", 10);
					returnValue = false;
				}
			}else if(isFileType(item)){
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
					UiUtils.showToast(""+item.getName()+"\"", 10);
					returnValue = false;
				}
			}
		}
		
		// At most one toast is shown per item, and the submit loops stop at the first item that
		// returns false.
		return returnValue;
	}
}
