/*
 * Shows a bottom-anchored dialog of actions on one chat message: voting (up, middle, down),
 * replying, creating a task from the message, and dispatching it. The constructor builds the
 * views, then starts LoadOperateTask. That task fetches the message's vote state and hands it to
 * showOperateData, which fills in counts and locks the vote buttons. If the fetch fails, it
 * dismisses the dialog. Vote and reply clicks dismiss the dialog first and then run VoteTask or
 * ReplyTask on the shared EXECUTOR, reporting success through OperateCallback. sourceType, tested
 * by isFromGroup, decides how groupId is sent to the server and which click behaviour is wired.
 */
package com.jalvenix.custom;

import static com.jalvenix.request.BaseRequestTask.EXECUTOR;
import static com.jalvenix.base.AppConstants.MSG_VOTE_DOWN_KEY;
import static com.jalvenix.base.AppConstants.MSG_VOTE_MIDDLE_KEY;
import static com.jalvenix.base.AppConstants.MSG_VOTE_UP_KEY;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.CreateAndModifyTask.TaskCallback;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatCommentResult;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.ChatOperateContent.ChatOperateDataWrapper;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ChatOperateDialog extends Dialog {
    /**
     * The message being acted on. The constructor may clear its file id, which changes the
     * caller's object because only the reference is stored. This same instance is passed back
     * through the callback.
     */
    private GroupChatContent chatContent;
	private TextView responsibleText, dispatchText;
	private Window window = null;
	private EditText replyEdit;
	private RelativeLayout replyBtn;
	private String groupId;
	/**
	 * May be null; both tasks check it before calling back.
	 */
	private OperateCallback callback = null;
	/**
	 * One progress dialog is shared by voting, replying and task creation. It is built from the
	 * activity, not this dialog, so it can still show after this dialog has been dismissed.
	 */
	private ProgressDialog progressDialog = null;
	private TextView likeText, dislikeText, middleText;
	private TextView likeCount, dislikeCount, middleCount;
	private ImageView likeBtn, dislikeBtn, middleBtn;
	/**
	 * Compared with "from_group_id" in isFromGroup and ReplyTask. It picks the API arguments and
	 * which click listeners bindViews installs.
	 */
	private String sourceType;
	private RelativeLayout voteLikeRoot, voteDislikeRoot, voteMiddleRoot;
	private Activity activity;
	/**
	 * Set from the load result in LoadOperateTask.onPostExecute.
	 */
	private ChatOperateDataWrapper operateData = null;

	
	
	/**
	 * initView runs before the load task starts. The task's onPostExecute then calls
	 * showOperateData on the main thread, and that method uses the views that bindViews looked up.
	 */
	public ChatOperateDialog(Activity context, GroupChatContent chatContent, String groupId, String sourceType, OperateCallback callback) {
		super(context, R.style.dialog);
		
		this.chatContent = chatContent;
		this.groupId = groupId;
		this.sourceType = sourceType;
		this.callback = callback;
		this.initView(context);
		
		// Loading starts as soon as the dialog is built; a failed load dismisses the dialog.
		new LoadOperateTask(groupId).executeOnExecutor(EXECUTOR);
		
		// For voice messages or messages with an empty type, the file id is cleared here. Task
		// creation and forwarding later read getFile_id, so they pass it on empty.
		if(this.chatContent.getParams().getMsg_type().equals("") || this.chatContent.getParams().getMsg_type().equals("voice")){
			this.chatContent.getParams().setFile_id("");
		}
		
		// Resize mode lets the reply box stay visible above the soft keyboard. It is set on the
		// activity's window, so it remains after this dialog closes.
		setSoftInputMode(context, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
    /**
     * Skips finishing activities, and writes the attributes back only when the mode actually
     * changes, which avoids a needless window update.
     */
    public static void setSoftInputMode(Activity at, int softMode) {
        if (!at.isFinishing()) {
            WindowManager.LayoutParams lp = at.getWindow().getAttributes();
            if (lp.softInputMode != softMode) {
                lp.softInputMode = softMode;
                at.getWindow().setAttributes(lp);
            }
        }
    }
	
	
	
	/**
	 * onVote receives the vote key constant that was sent. onReply receives the trimmed reply text
	 * and the new message id returned by the server.
	 */
	public interface OperateCallback{
		public void onVote(GroupChatContent chatContent, String voteType);
		public void onReply(String content, String msgId, GroupChatContent chatContent);
	}
	
	
	
	/**
	 * Keeps the activity for use by listeners, navigation and the progress dialog, then sizes the
	 * window and binds all views.
	 */
	private void initView(final Activity context){
		
		this.activity = context;
		
		this.setContentView(R.layout.dialog_chat_operate);
		
		window = this.getWindow();  
        android.view.WindowManager.LayoutParams lp = window.getAttributes();  
        
        window.setGravity(Gravity.BOTTOM);

        // Widens the dialog to the screen width so it spans the bottom edge.
        lp.width = UiUtils.getScreenWidth(context, 0);
        
        
        // Width and gravity changes take effect only once the attributes are written back.
        window.setAttributes(lp);   
        
		bindViews();
		
		this.setCancelable(true);
		// Back press and outside touches close the dialog; the root view's own click listener
		// below also dismisses it.
		this.setCanceledOnTouchOutside(true);
		
		progressDialog = DialogUtils.createProgressDialog(this.activity, "");
		// Not cancelable, so the user waits for the network call to finish.
		progressDialog.setCancelable(false);
	}
	
	
	/**
	 * Returns null when the source is a group; otherwise it returns a one-element list. For
	 * example, with sourceType "from_group_id" it returns null, and with any other source and id
	 * "42" it returns ["42"].
	 */
	private ArrayList<String> buildIdList(String id){
    	
    	ArrayList<String> ownerIds = null;
    	if(!this.isFromGroup()){
    		ownerIds = new ArrayList<String>();
    		ownerIds.add(id);
    	}
    	
    	return ownerIds;
    	
    }
	
	private void bindViews(){
		
		voteLikeRoot = (RelativeLayout) findViewById(R.id.vote_person_like_root);
		voteDislikeRoot = (RelativeLayout) findViewById(R.id.vote_person_dislike_root);
		voteMiddleRoot = (RelativeLayout) findViewById(R.id.vote_person_middle_root);
		
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root);
		LinearLayout tipRoot = (LinearLayout) findViewById(R.id.tip_root);
		// Giving tip_root a click listener makes it consume taps, so they are not passed to the
		// views behind it.
		tipRoot.setOnClickListener(new UiUtils.NoOpClickListener());
		// Tapping the full-screen root closes the dialog, acting like an outside touch.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChatOperateDialog.this.dismiss();
			}
		});
		
		likeText = (TextView) findViewById(R.id.person_like_text);
		dislikeText = (TextView) findViewById(R.id.person_dislike_text);
		
		likeCount = (TextView) findViewById(R.id.vote_like_count);
		dislikeCount = (TextView) findViewById(R.id.vote_dislike_count);
		middleCount = (TextView) findViewById(R.id.vote_middle_count);
		
		
		likeBtn = (ImageView) findViewById(R.id.chat_like_btn);
		middleBtn = (ImageView) findViewById(R.id.chat_middle_btn);
		dislikeBtn = (ImageView) findViewById(R.id.chat_dislike_btn);
		
		// Each vote button closes the dialog and then sends its vote key. showOperateData may
		// later replace these listeners once the user is known to have voted.
		likeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				ChatOperateDialog.this.dismiss();
				new VoteTask(MSG_VOTE_UP_KEY).executeOnExecutor(EXECUTOR);
				
			}
		});
		
		dislikeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChatOperateDialog.this.dismiss();
				new VoteTask(MSG_VOTE_DOWN_KEY).executeOnExecutor(EXECUTOR);
				
			}
		});
		
		middleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChatOperateDialog.this.dismiss();
				new VoteTask(MSG_VOTE_MIDDLE_KEY).executeOnExecutor(EXECUTOR);
				
				
			}
		});
		
		middleText = (TextView) findViewById(R.id.person_middle_text);
		
		responsibleText = (TextView) findViewById(R.id.chat_responsible_text);
		dispatchText = (TextView) findViewById(R.id.chat_dispatch_text);
		
		// Group source: the responsible action creates a task tied to the group, and the dispatch
		// action opens the forward screen.
		if(this.isFromGroup()){
			responsibleText.setText("");
			dispatchText.setText("");
			
			responsibleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Every action is gated by checkCanOperate; when it fails, nothing happens and
					// the dialog stays open.
					if (UiUtils.checkCanOperate(activity, null)) {

						// Attaches the message's file, by URL and length, to the new task.
						FileContent fileContent = new FileContent(
								chatContent.getParams().getFile_url(), chatContent.getParams().getLength());
						
						SimpleDateFormat dateFormater = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						String dueTime = "";
						GregorianCalendar gc = new GregorianCalendar();

						// due time is one hour from now
						int dayNumber = 1;
						gc.add(GregorianCalendar.HOUR_OF_DAY, dayNumber * 1);
						dueTime = dateFormater.format(gc.getTime());
						
						// A missing group record leaves tempGroupId as groupId; only a group
						// marked temporary ("1") sends an empty id.
						GroupInfo group = DataService.getInstance().getGroupInfo(groupId);
						String tempGroupId = groupId;
						// temporary groups are not attached to the created task
						if(group != null && group.getIs_temp().equals("1")){
							tempGroupId = "";
						}

						// The message sender is listed in owners.
						ArrayList<String> owners = new ArrayList<String>();
						owners.add(chatContent.getFrom());
						// Because isFromGroup is true in this branch, buildIdList(groupId) returns
						// null for this argument.
						CreateAndModifyTask task = new CreateAndModifyTask("", sourceType,
								tempGroupId, chatContent.getMid(), chatContent.getContent(), dueTime, fileContent, chatContent.getParams().getFile_id(), buildIdList(groupId), owners, null,
								new TaskCallback() {

									@Override
									public void onFinish() {
										if (progressDialog != null) {
											// onStart and onFinish show and hide the shared
											// progress dialog around the creation request.
											progressDialog.cancel();
										}
									}

									@Override
									public void onJobCreated(JobItemContent item) {
										// Opens the newly created job by its id.
										UiUtils.openJobDetail(item.getId());
									}

									@Override
									public void onStart() {
										if (progressDialog != null) {
											progressDialog.show();
										}
									}

									@Override
									public void onFilesChanged(ArrayList<FileContent> fileList) {

									}

									@Override
									public void onFileChanged(FileContent fileContent) {

									}

									@Override
									public void onUploadToken(String token, String fileId) {

									}
								});

						// The task is started before the dismiss. Its callbacks use only
						// progressDialog and UiUtils, not this dialog's views.
						task.start();
						ChatOperateDialog.this.dismiss();
					}
				
				}
			});
			
			
			// Forwards the message with type 5. The content falls back by message type when it is
			// empty.
			dispatchText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (UiUtils.checkCanOperate(activity, null)) {
						String content = chatContent.getContent();
						if (content.equals("")) {
							String type = chatContent.getParams().getMsg_type();
							if (type.equals("")) {
								content = "";
							} else if (type.equals("voice")) {
								content = "";
							} else {
								content = "";
							}
						}

						String tempGroupId = groupId;

						GroupInfo group = DataService.getInstance().getGroupInfo(groupId);
						// If the group record is missing, no navigation happens, but the dialog
						// below is still dismissed.
						if (group != null) {
							if (group.getIs_temp().equals("1")) {
								// A temporary group is forwarded with an empty group id; otherwise
								// groupId is passed.
								ActivityNavigator
										.toForward(activity, 5, "", "", "", "", chatContent
												.getMid(), content,
												chatContent.getParams().getFile_url(),
												chatContent.getParams().getLength(),
												chatContent.getParams().getFile_id(), "", "", "",
												null);
							} else {
								ActivityNavigator.toForward(activity, 5, tempGroupId, "",
										"", "", chatContent.getMid(), content, chatContent
												.getParams().getFile_url(), chatContent
												.getParams().getLength(), chatContent
												.getParams().getFile_id(), "", "", "", null);
							}

						}

						ChatOperateDialog.this.dismiss();
					}
				}
				
			});
		} else{
			// Non-group source: both actions create a task, with different id lists.
			responsibleText.setText("");
			dispatchText.setText("");
			
			responsibleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (UiUtils.checkCanOperate(activity, null)) {

						FileContent fileContent = new FileContent(
								chatContent.getParams().getFile_url(), chatContent.getParams().getLength());

						SimpleDateFormat dateFormater = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						String dueTime = "";
						GregorianCalendar gc = new GregorianCalendar();

						// due time is one hour from now
						int dayNumber = 1;
						gc.add(GregorianCalendar.HOUR_OF_DAY, dayNumber * 1);
						dueTime = dateFormater.format(gc.getTime());

						ArrayList<String> owners = new ArrayList<String>();
						owners.add(chatContent.getFrom());

						// Here buildIdList(user.getId()) returns a list holding only the current
						// user's id, for example ["42"], while owners holds the sender.
						UserProfile user = UserSession.getCurrentUser();
						CreateAndModifyTask task = new CreateAndModifyTask("", sourceType,
								groupId, chatContent.getMid(), chatContent.getContent(), dueTime, fileContent, chatContent.getParams().getFile_id(), buildIdList(user.getId()), owners, null,
								new TaskCallback() {

									@Override
									public void onFinish() {
										if (progressDialog != null) {
											progressDialog.cancel();
										}
									}

									@Override
									public void onJobCreated(JobItemContent item) {
										UiUtils.openJobDetail(item.getId());
									}

									@Override
									public void onStart() {
										if (progressDialog != null) {
											progressDialog.show();
										}
									}

									@Override
									public void onFilesChanged(ArrayList<FileContent> fileList) {

									}

									@Override
									public void onFileChanged(FileContent fileContent) {

									}

									@Override
									public void onUploadToken(String token, String fileId) {

									}
								});

						task.start();
						ChatOperateDialog.this.dismiss();
					}
				
				}
			});
			
			// Dispatching needs a group id, so the action is disabled when groupId is empty.
			if(groupId.equals("")){
				dispatchText.setEnabled(false);
			} else{
				dispatchText.setEnabled(true);
			}
			
			dispatchText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (UiUtils.checkCanOperate(activity, null)) {

						FileContent fileContent = new FileContent(
								chatContent.getParams().getFile_url(), chatContent.getParams().getLength());

						SimpleDateFormat dateFormater = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						String dueTime = "";
						GregorianCalendar gc = new GregorianCalendar();

						// due time is one hour from now
						int dayNumber = 1;
						gc.add(GregorianCalendar.HOUR_OF_DAY, dayNumber * 1);
						dueTime = dateFormater.format(gc.getTime());
						
						UserProfile user = UserSession.getCurrentUser();
						// Both list arguments are non-null here, for example [groupId] and
						// [current user id]. Unlike the responsible action, the sender is not
						// passed.
						CreateAndModifyTask task = new CreateAndModifyTask("", sourceType,
								groupId, chatContent.getMid(), chatContent.getContent(), dueTime, fileContent, chatContent.getParams().getFile_id(), buildIdList(groupId), buildIdList(user.getId()), null,
								new TaskCallback() {

									@Override
									public void onFinish() {
										if (progressDialog != null) {
											progressDialog.cancel();
										}
									}

									@Override
									public void onJobCreated(JobItemContent item) {
										UiUtils.openJobDetail(item.getId());
									}

									@Override
									public void onStart() {
										if (progressDialog != null) {
											progressDialog.show();
										}
									}

									@Override
									public void onFilesChanged(ArrayList<FileContent> fileList) {

									}

									@Override
									public void onFileChanged(FileContent fileContent) {

									}

									@Override
									public void onUploadToken(String token, String fileId) {

									}
								});

						task.start();
						ChatOperateDialog.this.dismiss();
					}
				}
				
			});
		}
		
		
		replyBtn = (RelativeLayout) findViewById(R.id.chat_reply_btn);
		replyEdit = (EditText) findViewById(R.id.chat_reply_edit);
		// Makes the keyboard's action key a send key, which is handled below.
		replyEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		replyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the send action triggers a reply. The method returns true for every action,
				// so none falls through to default handling.
				if(actionId == EditorInfo.IME_ACTION_SEND ){
					
					final String content = replyEdit.getText().toString().trim();
					// The text is trimmed first, so whitespace-only input counts as empty and
					// shows the empty-reply toast instead.
					if(!content.equals("")){
						
						UiUtils.hideSoftInput(activity, replyEdit);
						
						// Hides the keyboard and closes the dialog before the reply is sent; the
						// result arrives through the callback.
						ChatOperateDialog.this.dismiss();
						
						new ReplyTask(content).executeOnExecutor(EXECUTOR);
						
					} else{
						UiUtils.showToast("回复不能为空", 10);
					}
				}
				return true;
			}
		});
		
		// Same path as the keyboard send action, for taps on the reply button.
		replyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String content = replyEdit.getText().toString().trim();
				if(!content.equals("")){
					
					UiUtils.hideSoftInput(activity, replyEdit);
					
					ChatOperateDialog.this.dismiss();
					
					
					new ReplyTask(content).executeOnExecutor(EXECUTOR);
					
				} else{
					UiUtils.showToast("回复不能为空", 10);
				}
			}
		});
		
		// Opens the keyboard on the reply box while the dialog is being built.
		UiUtils.showSoftInput(activity, replyEdit);
	}
	
	private boolean isFromGroup() {

		if (sourceType.equals("from_group_id")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Called from LoadOperateTask on the main thread. A null wrapper leaves the views unchanged.
	 */
	public void showOperateData(final ChatOperateDataWrapper ds){
		
		if(ds != null){
			
			// Counts are compared as strings. The voter list becomes reachable only when at least
			// one count is not "0", and all three rows open the same list with the whole wrapper.
			if(!ds.getVoters_cnt().equals("0") || !ds.getMiddlers_cnt().equals("0") || !ds.getDowners_cnt().equals("0")){
				
				voteLikeRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.toVoterList(activity, ds);
					}
				});
				
				voteDislikeRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.toVoterList(activity, ds);
					}
				});
				
				voteMiddleRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.toVoterList(activity, ds);
					}
				});
			}
			
			// A "0" count hides its label; any other count fills the label and shows the
			// server-supplied vote message.
			if(ds.getVoters_cnt().equals("0")){
				likeCount.setVisibility(View.GONE);
			} else{
				likeCount.setText("1".equals(ds.getVoters_cnt()) ? ds.getVoters_cnt() + "" : "" + ds.getVoters_cnt() + "");
				likeText.setText(ds.getVoters_up_msg());
			}
			
			
			if(ds.getDowners_cnt().equals("0")){
				dislikeCount.setVisibility(View.GONE);
			} else{
				dislikeCount.setText("1".equals(ds.getDowners_cnt()) ? ds.getDowners_cnt() + "" : "" + ds.getDowners_cnt() + "");
				dislikeText.setText(ds.getDowners_msg());
			}
			
			
			if(ds.getMiddlers_cnt().equals("0")){
				middleCount.setVisibility(View.GONE);
			} else{
				middleCount.setText("1".equals(ds.getMiddlers_cnt()) ? ds.getMiddlers_cnt() + "" : "" + ds.getMiddlers_cnt() + "");
				middleText.setText(ds.getMiddlers_msg());
			}
			
			// Checked in order: up, down, middle, so only the first true flag is shown as pressed.
			// After any prior vote, all three buttons get the toast listener, which blocks a
			// second vote.
			if(ds.isVoter()){
				likeBtn.setImageResource(R.drawable.chat_like_btn_p);
			
				likeBtn.setOnClickListener(new ShowMessageClickListener());
				dislikeBtn.setOnClickListener(new ShowMessageClickListener());
				middleBtn.setOnClickListener(new ShowMessageClickListener());
			} else if(ds.isVoter_down()){
				dislikeBtn.setImageResource(R.drawable.chat_dislike_btn_p);
				
				likeBtn.setOnClickListener(new ShowMessageClickListener());
				dislikeBtn.setOnClickListener(new ShowMessageClickListener());
				middleBtn.setOnClickListener(new ShowMessageClickListener());
			} else if(ds.isVoter_middle()){
				middleBtn.setImageResource(R.drawable.chat_question_btn_p);
				
				likeBtn.setOnClickListener(new ShowMessageClickListener());
				dislikeBtn.setOnClickListener(new ShowMessageClickListener());
				middleBtn.setOnClickListener(new ShowMessageClickListener());
			}
			
			// When the server marks the user as owner, the responsible action is styled as
			// selected and its click does nothing.
			if(ds.isOwner()){
				responsibleText.setBackgroundResource(R.drawable.chat_button_select_bg);
				responsibleText.setTextColor(Color.WHITE);
				responsibleText.setText("");
				responsibleText.setOnClickListener(new UiUtils.NoOpClickListener());
			}
		}
		
	}
	
	/**
	 * Replaces the vote buttons' listeners once a vote exists, so taps only show a toast.
	 */
	private class ShowMessageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			UiUtils.showToast("", 10);
		}
		
	}
	
	/**
	 * result is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the main thread.
	 */
	public class VoteTask extends AsyncTask<Void, Void, Void>{

		BaseContent result;
		String voteType;
		public VoteTask(String voteType){
			this.voteType = voteType;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile user = UserSession.getCurrentUser();
			// isFromGroup tells the server how to interpret groupId for this vote.
			result = ApiClient.voteChat(user.getId(), user.getToken(), groupId, chatContent.getMid(), isFromGroup(), voteType);
			
			return null;

		}
		
		@Override
		protected void onPreExecute(){
			if(progressDialog != null) {
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void voidObject){
			if(progressDialog != null) {
				progressDialog.cancel();
			}
			// On success, the caller learns which vote key was applied. A failed result only shows
			// a toast.
			if(UiUtils.isResultOk(result, null, false)){
				UiUtils.showToast("", 10);

				if(ChatOperateDialog.this.callback != null){
					ChatOperateDialog.this.callback.onVote(ChatOperateDialog.this.chatContent, voteType);
				}
				
			} else{
				UiUtils.showToast("", 10);

			}
			
			super.onPostExecute(voidObject);
		}
	}
	
	/**
	 * Sends a reply to the message. The callback gets the server's new message id.
	 */
	public class ReplyTask extends AsyncTask<Void, Void, Void>{

		ChatCommentResult result;
		
		String content;
		ReplyTask(String content){
			this.content = content;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile user = UserSession.getCurrentUser();
			
			// groupId goes into one of two argument slots depending on the source, and the other
			// slot is sent empty.
			if(sourceType.equals("from_group_id")){
				result = ApiClient.replyChat(user.getId(), user.getToken(), content, "", chatContent.getMid(), groupId, "");
			} else{
				result = ApiClient.replyChat(user.getId(), user.getToken(), content, "", chatContent.getMid(), "", groupId);
			}
			
			return null;

		}
		
		@Override
		protected void onPreExecute(){
			if(progressDialog != null) {
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void voidObject){
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			if(UiUtils.isResultOk(result, null, false)){
				
				if(ChatOperateDialog.this.callback != null){
					// Reads the new message id from the reply result's data.
					ChatOperateDialog.this.callback.onReply(this.content, result.getData().getMid(), ChatOperateDialog.this.chatContent);
				}
			} 
			
			super.onPostExecute(voidObject);
		}
	}
	
	/**
	 * Has its own groupId copy, filled from the constructor's argument, which shadows the dialog's
	 * field.
	 */
	public class LoadOperateTask extends AsyncTask<Void, Void, Void>{

		ChatOperateContent result;
		
		String groupId;
		LoadOperateTask(String groupId){
			this.groupId = groupId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile user = UserSession.getCurrentUser();
			// Requests this user's vote data for the message, using the same group flag as voting.
			result = ApiClient.getChatOperate(user.getId(), user.getToken(), groupId, chatContent.getMid(), isFromGroup());
			
			return null;

		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void voidObject){
			super.onPostExecute(voidObject);
			
			// Success stores the data and renders it; a failed load closes the dialog instead of
			// showing empty counts.
			if(UiUtils.isResultOk(result, null, false)){
				
				operateData = result.getData();
				
				showOperateData(result.getData());
				
			} else{
				ChatOperateDialog.this.dismiss();
			}
			
			
		}
	}
}
