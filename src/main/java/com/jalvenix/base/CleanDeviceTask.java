/*
 * Asks the server for the company's new-message state and acts on its clean_device flag. In the
 * background it calls the API only when a session profile exists, so without one the result stays
 * null. On the UI thread it stores a checked response through DataService, then either runs the
 * device clean-up or raises event 4 on the groups listener when one is registered.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.CompanyNewMsgContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;

public class CleanDeviceTask extends AsyncTask<Void, Void, Void>{
	private CompanyNewMsgContent result;

	@Override
	protected Void doInBackground(Void... params) {
		
		UserProfile profile = UserSession.getUserProfile();
		if(profile!=null)
		{
			result = ApiClient.getCompanyNewMsg(profile.getId(), profile.getToken());
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		onResult(res);
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
	
	protected void onResult(Void result) {
		super.onPostExecute(result);

		if (UiUtils.checkResult(this.result, null,
				false) && this.result.getData()!=null) {
			DataService.getInstance().saveCompanyNewMsg(this.result);
			
			System.out.println("clean_device  "+this.result.getData().isClean_device());
			// The two actions are exclusive: event 4 is sent only when the flag is false.
			if(this.result.getData()!=null && this.result.getData().isClean_device())
			{
				DataService.getInstance().cleanDevice();
			}
			else if(GroupsBaseActivity.eventListener!=null)
			{
				GroupsBaseActivity.eventListener.onEvent(4, null);
			}
		}
	}
}
