/*
 * Gathers the chat ids from the list extra, or else from the single group-id extra, and closes at
 * once if there are none. One GroupChatFragment is made per chat, or reused when the fragment
 * manager restored it, and each is set up with its chat id and index. Only a fresh start page
 * receives the file to forward, the text and the message id. A ViewPager shows these pages,
 * starting at the clamped index. Changing page reloads that page, marks its chat read and updates
 * the title. The getters the pages call all work from the page shown now. Camera, album and file
 * results are passed to that page, and files sent in chat are downloaded once and opened in a
 * viewer.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.GroupChatFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.EmojiManager;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;

import java.io.File;
import java.util.ArrayList;

/**
 * The chat screen: one GroupChatFragment page per chat (a group id, or "p2p_" + a user id); the
 * user swipes between the chats opened with it. Extras: INTENT_CHAT_IDS_KEY (the chats) or
 * INTENT_GROUP_ID_KEY (one chat), INTENT_CHAT_INDEX_KEY (the page shown first), and for that page
 * a file to forward (INTENT_GROUP_FILE_KEY), text to send (INTENT_CHAT_CONTENT_KEY) and the message
 * to show (INTENT_CHAT_MID_KEY).
 */
public class ChatActivity extends GroupsBaseActivity {

	/** The action of a new-message notification that opens a chat. */
	public static final String ACTION_NOTIFY_CHAT = "action.notify.chat";

	public static final String INTENT_CHAT_IDS_KEY = "INTENT_CHAT_IDS_KEY";
	public static final String INTENT_CHAT_INDEX_KEY = "INTENT_CHAT_INDEX_KEY";
	public static final String INTENT_GROUP_FILE_KEY = "INTENT_GROUP_FILE_KEY";
	public static final String INTENT_CHAT_CONTENT_KEY = "INTENT_CHAT_CONTENT_KEY";
	public static final String INTENT_CHAT_MID_KEY = "INTENT_CHAT_MID_KEY";

	/** Results that the pages read (GroupChatFragment.onActivityResult). */
	public static final int REQUEST_CAMERA = 14;
	public static final int REQUEST_ALBUM = 16;
	public static final int REQUEST_FILE = 31;

	/** The emoji the face panel's pages draw. */
	public EmojiManager emojiManager = EmojiManager.getInstance();

	private final ArrayList<String> chatIds = new ArrayList<String>();
	private final ArrayList<GroupChatFragment> pages = new ArrayList<GroupChatFragment>();
	private ViewPager pager;
	private TextView titleText;
	/**
	 * The file path of the pending camera photo; it is saved in the instance state so it survives
	 * recreation while the camera app is open.
	 */
	private String photoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		Intent intent = getIntent();
		if (intent.getStringArrayListExtra(INTENT_CHAT_IDS_KEY) != null) {
			chatIds.addAll(intent.getStringArrayListExtra(INTENT_CHAT_IDS_KEY));
		} else if (intent.getStringExtra("INTENT_GROUP_ID_KEY") != null) {
			chatIds.add(intent.getStringExtra("INTENT_GROUP_ID_KEY"));
		}
		if (chatIds.isEmpty()) {
			finish();
			return;
		}
		// The start index is clamped into range: with 3 chats, 5 gives 2 and -1 gives 0.
		int index = Math.max(0, Math.min(chatIds.size() - 1, intent.getIntExtra(INTENT_CHAT_INDEX_KEY, 0)));
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path", "");
		}

		titleText = (TextView) findViewById(R.id.groups_titlebar_title_text);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the visible chat read before closing.
				DataService.getInstance().resetUnread(getChatId());
				finish();
			}
		});

		View anchor = findViewById(R.id.chat_pager);
		for (int i = 0; i < chatIds.size(); i++) {
			// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
			// after recreation the manager already holds them, so they are reused instead of being
			// added twice.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.chat_pager + ":" + i);
			GroupChatFragment page = restored instanceof GroupChatFragment ? (GroupChatFragment) restored : new GroupChatFragment();
			// The one-off file, text and message id go only to the start page and only when it is
			// new, so a recreated screen does not act on them again.
			boolean first = i == index && !(restored instanceof GroupChatFragment);
			page.setup(this, chatIds.get(i), anchor, i,
					first ? (GroupFileListContent.GroupFileContent) intent.getSerializableExtra(INTENT_GROUP_FILE_KEY) : null,
					first ? intent.getStringExtra(INTENT_CHAT_CONTENT_KEY) : "",
					first ? intent.getStringExtra(INTENT_CHAT_MID_KEY) : "");
			pages.add(page);
			DataService.getInstance().openHistoryChat(chatIds.get(i));
		}
		pager = (ViewPager) findViewById(R.id.chat_pager);
		pager.setAdapter(new ChatPagerAdapter(getSupportFragmentManager()));
		// The listener is attached after this call, so the first page does not pass through
		// onPageSelected; showTitle below covers it.
		pager.setCurrentItem(index, false);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pages.get(position).reloadAll();
				onChatPageShown();
			}
		});
		showTitle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	private class ChatPagerAdapter extends FragmentPagerAdapter {
		ChatPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}

		@Override
		public int getCount() {
			return pages.size();
		}
	}

	// ---- what the pages ask ----

	public int getCurrentPage() {
		// Before the pager exists, the first page counts as current.
		return pager == null ? 0 : pager.getCurrentItem();
	}

	/** The chat of the page shown now. */
	public String getChatId() {
		return chatIds.get(getCurrentPage());
	}

	public boolean isGroupChat() {
		// One-to-one chats have ids starting with "p2p_"; any other id is a group.
		return !getChatId().startsWith("p2p_");
	}

	/** The other user of a one-to-one chat. */
	public String getTargetUserId() {
		// "p2p_123" gives "123".
		return getChatId().replaceFirst("p2p_", "");
	}

	/** The name of the group whose tasks the task notices open ("" between two users). */
	public String getTaskGroup() {
		GroupInfoContent.GroupInfo group = isGroupChat() ? DataService.getInstance().getGroupInfo(getChatId()) : null;
		return group == null ? "" : group.getGroup_name();
	}

	/** Where the last camera photo was written. */
	public String getPhotoPath() {
		return photoPath;
	}

	/** The page was shown: its chat is read. */
	public void onChatPageShown() {
		DataService.getInstance().resetUnread(getChatId());
		showTitle();
	}

	private void showTitle() {
		String chatId = getChatId();
		String title = "";
		if (isGroupChat()) {
			GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(chatId);
			title = group == null ? "" : group.getGroup_name();
		} else {
			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(getTargetUserId());
			if (user != null) {
				title = user.getNickname();
			} else {
				// Falls back to the chat history: the nickname of the last message from the other
				// user is used, and with no such message the title stays empty.
				ArrayList<com.jalvenix.content.GroupChatContent> messages = DataService.getInstance().getChatList(chatId);
				for (com.jalvenix.content.GroupChatContent message : messages) {
					if (message.getFrom().equals(getTargetUserId())) {
						title = message.getNickname();
					}
				}
			}
		}
		titleText.setText(title);
	}

	/** The picture menu: camera (14), album (16) and, when files may be sent, a file (31). */
	public void showPicChooser(boolean withFile) {
		final ArrayList<String> items = new ArrayList<String>();
		items.add("拍照");
		items.add("从相册选择");
		if (withFile) {
			items.add("发送文件");
		}
		DialogUtils2.createTitledBuilder(this, "").setTitle("请选择")
				.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The label is matched rather than the index, because the file entry
						// exists only when withFile is true.
						String item = items.get(which);
						if (item.equals("拍照")) {
							openCamera();
						} else if (item.equals("从相册选择")) {
							ActivityNavigator.openPhotoPicker(ChatActivity.this, REQUEST_ALBUM);
						} else {
							ActivityNavigator.openFileChooser(ChatActivity.this, REQUEST_FILE);
						}
					}
				}).create().show();
	}

	private void openCamera() {
		UiUtils.ensureDirectory(AppConstants.IMAGE_DIR);
		// A timestamped name keeps each photo separate, and the path is kept so the page can read
		// the picture once REQUEST_CAMERA returns.
		photoPath = AppConstants.IMAGE_DIR + "camera_" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_ALBUM || requestCode == REQUEST_FILE) {
			// These results go to the page shown now.
			pages.get(getCurrentPage()).onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Opens a file sent into the chat: downloaded into the file folder, then shown by an app that can. */
	public void openFile(final String url, final String title, String fileId) {
		UiUtils.ensureDirectory(AppConstants.FILE_DIR);
		// The name is the file id plus "_" when an id is given, then the title with \ / : * ? " <
		// > | replaced by "_": id 9 and title "a/b.pdf" give "9_a_b.pdf". A null title becomes
		// "file".
		String name = (fileId == null || fileId.equals("") ? "" : fileId + "_") + (title == null ? "file" : title.replaceAll("[\\\\/:*?\"<>|]", "_"));
		final File file = new File(AppConstants.FILE_DIR + name);
		// A non-empty file already on disk is opened without downloading it again.
		if (file.exists() && file.length() > 0) {
			viewFile(file);
			return;
		}
		showProgressWithMessage("下载中...");
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// The download runs on the request executor; the outcome returns to the UI thread
				// for the dialog and the viewer.
				final boolean saved = ApiClient.download(url, file);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						if (saved) {
							viewFile(file);
						} else {
							// A failed download's file is deleted, so the on-disk check above does
							// not open it later.
							file.delete();
							UiUtils.showToast("下载失败", 10);
						}
					}
				});
			}
		});
	}

	private void viewFile(File file) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			UiUtils.showToast("没有可以打开此文件的应用", 10);
		}
	}

	// ---- messages ----

	/** A message for one of the pages: that page shows it; a shown page's chat stays read. */
	@Override
	public boolean onChatMessage(Object message) {
		// Each page that is added receives the message; pages not yet added are skipped.
		for (GroupChatFragment page : pages) {
			if (page.isAdded()) {
				page.onChatMessageReceived(message);
			}
		}
		// If the message belongs to the chat shown now, that chat is marked read again at once.
		if (message instanceof com.jalvenix.content.GroupChatContent
				&& getChatId().equals(DataService.getInstance().getChatId((com.jalvenix.content.GroupChatContent) message))) {
			DataService.getInstance().resetUnread(getChatId());
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current page gets the key first; if it consumes the key, the activity does nothing
		// more.
		if (pages.get(getCurrentPage()).onBackKeyDown(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving by the back key also marks the visible chat read.
			DataService.getInstance().resetUnread(getChatId());
		}
		return super.onKeyDown(keyCode, event);
	}
}
