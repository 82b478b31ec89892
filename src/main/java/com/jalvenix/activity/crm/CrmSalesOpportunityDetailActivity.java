/*
 * Shows one CRM sales opportunity and lets a customer manager change its sale phase, attach photos
 * or documents, and read or add comments. onCreate reads the id from the intent and wires the
 * views, and then LoadDetailTask fetches the detail off the main thread and hands it to
 * bindOpportunity, which derives all visible state from opportunityContent. Each edit builds a
 * content object and passes it to submitUpdate, which on success makes that object the current
 * content, rebinds and returns it to the caller through setResult. While the comment panel is open
 * it takes activity results, the back key and matching incoming comment notices.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.task.CrmConfigCache;
import com.jalvenix.request.SalesOpportunitySaveTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.CommentPanel.CommentPanelListener;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.AttachmentManager.AttachmentListener;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrmSalesOpportunityDetailActivity extends GroupsBaseActivity 
{
	public static final String NOTIFY_ACTION = "action.notify.saleOpportunity";
	
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	
	private TextView leftTitleText;
	private TextView rightTitleText;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
		
	
	private RelativeLayout bottomLayout;    //反馈
	
	/**
	 * Shows the comment count from updateCommentCount, capped at 99.
	 */
	private TextView feedCountText;

	private RelativeLayout scrollRoot;
	private LoadingView loadingView;
	
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	
	private LinearLayout addFileButton;
	private LinearLayout addFileRoot;
	
	private ImageView stateImage;
	
	/**
	 * Taken from the intent in onCreate and used for three things: fetching the detail, matching
	 * incoming notices in onReceiveMessage, and building the unread key cleared after loading.
	 */
	private String salesOpportunityId;
	/**
	 * Null until LoadDetailTask finishes, so bindOpportunity and the edit paths must not run
	 * before that. It is replaced after a successful submitUpdate and after an edit result in
	 * onActivityResult.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent opportunityContent;
	
	/**
	 * Built again on every bindOpportunity call, so its edit flag follows the current manager
	 * check.
	 */
	private AttachmentManager fileManager;
	/**
	 * Non-null only while a panel exists. It is set back to null only by the non-animated close
	 * callback, and while it is set, onActivityResult, onKeyDown and onReceiveMessage hand their
	 * input to the panel.
	 */
	private CommentPanel commentPanel = null;
	
	/**
	 * Refilled from CrmConfigCache on each phase-row click before the dialog opens, so dialog row
	 * positions line up with this list.
	 */
	private ArrayList<SaleStep> saleSteps = new ArrayList<SaleStep>();
	
	/**
	 * Consumed once in LoadDetailTask.onPostExecute, which opens the comment panel right after the
	 * first bind and then clears the flag.
	 */
	private boolean openCommentOnStart = false;
	
	/**
	 * The banner flag is ignored, and any data change only recounts the comments.
	 */
	@Override
	public void onDataChanged(boolean banner)
	{
		updateCommentCount();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_crm_sales_opportunity_detail);

		salesOpportunityId = getIntent().getStringExtra("INTENT_SALES_OPPORTUNITY_ID_KEY");
		openCommentOnStart = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		
		// Views must be bound before the task starts, because onPreExecute touches loadingView,
		// rightButton and scrollRoot.
		initViews();
		
		// Runs on BaseRequestTask.EXECUTOR rather than AsyncTask's default serial executor.
		new LoadDetailTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		
	}
	
	private void initViews()
	{
		rootLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_detail_root);
		
		contentLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_detail_content);
		
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("");
		rightTitleText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("");
		
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				finish();
			}
			
		});
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// The edit button is hidden during loading and shown by bindOpportunity only to customer
		// managers, so opportunityContent is normally set by the time this fires.
		rightButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if(UiUtils.isActionAllowed(CrmSalesOpportunityDetailActivity.this, ""))
				{
					ActivityNavigator.editSalesOpportunity(CrmSalesOpportunityDetailActivity.this, opportunityContent);
				}
				
			}
			
		});

		turnoverTimeLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_turnover_time_root);
		describeLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_describe_root);
		
		nameText = (TextView)findViewById(R.id.sales_opportunity_name);
		customerText = (TextView)findViewById(R.id.sales_opportunity_customer_text);
		phaseText = (TextView)findViewById(R.id.sales_opportunity_phase_text);
		
		turnoverTimeText = (TextView)findViewById(R.id.sales_opportunity_turnover_time);
		turnoverMoneyText = (TextView)findViewById(R.id.sales_opportunity_turnover_money);
		
		feedCountText = (TextView)findViewById(R.id.sales_opportunity_detail_bottom_feed_num);
		
		bottomLayout =  (RelativeLayout)findViewById(R.id.sales_opportunity_detail_bottom);
		bottomLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				showCommentPanel();
			}
			
		});
		
		customerLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_customer_root);
		customerArrow = (LinearLayout)findViewById(R.id.sales_opportunity_customer_right_arrow);
		phaseArrow = (LinearLayout)findViewById(R.id.sales_opportunity_phase_arrow);
		
		phaseLayout = (RelativeLayout)findViewById(R.id.sales_opportunity_phase_root);
		// Only customer managers get the dialog. The sale steps load asynchronously, and only a
		// successful load copies them into saleSteps and opens the dialog. bindOpportunity later
		// installs an identical listener.
		phaseLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isCurrentUserCustomerManager())
				{	
					CrmConfigCache.load(CrmConfigCache.SALE_STEP,new CrmConfigCache.LoadCallback(){
						@Override
						public void onLoaded(boolean succ,Object data){
							if(succ){
								ArrayList<SaleStep> steps = (ArrayList<SaleStep>)data;
								saleSteps.clear();
								saleSteps.addAll(steps);
								showPhaseDialog();
							}
						}
					});
				}
			}
			
		});
		
		realInfoRoot = (LinearLayout)findViewById(R.id.sales_opportunity_real_info_root);
		realTurnoverTimeText = (TextView)findViewById(R.id.sales_opportunity_turnover_time_real);
		realTurnoverMoneyText = (TextView)findViewById(R.id.sales_opportunity_turnover_money_real);
		
		describeText = (TextView)findViewById(R.id.sales_opportunity_describe);
		sourceText = (TextView)findViewById(R.id.sales_opportunity_source_text);
		
		scrollRoot = (RelativeLayout)findViewById(R.id.scroll_root);
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		picScrollView = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout)findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)findViewById(R.id.file_root);
		
		addFileButton = (LinearLayout)findViewById(R.id.sales_opportunity_add_file_btn);
		addFileButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				showAddFileDialog();
			}
			
		});
		addFileRoot = (LinearLayout)findViewById(R.id.sales_opportunity_add_file_root);
		
		stateImage = (ImageView)findViewById(R.id.sales_opportunity_state_img);

		// opportunityContent is still null here, so this shows 0 until the detail loads.
		updateCommentCount();
	}
	
	/**
	 * Counts the comments of the current content, or 0 when the content or its list is null. For
	 * example, 150 comments display as "99".
	 */
	private void updateCommentCount()
	{
		int count = 0;
		if(opportunityContent != null && opportunityContent.getComments() != null)
		{
			count = opportunityContent.getComments().size();
			count = Math.min(count, 99);
		}
		feedCountText.setText(count + "");
	}
	
	/**
	 * A second call while a panel exists does nothing. The animated open shrinks the content
	 * layout to 95% over 300 ms and the animated close restores it. Only the non-animated close
	 * drops the reference and recounts, which lets showCommentPanel create a new panel next time.
	 */
	private void showCommentPanel()
	{
		if(commentPanel == null)
		{
			commentPanel = new CommentPanel(this, rootLayout, opportunityContent,
				new CommentPanelListener()
				{

					@Override
					public void onOpen(boolean animated)
					{
						if(animated)
						{
							ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
						}
					}

					@Override
					public void onClose(boolean animated)
					{
						if(!animated)
						{
							commentPanel = null;
							updateCommentCount();
						}
						else
						{
							ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(1f).scaleY(1f);
						}
					}
					
			});
			
			commentPanel.show(true);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{    
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // While a panel exists, every result goes to it and none of the branches below run.
	    if(commentPanel != null)
	    {
	    	commentPanel.onActivityResult(requestCode, resultCode, data);
	    }
	    else if (requestCode == 72 && resultCode == RESULT_OK)
	    {
	    	// The returned content replaces the current one, and it is passed on to this
	    	// activity's caller through setResult.
	    	opportunityContent = (SalesOpportunityContent) data.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
	    	bindOpportunity();
	    	Intent intent = new Intent();
	    	intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunityContent);
	    	setResult(RESULT_OK, intent);
	    	
	    }
	    else if (requestCode == 8 && resultCode == RESULT_OK)
		{
	    	// Request 8 comes from launchCamera, which set cameraImagePath. A null or empty
	    	// prepared path is ignored.
	    	String imagePath = UiUtils.prepareImageFile(cameraImagePath);
	    	
	    	if(imagePath != null && !imagePath.equals(""))
	    	{
	    		ArrayList<String> files = new ArrayList<String>();
				files.add(imagePath);
		    	addPhotoFiles(files);
	    	}
		}
		else if (requestCode == 11 && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			// The picked photo paths arrive as a serializable list under "key_photos".
			ArrayList<String> selectedFiles = (ArrayList<String>) bundle.getSerializable("key_photos");
	        
			addPhotoFiles(selectedFiles);
		}
		else if (requestCode == 31 && resultCode == RESULT_OK)
		{
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String displayName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(filePath != null && !filePath.equals(""))
			{
				// Image files join the photo path with type "1", and everything else becomes a
				// document with its display name and type "3".
				if(UiUtils.isImageFile(filePath))
		    	{
					ArrayList<String> files = new ArrayList<String>();
					files.add(filePath);
					addPhotoFiles(files);
		    	}
		    	else
		    	{
		    		addDocumentFile(filePath, displayName);
		    	}
			}
		}
		else if (requestCode == 59 && resultCode == RESULT_OK) 
		{
			// Decodes the photo, rotates it by getImageDegree and saves it back when the degree is
			// not zero, registers it with the media scanner, and then starts cropping with request
			// code 12.
			String filePath = UiUtils.prepareImageFile(cameraImagePath);
			
			Bitmap bm = UiUtils.decodeBitmap(filePath);
			
			int degree = UiUtils.getImageDegree(filePath);
			if(degree != 0)
			{
				bm = UiUtils.rotateBitmap(degree, bm);
				UiUtils.saveBitmap(filePath, bm);
			}
			
			UiUtils.scanMediaFile(CrmSalesOpportunityDetailActivity.this, filePath);
			
			ActivityNavigator.cropImage(CrmSalesOpportunityDetailActivity.this, Uri.fromFile(new File(filePath)), 12);
		}
		else if (requestCode == 60 && resultCode == RESULT_OK) 
		{
			if (data != null) 
			{
				Uri uri = data.getData();
				// A picked image URI goes straight to cropping, also with request 12.
				ActivityNavigator.cropImage(CrmSalesOpportunityDetailActivity.this, uri, 12);
			}
		}
		else if (requestCode == 12 && resultCode == RESULT_OK) 
		{
			if (data != null)
			{
				// After a crop, any cached bitmap for the temporary upload path is dropped from
				// BitmapLoader.
				String filePath = UiUtils.getTempFilePath("tmpUpload.jpg");
				BitmapLoader.clearCache(filePath);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes an open comment panel with animation and consumes the key, so the activity
		// stays open.
		if(commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			commentPanel.dismiss(true);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Guards against stacking two phase dialogs, and the dismiss listener clears it.
	 */
	private AlertDialog phaseDialog = null;
	private void showPhaseDialog()
	{
		if(phaseDialog == null)
		{
			ArrayList<String> items = new ArrayList<String>();
			for (int i = 0; i < saleSteps.size(); i++)
			{
				// Each step shows as "key value%". Two extra rows follow the steps, so for 3
				// steps, indices 0 to 2 are steps and 3 and 4 are the extra rows.
				items.add(saleSteps.get(i).getKey() + " " + saleSteps.get(i).getValue() + "%");
			}
			
			items.add("");
			items.add("");
			final CharSequence[] itemsCharSequence = items.toArray(new CharSequence[items.size()]);
			
			AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
			builder.setItems(itemsCharSequence, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					CharSequence item = itemsCharSequence[which];
					if (item.equals(""))
					{
					}
					else if (item.equals(""))
					{
						// Edits a clone, so the displayed content changes only after submitUpdate
						// succeeds.
						SalesOpportunityContent saveOpportunity = (SalesOpportunityContent) opportunityContent.clone();
						saveOpportunity.setIs_miss("1");
						submitUpdate(saveOpportunity, "TYPE_UPDATE_PHASE");
					}
					else
					{
						// Only indices inside saleSteps are treated as steps, which keeps the
						// extra rows out of this branch.
						if (which < saleSteps.size())
						{
							String phaseContentString = saleSteps.get(which).getValue();
							SalesOpportunityContent saveOpportunity = (SalesOpportunityContent) opportunityContent.clone();
							saveOpportunity.setSale_phase_key(saleSteps.get(which).getKey());
							saveOpportunity.setSale_phase_value(saleSteps.get(which).getValue());
							// A step valued "100" needs the actual deal sum first. Any other step
							// clears the actual date and sum and sets is_miss to "0" before
							// saving.
							if (phaseContentString.equals("100"))
							{
								showRealDealSumDialog(saveOpportunity);
							}
							else
							{
								saveOpportunity.setReal_deal_date("");
								saveOpportunity.setReal_deal_sum("");
								saveOpportunity.setIs_miss("0");
								
								submitUpdate(saveOpportunity, "TYPE_UPDATE_PHASE");
							}
						}
					}
				}
			});

			phaseDialog = builder.create();
			phaseDialog.show();
			
			// The listener is attached after show(), and dismissing the dialog clears phaseDialog
			// so the next click can build a fresh one.
			phaseDialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					phaseDialog = null;
				}
			});
		}
	}
	
	/**
	 * Asks for the actual deal sum and then saves the cloned phase change. The field is prefilled
	 * with the estimated sum without commas, so "12,500.00" becomes "12500.00", with the cursor at
	 * the end and decimal number input.
	 */
	private void showRealDealSumDialog(final SalesOpportunityContent saveOpportunity)
	{
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "\u5b9e\u9645\u6210\u4ea4\u91d1\u989d");
		View layout = DialogUtils2.inflateTextEntry(this);
		builder.setView(layout);
		final EditText edittext = (EditText)layout.findViewById(R.id.dialog_edit);
		String dealString = saveOpportunity.getEstimated_deal_sum().replace(",", "");
		edittext.setText(dealString);
		edittext.setSelection(dealString.length());
		edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

		edittext.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// trims the input when it has more than two decimal places
				String ss =s.toString();  
		          int pos =ss.indexOf(".");   
		            if(pos>0)   
		                if((pos+2)<(ss.length()-1))   
		                    s.delete(pos+2, ss.length()-1);   
			}
		});
		builder.setPositiveButton("", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String number = edittext.getText().toString();
				UiUtils.hideKeyboard(CrmSalesOpportunityDetailActivity.this, edittext);
				
				Date currentDate = new Date();
				// The actual deal date is always today, formatted as yyyy-MM-dd.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateString = format.format(currentDate);      
				
				// A non-empty entry is parsed, falling back to 0.0, and reformatted with two
				// decimals, so "12500.5" becomes "12500.50". An empty entry is saved as empty.
				if(!number.equals(""))
				{
					DecimalFormat df = new DecimalFormat("0.00");
					double sum = UiUtils.parseDouble(number, 0.0);
					number = df.format(sum);
				}
				
				saveOpportunity.setReal_deal_sum(number);
				saveOpportunity.setReal_deal_date(dateString);
				saveOpportunity.setIs_miss("0");
				submitUpdate(saveOpportunity, "TYPE_UPDATE_PHASE");
				
			}
		});
		builder.setNegativeButton("", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UiUtils.hideKeyboard(CrmSalesOpportunityDetailActivity.this, edittext);
			}
		});
		builder.show();
		// Shows the keyboard after the dialog is shown, so typing can start at once.
		UiUtils.showKeyboard(CrmSalesOpportunityDetailActivity.this, edittext);
	}
	
	/**
	 * Looks up the customer in DataService by the opportunity's customer id, and returns false
	 * when the customer is not found. It needs opportunityContent to be non-null.
	 */
	private boolean isCurrentUserCustomerManager()
	{
		//是否在联系人的管理员名单中
		CustomerItemContent customerContent = DataService.getInstance().getCustomer(opportunityContent.getCustomer_id());
		if(customerContent != null && customerContent.isCustomerManager(currentUser.getId()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private TextView nameText;
	private TextView customerText;
	private TextView phaseText;
	
	private TextView turnoverTimeText;
	private TextView turnoverMoneyText;
	private TextView describeText;
	private TextView sourceText;
	
	private LinearLayout customerArrow;
	private LinearLayout phaseArrow;
	private RelativeLayout customerLayout;
	private RelativeLayout phaseLayout;
	private RelativeLayout turnoverTimeLayout;
	
	private RelativeLayout describeLayout;
	
	private LinearLayout realInfoRoot;
	private TextView realTurnoverTimeText;
	private TextView realTurnoverMoneyText;
	
	/**
	 * Rebuilds every view from opportunityContent. It runs after loading, after an edit result and
	 * after each successful save, so it must be safe to call repeatedly.
	 */
	private void bindOpportunity()
	{
		nameText.setText(opportunityContent.getName());
		
		String customerString = "";
		CustomerItemContent customerContent = DataService.getInstance().getCustomer(opportunityContent.getCustomer_id());
		// The customer row opens the customer detail and shows its arrow only when the customer is
		// found locally. The label is "name-company" when a company name is present.
		if(customerContent != null)
		{
			if(customerContent.getShowCompanyname().equals(""))
			{
				customerString = customerContent.getName();
			}
			else
			{
				customerString = customerContent.getName() + "-" + customerContent.getShowCompanyname();
			}
			customerLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					ActivityNavigator.openCustomerDetail(CrmSalesOpportunityDetailActivity.this,opportunityContent.getCustomer_id());
				}
			});
			customerArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			customerLayout.setOnClickListener(null);
			customerArrow.setVisibility(View.GONE);
		}
		
		// Customer managers get the add-file row, the edit button and the phase arrow, and
		// everyone else gets none of them.
		if(isCurrentUserCustomerManager())
		{
			addFileRoot.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			
			phaseArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			addFileRoot.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			
			phaseArrow.setVisibility(View.GONE);
		}
		
		customerText.setText(customerString);
		
		// An empty estimated deal date hides its row.
		if(opportunityContent.getEstimated_deal_date().equals(""))
		{
			turnoverTimeLayout.setVisibility(View.GONE);
		}
		else
		{
			turnoverTimeLayout.setVisibility(View.VISIBLE);
		}
		turnoverTimeText.setText(opportunityContent.getEstimated_deal_date());
		turnoverMoneyText.setText(UiUtils.formatNumber(opportunityContent.getEstimated_deal_sum(), 2));
		
		// A missed flag of "1" overrides the phase. With no phase key and no miss, phaseText keeps
		// whatever it showed before.
		if(opportunityContent.getIs_miss().equals("1"))
		{
			phaseText.setText("");
		}
		else if (opportunityContent.getSale_phase_key() != null && !opportunityContent.getSale_phase_key().equals(""))
		{
			phaseText.setText(opportunityContent.getSale_phase_key() + " " + opportunityContent.getSale_phase_value() + "%");
		}
		
		
		if(opportunityContent.getDesc().equals(""))
		{
			describeLayout.setVisibility(View.GONE);
		}
		else
		{
			describeLayout.setVisibility(View.VISIBLE);
		}
		describeText.setText(opportunityContent.getDesc());
		sourceText.setText(buildSourceText(opportunityContent));
		
		// The actual deal block and the state image appear only for a phase valued "100" that is
		// not marked missed.
		if (opportunityContent.getSale_phase_value().equals("100") && !opportunityContent.getIs_miss().equals("1"))
		{
			realInfoRoot.setVisibility(View.VISIBLE);
			realTurnoverMoneyText.setText(UiUtils.formatNumber(opportunityContent.getReal_deal_sum(), 2));
			realTurnoverTimeText.setText(opportunityContent.getReal_deal_date());
			stateImage.setVisibility(View.VISIBLE);
		}
		else
		{
			realInfoRoot.setVisibility(View.GONE);
			stateImage.setVisibility(View.GONE);
		}
		
		phaseLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isCurrentUserCustomerManager())
				{	
					CrmConfigCache.load(CrmConfigCache.SALE_STEP,new CrmConfigCache.LoadCallback(){
						@Override
						public void onLoaded(boolean succ,Object data){
							if(succ){
								ArrayList<SaleStep> steps = (ArrayList<SaleStep>)data;
								saleSteps.clear();
								saleSteps.addAll(steps);
								showPhaseDialog();
							}
						}
					});
				}
			}
			
		});
		
		// The edit flag passed to the attachment manager is the manager check.
		fileManager = new AttachmentManager(this, isCurrentUserCustomerManager(), picScrollView, picRoot, fileRoot, null, new AttachmentListener()
		{
			@Override
			public void onDeleteFile(final Object fileItemData)
			{
				// The kept file ids and items exclude the deleted file id. They are written onto
				// opportunityContent itself, not a clone, before being submitted.
				FileItemContent fileItem = (FileItemContent) fileItemData;
				if(opportunityContent.getFiles() != null)
				{
					ArrayList<String> fileIdArrayList = new ArrayList<String>();
					ArrayList<FileItemContent> fileItemArrayList = new ArrayList<FileItemContent>();
					for (FileItemContent item : opportunityContent.getFiles())
					{
						if (!item.getFile_id().equals(fileItem.getFile_id()))
						{
							fileIdArrayList.add(item.getFile_id());
							fileItemArrayList.add(item);
						}	
					}
					SalesOpportunityContent saveOpportunity = opportunityContent;
					saveOpportunity.setFile_ids(fileIdArrayList);
					saveOpportunity.setFiles(fileItemArrayList);
					submitUpdate(saveOpportunity, "TYPE_UPDATE_FILES");
				}
			}

			@Override
			public void onUploadResult(Object fileItem, UploadFileResultContent file,
					String failString)
			{
			}

		});
		// Hands the current file list to the manager for display.
		fileManager.setFiles(opportunityContent.getFiles());
	}
	
	/**
	 * Builds "time nickname source". The nickname comes from the group user cache, or else from
	 * the stored creator nickname. When neither is available the nickname is empty, which leaves
	 * two spaces between time and source.
	 */
	private CharSequence buildSourceText(SalesOpportunityDetailContent.SalesOpportunityContent content)
	{
		String timeString = UiUtils.formatTime(content.getCreated());

		GroupUser creatorUser = DataService.getInstance().getGroupUser(content.getCreator_uid());
		String creatorNickname = "";
		if(creatorUser != null)
		{
			creatorNickname = creatorUser.getNickname();
		}
		else
		{
			if(!content.getCreator_nickname().equals(""))
			{
				creatorNickname = content.getCreator_nickname() + "";
			}
		}
		
		String sourceString = timeString + " " + creatorNickname + " " + content.getSale_source();
		
		return sourceString;
	}
	
	/**
	 * Shows progress while saving. On success the submitted object becomes opportunityContent, the
	 * views rebind and the caller receives it through setResult. On failure the current content is
	 * left unchanged.
	 */
	private void submitUpdate(final SalesOpportunityContent content, final String type)
	{
		SalesOpportunitySaveTask task = new SalesOpportunitySaveTask(content, type);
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
				if(UiUtils.checkResult(result, CrmSalesOpportunityDetailActivity.this, false))
				{
					UiUtils.showToast("", 10);
					opportunityContent = content;
					bindOpportunity();
					Intent intent = new Intent();
					intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunityContent);
					setResult(RESULT_OK, intent);
				}
				else
				{
					UiUtils.showToast("", 10);
				}
			}
		});
		
		task.execute();
	}
	
	/**
	 * Handles only chat notices whose parsed identify id equals this opportunity's id, with type
	 * "salechance_notice" and an accepted msg_type. It always returns false unless an open panel
	 * consumes the notice.
	 */
	@Override
	public boolean onReceiveMessage(Object obj)
	{
		if(obj instanceof GroupChatContent)
		{
			final GroupChatContent content = (GroupChatContent)obj;
			
			if(content == null)
			{
				return false;
			}
			
			if(salesOpportunityId.equals(UiUtils.parseIdentifyId(content.getParams().getIdentify_id())))
			{
				if(content.getType().equals("salechance_notice") && 
						(content.getParams().getMsg_type().equals("salechance_comment") 
						|| content.getParams().getMsg_type().equals("")
						|| content.getParams().getMsg_type().equals("voice"))
						)
				{
					// Works on a deep clone, so the incoming message object is not changed.
					GroupChatContent notifyContent = (GroupChatContent)content.deepClone();
					if(commentPanel != null)
					{
						return commentPanel.onNewComment(notifyContent);
					}
					else if(opportunityContent != null)
					{
						// Without a panel the notice is appended to the local comments, creating
						// the list if needed, with msg_data used as the text when it is non-empty.
						// Then the count is refreshed.
						ArrayList<CustomerCommentsItemContent> comments = opportunityContent.getComments();
						if(comments == null)
						{
							comments = new ArrayList<CustomerCommentsItemContent>();
							opportunityContent.setComments(comments);
						}
						if(!notifyContent.getParams().getMsg_data().equals(""))
						{
							notifyContent.setContent(notifyContent.getParams().getMsg_data());
						}
						comments.add(CommentPanel.toCommentItem(notifyContent));
						
						updateCommentCount();
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Fetches the detail in the background. onPreExecute shows the loading view and hides the
	 * content and edit button. onPostExecute finishes the activity if checkResult fails, and
	 * otherwise binds, reveals the content, opens the comment panel once if requested, and clears
	 * unread for "salechance_" plus the id.
	 */
	public class LoadDetailTask extends AsyncTask<Void, Void, Void>
	{
		SalesOpportunityDetailContent detailContent;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			detailContent = ApiClient.getSalesOpportunityDetail(currentUser.getId(), currentUser.getToken(), salesOpportunityId);
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			loadingView.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			scrollRoot.setVisibility(View.INVISIBLE);
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if(UiUtils.checkResult(detailContent, CrmSalesOpportunityDetailActivity.this, false) == false)
			{
				finish();
				return;
			}
			
			opportunityContent = detailContent.getData();
			
			bindOpportunity();
			updateCommentCount();
			
			loadingView.setVisibility(View.INVISIBLE);
			scrollRoot.setVisibility(View.VISIBLE);
			
			if(openCommentOnStart)
			{
				openCommentOnStart = false;
				showCommentPanel();
			}
			
			updateCommentCount();
			
			DataService.getInstance().clearUnread("salechance_" + salesOpportunityId);
			
		}
	}
	
	/**
	 * Offers the attachment sources. The choice leads to launchCamera, openFileChooser or the
	 * photo picker, whose results come back through onActivityResult.
	 */
	public void showAddFileDialog()
	{
		ArrayList<String> items = new ArrayList<String>();
		items.add("");
		items.add("");
		items.add("");
		items.add("");
		final CharSequence[] itemsCharSequence = items.toArray(new CharSequence[items.size()]);
		

		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");

		builder.setItems(itemsCharSequence, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				CharSequence item = itemsCharSequence[which];
				if (item.equals(""))
				{
					launchCamera();
				}
				else if (item.equals(""))
				{
					openFileChooser();	
				}
				else if (item.equals(""))
				{
					ActivityNavigator.selectPhotos(CrmSalesOpportunityDetailActivity.this);
				}
			}
		});

		AlertDialog alertDialog = builder.setTitle("").create();
		alertDialog.show();
	}
	
	/**
	 * Set by launchCamera to a time-based name under IMAGE_DIR, and read back by the request 8 and
	 * 59 result branches.
	 */
	private String cameraImagePath = "";
	public void launchCamera()
	{
		cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 8);
	}
	
	public void openFileChooser()
	{
		ActivityNavigator.chooseFile(this, false);
	}
	
	/**
	 * Appends each path as a type "1" item to the current content's files, creating the list if
	 * needed, and then uploads the whole list, including items already there.
	 */
	private void addPhotoFiles(List<String> photoFiles)
	{
		for(String path :photoFiles)
		{
			FileItemContent fileContent = new FileItemContent();
			fileContent.setFile_path(path);
			fileContent.setType("1");
			
			if(opportunityContent.getFiles() == null)
			{
				opportunityContent.setFiles(new ArrayList<FileItemContent>());
			}
			
			opportunityContent.getFiles().add(fileContent);
		}
		
		uploadFiles(opportunityContent.getFiles());
	}
	
	/**
	 * Appends one type "3" document with its display name and uploads the whole file list, as
	 * addPhotoFiles does.
	 */
	private void addDocumentFile(String documentPath, String displayName)
	{
		FileItemContent fileContent = new FileItemContent();
		fileContent.setFile_path(documentPath);
		fileContent.setType("3");
		fileContent.setFile_name(displayName);
		
		if(opportunityContent.getFiles() == null)
		{
			opportunityContent.setFiles(new ArrayList<FileItemContent>());
		}
		
		opportunityContent.getFiles().add(fileContent);
		
		uploadFiles(opportunityContent.getFiles());
	}
	
	/**
	 * On success, a clone of the content takes the file ids and items returned by the upload, and
	 * an empty return leaves the clone's lists as they were. The result is saved with
	 * TYPE_UPDATE_FILES, and the progress dialog is then closed by submitUpdate. On failure only
	 * the progress dialog closes, and the appended items stay in opportunityContent's file list.
	 */
	private void uploadFiles(ArrayList<FileItemContent> fileItems)
	{
		FileUploadManager fileUploadManager = new FileUploadManager(fileItems, new FileUploadManager.UploadListener()
		{
			@Override
			public void onUploadStart()
			{
				showProgressDialog();
			}

			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> list)
			{
				SalesOpportunityContent saveOpportunity = (SalesOpportunityContent) opportunityContent.clone();
				
				if(!list.isEmpty())
				{
					ArrayList<String> fileIdArrayList = new ArrayList<String>();
					ArrayList<FileItemContent> fileItemArrayList = new ArrayList<FileItemContent>();
					for (FileItemContent item : list)
					{

						fileIdArrayList.add(item.getFile_id());
						fileItemArrayList.add(item);
						
					}
					saveOpportunity.setFile_ids(fileIdArrayList);
					saveOpportunity.setFiles(fileItemArrayList);
				}
				
				submitUpdate(saveOpportunity, "TYPE_UPDATE_FILES");
			}

			@Override
			public void onUploadFailed()
			{
				dismissProgressDialog();
				UiUtils.showToast("", 10);
			}
		});
		
		fileUploadManager.startUpload();
	}
}
