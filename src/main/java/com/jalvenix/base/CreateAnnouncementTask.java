/*
 * Publishes an announcement with a title, body, target members and attached files. The constructor
 * merges the already attached files and the newly picked ones into one list. publish starts an
 * AsyncTask whose background step uploads each local file, swaps its local path for the returned
 * URL in fileUrls, copies it into a cache named after that URL, registers some file types with the
 * server, and then sends the announcement. fileUrls, fileLengths and announcementFiles are shared
 * between the outer methods and the background step, and the files JSON is built only after all
 * uploads. The listener gets onStart before the work, then onFinish followed by onSuccess or
 * onFailure.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import java.io.Serializable;
import java.util.ArrayList;

public class CreateAnnouncementTask
{
    /**
     * Parallel to fileLengths: index i of both lists describes the same new file, and entries are
     * rewritten in place to server URLs as uploads finish.
     */
    private ArrayList<String> fileUrls = new ArrayList<>();
    private ArrayList<String> fileLengths = new ArrayList<>();
    private ArrayList<CreateAndModifyTask.FileContent> existingFiles = new ArrayList<>();
    private boolean sendAll = false;
    private String content = "";
    private String title = "";
    private ArrayList<String> targetIds = new ArrayList<>();
    
    /**
     * Existing files come first, then the new ones from fileUrls; this is the list the upload loop
     * walks.
     */
    private ArrayList<CreateAndModifyTask.FileContent> allFiles = new ArrayList<>();
    /**
     * Filled in two places: document entries are added during the upload loop, then one entry per
     * fileUrls item is added in buildFilesJson, so documents come first in the JSON.
     */
    private ArrayList<AnnoncementFile> announcementFiles = new ArrayList<>();
    
    private TaskListener listener;
    
    public CreateAnnouncementTask(String title, String content,
                                  ArrayList<String> targetIds, boolean sendAll,
                                  ArrayList<String> fileUrls, ArrayList<String> fileLengths,
                                  ArrayList<CreateAndModifyTask.FileContent> existingFiles, TaskListener listener)
    {
        this.title = title;
        this.content = content;
        // The target list is only kept when not every member is selected
        if (targetIds.size() < DataService.getInstance().getAllMembers().size())
            this.targetIds = targetIds;
        this.sendAll = sendAll;
        this.fileUrls = fileUrls;
        this.fileLengths = fileLengths;
        this.existingFiles = existingFiles;
        this.listener = listener;
        
        // Runs last so it reads the lists just assigned rather than the empty defaults.
        prepareFiles();
    }
    
    /**
     * Each call starts a new UploadTask over the same shared lists.
     */
    public void publish()
    {
        new UploadTask().execute();
    }
    
    /**
     * Needs fileLengths to be at least as long as fileUrls, since both are read at the same index.
     */
    private void prepareFiles()
    {
        allFiles.addAll(existingFiles);
        for (int i = 0; i < fileUrls.size(); i++)
        {
            CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(fileUrls.get(i), fileLengths.get(i));
            allFiles.add(file);
        }
    }
    
    /**
     * Every entry equal to oldUrl is replaced, so a path picked twice gets the new URL in both
     * places; allFiles is left unchanged.
     */
    private void replaceFileUrl(String oldUrl, String newUrl)
    {
        for (int i = 0; i < fileUrls.size(); i++)
        {
            if (fileUrls.get(i).equals(oldUrl))
            {
                fileUrls.set(i, newUrl);
            }
        }
    }
    
    /**
     * Reads fileUrls after the upload loop has replaced local paths, so each entry carries a
     * server URL unless its upload was skipped as already remote. Each call appends to
     * announcementFiles again.
     */
    private String buildFilesJson()
    {
        for (int i = 0; i < fileUrls.size(); i++)
        {
            AnnoncementFile file = new AnnoncementFile();
            file.setFile_url(fileUrls.get(i));
            file.setLength(fileLengths.get(i));
            // Voice clips are tagged "voice" and every other file gets an empty type.
            if (UiUtils.isVoiceFile(fileUrls.get(i)))
            {
                file.setType("voice");
            }
            else
            {
                file.setType("");
            }
            announcementFiles.add(file);
        }
        return JSON.toJSONString(announcementFiles, new UiUtils.JsonSerializeFilter(), new SerializerFeature[0]);
    }
    
    /**
     * The copy is named after the server URL so the cached file can later be found from it; a type
     * other than "", "voice" or "files" copies nothing.
     */
    private void saveFileInfo(String fileType, String oldFile, String newFile)
    {
        if (fileType.equals(""))
        {
            UiUtils.copyFile(oldFile, UiUtils.getImageCachePath(newFile));
        }
        else if (fileType.equals("voice"))
        {
            UiUtils.copyFile(oldFile, UiUtils.getVoiceCachePath(newFile));
        }
        else if (fileType.equals("files"))
        {
            UiUtils.copyDocument(oldFile, UiUtils.getFileCachePath(newFile));
        }
    }
    
    
    /**
     * The callbacks run on the UI thread in the order onStart, onFinish, then onSuccess or
     * onFailure.
     */
    public interface TaskListener
    {
        void onStart();
        void onSuccess();
        void onFailure();
        void onFinish();
    }
    
    public class UploadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Stays null unless every upload succeeds and createAnnouncement is reached; handleResult
         * judges success only from this value.
         */
        private BaseContent result;
        /**
         * Holds the response of the most recent upload only.
         */
        private UploadFileResultContent uploadResult = null;
        
        /**
         * Runs on a worker thread, so it must not touch views.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            return uploadFiles(params);
        }
        
        /**
         * Runs on the UI thread after the background step returns.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            handleResult(aVoid);
        }
    
        /**
         * Fires onStart on the UI thread before any upload begins.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            if (listener != null)
                listener.onStart();
        }

        protected Void uploadFiles(Void... voids)
        {
            UserProfile profile = UserSession.getCurrentUser();
            // Without a signed-in user nothing is sent and result stays null.
            if (profile == null)
                return null;
            
            for (CreateAndModifyTask.FileContent fileContent : allFiles)
            {
                
                // Files already on the server are not uploaded, cached or registered again.
                if (UiUtils.isRemoteUrl(fileContent.getPath()))
                {
                    continue;
                }
                uploadResult = ApiClient.uploadFile(fileContent.getType(), fileContent.getPath(), null);
                // Any failed upload ends the whole publish before the announcement is created, and
                // later files are not tried.
                if (uploadResult == null || !uploadResult.getResult().equals("TRUE") || uploadResult
                        .getData() == null)
                {
                    return null;
                }
                // Captured before replaceFileUrl so the cache copy can still read the local file.
                String oldUrl = fileContent.getPath();
                replaceFileUrl(oldUrl, uploadResult.getData().getUrl());
                saveFileInfo(fileContent.getType(), oldUrl, uploadResult.getData().getUrl());
                // Only types "" and "files" are registered with the server; a "voice" file, for
                // example, stops here after its cache copy.
                if (!fileContent.getType().equals("") && !fileContent.getType().equals("files"))
                    continue;
                UploadFileContent result = ApiClient.saveUploadedFile(profile.getId(), profile.getToken(),
                        uploadResult.getData().getUrl(),
                        uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), fileContent.getType(), fileContent.getName());
                // For types other than "files" the registration response is not checked.
                if (!fileContent.getType().equals("files"))
                    continue;
                if (UiUtils.checkResult(result, null, false))
                {
                    // Documents enter the files JSON with the id returned by registration and
                    // their display name.
                    AnnoncementFile annoncementFile = new AnnoncementFile();
                    annoncementFile.setType("files");
                    annoncementFile.setFile_id(result.getData().getId());
                    annoncementFile.setFile_url(uploadResult.getData().getUrl());
                    annoncementFile.setFile_name(fileContent.getName());
                    announcementFiles.add(annoncementFile);
                }
                else
                {
                    return null;
                }
            }
            
            // Runs only after every file in allFiles was skipped or uploaded; buildFilesJson is
            // called here so it sees the replaced URLs.
            result = ApiClient.createAnnouncement(
                    profile.getId(), profile.getToken(),
                    JSON.toJSONString(targetIds),
                    title,
                    content,
                    sendAll ? "" : "",
                    buildFilesJson());
            
            return null;
        }
        /**
         * When a listener is set, onFinish comes first, then exactly one of onSuccess or
         * onFailure.
         */
        protected void handleResult(Void v)
        {
            super.onPostExecute(v);

            if (listener != null)
                listener.onFinish();
            
            if (UiUtils.checkResult(result, null, false))
            {
                if (listener != null)
                    listener.onSuccess();
            }
            else
            {
                if (listener != null)
                    listener.onFailure();
            }
        }

        
    }
    
    /**
     * One element of the files JSON. Documents fill type, file_id, file_url and file_name, while
     * other files fill file_url, length and type.
     */
    public static class AnnoncementFile extends BaseContent implements Serializable
    {
        /**
         * Fixed, so Java serialization does not derive the id from the class shape.
         */
        private static final long serialVersionUID = -6119001261039804467L;
        private String file_url;
        private String length;
        private String type;
        private String file_id;
        private String file_name;
        
        public String getFile_url()
        {
            return file_url;
        }
        
        public void setFile_url(String file_url)
        {
            this.file_url = file_url;
        }
        
        public String getType()
        {
            return type;
        }
        
        public void setType(String type)
        {
            this.type = type;
        }
        
        public String getLength()
        {
            return length;
        }
        
        public void setLength(String length)
        {
            this.length = length;
        }
        
        public String getFile_id()
        {
            return file_id;
        }
        
        public void setFile_id(String file_id)
        {
            this.file_id = file_id;
        }
        
        public String getFile_name()
        {
            return file_name;
        }
        
        public void setFile_name(String file_name)
        {
            this.file_name = file_name;
        }
    }
}
