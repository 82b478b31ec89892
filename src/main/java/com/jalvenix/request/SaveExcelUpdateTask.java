/*
 * Saves edited rows in the given mode, with an optional remark. The constructor deep-copies the
 * rows and clears each value's type_extra on the copies. request() serializes them with
 * AppJsonFilter and uses the remark endpoint only for a non-empty remark.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils.AppJsonFilter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class SaveExcelUpdateTask extends BaseRequestTask {

	private String mode;
	private ArrayList<ExcelUpdateContent> copies = new ArrayList<ExcelUpdateContent>();
	private String remark = null;

	public SaveExcelUpdateTask(String mode, ArrayList<ExcelUpdateContent> contents, String remark) {
		this.mode = mode;
		// contents must be non-null. The copies are taken now, so later caller edits do not reach
		// the request.
		for (ExcelUpdateContent content : contents) {
			ExcelUpdateContent copy = (ExcelUpdateContent) content.deepCopy();
			copies.add(copy);
			if (copy.getExcel_content_list() != null) {
				for (ExcelUpdateContent.ExcelUpateValueContent value_content : copy.getExcel_content_list()) {
					if (value_content.getValue() != null) {
						value_content.getValue().setType_extra(null);
					}
				}
			}
		}
		this.remark = remark;
	}

	@Override
	protected BaseContent request() {
		// A null remark and "" both choose the call without a remark.
		if (remark != null && !remark.equals("")) {
			return ApiClient.saveExcelUpdateWithRemark(profile.getId(), profile.getToken(), mode, JSON.toJSONString(copies, new AppJsonFilter()), remark);
		} else {
			return ApiClient.saveExcelUpdate(profile.getId(), profile.getToken(), mode, JSON.toJSONString(copies, new AppJsonFilter()));
		}
	}

}
