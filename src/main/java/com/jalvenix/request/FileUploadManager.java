/*
 * Uploads a list of files in two stages on the shared pool and reports the outcome through
 * UploadListener. First, each file with an empty file_url is sent to the file endpoint; the
 * returned url, size and dimensions are written back onto that same object, and the local file is
 * copied into a cache. Then every file still lacking a file_id is described in one JSON call, and
 * the returned ids are matched back by url. A failed step ends the run with onUploadFailed, but
 * files already updated keep their new values, so a later run skips them.
 */
package com.jalvenix.request;

import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UiUtils.AppJsonFilter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UploadServerFileContent;
import com.jalvenix.content.UploadServerFileContent.UploadServerFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class FileUploadManager {

	private ArrayList<FileItemContent> files;
	private UploadListener listener;
	private UserProfile profile;
	private Handler handler;

	public class UploadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Files are changed in place, so the caller's own objects are mutated and then handed
			// to onUploadSuccess.
			for (FileItemContent file : files) {
				if (file.getFile_url().equals("")) {
					//先上传实体文件，成功后用file_url
					UploadFileResultContent content = ApiClient.uploadFile(file.getShowType(), file.getFile_path(), handler);
					// A null reply, a result other than "TRUE", or missing data stops the whole
					// run at this file, and later files are not tried.
					if (content != null && content.getResult().equals("TRUE") && content.getData() != null) {
						file.setFile_url(content.getData().getUrl());
						// The numbers become strings by concatenation; for example, 480 becomes
						// "480".
						file.setHeight(content.getData().getHeight() + "");
						file.setWidth(content.getData().getWidth() + "");
						file.setSize(content.getData().getSize());
						saveByType(file.getType(), file.getFile_path(), content.getData().getUrl());
					} else { 
						return false;
					}
				}
			}
			// 调用在线接口，根据实体文件返回的file_url上传文件信息，获得file_id，并赋予files
			ArrayList<FileItemContent> noIdFiles = new ArrayList<FileItemContent>();
			// Built after the first loop, so it holds both files uploaded just now and files that
			// already had a url but no id.
			for (FileItemContent file : files) {
				if (file.getFile_id().equals("")) {
					noIdFiles.add(file);
				}
			}
			// When every file already has an id, no server call is made and the run reports
			// success.
			if (!noIdFiles.isEmpty()) {
				UploadServerFileContent content = ApiClient.uploadServerFiles(profile.getId(), profile.getToken(), JSON.toJSONString(noIdFiles, new AppJsonFilter()));
				if (content != null && content.getResult().equals("TRUE") && content.getData() != null) {
					applyServerFileIds(content.getData());
				} else {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// listener is called with no null check, so it must be non-null.
			listener.onUploadStart();
		}

		protected void onUploadDone(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				listener.onUploadSuccess(files);
			} else {
				listener.onUploadFailed();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onUploadDone(result);
		}

	}

	/**
	 * files must be non-null and must stay in place until the run ends, because both stages
	 * iterate it.
	 */
	public FileUploadManager(ArrayList<FileItemContent> files, UploadListener listener) {
		this.files = files;
		this.listener = listener;
		this.profile = UserSession.getUserProfile();
	}

	/**
	 * Each call starts a new, independent task over the same list.
	 */
	public void startUpload() {
		new UploadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public void start() {
		startUpload();
	}

	public interface UploadListener {
		public abstract void onUploadStart();
		public abstract void onUploadSuccess(ArrayList<FileItemContent> files);
		public abstract void onUploadFailed();
	}

	/**
	 * For each returned entry, only the first file with an equal url gets the id. Files with no
	 * match keep an empty file_id, and the run still reports success.
	 */
	private void applyServerFileIds(ArrayList<UploadServerFileResultContent> serverFiles) {
		for (UploadServerFileResultContent serverFile : serverFiles) {
			for (FileItemContent file : files) {
				if (serverFile.getFile_url().equals(file.getFile_url())) {
					file.setFile_id(serverFile.getFile_id());
					break;
				}
			}
		}
	}

	/**
	 * Types other than "1", "2" and "3" get no cached copy.
	 */
	private void saveByType(String type, String path, String url) {
		if (type.equals("1")) {
			UiUtils.copyToCache(path, UiUtils.cachePathForUrl(url));
		} else if (type.equals("2")) {
			UiUtils.copyToCache(path, UiUtils.mediaCachePathForUrl(url));
		} else if (type.equals("3")) {
			UiUtils.copyToCacheFolder(path,UiUtils.cacheFolderForUrl(url));
		}
	}
	
	/**
	 * Must be called before startUpload to reach the upload call; otherwise null is passed.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
