/*
 * Builds the form for one application type. Most types get a type page fragment chosen from the
 * flow type, while templates get a column of plain text cells built in code. Pages read the type
 * and copies of the approver and copy-to lists through the getters, and they register a submit
 * action and keyboard listeners through the setters. The title bar's right button and each
 * keyboard change are forwarded to whatever the pages registered. Approvers come from a
 * resubmitted application or, for a new one, from a setting loaded in the background, which is
 * applied only if the user has picked none yet. Submitting first uploads every attachment that has
 * only a local path, and a single failed upload stops the whole submit.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.fragment.AbstractAppraiseFragment;
import com.jalvenix.activity.fragment.ApplicationProcurementFragment2;
import com.jalvenix.activity.fragment.CreateApplicationWorkFragment;
import com.jalvenix.activity.fragment.CreateOutworkFragment;
import com.jalvenix.activity.fragment.CreateTravelFragment;
import com.jalvenix.activity.fragment.LeaveFragment;
import com.jalvenix.activity.fragment.ReimbursementApplicationFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ApproverItem;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.FlowSettingContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The form of a new application (extra INTENT_FLOW_TYPE_KEY: 1 leave, 2 overtime, 3 trip, 4 field
 * work, 5 reimbursement, 6 procurement, 8 a template's: INTENT_FLOW_TEMPLATE_ID_KEY and _NAME_KEY), or
 * of one resubmitted (INTENT_APPLICATION_CONTENT_KEY). The
 * type's page fills in the body; this screen holds the approvers (preset from the type's setting or the template's)
 * and the copy-to list, and submits. A submitted application answers result 53.
 */
public class CreateApplicationActivity extends GroupsBaseActivity {

	/** Told which entry of a picker the user chose, or that they cleared it. */
	public interface OnItemPickedListener {
		void onPicked(String content);

		void onCleared();
	}

	/**
	 * Defaults to leave ("1") when the intent carries no type.
	 */
	private String flowType = "1";
	/**
	 * Null for a new application; when set, its flow id goes out with the submit and its
	 * approvers, followers and template values fill the form.
	 */
	private ApplicationWrapper wrapper;
	private AbstractAppraiseFragment page;
	/**
	 * Stays "" unless a template id arrives; it is sent with every submit, template or not.
	 */
	private String templateId = "";
	private String templateName = "";
	/** A template application's fields with their values (JSON), sent with the submit. */
	private String customItemsJson = "";

	/**
	 * User ids in chain order; names() joins them with arrows to show that order.
	 */
	private final ArrayList<String> approvers = new ArrayList<String>();
	private final ArrayList<String> ccUsers = new ArrayList<String>();
	private final ArrayList<KeyboardLayout.OnKeyboardStateListener> keyboardListeners = new ArrayList<KeyboardLayout.OnKeyboardStateListener>();
	private View.OnClickListener submitListener;

	private TextView approverText;
	private TextView ccText;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_application);
		if (getIntent().getStringExtra("INTENT_FLOW_TYPE_KEY") != null) {
			flowType = getIntent().getStringExtra("INTENT_FLOW_TYPE_KEY");
		}
		wrapper = (ApplicationWrapper) getIntent().getSerializableExtra("INTENT_APPLICATION_CONTENT_KEY");
		if (getIntent().getStringExtra("INTENT_FLOW_TEMPLATE_ID_KEY") != null) {
			templateId = getIntent().getStringExtra("INTENT_FLOW_TEMPLATE_ID_KEY");
			templateName = getIntent().getStringExtra("INTENT_FLOW_TEMPLATE_NAME_KEY");
		}

		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(flowType.equals("8") ? templateName : UiUtils.getFlowTypeName(flowType));
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no page has registered a submit action, the right button does nothing.
				if (submitListener != null) {
					submitListener.onClick(v);
				}
			}
		});
		((KeyboardLayout) findViewById(R.id.root)).setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onStateChanged(int state) {
				// Passes one keyboard state change to every listener any page added; the list only
				// ever grows.
				for (KeyboardLayout.OnKeyboardStateListener listener : keyboardListeners) {
					listener.onStateChanged(state);
				}
			}
		});

		approverText = (TextView) findViewById(R.id.application_approver_text);
		ccText = (TextView) findViewById(R.id.application_cc_text);
		findViewById(R.id.application_approver_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the user picker with request code 13, preselecting the current approvers;
				// ids the data service cannot resolve are left out of the preselection.
				ActivityNavigator.selectUsers(CreateApplicationActivity.this, 13, "", new ArrayList<Parcelable>(resolve(approvers)));
			}
		});
		findViewById(R.id.application_cc_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy-to picker uses request code 28 and preselects the current copy-to users
				// that resolve.
				ActivityNavigator.openUserSelect(CreateApplicationActivity.this, 28, "", resolve(ccUsers));
			}
		});

		if (wrapper != null) {
			// a resubmitted application keeps its approvers and followers
			for (ApproverItem approver : wrapper.getAprs_info()) {
				// Only entries with an empty from_user_id are kept, and each id only once; for
				// example, entries A (from ""), B (from "A") and A (from "") give approvers [A].
				if (approver.getFrom_user_id().equals("") && !approvers.contains(approver.getUser_id())) {
					approvers.add(approver.getUser_id());
				}
			}
			if (wrapper.getFollower_uids() != null) {
				ccUsers.addAll(wrapper.getFollower_uids());
			}
			refreshUsers();
		} else {
			// A new application fetches the default approvers for its type and template instead.
			new SettingLoadTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		}

		if (flowType.equals("8")) {
			// Templates skip the page fragment, so page stays null and onActivityResult has no
			// page to forward to.
			showTemplateFields();
			return;
		}
		page = createPage(flowType);
		page.init(this, wrapper, 0);
		// commitAllowingStateLoss commits even after the activity's state was saved, instead of
		// throwing; the cost is that the transaction may not survive a state restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.application_page_root, page).commitAllowingStateLoss();
	}

	/** A template's application: one text cell per field of the template, filled from the resubmitted one. */
	private void showTemplateFields() {
		final ArrayList<ShenpiCustomItemContent> fields = new ArrayList<ShenpiCustomItemContent>();
		ApplicationConfigItem template = DataService.getInstance().getFlowTemplate(templateId);
		if (template != null && template.getExcel_app() != null) {
			for (ExcelAppModuleContent.ExcelAppApproverItem block : template.getExcel_app().getUser_list()) {
				fields.addAll(block.getExcel_content_list());
			}
		}
		final LinearLayout cells = new LinearLayout(this);
		cells.setOrientation(LinearLayout.VERTICAL);
		for (ShenpiCustomItemContent field : fields) {
			EditText cell = new EditText(this);
			cell.setHint(field.getName());
			// Runs only for a resubmitted application with values; each cell takes the value of
			// the old item with the same key, and the last match wins.
			for (int i = 0; wrapper != null && wrapper.getCustom_items() != null && i < wrapper.getCustom_items().size(); i++) {
				ShenpiCustomItemContent old = wrapper.getCustom_items().get(i);
				if (field.getKey().equals(old.getKey()) && old.getValue() != null) {
					cell.setText(old.getValue().getValue());
				}
			}
			cells.addView(cell);
		}
		((ViewGroup) findViewById(R.id.application_page_root)).addView(cells);
		submitListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
				for (int i = 0; i < fields.size(); i++) {
					ShenpiCustomItemContent item = new ShenpiCustomItemContent();
					item.setKey(fields.get(i).getKey());
					item.setName(fields.get(i).getName());
					item.setValue(new ShenpiCustomValueContent());
					// A field whose template entry has no value object is sent with type "1".
					item.getValue().setType(fields.get(i).getValue() == null ? "1" : fields.get(i).getValue().getType());
					// The i-th child is the cell built for the i-th field, since nothing else is
					// added to cells, so this index pairing is what ties each typed value to its
					// key.
					item.getValue().setValue(((EditText) cells.getChildAt(i)).getText().toString());
					items.add(item);
				}
				// Stored in the field so that SubmitTask sends it; other types send whatever it
				// holds, "" by default.
				customItemsJson = JSON.toJSONString(items, new UiUtils.AppJsonFilter());
				// A template submit carries type "8" and no item, items, description, reason or
				// files.
				submitApplication("8", null, null, getApprovers(), getCcUsers(), "", "", null);
			}
		};
	}

	private static AbstractAppraiseFragment createPage(String flowType) {
		if (flowType.equals("2")) {
			return new CreateApplicationWorkFragment();
		} else if (flowType.equals("3")) {
			return new CreateTravelFragment();
		} else if (flowType.equals("4")) {
			return new CreateOutworkFragment();
		} else if (flowType.equals("5")) {
			return new ReimbursementApplicationFragment();
		} else if (flowType.equals("6")) {
			return new ApplicationProcurementFragment2();
		}
		// Any other type, including "1" and unknown values, gets the leave page.
		return new LeaveFragment();
	}

	@Override
	public void onStateChanged(boolean newState) {
	}

	// ---- what the pages read ----

	public String getApplicationType() {
		return flowType;
	}

	public String getCategoryId() {
		return flowType;
	}

	/**
	 * Returns a copy, so a page that changes the list it got cannot alter the screen's own.
	 */
	public ArrayList<String> getApprovers() {
		return new ArrayList<String>(approvers);
	}

	public ArrayList<String> getApproverUids() {
		return getApprovers();
	}

	public ArrayList<String> getCcUsers() {
		return new ArrayList<String>(ccUsers);
	}

	/**
	 * The copy-to aliases below each return a fresh copy from getCcUsers.
	 */
	public ArrayList<String> getCcList() {
		return getCcUsers();
	}

	public ArrayList<String> getCopyUids() {
		return getCcUsers();
	}

	public ArrayList<String> getCallers() {
		return getCcUsers();
	}

	// ---- what the pages set ----

	public void setSubmitListener(View.OnClickListener listener) {
		this.submitListener = listener;
	}

	public void setOnSubmitListener(View.OnClickListener listener) {
		setSubmitListener(listener);
	}

	/**
	 * All three setters replace the same single submit action, so the last call wins.
	 */
	public void setRightClickListener(View.OnClickListener listener) {
		setSubmitListener(listener);
	}

	/**
	 * Listeners are added, never replaced, so every registration keeps receiving changes.
	 */
	public void addKeyboardListener(KeyboardLayout.OnKeyboardStateListener listener) {
		keyboardListeners.add(listener);
	}

	public void addKeyboardStateListener(KeyboardLayout.OnKeyboardStateListener listener) {
		addKeyboardListener(listener);
	}

	public void setKeyboardStateListener(KeyboardLayout.OnKeyboardStateListener listener) {
		addKeyboardListener(listener);
	}

	public void setOnKeyboardStateListener(KeyboardLayout.OnKeyboardStateListener listener) {
		addKeyboardListener(listener);
	}

	/** A list of entries to pick one from; "清除" clears the field. */
	public void showItemPicker(final String[] items, final OnItemPickedListener listener) {
		// One extra slot follows the given items; with items {a, b}, the entries are {a, b, 清除},
		// and tapping index 2 (equal to items.length) calls onCleared.
		final String[] entries = new String[items.length + 1];
		System.arraycopy(items, 0, entries, 0, items.length);
		entries[items.length] = "清除";
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "请选择").setItems(entries,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < items.length) {
							listener.onPicked(items[which]);
						} else {
							listener.onCleared();
						}
					}
				}).create();
		dialog.show();
	}

	public void showLeaveTypePicker(String[] types, OnItemPickedListener listener) {
		showItemPicker(types, listener);
	}

	// ---- approvers and copy-to ----

	private ArrayList<GroupUser> resolve(ArrayList<String> userIds) {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		for (String userId : userIds) {
			// Unknown ids are dropped here, whereas names() still shows them by id.
			GroupUser user = DataService.getInstance().getGroupUser(userId);
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	private String names(ArrayList<String> userIds) {
		StringBuilder text = new StringBuilder();
		for (String userId : userIds) {
			GroupUser user = DataService.getInstance().getGroupUser(userId);
			// The separator goes only between names, giving for example "A → B → C".
			if (text.length() > 0) {
				text.append(" → ");
			}
			text.append(user == null ? userId : user.getNickname());
		}
		return text.toString();
	}

	private void refreshUsers() {
		approverText.setText(names(approvers));
		// Copy-to users form no chain, so their arrows become commas: "A, B".
		ccText.setText(names(ccUsers).replace(" → ", ", "));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 52 under request 36 replaces the whole approver list with the returned users, and
		// result 58 replaces the copy-to list the same way.
		if (requestCode == 36 && resultCode == 52 && data != null) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
			approvers.clear();
			for (GroupUser user : users) {
				approvers.add(user.getUser_id());
			}
			refreshUsers();
		} else if (requestCode == 36 && resultCode == 58 && data != null) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ccUsers.clear();
			for (GroupUser user : users) {
				ccUsers.add(user.getUser_id());
			}
			refreshUsers();
		} else if (page != null) {
			// the pages open the album and the file chooser from this screen
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The approvers a new application of this type (or template) starts with. */
	private class SettingLoadTask extends AsyncTask<Void, Void, FlowSettingContent> {
		@Override
		protected FlowSettingContent doInBackground(Void... params) {
			return ApiClient.getFlowSetting(currentUser.getId(), currentUser.getToken(), flowType, templateId);
		}

		@Override
		protected void onPostExecute(FlowSettingContent result) {
			// Applied only on status "1" with data, and only while no approvers are set, so a
			// picker result or resubmitted list that arrived first is not overwritten.
			if (result != null && "1".equals(result.getStatus()) && result.getData() != null && approvers.isEmpty()) {
				approvers.addAll(result.getData().getApprovers());
				refreshUsers();
			}
		}
	}

	// ---- submit ----

	/**
	 * Uploads the local attachments, then submits the application; on success the screen answers
	 * 53 and closes.
	 */
	public void submitApplication(String type, ApplicationContent.ItemData item, ArrayList<ApplicationContent.ItemsData> items,
			ArrayList<String> approverIds, ArrayList<String> ccIds, String desc, String reason, ArrayList<FileItemContent> files) {
		// Each call starts its own task on the shared executor.
		new SubmitTask(type, item, items, approverIds, ccIds, desc, reason, files).executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	private class SubmitTask extends AsyncTask<Void, Void, ApplicationContent> {
		private final String type;
		private final ApplicationContent.ItemData item;
		private final ArrayList<ApplicationContent.ItemsData> items;
		private final ArrayList<String> approverIds;
		private final ArrayList<String> ccIds;
		private final String desc;
		private final String reason;
		private final ArrayList<FileItemContent> files;

		SubmitTask(String type, ApplicationContent.ItemData item, ArrayList<ApplicationContent.ItemsData> items,
				ArrayList<String> approverIds, ArrayList<String> ccIds, String desc, String reason, ArrayList<FileItemContent> files) {
			this.type = type;
			this.item = item;
			this.items = items;
			this.approverIds = approverIds;
			this.ccIds = ccIds;
			this.desc = desc;
			this.reason = reason;
			// A null file list becomes an empty one, so the upload loop runs zero times and the
			// files JSON is an empty array.
			this.files = files == null ? new ArrayList<FileItemContent>() : files;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(CreateApplicationActivity.this, "提交中...");
			progressDialog.show();
		}

		@Override
		protected ApplicationContent doInBackground(Void... params) {
			for (FileItemContent file : files) {
				// A file with no url but with a local path is uploaded, and the returned url is
				// written back into the same object, so the files JSON sent below carries it.
				if (file.getFile_url().equals("") && !file.getFile_path().equals("")) {
					UploadFileResultContent uploaded = ApiClient.uploadFile(file.getShowType(), file.getFile_path(), null);
					if (uploaded == null || !"1".equals(uploaded.getStatus()) || uploaded.getData() == null) {
						// Returns null without submitting; files uploaded earlier in the loop keep
						// their new urls.
						return null;
					}
					file.setFile_url(uploaded.getData().getUrl());
				}
			}
			// Missing flow id, item or items are sent as "".
			return ApiClient.submitApplication(currentUser.getId(), currentUser.getToken(),
					wrapper == null ? "" : wrapper.getFlow_id(), type, item == null ? "" : JSON.toJSONString(item),
					items == null ? "" : JSON.toJSONString(items), JSON.toJSONString(approverIds), JSON.toJSONString(ccIds),
					desc, reason, JSON.toJSONString(files), customItemsJson, templateId, templateName);
		}

		@Override
		protected void onPostExecute(ApplicationContent result) {
			// The dialog is dismissed before the check, whatever the outcome.
			progressDialog.dismiss();
			if (UiUtils.checkResult(result, CreateApplicationActivity.this, true)) {
				// Only an accepted result sets 53 and closes; otherwise the form stays open with
				// its values.
				setResult(53);
				finish();
			}
		}
	}
}
