/*
 * Posts a caller-built parameter list to the given path to create a customer, sending the session
 * id and token with it.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

import java.util.List;

import org.apache.http.NameValuePair;

public class CustomerCreateTask extends BaseRequestTask {

	private List<NameValuePair> params;
	private String path;

	/**
	 * The list is stored by reference, so changes made to it before the background call runs are
	 * sent.
	 */
	public CustomerCreateTask(String path, List<NameValuePair> params) {
		this.params = params;
		this.path = path;
	}

	/**
	 * Parameter names a caller can use as keys when building params; this class never reads them
	 * itself.
	 */
	public static String KEY_NAME = "name";
	public static String KEY_AVATAR_FILE_ID = "avatar_file_id";
	public static String KEY_COMPANY_NAME = "company_name";
	public static String KEY_CUSTOMER_COM_ID = "customer_com_id";
	public static String KEY_EMAILS = "emails";
	public static String KEY_PHONES = "phones";
	public static String KEY_POSITION = "position";
	public static String KEY_REMARK = "remark";
	public static String KEY_BIRTHDAY = "birthday";
	public static String KEY_FOLLOWER_UIDS = "follower_uids";
	public static String KEY_OWNER_UIDS = "owner_uids";
	public static String KEY_FILE_IDS = "file_ids";
	public static String KEY_STATUS_STR = "status_str";
	public static String KEY_STATUS_REMARK = "status_remark";
	public static String KEY_IS_TOP_LEADERS_VISIBLE = "is_top_leaders_visible";
	public static String KEY_EXT_INFO = "ext_info";

	@Override
	protected BaseContent request() {
		return ApiClient.createCustomer(profile.getId(), profile.getToken(), path, params);
	}

}
