/*
 * Shows a list of groups limited to the ids passed in the launching intent. It reuses the
 * user-execution screen layout with the execution button, label and divider hidden. onCreate reads
 * the id list, initViews sets up the title bar and attaches the adapter, and refreshList fills
 * groupInfos from DataService's group list and notifies the adapter. The adapter reads groupInfos
 * directly, so the two share that field. Each row shows a group's name and picture and opens that
 * group's info screen when tapped.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;

public class DepartmentListActivity extends GroupsBaseActivity {
    
    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout userExecutionButton;
    private TextView groupExecutionText;
    private ImageView divider;
    private ListView listView;
    /**
     * Created in initViews; refreshList calls notifyDataSetChanged on it, so initViews must run
     * before refreshList.
     */
    private DepartmentAdapter adapter = null;
    /**
     * Stays null until the first refreshList; the adapter treats null as an empty list because
     * setAdapter can ask for the count before then.
     */
    private ArrayList<GroupInfoContent.GroupInfo> groupInfos = null;
    /**
     * Ids of the groups to show; null or empty leaves the list empty.
     */
    private ArrayList<String> groupIds = null;

    @Override
    public void onStatusChanged(boolean hasInternet) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_execution);
        
        groupIds = getIntent().getStringArrayListExtra("INTENT_GROUP_LIST_KEY");
        
        initViews();
        refreshList();
    }
    
    private void initViews() {
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("部门");
        
        userExecutionButton = (LinearLayout) findViewById(R.id.user_execution_btn);
        userExecutionButton.setVisibility(View.GONE);
        
        groupExecutionText = (TextView) findViewById(R.id.group_execution);
        groupExecutionText.setVisibility(View.GONE);
        
        divider = (ImageView) findViewById(R.id.line);
        divider.setVisibility(View.GONE);
        
        listView = (ListView) findViewById(R.id.group_list);
        adapter = new DepartmentAdapter();
        listView.setAdapter(adapter);
    }
    
    private void refreshList() {
        // Reuses the same list object that the adapter reads, and clearing it first means a
        // repeated call never duplicates entries.
        if (groupInfos == null) {
            groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
        } else {
            groupInfos.clear();
        }
        
        loadDepartments();
        adapter.notifyDataSetChanged();
    }
    
    // 只保留 id 在传入列表中的群组
    private void loadDepartments() {
        
        // With no ids there is nothing to match, so DataService is not queried at all.
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        ArrayList<GroupInfoContent.GroupInfo> myGroups = DataService.getInstance().getGroupList();
        // Results follow the order of DataService's list, not the order of groupIds, and an id
        // repeated in groupIds still adds its group once; contains is a linear scan, so n groups
        // and m ids take up to n times m comparisons.
        for (GroupInfoContent.GroupInfo groupInfo : myGroups) {
            if (groupInfo != null) {
                if (groupIds.contains(groupInfo.getGroup_id())) {
                    groupInfos.add(groupInfo);
                }
            }
        }
    }
    
    public class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groupInfos == null ? 0 : groupInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return groupInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the position plus one, so row 0 reports 1; they are not tied to the group
            // id.
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A recycled row carries its ViewHolder in the tag, so the child lookups run only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_user_execution_item, null);
                vh = new ViewHolder();
                
                vh.avatarView = (ImageView) convertView.findViewById(R.id.group_avatar);
                vh.nameView = (TextView) convertView.findViewById(R.id.group_name);
                
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            
            final Object obj = getItem(position);
            if (obj instanceof GroupInfoContent.GroupInfo) {
                final GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) obj;
                vh.nameView.setText(groupInfo.getGroup_name());
                ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), vh.avatarView, ImageOptions.getGroupAvatarOptions(), defaultOptions);
                
                // The listener is replaced on every bind, so a recycled row opens the group it now
                // shows rather than the one it was first created for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openGroupInfo(DepartmentListActivity.this, groupInfo.getGroup_id());
                    }
                });
            }
            return convertView;
        }
        
        public class ViewHolder {
            ImageView avatarView;
            TextView nameView;
        }
        
    }
}
