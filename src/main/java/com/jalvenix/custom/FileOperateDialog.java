/*
 * Shows a centred action sheet for one shared file or picture and runs the chosen action:
 * forwarding through FileTransmitDialog, saving to the gallery, opening or downloading, opening in
 * a web view, moving to another folder, or deleting. Each constructor stores the file, the
 * optional folder being browsed and a delete listener, reads the signed-in user, then calls
 * initView. initView works out whether the user may manage the file and builds one of two layouts
 * depending on whether the file type is "pic". The delete and move entries are hidden for users
 * without that right. Deletion runs in DeleteTask off the UI thread, which picks an endpoint from
 * the folder, group or peer context and reports success to the OnDeleteListener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.GalleryImageSaver;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FileOperateDialog extends Dialog 
{
	Window window = null;
	private Activity activity = null;
	/**
	 * The file acted on; its type picks the layout and its ids choose the delete endpoint.
	 */
	private GroupFileListContent.GroupFileContent file = null;

	private UserProfile user = null;
	private RelativeLayout fileTransmitBtn;
	private RelativeLayout fileDeleteBtn;
	private RelativeLayout showWebBtn;
	private RelativeLayout fileDownloadOrOpenBtn;
	private RelativeLayout cancelBtn;
	private RelativeLayout fileMoveFolderBtn;
	/**
	 * Folder the file was opened from, or null; when set it drives both the rights check and
	 * deletion through the folder endpoint.
	 */
	private VisitFileGroupListContent.VisitFileGroupContent visitFolder = null;
	/**
	 * Told only after a delete the server accepts; may be null.
	 */
	private OnDeleteListener listener = null;
    private TextView downloadOrOpenText;
    private RelativeLayout picTransmitBtn;
    private RelativeLayout picSaveGalleryBtn;
    private RelativeLayout picDeleteBtn;
    private RelativeLayout picMoveFolderBtn;
    
	/**
	 * Used when the file is shown inside a folder, so folder type, project ownership and folder
	 * creator all count toward edit rights.
	 */
	public FileOperateDialog(Activity activity, GroupFileListContent.GroupFileContent file, VisitFileGroupListContent.VisitFileGroupContent visitFolder, OnDeleteListener listener)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		this.file = file;
		this.visitFolder = visitFolder;
		this.listener = listener;
		user = UserSession.getCurrentUser();
		initView();
	}
	
	/**
	 * Used outside any folder; visitFolder stays null, so rights come only from uploader identity
	 * or the file's source group role, and deletion goes by group or peer.
	 */
	public FileOperateDialog(Activity activity, GroupFileListContent.GroupFileContent file, OnDeleteListener listener)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		this.file = file;
		this.listener = listener;
		user = UserSession.getCurrentUser();
		initView();
	}
	
	/**
	 * Grants edit rights from the folder alone. A private folder always allows it; a group folder
	 * needs a membership with a role other than 0, looked up with the folder id as the group id; a
	 * plain folder needs the user to be its creator. A null folder or any other type gives false.
	 */
	private boolean hasPermission() 
	{
		if(visitFolder == null)
		{
			return false;
		}
		if(visitFolder.getFolder_special().equals(AppConstants.PRIVATE_TYPE_VALUE))
		{
			return true;
		}
		
		if(visitFolder.getFolder_special().equals(AppConstants.GROUP_TYPE_VALUE))
		{
			GroupInfoContent.GroupUser groupUser = DataService.getInstance().getGroupUser(visitFolder.getId(), user.getId());
			if(groupUser != null && groupUser.getUser_role()!=0)
			{
				return true;
			}
			
		}
		else if(visitFolder.getFolder_special().equals(AppConstants.FOLDER_TYPE_VALUE))
		{
			if(visitFolder.getCreator_id().equals(user.getId()))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Edit rights (isAdmin) build up in steps, and each step can only grant, never revoke. The
	 * uploader always has them. Inside a folder, a listed owner or the creator of the matching
	 * project has them, otherwise hasPermission decides. Outside a folder, a non-zero role in the
	 * file's source group grants them. For example, a non-uploader browsing a private folder
	 * passes through hasPermission and keeps delete and move visible.
	 */
	private void initView()
	{
	    boolean isAdmin = false;
	    if(user != null && user.getId().equals(file.getUser_id()))
	    {
	        isAdmin = true;
	    }
	    
	    if(visitFolder != null)
        {
	        // The project list is scanned for an entry whose id equals the folder id; the loop
	        // stops at the first match that grants rights.
	        ArrayList<ProjectListContent.ProjectItemContent> projects = DataService.getInstance().getProjectList();
	        for(ProjectListContent.ProjectItemContent itemContent : projects)
	        {
	            if(visitFolder.getId().equals(itemContent.getId()))
	            {
	                if(itemContent.getOwner_uids().contains(user.getId()) || itemContent.getUser_id().equals(user.getId()))
	                {
	                    isAdmin = true;
	                    break;
	                }
	            }
	        }
	        
	       if(!isAdmin)
	       {
	           if(hasPermission())
	           {
	               isAdmin = true;
	           }
	       }
        }
		if(visitFolder == null && !isAdmin)
		{
			// An empty source group id means the file did not come from a group, so no group role
			// is looked up.
			if(!file.getFrom_group_id().equals(""))
			{
				GroupInfoContent.GroupUser groupUser = DataService.getInstance().getGroupUser(file.getFrom_group_id(), user.getId());
				if(groupUser != null && groupUser.getUser_role()!=0)
				{
					isAdmin = true;
				}
			}
		}
		// Pictures get their own layout with gallery saving and no open, web or download entries;
		// every other type uses the file layout.
		if(file.getType().equals("pic"))
        {
        	setContentView(R.layout.dialog_operate_pic);
            picTransmitBtn = (RelativeLayout)findViewById(R.id.pic_transmit_btn);
            picTransmitBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Each handler dismisses this dialog first, so the next dialog or screen is
                    // not layered over it.
                    dismiss();
                    new FileTransmitDialog(activity, file).show();
                }
            });
            
            picSaveGalleryBtn = (RelativeLayout)findViewById(R.id.pic_save_gallery_btn);
            picSaveGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    dismiss();
                    // Constructing the saver with the picture URL is the whole action; no further
                    // call is made on it.
                    new GalleryImageSaver(activity, file.getFile_url());
                }
            });
            
            picMoveFolderBtn = (RelativeLayout)findViewById(R.id.pic_move_folder_btn);
            picMoveFolderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The move screen gets the file id and an empty string as the last argument.
                    ActivityNavigator.navigate(activity, AppConstants.MOVE_FOLDER_ACTION, file.getId(), "");
                }
            });
            
            picDeleteBtn = (RelativeLayout)findViewById(R.id.pic_delete_btn);
	        picDeleteBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
                public void onClick(View v)
	            {
	                dismiss();
	                // false marks a picture delete; the flag reaches the listener unchanged so the
	                // caller can tell pictures from files.
	                new DeleteTask(file,false).executeOnExecutor(BaseRequestTask.EXECUTOR);
	            }
            });
	        
            cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
        	cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        	// Visibility is set after all handlers are wired, so hidden entries keep their
        	// listeners but cannot be tapped.
        	if (!isAdmin) 
			{
    			picDeleteBtn.setVisibility(View.GONE);
    			picMoveFolderBtn.setVisibility(View.GONE);
			}
        }
		else
		{
            setContentView(R.layout.dialog_operate_file);
			fileDownloadOrOpenBtn = (RelativeLayout)findViewById(R.id.file_download_or_open_btn);
			fileDownloadOrOpenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// One button serves both cases; its label below is chosen from
					// FileOpener.isDownloaded for the same URL.
					FileOpener.getInstance().open(file.getFile_url(), file.getTitle());
				}
			});
            fileTransmitBtn = (RelativeLayout)findViewById(R.id.file_transmit_btn);
            fileTransmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    new FileTransmitDialog(activity, file).show();
                }
            });
            fileDeleteBtn = (RelativeLayout)findViewById(R.id.file_delete_btn);
			fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// true marks a non-picture file for the listener.
					new DeleteTask(file,true).executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			});
			cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			showWebBtn = (RelativeLayout)findViewById(R.id.file_show_web_btn);
			showWebBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                    FileOpener.getInstance().openWeb(file.getFile_url(), file.getId());
                }
            });
			
        	fileMoveFolderBtn = (RelativeLayout)findViewById(R.id.file_move_folder_btn);
			fileMoveFolderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					ActivityNavigator.navigate(activity, AppConstants.MOVE_FOLDER_ACTION, file.getId(), "");
				}
			});
			
        	downloadOrOpenText = (TextView)findViewById(R.id.file_download_or_open_text);
			if (!isAdmin) 
			{
				fileDeleteBtn.setVisibility(View.GONE);
    			fileMoveFolderBtn.setVisibility(View.GONE);
			}
			// The label shows one of two fixed texts: one when a local copy of this URL already
			// exists, the other when it still has to be fetched.
			if (FileOpener.getInstance().isDownloaded(file.getFile_url())) 
			{
			    downloadOrOpenText.setText("打开");
			}
			else
			{
			    downloadOrOpenText.setText("下载");
			}
			// The web view entry appears only for URLs that UiUtils accepts as web viewable.
			if(UiUtils.isWebViewable(file.getFile_url()))
			{
			    showWebBtn.setVisibility(View.VISIBLE);
			}
			else
			{
			    showWebBtn.setVisibility(View.GONE);
			}
		}
		
		
		// Both layouts share the same window setup: centred, 90 percent of the screen width, and
		// closable by back or by touching outside. For example, a 1080 px wide screen gives
		// (int)(972.0) = 972 px.
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.width = (int) (UiUtils.getScreenWidth(activity, 0) * 0.9f);
		window.setAttributes(lp);
		setCancelable(true);
		setCanceledOnTouchOutside(true);		
	}
	
	/**
	 * A non-static inner class, so it can read visitFolder, user, activity and listener from the
	 * dialog. The result field is set in the background and read in onPostExecute, which AsyncTask
	 * runs on the UI thread after doInBackground.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Void>
    {
        private BaseContent result;
        private ProgressDialog progressDialog;
        private GroupFileListContent.GroupFileContent file = null;
        /**
         * Passed back to the listener; true for the file layout, false for pictures.
         */
        private boolean isFile = true;
        
        DeleteTask(GroupFileListContent.GroupFileContent file, boolean isFile)
        {
        	this.file = file;
        	this.isFile = isFile;
        }
        
        /**
         * Chooses the endpoint. Inside a folder it deletes from that folder using the folder id
         * and type. Otherwise it deletes from the source group when one is set (boolean true), or
         * else from the one-to-one chat with the other user's id (boolean false). It always
         * returns null; the outcome lives in result.
         */
        protected Void requestDelete(Void... params) 
        {
        	if(visitFolder != null)
            {
                result = ApiClient.deleteFileInFolder(user.getId(), user.getToken(), visitFolder.getId(), visitFolder.getFolder_special(), file.getId());
            }
        	else if(!file.getFrom_group_id().equals(""))
            {
                result = ApiClient.deleteFile(user.getId(), user.getToken(), file.getFrom_group_id(), true, file.getId());
            }
        	else
            {
                result = ApiClient.deleteFile(user.getId(), user.getToken(), file.getP2p_another_uid(), false, file.getId());
            }

            return null;
        }
                
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A progress dialog that cannot be cancelled, so the user cannot act again until the
            // request returns.
            progressDialog = DialogUtils.createProgressDialog(activity, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        /**
         * Closes the progress dialog, then checks the response with UiUtils.checkResult. Only on
         * success is the listener told, so callers remove the item only after the server has
         * confirmed it.
         */
        protected void handleDeleteResult(Void v)
        {
            super.onPostExecute(v);
            progressDialog.cancel();
            if (UiUtils.checkResult(result, activity, false)) 
            {
            	UiUtils.showToast("删除成功", 10);
            	if(listener != null)
            	{
            		listener.onDeleted(isFile,file);
            	}
			}
            else
            {
            	UiUtils.showToast("删除失败", 10);
			}
        }

        @Override
        protected Void doInBackground(Void... params) 
        {
            return requestDelete(params);
        }

        @Override
        protected void onPostExecute(Void v)
        {
            handleDeleteResult(v);
        }
    }

    /**
     * Callback for a confirmed delete, given the kind flag and the same file object that was
     * handed to the dialog.
     */
    public interface OnDeleteListener
	{
		public void onDeleted(boolean isFile, GroupFileListContent.GroupFileContent file);
	}
}
