/*
 * Lists the user's files in a pull-to-refresh list, fetched 20 at a time by FileListLoadTask
 * through ApiClient.getUserFiles. A pull refresh loads page 1 and replaces the list, while the
 * footer loads the next page and appends it. The single loadTask field lets only one request run
 * at a time and is cleared when that task finishes. files stays null until the first successful
 * load or addFile, and refreshData uses that to start the first load. Files added here go to the
 * top, successful deletes in the options dialog remove them, and each change rechecks the empty
 * hint.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.UserFileNewActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * 群文件列表
 */
public class FileListFragment extends SmartCoverBaseFragment
{
    public static final String TAG
    = "FilePageFileFragment";

    private PullToRefreshListView listView
    = null;
    /**
     * Null until the first successful load or addFile. The adapter, the paging arithmetic and the
     * empty hint all read it.
     */
    private ArrayList<GroupFileListContent.GroupFileContent> files
    = null;
    private FileListAdapter adapter
    = null;
    private LoadMoreController2 footer
    = null;
    /**
     * Non-null only while a request is running. Every path that starts a load checks it first, and
     * onPostExecute clears it.
     */
    private FileListLoadTask loadTask
    = null;
    private LayoutInflater inflater
    = null;
    private RelativeLayout emptyHint
    = null;
    
   
    
    @Override
    public void setupData(GroupsBaseActivity activity,
            Object data,int type, TabPagerAdapter adapter)
    {
    	// The bound activity must be a UserFileNewActivity for updateEmptyHint. It must be bound
    	// before onCreateView, because the footer is built with it.
    	super.bindActivity(activity, type, adapter);
    }
    @Override
    public View onCreateView(LayoutInflater infla, ViewGroup container,
            Bundle savedInstanceState)
    {
        inflater = infla;
        View view = inflater.inflate(R.layout.fragment_file_page_file
                , container, false);
        
        initViews(view);
        
        return view;
    }

    private void initViews(View view)
    {
        emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);
        
        listView = (PullToRefreshListView) view.findViewById(R.id.file_list);
        
        // Each footer tap loads the next page, unless a load is already running.
        footer = new LoadMoreController2(activity, listView, new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                if(loadTask == null)
                {
                    // Asks for the next page of 20. With 40 files this is page 3, and 39 files
                    // also gives page 3, so a page left short by a delete is not loaded again.
                    loadTask = new FileListLoadTask((files.size() + 19) / 20 + 1,2,false);
                    loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
                }
            }});
        
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

            @Override
            public void onRefresh()
            {
                // A pull while a load is running starts no second request. The pull header is
                // closed at once and the running task still delivers its result.
                if(loadTask == null)
                {
                    loadTask = new FileListLoadTask(1,1,false);
                    loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
                }
                else
                {
                    listView.onRefreshComplete();
                }
            }});
        
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
    }
    
    @Override
    public void refreshData(boolean rebind)
    {
        // The first time this runs, with nothing loaded and no task running, it starts a refresh.
        // Later calls only update the hint.
        updateEmptyHint();

        if(files == null && loadTask == null)
        {
            listView.startRefresh();
        }
    }

    /**
     * Puts a file added on this screen at the top of the list. With 40 loaded, the last is dropped
     * first, so the list stays at 40 and the next request is still for page 3. With 13 loaded,
     * nothing is dropped and the list grows to 14.
     */
    public void addFile(GroupFileListContent.GroupFileContent file)
    {
        if(files == null)
        {
            files = new ArrayList<GroupFileListContent.GroupFileContent>();
        }
        
        // keep the list at whole pages of 20 so paging stays aligned
        if(files.size() % 20 == 0 && files.size() != 0)
        {
            files.remove(files.size()-1);
        }
        
        files.add(0, file);
        
        updateEmptyHint();
        adapter.notifyDataSetChanged();
    }
    
    private void updateEmptyHint()
    {
        // Casts the bound activity to UserFileNewActivity, so this fragment only works inside that
        // activity. The hint changes only while the current tab's title equals this tab's title;
        // on other tabs it stays as it was.
        String tag = ((UserFileNewActivity)activity).getCurrentTabTitle();
        if(tag.equals("文件"))
        {
        	if(files == null || files.isEmpty())
        	{
        		emptyHint.setVisibility(View.VISIBLE);
            }
        	else
        	{
        		// INVISIBLE hides the hint but keeps its layout space, unlike GONE.
        		emptyHint.setVisibility(View.INVISIBLE); 
        	}
        }
    }

    /**
     * Opens the operation dialog for a file. After a successful delete the file is removed from
     * files by equals, and the list and hint are refreshed. A failed delete changes nothing.
     */
    private void showFileOptions(final GroupFileListContent.GroupFileContent f)
    {
        FileOperateDialog dialog = new FileOperateDialog(activity,f,
                new FileOperateDialog.OnDeleteListener(){

            @Override
            public void onDeleted(boolean success,
                    GroupFileListContent.GroupFileContent file)
            {
                if(success)
                {
                    files.remove(file);
                    adapter.notifyDataSetChanged();
                    updateEmptyHint();
                }    
            }});
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from a REQUEST_CODE_FILE request reloads from page 1.
        if(requestCode == AppConstants.REQUEST_CODE_FILE 
                && resultCode == Activity.RESULT_OK)
        {
            listView.startRefresh();
        }
    }

    /**
     * Loads one page of the user's files. page is the 1-based page number sent to the server, and
     * mode decides how the result is merged.
     */
    public class FileListLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int page = 1;
        private int mode = 1; //1为刷新，2为加载更多
        private GroupFileListContent result;
        FileListLoadTask(int p,int m,boolean autoClose)
        {
            this.page = p;
            this.mode = m;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the main thread and only stores the response. All list and view changes
            // wait for onPostExecute on the main thread.
            result = ApiClient.getUserFiles(
                    activity.userInfo.getId(),
                    activity.userInfo.getToken(), this.page,
                    false);
            
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only a load-more shows the footer spinner, because a refresh already shows the pull
            // header.
            if(this.mode == 2)
            {
                footer.showLoading();
            }
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Cleared before the result is checked, so a failed request also frees the guard and
            // the next pull or footer tap can start a load.
            loadTask = null;
            if(this.mode == 1)
            {
                // A refresh closes the pull header whether or not the request succeeded.
                listView.onRefreshComplete();
            }
            
            // this.result is the API response field; the result parameter here is only the Void
            // from doInBackground.
            if(UiUtils.checkResult(this.result,activity,false))
            {
                if(files == null)
                {
                    files = new ArrayList<GroupFileListContent.GroupFileContent>();
                }
                
                // The old list is cleared only after a successful response, so a failed refresh
                // keeps the previous files on screen.
                if(this.mode == 1)
                {
                    files.clear();
                }
                if(this.result.getData() != null)
                {
                    files.addAll(this.result.getData());

                    // A full page of 20 means more may follow, so the load-more footer is shown. A
                    // page of 7 means this was the last page, so the footer is hidden. Null data
                    // leaves the footer as it was.
                    if(this.result.getData().size() == 20)
                    {
                        footer.showLoadMore();
                    }
                    else
                    {
                        footer.hideLoadMore();
                    }
                }
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            }
            else
            {
                // A failed load-more shows its footer again so the user can retry. A failed
                // refresh hides it.
                if(this.mode == 2)
                {
                    footer.showLoadMore();
                }
                else
                {
                    footer.hideLoadMore();
                }
            }
        }
    }
    
    
    public class FileListAdapter extends KeyValueAdapter
    {

        @Override
        public int getCount()
        {
            // Returns 0 until files exists, so the list can be bound before the first load.
            return files == null ? 0 
                    : files.size();
        }

        @Override
        public Object getItem(int position)
        {
            return files == null ? null
                    : files.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FileViewHolder holder;
            if (convertView == null) {
                holder = new FileViewHolder();

                convertView 
                = inflater.inflate(
                        R.layout.user_file_listarray, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.group_file_type_icon);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.group_file_title);
                holder.descView = (TextView) convertView
                        .findViewById(R.id.group_file_desc);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.group_file_time);

                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView
                        .getTag();
            }

            final GroupFileListContent.GroupFileContent file 
                = (GroupFileListContent.GroupFileContent) getItem(position);

            // Set on every call, so a recycled row opens the options for the file at its new
            // position.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showFileOptions(file);
                }
            });
            
            // Shows the title, then falls back to the file name, then to empty text. Both fields
            // must be non-null, since equals is called on them.
            if(!file.getTitle().equals(""))
            {
                holder.titleView.setText(file.getTitle());
            }
            else if(!file.getFile_name().equals(""))
            {
                holder.titleView.setText(file.getFile_name());
            }
            else
            {
                holder.titleView.setText("");
            }

            int resid = AppConstants.getFileIcon(file.getFile_url());
            holder.icon.setImageResource(resid);

            // The names stored on the file are replaced by the cached user's nickname and group
            // name when the ids are non-empty and DataService knows them.
            String upper_name = file.getNickname();
            String upper_group = file.getFrom_group_name();
            if(!file.getUser_id().equals(""))
            {
                GroupInfoContent.GroupUser user = DataService.getInstance()
                        .getUser(file.getUser_id());
                if(user != null)
                {
                    upper_name = user.getNickname();
                }
            }
            if(!file.getFrom_group_id().equals(""))
            {
                GroupInfoContent.GroupInfo group = DataService.getInstance()
                        .getGroup(file.getFrom_group_id());
                if(group != null)
                {
                    upper_group = group.getGroup_name();
                }
            }
            String desc = "";
            // With both a name and a group, the line reads name在group上传, and with only a name it
            // reads name上传. With no name it stays empty, even if a group is known.
            if(!upper_group.equals("")
                    && !upper_name.equals(""))
            {
                desc = upper_name+"在"+upper_group+"上传";
            }
            else if(!upper_name.equals(""))
            {
                desc = upper_name+"上传";
            }
            holder.descView.setText(desc);

            // The created value is shown as given, with no formatting.
            holder.timeView.setText(file.getCreated());
            
            return convertView;
        }
        
        public class FileViewHolder
        {
            ImageView icon;
            TextView titleView;
            TextView descView;
            TextView timeView;
        }
    }
}
