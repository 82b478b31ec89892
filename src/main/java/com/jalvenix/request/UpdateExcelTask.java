/*
 * Sends deep-copied rows, with type_extra cleared, and a JSON array of tags under key, using the
 * session credentials.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils.AppJsonFilter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class UpdateExcelTask extends BaseRequestTask {

	private String key;
	private ArrayList<ExcelUpdateContent> copies = new ArrayList<ExcelUpdateContent>();
	private ArrayList<String> tags;

	public UpdateExcelTask(String key, ArrayList<ExcelUpdateContent> contents, ArrayList<String> tags) {
		this.key = key;
		this.tags = tags;
		// contents must be non-null. The copies are taken here, so later caller edits do not reach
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
	}

	@Override
	protected BaseContent request() {
		// The rows go through AppJsonFilter but the tags do not; for example, a list of "a" and
		// "b" becomes ["a","b"].
		return ApiClient.updateExcel(profile.getId(), profile.getToken(), key, JSON.toJSONString(copies, new AppJsonFilter()), JSON.toJSONString(tags));
	}

}
