/*
 * Shows the user's file folders in a pull-to-refresh list, with a local name search, per-folder
 * menus and a queue that uploads picked files. onCreate reads the entry mode, then initViews wires
 * the views, and initFolderList builds local folders (one per group plus fixed entries, and one
 * per project) before loadFolderList merges in the server's viewable folders. Four shared lists
 * hold the data: baseFolders and projectFolders are built locally, visibleFolders backs the main
 * list, and allFolders feeds the search. Results from other screens return through
 * onActivityResult, which refreshes the list, records the chosen upload folder or queues uploads
 * that UploadTask runs one at a time.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.DetailFetchTask;
import com.jalvenix.request.FolderListTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectDefaultComparator;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.ikan.utility.PullToRefreshListView.OnRefreshListener;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFileActivity extends GroupsBaseActivity {

	/**
	 * Taken from the session when the activity is constructed; its id is compared with each
	 * folder's creator id to pick icons and to offer edit and delete.
	 */
	UserProfile             currentUser                = UserSession.getUser();
	/**
	 * Selects how initFolderList fills the list: the default mode builds group, fixed and server
	 * folders, while the open-folder mode shows only project folders.
	 */
	private int             entryMode                  = AppConstants.ENTRY_MODE_DEFAULT;
    private String          sourceFrom;
    private String          sourceExtra;

	private LinearLayout    titleLeftBtn;
	private TextView        titleLeftText;
	private ImageView       titleRightImage;
	private LinearLayout    titleRightBtn;
	private RelativeLayout  emptyHint;

	private PullToRefreshListView          folderList;
	private FolderAdapter                  folderAdapter;
	private FolderListTask                 folderLoader;
	private ArrayList<GroupInfoContent.GroupInfo> groupInfos                 = new ArrayList<GroupInfoContent.GroupInfo>();
	/**
	 * Search source: the base folders without the project-files placeholder, plus each project
	 * folder and the server folders, so a search reaches individual projects rather than the
	 * placeholder.
	 */
	private ArrayList<VisitFileGroupContent>      allFolders                 = new ArrayList<VisitFileGroupContent>();
	/**
	 * Backs the main list: the base folders followed by the server folders, or only the project
	 * folders in open-folder mode.
	 */
	private ArrayList<VisitFileGroupContent>      visibleFolders             = new ArrayList<VisitFileGroupContent>();
	/**
	 * Local folders for the default mode: one per group, then the discussion, project-files and
	 * only-me entries; it stays empty when there are no groups.
	 */
	private ArrayList<VisitFileGroupContent>      baseFolders                = new ArrayList<VisitFileGroupContent>();
	private ArrayList<VisitFileGroupContent>      projectFolders             = new ArrayList<VisitFileGroupContent>();
	
	private RelativeLayout          beforeSearchLayout;
	private RelativeLayout          searchLayout;
	private RelativeLayout          searchTitleBar;
	private LinearLayout            searchCancelBtn;
	private EditText                searchEdit;
	private LinearLayout            searchClearBtn;
	private ListView                searchResultList;
	private RelativeLayout          noSearchResult;
    private View                    searchFooterRoot;
	private FolderAdapter           searchResultAdapter;
	private ArrayList<VisitFileGroupContent> searchResults = new ArrayList<VisitFileGroupContent>();
	/**
	 * Latest text reported by the search field's watcher; afterTextChanged reads it to run the
	 * filter.
	 */
	private CharSequence            searchQuery          = "";
	private VisitFileGroupContent   selectedFolder;
	/**
	 * Folder type and id chosen on the select-folder screen; each later upload registers its file
	 * against them, and nothing is registered while the type is null.
	 */
	private String                  selectedFolderType;
    private String                  selectedFolderId;
    
    /**
     * Upload queue: the head entry is the task that is running, and each task removes itself on
     * finish and starts the new head.
     */
    public ArrayList<UploadTask>    uploadTasks          = new ArrayList<UploadTask>();

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_file_layout);
        // Extras are read before initViews and initFolderList because both branches of
        // initFolderList depend on entryMode and selectedFolder.
        entryMode = getIntent().getIntExtra(AppConstants.ENTRY_MODE_KEY, AppConstants.ENTRY_MODE_DEFAULT);
        sourceFrom = getIntent().getStringExtra(AppConstants.SOURCE_FROM_KEY);
        sourceExtra = getIntent().getStringExtra(AppConstants.SOURCE_EXTRA_KEY);
        Bundle bundle = getIntent().getExtras();
        // Only the open-folder mode carries a folder in the extras; in the default mode
        // selectedFolder stays null.
        if (entryMode == AppConstants.ENTRY_MODE_OPEN_FOLDER && bundle != null) {
            selectedFolder = (VisitFileGroupListContent.VisitFileGroupContent) bundle.getParcelable(AppConstants.OPEN_FOLDER_PROJECT_KEY);
        }
        // Views must exist first, since initFolderList touches folderList, titleRightBtn,
        // titleLeftText and the adapter.
        initViews();
        initFolderList();
    }
    
	private void initViews() {
		titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftText  = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText(R.string.file);
		
		titleRightImage = (ImageView) this.findViewById(R.id.groups_titlebar_right_image);
		titleRightBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddMenu();
			}
		});
		emptyHint = (RelativeLayout) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.INVISIBLE);
		
		folderList = (PullToRefreshListView) findViewById(R.id.folder_list);
		folderList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
			    // Departments made since the folders were built (in Colleagues): the base folders
			    // are built again, so each department has its folder.
			    if (entryMode == AppConstants.ENTRY_MODE_DEFAULT
			            && !groupInfos.equals(DataService.getInstance().getGroupInfos())) {
			        groupInfos.clear();
			        baseFolders.clear();
			        projectFolders.clear();
			        initFolderList();
			    }
			    // Runs on every pull, whether or not the local folders were rebuilt.
			    loadFolderList();
			}
		});
		folderAdapter = new FolderAdapter();
		folderList.setAdapter(folderAdapter);
		
		beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// searchTitleBar is assigned further down, but this listener reads the field only
				// when tapped, by which time initViews has finished.
				beforeSearchLayout.setVisibility(View.INVISIBLE);
				searchTitleBar.setVisibility(View.VISIBLE);
				// An empty query fills the result list with all visible folders and hides the
				// "search all files" footer.
				searchFolders("");
				UiUtils.showKeyboard(UserFileActivity.this, searchEdit);
			}
		});
		searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
		searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		searchCancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action hands the typed text to the app-wide search screen
				// and leaves local search mode; other actions return false so the default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ActivityNavigator.openSearch(UserFileActivity.this,
							searchEdit.getText().toString(), "文件");
					closeSearch();
					return true;
				}
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only records the text; the filtering happens in afterTextChanged once the edit
				// is applied.
				searchQuery = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			    if (searchQuery == null) {
			        searchClearBtn.setVisibility(View.INVISIBLE);
			    } else {
			        // The query runs untrimmed, while the clear button follows the trimmed text:
			        // for "  " the list is filtered by two spaces, yet the clear button stays
			        // hidden.
			        searchFolders(searchQuery.toString());
			        if (searchQuery.toString().trim().equals("")) {
			            searchClearBtn.setVisibility(View.INVISIBLE);
			        } else {
			            searchClearBtn.setVisibility(View.VISIBLE);
			        }			        
			    }
			}
		});

		searchClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher, which resets the results to all visible
				// folders.
				searchEdit.setText("");
			}
		});
		searchResultList = (ListView) findViewById(R.id.search_result_list);
		addSearchFooter(searchResultList);
		noSearchResult = (RelativeLayout) findViewById(R.id.no_search_result);
		searchResultAdapter = new FolderAdapter();
		searchResultList.setAdapter(searchResultAdapter);
	}

    /**
     * Adds a footer that sends the current query to the app-wide file search; it starts collapsed
     * and searchFolders expands it only while a non-empty query is typed.
     */
    public void addSearchFooter(ListView lv) {
        LayoutInflater inflater = getLayoutInflater();
        View footer = inflater.inflate(R.layout.search_result_foot, null);        
        searchFooterRoot = footer.findViewById(R.id.search_result_foot_root);
        TextView nameView = (TextView) footer.findViewById(R.id.search_result_foot_name);
        nameView.setText("在全部文件中搜索");
        lv.addFooterView(footer);
        searchFooterRoot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityNavigator.openSearch(UserFileActivity.this, searchEdit.getText().toString(), "文件");
                closeSearch();
            }
        });        
        setSearchFooterVisible(false);
    }

    /**
     * Collapses the footer by setting its height to 0 instead of removing it, so it stays attached
     * to the list; visible gives 50 dp converted to pixels. The cast requires the footer row's
     * parent in the layout to be a RelativeLayout, and nothing happens before addSearchFooter has
     * run.
     */
    public void setSearchFooterVisible(boolean visible) {
        if (searchFooterRoot != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchFooterRoot
                    .getLayoutParams();
            params.height = visible ? UiUtils.dpToPx(50.0F) : 0;
            searchFooterRoot.setLayoutParams(params);
        }
    }

	
    /**
     * Starts a new server request for the folders the user may view and rebuilds both shared lists
     * from scratch in the callback.
     */
    private void loadFolderList() {
	    folderLoader = new FolderListTask();
        folderLoader.setListener(new RequestListener() {
            
            @Override
            public void onStart() {
                
            }
            
            @Override
            public void onResult(BaseContent result) {
        	    // Ends the pull indicator first, so it stops whether or not the response succeeds.
        	    folderList.onRefreshComplete();
        	    visibleFolders.clear();
        	    allFolders.clear();
        	    // Both lists restart from the base folders, so a failed response still shows the
        	    // groups and fixed entries.
        	    visibleFolders.addAll(baseFolders);
        	    allFolders.addAll(baseFolders);
				for (VisitFileGroupContent folder : allFolders) {
					// 过滤掉根目录下的项目文件这一文件夹
					if (folder.getId().equals(AppConstants.PROJECT_FOLDER_ID_KEY)) {
						allFolders.remove(folder);
						break;
					}
				}
        	    // Each project folder is added in the placeholder's place; visibleFolders keeps
        	    // the placeholder instead.
        	    allFolders.addAll(projectFolders);
        	    if (UiUtils.checkResponse(result, UserFileActivity.this, false)) {
            		ArrayList<VisitFileGroupContent> folders = ((VisitFileGroupListContent) result).getCanViewFolder();
            		if (folders != null) {
                        for (VisitFileGroupContent item : folders) {
                            if (item != null) {
                                // Server folders are tagged with the folder type, which the
                                // adapter and showFolderMenu use to choose the creator icon check
                                // and to offer edit and delete.
                                item.setFolder_special(AppConstants.FOLDER_TYPE_VALUE);
                            }
                        }
            			visibleFolders.addAll(folders);
            			allFolders.addAll(folders);
            		}
        	    }
        	    // With no base folders and no server folders the list is hidden and the empty hint
        	    // is shown.
        	    if (visibleFolders.size() == 0) {
        	        folderList.setVisibility(View.INVISIBLE);
        	        emptyHint.setVisibility(View.VISIBLE);
        	    } else {
            	    folderAdapter.setFolders(visibleFolders);
            	    folderList.setVisibility(View.VISIBLE);
            	    emptyHint.setVisibility(View.INVISIBLE);
        	    }
            }
        });
        folderLoader.execute();
	}

	/**
	 * Leaves search mode. The text is cleared first because the watcher it triggers makes the
	 * result list visible again; the lines after it then hide the list and the no-result view.
	 */
	private void closeSearch() {
		searchEdit.setText("");
		beforeSearchLayout.setVisibility(View.VISIBLE);
		searchTitleBar.setVisibility(View.GONE);
		searchResultList.setVisibility(View.GONE);
		noSearchResult.setVisibility(View.GONE);
		UiUtils.hideKeyboard(UserFileActivity.this, searchEdit);
	}

	/**
	 * A non-empty query filters allFolders with isNameContain and shows the footer; an empty or
	 * null query lists all visible folders and collapses the footer. The no-result view is set
	 * invisible on both paths.
	 */
	private void searchFolders(String query) {
        if (query != null && !query.equals("")) {
            setSearchFooterVisible(true);
			searchResults.clear();
			// Searches allFolders, so individual project folders can match even though the main
			// list shows only the project-files placeholder.
			for (VisitFileGroupContent folder : allFolders) {
				if (folder != null && folder.isNameContain(query)) {
					searchResults.add(folder);
				}
			}
			searchResultAdapter.setFolders(searchResults);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResult.setVisibility(View.INVISIBLE);
		} else {
            searchResults.clear();
			searchResults.addAll(visibleFolders);
            searchResultAdapter.setFolders(searchResults);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResult.setVisibility(View.INVISIBLE);
            setSearchFooterVisible(false);
		}
	}
	
	private void initFolderList() {
	    // 先加载项目列表
	    loadProjectFolders();
	    if (entryMode == AppConstants.ENTRY_MODE_DEFAULT) {
	        // 再加载群列表
	        groupInfos.addAll(DataService.getInstance().getGroupInfos());
	        // When the group list is empty no fixed entries are added either, so baseFolders stays
	        // empty.
	        if (groupInfos != null && !groupInfos.isEmpty()) {
                for (GroupInfo group : groupInfos) {
                    VisitFileGroupContent folder = new VisitFileGroupContent();
                    folder.setId(group.getGroup_id());
                    folder.setFolder_name(group.getGroup_name());
                    folder.setFolder_special(AppConstants.GROUP_TYPE_VALUE);
                    folder.setCan_view("1");
                    baseFolders.add(folder);
                }
                // 加入临时讨论组
                VisitFileGroupContent tempFolder = new VisitFileGroupContent();
                // The fixed entries take reserved ids; loadFolderList and openFolder look for the
                // project-files id to treat that entry as a placeholder.
                tempFolder.setId(AppConstants.DISCUSS_GROUP_FOLDER_ID_KEY);
                tempFolder.setFolder_name("临时讨论组");
                tempFolder.setFolder_special(AppConstants.TEMP_TYPE_VALUE);
                tempFolder.setCan_view("1");
                baseFolders.add(tempFolder);
                // 加入项目文件
                VisitFileGroupContent onlyProject = new VisitFileGroupContent();
                onlyProject.setId(AppConstants.PROJECT_FOLDER_ID_KEY);
                onlyProject.setFolder_name("项目文件");
                onlyProject.setFolder_special(AppConstants.PROJECT_TYPE_VALUE);
                onlyProject.setCan_view("1");
                baseFolders.add(onlyProject);
                // 加入仅我可见文件夹类型
                VisitFileGroupContent folder = new VisitFileGroupContent();
                folder.setId(AppConstants.ONLY_ME_FOLDER_ID_KEY);
                folder.setFolder_name("仅我可见");
                folder.setFolder_special(AppConstants.PRIVATE_TYPE_VALUE);
                folder.setCan_view("1");
                baseFolders.add(folder);
            }
            // 再加载可见文件列表
            folderList.refresh();
	    } else if (entryMode == AppConstants.ENTRY_MODE_OPEN_FOLDER) {
	        // Open-folder mode hides the add menu, titles the screen with the opened folder's
	        // name, disables pulling and lists the project folders.
	        titleRightBtn.setVisibility(View.GONE);
	        if (selectedFolder != null) {
	            titleLeftText.setText(selectedFolder.getFolder_name());
	            folderList.setEnableRefresh(false);
	            visibleFolders.addAll(projectFolders);
	            folderAdapter.setFolders(visibleFolders);
                allFolders.addAll(projectFolders);
	        }
	    }
    }
	
	   /**
	    * Turns the cached project list into folders of project type, ordered by sortProjects,
	    * skipping null projects; a null project list leaves projectFolders unchanged.
	    */
	   private void loadProjectFolders() {
	        ArrayList<ProjectItemContent> projects = DataService.getInstance().getProjectList();
	        if (projects != null) {
	            ArrayList<ProjectItemContent> sortedProjects = sortProjects(projects);
	            for (ProjectItemContent project : sortedProjects) {
	                if (project != null) {
                        VisitFileGroupContent folder = new VisitFileGroupContent();
                        folder.setId(project.getId());
                        folder.setFolder_name(project.getTitle());
                        folder.setFolder_special(AppConstants.PROJECT_TYPE_VALUE);
                        folder.setCan_view("1");
                        projectFolders.add(folder);
	                }
	            }
	        }
	    }
	   
	    /**
	     * Splits projects on a favourite flag of "1", sorts each group with its own comparator and
	     * puts the favourites first. For example A (flag 1), B (flag 0), C (flag 1) gives A and C
	     * in favourite order, then B.
	     */
	    private ArrayList<ProjectItemContent> sortProjects(
	            ArrayList<ProjectItemContent> projectList) {
	        ArrayList<ProjectItemContent> sortedList = new ArrayList<ProjectItemContent>();
	        ArrayList<ProjectItemContent> starredList = new ArrayList<ProjectItemContent>();
	        ArrayList<ProjectItemContent> normalList = new ArrayList<ProjectItemContent>();
	        if (projectList != null) {
	            for (int i = 0; i < projectList.size(); i++) {
	                if (projectList.get(i).getIs_fav().equals("1")) {
	                    starredList.add(projectList.get(i));
	                } else {
	                    normalList.add(projectList.get(i));
	                }
	            }
	        }
	        Collections.sort(starredList, new ProjectCompartor(true));
	        Collections.sort(normalList, new ProjectDefaultComparator());
	        sortedList.addAll(starredList);
	        sortedList.addAll(normalList);
	        return sortedList;
	    }


	    /**
	     * Builds the long-press menu. Open and cancel are always offered; edit and delete are
	     * added only for server folders created by the current user.
	     */
	    private void showFolderMenu(final VisitFileGroupContent folder) {
	        ArrayList<String> options = new ArrayList<String>();
	        options.add("打开");
	        // 判断当前用户是否拥有该文件夹的编辑权限
	        if (folder.getFolder_special().equals(AppConstants.FOLDER_TYPE_VALUE)
	                && currentUser != null) {
	            if (folder.getCreator_id().equals(currentUser.getId())) {
	                options.add("编辑");
	                options.add("删除");
	            }
	        }
	        options.add("取消");
	        final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
	        DialogUtils2.createTitledBuilder(this, "")
	                .setItems(items, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        // The tapped index is mapped back to its label and the action is
	                        // chosen by the label text, so the cancel entry falls through and only
	                        // dismisses.
	                        CharSequence selected = items[which];	                            
	                        if (selected.equals("打开")) {
	                            ActivityNavigator.openFolder(UserFileActivity.this, folder);
	                        } else if (selected.equals("编辑")) {
	                            ActivityNavigator.openFolderEditor(UserFileActivity.this, folder);
	                        } else if (selected.equals("删除")) {
	                            confirmDeleteFolder(folder);
	                        }
	                    }
	                })
	                .setTitle("请选择").create().show();
	    }
	    
	    /**
	     * Asks for confirmation before deleting; the negative button only closes the dialog.
	     */
	    private void confirmDeleteFolder(final VisitFileGroupContent folder) {
	        DialogUtils2.createTitledBuilder(this, "确定删除该文件夹?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                deleteFolder(folder.getId());
	            }
	        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	         
    	        @Override
    	        public void onClick(DialogInterface dialog, int which) {
    	            // 什么也不做
    	        }
    	    }).create().show();
	    }

	    /**
	     * Sends the delete request for one folder id; the loading view is shown on start and
	     * hidden when the result arrives.
	     */
	    private void deleteFolder(final String folderId) {
	        DetailFetchTask deleteTask = new DetailFetchTask(folderId);
	        deleteTask.setListener(new RequestListener() {

	            @Override
	            public void onStart() {
	                showLoading();
	            }

	            @Override
	            public void onResult(BaseContent result) {
	                hideLoading();
	                if (UiUtils.checkResponse(result, UserFileActivity.this, false)) {
	                    UiUtils.showToast("删除成功", 10);
	                    // On success the first folder with this id is removed from both shared
	                    // lists, so it disappears from the main list and from later searches
	                    // without a reload.
	                    for (VisitFileGroupContent folder : visibleFolders) {
	                        if (folder != null && folder.getId().equals(folderId)) {
	                            visibleFolders.remove(folder);
	                            break;
	                        }
	                    }
	                    for (VisitFileGroupContent folder : allFolders) {
	                        if (folder != null && folder.getId().equals(folderId)) {
	                            allFolders.remove(folder);
	                            break;
	                        }
	                    }
	                    folderAdapter.setFolders(visibleFolders);
	                } else {
	                    // The error code picks the toast: one code for a folder that is not empty,
	                    // another for a user who is not the creator, and any other failure or a
	                    // null result gives the generic message.
	                    if (result != null && result.getErrorcode().equals(AppConstants.FOLDER_DELETE_ERROR_MSG)) {
	                        UiUtils.showToast("只能删除空文件夹", 10);
	                    } else if (result != null && result.getErrorcode().equals(AppConstants.NO_AUTH_MSG)) {
	                        UiUtils.showToast("只能由创建者删除", 10);
	                    } else {
	                        UiUtils.showToast("删除失败", 10);
	                    }
	                }
	            }
	        });
	        deleteTask.execute();
	    }

	/**
	 * Pops an action menu under the title bar's right button: upload opens the upload chooser, and
	 * new folder opens the folder editor with no folder. Chosen files come back through
	 * onActivityResult.
	 */
	private void showAddMenu() {
		ArrayList<String> actions = new ArrayList<String>();
		actions.add("上传文件");
		actions.add("新建文件夹");
		ActionPopup menu = new ActionPopup(this, actions, new ActionPopup.ItemClickListener() {
			
            @Override
            public void onItemClick(Object item) {
               String action = (String) item;
               if (action.equals("上传文件")) {
            	    ActivityNavigator.openUploadChooser(UserFileActivity.this, AppConstants.UPLOAD_ACTION_TYPE);
               } else if (action.equals("新建文件夹")) {
            	    ActivityNavigator.openFolderEditor(UserFileActivity.this ,
                          null);
               }
            }
		});
		menu.show(titleRightBtn);
	}
	
    /**
     * A new task starts at once only when it is the sole entry, meaning nothing is running;
     * otherwise it waits. Enqueueing A then B runs A, and B starts when A's onPostExecute removes
     * A.
     */
    public void enqueueUpload(String path, String name, String fileType, boolean mayBeVideo) {
        UploadTask task = new UploadTask(path, name, fileType, mayBeVideo);
        uploadTasks.add(task);
        if (uploadTasks.size() == 1) {
            task.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }	

	public class FolderAdapter extends BaseAdapter {

		/**
		 * Holds the caller's list itself, not a copy, so later changes to visibleFolders or
		 * searchResults show after the next notify.
		 */
		private ArrayList<VisitFileGroupContent> folders;

		public void setFolders(ArrayList<VisitFileGroupContent> folders) {
			this.folders = folders;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return folders == null ? 0 : folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		class ViewHolder {
		    private ImageView folderImg;
            private TextView folderName;
            private ImageView folderArrow;
            private RelativeLayout folderLayout;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // The holder is created with a freshly inflated row and reused from the view's tag
		    // when the list recycles a row.
		    ViewHolder holder = null;
			if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.folder_item,
                        null);
                holder = new ViewHolder();
                holder.folderImg = (ImageView) convertView.findViewById(R.id.folder_img);
                holder.folderName = (TextView) convertView.findViewById(R.id.folder_name);
                holder.folderArrow = (ImageView) convertView.findViewById(R.id.folder_arrow);
                holder.folderLayout = (RelativeLayout) convertView.findViewById(R.id.folder_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VisitFileGroupContent file = (VisitFileGroupContent) getItem(position);
            if (file != null) {
                holder.folderName.setText(file.getFolder_name());
                // 群组、临时讨论组和项目文件夹使用不可修改图标
                if (file.getFolder_special().equals(AppConstants.GROUP_TYPE_VALUE)
                        || file.getFolder_special().equals(AppConstants.TEMP_TYPE_VALUE)
                        || file.getFolder_special().equals(AppConstants.PROJECT_TYPE_VALUE)) {
                    holder.folderImg.setImageResource(R.drawable.folder_forbid_modify);
                } else if (file.getFolder_special().equals(AppConstants.PRIVATE_TYPE_VALUE)) {
                    holder.folderImg.setImageResource(R.drawable.folder_only_me_visible);
                } else {
                    // 自己创建的文件夹与普通文件夹使用不同图标
                    if (file.getCreator_id().equals(currentUser.getId())) {
                        holder.folderImg.setImageResource(R.drawable.folder_mine);
                    } else {
                        holder.folderImg.setImageResource(R.drawable.folder_normal);
                    }
                }
                holder.folderArrow.setVisibility(View.VISIBLE);
                // The folder is stored on the row's tag so the listeners read the item bound at
                // click time rather than one captured when the row was first created.
                holder.folderLayout.setTag(file);
                holder.folderLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        VisitFileGroupContent folder = (VisitFileGroupContent) view.getTag();
                        if (folder != null) {
                            // Search mode is closed before navigating, so returning shows the main
                            // list.
                            closeSearch();
                            openFolder(folder);
                        }
                    }
                });
                holder.folderLayout
                        .setOnLongClickListener(new OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View view) {
                            	VisitFileGroupContent folder = (VisitFileGroupContent) view.getTag();
                                showFolderMenu(folder);
                                return true;
                            }
                        });
            }
            return convertView;
		}

        /**
         * The project-files placeholder, matched by type and reserved id together, opens with the
         * open-folder entry mode that onCreate checks; other folders open through the normal
         * folder screen.
         */
        private void openFolder(VisitFileGroupContent folder) {
            if (folder.getFolder_special() != null && folder.getFolder_special().equals(AppConstants.PROJECT_TYPE_VALUE)
                    && folder.getId().equals(AppConstants.PROJECT_FOLDER_ID_KEY)) {
                    ActivityNavigator.openFolderOfType(UserFileActivity.this, AppConstants.ENTRY_MODE_OPEN_FOLDER, folder);
            } else {
                ActivityNavigator.openFolder(UserFileActivity.this, folder);
            }
        }
	}
	
    /**
     * Uploads one file and then registers it with the folder chosen earlier; it runs on the shared
     * request executor and hands over to the next queued upload when it finishes.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void> {

        private String filePath;
        private String fileName;
        private String fileType;
        private boolean isPicture;
        private ProgressDialog progressDialog;

        private UploadFileContent uploadContent;
        private UploadFileResultContent uploadResult;
        
        UploadTask(String path, String name, String type, boolean picture) {
            filePath = path;
            fileName = name;
            fileType = type;
            isPicture = picture;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            hideLoading();
            // Success is judged by the registration response, not by the raw upload result.
            if (UiUtils.checkResponse(uploadContent, UserFileActivity.this, false)) {
                UiUtils.showToast("上传成功",
                        10);
            } else {
                UiUtils.showToast("上传失败",
                        10);
            }
            // Removing this task makes the next waiting one the head; it is then started, which
            // keeps uploads strictly one after another.
            uploadTasks.remove(this);
            if (!uploadTasks.isEmpty()) {
                uploadTasks.get(0).executeOnExecutor(BaseRequestTask.EXECUTOR);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uploads the file first; its returned url, size and dimensions are what the
            // registration call stores.
            uploadResult = ApiClient.uploadFile(fileType, filePath, null);
            if (UiUtils.checkResponse(uploadResult, UserFileActivity.this, false)
                    && selectedFolderType != null) {
                // The private type uses the personal-file call without a folder id; any other type
                // registers the file in the chosen folder by type and id.
                if (selectedFolderType.equals(AppConstants.PRIVATE_VALUE)) {
                    // 添加至我的私人文件夹(仅我可见)
                    uploadContent = ApiClient.addFile(loginUser.getId(), loginUser.getToken(),
                    uploadResult.getData().getUrl(), 
                    uploadResult.getData().getWidth(),
                    uploadResult.getData().getHeight(),
                    uploadResult.getData().getSize(),
                    false,
                    "",
                    false,
                    fileType,
                    fileName);
                } else {                   
                    uploadContent = ApiClient.addFileInFolder(loginUser.getId(), loginUser.getToken(),
                    uploadResult.getData().getUrl(), 
                    uploadResult.getData().getWidth(),
                    uploadResult.getData().getHeight(),
                    uploadResult.getData().getSize(), selectedFolderType,
                    selectedFolderId,
                    false,
                    fileType,
                    fileName);
                }
            }
            return null;
        }

    }
    	
	@Override
	public void setLoadingState(boolean isLoading) {
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that changed folders reports success, and the list reloads from the server.
        if (requestCode == AppConstants.REQUEST_REFRESH_FOLDERS && resultCode == RESULT_OK) {
            folderList.refresh();
        } else if (requestCode == AppConstants.REQUEST_SELECT_FOLDER && resultCode == RESULT_OK) {
            // Stores the destination for later uploads before the user data is refreshed.
            selectedFolderType = data.getStringExtra(AppConstants.SELECTED_FOLDER_TYPE_KEY);
            selectedFolderId = data.getStringExtra(AppConstants.SELECTED_FOLDER_ID_KEY);
            UiUtils.refreshUser(UserFileActivity.this, true, true, true);
        } else if (requestCode == 15
                && resultCode == RESULT_OK) {
            // The captured photo path comes from the shared camera file; an empty or null path
            // queues nothing.
            String cameraPicPath = UiUtils
                    .getCapturedPath(UiUtils.cameraFile);
            if (cameraPicPath != null && !cameraPicPath.equals("")) {
                this.enqueueUpload(cameraPicPath, "", "pic", false);
            }
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                // 相册选取
                Bundle bundle = data.getExtras();
                @SuppressWarnings("unchecked")
                List<String> photos = (List<String>) bundle
                        .getSerializable("key_photos");
                // Each selected photo becomes its own task, so the photos upload in the order
                // given.
                for (String path : photos) {
                    this.enqueueUpload(path, "", "pic", true);
                }
            }
        } else if (requestCode == 31) {
            if (resultCode == RESULT_OK) {
                String filePath = data
                        .getStringExtra("INTENT_CHOOSE_FILE_KEY");
                String name = data
                        .getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                if (filePath != null && !filePath.equals("")) {
                    // Images are uploaded as pictures with an empty name; other files keep the
                    // chosen name and go up with the files type.
                    if (UiUtils.isImageFile(filePath)) {
                        // 当做图片上传
                        this.enqueueUpload(filePath, "", "pic", true);
                    } else {
                        // 上传文件
                        this.enqueueUpload(filePath, name, "files", true);
                    }
                }
            }
        }
    }

}
