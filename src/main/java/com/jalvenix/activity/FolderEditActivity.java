/*
 * Builds its form in code: a title, a one-line name field prefilled from the passed folder, and a
 * save button. save trims the name and sends it to the server in a background task along with the
 * folder's id, or "" when no folder was passed. It then reads the answer to either finish with
 * RESULT_OK or stay open with a toast.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

/**
 * Makes a folder, or renames the folder in EDIT_FOLDER_KEY. Answers RESULT_OK once the server
 * saved it; an empty name is refused.
 */
public class FolderEditActivity extends GroupsBaseActivity {

	private VisitFileGroupContent folder;
	private EditText nameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when no folder was passed; that one choice picks the title, the prefilled name and
		// the id sent on save.
		folder = getIntent().getParcelableExtra(AppConstants.EDIT_FOLDER_KEY);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int padding = UiUtils.dpToPx(this, 12);
		root.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(this);
		title.setText(folder == null ? "新建文件夹" : "编辑文件夹");
		title.setTextSize(18);
		root.addView(title);
		nameEdit = new EditText(this);
		nameEdit.setSingleLine(true);
		nameEdit.setHint("文件夹名称");
		if (folder != null) {
			nameEdit.setText(folder.getFolder_name());
		}
		root.addView(nameEdit);
		Button saveButton = new Button(this);
		saveButton.setText("保存");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		root.addView(saveButton);
		setContentView(root);
	}

	private void save() {
		// Trimmed, so a name of only spaces counts as empty and is refused: "  " becomes "".
		final String name = nameEdit.getText().toString().trim();
		if (name.equals("")) {
			UiUtils.showToast("请输入文件夹名称", 10);
			return;
		}
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				UserProfile user = UserSession.getCurrentUser();
				// The empty id asks the server for a new folder; name is final so the anonymous
				// task can capture it.
				return ApiClient.saveFolder(user.getId(), user.getToken(), folder == null ? "" : folder.getId(), name);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onResult(BaseContent result) {
				hideLoading();
				// A null result fails this check too; the null guard below sends it to the generic
				// failure toast, while the no-auth error code gets its own message.
				if (UiUtils.checkResponse(result, FolderEditActivity.this, false)) {
					UiUtils.showToast("保存成功", 10);
					setResult(RESULT_OK);
					finish();
				} else if (result != null && AppConstants.NO_AUTH_MSG.equals(result.getErrorcode())) {
					UiUtils.showToast("只能由创建者修改", 10);
				} else {
					UiUtils.showToast("保存失败", 10);
				}
			}
		});
		task.execute();
	}
}
