/*
 * Shows a paged list of files, either inside a folder or under a parent id, with pull-to-refresh,
 * a load-more footer and an options dialog for each file. setupData picks the source. onCreateView
 * wires the list, the adapter and the load-more controller, so it must run before any refresh or
 * load. A pull or a footer tap calls loadFiles, and LoadFilesTask fetches one page in the
 * background, then on the UI thread merges it into the shared files list. FileAdapter reads that
 * list directly. Only one load runs at a time, because loadTask is cleared only in onPostExecute.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class GroupFileFragment extends SmartCoverBaseFragment
{
    private PullToRefreshListView                                               listView        = null;
    private RelativeLayout                                                      emptyHint;
    
    /**
     * Stays the empty string unless setupData receives a String param.
     */
    private String                                                              parentId        = "";
    /**
     * Set when setupData gets a non-String param. When it is non-null, loads use the folder
     * endpoint, and the options dialog receives it too.
     */
    private VisitFileGroupContent                                               folder;
    /**
     * The backing list that FileAdapter reads. A page 1 response replaces its contents, later
     * pages append, deletes remove entries and onFileAdded prepends.
     */
    private ArrayList<GroupFileContent>                                         files           = new ArrayList<GroupFileContent>();
    private FileAdapter                                                         adapter;
    private com.jalvenix.custom.LoadMoreController2                                 loadMoreController;
    /**
     * Non-null while a request is in flight. loadFiles ignores calls until onPostExecute sets it
     * back to null.
     */
    private LoadFilesTask                                                       loadTask        = null;
    
    /**
     * Becomes true after the first successful response, so refreshData stops starting refreshes
     * once data has arrived.
     */
    private boolean                                                             loaded          = false;
    
    @Override
    public void setupData(GroupsBaseActivity activity, Object param,
            int pageIndex, TabPagerAdapter parent)
    {
        super.bindActivity(activity, pageIndex, parent);
        // A null param also takes the else branch and leaves folder null. Any other non-String
        // type fails the cast.
        if(param instanceof String)
        {
            parentId = (String)param;            
        }
        else
        {
            folder = (VisitFileGroupContent)param;
        }
    }
    
    @Override
    public void refreshData(boolean skipLoad)
    {
        // files starts as a non-null list, so in practice only the loaded flag decides. listView
        // is null until onCreateView has run.
        if (!skipLoad && (files == null || !loaded))
        {
            listView.startRefresh();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.page_group_file_list, null);
        
        listView = (PullToRefreshListView) result.findViewById(R.id.page_groups_chat_file_list);
        emptyHint = (RelativeLayout) result.findViewById(R.id.empty_hint);
        
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        
        // A footer tap asks for the next page (isRefresh false). A pull gesture reloads from page
        // 1.
        loadMoreController = new com.jalvenix.custom.LoadMoreController2(activity, listView, new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                loadFiles(false);
            }
        });
        
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            
            @Override
            public void onRefresh()
            {
                loadFiles(true);
            }
        });
        
        return result;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // A pending refresh and a pending reload for this page are handled the same way. The
        // marker is cleared before refreshing so the request is not repeated on the next resume.
        if(activity.getPendingRefreshPage() == pageIndex
                || activity.getPendingReloadPage() == pageIndex )
        {
            activity.clearPendingRefresh();
            refreshData(false);
        }
    }
    
    private void showFileOptions(GroupFileContent file)
    {
        // The host must be a GroupFilePicListActivity for the cast in the callback. The callback
        // removes the file locally and flags the change without checking isSucceed.
        com.jalvenix.custom.FileOperateDialog dialog = new com.jalvenix.custom.FileOperateDialog(activity, file, folder, new com.jalvenix.custom.FileOperateDialog.OnDeleteListener()
        {
            
            @Override
            public void onDeleted(boolean isSucceed, GroupFileContent deleteFile)
            {
                ((GroupFilePicListActivity)activity).filesChanged = true;
                // Removes the first element equal to deleteFile.
                files.remove(deleteFile);
                adapter.notifyDataSetChanged();
                updateEmptyHint();
            }
        });
        dialog.show();
    }
    
    /**
     * Ignored when the view has not been created yet (adapter null) or when the given parentId,
     * which shadows the field, is non-empty. Otherwise the file is put at index 0 so it shows at
     * the top.
     */
    public void onFileAdded(GroupFileContent file, String parentId)
    {
        if(adapter == null
                || !parentId.equals(""))
        {
            return;
        }

        if(files == null)
        {
            files = new ArrayList<GroupFileContent>();
        }
        files.add(0, file);
        updateEmptyHint();
        adapter.notifyDataSetChanged();
    }

    
    private void updateEmptyHint()
    {
        if (files == null || files.isEmpty())
        {
            emptyHint.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the hint's layout space, unlike GONE.
            emptyHint.setVisibility(View.INVISIBLE);
        }
    }
    
    private boolean hasParent()
    {
        return !parentId.startsWith("");
    }
    
    private String getParentId()
    {
        return parentId.replaceFirst("", "");
    }
    
    private void loadFiles(boolean isRefresh)
    {
        if (loadTask == null)
        {
            // Page numbers start at 1. The next page is derived from how many items are already
            // held, assuming twenty per page.
            int page = 1;
            if (!isRefresh)
            {
                // Integer division: with 45 files, 45/20 = 2, so page 3 is requested. With 40
                // files it is also page 3.
                page = ((files.size() / 20) + 1);
            }
            
            loadTask = new LoadFilesTask(page);
            // Runs on the shared request executor instead of AsyncTask's default serial one.
            loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_CODE_REFRESH_FILE_LIST && resultCode == Activity.RESULT_OK)
        {
            listView.startRefresh();
        }
    }
    
    /**
     * Fetches one page for the current source. Its result is applied to files and the footer only
     * in onPostExecute, on the UI thread.
     */
    public class LoadFilesTask extends AsyncTask<Void, Void, Void>
    {
        private GroupFileListContent response;
        private int page;
        
        LoadFilesTask(int loadPage)
        {
            this.page = loadPage;
        }
        
        protected Void doInBackground(Void... params)
        {
            UserProfile profile = UserSession.getCurrentUser();
            // The source is checked in a fixed order: folder first, then hasParent, and otherwise
            // the id from getParentId.
            if (folder != null)
            {
                response = ApiClient.getFolderFiles(profile.getId(), profile.getToken(), folder.getId(), folder.getFolder_special(),page);
            }
            else if (hasParent())
            {
                response = ApiClient.getGroupFiles(profile.getId(), profile.getToken(), parentId, true,page);
            }
            else
            {
                response = ApiClient.getGroupFiles(profile.getId(), profile.getToken(), getParentId(), false,page);
            }
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only follow-up pages show the footer spinner. Page 1 relies on the pull-to-refresh
            // indicator.
            if (page > 1)
            {
                loadMoreController.showLoading();
            }
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Cleared before the response is checked, so a failed request still allows the next
            // load.
            loadTask = null;
            if (page == 1)
            {
                listView.onRefreshComplete();
            }
            
            // On failure, files and the adapter are left unchanged.
            if (UiUtils.checkResponse(response, activity, false))
            {
                loaded = true;
                
                if (files == null)
                {
                    files = new ArrayList<GroupFileContent>();
                }
                if (page == 1)
                {
                    // A page 1 result replaces everything, which also drops files added earlier
                    // through onFileAdded.
                    files.clear();
                }
                if (response.getData() != null)
                {
                    files.addAll(response.getData());
                    // A full page of 20 means more may exist, so the footer offers more. With 7
                    // items the footer is hidden. A null data list leaves the footer as it was.
                    if (response.getData().size() == 20)
                    {
                        loadMoreController.showLoadMore();
                    }
                    else
                    {
                        loadMoreController.hideLoadMore();
                    }
                }
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            }
            else
            {
                // A failed follow-up page hides the footer. A failed page 1 leaves it as it was.
                if (page > 1)
                {
                    loadMoreController.hideLoadMore();
                }
            }
            
        }
        
    }
    
    public class FileAdapter extends KeyValueAdapter implements AdapterView.OnItemClickListener
    {
        public class FileViewHolder
        {
            ImageView icon;
            TextView  title;
            TextView  desc;
        }
        
        public int getCount()
        {
            return files == null ? 0 : files.size();
        }
        
        public Object getItem(int position)
        {
            // Returns null outside 0..size-1, which onItemClick relies on for header positions.
            return files == null || position <= -1 || position >= files.size() ? null
                    : files.get(position);
        }
        
        public long getItemId(int position)
        {
            // Every row reports id 0, so callers cannot use the id to tell rows apart.
            return 0;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FileViewHolder holder = null;
            if (convertView == null)
            {
                holder = new FileViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.group_file_listarray, null);
                
                holder.icon = (ImageView) convertView.findViewById(R.id.group_file_type_icon);
                holder.title = (TextView) convertView.findViewById(R.id.group_file_title);
                holder.desc = (TextView) convertView.findViewById(R.id.group_file_desc);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (FileViewHolder) convertView.getTag();
            }
            
            GroupFileContent item = (GroupFileContent) getItem(position);
            
            holder.title.setText(item.getTitle());
            int iconRes = AppConstants.getFileIconRes(item.getFile_url());
            
            holder.icon.setImageResource(iconRes);
            
            
            // Starts from the nickname stored on the item. When the item has a non-empty user id
            // and DataService knows that group user, that user's nickname is used instead.
            String nickName = item.getNickname();
            if(!item.getUser_id().equals(""))
            {
                GroupInfoContent.GroupUser groupUser = DataService.getInstance().getGroupUser(item.getUser_id());
                if(groupUser != null)
                {
                    nickName = groupUser.getNickname();
                }
            }

            // The description is the chosen nickname, a single space, then the item's created
            // value.
            String desc = nickName+" "+item.getCreated();
            holder.desc.setText(desc);
            
            return convertView;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            // List position 1 maps to files index 0. Position 0 gives index -1, getItem returns
            // null, and the click is ignored.
            GroupFileContent file = (GroupFileContent) getItem(position-1);
            if(file != null )
            {
                showFileOptions(file);
            }
        }
        
    }
}
