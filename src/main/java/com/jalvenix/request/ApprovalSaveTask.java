/*
 * Saves an app's approver list together with a list of ids, both sent as JSON strings with the
 * profile's id and token. The constructor stores a deepCopy of each non-null approver and skips
 * null entries; a null list leaves approvers empty. The ids list is kept by reference.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class ApprovalSaveTask extends BaseRequestTask
{
	private String appId = "";
	
	ArrayList<ExcelAppApproverItem> approvers = new ArrayList<ExcelAppApproverItem>();
	ArrayList<String> ids = new ArrayList<String>();
	
	public ApprovalSaveTask(String appId, ArrayList<ExcelAppApproverItem> approvers, ArrayList<String> ids)
	{
		this.ids = ids;
		this.appId = appId;
		
		if(approvers!=null)
		{
			for(ExcelAppApproverItem item : approvers)
			{
				if(item!=null)
				{
					ExcelAppApproverItem approverItem = (ExcelAppApproverItem)(item.deepCopy());
					this.approvers.add(approverItem);
				}
			}
		}
	}
	
	@Override
	protected BaseContent request()
	{
		// Approvers pass through UiUtils.AppJsonFilter; ids are serialized without a filter.
		return ApiClient.saveAppApprovers(profile.getId(), profile.getToken(), appId, JSON.toJSONString(approvers, new UiUtils.AppJsonFilter()), JSON.toJSONString(ids));
	}
}
