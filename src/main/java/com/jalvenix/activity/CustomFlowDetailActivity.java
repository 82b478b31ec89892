/*
 * Loads one custom flow record by id with a BaseRequestTask and displays it in a fragment chosen
 * by the record: ReadConfirmCustomFlowFragment when need2sign is "true", otherwise
 * CustomFlowDetailFragment. show builds the fragment once, later only refreshes its data, and
 * recomputes the delete button's visibility each time. Results with code 63 redisplay the returned
 * record and pass on to the caller with the same code, while a confirmed delete finishes with 62
 * and the id. voicePlayer reports to this activity, which switches voice attachment views between
 * idle, loading and playing.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.AppraiseTouchFragment;
import com.jalvenix.activity.fragment.CustomFlowDetailFragment;
import com.jalvenix.activity.fragment.ReadConfirmCustomFlowFragment;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.VoicePlayHelper;
import com.jalvenix.base.VoicePlayHelper.VoiceViewHolder;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

/**
 * A custom flow record (extras INTENT_EXCEL_APP_ID, INTENT_EXCEL_ID): loads it and shows it in a
 * CustomFlowDetailFragment, whose step buttons open the step's edit screen, or, for an incoming
 * document the user must still confirm, in a ReadConfirmCustomFlowFragment. A record changed there
 * (result 63) is shown again and handed back to the list with 63. Its creator or a data manager of
 * the app may delete the record: the screen then answers 62 with INTENT_EXCEL_ID.
 */
public class CustomFlowDetailActivity extends GroupsBaseActivity implements VoicePlayHelper.Listener {

	/**
	 * Created with this activity as its listener, so download and play events arrive at the
	 * Listener methods below; it is stopped in onDestroy.
	 */
	public VoicePlayHelper voicePlayer = new VoicePlayHelper(this);

	/**
	 * Null until the first successful load; after that show reuses it, so the fragment type is
	 * fixed by the first record shown.
	 */
	private AppraiseTouchFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_detail);
		final String id = getIntent().getStringExtra("INTENT_EXCEL_ID");
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.getExcelDetail(id);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (UiUtils.checkResult(result, CustomFlowDetailActivity.this, false)) {
					show(((ExcelDetailContent) result).getData());
				}
			}
		});
		task.execute();
	}

	private void show(ExcelAppModuleContent content) {
		if (fragment == null) {
			// "true".equals tolerates a null need2sign, which selects the detail fragment.
			fragment = "true".equals(content.getNeed2sign()) ? new ReadConfirmCustomFlowFragment() : new CustomFlowDetailFragment();
			fragment.init(this, content, 0);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
		}
		// Called on every show, including the first, so a record returned with 63 replaces what
		// the existing fragment displays.
		fragment.setData(content);
		final String appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem config = com.jalvenix.base.AppConfigs.getConfigItem(appId);
		// For example, a record whose user_id equals the current user's id is deletable even with
		// no config; a record by someone else is deletable only when the app's config exists and
		// names the user as a data manager.
		boolean mayDelete = content.getUser_id().equals(currentUser.getId()) || (config != null && config.isDataManager(currentUser.getId()));
		View delete = findViewById(R.id.excel_delete_btn);
		delete.setVisibility(mayDelete ? View.VISIBLE : View.GONE);
		// Setting the listener again on each show replaces the earlier one; confirmDelete reads
		// the id from the intent, so every call targets the same record.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
	}

	/** Asks, then deletes the record and answers 62 with its id. */
	private void confirmDelete() {
		final String id = getIntent().getStringExtra("INTENT_EXCEL_ID");
		com.jalvenix.base.DialogUtils2.createTitledBuilder(this, "确定删除此条数据?")
				.setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						BaseRequestTask task = new BaseRequestTask() {
							@Override
							protected BaseContent request() {
								return ApiClient.deleteExcel(id);
							}
						};
						task.setListener(new RequestListener() {
							@Override
							public void onStart() {
								showProgressDialog();
							}

							@Override
							public void onResult(BaseContent result) {
								dismissProgressDialog();
								if (UiUtils.checkResult(result, CustomFlowDetailActivity.this, false)) {
									// 62 tells the caller which record to drop; the id comes from
									// the launching intent, the same one used to load the record.
									setResult(62, new Intent().putExtra("INTENT_EXCEL_ID", id));
									finish();
								}
							}
						});
						task.execute();
					}
				}).setNegativeButton("取消", null).show();
	}

	public void openFile(String url, String title, String fileId) {
		FileOpener.getInstance().open(url, title);
	}

	public void openRemoteFile(String url, String title, String fileId) {
		openFile(url, title, fileId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with no data or with any other code are ignored here, so they neither redisplay
		// the record nor change this screen's result.
		if (resultCode == 63 && data != null) {
			show((ExcelAppModuleContent) data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT"));
			setResult(63, data);
		}
	}

	@Override
	protected void onDestroy() {
		voicePlayer.stop();
		super.onDestroy();
	}

	@Override
	public void onDownloadStart(Object tag) {
		showVoice(tag, 1);
	}

	@Override
	public void onDownloadFailed(Object tag) {
		showVoice(tag, 0);
	}

	@Override
	public void onPlayStart(Object tag) {
		showVoice(tag, 2);
	}

	@Override
	public void onPlayProgress(Object tag, int progress) {
	}

	@Override
	public void onPlayStop(Object tag) {
		showVoice(tag, 0);
	}

	/** state 1: loading, 2: playing, 0: idle. */
	private void showVoice(Object tag, int state) {
		// Both holder types follow the same state rules. For state 2 the loading view is hidden,
		// the playing icon shown and the normal icon hidden, while 0 shows only the normal icon.
		// Null views are skipped, and any other tag is ignored.
		if (tag instanceof AttachmentManager.VoiceViewHolder) {
			AttachmentManager.VoiceViewHolder holder = (AttachmentManager.VoiceViewHolder) tag;
			holder.state = state;
			if (holder.loadingView != null) holder.loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
			if (holder.playingIcon != null) holder.playingIcon.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
			if (holder.icon != null) holder.icon.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
			return;
		}
		if (!(tag instanceof VoiceViewHolder)) {
			return;
		}
		VoiceViewHolder vh = (VoiceViewHolder) tag;
		vh.state = state;
		if (vh.loadingBar != null) vh.loadingBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		if (vh.playingIconView != null) vh.playingIconView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		if (vh.iconView != null) vh.iconView.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
	}
}
