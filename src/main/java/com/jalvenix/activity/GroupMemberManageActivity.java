/*
 * Hosts a one-page ViewPager whose only page is GroupMemberManageFragment, for the members of one
 * department. onCreate reads the group id, the operate and select-mode flags and an optional list
 * of user ids from the intent, then resolves the department from the organization tree. initPager
 * wires a TabPagerAdapter; when the fragment is created, onFragmentCreated packs these values into
 * a parameter map passed to setupData.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.jalvenix.activity.fragment.GroupMemberManageFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMemberManageActivity extends GroupsBaseActivity {

    private ViewPager memberPager;

    private String groupId;

    private TabPagerAdapter pagerAdapter;

    private GroupMemberManageFragment tabAdapter;

    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    private boolean isShowOperate = true;

    private boolean isSelectMode = false;

    private ArrayList<String> userIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupmember_manage_root);
        groupId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        // Assumes DataService already holds an organization; the department is looked up within it
        // by groupId.
        groupInfo = DataService.getInstance().getOrganization().getDepartment(groupId);
        isShowOperate = this.getIntent().getBooleanExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", true);
        isSelectMode = this.getIntent().getBooleanExtra("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", false);
        userIds = this.getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
        
        memberPager = (ViewPager) this.findViewById(R.id.member_page);
        
        this.initPager();
    }
    
    /**
     * Field initializers run during construction, before onCreate, so this null does not overwrite
     * the value assigned in onCreate.
     */
    private GroupInfo groupInfo = null;
    public void initPager() {
        // The class object, not an instance, is stored; this class list is what setItems receives.
        fragmentClasses.add(GroupMemberManageFragment.class);
        pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), memberPager);
        pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
            
            @Override
            public void onTabSelected(int position) {
            	
            }
            @Override
            public SmartCoverBaseFragment createTabFragment(int position) {
                return null;
            }

            @Override
            public void onFragmentCreated(SmartCoverBaseFragment frag, int position) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put(AppConstants.TONGSHI_GROUP_ID_KEY, groupId);
                params.put(AppConstants.TONGSHI_GROUP_INFO_KEY, groupInfo);
                params.put("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", isShowOperate);
                params.put("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", isSelectMode);
                // Select mode always passes the manager flag as false.
                if (isSelectMode) {
                    params.put(AppConstants.IS_SHOW_MANAGER_FLAG_KEY, false);
                }
                params.put("INTENT_GROUP_USER_LIST_KEY", userIds);
                // Ids unknown to DataService are skipped and duplicates collapse in the map, so
                // the list holds one user per distinct known id, in HashMap order rather than
                // intent order.
                if (userIds != null && !userIds.isEmpty()) {
                    HashMap<String, GroupUser> memberMap = new HashMap<String, GroupUser>();
                    for (String id : userIds) {
                        GroupUser user = DataService.getInstance().getUser(id);
                        if (user != null) {
                            memberMap.put(id, user);
                        }
                    }
                    params.put(AppConstants.TONGSHI_MEMBER_KEY, new ArrayList<GroupUser>(memberMap.values()));
                }
                frag.setupData(GroupMemberManageActivity.this, params, position, pagerAdapter);
            }
        });
        pagerAdapter.setItems(fragmentClasses);
        memberPager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(0);
    }
    
    @Override
    public void onFlagChanged(boolean isLogin) {

    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	}
}
