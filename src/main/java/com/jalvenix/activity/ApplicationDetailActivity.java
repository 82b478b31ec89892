/*
 * Shows one approval application fetched by the id in the launching intent, and lets the user act
 * on it: approve, reject, transfer, recall, delete, edit, export a PDF, change followers and
 * comment. onCreate wires the views in initViews and starts ApplicationLoadTask, whose success
 * stores the result in `application` and calls refreshAll to render the header, description,
 * approver list, the fragment for the flow type and the followers. Each approval action goes
 * through a confirm dialog into ApproverSubmitTask, which patches the local model and redraws
 * rather than reloading. A transfer spans two steps: onTransfer stores pendingApprover and
 * pendingRemark, and onActivityResult consumes them after the user picker returns. Incoming chat
 * messages feed either the open CommentPanel or the comment counter.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.activity.fragment.AbstractAppraiseFragment;
import com.jalvenix.activity.fragment.ApplicationConfigFragment;
import com.jalvenix.activity.fragment.ApplicationLeaveFragment;
import com.jalvenix.activity.fragment.ApplicationOutworkFragment;
import com.jalvenix.activity.fragment.ApplicationProcurementFragment;
import com.jalvenix.activity.fragment.ApplicationReimbursementFragment;
import com.jalvenix.activity.fragment.ApplicationTravelFragment;
import com.jalvenix.activity.fragment.ApplicationWorkFragment;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicaitonPdfContent;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ApproverItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.ApproverDetailView;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.ApplicationPdfTask;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FetchTwoStringsTask;
import com.jalvenix.request.ItemFetchTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;

/**
 * Most methods here read `application` without a null check, so they depend on ApplicationLoadTask
 * having succeeded first; the long-press handler and onActivityResult are the places that guard
 * against it being null.
 */
public class ApplicationDetailActivity extends GroupsBaseActivity {

	/**
	 * Stays null until the first successful load; replaced wholesale on each load and then mutated
	 * in place by the submit, follower and comment handlers.
	 */
	private ApplicationWrapper application = null;
	private ScrollView scrollRoot;

	/**
	 * Used in every request and to build the notice key "flow_" + id that is cleared after
	 * loading, recalling and deleting.
	 */
	private String applicationId;

	private AttachmentManager announcementHelper = null;

	private CircleAvatar approverAvatar;
	private TextView approverTitle;
	private TextView approverTime;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private ImageView stateImage;
	private TextView titleLeftText;

	private ApplicationSettingItemView settingDetailView;

	private ApproverDetailView approverView;

	/**
	 * Copied from the loaded application; "7" shows no fragment, "8" picks the configurable
	 * fragment and other values are mapped in loadFragment.
	 */
	private String flowType;

	private RelativeLayout bottomBar;
	private TextView feedNumText;
	private TextView followerCountText;
	private TextView followerText;

	private CommentPanel commentPanel;

	private RelativeLayout topRoot;
	private RelativeLayout contentRoot;

	private LinearLayout followerRoot;
	private RelativeLayout followerNameRoot;

	private HorizontalScrollView announcementScrollView;
	private LinearLayout announcementAttachment;
	private LinearLayout announcementFilesRoot;

	private RelativeLayout baseInfoRoot;

	private ActivityHelper attachmentLoader;

	public static final String ACTION_NOTIFY_APPLICATION = "action.notify.application";

	private LoadingView loadingView;

	private AbstractAppraiseFragment currentFragment;

	/**
	 * Opens the comment panel once after the first successful load, then is reset so later reloads
	 * don't reopen it.
	 */
	private boolean fromWorkRecordDetail = false;

	/**
	 * Both are set by onTransfer and read in onActivityResult when the user picker returns,
	 * because the transfer cannot be submitted until a target user is chosen.
	 */
	private String pendingRemark;
	private ApproverItem pendingApprover;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_detail);

		applicationId = getIntent().getStringExtra("INTENT_APPLICATION_ID_KEY");

		fromWorkRecordDetail = getIntent().getBooleanExtra(
				"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);

		attachmentLoader = new ActivityHelper(this);
		// The helper is given the saved state and the root view; the same instance is later handed
		// to ApplicationConfigFragment for type "8" flows.
		attachmentLoader.init(savedInstanceState, findViewById(R.id.root));

		initViews();
		new ApplicationLoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		// Stays the result unless a successful submit or delete, or a child activity returning 53,
		// replaces it with 53.
		setResult(RESULT_CANCELED);
	}

	private void initViews() {
		approverView = (ApproverDetailView) findViewById(R.id.approver_view);
		approverView
				.setApproverOperateListener(new ApproverDetailView.ApproverOperateListener() {

					@Override
					public void onReject(ApproverItem approver,
							String remark) {
						// Rejection and approval share confirmApproval and differ only in the
						// action code, "2" here and "1" in onApprove.
						confirmApproval(approver, remark, "2");
					}

					@Override
					public void onTransfer(ApproverItem approver,
							String remark) {
						// A transfer cannot be sent yet, so the remark and approver are kept for
						// onActivityResult; the picker is opened with the current user preselected
						// when that user is in DataService's cache.
						pendingRemark = remark;
						pendingApprover = approver;
						
						ArrayList<Parcelable> sel = new ArrayList<Parcelable>();
						GroupUser user = DataService.getInstance().getGroupUser(
								currentUser.getId());
						if (user != null) {
							sel.add(user);
						}
						ActivityNavigator.selectUsers(
								ApplicationDetailActivity.this,
								13, "",
								sel);

					}

					@Override
					public void onApprove(ApproverItem approver,
							String remark) {
						confirmApproval(approver, remark, "1");
					}

				});

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ApplicationDetailActivity.this.finish();
			}
		});

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// Hidden until the load shows whether the user is the owner, a follower, or the flow has
		// status "1"; updateRightButton and refreshHeader decide later.
		titleRightButton.setVisibility(View.GONE);
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});

		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("");

		settingDetailView = (ApplicationSettingItemView) findViewById(R.id.setting_detail);
		// The action listener is a no-op, so this view only displays the description text filled
		// in by refreshDescription.
		settingDetailView.setup(
				1,
				"", new ApplicationSettingItemView.ItemActionListener() {

					@Override
					public void onAction() {

					}
				});
		settingDetailView
				.applyDetailStyle();

		announcementScrollView = (HorizontalScrollView) findViewById(R.id.create_announcement_scrollview);
		announcementScrollView.setVisibility(View.GONE);

		announcementAttachment = (LinearLayout) findViewById(R.id.create_announcement_attachment);
		announcementFilesRoot = (LinearLayout) findViewById(R.id.create_announcement_files_root);
		announcementFilesRoot.setVisibility(View.GONE);

		announcementHelper = new AttachmentManager(this, false,
				announcementScrollView, announcementAttachment,
				announcementFilesRoot, null, null);

		approverAvatar = (CircleAvatar) findViewById(R.id.approver_avatar);
		approverTitle = (TextView) findViewById(R.id.approver_title);
		approverTime = (TextView) findViewById(R.id.approver_time);
		stateImage = (ImageView) findViewById(R.id.application_state_img);
		stateImage.setVisibility(View.GONE);

		loadingView = (LoadingView) findViewById(R.id.wait_loading);

		scrollRoot = (ScrollView) findViewById(R.id.scroll_root);
		baseInfoRoot = (RelativeLayout) findViewById(R.id.approver_base_info_root);
		// Guarded against a null `application` because a long press can arrive before the load
		// finishes; returning true consumes the event even when nothing is copied.
		baseInfoRoot.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// long press copies the serial number
				if (application != null
						&& !application.getFlow_no().equals("")) {
					UiUtils.copyToClipboard(ApplicationDetailActivity.this,
							application.getFlow_no(), "\u6d41\u6c34\u53f7\u590d\u5236\u6210\u529f");
				}
				return true;
			}
		});

		followerRoot = (LinearLayout) findViewById(R.id.application_follower_root);
		followerNameRoot = (RelativeLayout) findViewById(R.id.application_follower_name_root);
		// The owner or any listed approver gets the follower editor, given only the ids that
		// resolve to cached users; anyone else can only view the list, and only when it is not
		// empty.
		followerNameRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInvolved()) {
					ActivityNavigator.editFollowers(ApplicationDetailActivity.this,
							28,
							application.getFlow_id(),
							resolveUsers(application.getFollower_uids()));
				} else if (application.getFollower_uids() != null
						&& !application.getFollower_uids().isEmpty()) {
					ActivityNavigator.showUsers(ApplicationDetailActivity.this,
							application.getFollower_uids(), "");
				}
				
			}
		});

		followerCountText = (TextView) findViewById(R.id.application_follower_count_text);
		followerText = (TextView) findViewById(R.id.application_follower);

		bottomBar = (RelativeLayout) findViewById(R.id.application_detail_bottom);
		bottomBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showCommentPanel();

			}
		});
		feedNumText = (TextView) findViewById(R.id.application_detail_bottom_feed_num);

		topRoot = (RelativeLayout) findViewById(R.id.top_root);
		contentRoot = (RelativeLayout) findViewById(R.id.application_detail_content);

	}

	@Override
	public void onConnectionChanged(boolean paramBoolean) {
		
	}

	/**
	 * Only action "1" gets a non-empty title; the submit passes an empty target user because only
	 * a transfer ("3") needs one. The negative button just dismisses.
	 */
	public void confirmApproval(final ApproverItem approver,
			final String commit_content, final String action) {
		String title = "";
		if (action.equals("1")) {
			title = "\u786e\u5b9a\u540c\u610f\u7533\u8bf7?";
		} else if (action.equals("2")) {
			title = "";
		}

		AlertDialog dialog = DialogUtils2
				.createTitledBuilder(this, title)
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								new ApproverSubmitTask(approver, action,
										commit_content, "")
										.executeOnExecutor(BaseRequestTask.EXECUTOR);
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();

		dialog.show();
	}

	/**
	 * Sends one approval action in the background, then, on success, updates the in-memory model
	 * to match instead of refetching: "3" inserts the new approver, "2" marks the approver and the
	 * flow, "1" marks the approver and advances the flow, "5" sets the flow status and clears its
	 * notice. Every success also refreshes DataService's copy and sets result 53.
	 */
	public class ApproverSubmitTask extends AsyncTask<Void, Void, Void> {

		BaseContent result;
		ProgressDialog progressDialog;

		ApproverItem approver;
		String action;
		String remark;
		String toUserId;

		ApproverSubmitTask(ApproverItem approver, String action, String remark,
				String toUserId) {
			this.approver = approver;
			this.action = action;
			this.remark = remark;
			this.toUserId = toUserId;
		}

		protected Void doInBackground(Void[] params) {
			// Runs off the UI thread; for a recall the approver is a fresh ApproverItem, so its
			// getApr_id() is whatever a new instance holds.
			result = ApiClient.submitApproval(
					currentUser.getId(), currentUser.getToken(),
					applicationId, action, toUserId, remark,
					approver.getApr_id());

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils
					.createProgressDialog(ApplicationDetailActivity.this, "");
			// Made non-cancelable so the user cannot start another action while the request is in
			// flight; it is closed first in onPostExecute on both success and failure.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (UiUtils.checkResult(this.result,
					ApplicationDetailActivity.this, false)) {

				if (action.equals("3")) {
					insertApprover(approver, toUserId, remark);
				} else if (action.equals("2")) {

					// A rejection writes "2" to both the approver and the flow, so refreshHeader
					// then shows the reject image and approvers after this one are not advanced.
					approver.setStatus(action);
					approver.setDesc(remark);
					approver.setDtime(UiUtils.getCurrentTime());

					application.setFlow_status(action);
					approverView.setApprovers(
							application.getAprs_info(),
							application.getCur_apr_uid(),
							application.getFlow_status());

					refreshHeader();

				} else if (action
						.equals("1")) {

					approver.setStatus(action);
					approver.setDesc(remark);
					approver.setDtime(UiUtils.getCurrentTime());

					// Example: with three approvers, approving the one at index 2 sets the flow
					// status to "1"; approving the one at index 0 makes the user at index 1 the
					// current approver and leaves the flow status unchanged.
					int size = application.getAprs_info().size();
					int index = application.getAprs_info().indexOf(approver);
					// the last approver closes the flow, otherwise the next one takes over
					if (index == size - 1) {
						application.setFlow_status(action);
					} else {
						ApproverItem item = application.getAprs_info().get(
								index + 1);
						application.setCur_apr_uid(item.getUser_id());
					}

					approverView.setApprovers(
							application.getAprs_info(),
							application.getCur_apr_uid(),
							application.getFlow_status());

					refreshHeader();

				} else if (action.equals("5")) {

					// A recall changes only flow-level state, since the approver passed by
					// confirmRecall is not in the list; the flow notice is cleared as well.
					application.setFlow_status(action);
					approverView.setApprovers(
							application.getAprs_info(),
							application.getCur_apr_uid(),
							application.getFlow_status());
					refreshHeader();
					DataService.getInstance().clearNotice("flow_" + applicationId);
				}
				// Runs for every successful action, including any code not matched above.
				DataService.getInstance().refreshApplication(applicationId);
				UiUtils.showToast("", 10);
				setResult(53);
			} else {
				UiUtils.showToast("", 10);
			}
		}

	}

	/**
	 * Reverses the hiding done by ApplicationLoadTask.onPreExecute; refreshAll calls it directly
	 * only for flow type "7".
	 */
	public void showContent() {
		loadingView.setVisibility(View.INVISIBLE);
		scrollRoot.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void confirmDelete() {
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "").setPositiveButton("",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// On a successful delete the cached application is refreshed, its
								// notice cleared, result 53 set and the activity finished; on
								// failure only a toast is shown and the activity stays open.
								ItemFetchTask task = new ItemFetchTask(
										applicationId);
								task.setListener(new RequestListener() {
									
									@Override
									public void onStart() {
										showWaitDialog();
									}
									
									@Override
									public void onResult(BaseContent bc) {
										dismissWaitDialog();
										if (UiUtils.checkResult(bc, ApplicationDetailActivity.this, false)) {
											
											DataService
											.getInstance().refreshApplication(applicationId);
											DataService
												.getInstance()
												.clearNotice(
														"flow_"
																+ applicationId);
											UiUtils.showToast("", 10);
											setResult(53);
											finish();
										} else {
											UiUtils.showToast("", 10);
										}
									}
								});
								task.execute();
								
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();

		dialog.show();
	}

	private void confirmUnfollow() {
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "\u662f\u5426\u786e\u8ba4\u4e0d\u5728\u5173\u6ce8\u6b64\u7533\u8bf7\u5355?")
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// unfollow applies the change only after the server accepts it.
								unfollow();
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();

		dialog.show();
	}

	private void confirmRecall() {
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "")
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Recall reuses ApproverSubmitTask with action "5" and an empty
								// ApproverItem, because the "5" branch in onPostExecute only
								// touches flow-level fields.
								new ApproverSubmitTask(new ApproverItem(),
										"5", "", "")
										.executeOnExecutor(BaseRequestTask.EXECUTOR);
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();

		dialog.show();
	}

	/**
	 * The owner gets entries that depend on the flow status ("2", "5" or "0"), anyone gets an
	 * entry once the status is "1", and followers get one more. The handler below dispatches by
	 * label to delete, edit, recall, PDF export and unfollow.
	 */
	private void showMoreMenu() {
		ArrayList<String> items = new ArrayList<String>();
		if (application.getFlow_uid().equals(currentUser.getId())) {
			if (application.getFlow_status().equals("2")) {
				items.add("");
			} else if (application.getFlow_status().equals("5")) {
				items.add("");
				items.add("");
			} else if (application.getFlow_status().equals("0")) {
				items.add("");
			}

		}
		if (application.getFlow_status().equals("1")) {
			items.add("");
		}

		if (isFollower()) {
			items.add("");
		}

		ActionPopup popup = new ActionPopup(this, items,
				new ActionPopup.ItemClickListener() {

					@Override
					public void onItemClick(Object data) {
						String item = (String) data;
						if (item.equals("")) {
							confirmDelete();
						} else if (item.equals("")) {
							// Editing first needs the permission check to pass; if the application
							// names a template that DataService no longer holds, a toast is shown
							// instead of opening the editor.
							if (UiUtils.isAllowed(ApplicationDetailActivity.this, "")) {
								if (!application.getFlow_tid().equals("")
										&& DataService
												.getInstance()
												.getFlowTemplate(application.getFlow_tid()) == null) {
									UiUtils.showToast("\u6a21\u677f\u5df2\u88ab\u5220\u9664",
											10);
								} else {
									ActivityNavigator
											.editApplication(ApplicationDetailActivity.this,
													application.getFlow_type(),
													application.getFlow_tid(),
													application.getFlow_tname(),
													application);
								}
							}
						} else if (item.equals("")) {
							confirmRecall();
						}  else if (item.equals("")) {
							
							// On success the returned file URL is opened with the same title the
							// header shows, built by buildTitle.
							ApplicationPdfTask task = new ApplicationPdfTask(
									applicationId);
							task.setListener(new RequestListener() {
								
								@Override
								public void onStart() {
									showWaitDialog();
								}
								
								@Override
								public void onResult(BaseContent bc) {
									dismissWaitDialog();
									if (UiUtils.checkResult(bc, ApplicationDetailActivity.this, false)) {
										UiUtils.showToast("", 10);
										ApplicaitonPdfContent content = (ApplicaitonPdfContent) bc;
										FileOpener.getInstance().openFile(content.getData().getFile_url(), buildTitle());
										
									} else {
										UiUtils.showToast("", 10);
									}
								}
							});
							task.execute();
							
						} else if (item.equals("")) {
							confirmUnfollow();

						}
					}
				});
		popup.show(titleRightButton);
	}

	/**
	 * The description, header and approver list are drawn before the type-specific content, then
	 * the followers and the right button, which depend on the follower list.
	 */
	private void refreshAll() {
		refreshDescription();
		refreshHeader();
		approverView.setApprovers(application.getAprs_info(),
				application.getCur_apr_uid(), application.getFlow_status());
		if (flowType.equals("7")) {
			showContent();
		} else {
			loadFragment();
		}
		updateFollowers();
		updateRightButton();
	}

	/**
	 * Uses the same conditions under which showMoreMenu can produce entries (owner, status "1" or
	 * follower); refreshHeader can also show the button but only this method hides it.
	 */
	private void updateRightButton() {
		if (application.getFlow_uid().equals(currentUser.getId())
				|| application.getFlow_status().equals("1") || isFollower()) {
			titleRightButton.setVisibility(View.VISIBLE);
		} else {
			titleRightButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: three follower ids give "3)" in the count view and the names from
	 * UiUtils.getUserNames; a null or empty list blanks both views.
	 */
	private void updateFollowers() {
		if (application.getFollower_uids() == null
				|| application.getFollower_uids().isEmpty()) {
			followerCountText.setText("");
			followerText.setText("");
		} else {
			followerCountText.setText("" + application.getFollower_uids().size()
					+ ")");
			followerText.setText(UiUtils.getUserNames(application
					.getFollower_uids()));
		}
	}

	/**
	 * Ids that DataService does not hold are dropped, so the result can be shorter than the input;
	 * a null list gives an empty one.
	 */
	private ArrayList<GroupUser> resolveUsers(ArrayList<String> userIds) {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (userIds != null) {
			for (String userId : userIds) {
				GroupUser user = DataService.getInstance()
						.getGroupUser(userId);
				if (user != null) {
					users.add(user);
				}
			}
		}

		return users;
	}

	/**
	 * True for the owner or for any user listed as an approver; a null approver list counts only
	 * the owner.
	 */
	private boolean isInvolved() {
		if (application.getFlow_uid().equals(currentUser.getId())) {
			return true;
		} else if (application.getAprs_info() != null) {
			for (ApproverItem approver : application.getAprs_info()) {
				if (approver.getUser_id().equals(currentUser.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Requires a non-null flow id and the current user's id in the follower list; otherwise false,
	 * even for the owner.
	 */
	private boolean isFollower() {
		if (application.getFlow_id() != null
				&& application.getFollower_uids() != null) {
			for (String follower : application.getFollower_uids()) {
				if (follower.equals(currentUser.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Works on a copy so `application` keeps its old followers until the server accepts the
	 * change; remove drops the first occurrence of the user's id, and the rest are sent as a JSON
	 * array.
	 */
	private void unfollow() {
		final ArrayList<String> followers = new ArrayList<String>();
		followers.addAll(application.getFollower_uids());

		followers.remove(currentUser.getId());

		FetchTwoStringsTask task = new FetchTwoStringsTask(
				application.getFlow_id(), JSON.toJSONString(followers));
		task.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				showWaitDialog();
			}
			
			@Override
			public void onResult(BaseContent bc) {
				dismissWaitDialog();
				if (UiUtils.checkResult(bc, ApplicationDetailActivity.this, false)) {
					application.setFollower_uids(followers);
					updateFollowers();
					updateRightButton();
				}
			}
		});
		task.execute();
		
	}

	/**
	 * Hides the content behind the loading view, fetches the application, and on success clears
	 * its notice, stores it and renders everything; any failed result finishes the activity.
	 */
	public class ApplicationLoadTask extends AsyncTask<Void, Void, Void> {

		ApplicationContent response;

		protected Void doInBackground(Void[] params) {

			response =  ApiClient.getApplication(
					currentUser.getId(), currentUser.getToken(), applicationId);
			return null;
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			scrollRoot.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (UiUtils.checkResult(response, ApplicationDetailActivity.this, false)) {
				DataService.getInstance()
						.clearNotice("flow_" + applicationId);
				application = response.getData();
				flowType = application.getFlow_type();
				refreshAll();
				refreshCommentCount();
				// A reload while the panel is open hands the new data to the panel; with no panel,
				// the panel is opened once when launched from a work record detail.
				if (commentPanel != null) {
					commentPanel.setApplication(application);
				} else if (fromWorkRecordDetail) {
					fromWorkRecordDetail = false;
					showCommentPanel();
				}
			} else {
				finish();
			}

		}
	}

	/**
	 * Counts only the comments held in the loaded application; a null list shows 0.
	 */
	private void refreshCommentCount() {
		int commentCount = 0;
		if (application.getComments() != null) {
			commentCount += application.getComments().size();
		}

		feedNumText.setText("" + commentCount);
	}

	/**
	 * At most one panel exists; closing with show false drops the reference and recounts comments,
	 * so the next tap builds a new panel. contentRoot is scaled to 0.95 on open and back to 1.0 on
	 * close over 300 ms.
	 */
	private void showCommentPanel() {
		if (commentPanel == null) {
			commentPanel = new CommentPanel(this, topRoot, application,
					new CommentPanel.CommentPanelListener() {

						@Override
						public void onClose(boolean show) {
							if (!show) {
								commentPanel = null;
								refreshCommentCount();
							} else {
								ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(1.0f)
										.scaleY(1.0f);
							}
						}

						@Override
						public void onOpen(boolean show) {
							if (show) {
								ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(0.95f)
										.scaleY(0.95f);
							}
						}
					});
			commentPanel.show(true);
		}
	}

	/**
	 * The avatar is loaded only when the owner is in DataService's cache; the time line joins the
	 * formatted start time and the flow number, and the state image is shown only for statuses
	 * "1", "2" and "5".
	 */
	private void refreshHeader() {
		GroupUser user = DataService.getInstance()
				.getGroupUser(application.getFlow_uid());
		if (user != null) {
			ImageLoader.getInstance().displayImage(user.getAvatar(),
					approverAvatar,
					ImageOptions.getAvatarOptions(),
					imageLoadListener);
		}

		approverTitle.setText(buildTitle());
		approverTime.setText(UiUtils.formatTime(application
				.getFlow_stime())
				+ ""
				+ application.getFlow_no());
		if (application.getFlow_status().equals("1")) {
			stateImage.setVisibility(View.VISIBLE);
			stateImage.setImageResource(R.drawable.pass);
		} else if (application.getFlow_status().equals("2")) {
			stateImage.setVisibility(View.VISIBLE);
			stateImage.setImageResource(R.drawable.reject);
		} else if (application.getFlow_status().equals("5")) {
			stateImage.setVisibility(View.VISIBLE);
			stateImage.setImageResource(R.drawable.recall);
		} else {
			stateImage.setVisibility(View.GONE);
		}

		// Only ever shows the button, so an owner always sees it after a header refresh.
		if (application.getFlow_uid().equals(currentUser.getId())) {
			titleRightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The name comes from the cached user, falling back to the flow nickname when that is
	 * non-empty. Example for type "7": name "X" and item title "T" give "X[T]"; type "8" appends
	 * the template name, other types the name from UiUtils.getFlowTypeName.
	 */
	private String buildTitle() {
		GroupUser user = DataService.getInstance()
				.getGroupUser(application.getFlow_uid());

		String userName = "";
		if (user != null) {
			userName = user.getNickname();
		} else if (!application.getFlow_nickname().equals("")) {
			userName = application.getFlow_nickname() + "";
		}

		StringBuilder title = new StringBuilder();

		if (flowType.equals("7")) {
			title.append(userName + "[" + application.getItem().getTitle()
					+ "]");
		} else if (flowType.equals("8")) {
			title.append(userName);
			title.append("");
			title.append(application.getFlow_tname());
			title.append("");
		} else {
			title.append(userName);
			title.append("");
			title.append(UiUtils.getFlowTypeName(flowType));
			title.append("");
		}
		return title.toString();
	}

	/**
	 * Adds the transfer target as a pending approver at the same level, recording who handed over,
	 * and marks the handing approver with status "3", the target, the remark and the current time.
	 */
	private void insertApprover(ApproverItem approver, String toUserId,
			String remark) {

		// the new approver is placed right after the one who handed the flow over
		ApproverItem newApprover = new ApproverItem();
		newApprover.setUser_id(toUserId);
		newApprover.setStatus("0");
		newApprover.setLevel(approver.getLevel());
		newApprover.setFrom_user_id(approver.getUser_id());

		approver.setStatus("3");
		approver.setTo_user_id(toUserId);
		approver.setDesc(remark);
		approver.setDtime(UiUtils.getCurrentTime());

		int size = application.getAprs_info().size();
		for (int i = 0; i < size; i++) {
			ApproverItem item = application.getAprs_info().get(i);
			// Compares by identity, so `approver` must be the same object held in the list; if
			// none matches, the list and current approver stay unchanged, though the old
			// approver's fields are already updated.
			if (approver == item) {
				application.getAprs_info().add(i + 1, newApprover);
				application.setCur_apr_uid(toUserId);
				approverView.setApprovers(
						application.getAprs_info(),
						application.getCur_apr_uid(),
						application.getFlow_status());
				break;
			}
		}

	}

	/**
	 * An empty description hides the text view, but attachments are passed on either way.
	 */
	private void refreshDescription() {
		if (application.getDesc().getContent().equals("")) {
			settingDetailView.setVisibility(View.GONE);
		} else {
			settingDetailView
					.setTextContent(application.getDesc().getContent());
		}

		announcementHelper.setAttachments(application.getDesc()
				.getAttachments());

	}

	/**
	 * Maps the flow type to its fragment and swaps it into the application root; type "8" receives
	 * the attachment helper through setDataWithHelper. commitAllowingStateLoss lets the commit go
	 * through even if the activity's state was already saved, and any exception while building or
	 * committing is only printed.
	 */
	public void loadFragment() {
		try {
			if (flowType.equals("1")) {
				currentFragment = new ApplicationLeaveFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("4")) {
				currentFragment = new ApplicationOutworkFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("6")) {
				currentFragment = new ApplicationProcurementFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("5")) {
				currentFragment = new ApplicationReimbursementFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("3")) {
				currentFragment = new ApplicationTravelFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("2")) {
				currentFragment = new ApplicationWorkFragment();
				currentFragment.init(this, application, 0);
			} else if (flowType.equals("8")) {
				currentFragment = new ApplicationConfigFragment();
				((ApplicationConfigFragment)currentFragment).setDataWithHelper(this, application, attachmentLoader, 0);
			}

			FragmentManager mFragmentManager = getSupportFragmentManager();
			FragmentTransaction mFragmentTransaction = mFragmentManager
					.beginTransaction();
			
			mFragmentTransaction.replace(
					R.id.application_root, currentFragment);
			mFragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Request 36 with result 52 submits the pending transfer, result 53 from any request is passed
	 * on to the caller, request 36 with result 58 replaces the follower ids, and anything else
	 * goes to the open comment panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 36
				&& resultCode == 52) {
			ArrayList<GroupUser> toUsers = data
					.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
			// Only the first selected user becomes the transfer target; an empty selection sends
			// nothing and leaves the pending fields as they were.
			if (!toUsers.isEmpty()) {
				
				new ApproverSubmitTask(pendingApprover,
						"3", pendingRemark, toUsers.get(0).getUser_id())
						.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		} else if (resultCode == 53) {
			setResult(53);
		} else if (requestCode == 36
				&& resultCode == 58) {
			ArrayList<GroupUser> toUsers = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			// The list is rebuilt from the returned users' ids and applied locally only when the
			// application is already loaded.
			ArrayList<String> followers = new ArrayList<String>();
			for (GroupUser user : toUsers) {
				followers.add(user.getUser_id());
			}
			if (application != null) {
				application.setFollower_uids(followers);
				updateFollowers();
				updateRightButton();
			}
		} else {
			if (commentPanel != null) {
				commentPanel.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the comment panel is open, back closes it instead of leaving the activity.
		if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.close(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onGroupChatMessage(Object message) {
		// Accepts only "flow_notice" messages whose identify id parses to this application and
		// whose msg_type is "flow_comment", empty or "voice". A deep clone is used so the shared
		// message is not altered. With the panel open its addMessage result is returned; otherwise
		// the comment is appended to the application and false is returned.
		if (message instanceof GroupChatContent) {
			GroupChatContent chatMessage = (GroupChatContent) message;
			if (chatMessage != null) {
				if (applicationId.equals(UiUtils
						.parseIdentifyId(chatMessage.getParams()
								.getIdentify_id()))
						&& chatMessage.getType().equals("flow_notice")) {
					if (chatMessage.getParams().getMsg_type()
							.equals("flow_comment")
							|| chatMessage.getParams().getMsg_type()
									.equals("")
							|| chatMessage.getParams().getMsg_type()
									.equals("voice")) {
						final GroupChatContent msg = (GroupChatContent) chatMessage
								.deepClone();
						if (commentPanel != null) {
							boolean success = commentPanel
									.addMessage(msg);
							return success;

						} else if (application != null) {
							ArrayList<CustomerCommentsItemContent> comments = application
									.getComments();
							// Creates and stores the list when the application has none, so later
							// counts and panel loads see the added comment.
							if (comments == null) {
								comments = new ArrayList<CustomerCommentsItemContent>();
								application.setComments(comments);
							}

							// A non-empty msg_data replaces the message content before it is
							// converted to a comment item.
							if (!msg.getParams().getMsg_data().equals("")) {
								msg.setContent(msg.getParams().getMsg_data());
							}
							comments.add(CommentPanel.toCommentItem(msg));
							refreshCommentCount();
						}
						
					}
				}
			}
		}
		return false;
	}
	
}
