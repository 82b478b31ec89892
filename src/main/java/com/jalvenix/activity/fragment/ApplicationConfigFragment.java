/*
 * Displays an application's custom fields. init or setDataWithHelper stores the activity and
 * wrapper and copies the wrapper's custom items into customItems, flagging each one as editable.
 * onCreateView then binds the content root and passes those items, plus any edit helper, to an
 * ApplicationCustomItemsManager that renders them, and then tells the activity to show its
 * content. Either setup call must come before onCreateView, because rendering reads customItems,
 * editHelper and activity. The add*Item helpers build single rows by hand, each tagged with its
 * item, and choose click targets by the item's value type code.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ApplicationCustomItemsManager;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ApplicationConfigFragment extends AbstractAppraiseFragment {
	private ApplicationDetailActivity activity;
	
	private int pageIndex = 0;
	private LayoutInflater inflater = null;
	private ApplicationWrapper wrapper = null;
	private LinearLayout contentRoot;

	private ApplicationCustomItemsManager customItemsManager;
	
	/**
	 * Stays null when the wrapper or its custom item list is null, and in that case the manager
	 * receives null items.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;
    /**
     * Set only by setDataWithHelper; after init alone it stays null and the manager gets no
     * helper.
     */
    private ActivityHelper editHelper;

	@Override
	public void init(Activity activity, Object content, int pageIndex) {
		this.activity = (ApplicationDetailActivity) activity;
		this.wrapper = (ApplicationWrapper) content;
		if (this.wrapper != null) {
			buildCustomItems();
		}
		this.pageIndex = pageIndex;
	}
	
    public void setDataWithHelper(Activity activity, Object content, ActivityHelper helper, int pageIndex) {
		this.activity = (ApplicationDetailActivity) activity;
        this.editHelper = helper;
		this.wrapper = (ApplicationWrapper) content;
		if (this.wrapper != null) {
			buildCustomItems();
		}
		this.pageIndex = pageIndex;
	}

	@Override
	public void onVisible(boolean visible) {

	}
	
	/**
	 * The items added are the wrapper's own objects, so setting can_edit here also changes them
	 * inside the wrapper; each call replaces customItems with a fresh list.
	 */
	private void buildCustomItems() {
		if (this.wrapper != null) {
			if (this.wrapper.getCustom_items() != null)  {
				customItems = new ArrayList<ShenpiCustomItemContent>();
				for (ShenpiCustomItemContent item : this.wrapper.getCustom_items()) {
					item.setCan_edit(true);
					customItems.add(item);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_detail_application_config,	container, false);
		
		bindContentRoot(view);
		renderCustomItems();
		
		activity.showContent();

		return view;
	}
	
	private void renderCustomItems() {
	    // A new manager is created on each view creation, so a recreated view renders again from
	    // the same customItems into the new content root; contentRoot must already be bound.
	    customItemsManager = new ApplicationCustomItemsManager(activity, "", null, this.customItems, this.editHelper, contentRoot);
        customItemsManager.render();
	}
	
	/**
	 * Adds a light grey strip of height UiUtils.dp(20.0F) across contentRoot, tagged with the item
	 * like the other rows.
	 */
	private void addDivider(ShenpiCustomItemContent item) {
		LinearLayout line = new LinearLayout(activity);
		line.setBackgroundColor(0xffeeeeee);
		line.setTag(item);
		contentRoot.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dp(20.0F)));
	}
	
	/**
	 * Builds a file row whose attachments come from the item's value and are shown through an
	 * AttachmentManager. The description shows the item's hint only when the file list is null or
	 * empty, and is cleared otherwise.
	 */
	private void addFileItem(ShenpiCustomItemContent item) {
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		TextView titleText = (TextView) view.findViewById(R.id.setting_title);
		TextView descText = (TextView) view.findViewById(R.id.setting_text);
		LinearLayout addFileBtn = (LinearLayout) view.findViewById(R.id.setting_add_file_btn);
		
		titleText.setText(item.getName());
		
        HorizontalScrollView mAttachmentScrollView = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
        LinearLayout mAttachmentControls = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
        LinearLayout mFileList = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
        AttachmentManager mAttachmentManager = new AttachmentManager(activity, false, mAttachmentScrollView, mAttachmentControls, mFileList, null, null);
        mAttachmentManager.setFiles(item.getValue().getFiles());
		
		// 附件不可编辑
		addFileBtn.setVisibility(View.GONE);
		
		if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
			descText.setText(getHintText(item));
		} else {
			descText.setText("");
		}
		
		contentRoot.addView(view);
		view.setTag(item);
	}
	
	/**
	 * Returns the item's hint unchanged; every row that needs placeholder text reads it through
	 * here.
	 */
	private String getHintText(ShenpiCustomItemContent item) {
		String hint = item.getHint();
		return hint;
	}
	
	/**
	 * The arrow starts hidden, and the click target depends on the value. When the value string is
	 * empty but the values list has entries, types 24 and 25 are handled as lists. When the value
	 * string is non-empty, types 9, 10, 11, 14, 13 and 12 each open a navigator screen for that
	 * value. Any other combination leaves the arrow gone and sets no click listener.
	 */
	private void addNormalItem(ShenpiCustomItemContent item) {
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
		final ImageView arrow = (ImageView) view.findViewById(R.id.application_arrow);
		contentRoot.addView(view);
		arrow.setVisibility(View.GONE);
		
        itemView.setup(0, item.getName(), getHintText(item), "");
        itemView.setTextContent(item.getValue().getValue_name());
        itemView.apply();

		final RelativeLayout settingRoot = (RelativeLayout) view.findViewById(R.id.setting_root);
        settingRoot.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                itemView.showActions();
                return true;
            }
            
        });
        view.setTag(item);
        
        // Example: value "" with values [a, b] and type 24 shows the arrow and opens the user
        // picker for both. Value "x" with type 24 matches no branch below and stays inert.
        if (item.getValue().getValue().equals("")) {
        	if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
        		if (item.getValue().getType().equals("24")) {
        			arrow.setVisibility(View.VISIBLE);
        			settingRoot.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// One id opens that user's profile if DataService still finds the
    						// user, and shows a toast if it does not; two or more ids open the
    						// user picker with the whole list.
    						if (item.getValue().getValues().size()  == 1) {
    							GroupUser user = DataService.getInstance().findUser(item.getValue().getValues().get(0));
    							if (user != null) {
    								ActivityNavigator.openUserProfile(activity, user);
    							} else {
    								UiUtils.showToast("该用户已被移除公司", 10);
    							}
    						} else {
    							ActivityNavigator.openUserPicker(activity, item.getValue().getValues(), "");
    						}
    					}
    				});
        		} else if (item.getValue().getType().equals("25")) {
    				// INVISIBLE hides the arrow but keeps its space in the row, unlike the GONE
    				// default.
    				arrow.setVisibility(View.INVISIBLE);
    				settingRoot.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// One value opens the member picker with that single id; more than one
    						// opens the member list.
    						if (item.getValue().getValues().size()  == 1) {
    							ActivityNavigator.openMemberPicker(activity, item.getValue().getValues().get(0));
    						} else {
    							ActivityNavigator.openMemberList(activity, item.getValue().getValues());
    						}
    					}
    				});
        		}
        	}
        } else {
	        if (item.getValue().getType().equals("9")) {
	        	arrow.setVisibility(View.VISIBLE);
	        	settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openLink(activity, item.getValue().getValue());
					}
				});
	        } else if (item.getValue().getType().equals("10")) {
	        	arrow.setVisibility(View.VISIBLE);
	        	settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openAttachment(activity, item.getValue().getValue());
					}
				});
	        } else if (item.getValue().getType().equals("11")) {
	        	arrow.setVisibility(View.VISIBLE);
	        	settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openLocation(activity, item.getValue().getValue());
					}
				});
	        } else if (item.getValue().getType().equals("14")) {
	        	arrow.setVisibility(View.VISIBLE);
	        	settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openDepartment(activity, item.getValue().getValue());
					}
				});
	        } else if (item.getValue().getType().equals("13")) {
	        	arrow.setVisibility(View.VISIBLE);

				settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openRecord(activity, item.getValue().getValue());
					}
				});
	        } else if (item.getValue().getType().equals("12")) {
	        	arrow.setVisibility(View.VISIBLE);

				settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The lookup happens at click time, and on success it both opens the
						// profile and replaces the row's text with the user's nickname.
						GroupUser user = DataService.getInstance().findUser(item.getValue().getValue());
						if (user != null) {
							ActivityNavigator.openUserProfile(activity, user);
							itemView.setTextContent(user.getNickname());
						} else {
							UiUtils.showToast("该用户已被移除公司", 10);
						}
					}
				});
	        }  else if (item.getValue().getType().equals("25")) {
	        	// Type 25 with a plain value gets a click listener that does nothing.
	        	arrow.setVisibility(View.INVISIBLE);
				settingRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
	        }
        }
	}
	
	/**
	 * Builds a row that lists the item's values as options beneath its name, with the arrow
	 * hidden.
	 */
	private void addMultipleItem(ShenpiCustomItemContent item) {
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		contentRoot.addView(view);
		ImageView arrow = (ImageView) view.findViewById(R.id.application_arrow);
		arrow.setVisibility(View.GONE);
		
		TextView titleText = (TextView) view.findViewById(R.id.setting_title);
		titleText.setText(item.getName());
		LinearLayout mutipleItemRoot = (LinearLayout) view.findViewById(R.id.setting_mutiple_root);
		fillMultipleOptions(item, mutipleItemRoot);
		view.setTag(item);
	}
	
	private void fillMultipleOptions(ShenpiCustomItemContent item, LinearLayout root) {
		// Only type code 8 shows the option icons.
		boolean isMultiple = item.getValue().getType().equals("8");
		// Clearing first lets the method run again on the same root without duplicating options.
		root.removeAllViews();
		if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
			// With no values, a single grey hint row is shown in place of options.
			addMultipleOption(getHintText(item), true, isMultiple, root);
		} else {
			for (String text : item.getValue().getValues()) {
				boolean selected = false;
				// Each value is passed as a non-hint option.
				addMultipleOption(text, selected, isMultiple, root);
			}
		}
	}
	
	/**
	 * Hint rows are grey with no icon; other rows use dark text and show the icon only in multiple
	 * mode.
	 */
	private void addMultipleOption(String text, boolean isHint, boolean isMultiple, LinearLayout root) {
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.mutiple_icon);
		TextView textView = (TextView) view.findViewById(R.id.mutiple_text);
		textView.setText(text);
		root.addView(view);

		if (isHint) {
			icon.setVisibility(View.GONE);
			textView.setTextColor(0xffaaaaaa);
		} else {
			textView.setTextColor(0xff333333);
			
			if (isMultiple) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Must run before renderCustomItems and any add*Item helper, because all of them add views to
	 * contentRoot.
	 */
	private void bindContentRoot(View view) {
		contentRoot = (LinearLayout) view.findViewById(R.id.content_root);
	}
}
