/*
 * A form page for a work application, holding a duration in hours, a start and end time, a
 * description and attachments. It is hosted by CreateApplicationActivity, which also supplies the
 * approvers, the copied users and the submission call. init must run before the view is created,
 * since initViews uses the activity for dialogs, the attachment manager, the keyboard listener and
 * the right-hand button that calls submit. When a wrapper was passed in, onVisible copies it into
 * the form through fillForm. Attachments come from the camera, an album picker or a file chooser
 * and return through onActivityResult into the AttachmentManager, and submit checks the fields in
 * a fixed order, stopping at the first failure with a toast.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.AttachmentManager.AttachmentListener;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.ApplicationSettingItemView.ItemActionListener;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.custom.DatePick.DatePickDialog.DateChangeListener;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class CreateApplicationWorkFragment extends AbstractAppraiseFragment {
	private CreateApplicationActivity activity = null;
	private int mode = 0;
	private android.view.LayoutInflater inflater = null;
	
	private ApplicationWrapper wrapper = null;
	private ApplicationSettingItemView detailItem;
	private ApplicationSettingItemView daysItem;
	private ApplicationSettingItemView startDateItem;
	private ApplicationSettingItemView endDateItem;
	/**
	 * Null until a time is picked or fillForm sets it; submit and hasContent treat null as "not
	 * chosen".
	 */
	private GregorianCalendar startTime;
	private GregorianCalendar endTime;
	private String title;
	private String subtitle;
	private String detailHint;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentLayout;
	private LinearLayout filesRoot;
	private LinearLayout addFileLayout;
	private AttachmentManager attachmentManager;
	
	/**
	 * Path the camera is told to write to. It is set in launchCamera and read back in
	 * onActivityResult, so it must hold its value between the two calls.
	 */
	private String cameraImagePath = "";
	
	@Override
	public void init(Activity activity, Object data, int pageIndex) {
		this.activity = (CreateApplicationActivity) activity;
		this.mode = pageIndex;
		wrapper =(ApplicationWrapper) data;
	}

	@Override
	public void onVisible(boolean isVisible) {
		if (wrapper != null) {
			fillForm(wrapper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
        View layoutView = inflater.inflate(
                R.layout.page_create_application_work, container, false);
        initViews(layoutView);
        return layoutView;
	}
	
	private void initViews(View layoutView) {
		// Hours and description are set up with type 1 and empty actions, and submit only reads
		// their text. The two date items use type 0, and their action opens the time picker.
		daysItem = (ApplicationSettingItemView) layoutView.findViewById(R.id.setting_days);
		daysItem.setup(1, "时长(小时)", new ItemActionListener() {
			
			@Override
			public void onAction() {
				
				
			}
		});
		daysItem.setSingleLine(true);
		daysItem.setNumberDecima(1);
		// Hours and both date items each get a third of the width from setItemWidth.
		setItemWidth(daysItem);
		
		startDateItem = (ApplicationSettingItemView) layoutView.findViewById(R.id.setting_start_date);
		startDateItem.setup(0, "开始", new ItemActionListener() {
			
			@Override
			public void onAction() {
				showDateDialog(true);
			}
		});
		setItemWidth(startDateItem);
		
		endDateItem = (ApplicationSettingItemView) layoutView.findViewById(R.id.setting_end_date);
		endDateItem.setup(0, "结束", new ItemActionListener() {
			
			@Override
			public void onAction() {
				showDateDialog(false);
			}
		});
		
		setItemWidth(endDateItem);
		
		detailItem = (ApplicationSettingItemView) layoutView.findViewById(R.id.setting_detail);
        detailItem.setup(1, "说明",
                new ApplicationSettingItemView.ItemActionListener() {

                    @Override
                    public void onAction() {

                    }
                });
        
        attachmentScroll = (HorizontalScrollView) layoutView
                .findViewById(R.id.create_announcement_scrollview);
        attachmentScroll.setVisibility(View.GONE);
        attachmentLayout = (LinearLayout) layoutView
                .findViewById(R.id.create_announcement_attachment);
        filesRoot = (LinearLayout) layoutView
                .findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);
        // A removal is handled by taking the file out of the manager; upload results are ignored
        // here.
        attachmentManager = new AttachmentManager(activity,
                true, attachmentScroll, attachmentLayout, filesRoot,
                null, new AttachmentListener() {

                    @Override
                    public void onRemove(Object t) {
                        attachmentManager.removeFile(t);
                    }

                    @Override
                    public void onUploaded(Object t, UploadFileResultContent resultContent, String error) {

                    }
                });

        addFileLayout = (LinearLayout) layoutView
                .findViewById(R.id.setting_add_file);
        addFileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAttachmentChooser();
            }
        });
        
        Runnable checkRunnable = new Runnable() {
    		
    		@Override
    		public void run() {
    			resetDaysAndDetail();
    			
    		}
    	};
        
        activity.addKeyboardListener(new KeyboardLayout.OnKeyboardStateListener() {
			
			@Override
			public void onStateChanged(int state) {
				// On keyboard state -2, the hours and description items are reset 100 ms later,
				// posted on the attachment scroll view.
				if (state == -2) {
					
					attachmentScroll.postDelayed(checkRunnable, 100);
					
				}
			}
		});
        
        activity.setRightClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
        
    }
	
	/**
	 * Called after keyboard state -2 and at the end of fillForm.
	 */
	private void resetDaysAndDetail() {
		daysItem.reset();
		detailItem.reset();
		
	}
	
	private void resetDateItems() {
		startDateItem.reset();
		endDateItem.reset();
		
	}
	
	/**
	 * Edits startTime when isStartTime is true, otherwise endTime. The picker opens on that time,
	 * or on the current time when none is set yet.
	 */
	private void showDateDialog(final boolean isStartTime) {
		GregorianCalendar targetCal = null;
		if (isStartTime) {
			targetCal = startTime;
		} else {
			targetCal = endTime;
		}
		
		int year;
		int month;
		int day;
		int hour;
		int minute;
		
		if (targetCal == null) {
			targetCal = new GregorianCalendar();
			year = targetCal.get(GregorianCalendar.YEAR);
			month = targetCal.get(GregorianCalendar.MONTH) + 1;
			day = targetCal.get(GregorianCalendar.DAY_OF_MONTH);
			hour = targetCal.get(GregorianCalendar.HOUR_OF_DAY);
			minute = targetCal.get(GregorianCalendar.MINUTE);
		} else {
			year = targetCal.get(GregorianCalendar.YEAR);
			month = targetCal.get(GregorianCalendar.MONTH) + 1;
			day = targetCal.get(GregorianCalendar.DAY_OF_MONTH);
			hour = targetCal.get(GregorianCalendar.HOUR_OF_DAY);
			minute = targetCal.get(GregorianCalendar.MINUTE);
		}
		
		final DatePickDialog picker;
		picker = new DatePickDialog(this.activity);
		// The picker is given a zero-based month, since the month was raised by one when it was
		// read above.
		picker.setDateTime(year, month - 1, day, hour, minute);
		final AlertDialog dialog = DialogUtils2
				.createTitledBuilder(this.activity, "选择时间")
				.setView(picker.getView())
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// On confirm, the picked fields build a new calendar that is
								// stored in startTime or endTime. The item then shows yyyy-MM-dd
								// on the first line and HH:mm, such as 14:05, on the second.
								int targetYear = picker.getYear();
								int targetMonth = picker.getMonth();
								int targetDay = picker.getDay();
								int targetHour = picker.getHour();
								int targetMinute = picker.getMinute();
								
								GregorianCalendar targetCal = new GregorianCalendar(targetYear, targetMonth - 1, targetDay, targetHour, targetMinute);
								SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
								SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
								if (isStartTime) {
									startTime = targetCal;
									startDateItem.setTextContent(formatDate.format(targetCal.getTime()) + "\n" + formatTime.format(targetCal.getTime()));
								} else {
									endTime = targetCal;
									endDateItem.setTextContent(formatDate.format(targetCal.getTime()) + "\n" + formatTime.format(targetCal.getTime()));
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
		// The dialog title follows the picker's own title as the selection changes; the line after
		// the listener sets it once for the initial value.
		picker.setOnDateChangeListener(new DateChangeListener() {

			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getTitle());
			}
		});
		dialog.setTitle(picker.getTitle());
		
		// Any dismissal, whether confirm or cancel, resets both date items.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				resetDateItems();
				
			}
		});
	}
	
	
	/**
	 * The tap handler compares the tapped label with the same literals used to build the list, so
	 * both must change together. "取消" has no branch and only closes the dialog.
	 */
	public void showAttachmentChooser() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("相机");
        list.add("从相册选择");
        list.add("附件");
        list.add("取消");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        android.app.AlertDialog.Builder dialog = DialogUtils2.createTitledBuilder(activity, "");
        dialog.setItems(items, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface subDialog, int which) {
                subDialog.dismiss();
                CharSequence title = items[which];
                if (title.equals("相机")) {
                    launchCamera();
                } else if (title.equals("从相册选择")) {
                    chooseFromAlbum();
                } else if (title.equals("附件")) {
                    ActivityNavigator.openFileChooser(activity);
                }
            }
        });
        dialog.setTitle("请选择");
        android.app.AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
	
	
	public void launchCamera() {

        // Uses a timestamp-named file in the image directory. The camera is asked to write the
        // picture there, and the result comes back under request code 8.
        cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(cameraImagePath)));
        startActivityForResult(intent, 8);
    }

    public void chooseFromAlbum() {
        ActivityNavigator.openAlbum(activity, false);
    }
    
    /**
     * Each path becomes an attachment of type "1". addFile below uses type "3", plus a file name,
     * for files that are not images.
     */
    public void addPhotos(List<String> paths) {
        for (String path : paths) {
            FileItemContent fileItemContent = new FileItemContent();
            fileItemContent.setFile_path(path);
            fileItemContent.setType("1");
            attachmentManager.addFile(fileItemContent);
        }
    }
    
    private void  addFile(String filePath, String fileName) {
        FileItemContent fileItemContent = new FileItemContent();
        fileItemContent.setFile_path(filePath);
        fileItemContent.setType("3");
        fileItemContent.setFile_name(fileName);
        attachmentManager.addFile(fileItemContent);
        
    }
	
	/**
	 * Sets the width to a third of UiUtils.getDimen(activity, 0). The view's layout params must be
	 * LinearLayout params, or the cast fails.
	 */
	private void setItemWidth(View targetView) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) targetView.getLayoutParams();
		params.width = UiUtils.getDimen((Context) activity, 0) / 3;
		targetView.setLayoutParams(params);
	}
	
	/**
	 * The description part is optional, and its attachments replace the manager's list only when
	 * present. getItem() is read without a null check, so the wrapper must carry an item. The
	 * start and end strings are parsed with date4j, whose months start at 1, so one is subtracted
	 * for GregorianCalendar. The method ends by resetting all four items.
	 */
	public void fillForm(ApplicationWrapper wrapper) {
		if (wrapper.getDesc() != null) {
			this.detailItem.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> attachments = wrapper.getDesc().getAttachments();
			if (attachments != null) {
				attachmentManager.setFiles(attachments);
			}
		}
		
		this.daysItem.setTextContent(wrapper.getItem().getDuration());
		
		DateTime starDateTime = new DateTime(wrapper.getItem().getStime());
		startTime = new GregorianCalendar(starDateTime.getYear(), starDateTime.getMonth() - 1, starDateTime.getDay(), starDateTime.getHour(), starDateTime.getMinute(), starDateTime.getSecond());
		DateTime endDateTime = new DateTime(wrapper.getItem().getEtime());
		endTime = new GregorianCalendar(endDateTime.getYear(), endDateTime.getMonth() - 1, endDateTime.getDay(), endDateTime.getHour(), endDateTime.getMinute(), endDateTime.getSecond());
		startDateItem.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getStime()));
		endDateItem.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getEtime()));
		
		resetDaysAndDetail();
		resetDateItems();
		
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
		// Camera result: the stored path is resolved and, if it is not empty, added as a photo.
		if (requestCode == 8
				&& resultCode == Activity.RESULT_OK) {
			String path = UiUtils.resolveImagePath(cameraImagePath);
			if (path != null && !path.equals("")) {
                ArrayList<String> list = new ArrayList<String>();
				list.add(path);
				addPhotos(list);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Request code 11 carries a serialized list of paths under "key_photos", and every
			// path is added as a photo.
			Bundle bundle = data.getExtras();
            @SuppressWarnings("unchecked")
			List<String> paths = (List<String>) bundle.getSerializable("key_photos");
            addPhotos(paths);
		} else if (requestCode == 31
                && resultCode == Activity.RESULT_OK) {
            // Request code 31 carries a path and a name. Paths that UiUtils.isImageFile accepts go
            // through addPhotos; anything else goes through addFile with its name.
            String path = data
                    .getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (path != null && !path.equals("")) {
                if (UiUtils.isImageFile(path)) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(path);
                    addPhotos(list);
                } else {
                    addFile(path, fileName);
                }
            }
        }
		
	}
	
public boolean hasContent() {
        
        // True as soon as any field holds something, including approvers chosen on the host
        // activity.
        boolean hasContent = false;
        if (!detailItem.getTextContent().equals("")
                || !attachmentManager.getFiles().isEmpty()
                || !activity.getApprovers().isEmpty()
                || startTime != null
                || endTime != null
                || !daysItem.getTextContent().equals("")) {
            hasContent = true;
        }
        
        return hasContent;
    }
	
	private void submit() {
		String content = detailItem.getTextContent();
		String days = daysItem.getTextContent();
		String startDate = "";
		String endDate = "";
		
		// Checks run in this order: hours present, hours a valid number, start set, end set, end
		// strictly after start, at least one approver. Each failure shows a toast and returns.
		if(days.equals("")) {
			UiUtils.showToast("请输入时长", 10);
			return;
		}
		
		if (!UiUtils.isValidNumber(days)) {
			UiUtils.showToast("时长不合法", 10);
			return;
		}
		
		// Times are sent as "yyyy-MM-dd HH:mm:ss", so a pick of 14:05 becomes the date followed by
		// "14:05:00".
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		if (this.startTime == null) {
			UiUtils.showToast("请选择开始时间", 10);
			return;
		} else {
			startDate = formatter.format(startTime.getTime());
		}
		
		if (this.endTime == null) {
			UiUtils.showToast("请选择结束时间", 10);
			return;
		} else {
			endDate = formatter.format(endTime.getTime());
		}
		
		// after() is strict, so an end equal to the start is rejected.
		if (!endTime.after(startTime)) {
			UiUtils.showToast("结束必须晚于开始时间时间", 10);
			return;
		}
		
		ArrayList<String> maybeApprovers = activity.getApprovers();
		if (maybeApprovers.isEmpty()) {
			UiUtils.showToast("请选择审批人", 10);
			return;
		}
		
		
		ItemData itemData = new ItemData();
		itemData.setStime(startDate);
		itemData.setEtime(endDate);
		itemData.setDuration(days);
		
		ArrayList<String> ccUsers = activity.getCcUsers();
		
		// Passes the category, the item data, the approvers, the copied users, the description and
		// the manager's current files to activity.submitApplication.
		activity.submitApplication(activity.getCategoryId(), itemData, null, maybeApprovers, ccUsers, content, "", attachmentManager.getFiles());
	}
}
