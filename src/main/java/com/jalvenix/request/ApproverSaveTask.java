/*
 * Sends an app's approver list as JSON, like ApprovalSaveTask but without ids or profile
 * credentials. The constructor stores a deepCopy of each non-null approver and skips null entries,
 * so a null list leaves approvers empty and an empty JSON array is sent.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class ApproverSaveTask extends BaseRequestTask
{
	private String appId = "";
	
	ArrayList<ExcelAppApproverItem> approvers = new ArrayList<ExcelAppApproverItem>();
	
	public ApproverSaveTask(String appId, ArrayList<ExcelAppApproverItem> approvers)
	{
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
		return ApiClient.updateAppApprovers(appId, JSON.toJSONString(approvers, new UiUtils.AppJsonFilter()));
	}
}
