/*
 * Builds one page of an application-creation screen that collects a destination, start and end
 * date-times, a description and file attachments, then hands them to the host activity for
 * submission. init must run before onCreateView, because initViews uses the host activity to
 * register keyboard and submit listeners. onCreateView inflates the page and clears formFilled,
 * and onVisible then copies the wrapper's values into the form on the first showing. The date
 * pickers store choices in startTime and endTime, and camera, album and file-chooser results reach
 * the AttachmentManager through onActivityResult. submit validates the fields in order and calls
 * the activity's submitApplication.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CreateOutworkFragment extends AbstractAppraiseFragment {

	/**
	 * Host activity, which supplies the approver and copy uid lists, the application type and the
	 * submit call.
	 */
	private CreateApplicationActivity activity;
	
	private ApplicationSettingItemView destinationView;
	private ApplicationSettingItemView startDateView;
	private ApplicationSettingItemView endDateView;
	private ApplicationSettingItemView detailView;
	
	/**
	 * Null until a time is picked or fillForm runs; hasContent and submit treat null as not yet
	 * chosen.
	 */
	private GregorianCalendar startTime;
	private GregorianCalendar endTime;
	
	private HorizontalScrollView attachmentScrollView;
	private LinearLayout attachmentLayout;
	private LinearLayout filesLayout;
	private LinearLayout addFileLayout;

	private AttachmentManager attachmentManager; 
	
	private int requestMode = 0;
	private LayoutInflater inflater = null;
	private ApplicationWrapper wrapper = null;
	/**
	 * Written by openCamera before the capture starts and read back in onActivityResult, so it
	 * must keep its value between the two.
	 */
	private String photoPath = "";
	/**
	 * Guards onVisible so the wrapper is copied into the form only once per created view.
	 */
	private boolean formFilled = false;
	
	@Override
	public void init(Activity act, Object data, int mode) {
		// The cast throws ClassCastException if the host is any other activity type.
		this.activity = (CreateApplicationActivity) act;
		this.requestMode = mode;
		this.wrapper = (ApplicationWrapper) data;
	}

	@Override
	public void onVisible(boolean show) {
		// The first time the page is shown, all fields are filled from wrapper. Later selections
		// keep what is currently shown.
		if (show && wrapper != null && !formFilled) {
			fillForm(wrapper);
			formFilled = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup contxt, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Reset because a freshly inflated view starts empty and must be filled again on the next
		// onVisible.
		formFilled = false;
			
		View pageView = this.inflater.inflate(R.layout.page_create_application_outwork, contxt, false);

		initViews(pageView);
		
		return pageView;
	}
	
	private void initViews(View page) {
		destinationView = (ApplicationSettingItemView) page.findViewById(R.id.setting_days);
		destinationView.init(1, "目的地", new ApplicationSettingItemView.OnSettingClickListener() {
			@Override
			public void onSettingClick() {
			}
		});
		destinationView.setTextLines(2);
		// Passing true gives this field 188 dip; the date fields get 94 through the density-based
		// conversion.
		setItemWidth(destinationView, true);
		
		startDateView = (ApplicationSettingItemView) page.findViewById(R.id.setting_start_date);
		startDateView.init(0, "开始", new ApplicationSettingItemView.OnSettingClickListener() {
			@Override
			public void onSettingClick() {
				showDateTimePicker(true);
			}
		});
		setItemWidth(startDateView, false);
		
		endDateView = (ApplicationSettingItemView) page.findViewById(R.id.setting_end_date);
		endDateView.init(0, "结束", new ApplicationSettingItemView.OnSettingClickListener() {
			@Override
			public void onSettingClick() {
				showDateTimePicker(false);
			}
		});
		setItemWidth(endDateView, false);
		
		detailView = (ApplicationSettingItemView) page.findViewById(R.id.setting_detail);
		detailView.init(1, "说明", new ApplicationSettingItemView.OnSettingClickListener() {
			@Override
			public void onSettingClick() {
			}
		});
		
		attachmentScrollView = (HorizontalScrollView) page.findViewById(R.id.create_announcement_scrollview);
		attachmentScrollView.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) page.findViewById(R.id.create_announcement_attachment);
		filesLayout = (LinearLayout) page.findViewById(R.id.create_announcement_files_root);
		filesLayout.setVisibility(View.GONE);
		
		// The manager owns the attachment list and its views; deleting an attachment removes it
		// from the manager, while upload callbacks are ignored here.
		attachmentManager = new AttachmentManager(activity, true, attachmentScrollView, attachmentLayout, filesLayout, null, new AttachmentManager.OnAttachmentListener() {
			@Override
			public void onUploaded(Object data, UploadFileResultContent result, String pre_desc) {
			}

			@Override
			public void onDelete(Object file) {
				attachmentManager.removeFile(file);
			}
		});
		
		addFileLayout = (LinearLayout) page.findViewById(R.id.setting_add_file);
		addFileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentMenu();
			}
		});
		
		// Created once so the same Runnable is posted on each keyboard change.
		final Runnable resetRunnable = new Runnable() {
			@Override
			public void run() {
				resetTopFields();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onStateChanged(int state) {
				// On state -2 the top text fields are refreshed after 100 ms, posted through the
				// scroll view's message queue.
				if (state == -2) {
					attachmentScrollView.postDelayed(resetRunnable, 100);
				}
			}
		});
		
		// The submit control belongs to the host activity, so this page registers its own submit
		// handler there.
		activity.setOnSubmitListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				submit();
			}
		});
	}
	
	private void resetTopFields() {
		destinationView.refreshView();
		detailView.refreshView();
	}

	private void resetDateFields() {
		startDateView.refreshView();
		endDateView.refreshView();
	}
	
	private void showDateTimePicker(final boolean isStart) {
		// Starts from the stored choice for the chosen side, or the current time when none exists
		// yet.
		GregorianCalendar cal = isStart ? startTime : endTime;
		
		int year;
		int month;
		int day;
		
		int currentHour;
		int currentMinute;
		
		if (cal == null) {
			cal = new GregorianCalendar();
			
			year = cal.get(Calendar.YEAR);
			// Month is kept 1-based here (March gives 3) and reduced back to 0-based when handed
			// to setDateTime.
			month = (cal.get(Calendar.MONTH) + 1);
			day = cal.get(Calendar.DAY_OF_MONTH);
			currentHour = cal.get(Calendar.HOUR_OF_DAY);
			currentMinute = cal.get(Calendar.MINUTE);
		} else {
			year = cal.get(Calendar.YEAR);
			month = (cal.get(Calendar.MONTH) + 1);
			day = cal.get(Calendar.DAY_OF_MONTH);
			currentHour = cal.get(Calendar.HOUR_OF_DAY);
			currentMinute = cal.get(Calendar.MINUTE);
		}
		
		final DatePickDialog picker = new DatePickDialog(activity);
		picker.setDateTime(year, month - 1, day, currentHour, currentMinute);

		final AlertDialog dialog = DialogUtils2.createTitledBuilder(activity, "选择时间")
			.setView(picker.getContentView())
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					 int months = picker.getMonth();
	                 int days = picker.getDay();
	                 int hour = picker.getHour();
	                 int minute = picker.getMinute();
	                 int years = picker.getYear();
	                 // The picker's month is treated as 1-based and lowered by one for
	                 // GregorianCalendar, so 3 becomes March again.
	                 GregorianCalendar cal = new GregorianCalendar(years, months - 1, days, hour, minute);
	                 
                     // Shows the date and the 24-hour time on two lines of the same field.
                     SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd");
                     SimpleDateFormat hour_format = new SimpleDateFormat("HH:mm");
                     if (isStart){
                    	 startTime = cal;
                		 startDateView.setTextContent(time_format.format(cal.getTime()) + "\n" + hour_format.format(cal.getTime()));
                     }
                     else{
                    	 endTime = cal;
                		 endDateView.setTextContent(time_format.format(cal.getTime()) + "\n" + hour_format.format(cal.getTime()));
                     }
				}}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}}).show();
		// Registered after show, so the title first comes from the explicit setTitle below and
		// then follows each change.
		picker.setOnDateChangeListener(new DatePickDialog.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int dayOfMonth, int hour, int minute) {
				dialog.setTitle(picker.getTitleText());
			}
         });
		dialog.setTitle(picker.getTitleText());
		// Runs on confirm, cancel or back alike, so the date fields are refreshed however the
		// dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resetDateFields();
			}
		});
	}
	
	public void showAttachmentMenu() {
		List<CharSequence> list = new ArrayList<CharSequence>();
		list.add("相机");
		list.add("从相册选择");
		list.add("附件");
		list.add("取消");
		// Kept final so the click handler can map the tapped index back to its label; the last
		// entry matches no branch and only closes the menu.
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		
		AlertDialog dalog = DialogUtils2.createTitledBuilder(activity, "")
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									CharSequence item = items[which];
									if (item.equals("相机")){
										openCamera();
									}
									else if (item.equals("从相册选择")){
										openAlbum();
									}
									else if (item.equals("附件")){
										ActivityNavigator.startChooseAttachments(activity);
									}
								}
							}).setTitle("请选择").create();
		dalog.show();
	}
	
	public void openCamera(){
		// The current time in milliseconds makes each capture target a new file name.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		// Request code 8 is matched in onActivityResult to pick up the captured image.
		startActivityForResult(intent, 8);
	}
	
	public void openAlbum(){
		ActivityNavigator.startAlbum(activity, false);
	}
	
	public void addPhotos(List<String> photoPaths) {
		for (String path : photoPaths) {
			FileItemContent f = new FileItemContent();
			f.setFile_path(path);
			// Photos are tagged type "1", while other chosen files get type "3" in addAttachment.
			f.setType("1");
			attachmentManager.addFile(f);
		}
	}
	
	private void addAttachment(String filepath, String filename) {
		FileItemContent f = new FileItemContent();
		f.setFile_path(filepath);
		f.setType("3");
		f.setFile_name(filename);
		attachmentManager.addFile(f);
	}
	
	private void setItemWidth(View v, boolean isWeek) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		if (isWeek) {
			params.width = UiUtils.dip2px(activity, 188);
		} else {
			params.width = UiUtils.dip2pxByDensity(94.0F);
		}
		v.setLayoutParams(params);
	}
	
	/**
	 * Called from onVisible; overwrites every field from the wrapper, and the description and
	 * attachments only when a description is present.
	 */
	public void fillForm(ApplicationWrapper wrapper) {
		if (wrapper.getDesc() != null){
			detailView.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> atts = wrapper.getDesc().getAttachments();
			attachmentManager.setAttachments(atts);
		}
		
		destinationView.setTextContent(wrapper.getItem().getDstloc());
		
		DateTime d_start = new DateTime(wrapper.getItem().getStime());
		// date4j months run 1 to 12, so one is subtracted for GregorianCalendar; month 3 becomes
		// Calendar month 2.
		startTime = new GregorianCalendar(d_start.getYear(), d_start.getMonth() - 1, d_start.getDay(), d_start.getHour(), d_start.getMinute(), d_start.getSecond());

		DateTime d_end = new DateTime(wrapper.getItem().getEtime());
		endTime = new GregorianCalendar(d_end.getYear(), d_end.getMonth() - 1, d_end.getDay(), d_end.getHour(), d_end.getMinute(), d_end.getSecond());
		
		// The shown text is formatted from the raw strings, separately from the calendars parsed
		// above.
		startDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getStime()));
		endDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getEtime()));
		
		resetTopFields();
		resetDateFields();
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
		// The captured file is passed through processCameraImage and added only when that returns
		// a non-empty path.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK){
			String final_path = UiUtils.processCameraImage(photoPath);
			if (final_path != null && !final_path.equals("")){
				List<String> photoPaths = new ArrayList<String>();
				photoPaths.add(final_path);
				addPhotos(photoPaths);
			}
		}
		else if (requestCode == 11 && resultCode == Activity.RESULT_OK){
			Bundle bundle = data.getExtras();
			List<String> photoPaths = (List<String>)bundle.getSerializable("key_photos");
			addPhotos(photoPaths);
		}
		else if (requestCode == 31 && resultCode == Activity.RESULT_OK){
			String filepath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String filename = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filepath != null && !filepath.equals("")){
				if (UiUtils.isImageFile(filepath)){
					List<String> l = new ArrayList<String>();
					l.add(filepath);
					addPhotos(l);
				}
				else{
					addAttachment(filepath, filename);
				}
			}
		}
	}
	
	/**
	 * True as soon as any single field, attachment, approver or time has been set, regardless of
	 * the others.
	 */
	public boolean hasContent() {
		return !detailView.getTextContent().equals("") || !attachmentManager.getAttachments().isEmpty() || !activity.getApproverUids().isEmpty() ||
				!destinationView.getTextContent().equals("") || startTime != null || endTime != null;
	}
	
	private void submit(){
		String detail_content = detailView.getTextContent();
		String destination = destinationView.getTextContent();
		// The checks run in order and the first failure shows a toast and returns without
		// submitting anything.
		if (destination.equals("")){
			UiUtils.showToast("请输目的地", 10);
			return;
		}
		// Both times are sent as full date-time strings including seconds.
		SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (startTime == null){
			UiUtils.showToast("请选择开始时间", 10);
			return;
		}
		String start_time = time_format.format(startTime.getTime());
		
		if (endTime == null){
			UiUtils.showToast("请选择结束时间", 10);
			return;
		}
		String end_time = time_format.format(endTime.getTime());
		// Equal times fail too: a start and end at the same minute are rejected.
		if (!endTime.after(startTime)){
			UiUtils.showToast("结束必须晚于开始时间时间", 10);
			return;
		}
		
		ArrayList<String> uuids = activity.getApproverUids();
		if (uuids.isEmpty()){
			UiUtils.showToast("请选择审批人", 10);
			return;
		}
		
		// Copy recipients are optional and are passed on even when the list is empty.
		ArrayList<String> copers = activity.getCopyUids();
		
		ItemData data = new ItemData();
		data.setStime(start_time);
		data.setEtime(end_time);
		data.setDstloc(destination);
		
		// Sends the type from the activity, the item data, both uid lists, the description and the
		// manager's current attachments.
		activity.submitApplication(activity.getApplicationType(), data, null, uuids, copers, detail_content, "", attachmentManager.getAttachments());
	}
}
