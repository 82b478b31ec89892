/*
 * Builds and submits a reimbursement form inside the host CreateApplicationActivity. The form has
 * a head expense row (type, amount, usage), any number of extra rows added into itemsRoot, a
 * read-only total, a remark field and attachments held by an AttachmentManager. init must run
 * before onCreateView, because bindViews dereferences the activity it stores. Every amount edit or
 * row removal recomputes the total from all rows. submit validates each row in on-screen order and
 * hands an ItemsData list, approvers, copy list, remark and attachments to the activity. Camera,
 * album and file-chooser results return through onActivityResult and become attachments.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.CreateApplicationActivity.OnItemPickedListener;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.AttachmentManager.AttachmentListener;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemsData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.ApplicationSettingItemView.ItemActionListener;
import com.jalvenix.custom.ApplicationSettingItemView.OnTextChangedListener;
import com.jalvenix.custom.KeyboardLayout.OnKeyboardStateListener;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReimbursementApplicationFragment extends AbstractAppraiseFragment {

	/**
	 * Set by init and used by nearly every method here, from the item picker to submitApplication,
	 * so a null value would fail as soon as bindViews runs.
	 */
	private CreateApplicationActivity activity = null;

	/**
	 * Labels offered by every type picker; a stored subtype is the 1-based position in this array,
	 * used both when prefilling rows and when building ItemsData in submit.
	 */
	private static final String[] reimbursementTypes = new String[] {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};

	// 费用类别
	private ApplicationSettingItemView typeSetting;

	// 金额
	private ApplicationSettingItemView sumSetting;
	
	// 用途
	private ApplicationSettingItemView usageSetting;
	
	// 合计
	private ApplicationSettingItemView totalSetting;
	
	// 备注
	private ApplicationSettingItemView detailSetting;

	// 动态项 容器
	private LinearLayout itemsRoot;

	// 添加 按钮
	private LinearLayout addNewRoot;

	// 添加 按钮 文本
	private TextView addNewText;

	// 待上传的文件容器
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentRoot;
	private LinearLayout filesRoot;
	
	private LinearLayout addFileButton;
	
	private AttachmentManager attachmentHelper;

	private int mode = 0;

	private LayoutInflater inflater = null;

	/**
	 * Non-null only when init received an existing application; onVisible repopulates the form
	 * from it each time the page becomes visible.
	 */
	private ApplicationWrapper wrapper = null;

	/**
	 * Kept in a field so that a recreated view does not register a second listener with the
	 * activity.
	 */
	private OnKeyboardStateListener keyboardListener = null;
	
	@Override
	public void init(Activity activity, Object object, int applicationSmpleType) {

		this.activity = (CreateApplicationActivity)activity;

		this.mode = applicationSmpleType;

		this.wrapper = (ApplicationWrapper)object;
		
	}

	@Override
	public void onVisible(boolean isHiddenChanged) {

		if ( wrapper != null ) {
			this.populate(wrapper);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.inflater = inflater;

		View view = this.inflater.inflate(R.layout.page_create_application_reimbursement, container, false);

		bindViews(view);
		
		return view;
	}

	private void bindViews(View view) {

		typeSetting = (ApplicationSettingItemView)view.findViewById(R.id.setting_1);
		// Picking a label writes it into the field, and clearing the picker resets the field.
		typeSetting.setup(0, "", new ItemActionListener() {
			@Override
			public void onAction() {
				activity.showItemPicker(reimbursementTypes, new OnItemPickedListener() {
					@Override
					public void onPicked(String selected) {
						typeSetting.setTextContent(selected);
					}
					@Override
					public void onCleared() {
						typeSetting.reset();
					}
				});
			}
		});
		this.setHalfWidth(typeSetting);
		
		sumSetting = (ApplicationSettingItemView)view.findViewById(R.id.setting_2);
		// Limits the head amount to setNumberDecima(2), matching the two-place formatting used by
		// updateTotal.
		sumSetting.setNumberDecima(2);
		sumSetting.setup(1, "", new ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		this.setHalfWidth(sumSetting);
		sumSetting.setSingleLine(true);
		// Each keystroke in the head amount recomputes the total over all rows.
		sumSetting.setApplicationEditTextListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(String text) {
				updateTotal();
			}
		});

		usageSetting = (ApplicationSettingItemView)view.findViewById(R.id.setting_3);
		usageSetting.setup(1, "", new ItemActionListener() {
			@Override
			public void onAction() {
			}
		});

		detailSetting = (ApplicationSettingItemView)view.findViewById(R.id.setting_detail);
		detailSetting.setup(1, "", new ItemActionListener() {
			@Override
			public void onAction() {

			}
		});

		totalSetting = (ApplicationSettingItemView)view.findViewById(R.id.setting_total);
		totalSetting.setup(0, "", new ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		// Starts at "0.00" and is read-only, so only updateTotal and populate write to it.
		totalSetting.setTextContent("0.00");
		totalSetting.setReadOnly();
		
		// -- 照片

		attachmentScroll = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		// The attachment strip and file list start hidden; the manager below receives both
		// containers.
		attachmentScroll.setVisibility(View.GONE);

		attachmentRoot = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);

		filesRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);

		// Upload results are ignored here; a removal request is handed straight back to the
		// manager so it drops its own copy of the item.
		attachmentHelper = new AttachmentManager(activity, true, attachmentScroll, attachmentRoot, filesRoot, null, new AttachmentListener() {
			@Override
			public void onUploadComplete(Object item, UploadFileResultContent result, String error) {
			}
			@Override
			public void onAttachmentRemoved(Object item) {
				attachmentHelper.removeAttachment(item);
			}
		});

		addFileButton = (LinearLayout)view.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddFileDialog();
			}
		});

		// Clears amounts, usage and remark (not types) and recomputes the total.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				resetInputs();
			}
		};

		if (keyboardListener == null) {
			keyboardListener = new OnKeyboardStateListener() {
				@Override
				public void onStateChanged(int stateType) {
					// Only keyboard state -2 triggers the reset, posted through the scroll view's
					// handler to run 100 ms later.
					if ( stateType == -2 ) {
						attachmentScroll.postDelayed(r, 100);
					}
				}
			};
			activity.addKeyboardStateListener(keyboardListener);
		}

		itemsRoot = (LinearLayout)view.findViewById(R.id.setting_item_root);

		addNewRoot = (LinearLayout)view.findViewById(R.id.add_new_root);
		addNewRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addItemRow(null);
			}
		});

		addNewText = (TextView)view.findViewById(R.id.add_new_text);		
		
		// Routes the host activity's submit button to this page's submit.
		activity.setSubmitListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

	} // end bindViews

	/**
	 * Inflates one extra expense row wired like the head row. updateTotal, resetInputs,
	 * resetTypeFields and submit later find its fields by child index and the ids setting_1,
	 * setting_2 and setting_3, so those ids must stay in the row layout. A non-null itemsData
	 * prefills the row.
	 */
	private void addItemRow(ItemsData itemsData) {

		final View view = inflater.inflate(R.layout.listarray_application_procurement, null);

		itemsRoot.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ApplicationSettingItemView setting_1 = (ApplicationSettingItemView)view.findViewById(R.id.setting_1);
		final ApplicationSettingItemView typeView = setting_1;
		setting_1.setup(0, "", new ItemActionListener() {
			@Override
			public void onAction() {
				activity.showItemPicker(reimbursementTypes, new OnItemPickedListener() {
					@Override
					public void onPicked(String selected) {
						typeView.setTextContent(selected);
					}
					@Override
					public void onCleared() {
						typeView.reset();
					}
				});
			}
		});
		this.setHalfWidth(setting_1);

		ApplicationSettingItemView setting_2 = (ApplicationSettingItemView)view.findViewById(R.id.setting_2);
		final ApplicationSettingItemView amountView = setting_2;
		setting_2.setNumberDecima(2);
		setting_2.setup(1, "", new ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		this.setHalfWidth(setting_2);
		setting_2.setApplicationEditTextListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(String text) {
				updateTotal();
			}
		});

		ApplicationSettingItemView setting_3 = (ApplicationSettingItemView)view.findViewById(R.id.setting_3);
		final ApplicationSettingItemView usageView = setting_3;
		setting_3.setup(1, "", new ItemActionListener() {
			@Override
			public void onAction() {
			}
		});

		// Only extra rows show a delete button; it passes this row's root view, so the
		// confirmation removes exactly this row.
		LinearLayout setting_3_delete = (LinearLayout)view.findViewById(R.id.setting_3_delete);
		setting_3_delete.setVisibility(View.VISIBLE);
		setting_3_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmRemoveItem(view);
			}
		});

		if ( itemsData != null ) {

			// Subtype is 1-based: "3" selects reimbursementTypes[2]. A value that does not parse
			// becomes 0 and, like any value above the array length, leaves the type blank.
			int selectIndex = UiUtils.parseInt(itemsData.getSubtype(), 0);
			if (selectIndex >= 1 && selectIndex <= reimbursementTypes.length) {
				typeView.setTextContent(reimbursementTypes[selectIndex - 1]);
			}
			amountView.setTextContent(itemsData.getSum());
			usageView.setTextContent(itemsData.getUsage());

		}

	}

	/**
	 * Adds the head amount to every row amount; blank fields are skipped and unparsable text
	 * counts as 0. Example: head "12.5" and rows "3" and "" give 15.5, which formatMoney renders
	 * with two places.
	 */
	private void updateTotal() {

		Double totalVal = new Double(0);

		String amount = sumSetting.getTextContent();
		if ( !amount.equals("") ) {
			totalVal += UiUtils.parseDouble(amount, 0);
		}

		for (int i=0;i<itemsRoot.getChildCount();i++) {

			View view = itemsRoot.getChildAt(i);
			String amount_X = ((ApplicationSettingItemView)view.findViewById(R.id.setting_2)).getTextContent();
			if ( !amount_X.equals("") ) {
				totalVal += UiUtils.parseDouble(amount_X, 0);
			}

		}

		// An exact zero bypasses formatMoney and shows the literal "0.00".
		if ( totalVal == 0 ) {
			totalSetting.setTextContent("0.00");
		}
		else {
			totalSetting.setTextContent(UiUtils.formatMoney(totalVal + "", 2));
		}
		
	}

	/**
	 * The positive button removes the row and recomputes the total so it no longer includes that
	 * amount; the negative button only closes the dialog.
	 */
	private void confirmRemoveItem(final View view) {

		DialogUtils2.createTitledBuilder(activity, "").setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				itemsRoot.removeView(view);
				updateTotal();
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create().show();

	}

	/**
	 * Clears the head and row amount, usage and remark fields but keeps every type; the closing
	 * updateTotal recomputes the total from the cleared amounts.
	 */
	private void resetInputs() {

		sumSetting.reset();
		usageSetting.reset();
		detailSetting.reset();

		for (int i=0;i<itemsRoot.getChildCount();i++) {

			View view = itemsRoot.getChildAt(i);
			((ApplicationSettingItemView)view.findViewById(R.id.setting_2)).reset();
			((ApplicationSettingItemView)view.findViewById(R.id.setting_3)).reset();

		}
		
		this.updateTotal();
		
	}
	
	/**
	 * Clears the head type and each row's type, the fields that resetInputs leaves alone.
	 */
	private void resetTypeFields() {
		
		typeSetting.reset();

		for (int i=0;i<itemsRoot.getChildCount();i++) {

			View view = itemsRoot.getChildAt(i);
			((ApplicationSettingItemView)view.findViewById(R.id.setting_1)).reset();

		}
		
	}

	// 添加文件的选项列表
	public void showAddFileDialog() {

		ArrayList<String> titles = new ArrayList<String>();
		titles.add("");
		titles.add("");
		titles.add("");
		titles.add("");
		final CharSequence[] items = titles.toArray(new CharSequence[titles.size()]);

		DialogUtils2.createTitledBuilder(activity, "").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				final CharSequence newItem = items[item];
				if ( newItem.equals("") ) {
					takePhoto();
				}
				else if ( newItem.equals("") ) {
					openFilePicker();
				}
				else if ( newItem.equals("") ) {
					ActivityNavigator.openAlbum(activity);
				}
			}
		}).setTitle("").create().show();

	}


	/**
	 * Holds the capture target between takePhoto and the request-8 branch of onActivityResult.
	 */
	private String photoPath = "";

	public void takePhoto() {

		// The file name is the current time in milliseconds, with no extension.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		// Request code 8 is the one onActivityResult matches to read photoPath back.
		startActivityForResult(intent, 8);

	}

	public void openFilePicker() {
		ActivityNavigator.openFileChooser(activity, false);
	}

	/**
	 * Each path becomes an attachment of type "1"; addFile below uses type "3" and also sets a
	 * display name.
	 */
	public void addFiles(List<String> files) {

		for (String file_path : files) {

			FileItemContent item = new FileItemContent();
			item.setFile_path(file_path);
			item.setType("1");
			attachmentHelper.addAttachment(item);

		}

	}

	private void addFile(String file_path, String file_name) {

		FileItemContent item = new FileItemContent();
		item.setFile_path(file_path);
		item.setType("3");
		item.setFile_name(file_name);
		attachmentHelper.addAttachment(item);

	}

	/**
	 * The view's layout params must be LinearLayout.LayoutParams, otherwise the cast throws
	 * ClassCastException.
	 */
	private void setHalfWidth(View view) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		layoutParams.width = UiUtils.dpToPx(activity, 0) / 2;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Fills the remark and attachments from the description, then fills the head row from the
	 * first item and adds one extra row for each remaining item. remove(0) takes that first item
	 * out of the wrapper's own list, and an empty non-null list makes remove(0) throw.
	 */
	public void populate(ApplicationWrapper wrapper) {

		if ( wrapper.getDesc() != null ) {

			detailSetting.setTextContent(wrapper.getDesc().getContent());

			ArrayList<FileItemContent> files = wrapper.getDesc().getAttachments();
			if ( files != null ) {
				attachmentHelper.loadAttachments(files);
			}

		}

		if ( wrapper.getItems() != null ) {

			ItemsData headItem = wrapper.getItems().remove(0);
			
			int selectIndex = UiUtils.parseInt(headItem.getSubtype(), 0);
			if (selectIndex >= 1 && selectIndex <= reimbursementTypes.length) {
				typeSetting.setTextContent(reimbursementTypes[selectIndex - 1]);
			}
			sumSetting.setTextContent(headItem.getSum());
			usageSetting.setTextContent(headItem.getUsage());

			for (ItemsData item : wrapper.getItems()) {
				addItemRow(item);
			}

		}

		// These resets run after the fields are filled, clearing amounts, usage, remark and types
		// before the total is set.
		resetInputs();
		
		resetTypeFields();
		
		// The total comes from the wrapper's amount rather than from the rows; text that does not
		// parse shows as 0 formatted to two places.
		String total = wrapper.getAmount();
		Double totalVal = UiUtils.parseDouble(total, 0);
		totalSetting.setTextContent(UiUtils.formatMoney(totalVal + "", 2));
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == 8 && resultCode == Activity.RESULT_OK ) {

			// The captured photo is attached only if the path resolves to a non-empty string.
			String realPath = UiUtils.getRealPath(photoPath);

			if ( realPath != null && !realPath.equals("") ) {
				ArrayList<String> files = new ArrayList<String>();
				files.add(realPath);
				addFiles(files);
			}

		}// 照片选择结果
		else if ( requestCode == 11 && resultCode == Activity.RESULT_OK ) {
			// The "key_photos" extra is cast unchecked to a list of path strings and attached as
			// type "1" items.
			addFiles((List<String>)data.getExtras().getSerializable("key_photos"));
		}
		else if ( requestCode == 31 && resultCode == Activity.RESULT_OK ) {

			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

			if ( filePath != null && !filePath.equals("") ) {

				// Image files join the photo attachments; any other file is attached with its
				// chosen name through addFile.
				if ( UiUtils.isImageFile(filePath) ) {
					ArrayList<String> files = new ArrayList<String>();
					files.add(filePath);
					addFiles(files);
				}
				else {
					addFile(filePath, fileName);
				}

			}

		}

	}
	
	/**
	 * Reports whether anything has been entered: remark, attachments, approvers, any head field,
	 * or at least one extra row, even if that row is blank.
	 */
	public boolean hasContent()
	{
		if(!detailSetting.getTextContent().equals("")
				|| !this.attachmentHelper.getAttachments().isEmpty()
				|| !this.activity.getApprovers().isEmpty()
				|| !this.typeSetting.getTextContent().equals("")
				|| !this.sumSetting.getTextContent().equals("")
				|| !this.usageSetting.getTextContent().equals("")
				|| this.itemsRoot.getChildCount()>0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Proceeds only when the head type is filled; otherwise shows a toast. The head row, then each
	 * extra row in order, must have a numeric, non-blank amount and a non-blank usage, and each
	 * extra row also needs a type. The first failing check shows a toast and returns with nothing
	 * sent.
	 */
	private void submit() {
		String content = detailSetting.getTextContent();

		String typeVal = typeSetting.getTextContent();
		String sumVal = sumSetting.getTextContent();
		String usageVal = usageSetting.getTextContent();

		int selectIndex = 0;

		if ( !typeVal.equals("") ) {

			// The matched array index i becomes subtype i+1, the inverse of the decoding in
			// populate; a label that matches nothing keeps index 0 and is sent as "1".
			for (int i=0; i<reimbursementTypes.length; i++) {
				if ( typeVal.equals(reimbursementTypes[i]) ) {
					selectIndex = i;
					break;
				}
			}

			if ( sumVal.equals("") ) {
				UiUtils.showToast("", 10);
				return;
			}else if( !UiUtils.isNumeric(sumVal))
			{
				UiUtils.showToast("", 10);
				return;
			}

			if ( usageVal.equals("") ) {
				UiUtils.showToast("", 10);
				return;
			}

			ArrayList<ItemsData> itemsArray = new ArrayList<ItemsData>();

			ItemsData item = new ItemsData();
			item.setSubtype((selectIndex + 1) + "");
			item.setSum(sumVal);
			item.setUsage(usageVal);
			itemsArray.add(item);

			if ( itemsRoot.getChildCount() > 0 ) { // 有明细项

				for (int i=0;i<itemsRoot.getChildCount();i++) {

					View view = itemsRoot.getChildAt(i);

					ApplicationSettingItemView itemView_1 = (ApplicationSettingItemView)view.findViewById(R.id.setting_1);
					ApplicationSettingItemView amountView = (ApplicationSettingItemView)view.findViewById(R.id.setting_2);
					ApplicationSettingItemView itemView_3 = (ApplicationSettingItemView)view.findViewById(R.id.setting_3);

					String typeVal_X = itemView_1.getTextContent();
					String sumVal_X = amountView.getTextContent();
					String usage_X = itemView_3.getTextContent();

					if ( typeVal_X.equals("") ) {
						UiUtils.showToast("", 10);
						return;
					}

					// Reset for every row so an unmatched label does not inherit the previous
					// row's index.
					selectIndex = 0;
					for (int j=0; j<reimbursementTypes.length; j++) {
						if ( typeVal_X.equals(reimbursementTypes[j])) {
							selectIndex = j;
							break;
						}
					}

					if ( sumVal_X.equals("") ) {
						UiUtils.showToast("", 10);
						return;
					}else if( !UiUtils.isNumeric(sumVal_X))
					{
						UiUtils.showToast("", 10);
						return;
					}

					if ( usage_X.equals("") ) {
						UiUtils.showToast("", 10);
						return;
					}

					ItemsData item_X = new ItemsData();
					item_X.setSubtype((selectIndex + 1) + "");
					item_X.setSum(sumVal_X);
					item_X.setUsage(usage_X);
					itemsArray.add(item_X);

				}

			}
			
			// Approvers are checked only after every row is valid, so row errors are reported
			// first.
			ArrayList<String> approvers = activity.getApprovers();

			if ( approvers.isEmpty() ) {
				UiUtils.showToast("请选择审批人", 10);
				return;
			}

			ArrayList<String> copyers = activity.getCcList();
			// The ItemsData list sent here has the head row first, followed by the extra rows in
			// on-screen order.
			activity.submitApplication(activity.getApplicationType(), null, itemsArray, approvers, copyers, content, "", attachmentHelper.getAttachments());
			
		}
		else {
			UiUtils.showToast("", 10);
		}
	}
	
}
