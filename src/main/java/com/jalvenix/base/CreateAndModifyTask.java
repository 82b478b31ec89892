package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a task out of something the user saw (a chat message, a forwarded message): the text, the
 * due time, the message's file, where the task goes (linkType: "from_group_id" a group,
 * "another_user_id" one user) and who owns and follows it. start() sends it; the callback hears
 * the steps. The callers came with two sets of callback names (onJobCreated/onFilesChanged/
 * onFileChanged/onUploadToken and onSuccess/onFilesUploaded/onFileUploaded/onError): each step is
 * told under both.
 */
public class CreateAndModifyTask {

	/** A file the task carries: its address and (for a voice) its length. */
	public static class FileContent implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String url = "";
		private String length = "";

		public FileContent(String url, String length) {
			this.url = url == null ? "" : url;
			this.length = length == null ? "" : length;
		}

		public String getUrl() {
			return url;
		}

		public String getLength() {
			return length;
		}

		/** Where the file is: a path on the phone until it is uploaded, then its address. */
		public String getPath() {
			return url;
		}

		private String title = "";
		private String type = "";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title == null ? "" : title;
		}

		/** Sets how the file is sent, in place of the kind its name tells. */
		public void setType(String type) {
			this.type = type == null ? "" : type;
		}

		/** How the file is sent: "voice" for a recording, "" for a picture, "files" otherwise. */
		public String getType() {
			if (!type.equals("")) {
				return type;
			}
			if (UiUtils.isVoiceFile(url)) {
				return "voice";
			}
			return UiUtils.isImageFile(url) ? "" : "files";
		}

		public String getName() {
			return new java.io.File(url).getName();
		}
	}

	public interface TaskCallback {
		default void onStart() {
		}

		default void onFinish() {
		}

		default void onJobCreated(JobItemContent item) {
		}

		default void onSuccess(JobItemContent item) {
		}

		default void onFilesChanged(ArrayList<FileContent> fileList) {
		}

		default void onFilesUploaded(ArrayList<FileContent> fileList) {
		}

		default void onFileChanged(FileContent fileContent) {
		}

		default void onFileUploaded(FileContent fileContent) {
		}

		default void onUploadToken(String token, String fileId) {
		}

		default void onError(String userInfo, String msgText) {
		}

		/** Changing a task failed; failFiles are its files that were not sent. */
		default void onFailure(ArrayList<FileContent> failFiles) {
		}

		/** A file on the device was sent: oldPath is now at newUrl. */
		default void onFileUrlReplaced(String oldPath, String newUrl) {
		}

		/** The place in a list picked for the new task (SelectGroupUserActivity). */
		default void onPositionSelected(String selectPosition, String positionTitle) {
		}
	}

	private final String linkType;
	private final String groupId;
	private final String projectId;
	private final String content;
	private final String dueTime;
	private final FileContent file;
	private final String fileId;
	private final List<String> owners;
	private final List<String> followers;
	private final TaskCallback callback;

	/**
	 * A task from chat message msgId: due at dueTime ("yyyy-MM-dd HH:mm"), placed by linkType in
	 * groupId (a group, or the other user), owned by owners; targets names where it was sent from.
	 */
	public CreateAndModifyTask(String jobId, String linkType, String groupId, String msgId, String content, String dueTime,
			FileContent file, String fileId, List<String> targets, List<String> owners, Object extra, TaskCallback callback) {
		this(groupId, "", linkType, content, dueTime, file, fileId, owners, null, callback);
	}

	/** A task in groupId (or for the other user) and projectId, without a due time. */
	public CreateAndModifyTask(String groupId, String projectId, String linkType, String content, FileContent file,
			String fileId, List<String> owners, List<String> followers, TaskCallback callback) {
		this(groupId, projectId, linkType, content, "", file, fileId, owners, followers, callback);
	}

	private CreateAndModifyTask(String groupId, String projectId, String linkType, String content, String dueTime,
			FileContent file, String fileId, List<String> owners, List<String> followers, TaskCallback callback) {
		this.groupId = groupId == null ? "" : groupId;
		this.projectId = projectId == null ? "" : projectId;
		this.linkType = linkType == null ? "" : linkType;
		this.content = content == null ? "" : content;
		this.dueTime = dueTime;
		this.file = file;
		this.fileId = fileId == null ? "" : fileId;
		this.owners = owners;
		this.followers = followers;
		this.callback = callback;
	}

	/** The task as the server takes it. */
	JobDetailResultContent.JobDetailContent buildJob() {
		JobDetailResultContent.JobDetailContent job = new JobDetailResultContent.JobDetailContent();
		job.setContent(content);
		job.setEnd_date(dueTime);
		if (linkType.equals("another_user_id")) {
			job.setP2p_another_uid(groupId);
		} else {
			job.setFrom_group_id(groupId);
		}
		job.setProject_id(projectId);
		if (owners != null) {
			ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users = new ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>();
			for (String id : owners) {
				com.jalvenix.content.GroupInfoContent.GroupUser user = new com.jalvenix.content.GroupInfoContent.GroupUser();
				user.setUser_id(id);
				users.add(user);
			}
			job.setOwners(users);
		}
		if (followers != null) {
			job.setFollowers(new ArrayList<String>(followers));
		}
		if (file != null && !file.getUrl().equals("")) {
			ArrayList<String> resource = new ArrayList<String>();
			resource.add(file.getUrl());
			ArrayList<String> length = new ArrayList<String>();
			length.add(file.getLength());
			job.setResource(resource);
			job.setResource_length(length);
			if (!fileId.equals("")) {
				GroupFileListContent.GroupFileContent attached = new GroupFileListContent.GroupFileContent();
				attached.setId(fileId);
				attached.setFile_url(file.getUrl());
				job.getFiles().add(attached);
			}
		}
		return job;
	}

	/** Sends the task (in the background); the callback hears onStart, then the result, then onFinish. */
	public void start() {
		if (!editJobId.equals("")) {
			startEdit();
			return;
		}
		new AsyncTask<Void, Void, JobDetailResultContent>() {
			@Override
			protected void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			protected JobDetailResultContent doInBackground(Void... params) {
				UserProfile user = UserSession.getCurrentUser();
				if (user == null) {
					return null;
				}
				return ApiClient.createJob(user.getId(), user.getToken(), buildJob(),
						linkType.equals("another_user_id") ? "p2p_another_uid" : "from_group_id");
			}

			@Override
			protected void onPostExecute(JobDetailResultContent result) {
				if (callback == null) {
					UiUtils.checkResult(result, null, true);
					return;
				}
				callback.onFinish();
				if (UiUtils.checkResult(result, null, true) && result.getData() != null) {
					callback.onJobCreated(result.getData());
					callback.onSuccess(result.getData());
				} else {
					callback.onError("", result == null ? "" : result.getMessage());
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
	// ---- changing a task ----

	private String editJobId = "";
	private String richContent = "";
	private ArrayList<FileContent> editFiles = new ArrayList<FileContent>();

	/**
	 * Changes task jobId: its title (content) and rich description, with files (those still on the
	 * device are sent first). cycleScope is the choice made for a repeating task.
	 */
	public CreateAndModifyTask(String jobId, String content, String richContent, String cycleScope, String linkType,
			String groupId, ArrayList<FileContent> files, TaskCallback callback) {
		this(groupId, "", linkType, content, "", null, "", null, null, callback);
		this.editJobId = jobId == null ? "" : jobId;
		this.richContent = richContent == null ? "" : richContent;
		if (files != null) {
			this.editFiles = files;
		}
	}

	private void startEdit() {
		new AsyncTask<Void, Void, JobDetailResultContent>() {
			private final ArrayList<FileContent> failed = new ArrayList<FileContent>();

			@Override
			protected void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			protected JobDetailResultContent doInBackground(Void... params) {
				UserProfile user = UserSession.getCurrentUser();
				if (user == null) {
					return null;
				}
				ArrayList<GroupFileListContent.GroupFileContent> sent = new ArrayList<GroupFileListContent.GroupFileContent>();
				for (FileContent file : editFiles) {
					String url = file.getUrl();
					java.io.File local = new java.io.File(url);
					if (local.isFile()) {
						com.jalvenix.content.RefreshFileIdResultContent uploaded = ApiClient.uploadJobFile(user.getId(), user.getToken(), local);
						if (uploaded == null || !uploaded.isSuccess()) {
							failed.add(file);
							continue;
						}
						url = uploaded.getData();
						publishReplaced(file.getUrl(), url);
					}
					GroupFileListContent.GroupFileContent attached = new GroupFileListContent.GroupFileContent();
					attached.setFile_url(url);
					attached.setTitle(file.getTitle());
					attached.setType(file.getType());
					sent.add(attached);
				}
				if (!failed.isEmpty()) {
					return null;
				}
				return ApiClient.updateJobContent(user.getId(), user.getToken(), editJobId, content, richContent,
						sent.isEmpty() ? "" : com.alibaba.fastjson.JSON.toJSONString(sent));
			}

			private void publishReplaced(final String oldPath, final String newUrl) {
				new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onFileUrlReplaced(oldPath, newUrl);
						}
					}
				});
			}

			@Override
			protected void onPostExecute(JobDetailResultContent result) {
				if (callback != null) {
					callback.onFinish();
				}
				if (UiUtils.checkResult(result, null, true) && result.getData() != null) {
					com.jalvenix.service.DataService.getInstance().updateJob(result.getData());
					if (callback != null) {
						callback.onSuccess(result.getData());
					}
				} else if (callback != null) {
					callback.onFailure(failed);
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
