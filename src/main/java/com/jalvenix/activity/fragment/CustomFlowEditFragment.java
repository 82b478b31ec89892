/*
 * Shows an editable form for the current step of a flow record and sends the user's chosen step
 * action to the server. init loads the record and collects the items this user may edit into
 * approverItems, keeping deep copies of them. It also adds picker items for the action given in
 * the fragment arguments. onCreateView then builds the form through a CustomFormController and
 * labels up to three action buttons. A click validates the relevant inputs and either sends the
 * action alone through SixValueRequestTask, or first uploads changed files and saves changed items
 * through SaveExcelUpdateTask, following with the action request when needed; on success the
 * activity gets result code 63 with the returned data and finishes.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.CustomFlowEditActivity;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.CustomFieldsView;
import com.jalvenix.base.CustomFormController;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ApproverReferenceContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SaveExcelUpdateTask;
import com.jalvenix.request.SixValueRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomFlowEditFragment extends AppraiseTouchFragment implements View.OnClickListener
{
	private LinearLayout contentRoot;
	private ScrollView scrollView;
	private LinearLayout buttonRoot;
	private LinearLayout editRoot;
	private EditText editText;
	
	private CustomFlowEditActivity activity;
	
	/**
	 * Items shown as editable rows in the form: approver pickers of editable user-type blocks,
	 * plus non-array content items the user may edit. When this list is empty, most actions skip
	 * the field save and send the action directly.
	 */
	private ArrayList<ShenpiCustomItemContent> approverItems;
	
	/**
	 * Deep copies of approverItems taken at the end of loadItems. isItemChanged compares live
	 * items against these by key, and the copy keeps form edits on the live items from reaching
	 * the snapshot.
	 */
	private ArrayList<ShenpiCustomItemContent> originalItems;
	
	/**
	 * Holds btn_1, btn_2 and btn_3 in that order. updateButtons fills index i from the i-th
	 * visible action, and onClick reads the action back from the button's tag.
	 */
	private ArrayList<Button> actionButtons;
	
	private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	
	/**
	 * Picker items added for actions 8, 9 and 12. onClick reads them by index: 0 for actions 8 and
	 * 9, and 0 for groups and 1 for members for action 12, so their order here must stay.
	 */
	private ArrayList<ShenpiCustomItemContent> referenceItems;
	
	/**
	 * Replaced by a new controller on each rebuildForm call, and null until onCreateView has run.
	 */
	private CustomFormController flowController;
    
    /**
     * Action code from the fragment arguments. It decides which picker items buildReferenceItems
     * adds and is used to filter the buttons in updateButtons.
     */
    private String action;
    
    private ExcelAppModuleContent module = null;
    
    public CustomFlowEditFragment()
    {
    	approverItems = new ArrayList<ShenpiCustomItemContent>();
    	originalItems = new ArrayList<ShenpiCustomItemContent>();
    	referenceItems = new ArrayList<ShenpiCustomItemContent>();
    	actionButtons = new ArrayList<Button>();
    }
    
    @Override
    public void init(Activity activity, Object data, int position)
    {
        // The activity is stored before loadItems runs because loadItems reads the current user
        // from it. An activity of any other type fails this cast.
        this.activity = (CustomFlowEditActivity) activity;
        module = (ExcelAppModuleContent) data;
        action = getArguments().getString("INTENT_EXCEL_ACTION");
        loadItems();
        buildReferenceItems();
    }
    
    @Override
    public void onTouchEvent(MotionEvent event)
    {
        // flowController is only set in rebuildForm, so touch forwarding needs onCreateView to
        // have run first.
        flowController.onTouchEvent(event);
    }
    
    private void loadItems()
    {
    	appConfig = AppConfigs.getAppConfig(module.getApp_id());
    	if (module.getUser_list() != null)
    	{
    		for (ExcelAppApproverItem aItem : module.getUser_list())
    		{
    			if (aItem != null)
    			{
    				// A block of user type "2" or "3" contributes one approver picker, but only
    				// when the module reports that picker as editable for this user.
    				if (aItem.getExcel_user_type().equals("2") ||
    					aItem.getExcel_user_type().equals("3"))
    				{
						boolean isApprover = module.checkCustomeFlowUpdateApproverEditable(aItem);
						if (isApprover)
						{
							ShenpiCustomItemContent approverItem = aItem.buildApproverItem(isApprover);
							approverItems.add(approverItem);
						}
    				}
					if (aItem.getExcel_content_list() != null)
					{
						// auth becomes true only when this block is the current position and the
						// current user is one of its approvers. In that case all of the block's
						// non-array content is kept; otherwise an item is kept only if it is
						// editable for the current position.
						boolean auth = false;
						if (module.getCurr_pos().equals(aItem.getExcel_key()))
						{
							if (aItem.isCurApprover(activity.currentUser.getId()))
							{
								auth = true;
							}
						}
						for (ShenpiCustomItemContent content : aItem.getExcel_content_list())
						{
                            // Array items are never added to approverItems here.
                            if(!CustomFormController.isArrayItem(content))
                            {
                                boolean can_edit = true;
                                // 只有该区域激活时才显示所有业务字段
                                if (!auth && !content.isEditable(module.getCurr_pos()))
                                {
                                    can_edit = false;
                                }

                                if (can_edit)
                                {
                                    approverItems.add(content);
                                    // can_edit is always true at this point, so every kept item is
                                    // marked editable; skipped items keep whatever flag they had.
                                    content.setCan_edit(can_edit);
                                }
                            }
						}
					}
    			}
    		}
    	}
    	// The snapshot is taken after all items are collected. Reference items are added later, so
    	// they never get an original.
    	for (ShenpiCustomItemContent content : approverItems)
    	{
    		originalItems.add((ShenpiCustomItemContent) content.deepCopy());
    	}
    }
    
    private void buildReferenceItems()
    {
    	// Actions 9 and 8 each get one user picker, and action 12 gets a group picker followed by
    	// a member picker. Any other action adds nothing, so onClick branches that read
    	// referenceItems only apply to these three codes.
    	if (action.equals("9") ||
			action.equals("8"))
    	{
    		ShenpiCustomItemContent referenceItem = new ShenpiCustomItemContent();
            referenceItem.setCan_edit(true);
            referenceItem.setValue(new ShenpiCustomValueContent());
            if (action.equals("9"))
            {
            	referenceItem.setName("选择领导");
                referenceItem.setHint("请选择领导");
				// The current block's logic for this action drives the picker. When the block has
				// none, a fallback rule with select_num "1" and logic "uids.from.uids_opts" is
				// used instead.
				ApproverReferenceContent value_rule = module.findCurBlock().getActionLogic("9");
            	if (value_rule == null)
            	{
            		value_rule = new ApproverReferenceContent();
            		value_rule.setSelect_num("1");
            		value_rule.setLogic("uids.from.uids_opts");
            	}
            	referenceItem.setValue_ref4logic(value_rule);
            	referenceItem.getValue().setType("24");
            }
            else if (action.equals("8"))
            {
            	referenceItem.setName("选择承办人");
                referenceItem.setHint("请选择承办人");
				ApproverReferenceContent value_rule = module.findCurBlock().getActionLogic("8");
            	if (value_rule == null)
            	{
            		value_rule = new ApproverReferenceContent();
            		value_rule.setSelect_num("1");
            		value_rule.setLogic("uids.from.uids_opts");
            	}
            	referenceItem.setValue_ref4logic(value_rule);
            	referenceItem.getValue().setType("24");
            }
            referenceItem.setIs_option("0");
            referenceItem.setKey("");
            referenceItems.add(referenceItem);
    	}
    	else if (action.equals("12"))
    	{
    		ShenpiCustomItemContent groupsItem = new ShenpiCustomItemContent();
    		groupsItem.setCan_edit(true);
    		groupsItem.setName("接收部门");
    		groupsItem.setHint("请选择要送达部门");
    		// Both pickers are marked option "1", and onClick requires at least one of the two to
    		// have values.
    		groupsItem.setIs_option("1");
    		groupsItem.setKey("");
    		groupsItem.setValue(new ShenpiCustomValueContent());
    		groupsItem.getValue().setType("25");
    		referenceItems.add(groupsItem);
    		
    		ShenpiCustomItemContent membersItem = new ShenpiCustomItemContent();
    		membersItem.setCan_edit(true);
    		membersItem.setName("接收人");
    		membersItem.setHint("请选择接收人(接收人和接收部门不能同时为空)");
    		membersItem.setIs_option("1");
    		membersItem.setKey("");
    		membersItem.setValue(new ShenpiCustomValueContent());
    		membersItem.getValue().setType("24");
    		referenceItems.add(membersItem);
    	}
    }
    
    @Override
	public void onVisible(boolean visible) 
	{
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_custom_flow_edit_common, container, false);
		// Views are bound before rebuildForm because the rebuild uses contentRoot, scrollView, the
		// buttons and editRoot.
		bindViews(view);
		rebuildForm();
		return view;
	}
	
	private void bindViews(View view)
	{
		contentRoot = (LinearLayout) view.findViewById(R.id.content_root);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		
		actionButtons.add((Button) view.findViewById(R.id.btn_1));
		actionButtons.add((Button) view.findViewById(R.id.btn_2));
		actionButtons.add((Button) view.findViewById(R.id.btn_3));
		
		for (Button btn : actionButtons)
		{
			// All three buttons share one handler, which tells them apart only by the tag that
			// updateButtons sets.
			btn.setOnClickListener(this);
		}
		
		buttonRoot = (LinearLayout) view.findViewById(R.id.btn_root);
		editText = (EditText) view.findViewById(R.id.edit);
		editRoot = (LinearLayout) view.findViewById(R.id.edit_root);
	}
	
	public void rebuildForm()
	{
		// Old rows are cleared first. Approver items are merged before reference items, so the
		// picker rows come last in the form.
		contentRoot.removeAllViews();
		ArrayList<ShenpiCustomItemContent> contents = new ArrayList<ShenpiCustomItemContent>();
		contents.addAll(approverItems);
		contents.addAll(referenceItems);
		flowController = new CustomFormController(activity, appConfig, contents, activity.formContext, contentRoot, scrollView);
		flowController.build();
		updateButtons();
	}
	
	public void updateButtons()
	{
		// The buttons come from the current block's actions, filtered by this fragment's action.
		// The loop's local action variable shadows that field.
		ExcelAppApproverItem curItem = module.findBlockById(module.getCurr_pos());
		ArrayList<String> action_list = curItem.getShowShenpiActionWithOperation(action);
		
		for (int idx = 0; idx < action_list.size(); idx++)
		{
			// Only three buttons exist, so extra actions are dropped; for example, five actions
			// fill btn_1 to btn_3 with the first three.
			if (idx == 3)
			{
				break;
			}
			String action = action_list.get(idx);
			
			// Each shown button is reset to visible and blue first, so a red or orange background
			// from an earlier call does not carry over; only some actions recolor it afterwards.
			actionButtons.get(idx).setVisibility(View.VISIBLE);
			actionButtons.get(idx).setTag(action);
			actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_blue);
			
			if (action.equals("1"))// 批示
			{
				if (curItem.containAction("2"))// 包含通过操作 表现为 通过
				{
					actionButtons.get(idx).setText("通过");
				}
				else
				{
					actionButtons.get(idx).setText("批示");
                    // Only purchase flows override this label, and only at blocks block_cgz and
                    // block_apcg; other positions keep the default label.
                    if(module.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU"))
                    {
						if(module.getCurr_pos().equals("block_cgz"))
						{
							actionButtons.get(idx).setText("确认下单");
						}
						else if(module.getCurr_pos().equals("block_apcg"))
						{
							actionButtons.get(idx).setText("确定");
						}
                    }
				}
			}
			else if (action.equals("2"))// 驳回
			{
				actionButtons.get(idx).setText("驳回");
				actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_red);
			}
			else if (action.equals("6"))// 提交
			{
				actionButtons.get(idx).setText("提交");
                // Action "6" hides the remark box, but onClick still reads whatever text the box
                // holds.
                editRoot.setVisibility(View.GONE);
			}
			else if (action.equals("7"))// 确认发布
			{
				actionButtons.get(idx).setText("确认发布");
			}
			else if (action.equals("9"))// 转领导批示
			{
				actionButtons.get(idx).setText("转领导批示");
				actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_orange);
			}
			else if (action.equals("10"))// 归档
			{
				actionButtons.get(idx).setText("归档");
				actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_red);
			}
			else if (action.equals("8"))// 转承办人
			{
				actionButtons.get(idx).setText("转承办人");
				actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_orange);
			}
			else if (action.equals("12"))// 转发文
			{
				actionButtons.get(idx).setText("转发文");
			}
			else if (action.equals("4"))// 确定
			{
				actionButtons.get(idx).setText("确定");
			}
			else
			{
				// Unknown codes still get a visible button, but onClick has no branch for them.
				actionButtons.get(idx).setText("请处理");
			}
		}
		
		// Hides the unused buttons; with three or more actions this loop does not run.
		for (int idx = action_list.size(); idx < 3; idx++)
		{
			actionButtons.get(idx).setVisibility(View.GONE);
		}
		
		// The weight sum equals the number of visible buttons, for example 2 for two actions and 3
		// for five.
		buttonRoot.setWeightSum(Math.min(action_list.size(), 3));
	}
	
	@Override
	public void onClick(View v)
	{
		// The tag is the action code set in updateButtons. The remark is trimmed and may be empty.
		String action = (String) v.getTag();
		String remark = editText.getText().toString().trim();
		
		if (action.equals("1"))// 批示
		{
			// With no editable items, the action is sent directly. Otherwise submitWithFiles runs
			// with hasApprover true, so any changed fields are saved before the action is sent.
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, "", "");
			}
			else
			{
				submitWithFiles(action, remark, "", "", true);
			}
		}
		else if (action.equals("2"))// 驳回
		{
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, "", "");
			}
			else
			{
				submitWithFiles(action, remark, "", "", true);
			}
		}
		else if (action.equals("9"))// 选择领导
		{
			// Actions 9 and 8 need at least one user picked in reference item 0. The ids go out as
			// a JSON array string in the member slot, with an empty group slot.
			if (referenceItems.get(0).getValue().getValues() == null ||
				referenceItems.get(0).getValue().getValues().isEmpty())
			{
				UiUtils.showToast("请选择领导", 10);
				return;
			}
			ArrayList<String> reference_ids = referenceItems.get(0).getValue().getValues();
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, JSON.toJSONString(reference_ids), "");
			}
			else
			{
				submitWithFiles(action, remark, JSON.toJSONString(reference_ids), "", true);
			}
		}
		else if (action.equals("6"))// 提交
		{
			// Action 6 always goes through submitWithFiles with hasApprover false. It saves fields
			// together with the current position and never sends a separate action request.
			submitWithFiles(action, remark, "", "", false);
		}
		else if (action.equals("7"))// 确认发布
		{
			// Actions 7 and 10 ignore the form fields and send only the action and the remark.
			submitAction(action, remark, "", "");
		}
		else if (action.equals("10"))// 归档
		{
			submitAction(action, remark, "", "");
		}
		else if (action.equals("8"))// 转承办人
		{
			if (referenceItems.get(0).getValue().getValues() == null ||
				referenceItems.get(0).getValue().getValues().isEmpty())
			{
				UiUtils.showToast("请选择承办人", 10);
				return;
			}
			ArrayList<String> reference_ids = referenceItems.get(0).getValue().getValues();
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, JSON.toJSONString(reference_ids), "");
			}
			else
			{
				submitWithFiles(action, remark, JSON.toJSONString(reference_ids), "", true);
			}
		}
		else if (action.equals("12"))// 发文到组 发文到人
		{
			// Action 12 needs at least one group or member. A null list becomes an empty string
			// and a non-null list becomes a JSON array string; members are passed before groups in
			// the call.
			if ((referenceItems.get(0).getValue().getValues() == null ||
				 referenceItems.get(0).getValue().getValues().isEmpty()) &&
				(referenceItems.get(1).getValue().getValues() == null ||
				 referenceItems.get(1).getValue().getValues().isEmpty()))
			{
				UiUtils.showToast("请填写接收部门和接收人中至少一项", 10);
				return;
			}
			ArrayList<String> groups_ids = referenceItems.get(0).getValue().getValues();
			ArrayList<String> member_ids = referenceItems.get(1).getValue().getValues();
			
			String groups_result = "";
			String member_result = "";
			
			if (groups_ids == null)
			{
				groups_result = "";
			}
			else
			{
				groups_result = JSON.toJSONString(groups_ids);
			}
			
			if (member_ids == null)
			{
				member_result = "";
			}
			else
			{
				member_result = JSON.toJSONString(member_ids);
			}
			
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, member_result, groups_result);
			}
			else
			{
				submitWithFiles(action, remark, member_result, groups_result, true);
			}
		}
		else if (action.equals("4"))// 确定
		{
			if (approverItems.isEmpty())
			{
				submitAction(action, remark, "", "");
			}
			else
			{
				submitWithFiles(action, remark, "", "", true);
			}
		}
	}
	
	private void submitAction(String action, String remark, String member_result, String groups_result)
	{
		// Sends the record id, current position, action, remark and the two id strings in one
		// request. Loading is shown on start and hidden on any result.
		SixValueRequestTask task = new SixValueRequestTask(module.getId(), module.getCurr_pos(),
                                                        action, remark, member_result, groups_result);
		task.setListener(new RequestListener()
		{
			@Override
			public void onStart() 
			{
				activity.showLoading();
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				activity.hideLoading();
				ExcelDetailContent content = (ExcelDetailContent) result;
				// Only a result that passes checkResult returns code 63 with the returned data and
				// closes the activity; otherwise the screen stays open.
				if (UiUtils.checkResult(content, activity, false))
				{
					UiUtils.showToast("处理成功", 10);
					Intent data = new Intent();
					data.putExtra("INTENT_EXCEL_APP_CONTENT", content.getData());
					activity.setResult(63, data);
					activity.finish();
				}
			}
		});
		task.execute();
	}
	
	/**
	 * Finds the snapshot item with the same key and lets CustomFieldsView compare the values. An
	 * item whose key has no original counts as unchanged.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent item)
	{
		for (ShenpiCustomItemContent originalContent : originalItems)
		{
			if (originalContent.getKey().equals(item.getKey()))
			{
                return CustomFieldsView.isValueChanged(item, originalContent);
			}
		}
		return false;
	}
	
	/**
	 * For each editable, option "1" item that is blank, looks up its mutex group by key. It fails
	 * only when every member of that group found in the list is blank, and the toast then names
	 * all of them.
	 */
	private boolean validateRequiredGroups(ArrayList<ShenpiCustomItemContent> list)
	{
		for (ShenpiCustomItemContent value : list)
		{
			if (value.isCan_edit())
			{
				if (value.getIs_option().equals("1"))
				{
					if (!CustomFieldsView.hasValue(value))
					{
						ArrayList<String> allhumanNeedValidateList = module.findMuxtexBySubItemId(value.getKey());
						if (allhumanNeedValidateList != null)
						{
							ArrayList<ShenpiCustomItemContent> requiredValidateList = new ArrayList<ShenpiCustomItemContent>();
							for (ShenpiCustomItemContent subValue : list)
							{
								if (allhumanNeedValidateList.contains(subValue.getKey()))
								{
									requiredValidateList.add(subValue);
									// Stops scanning once every key of the group has been found in
									// the list.
									if (requiredValidateList.size() == allhumanNeedValidateList.size())
									{
										break;
									}
								}
							}
							
							// If none of the group's keys appear in the list, the blank item is
							// not reported.
							if (requiredValidateList.isEmpty())
							{
								continue;
							}
							
							int blank_count = 0;
							StringBuilder sb = new StringBuilder();
							for (ShenpiCustomItemContent subValue : requiredValidateList)
							{
								if (!CustomFieldsView.hasValue(subValue))
								{
									blank_count++;
									sb.append(subValue.getName()).append(",");
								}
								else
								{
									// Stops at the first filled member, which leaves blank_count
									// below the group size so the group passes. For example, group
									// [A, B] with A blank and B filled gives a blank_count of 1
									// out of 2, so there is no error.
									break;
								}
							}
							
							if (requiredValidateList.size() == blank_count)
							{
								if (sb.length() > 0)
								{
									// Drops the trailing comma, so blank items A and B are shown
									// as "A,B".
									sb.replace(sb.length() - 1, sb.length(), "");
								}
								UiUtils.showToast("请填写" + sb.toString() + "中至少一项", 10);
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	private void submitWithFiles(String action, String remark, String member_result,
			String groups_result, boolean hasApprover)
	{
        final ArrayList<ShenpiCustomItemContent> changed_values = new ArrayList<ShenpiCustomItemContent>();
        final ArrayList<FileItemContent> all_files = new ArrayList<FileItemContent>();

        // Walks the form's child views rather than approverItems, so each child's tag must be its
        // item; the reference picker rows are walked too.
        for(int idx = 0; idx< contentRoot.getChildCount();idx++)
        {
            View layout = contentRoot.getChildAt(idx);
        	ShenpiCustomItemContent value = (ShenpiCustomItemContent) layout.getTag();
            // Editable items and items with logic default values are checked. If checkValue fails,
            // the whole submit stops and nothing is sent.
            if(value.isCan_edit() || value.isLogicDefaultValue())
            {
                if(!CustomFieldsView.checkValue(value))
                {
                    return;
                }
                if(isItemChanged(value))
                {
                    changed_values.add(value);
                    // Only changed items add files to the upload batch, and a file item adds its
                    // own file list.
                    if(CustomFormController.isFileItem(value) &&
                        value.getValue().getFiles() != null)
                    {
                        all_files.addAll(value.getValue().getFiles());
                    }
                    else if(CustomFormController.isArrayItem(value))
                    {
                        LinearLayout array_root = (LinearLayout) layout.findViewById(R.id.setting_array_root);
                        for(int sub_array_idx = 0; sub_array_idx<array_root.getChildCount();sub_array_idx++)
                        {
                            LinearLayout array_node_root = (LinearLayout) array_root.getChildAt(sub_array_idx).findViewById(R.id.setting_array_child_root);
                            for(int sub_array_value_idx = 0; sub_array_value_idx < array_node_root.getChildCount(); sub_array_value_idx++)
                            {
                                ShenpiCustomItemContent sub_value = (ShenpiCustomItemContent) contentRoot.getChildAt(sub_array_value_idx).getTag();
                                if(CustomFormController.isFileItem(sub_value) &&
                                    sub_value.getValue().getFiles() != null)
                                {
                                    all_files.addAll(sub_value.getValue().getFiles());
                                }
                            }
                        }
                    }
                }
            }
        }
		// With nothing changed and hasApprover true, the field save is skipped and the action is
		// sent at once. With hasApprover false, the save always runs, even with no changes.
		if (changed_values.isEmpty() && hasApprover)
        {
            submitAction(action, remark, member_result, groups_result);
        }
        else if(validateRequiredGroups(approverItems))
        {
            // Validation covers approverItems only. An upload runs only when files were found, and
            // the save waits for upload success; a failed upload hides loading and leaves the form
            // open for another try.
            if(!all_files.isEmpty())
            {
                FileUploadManager manager = new FileUploadManager(all_files, new FileUploadManager.UploadListener()
                {
                    @Override
                    public void onUploadStart()
                    {
                        activity.showLoading();
                    }

                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> result)
                    {
                        submitUpdates(changed_values, action, remark,
                                member_result, groups_result, hasApprover);
                    }

                    @Override
                    public void onUploadFailed()
                    {
                        activity.hideLoading();
                        UiUtils.showToast("附件上传失败，请重试", 10);
                    }
                });
                manager.startUpload();
            }
            else
            {
                submitUpdates(changed_values, action, remark,
                        member_result, groups_result, hasApprover);
            }
        }
	}
	
	private void submitUpdates(ArrayList<ShenpiCustomItemContent> changed,
								final String action,
								final String remark,
								final String member_result,
								final String groups_result,
								final boolean hasApprover)
	{
		// Changes are grouped by block key so each block is sent once. Items with check_hint "2"
		// or "3" name a block by key and replace its user ids; other items are found through their
		// sub-item id and appended as key/value pairs.
		HashMap<String, ExcelUpdateContent> excelModuleItems = new HashMap<String, ExcelUpdateContent>();
		for (ShenpiCustomItemContent value : changed)
		{
			if((value.getCheck_hint() != null) &&
				(value.getCheck_hint().equals("2") ||
				 value.getCheck_hint().equals("3")))
            {
                String tag = value.getKey();
                
                ExcelUpdateContent excelItem = null;
                ExcelAppApproverItem aItem = module.findBlockById(tag);
                if (excelModuleItems.containsKey(aItem.getExcel_key()))
                {
                    excelItem = excelModuleItems.get(aItem.getExcel_key());
                }
                else
                {
                    excelItem = new ExcelUpdateContent();
                    excelItem.setExcel_key(aItem.getExcel_key());
                    excelModuleItems.put(excelItem.getExcel_key(), excelItem);
                }
                
                // Clearing before adding means that, for a block, the last such item in the list
                // wins.
                excelItem.getExcel_user_ids().clear();
                excelItem.getExcel_user_ids().addAll(value.getValue().getValues());
            }
			else
            {
                String tag = value.getKey();

                ExcelUpdateContent excelItem = null;
                ExcelAppApproverItem aItem = module.findBlockBySubItemId(tag);
                if (excelModuleItems.containsKey(aItem.getExcel_key()))
                {
                    excelItem = excelModuleItems.get(aItem.getExcel_key());
                }
                else
                {
                    excelItem = new ExcelUpdateContent();
                    excelItem.setExcel_key(aItem.getExcel_key());
                    excelModuleItems.put(excelItem.getExcel_key(), excelItem);
                }

                if (excelItem.getExcel_content_list() == null)
                {
                    excelItem.setExcel_content_list(new ArrayList<ExcelUpateValueContent>());
                }

                ExcelUpateValueContent excelValue = new ExcelUpateValueContent();
                excelValue.setKey(value.getKey());
                excelValue.setValue(value.getValue());
                excelItem.getExcel_content_list().add(excelValue);
            }
		}
        
        // A null position is sent when an action request will follow the save; otherwise the
        // current position goes with the save.
        String curr_pos = hasApprover ? null : module.getCurr_pos();
        
        ArrayList<ExcelUpdateContent> excel_blocks = new ArrayList<ExcelUpdateContent>();
        // The blocks are taken in HashMap iteration order, so their order in the request is not
        // fixed.
        for (Map.Entry<String, ExcelUpdateContent> entry : excelModuleItems.entrySet())
        {
            excel_blocks.add(entry.getValue());
        }
        
        SaveExcelUpdateTask task = new SaveExcelUpdateTask(module.getId(), excel_blocks, curr_pos);
		task.setListener(new RequestListener()
		{
			@Override
			public void onStart() 
			{
				activity.showLoading();
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				activity.hideLoading();
				if (UiUtils.checkResult(result, activity, false))
				{
					ExcelDetailContent content = (ExcelDetailContent) result;
					// With hasApprover, the save is followed by the action request, which then
					// finishes the activity. Without it, the save alone finishes with code 63.
					if (hasApprover)
					{
						submitAction(action, remark, member_result, groups_result);
					}
					else
					{
						UiUtils.showToast("处理成功", 10);
						Intent data = new Intent();
						data.putExtra("INTENT_EXCEL_APP_CONTENT", content.getData());
						activity.setResult(63, data);
						activity.finish();
					}
				}
				else
				{
					UiUtils.showToast("处理失败", 10);
				}
			}
		});
        task.execute();
        
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the form's pickers can receive their data; this needs
        // flowController, which is set once onCreateView has run.
        flowController.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void setData(Object data)
    {
        
    }
    
    @Override
    public void reset()
    {
    }
}
