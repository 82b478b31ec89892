/*
 * Logs in with an account and password. request() first ensures the XML, audio, image and file
 * directories plus the DataService data directory exist, then calls the login API with the stored
 * credentials.
 */
package com.jalvenix.request;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

public class LoginTask extends BaseRequestTask
{
	String account = "";
	String password = "";
	
	public LoginTask(String account, String password)
	{
		this.account = account;
		this.password = password;
	}
	
	@Override
	protected BaseContent request()
	{
		UiUtils.ensureDirectory(AppConstants.XML_DIR);
		UiUtils.ensureDirectory(AppConstants.AUDIO_DIR);
		UiUtils.ensureDirectory(AppConstants.IMAGE_DIR);
		UiUtils.ensureDirectory(AppConstants.FILE_DIR);
		UiUtils.ensureDirectory(DataService.getInstance().getDataDirectory());
		// Directory setup runs before the network call, so it happens even when login fails.
		return ApiClient.login(account, password);
	}
}
