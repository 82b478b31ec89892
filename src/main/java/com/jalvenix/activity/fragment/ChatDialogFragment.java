/*
 * Shows an overlay with two buttons that open a chat activity and a cancel button, and builds it
 * only when UserSession has a profile. setActivity must be called first with a
 * SmartCoverTabActivity, because every click handler casts to it and calls hideChatFragment. Both
 * chat buttons pass a list holding the current user's GroupUser when DataService knows it, and
 * they differ only in the number passed to ActivityNavigator.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ChatDialogFragment extends Fragment
{
    private LayoutInflater inflater = null;
	private RelativeLayout startChatBtn;
	private RelativeLayout sslChatBtn;
	private RelativeLayout cancelBtn;
    private LinearLayout buttonLayout;
	private LinearLayout rootLayout;
    private UserProfile userProfile;
    /**
     * Set through setActivity rather than taken from the fragment's host, so it stays null until
     * that call.
     */
    private Activity activity;

    private void refresh()
    {
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        refresh();
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        this.inflater = paramLayoutInflater;
        View localView = this.inflater.inflate(R.layout.chat_list_dialog, paramViewGroup,false);

        this.userProfile = UserSession.getUserProfile();
        // With no profile, onCreateView returns null, so the fragment has no view and no listeners
        // are set.
        if (this.userProfile == null)
        {
            localView = null;
        }
        else
        {
        	bindViews(localView);
        }
        return localView;
    }

    private void bindViews(View paramView)
    {
    	startChatBtn = (RelativeLayout) paramView.findViewById(R.id.start_new_chat);
    	sslChatBtn = (RelativeLayout) paramView.findViewById(R.id.ssl_new_chat);
    	cancelBtn = (RelativeLayout) paramView.findViewById(R.id.cancle);
        buttonLayout = (LinearLayout) paramView.findViewById(R.id.button_layout);
        rootLayout = (LinearLayout) paramView.findViewById(R.id.chat_dialog_root);

        
        // Tapping the root layout closes the overlay.
        rootLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((SmartCoverTabActivity)activity).hideChatFragment();
			}
        });
        
        startChatBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) {
            	ArrayList<GroupUser> usersToStartChat = new ArrayList<GroupUser>();
                // The list is empty when DataService has no GroupUser for the user's id; the chat
                // activity still starts.
                GroupUser user = DataService.getInstance().getGroupUser(userProfile.getId());
                if (user != null) 
                {
                	usersToStartChat.add(user);
                }
                // Starts the chat with 3 and an empty string, then hides the overlay.
                ActivityNavigator.startChatActivity(activity, 3, "", usersToStartChat);

				((SmartCoverTabActivity)activity).hideChatFragment();
			}
		});
        
        sslChatBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) {
            	ArrayList<GroupUser> usersToStartChat =  new ArrayList<GroupUser>();
                GroupUser groupUser = DataService.getInstance().getGroupUser(userProfile.getId());
                if (groupUser != null)
                    usersToStartChat.add(groupUser);
                // Same as the other chat button, except that 19 is passed.
                ActivityNavigator.startChatActivity(activity, 19, "", usersToStartChat);

				((SmartCoverTabActivity)activity).hideChatFragment();
			}
		});
        
        // Cancel only hides the overlay.
        cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((SmartCoverTabActivity)activity).hideChatFragment();
			}
        });
    }
}
