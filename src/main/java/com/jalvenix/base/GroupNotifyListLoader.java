/*
 * Fetches the global notification list for the inherited profile, using DataService's stored list
 * parameter, and can persist the entries as group chats. The constructor installs the listener. On
 * a result, the listener unregisters this loader from EventBus and keeps the response. When
 * saveMessages is set and the check passes, it saves each entry through ChatService in list order.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GloblNotifyListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;

public class GroupNotifyListLoader extends BaseRequestTask {	
	
	private GloblNotifyListContent notifyList;	
	private boolean saveMessages = false;	
	
	@Override
	protected BaseContent request() {
		if (profile != null) {
			return ApiClient.getGlobalNotifyList(profile.getId(), profile.getToken(), DataService.getInstance().getNotifyListParam());
		}
		return null;
	}

	public GroupNotifyListLoader(boolean saveMessages)
	{
		this.saveMessages = saveMessages;
		setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				EventBus.getInstance().unregister(GroupNotifyListLoader.this);
				
				notifyList = (GloblNotifyListContent)result;

				if(UiUtils.checkResult(notifyList, null,false))
				{
					// A missing or empty list saves nothing, even with saveMessages set.
					if(GroupNotifyListLoader.this.saveMessages && notifyList.getData()!=null && !notifyList.getData().isEmpty())
					{
						for(GroupChatContent notify : notifyList.getData())
						{
							ChatService.getInstance().saveGroupChat(notify);
						}
					}
				}
				
			}
		});
	}

}
