/*
 * Asks the server for a new download id for one group file and writes it back onto that file
 * object. execute2 starts an inner AsyncTask that shows a progress dialog the user cannot dismiss.
 * The task then sends the request off the UI thread with the signed-in user's id and token.
 * Finally it closes the dialog and, if the result passes UiUtils.checkResult, stores the returned
 * data as the file's download id and shows a toast.
 */
package com.jalvenix.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

public class DownloadLinkReset {
    private GroupFileListContent.GroupFileContent groupFile = null;
    private Context context;

    public DownloadLinkReset(Context context, GroupFileListContent.GroupFileContent groupFile) {
        super();
        this.groupFile = groupFile;
        this.context = context;
    }

    public void execute2(){
        // With no file there is nothing to reset, so no task or dialog is created.
        if (groupFile != null) {
            new ResetTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }
     public class ResetTask extends AsyncTask<Void,Void,Void> {
        private ProgressDialog progressDialog;
        /**
         * Written on the background thread and read in onPostExecute; it stays null when no user
         * is signed in, and checkResult then decides the outcome.
         */
        private RefreshFileIdResultContent result;

        public ResetTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile profile = UserSession.getCurrentUser();
            if (profile != null) {
                result= ApiClient.refreshFileId(profile.getId(), profile.getToken(), groupFile
                        .getId());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(context, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            progressDialog.cancel();
            if (UiUtils.checkResult(result,null,false)){
                // Updates the caller's object in place, so anything holding the same
                // GroupFileContent sees the new id.
                groupFile.setDownload_id(result.getData());
                UiUtils.showToast("重置文件下载链接成功", 10);
            }
        }


    }

}
