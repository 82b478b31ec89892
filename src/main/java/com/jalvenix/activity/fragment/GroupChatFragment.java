/*
 * Runs one chat page, either a group chat or a one-to-one chat, inside a pager owned by
 * ChatActivity. It lists the messages DataService holds for mGroupId, drives the text, voice,
 * picture and face inputs, and shows a footer saying who has read the chat. setup must be called
 * before the view is created, because onCreateView and the later callbacks read the activity, id
 * and anchor it stores. When the page is current, onResume reloads the list and starts two Handler
 * loops: one fetches read users through ReadStateTask, the other checks DataService.socketState
 * once a second to cover or uncover the input bar; onPause stops both. Voice and picture messages
 * are added to DataService with mid "-1" before they are sent, and several ChatSendCallback
 * methods registered with ActivityHelper rebind just the affected row through the holder
 * ChatListAdapter has mapped to that message object.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ChatSendCallback;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.EmojiManager;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TouchActionListener;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UploadTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ChatCheckContent;
import com.jalvenix.content.ChatEmojiContent;
import com.jalvenix.content.ChatListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ReadedUserListContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ChatInputPanel;
import com.jalvenix.custom.ChatOperateDialog;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.LoadMoreController;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GroupChatFragment extends Fragment implements ChatSendCallback
{

	/**
	 * Titles of the two face tabs. They also serve as the tab ids, and the tab listener turns an
	 * id back into a pager index with mTabs.indexOf, so the two titles must stay distinct.
	 */
	private static final String		tabEmojiName			= "Tmoji";
	private static final String		tabSecondName			= "小蓝领";

	/**
	 * Negative state codes. The first two are matched against the code KeyboardLayout reports to
	 * its listener. sendStopped is written into a message's sendPercent by onPause and
	 * onSendCancelled; the other negative sendPercent values used here are -2, set by
	 * onSendPending and shown as a spinner, and -3, set by onVoicePlay.
	 */
	private static final int	keyboardHidden		= -2;
	private static final int	keyboardShown		= -3;
	private static final int	sendStopped			= -4;

	/**
	 * Row layouts returned by ChatListAdapter.getItemViewType. Android requires a returned type to
	 * lie in 0 to getViewTypeCount() - 1, and getViewTypeCount returns 13, so a returned type must
	 * stay at or below 12 unless the count grows with it.
	 */
	private static final int	viewTypeMeText		= 0;
	private static final int	viewTypeOtherText	= 1;

	private static final int	viewTypeMeVoice			= 2;
	private static final int	viewTypeOtherVoice		= 3;

	private static final int	viewTypeMeImage		= 4;
	private static final int	viewTypeOtherImage	= 5;

	private static final int	viewTypeSystem		= 6;
	private static final int	viewTypeTask		= 7;
	private static final int	viewTypeReserved8	= 8;
	private static final int	viewTypeOtherFile	= 9;
	private static final int	viewTypeMeFile		= 10;

	private static final int viewTypeBlank	 = 11;
	private static final int viewTypePayment = 12;

	private static final int viewTypeReserved13	 = 13;

	/**
	 * Padding of 10dp converted to pixels once, when the class loads. It is placed around image
	 * and text bubbles; voice bubbles get zero padding instead.
	 */
	private static final int				bubblePadding				= UiUtils.dip2px(10.0F);

	/**
	 * Drawables offered on the second face tab. onCreateView wraps each id in a ChatEmojiContent
	 * for mEmojis2, and picking one sends it at once as a picture message whose URL comes from
	 * AppConstants.getFaceUrl(id).
	 */
	private static final Integer[]		faceResIds					=
	{
		R.drawable.face_reliable, R.drawable.face_ok
		, R.drawable.face_thumb_up, R.drawable.face_pity
		, R.drawable.face_hehe, R.drawable.face_fighting
		, R.drawable.face_what, R.drawable.face_interesting
		, R.drawable.face_money_money, R.drawable.face_forget_it
		, R.drawable.face_have_meeting, R.drawable.face_important
		, R.drawable.face_angry, R.drawable.face_dizzy
		, R.drawable.face_noword, R.drawable.face_exhausted
		, R.drawable.face_sleepy, R.drawable.face_let_me
	};

	private ListView				mChatList			= null;
	private ChatListAdapter			mChatAdapter;
	/**
	 * Message list read directly by ChatListAdapter. reloadChatList replaces the reference with
	 * whatever DataService.getChatList returns, so it may be null before the first load, in which
	 * case getCount reports zero rows.
	 */
	private ArrayList<GroupChatContent>	mChatContents;
	private ActivityHelper				mChatHelper;

	private KeyboardLayout			mKeyboardRoot;
	private RelativeLayout			mBottomRoot;
	private RelativeLayout			mFaceRoot;

	private LinearLayout			mVoiceRoot;
	private LinearLayout			mTextRoot;

	private RelativeLayout			mTextModeButton;
	private RelativeLayout			mVoiceModeButton;
	private RelativeLayout			mVoiceButton;
	private TextView				mVoiceState;
	private LinearLayout			mShowFaceButton;
	private EditText				mEdittext;
	private RelativeLayout			mSendButton;
	private RelativeLayout			mPicButton;

	private ImageView	mDeleteButton;

	private RelativeLayout			mBottomCover;

	private ViewPager				mFacePager;
	private TabPagerAdapter         mFacePagerAdapter;

	/**
	 * Controls the list's load-more row. Its listener starts a LoadChatListTask, and refreshChat
	 * and LoadChatListTask switch it between showLoadMore and showNoMore.
	 */
	public LoadMoreController		mLoadMoreController;

	private ImageView[]				mDotImages;

	private ImagePreviewHelper mImagePreviewHelper;

	private ArrayList<Object>			mFacePageFragments	= new ArrayList<Object>();

	/**
	 * True until the first refreshChat has run. While it is true, reloadChatList turns leftover
	 * "-1" mids into "-2", looks for mTargetMid and forces a scroll to the bottom, and refreshChat
	 * fetches remote history instead of showing the no-more state.
	 */
	boolean							mFirstLoad			= true;

	private ChatActivity			mParentActivity		= null;
	private LayoutInflater			mInflater			= null;

	/**
	 * Listener handed to each ImageLoader call in this class, for avatars and chat images alike;
	 * onDestroyView calls finalize on it when the view goes away.
	 */
	private BitmapLoader			mHeadLoadListener	= new BitmapLoader();

	private UserProfile				mUser				= null;
	/**
	 * Size bounds in pixels for image bubbles. initViews sets the maximum width from 120 through
	 * UiUtils.getPixelSize and the maximum height to four thirds of it; the minimums are 50dp
	 * each.
	 */
	private int						mMaxWidth			= 0;
	private int						mMaxHeight			= 0;
	private int						mMinWidth			= UiUtils.dip2px(50.0F);
	private int						mMinHeight			= UiUtils.dip2px(50.0F);

	/**
	 * Set while the finger on the voice button is more than 200 pixels above it; on release it
	 * chooses cancelRecord over finishRecord.
	 */
	private boolean					mIsCancelVoice		= false;
	/**
	 * Chat id given to setup; a "p2p_" prefix marks a one-to-one chat. It keys DataService's
	 * lists, the history throttle map and the remote calls.
	 */
	private String					mGroupId			= "";
	private boolean					mIsGroupChat		= true;

	/**
	 * Message id to jump to on the first load; reloadChatList stores its list index in
	 * mScrollPosition, where -1 means not found.
	 */
	private String					mTargetMid			= "";
	private int						mScrollPosition		= -1;

	/**
	 * Contents of the first face tab, null until EmojiLoadTask delivers them; initFacePager builds
	 * the pager only once this is non-null. mEmojis2 holds the second tab, filled from faceResIds.
	 */
	private List<ChatEmojiContent> 	mEmojis = null;
	private List<ChatEmojiContent> 	mEmojis2 = new ArrayList<ChatEmojiContent>();

	/**
	 * mIndex is this page's position in the activity's pager; onResume compares it with
	 * getCurrentPage to decide between a full and a light reload. mAnchor is passed on to
	 * ActivityHelper.init.
	 */
	private View mAnchor;
	private int mIndex = 0;

	/**
	 * Stores what the page needs and must run before onCreateView. groupFile and chatContent are
	 * content waiting to be sent; sendPendingContent sends the file if there is one, otherwise the
	 * text, two seconds after the next refreshChat. mid is the message to scroll to on the first
	 * load.
	 */
	public void setup(ChatActivity activity, String groupId, View anchor, int index,
			GroupFileListContent.GroupFileContent groupFile, String chatContent, String mid)
	{
		mParentActivity = activity;
		mIndex = index;
		mGroupId = groupId;
		mGroupFile = groupFile;
		mChatContent = chatContent;
		mAnchor = anchor;
		mTargetMid = mid;
		// Only the prefix decides mIsGroupChat, which steers the remote history check and the
		// read-text wording; most other branches ask mParentActivity.isGroupChat() instead, so the
		// two must agree for a given id.
		if(mGroupId.startsWith("p2p_"))
		{
			mIsGroupChat = false;
		}
	}

	/**
	 * mUser is refreshed on each resume because sends, read reports and row binding read it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		mChatHelper.onResume();
		mUser = UserSession.getUserProfile();
		// Only the page currently shown in the activity's pager does the full reload, which
		// scrolls to the bottom, reports read state and starts both polling loops; a page resumed
		// off-screen refreshes its list without forcing a scroll.
		if (mParentActivity.getCurrentPage() == mIndex)
		{
			mParentActivity.onChatPageShown();
			reloadAll();
		}
		else
		{
			reloadChatList(false);
		}
	}

	/**
	 * Removes a queued poll and cancels the running ReadStateTask. Clearing mGetStateTask lets the
	 * next scheduleReadState start a fresh task, since mGetStateHandler creates one only while the
	 * field is null.
	 */
	public void stopGetReadState()
	{
		System.out.println("stopGetReadState");
		mGetStateHandler.removeMessages(0);

		if(mGetStateTask!=null){
			mGetStateTask.cancel(true);
			mGetStateTask= null;
		}
	}

	/**
	 * Tells DataService the current user has read this chat: group chats pass mGroupId with true,
	 * one-to-one chats pass the target user id with false. Nothing is sent while no profile is
	 * loaded.
	 */
	private void sendReadState()
	{
		if (mUser != null)
		{
			if (mParentActivity.isGroupChat())
			{
				DataService.getInstance().sendReadState( mGroupId,
						mUser.getId(),mUser.getNickname(), true);
			}
			else
			{
				DataService.getInstance().sendReadState( mParentActivity.getTargetUserId(),
						mUser.getId(),mUser.getNickname(), false);
			}
		}
	}

	/**
	 * Stops what should not run off-screen: the face panel, read polling and the connection check,
	 * after resetting message state below.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		mChatHelper.onPause();
		mInputPanel.hideFacePanel();
		stopGetReadState();

		// Clears playing flags so no voice row shows as playing on return, and turns a pending
		// send (-2, from onSendPending) into sendStopped so its row no longer shows a spinner.
		if (mChatContents != null)
		for (GroupChatContent content : mChatContents)
		{
			if (content != null)
			{
				content.setPlaying(false);
				if (content.getSendPercent() == -2)
				{
					content.setSendPercent(sendStopped);
				}
			}
		}

		stopNetCheck();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Rebuilds the view on each call, but the adapter and ActivityHelper survive across view
	 * recreation, so ActivityHelper.init with the saved state and anchor runs only the first time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mInflater = inflater;

		// Each call refills mEmojis2 with one entry per faceResIds element, in array order. This
		// list feeds the second face tab.
		mEmojis2.clear();
		for(Integer id : faceResIds)
		{
			ChatEmojiContent content = new ChatEmojiContent();
			content.setId(id);
			mEmojis2.add(content);
		}

		if (mChatAdapter == null)
		{
			mChatAdapter = new ChatListAdapter();
		}

		if (mChatHelper == null)
		{
			mChatHelper = new ActivityHelper(mParentActivity);
			mChatHelper.setCallback(this);
			mChatHelper.init(savedInstanceState, mAnchor);
		}

		View view = mInflater.inflate(R.layout.page_groups_chat_chat, container,false);

		initViews(view);
		mImagePreviewHelper = new ImagePreviewHelper(mParentActivity);

		return view;
	}

	/**
	 * Handles a pushed message for any chat; only one whose rid or p2pChatID equals mGroupId
	 * affects this page.
	 */
	public void onChatMessageReceived(Object message)
	{
		if (message instanceof GroupChatContent)
		{
			GroupChatContent content = (GroupChatContent) message;
			if (content == null)
			{
				return;
			}

			// The read footer collapses to zero height for the new message. While the app is in
			// the foreground the page then reports read, moves the next read poll five seconds
			// out, and reloads without forcing a scroll, so a reader who scrolled far up stays
			// where they are.
			if (mGroupId.equals(content.getRid()) || mGroupId.equals(content.getP2pChatID()))
			{
				updateReadStateView(false);
				if (!UiUtils.isBackground(IKanApplication.appContext))
				{
					sendReadState();

					scheduleReadState(false);
					reloadChatList(false);
				}
			}
		}
	}

	/**
	 * Only state 1 reloads the list; other sync states are ignored.
	 */
	public void onSyncStateChanged(int state)
	{
		if (state == 1)
		{
			reloadChatList(false);
		}
	}

	/**
	 * Rebinds one row in place without a full list refresh. findKey returns the holder the adapter
	 * last mapped to this exact object, or null when no row shows it, in which case the row picks
	 * up the change on its next getView. Only text, pic and voice types are handled; pictures are
	 * rebound with no outer item, so a preview click then starts from the message itself.
	 */
	public void refreshMessageItem(GroupChatContent content)
	{
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) content);
		if (holder != null)
		{
			if (content.getParams().getMsg_type().equals("text"))
			{
				mChatAdapter.bindTextContent(holder, content);
			}
			else if (content.getParams().getMsg_type().equals("pic"))
			{
				mChatAdapter.bindMeImage(holder, content, null);
			}
			else if (content.getParams().getMsg_type().equals("voice"))
			{
				mChatAdapter.bindCommonInfo(holder, content);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		mHeadLoadListener.finalize();
	}

	/**
	 * Takes a fresh list reference from DataService and redraws. When mScrollPosition is set, the
	 * selection of that row runs after scrollToBottom, so the target wins: with the target at
	 * index 7 of 40 on the first load, the list goes to the bottom and then selects row 7.
	 */
	private void reloadChatList(boolean scrollToBottom)
	{
		mChatContents = DataService.getInstance().getChatList( mGroupId);

		// First load only. The loop walks the list from index 0 and stops before the last element.
		if (mFirstLoad && mChatContents != null)
		{
			for (int i = 0; i < mChatContents.size() - 1; i++)
			{
				GroupChatContent content =  mChatContents.get(i);
				// a message still marked as sending ("-1") is shown as failed ("-2")
				if (content.getMid().equals("-1"))
				{
					content.setMid("-2");
				}

				if (mTargetMid != null && !mTargetMid.equals(""))
				{
					if( content.getMid().equals(mTargetMid))
					{
						mScrollPosition = i;
					}
				}
			}

			scrollToBottom = true;
		}
		if (mChatAdapter != null)
		{
			mChatAdapter.notifyDataSetChanged();
		}

		scrollToBottom(scrollToBottom);

		if(mScrollPosition != -1)
		{
			mChatList.setSelection(mScrollPosition);
		}
	}

	/**
	 * Content passed through setup, sent once by sendPendingContent; both are cleared after use so
	 * a later refresh does not send them again.
	 */
	private GroupFileListContent.GroupFileContent mGroupFile = null;
	private String mChatContent = "";

	/**
	 * reloadChatList runs first, while mFirstLoad still holds its old value, and the flag is
	 * cleared only afterwards, so the first-load handling in both methods happens once.
	 */
	private void refreshChat(boolean scrollToBottom)
	{
		reloadChatList(scrollToBottom);
		if (mFirstLoad)
		{
			mLoadMoreController.showLoadMore(false);
			fetchRemoteHistory();
		}
		else
		{
			mLoadMoreController.showNoMore();
		}

		mFirstLoad = false;

		// Pending content from setup is sent two seconds later; the Runnable is posted on the list
		// view, so it runs on the UI thread.
		mChatList.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				sendPendingContent();
			}
		}, 2000L);
	}

	/**
	 * Asks the server for messages missing from the local list, at most once per five minutes per
	 * chat id. AppConstants.LONG_VALUE_MAP holds the time ChatCheckTask last started for an id:
	 * after a start at time t, a call at t plus 4 minutes does nothing and one at t plus 6 minutes
	 * starts a task. While mChatCheckTask is non-null no second task is created.
	 */
	public void fetchRemoteHistory()
	{
		if (AppConstants.LONG_VALUE_MAP.get(mGroupId) == null
				|| System.currentTimeMillis()
						- AppConstants.LONG_VALUE_MAP.get(mGroupId) > 1000L * 60L * 5L)
		{
			if (mChatCheckTask == null)
			{
				String chatType =
						mIsGroupChat ? "group" : "p2p";
				// Strips the first "p2p_" so the server receives the bare id: "p2p_abc" becomes
				// "abc", and a group id without the prefix passes unchanged.
				String targetId =
						mGroupId.replaceFirst("p2p_", "");
				mChatCheckTask = new ChatCheckTask(chatType, targetId);
				mChatCheckTask.execute();
			}
		}
	}

	/**
	 * Sends content handed in through setup. A file of type "pic" is sent as a picture message
	 * from its existing URL and id, with no new upload; other files go through DataService as
	 * group or one-to-one files.
	 */
	private void sendPendingContent()
	{
		if (mGroupFile != null)
		{
			if (mParentActivity.isGroupChat())
			{
				if (mGroupFile.getType().equals("pic"))
				{
					sendPictureMessage(mGroupFile.getFile_url(), mGroupFile.getId(),
							mGroupFile.getWidth(), mGroupFile.getHeight());
				}
				else
				{
					DataService.getInstance().sendGroupFile( mGroupId, mUser.getNickname(), mGroupFile);
				}
			}
			else
			{
				if (mGroupFile.getType().equals("pic"))
				{
					sendPictureMessage(mGroupFile.getFile_url(), mGroupFile.getId(),
							mGroupFile.getWidth(), mGroupFile.getHeight());
				}
				else
				{
					DataService.getInstance().sendP2pFile( mGroupId, mUser.getNickname(),
							mGroupFile);
				}
			}
			// Clearing the field keeps a later refreshChat from sending it twice; the text branch
			// does the same by setting mChatContent to null, which its null check handles.
			mGroupFile = null;
		}
		else if (mChatContent != null && !mChatContent.equals(""))
		{
			if (mParentActivity.isGroupChat())
			{
				DataService.getInstance().sendGroupText( mGroupId, mChatContent);
			}
			else
			{
				DataService.getInstance().sendP2pText( mGroupId, mChatContent);
			}

			mChatContent = null;
		}
	}

	/**
	 * Full refresh for the visible page: reload with a forced scroll to the bottom, an immediate
	 * read report, a read poll one second later and a connection check right away.
	 */
	public void reloadAll()
	{
		mUser = UserSession.getUserProfile();
		// 刷新界面
		refreshChat(true);
		sendReadState();

		scheduleReadState(true);
		startNetCheck(true);
	}

	private ChatInputPanel mInputPanel;
	/**
	 * Last keyboard height measured by the global layout listener, kept so the same height is not
	 * saved again on every layout pass.
	 */
	private int mKeyBoardHeight = 0;

	private ImageView mFaceSwitch;

	/**
	 * Looks up and wires the page's views. Order matters: initBottomBar assigns mEdittext and the
	 * bottom buttons, which ChatInputPanel receives below, and the panel must exist before
	 * listeners that call it can fire.
	 */
	private void initViews(View v)
	{
		// If getPixelSize returns 360 for 120, the maximum image box is 360 by 480 pixels, since
		// 360 * 4 / 3 = 480.
		mMaxWidth = UiUtils.getPixelSize((Context) mParentActivity, 120);
		mMaxHeight = mMaxWidth * 4 / 3;

		mChatList = (ListView) v.findViewById(R.id.page_groups_chat_chat_list);

		mLoadMoreController = new LoadMoreController(mParentActivity,mChatList,new LoadMoreController.LoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				LoadChatListTask loadTask = new LoadChatListTask();
				loadTask.executeOnExecutor(
						BaseRequestTask.EXECUTOR, new Void[0]);
			}
		});

		// The read footer is added before setAdapter; on Android releases before 4.4,
		// addFooterView after setAdapter throws.
		initReadStateFooter(mChatList);
		mChatList.setAdapter(mChatAdapter);
		mChatList.setOnItemClickListener(mChatAdapter);

		mKeyboardRoot = (KeyboardLayout) v
				.findViewById(R.id.page_groups_chat_root);
		// When the keyboard appears, the panel is told, the list scrolls to the bottom 150 ms
		// later and the face switch gets its emoji icon back; when it hides, the panel is told and
		// switched with switchInputMode(true).
		mKeyboardRoot.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener()
		{
			@Override
			public void onStateChanged(int stateCode)
			{
				if (stateCode == keyboardShown)
				{
					mInputPanel.setKeyboardShowing(true);
					mKeyboardRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							scrollToBottom(true);
						}
					}, 150L);

					mFaceSwitch.setImageResource(R.drawable.chat_tmoji_btn);
				}
				else if (stateCode == keyboardHidden)
				{
					mInputPanel.setKeyboardShowing(false);
					mInputPanel.switchInputMode(true);
				}
			}
		});

		mKeyboardRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						Rect  r = new Rect();
						mKeyboardRoot.getWindowVisibleDisplayFrame(r);

						final int screenHeight = UiUtils.getScreenHeight((Context) mParentActivity, 0);
						// Keyboard height is screen height minus status bar minus visible frame
						// height. Example: a 1920 px screen, a 72 px status bar and a visible
						// frame of 1000 px give 848 px, which counts as a keyboard if 200dp is 600
						// px on that screen.
						final int heightDifference
							= screenHeight - UiUtils.getStatusBarHeight(mParentActivity) - (r.bottom - r.top);

						// Differences of 200dp or less are treated as no keyboard and ignored; a
						// new height is saved in AppConfigs and passed to the panel only when it
						// differs from the last one, since this listener fires on every layout
						// pass.
						if (heightDifference > UiUtils.dip2px(200.0F)
								&& heightDifference != mKeyBoardHeight)
						{
							mKeyBoardHeight = heightDifference;
							AppConfigs.putString("KEY_BOARD_HEIGHT_KEY", "" +  mKeyBoardHeight);
							mInputPanel.setKeyboardHeight(mKeyBoardHeight);
						}
					}
				});

		mBottomRoot = (RelativeLayout) v
				.findViewById(R.id.groups_chat_bottom_root);

		mFaceRoot = (RelativeLayout) v
				.findViewById(R.id.bottom_face_root);

		initBottomBar(v);

		LinearLayout chatKeyboardBlank
			= (LinearLayout) v.findViewById(R.id.groups_chat_keyboard_blank);
		mFaceSwitch
			= (ImageView)v.findViewById(R.id.ImageView05);

		// mFaceSwitch is looked up just above and mEdittext in initBottomBar, so both are non-null
		// when the panel receives them.
		mInputPanel = new ChatInputPanel(mParentActivity,mChatList, mBottomRoot
				,mFaceRoot, chatKeyboardBlank,
				mParentActivity, mEdittext, mFaceSwitch);

		// A touch on the list hides the soft keyboard and an open face panel; returning false
		// leaves scrolling and item clicks to the list.
		mChatList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {

				UiUtils.hideSoftInput(mParentActivity, mEdittext);
				if (mInputPanel.isFaceShowing())
				{
					mInputPanel.hideFacePanel();
				}

				return false;
			}
		});

		// One-shot listener: it removes itself before calling initLayout, so initLayout runs once,
		// just before the first draw.
		mBottomRoot.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						mBottomRoot.getViewTreeObserver()
								.removeOnPreDrawListener(this);

						mInputPanel.initLayout();

						return true;
					}
				});

        mDeleteButton = (ImageView) v.findViewById(R.id.chat_delete_btn);
        // Removes one character or a whole bracketed emoji code, see deleteInputChar.
        mDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteInputChar();
			}
		});

		initTabs(v);

		// Emojis load in the background; the face pager is built only when they arrive, so
		// mFacePager stays null until then.
		loadEmojisAsync(v);
	}

	/**
	 * Loads the first tab's emojis off the UI thread; onPostExecute runs on the UI thread and
	 * builds the pager. A null result leaves the face pager unbuilt.
	 */
	private class EmojiLoadTask extends AsyncTask
	{

		private List<ChatEmojiContent> retList;
		private View anchor;

		public EmojiLoadTask(View v)
		{
			anchor = v;
		}
		@Override
		protected Object doInBackground(Object[] arg0)
		{
			retList = EmojiManager.getInstance().loadEmojis(mParentActivity);
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Cleared first so loadEmojisAsync can start a new load later, for instance when the
			// view is recreated.
			mEmojiLoadTask = null;
			if(retList !=null)
			{
				mEmojis = retList;
				initFacePager(anchor);
			}
		}
	}

	private EmojiLoadTask 		mEmojiLoadTask;

	/**
	 * Starts at most one EmojiLoadTask at a time.
	 */
	private void loadEmojisAsync(View v)
	{
		if(mEmojiLoadTask ==null)
		{
			mEmojiLoadTask = new EmojiLoadTask(v);
			mEmojiLoadTask.execute();
		}
	}

	private ArrayList<String> mTabs = new ArrayList<String>();

	private IndicateTabView mIndicateTabView;

	/**
	 * Uses the tab titles as tab ids. Picking a tab moves the pager and recolours the titles; page
	 * changes made by swiping come back through onTabSelected in initFacePager.
	 */
	private void initTabs(View v)
	{
		mTabs.clear();
		mTabs.add(tabEmojiName);
		mTabs.add(tabSecondName);

		mIndicateTabView = (IndicateTabView) v
				.findViewById(R.id.face_indicate_tab);
		mIndicateTabView
				.setIndicateSliderIsMarginTop(true);
		mIndicateTabView.setIndicateTextSize(13);

		mIndicateTabView.addTabs(mTabs);

		mIndicateTabView
				.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener()
				{
					@Override
					public void onTabChanged(String tabId)
					{
						selectFaceTab(mTabs.indexOf(tabId));
						mIndicateTabView.setTitleColorIndex(mTabs.indexOf(tabId));
					}
				});

		mIndicateTabView.setBackgroudColor(0);

		// 初始化索引条色彩
		mIndicateTabView.setTitleColorIndex(0);
	}

	/**
	 * Moves the pager only when index differs from the tab view's current selection.
	 */
	public void selectFaceTab(int index)
	{
		if (index != mIndicateTabView.getCurSelectTab())
		{
			mFacePager.setCurrentItem(index, true);
		}
	}

	/**
	 * Backspace for the input. With text "hi[smile]" and the cursor at 9, substring(8) is "]" and
	 * the last "[" is at 2, so characters 2 to 9 are removed and "hi" remains; otherwise at most
	 * one character before the cursor goes, and nothing at position 0.
	 */
	private void deleteInputChar()
    {
        int index = mEdittext.getSelectionStart();
        String ksString = mEdittext.getText().toString();
        if (index > 0)
        {
            // The bracket test compares everything from one before the cursor to the end of the
            // text, so it matches only when the cursor sits right after a "]" that ends the text;
            // "[" is searched in the whole text.
            int start = ksString.lastIndexOf("[");
            // a trailing "]" closes an emoji code, which is deleted as a whole
            if ("]".equals(ksString.substring(index - 1)) && start >= 0)
            {
                mEdittext.getText().delete(start, index);
            }
            else
            {
                mEdittext.getText().delete(index - 1, index);
            }
        }
    }

	/**
	 * Builds the two face pages once mEmojis is loaded. Both pages are FacePageFragment;
	 * TabPagerAdapter reports each created fragment to onFragmentCreated, where its data and pick
	 * listener are set by index.
	 */
	private void initFacePager(View v)
	{
		mFacePager = (ViewPager) v.findViewById(R.id.face_page);

		if(mEmojis != null)
		{
			mFacePageFragments.clear();
			mFacePageFragments.add(FacePageFragment.class);
			mFacePageFragments.add(FacePageFragment.class);

			mFacePagerAdapter = new TabPagerAdapter(
					 mParentActivity.getSupportFragmentManager(),mFacePager);

			mFacePagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback()
			{
				@Override
				public void onTabSelected(int index)
				{
					onFacePageSelected(index);
					mIndicateTabView.selectTab(mTabs.get(index));
					mIndicateTabView.setTitleColorIndex(index);
				}

				@Override
				public void onFragmentCreated(SmartCoverBaseFragment  fragment,int index)
				{
					// Page 0 inserts the picked emoji into the text as a span and moves the cursor
					// to the end; page 1 sends the picked face straight away as a picture message,
					// leaving the input untouched.
					if(index ==0 )
					{
						fragment.setupData(mParentActivity, mEmojis, index, mFacePagerAdapter);
						((FacePageFragment)fragment).setListener(new FacePageFragment.EmojiSelectListener()
						{
							@Override
							public void onEmojiSelected(ChatEmojiContent emoji)
							{
								SpannableString spannable = EmojiManager.getInstance()
										.getEmojiSpan(mParentActivity, emoji.getId(),
												emoji.getCharacter());
								mEdittext.append(spannable);
								mEdittext.setSelection(mEdittext.getText().toString()
										.length());
							}
						});
					}
					else if(index == 1)
					{
						fragment.setupData(mParentActivity, mEmojis2, index, mFacePagerAdapter);
						((FacePageFragment)fragment).setListener(new FacePageFragment.EmojiSelectListener()
						{
							@Override
							public void onEmojiSelected(ChatEmojiContent emoji)
							{
								sendFaceImage(AppConstants.getFaceUrl(emoji.getId()),
										emoji.getWidth(), emoji.getHeight());
							}
						});
					}
				}

				@Override
				public SmartCoverBaseFragment createTabFragment(int index)
				{
					return null;
				}
			});

			// The adapter is given fragment classes rather than instances; selecting tab 0 then
			// shows the first page.
			mFacePagerAdapter.setItems(mFacePageFragments);
			mFacePager.setAdapter(mFacePagerAdapter);

			mFacePagerAdapter.selectTab(0);
		}
	}

	/**
	 * Posting through mKbdHander delays the focus request and soft keyboard until after the
	 * current call, by which time switchInputMode has made the text row visible; when the panel
	 * knows the keyboard height it also switches to keyboard mode.
	 */
	private void postKeyboardRestore()
	{
		mKbdHander.sendEmptyMessage(0);
	}

	private Handler mKbdHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mEdittext.requestFocus();
			UiUtils.showSoftInput(mParentActivity, mEdittext);

			if (mInputPanel.isKeyboardHeightKnown())
				mInputPanel.switchInputMode(false);

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs after each edit: with any text the send button replaces the picture button, with none
	 * the picture button returns; the face button stays visible in both cases.
	 */
	private void updateSendButton()
	{
		if (mEdittext.getText().toString().length() > 0)
		{
			mSendButton.setVisibility(View.VISIBLE);
			mPicButton.setVisibility(View.GONE);
			mShowFaceButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mSendButton.setVisibility(View.GONE);
			mPicButton.setVisibility(View.VISIBLE);
			mShowFaceButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the bottom bar between hold-to-talk and typing. Voice mode hides the keyboard; text
	 * mode brings the keyboard back only when there is text to edit, and otherwise restores the
	 * hint and the picture button.
	 */
	private void switchInputMode(boolean isVoice)
	{
		if(mInputPanel !=null )
		{
			mInputPanel.hideFacePanel();

			mInputPanel.setChatInputMode(isVoice);
		}

		if (isVoice)
		{
			mVoiceRoot.setVisibility(View.VISIBLE);
			mTextRoot.setVisibility(View.GONE);
			mSendButton.setVisibility(View.GONE);
			mPicButton.setVisibility(View.VISIBLE);
			mShowFaceButton.setVisibility(View.GONE);

			UiUtils.hideSoftInput(mParentActivity, mEdittext);
		}
		else
		{
			mShowFaceButton.setVisibility(View.VISIBLE);
			mVoiceRoot.setVisibility(View.GONE);
			mTextRoot.setVisibility(View.VISIBLE);
			if (!mEdittext.getText().toString().equals(""))
			{
				mSendButton.setVisibility(View.VISIBLE);
				mPicButton.setVisibility(View.INVISIBLE);
				postKeyboardRestore();
			}
			else
			{
				mEdittext.setHint("请输入...");
				mEdittext.setHintTextColor(-4737097);
				mSendButton.setVisibility(View.INVISIBLE);
				mPicButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Finds and wires the bottom bar, then starts in text mode. It must run before ChatInputPanel
	 * is built in initViews, since it assigns mEdittext.
	 */
	public void initBottomBar(View v)
	{
		mBottomCover = (RelativeLayout) v
				.findViewById(R.id.bottom_cover);

		mVoiceRoot = (LinearLayout) v
				.findViewById(R.id.groups_chat_bottom_voice_root);

		mTextRoot = (LinearLayout) v
				.findViewById(R.id.groups_chat_bottom_text_root);

		mTextModeButton = (RelativeLayout) v
				.findViewById(R.id.groups_chat_text_mode_btn);
		mTextModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchInputMode(false);
			}
		});

		mVoiceModeButton = (RelativeLayout) v
				.findViewById(R.id.groups_chat_voice_mode_btn);
		mVoiceModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchInputMode(true);
			}
		});

		mVoiceButton = (RelativeLayout) v
				.findViewById(R.id.groups_chat_voice_btn);

		mVoiceButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Down starts recording and resets the cancel flag; up finishes or cancels
				// depending on where the finger was last seen.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mChatHelper.startRecord(0);
					mVoiceState.setText("松开发送");
					mVoiceButton
							.setBackgroundResource(R.drawable.chat_speak_bg_p);
					mIsCancelVoice = false;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (mIsCancelVoice)
					{
						mChatHelper.cancelRecord();
					}
					else
					{
						mChatHelper.finishRecord();
					}
					mVoiceState.setText("按住说话");
					mVoiceButton
							.setBackgroundResource(R.drawable.chat_speak_bg_n);
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// getY is relative to the button's top, so a value below -200 means the finger
					// is more than 200 pixels above it. Example: moving to y = -250 sets the flag
					// and shows the tip once; moving back to y = -150 clears it and hides the tip.
					if (event.getY() < -200.0F && !mIsCancelVoice)
					{
						mIsCancelVoice = true;
						mChatHelper.showCancelTip();
					}
					else if (event.getY() >= -200.0F && mIsCancelVoice)
					{
						mIsCancelVoice = false;
						mChatHelper.hideCancelTip();
					}
					System.out.println("mVoiceComment X=" + event.getX()
							+ "  Y=" + event.getY());
				}
				// Returning true claims the gesture; a view that declines the down event does not
				// receive the later move and up events.
				return true;
			}
		});

		mVoiceState = (TextView) v
				.findViewById(R.id.groups_chat_voice_state);

		mEdittext = (EditText) v
				.findViewById(R.id.groups_chat_edittext);

		mEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// IME_NULL is the action id reported for the Enter key rather than an editor
				// action button. Trimmed text is sent, blank text is dropped, and the event is
				// consumed either way.
				if (actionId == EditorInfo.IME_NULL)
				{
					String content = mEdittext.getText().toString().trim();
					if (content != null && !content.equals(""))
					{
						// The field is cleared before the send call.
						mEdittext.setText("");
						if (mParentActivity.isGroupChat())
						{
							DataService.getInstance().sendGroupText( mGroupId,
									content);
						}
						else
						{
							DataService.getInstance().sendP2pText( mGroupId,
									content);
						}
					}
				}
				return true;
			}
		});

		// Only afterTextChanged is used, to update the send and picture buttons.
		mEdittext.addTextChangedListener(new TextWatcher()
		{
			private CharSequence before;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				before = s;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateSendButton();
			}
		});
		// Returning false lets the EditText handle the touch as usual, placing the cursor and
		// taking focus.
		mEdittext.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mInputPanel.isKeyboardHeightKnown())
					mInputPanel.switchInputMode(false);

				return false;
			}
		});

		mPicButton = (RelativeLayout) v
				.findViewById(R.id.groups_chat_pic_btn);

		mPicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mParentActivity.showPicChooser(true);
			}
		});

		mSendButton = (RelativeLayout) v
				.findViewById(R.id.groups_chat_send_btn);

		// Same send path as the Enter key: trimmed text, blank ignored, field cleared first.
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = mEdittext.getText().toString().trim();
				if (content != null && !content.equals(""))
				{
					mEdittext.setText("");
					if (mParentActivity.isGroupChat())
					{
						DataService.getInstance().sendGroupText( mGroupId,
								content);
					}
					else
					{
						DataService.getInstance().sendP2pText( mGroupId,
								content);
					}
				}
			}
		});

		mShowFaceButton = (LinearLayout) v
				.findViewById(R.id.show_face_button);
		// The face button toggles the face panel through ChatInputPanel.
		mShowFaceButton.setOnTouchListener(new TouchActionListener()
		{
			@Override
			public void onTouchAction()
			{
				mInputPanel.toggleFacePanel();
			}
		});

		// Start in text mode and set the buttons for the current text.
		switchInputMode(false);

		updateSendButton();
	}

	/**
	 * Inflates the read-state row and adds it as the list footer. Tapping it switches between the
	 * short and the full reader list, but only once at least one reader is known; it starts
	 * collapsed.
	 */
	private void initReadStateFooter(final ListView listView)
	{
		View footer = mInflater.inflate(R.layout.group_chat_readed_view, null);
		mReadStateText = (TextView) footer.findViewById(R.id.chat_readed_text);
		mReadStateRoot = (RelativeLayout) footer
				.findViewById(R.id.chat_readed_root);
		mReadStateRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mReadUsers.size() < 1)
				{
					return;
				}
				mReadStateExpanded = !mReadStateExpanded;
				mReadStateText.setText(buildReadStatusText(mReadStateExpanded));
				scrollToBottom(true);
			}
		});
		listView.addFooterView(footer);
		updateReadStateView(false);
	}

	/**
	 * With show true the text is rebuilt and the layout touched only when the text changed, then a
	 * soft scroll follows; with show false the footer collapses to zero height, its text is
	 * cleared and it returns to the short form.
	 */
	private void updateReadStateView(boolean show)
	{
		if (show)
		{
			String text = buildReadStatusText(mReadStateExpanded);

			if (!mReadStateText.getText().equals(text))
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mReadStateRoot
						.getLayoutParams();
				layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				mReadStateText.setText(text);
				mReadStateRoot.setLayoutParams(layoutParams);
				scrollToBottom(false);
			}
		}
		else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mReadStateRoot
					.getLayoutParams();
			layoutParams.height = 0;
			mReadStateText.setText("");
			mReadStateExpanded = false;
			mReadStateRoot.setLayoutParams(layoutParams);
		}
	}

	/**
	 * With force the list selects past the last message. Otherwise it scrolls only when the last
	 * message row is on screen and the last visible child sticks out below the list by less than
	 * 100dp. Example: list height 1500, last child top 1400 and height 300 give 200 px of
	 * overshoot, which scrolls if 100dp is more than 200 px on that screen.
	 */
	public void scrollToBottom(boolean force)
	{
		if (mChatContents != null)
		{
			Log.v("ChatTest",
					("getLastVisiblePosition" + mChatList.getLastVisiblePosition()));
			Log.v("ChatTest", ("mChatList.size()" + mChatContents.size()));
			if (force)
			{
				mChatList.setSelection(mChatContents.size() + 1);
			}
			else if (mChatList.getLastVisiblePosition() >= mChatContents.size() - 1)
			{
				View view = mChatList.getChildAt(mChatList
						.getLastVisiblePosition()
						- mChatList.getFirstVisiblePosition());
				if (view != null)
				{
					int viewHeight = view.getMeasuredHeight();
					int lastBottom = view.getTop() + viewHeight;
					int listHeight = mChatList.getHeight();
					int delta = lastBottom - listHeight;
					if (delta < UiUtils.dip2px(100.0F))
					{
						mChatList.setSelection(mChatContents.size() + 1);
					}
				}
			}
		}
	}

	/**
	 * Builds the footer text from mReadUsers and the group's member list from DataService; with no
	 * group info it returns an empty string. Member count excludes the current user, so everyone
	 * else has read when readers reach size - 1.
	 */
	private String buildReadStatusText(boolean readStateExpanded)
	{
		StringBuilder statusBuffer = new StringBuilder();
		GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo( mGroupId);

		int unReadCount = 0;
		if(group != null)
		{
			// No readers. The next branch covers everyone else having read, which in a one-to-one
			// chat shows the first reader's name instead.
			if (mReadUsers.size() == 0)
			{
				statusBuffer.append("没有人已读");
			}
			else if ((group.getGroup_users().size() - 1) <= mReadUsers.size())
			{
				if(mIsGroupChat)
				{
					statusBuffer.append("全部成员已读");
				}
				else
				{
					statusBuffer.append(mReadUsers.get(0).getNickname() + "已读");
				}
			}
			else
			{
				// Short form: at most four names, comma-separated, then a marker when more than
				// four have read, then the read and unread counts. Example: 10 members with 6
				// readers shows names 0 to 3, the marker, 6 read and 10 - 6 - 1 = 3 unread.
				int readCount = mReadUsers.size();
				if (!readStateExpanded)
				{
					for (int i = 0; i < readCount; i++)
					{
						GroupInfoContent.GroupUser user = mReadUsers.get(i);
						if (i > 3)
						{
							break;
						}
						statusBuffer.append(user.getNickname());
						if (i != 3 && i < (readCount - 1))
						{
							statusBuffer.append(",");
						}
					}
					unReadCount = group.getGroup_users().size()
							- mReadUsers.size() - 1;
					if (mReadUsers.size() > 4)
					{
						statusBuffer.append("等");
					}
					statusBuffer.append(mReadUsers.size() + "人已读," + unReadCount
							+ "人未读");
				}
				else
				{
					// Long form: each reader's name, then on a new line each member who is neither
					// the current user nor a reader.
					for (int i = 0; i < mReadUsers.size(); i++)
					{
						statusBuffer.append(mReadUsers.get(i).getNickname());
						if (i != mReadUsers.size() - 1)
						{
							statusBuffer.append(",");
						}
					}
					statusBuffer.append("已读\n");

					boolean isFirst = true;
					for( int i = 0 ; i < group.getGroup_users().size();i++)
					{
						GroupInfoContent.GroupUser user = group.getGroup_users().get(i);

						if(user.getUser_id().equals(mUser.getId()))
						{
							continue;
						}

						if(hasReadUser(user.getUser_id()))
						{
							continue;
						}

						if(isFirst)
						{
							statusBuffer.append(user.getNickname());

							isFirst = false;
						}
						else
						{
							statusBuffer.append(","+user.getNickname());
						}
					}

					statusBuffer.append("未读");
				}
			}
		}
		return statusBuffer.toString();
	}

	/**
	 * Linear search of mReadUsers by user id.
	 */
	boolean hasReadUser(String id)
	{
		boolean ret = false;
		for (int i = 0; i < mReadUsers.size(); i++)
		{
			if(mReadUsers.get(i).getUser_id().equals(id))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Removing the queued message first keeps at most one poll pending. Even the immediate case
	 * waits one second; otherwise the poll runs five seconds later.
	 */
	private void scheduleReadState(boolean immediate)
	{
		mGetStateHandler.removeMessages(0);
		if (immediate)
		{
			mGetStateHandler.sendEmptyMessageDelayed(0, 1000L);
		}
		else
		{
			mGetStateHandler.sendEmptyMessageDelayed(0, 5L * 1000L);
		}
	}

	/**
	 * Opens the vote and reply dialog for a message. Votes go to DataService by mid and the list
	 * reloads; a reply becomes a new "comment" content with the current user as sender, a clone of
	 * the original message in its params and msg_type "task_comment".
	 */
	public void showCommentDialog(GroupChatContent content)
	{
		if (mParentActivity.isGroupChat())
		{
			new ChatOperateDialog(mParentActivity, content, mGroupId,
					"from_group_id", new ChatOperateDialog.OperateCallback()
					{
						@Override
						public void onVote(GroupChatContent content, String vote)
						{
							DataService.getInstance().voteMessage( mGroupId,
									content.getMid(), vote);
							reloadChatList(false);
						}

						@Override
						public void onReply(String replyText, String mid,
								GroupChatContent sourceContent)
						{
							GroupChatContent newContent = new GroupChatContent();

							newContent.setContent(replyText);
							newContent.setNickname(mUser.getNickname());
							newContent.setFrom(mUser.getId());
							newContent.setAvatar(mUser.getAvatar());
							newContent.setRid(mParentActivity.getChatId());

							newContent.setType("comment");
							newContent.setMid(mid);

							GroupChatContent.Params extra = new GroupChatContent.Params();
							extra.setSource_msg( (GroupChatContent)sourceContent.clone());
							extra.setMsg_type("task_comment");
							newContent.setParams(extra);

							DataService.getInstance().sendGroupComment( newContent);
						}
					}).show();
		}
		else
		{
			// In one-to-one chats a fixed account id changes the dialog: if the chat target is
			// that id and it belongs to no cached group, no dialog opens; if the current user is
			// that id and the target belongs to no cached group, the dialog gets an empty target
			// id.
			String targetId = mParentActivity.getTargetUserId();

			if(mParentActivity.getTargetUserId().equals("52396ae0f5b787a72000000c"))
			{
				if(DataService.getInstance().getGroupCache().getBelongGroups("52396ae0f5b787a72000000c").size() ==0)
				{
					return;
				}
			}
			else if(mUser.getId().equals("52396ae0f5b787a72000000c")
					&& DataService.getInstance().getGroupCache().getBelongGroups(mParentActivity.getTargetUserId()).size() ==0)
			{
				targetId = "";
			}

			new ChatOperateDialog(mParentActivity, content, targetId,
					"another_user_id", new ChatOperateDialog.OperateCallback()
					{
						@Override
						public void onVote(GroupChatContent content, String vote)
						{
							DataService.getInstance().voteMessage( mGroupId,
									content.getMid(), vote);
							reloadChatList(false);
						}

						@Override
						public void onReply(String replyText, String mid,
								GroupChatContent sourceContent)
						{
							// A one-to-one reply targets the chat id, uses mGroupId as rid, is
							// marked isSendByP2P and goes out through sendP2pComment.
							GroupChatContent newContent = new GroupChatContent();
							newContent.setContent(replyText);
							newContent.setNickname(mUser.getNickname());
							newContent.setAvatar(mUser.getAvatar());
							newContent.setTarget( mParentActivity.getChatId());
							newContent.setFrom(mUser.getId());
							newContent.setType("comment");
							newContent.setRid( mGroupId);
							newContent.setMid(mid);
							newContent.setIsSendByP2P("true");

							GroupChatContent.Params extra = new GroupChatContent.Params();
							extra.setSource_msg( (GroupChatContent)sourceContent.clone());
							extra.setMsg_type("task_comment");
							newContent.setParams(extra);

							DataService.getInstance().sendP2pComment( newContent);
						}
					}).show();
		}
	}

	@Override
	public void onVoiceRecordStart(Object content)
	{
	}

	@Override
	public void onVoiceRecordEnd(Object content)
	{
	}

	/**
	 * Called with a finished recording. The message is added to DataService with mid "-1" and the
	 * local file path as file_url, and returned so later callbacks such as onUploadSuccess receive
	 * the same object. Group messages target "*" with the group as rid; one-to-one messages use
	 * mGroupId for both and are marked isSendByP2P.
	 */
	@Override
	public Object sendVoice(String filePath, int duration, int sampleRate)
	{
		GroupChatContent content = new GroupChatContent();

		if (mParentActivity.isGroupChat())
		{
			content.setRid( mGroupId);
			content.setTarget("*");
		}
		else
		{
			content.setTarget( mGroupId);
			content.setIsSendByP2P("true");
			content.setRid( mGroupId);
		}
		content.setFrom(mUser.getId());
		// Marked read, so the sender's own voice row shows the icon bindCommonInfo uses for read
		// messages.
		content.setReaded(true);
		content.setType("chat");
		content.setMid("-1");
		GroupChatContent.Params extra = new GroupChatContent.Params();
		extra.setMsg_type("voice");
		extra.setFile_url(filePath);
		extra.setLength(String.valueOf(duration));
		content.setParams(extra);
		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().addGroupMessage(content);
		}
		else
		{
			DataService.getInstance().addP2pMessage(content);
		}
		scrollToBottom(true);
		return content;
	}

	/**
	 * Only a failed message (mid "-2") goes back to sending ("-1"); its row is then rebound with
	 * bindCommonInfo.
	 */
	@Override
	public void onResendStart(Object content)
	{
		GroupChatContent c = (GroupChatContent) content;
		if (c.getMid().equals("-2"))
		{
			c.setMid("-1");
			ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter
					.findKey((Object) c);
			if (holder != null)
			{
				mChatAdapter.bindCommonInfo(holder, c);
			}
		}
	}

	/**
	 * Copies the recording to the cache path UiUtils derives from the uploaded URL, swaps the
	 * local path for that URL, then sends the message. The resend methods pass true where this
	 * passes false.
	 */
	@Override
	public void onUploadSuccess(Object content, UploadFileResultContent result,String voicePath)
	{
		GroupChatContent c = (GroupChatContent)content;
		UiUtils.copyFile(voicePath,
				UiUtils.getVoiceCachePath(result.getData().getUrl()));
		c.getParams().setFile_url(result.getData()
				.getUrl());
		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().sendGroupMessage(c, false);
		}
		else
		{
			DataService.getInstance().sendP2pMessage(c, false);
		}
	}

	/**
	 * mid "-2" is what the rows treat as failed: a warning bubble and a tap that opens
	 * showResendDeleteDialog.
	 */
	@Override
	public void onSendFailed(Object content)
	{
		GroupChatContent c = (GroupChatContent) content;
		c.setMid("-2");
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) c);

		if (holder != null)
		{
			mChatAdapter.bindCommonInfo(holder, c);
		}
	}

	/**
	 * sendPercent -2 shows a spinner in a non-fake voice row and ignores taps on it; onPause turns
	 * it into sendStopped.
	 */
	@Override
	public void onSendPending(Object content)
	{
		GroupChatContent c = (GroupChatContent) content;
		c.setSendPercent(-2);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) c);
		if (holder != null)
		{
			mChatAdapter.bindCommonInfo(holder, c);
		}
	}

	/**
	 * sendStopped leaves the -2 spinner state, so a non-fake row returns to its idle play icon.
	 */
	@Override
	public void onSendCancelled(Object content)
	{
		GroupChatContent c = (GroupChatContent) content;
		c.setSendPercent(sendStopped);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) c);
		if (holder != null)
		{
			mChatAdapter.bindCommonInfo(holder, c);
		}
	}

	/**
	 * Marks the message playing and read; sendPercent -3 takes it out of the -2 spinner state. The
	 * rebind starts the row's animation and makes a tap stop playback.
	 */
	@Override
	public void onVoicePlay(Object content)
	{
		UiUtils.setVoicePlaying(mParentActivity, true);
		UiUtils.prepareVoicePlay(mParentActivity);
		GroupChatContent c = (GroupChatContent) content;
		c.setPlaying(true);
		c.setReaded(true);
		c.setSendPercent(-3);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) c);
		if (holder != null)
		{
			mChatAdapter.bindCommonInfo(holder, c);
		}
	}

	@Override
	public void onVoiceProgress(Object content, int progress)
	{
	}

	/**
	 * Offers resend or delete for a failed message; for other mids nothing opens. The choice is
	 * matched by its label text, and resend dispatches on msg_type, so types other than pic, voice
	 * and text do nothing.
	 */
	public void showResendDeleteDialog(final GroupChatContent c)
	{
		if (c.getMid().equals("-2"))
		{
			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			items.add("重新发送");
			items.add("删除");

			final CharSequence[] itemsArray = items
					.toArray(new CharSequence[items.size()]);

			DialogUtils2
					.createTitledBuilder(mParentActivity,
							"")
					.setItems(itemsArray,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									CharSequence item = itemsArray[which];
									if (item.equals("重新发送"))
									{
										if (c.getParams().getMsg_type()
												.equals("pic"))
										{
											resendPicture(c);
										}
										else if (c.getParams().getMsg_type()
												.equals("voice"))
										{
											resendVoice(c);
										}
										else if (c.getParams().getMsg_type()
												.equals("text"))
										{
											resendText(c);
										}
									}
									else if (item.equals("删除"))
									{
										// Deletion is keyed by the activity's chat id, then the
										// list reloads from DataService.
										DataService.getInstance().deleteMessage( mParentActivity
												.getChatId(), c);
										reloadChatList(false);
									}
								}
							}).setTitle("请选择").create().show();
		}
	}

	/**
	 * Clears the playing state and the activity's voice-playing flag, and rebinds the row to its
	 * idle state.
	 */
	@Override
	public void onVoiceStop(Object content)
	{
		UiUtils.setVoicePlaying(mParentActivity, false);
		GroupChatContent c = (GroupChatContent) content;
		c.setPlaying(false);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter.findKey((Object) c);
		if (holder != null)
		{
			mChatAdapter.bindCommonInfo(holder, c);
		}
	}

	/**
	 * Marks the message sending again and redraws it. An empty file_url means no upload finished,
	 * so it is queued for upload unless a task for the same object is already in mUploads; with a
	 * URL only the message is resent.
	 */
	public void resendPicture(GroupChatContent c)
	{
		c.setMid("-1");
		refreshMessageItem(c);
		if (c.getParams().getFile_url().equals(""))
		{
			for (SendPicTask t : mUploads)
			{
				if (t.content == c)
				{
					return;
				}
			}
			SendPicTask task = new SendPicTask(c);
			mUploads.add(task);
			// A task is started here only when it is alone in the queue; otherwise the running
			// task starts it when it finishes.
			if (mUploads.size() == 1)
			{
				task.executeOnExecutor(
						BaseRequestTask.EXECUTOR, new Void[0]);
			}
		}
		else
		{
			if (mParentActivity.isGroupChat())
			{
				DataService.getInstance().sendGroupMessage(c, true);
			}
			else
			{
				DataService.getInstance().sendP2pMessage(c, true);
			}
		}
	}

	/**
	 * A voice file still held as a local path is uploaded again through ActivityHelper; a remote
	 * URL only needs the message resent.
	 */
	public void resendVoice(GroupChatContent c)
	{
		c.setMid("-1");
		refreshMessageItem(c);
		if (!UiUtils.isRemoteUrl(c.getParams()
				.getFile_url()))
		{
			mChatHelper.uploadVoice(c, c.getParams().getFile_url());
		}
		else
		{
			if (mParentActivity.isGroupChat())
			{
				DataService.getInstance().sendGroupMessage(c, true);
			}
			else
			{
				DataService.getInstance().sendP2pMessage(c, true);
			}
		}
	}

	/**
	 * Text needs no upload and is resent directly with the resend flag true.
	 */
	public void resendText(GroupChatContent c)
	{
		c.setMid("-1");
		refreshMessageItem(c);
		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().sendGroupTextMessage(c, true);
		}
		else
		{
			DataService.getInstance().sendP2pTextMessage(c, true);
		}
	}

	/**
	 * Handles three request codes: 14 reads the path the activity kept in getPhotoPath, 16 carries
	 * a list of paths under "key_photos" and sends each as its own picture, and 31 carries a
	 * chosen file, sent as a picture when UiUtils sees an image and otherwise uploaded as a file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 14 && resultCode == Activity.RESULT_OK)
		{
			String actualfilepath = UiUtils.getRealImagePath(mParentActivity
					.getPhotoPath());
			if (actualfilepath != null && !actualfilepath.equals(""))
			{
				sendPicturePath(actualfilepath);
			}
		}
		else if (requestCode == 16 && resultCode == Activity.RESULT_OK)
		{
			for (String img : (List<String>) data.getExtras().getSerializable("key_photos"))
			{
				sendPicturePath(img);
			}
		}
		else if (requestCode == 31 && resultCode == Activity.RESULT_OK)
		{
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals(""))
			{
				boolean isPic = UiUtils.isImageFile(filePath);
				if (isPic)
				{
					sendPicturePath(filePath);
				}
				else
				{
					// When DialogUtils2.isHoneycombOrLater() holds, UploadTask is used; otherwise
					// UploadFileTask with its blocking progress dialog.
					if (DialogUtils2.isHoneycombOrLater())
					{
						UploadTask task = new UploadTask(mParentActivity,
								mGroupId, filePath, fileName, "files");
						task.startUpload();
					}
					else
					{
						UploadFileTask task = new UploadFileTask(filePath,
								fileName, "files");
						task.executeOnExecutor(
								BaseRequestTask.EXECUTOR, new Void[0]);
					}
				}
			}
		}
	}

	/**
	 * Queue of picture uploads run one at a time. Example: three pictures picked together create
	 * tasks A, B and C; A starts, and when it finishes it removes itself and starts B, which later
	 * starts C.
	 */
	ArrayList<SendPicTask> mUploads = new ArrayList<SendPicTask>();

	/**
	 * Shows a local picture at once and uploads it in the background. The message carries the
	 * local path as fake_file_path and the size from UiUtils.getImageSize, index 0 as width and 1
	 * as height, so the bubble has its shape before upload; SendPicTask later replaces them with
	 * the server's values.
	 */
	public void sendPicturePath(String filePath)
	{
		GroupChatContent content = new GroupChatContent();

		if (mParentActivity.isGroupChat())
		{
			content.setRid( mGroupId);
			content.setTarget("*");
		}
		else
		{
			content.setTarget( mGroupId);
			content.setIsSendByP2P("true");
			content.setRid( mGroupId);
		}
		content.setFrom(mUser.getId());
		content.setType("chat");
		content.setMid("-1");
		int size[] = UiUtils.getImageSize(filePath);
		GroupChatContent.Params extra = new GroupChatContent.Params();
		extra.setMsg_type("pic");
		extra.setFake_file_path(filePath);

		extra.setWidth(String.valueOf(size[0]));
		extra.setHeight(String.valueOf(size[1]));

		content.setParams(extra);
		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().addGroupMessage(content);
		}
		else
		{
			DataService.getInstance().addP2pMessage(content);
		}

		SendPicTask task = new SendPicTask(content);
		mUploads.add(task);
		if (mUploads.size() == 1)
		{
			task.executeOnExecutor(
					BaseRequestTask.EXECUTOR, new Void[0]);
		}
	}

	/**
	 * Sends a picture that already has a URL and file id, so there is no upload; sendPercent 100
	 * keeps the progress overlay hidden.
	 */
	public void sendPictureMessage(String url, String id, String width,
			String height)
	{
		GroupChatContent content = new GroupChatContent();

		if (mParentActivity.isGroupChat())
		{
			content.setRid( mGroupId);
			content.setTarget("*");
		}
		else
		{
			content.setTarget( mGroupId);
			content.setIsSendByP2P("true");
			content.setRid( mGroupId);
		}
		content.setFrom(mUser.getId());
		content.setType("chat");
		content.setMid("-1");
		GroupChatContent.Params extra = new GroupChatContent.Params();
		extra.setMsg_type("pic");
		extra.setWidth(width);
		extra.setHeight(height);
		extra.setFile_url(url);
		extra.setFile_id(id);

		content.setSendPercent(100);
		content.setParams(extra);

		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().addGroupMessage(content);
			DataService.getInstance().sendGroupMessage(content, false);
		}
		else
		{
			DataService.getInstance().addP2pMessage(content);
			DataService.getInstance().sendP2pMessage(content, false);
		}
	}

	/**
	 * Starts or restarts the connection check. The immediate path posts message 200 so the handler
	 * runs now; the handler ignores what and reposts itself with what 0, which is the message
	 * stopNetCheck removes.
	 */
	private void startNetCheck(boolean immediate)
	{
		System.out.println("startCheckNet");
		mCheckNetHandler.removeMessages(0);
		if (immediate)
		{
			mCheckNetHandler.sendEmptyMessage(200);
		}
		else
		{
			mCheckNetHandler.sendEmptyMessageDelayed(0, 1000L);
		}
	}

	private void stopNetCheck()
	{
		System.out.println("stopCheckNet");
		mCheckNetHandler.removeMessages(0);
	}

	/**
	 * Clears the input, shows the failure hint and mBottomCover. Tapping the cover asks
	 * DataService to reconnect and rechecks at once; whatever was typed is discarded.
	 */
	private void showConnectFailed()
	{
		mEdittext.setText("");
		mEdittext.setHint("连接失败,点击重连");
		mEdittext.clearFocus();
		mEdittext.setHintTextColor(-306896);

		mBottomCover.setVisibility(View.VISIBLE);
		mBottomCover.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataService.getInstance().reconnect(false);
				startNetCheck(true);
			}
		});
	}

	private void showConnecting()
	{
		mEdittext.setText("");
		mEdittext.setHint("连接中...");
		mEdittext.clearFocus();
		mEdittext.setHintTextColor(0xffb7b7b7);

		mBottomCover.setVisibility(View.VISIBLE);
		// An empty click listener makes taps on the cover do nothing while connecting.
		mBottomCover.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	/**
	 * Hides the cover and restores the hint; text cleared by the other two states is not restored.
	 */
	private void showConnected()
	{
		mEdittext.setHint("请输入...");
		mEdittext.setHintTextColor(0xffb7b7b7);

		mBottomCover.setVisibility(View.GONE);
	}

	/**
	 * Sends a face from the second tab. face_type "1" marks it as a face: rows then drop the
	 * bubble, time and menu, skip the preview, and draw a bundled resource when
	 * AppConstants.getFaceIdByUrl knows the URL. Ids come from the activity's chat id rather than
	 * mGroupId.
	 */
	private void sendFaceImage(String url,String width,String height)
	{
		GroupChatContent content = new GroupChatContent();
		if (mParentActivity.isGroupChat())
		{
			content.setRid( mParentActivity.getChatId());
			content.setTarget("*");
		}
		else
		{
			content.setTarget( mParentActivity.getChatId());
			content.setIsSendByP2P("true");
			content.setRid( mParentActivity.getChatId());
		}
		content.setFrom(mUser.getId());
		content.setType("chat");
		content.setMid("-1");
		GroupChatContent.Params extra = new GroupChatContent.Params();
		extra.setMsg_type("pic");
		extra.setWidth(width);
		extra.setHeight(height);
		extra.setFace_type("1");
		extra.setFile_url(url);
		content.setParams(extra);

		if (mParentActivity.isGroupChat())
		{
			DataService.getInstance().addGroupMessage(content);
			DataService.getInstance().sendGroupMessage(content, false);
		}
		else
		{
			DataService.getInstance().addP2pMessage(content);
			DataService.getInstance().sendP2pMessage(content, false);
		}

		scrollToBottom(true);
	}

	/**
	 * Uploads a non-image file when isHoneycombOrLater() is false: a non-cancelable progress
	 * dialog is shown, the file is uploaded, then registered with the group or the target user
	 * through ApiClient.submitFile, and a toast reports the outcome.
	 */
	public class UploadFileTask extends
			AsyncTask
	{
		private UploadFileContent		sendResult	= null;
		private UploadFileResultContent	result;
		private ProgressDialog			pd;
		private String					filePath;
		private String					fileName	= "";
		private String					fileType;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return loadInBackground((Void[])arg0);
		}
		@Override
		protected void onPostExecute(Object arg0)
		{
			showUploadResult((Void)arg0);
		}

		UploadFileTask(String path, String title, String type)
		{
			filePath = path;
			fileName = title;
			fileType = type;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = DialogUtils.createProgressDialog(mParentActivity, "提交中...");
			pd.setCancelable(false);
			pd.show();
		}

		protected void showUploadResult(Void res)
		{
			super.onPostExecute(res);
			pd.cancel();
			if (UiUtils.isRequestSuccess(sendResult, mParentActivity, false))
			{
				UiUtils.showToast("上传成功", 10);
			}
			else
			{
				UiUtils.showToast("上传失败", 10);
			}
		}

		/**
		 * submitFile runs only after a successful upload; otherwise sendResult stays null.
		 */
		protected Void loadInBackground(Void... arg0)
		{
			result= ApiClient.uploadFile(fileType,
					filePath, (Handler) null);
			if (UiUtils.isRequestSuccess(result,
					mParentActivity, false))
			{
				if (mParentActivity.isGroupChat())
				{
					sendResult = ApiClient.submitFile(mUser.getId(), mUser
							.getToken(), result.getData().getUrl(), result
							.getData().getWidth(), result.getData().getHeight(),
							result.getData().getSize(), true, mGroupId, false,
							fileType, fileName);
				}
				else
				{
					sendResult = ApiClient.submitFile(mUser.getId(), mUser
							.getToken(), result.getData().getUrl(), result
							.getData().getWidth(), result.getData().getHeight(),
							result.getData().getSize(), false, mParentActivity
									.getTargetUserId(), false, fileType, fileName);
				}
			}
			return null;
		}
	}

	/**
	 * Draws the message rows from mChatContents. Recycled rows keep their ChatViewHolder in the
	 * view tag; the file, voice, own text and own image create methods call put(holder, message)
	 * so callbacks can later find the row with findKey(message) and rebind it without a full
	 * refresh.
	 */
	public class ChatListAdapter extends KeyValueAdapter implements AdapterView.OnItemClickListener
	{

		@Override
		public int getCount()
		{
			return mChatContents == null ? 0 : mChatContents.size();
		}

		@Override
		public Object getItem(int position)
		{
			return (mChatContents == null) ? null : mChatContents.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0L;
		}

		/**
		 * Dispatches on getItemViewType to the matching create method.
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent)
		{
			int type = getItemViewType(position);

			return type == viewTypeMeText ? createMeTextView(position,
					contentView) :

				type == viewTypeOtherText ? createOtherTextView(position,
					contentView) :

				type == viewTypeMeImage ? createMeImageView(position,
					contentView) :

				type == viewTypeOtherImage ? createOtherImageView(position,
					contentView) :

				type == viewTypeMeVoice ? createMeVoiceView(position,
					contentView) :

				type == viewTypeOtherVoice ? createOtherVoiceView(position,
					contentView) :

					type == viewTypeSystem ? createInviteStatView(position,
					contentView) :
					type == viewTypeTask ? createTaskView(position, contentView)
					:
					 type == viewTypeOtherFile ? createOtherFileView(position, contentView):
					 type == viewTypeMeFile ? createMeFileView(position, contentView):

						type == viewTypePayment ? createPaymentView(position, contentView) :

							 	type == viewTypeBlank ? createDirtyView(position, contentView) :
					null;
		}

		/**
		 * One holder class shared by the row layouts; each create method fills only the fields its
		 * layout has, so binding code must touch only fields set for that row type.
		 */
		public class ChatViewHolder
		{
			LinearLayout	voteLikeRoot;
			TextView		voteLikeCount;
			LinearLayout	voteDislikeRoot;
			TextView		voteDislikeCount;
			LinearLayout	voteMiddleRoot;
			TextView		voteMiddleCount;
			RelativeLayout	rowRoot;
			ImageView		avatarView;
			TextView		nicknameText;
			TextView		timeText;
			ImageView		statusIcon;
			LinearLayout	chatRoot;
			LinearLayout	menuLayout;
			RelativeLayout	imageRoot;
			GifImageView chatImage;
			ImageView		sendLayer;
			TextView		sendRateText;
			LinearLayout	sendRoot;
			TextView		contentText;
			ImageView		voiceIcon;
			ImageView		voicePlayingIcon;
			ProgressBar		voiceLoading;
			TextView		inviteStatText;
			ImageView		extraIcon;
			ImageView		taskIcon;
			TextView		taskDetailText;
			RelativeLayout	taskRoot;
			LinearLayout	extraLayout;
			LinearLayout	replyRoot;
			TextView		replyText;
			ImageView		extraImage;
			TextView paymentInfoText;
			TextView paymentUnderlineText;
		}

		/**
		 * System rows: just the message text.
		 */
		public View createInviteStatView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_me_text_invite_stat, null);

				holder.inviteStatText = (TextView) contentView
						.findViewById(R.id.chat_stat_text);
				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			GroupChatContent content = (GroupChatContent) getItem(position);
			if (content != null)
			{
				holder.inviteStatText.setText(content.getContent());
			}

			return contentView;
		}

		/**
		 * Blank row for messages with no drawable layout.
		 */
		public View createDirtyView(int position, View contentView)
		{
			if (contentView == null)
			{
				contentView = mInflater.inflate(
						R.layout.chat_dirty_listarray, null);
			}
			return contentView;
		}

		/**
		 * Task notices. Vote types get a verb phrase placed before the time, preceded by the part
		 * of the content before the task marker text.
		 */
		public View createTaskView(int position, View convertView)
		{
			ChatViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ChatViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_task_listarray, null);
				holder.taskIcon = (ImageView) convertView
						.findViewById(R.id.task_icon);
				holder.taskDetailText = (TextView) convertView
						.findViewById(R.id.task_detail);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.chat_time);
				holder.taskRoot = (RelativeLayout) convertView
						.findViewById(R.id.task_root);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) convertView.getTag();
			}

			final GroupChatContent content = (GroupChatContent) getItem(position);
			if (content != null)
			{
				String addon = "";
				if (content.getParams() !=null && content.getParams().getMsg_type().equals("task_vote_up"))
				{
					addon = "点了赞  ";
				}
				else if ((content.getParams() !=null && content.getParams().getMsg_type().equals("task_vote_down")))
				{
					addon = "踩了一下  ";
				}
				else if ((content.getParams() !=null && content.getParams().getMsg_type().equals("task_vote_middle")))
				{
					addon = "表示疑问  ";
				}

				if(!addon.equals(""))
				{
					String prefix = "";
					// Example: a marker at index 3 keeps the first three characters as prefix; a
					// marker at 0 or absent leaves the prefix empty.
					int pos = content.getContent().indexOf("对任务");
					if(pos > 0)
					{
						prefix = content.getContent().substring(0, pos);
					}

					holder.taskDetailText.setText(content.getParams().getTask_title());
					holder.timeText.setText(prefix + addon  + UiUtils.getChatTime(content.getMid()));
				}
				else
				{
					holder.taskDetailText.setText(content.getContent());
					holder.timeText.setText(UiUtils.getChatTime(content.getMid()));
				}

				holder.taskIcon.setImageResource(getTaskIconRes(content));
				// Tapping opens the task detail for this one task id.
				holder.taskRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ArrayList<String> idList = new ArrayList<String>();
						idList.add(content.getTask_id());
						ActivityNavigator.openTaskDetail(mParentActivity,
								mParentActivity.getTaskGroup(), 0, idList);
					}
				});
			}

			return convertView;
		}

		/**
		 * Payment notices: group_pay_notice opens a web page through ACTION_VIEW; the other
		 * payment type opens the renewal screen for the current chat.
		 */
		public View createPaymentView(int position, View convertView)
		{
			ChatViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ChatViewHolder();
				convertView = mInflater.inflate(R.layout.chat_payment_info_listarray, null);

				holder.paymentInfoText = (TextView) convertView
						.findViewById(R.id.payment_info_text);
				holder.paymentUnderlineText = (TextView) convertView
						.findViewById(R.id.payment_info_underline);
				holder.taskRoot = (RelativeLayout) convertView
						.findViewById(R.id.task_root);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) convertView.getTag();
			}

			GroupChatContent content = (GroupChatContent) getItem(position);
			if (content != null)
			{
				holder.paymentInfoText.setText(content.getContent());
				if(content.getParams().getMsg_type().equals("group_pay_notice"))
				{
					holder.paymentUnderlineText.setText(Html
							.fromHtml("<u>了解更多关于专业版信息</u>"));

					holder.taskRoot.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent();
				            intent.setAction( Intent.ACTION_VIEW);
				            Uri content_url = Uri.parse("https://www.app.example/group_intro.php");
				            intent.setData(content_url);
				            startActivity(intent);
						}
					});
				}
				else
				{
					holder.paymentUnderlineText.setText(Html
							.fromHtml("<u>现在续费</u>"));

					holder.taskRoot.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ActivityNavigator.openGroupRenew(mParentActivity, mParentActivity.getChatId());
						}
					});
				}
			}

			return convertView;
		}

		/**
		 * Appends one reminder line in grey to parent.
		 */
		public void addRemindItem(ViewGroup parent,String text)
		{
			View rv = mInflater.inflate(R.layout.chat_task_remind_item, null);
			ImageView point = (ImageView) rv
					.findViewById(R.id.task_remind_point);
			TextView remindText = (TextView) rv
					.findViewById(R.id.task_remind_content);
			RelativeLayout remindRoot = (RelativeLayout) rv
					.findViewById(R.id.task_remind_item_root);
			remindText.setText(text);
			remindText.setTextColor(0xff989898);
			point.setVisibility(View.GONE);
			remindRoot.setBackgroundColor(0xffffffff);
			parent.addView(rv);
		}

		/**
		 * time must be epoch milliseconds as a decimal string; Long.valueOf throws
		 * NumberFormatException otherwise.
		 */
		public void addRemindTime(ViewGroup parent, String time)
		{
			View tv = mInflater.inflate(R.layout.chat_task_remind_time, null);
			TextView remindTime = (TextView) tv
					.findViewById(R.id.task_remind_time);
			// The pattern prints the month without padding, the day with two digits, then 24-hour
			// time.
			String rs = new SimpleDateFormat("M月dd日 HH:mm").format(new Date(Long
					.valueOf(time).longValue()));
			remindTime.setText(rs);
			parent.addView(tv);
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v,
				int index, long rowId)
		{
		}

		/**
		 * Text from others. Listeners are set again on each bind because the captured content
		 * changes when a row is recycled. Tapping the row or bubble opens the comment dialog; a
		 * long press copies the text.
		 */
		public View createOtherTextView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_other_text_listarray, null);

				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.contentText = (TextView) contentView
						.findViewById(R.id.chat_content);
				holder.replyRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_reply_root);
				holder.replyText = (TextView) contentView
						.findViewById(R.id.chat_reply_content);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);

				holder.rowRoot = (RelativeLayout) contentView
						.findViewById(R.id.root);

				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			final GroupChatContent content = getContentAt(position);

			holder.rowRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			holder.chatRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));
			SpannableString spannable = EmojiManager.getInstance().parseEmoji(
					mParentActivity, content.getContent());

			holder.contentText.setText(spannable);
			holder.contentText.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					UiUtils.copyText((Context) mParentActivity, content.getContent(), "已复制到粘贴板" );

					return true;
				}
			});
			holder.chatRoot.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					UiUtils.copyText((Context) mParentActivity, content.getContent(), "已复制到粘贴板" );

					return true;
				}
			});

			UiUtils.bindTextLinks(holder.contentText,holder.chatRoot);

			// The group nickname wins over the account nickname; a sender not found among
			// DataService's group users falls back to the message's own nickname with a suffix, or
			// blank.
			final GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());
			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (!user.getGroup_nickname().equals(""))
				{
					holder.nicknameText.setText(user.getGroup_nickname());
				}
				else
				{
					holder.nicknameText.setText(user.getNickname());
				}
				holder.avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!user.getUser_id().equals(
								mUser.getId()))
						{
							ActivityNavigator
									.openUserInfo(mParentActivity, user);
						}
					}
				});
			}
			else
			{
				if ((!content.getNickname().equals(""))
						&& (content.getNickname() != null))
				{
					holder.nicknameText.setText(content
							.getNickname() + "(已离职)");
				}
				else
				{
					holder.nicknameText.setText("");
				}
			}
			// Reply rows show the quoted message; bindReplyInfo also resets the bubble background.
			bindReplyInfo(holder, position);

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * File rows from others, and file rows for replies.
		 */
		public View createOtherFileView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_other_file_listarray, null);

				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);

				holder.menuLayout = (LinearLayout) contentView
						.findViewById(R.id.chat_menu);
				holder.contentText = (TextView) contentView
						.findViewById(R.id.chat_content);
				holder.replyRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_reply_root);
				holder.replyText = (TextView) contentView
						.findViewById(R.id.chat_reply_content);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);

				holder.rowRoot = (RelativeLayout) contentView
						.findViewById(R.id.root);

				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			final GroupChatContent content = getContentAt(position);

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			holder.menuLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));

			final GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());

			// Example: the six-character prefix ends in a colon, so with title "a.pdf" the string
			// has eleven characters and the span runs from 5 to 11, covering the colon and the
			// title; tapping it opens the file through the activity.
			String descString = "上传了文件:";
			if(content.getType().equals("share_file") )
			{
				descString = "转发了文件:";
			}

			int startPos = descString.length();

			descString+= content.getParams().getTitle();
			int endPos = descString.length();

			SpannableString styledText = new SpannableString(descString);
			styledText.setSpan(new ClickableSpan() {
			    @Override
			    public void onClick(View widget) {

			    	myOnClick();
			    }

				private void myOnClick()
				{
					mParentActivity.openFile(content.getParams().getFile_url(),
							content.getParams().getTitle(), content
							.getParams().getFile_id());
				}
			}, startPos - 1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.contentText.setText(styledText);
			// LinkMovementMethod is what delivers taps to a ClickableSpan inside a TextView.
			holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (!user.getGroup_nickname().equals(""))
				{
					holder.nicknameText.setText(user.getGroup_nickname());
				}
				else
				{
					holder.nicknameText.setText(user.getNickname());
				}
				holder.avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!user.getUser_id().equals(
								mUser.getId()))
						{
							ActivityNavigator
									.openUserInfo(mParentActivity, user);
						}
					}
				});
			}
			UiUtils.parseInt(content.getVote_count(),0);

			bindReplyInfo(holder, position);

			bindVoteCounts(content, holder);
			return contentView;
		}

		/**
		 * Own file rows: the avatar click does nothing and no reply block is shown.
		 */
		public View createMeFileView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_me_file_listarray, null);

				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);

				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);

				holder.menuLayout = (LinearLayout) contentView
						.findViewById(R.id.chat_menu);
				holder.contentText = (TextView) contentView
						.findViewById(R.id.chat_content);

				holder.replyRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_reply_root);
				holder.replyText = (TextView) contentView
						.findViewById(R.id.chat_reply_content);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);

				holder.rowRoot = (RelativeLayout) contentView
						.findViewById(R.id.root);

				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			final GroupChatContent content = getContentAt(position);

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			holder.menuLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));

			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());

			String descString = "上传了文件:";
			if(content.getType().equals("share_file") )
			{
				descString = "转发了文件:";
			}

			int startPos = descString.length();

			descString+= content.getParams().getTitle();
			int endPos = descString.length();

			SpannableString styledText = new SpannableString(descString);
			styledText.setSpan(new ClickableSpan() {
			    @Override
			    public void onClick(View widget) {

			    	myOnClick();
			    }

				private void myOnClick()
				{
					mParentActivity.openFile(content.getParams().getFile_url(),
							content.getParams().getTitle(), content
							.getParams().getFile_id());
				}
			}, startPos - 1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.contentText.setText(styledText);
			holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);

				holder.avatarView.setOnClickListener(new UiUtils.NoOpClickListener());
			}
			UiUtils.parseInt(content.getVote_count(), 0);

			bindVoteCounts(content, holder);
			return contentView;
		}

		/**
		 * Own text rows; binding is shared with refreshMessageItem through bindTextContent.
		 */
		public View createMeTextView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_me_text_listarray, null);

				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.contentText = (TextView) contentView
						.findViewById(R.id.chat_content);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);

				holder.rowRoot = (RelativeLayout) contentView
						.findViewById(R.id.root);

				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			final GroupChatContent content = getContentAt(position);

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			bindTextContent(holder, content);

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * Voice from others. Voice state, tap handling and bubble come from bindCommonInfo, then
		 * bindReplyInfo resets the bubble to the left style.
		 */
		public View createOtherVoiceView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_other_voice_listarray, null);
				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.voiceIcon = (ImageView) contentView
						.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingIcon = (ImageView) contentView
						.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_send_root);
				holder.voiceLoading = (ProgressBar) contentView
						.findViewById(R.id.chat_voice_loading);

				holder.replyRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_reply_root);
				holder.replyText = (TextView) contentView
						.findViewById(R.id.chat_reply_content);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);

				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}
			final GroupChatContent content = getContentAt(position);

			holder.menuLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			final GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());
			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (!user.getGroup_nickname().equals(""))
				{
					holder.nicknameText.setText(user.getGroup_nickname());
				}
				else
				{
					holder.nicknameText.setText(user.getNickname());
				}
				holder.avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!user.getUser_id().equals(
								mUser.getId()))
						{
							ActivityNavigator
									.openUserInfo(mParentActivity, user);
						}
					}
				});
			}
			bindCommonInfo(holder, content);
			bindReplyInfo(holder, position);

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * Own voice rows; bindCommonInfo draws the send and playback state.
		 */
		public View createMeVoiceView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_me_voice_listarray, null);
				findCommonViews(holder, contentView);
				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.voiceIcon = (ImageView) contentView
						.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingIcon = (ImageView) contentView
						.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_send_root);
				holder.voiceLoading = (ProgressBar) contentView
						.findViewById(R.id.chat_voice_loading);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);
				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}

			final GroupChatContent content = getContentAt(position);

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());
			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (mParentActivity.isGroupChat())
				{
					holder.avatarView.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}
			bindCommonInfo(holder, content);

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * Images from others. The bubble box is scaled into the min and max bounds keeping the
		 * aspect ratio. With a 360 by 480 maximum and a 150 minimum, 1000x800 exceeds both and
		 * rate 1.25 is wider than 0.75, so it becomes 360x288; 1000x300 exceeds only the width,
		 * giving 360x108 raised to 150 high.
		 */
		public View createOtherImageView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_other_img_listarray, null);

				findCommonViews(holder, contentView);

				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.imageRoot = (RelativeLayout) contentView
						.findViewById(R.id.chat_img_root);
				holder.chatImage = (GifImageView) contentView
						.findViewById(R.id.chat_img);

				holder.replyRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_reply_root);
				holder.replyText = (TextView) contentView
						.findViewById(R.id.chat_reply_content);
				holder.statusIcon = (ImageView) contentView
						.findViewById(R.id.imageView1);
				holder.sendRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_send_root);

				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);
				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}

			final GroupChatContent content = getContentAt(position);

			// Clears the recycled image first so the previous message's picture is not shown while
			// the new one loads.
			holder.chatImage.setImageResource(0);

			holder.menuLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));

			final GroupChatContent item = (GroupChatContent) getItem(position);

			if (content.getParams().getFace_type().equals(""))
			{
				holder.chatImage
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						bindPreviewList(item, mImagePreviewHelper);
					}
				});
			}
			else
			{
				holder.chatImage.setOnClickListener(new UiUtils.NoOpClickListener());
			}

			int width = (int) UiUtils.parseFloat(content.getParams().getWidth(), 0.0F);
			int height = (int) UiUtils.parseFloat(content.getParams().getHeight(), 0.0F);

			// rate is width over height as a float; a height of 0 gives an infinite or NaN rate
			// instead of an exception, since float division does not throw.
			float rate  = (float)width/height;

			// Both sides too large: the limiting side is clamped. The maximum ratio is 0.75, so an
			// image narrower than that is clamped by height, a wider one by width.
			if (width > mMaxWidth && height > mMaxHeight)
			{
				if((float)mMaxWidth/(float)mMaxHeight > rate)
				{
					height = mMaxHeight;
					width = (int) (height * rate);
				}
				else
				{
					width = mMaxWidth;
					height = (int)(width /rate);
				}
			}
			else if (width <= mMaxWidth && height <= mMaxHeight)
			{
				// Both sides under the minimum: a face (face_type "1") is doubled, 40x30 becoming
				// 80x60; other images are widened to the minimum, 40x30 becoming 150x112 with a
				// 150 minimum.
				if (width < mMinWidth && height < mMinHeight)
				{
					if(content.getParams().getFace_type()!=null
							&& content.getParams().getFace_type().equals("1"))
					{
						width = width * 2;
						height = (int)(width/rate);
					}
					else
					{
						width = mMinWidth;
						height = (int)(width/rate);
					}
				}
			}
			else if (width > mMaxWidth)
			{
				// Only too wide: clamp the width and derive the height, raising it to the minimum
				// if needed; the final branch is the mirror case for height.
				width = mMaxWidth;
				height = (int)(width/rate);

				if(height < mMinHeight)
				{
					height = mMinHeight;
				}
			}
			else
			{
				height = mMaxHeight;
				width = (int)(height*rate);

				if(width < mMinWidth)
				{
					width = mMinWidth;
				}
			}
			holder.chatImage.setImageDrawable(null);
			holder.chatImage.setImageResource(R.drawable.transparent);

			// Known faces draw from a bundled resource; anything else is loaded from its URL.
			if (content.getParams().getFace_type().length() > 0
				&& AppConstants.getFaceIdByUrl(content.getParams().getFile_url()) != null)
			{
				holder.chatImage.setImageResource(AppConstants
						.getFaceIdByUrl(content.getParams().getFile_url()));
			}
			else
			{
				ImageLoader
					.getInstance().displayImage(content.getParams().getFile_url(),
							holder.chatImage,
							ImageOptions.getImageOptions(),
							mHeadLoadListener);
			}

			LinearLayout.LayoutParams imageLayout = (LinearLayout.LayoutParams) holder.imageRoot
					.getLayoutParams();
			imageLayout.width = width;
			imageLayout.height = height;

			holder.imageRoot.setLayoutParams(imageLayout);

			final GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());

			if (user != null)
			{
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView,
						ImageOptions.getAvatarOptions(), mHeadLoadListener);
				if (!user.getGroup_nickname().equals(""))
				{
					holder.nicknameText.setText(user.getGroup_nickname());
				}
				else
				{
					holder.nicknameText.setText(user.getNickname());
				}
				holder.avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!user.getUser_id().equals(mUser.getId()))
						{
							ActivityNavigator.openUserInfo(mParentActivity, user);
						}
					}
				});
			}
			else
			{
				if ((!content.getNickname().equals(""))
						&& (content.getNickname() != null))
				{
					holder.nicknameText.setText(content.getNickname() + "(已离职)");
				}
				else
				{
					holder.nicknameText.setText("");
				}
			}

			bindReplyInfo(holder, position);

			// Faces are shown bare: no nickname, menu, status icon, time or bubble background.
			if (content.getParams().getFace_type().length() > 0)
			{
				holder.nicknameText.setVisibility(View.GONE);
				holder.menuLayout.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);
				holder.sendRoot.setBackgroundResource(0);
				holder.imageRoot.setBackgroundResource(0);
			}
			else
			{
				holder.nicknameText.setVisibility(View.VISIBLE);
				holder.menuLayout.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.sendRoot
						.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				holder.sendRoot.setPadding(bubblePadding, bubblePadding, 0,
						bubblePadding);

				holder.imageRoot.setBackgroundColor(0xff808081);
			}

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * Each counter shows only when it is neither empty nor "0"; the getters are expected to
		 * return non-null strings.
		 */
		private void bindVoteCounts(GroupChatContent content,
				ChatViewHolder holder)
		{
			if (!content.getVote_count().equals("")
					&& !content.getVote_count().equals("0") )
			{
				holder.voteLikeRoot.setVisibility(View.VISIBLE);
				holder.voteLikeCount.setText(content.getVote_count());
			}
			else
			{
				holder.voteLikeRoot.setVisibility(View.GONE);
			}

			if (!content.getVote_down_count().equals("")
					&& !content.getVote_down_count().equals("0"))
			{
				holder.voteDislikeRoot.setVisibility(View.VISIBLE);
				holder.voteDislikeCount.setText(content.getVote_down_count());
			}
			else
			{
				holder.voteDislikeRoot.setVisibility(View.GONE);
			}

			if (!content.getVote_middle_count().equals("")
					&& !content.getVote_middle_count().equals("0"))
			{
				holder.voteMiddleRoot.setVisibility(View.VISIBLE);
				holder.voteMiddleCount.setText(content.getVote_middle_count());
			}
			else
			{
				holder.voteMiddleRoot.setVisibility(View.GONE);
			}
		}

		/**
		 * Collects non-face pictures in list order, using the quoted message for replies, and
		 * skips one whose URL repeats the previous entry's. Example: pictures A, a reply quoting
		 * A, then B give [A, B]; tapping the reply selects index 0 and tapping B index 1. The
		 * clicked item is matched by the outer message's mid.
		 */
		private void bindPreviewList(GroupChatContent item,
				ImagePreviewHelper preview)
		{
			ArrayList<ImagePreviewHelper.ImagePreviewItem> images
				= new ArrayList<ImagePreviewHelper.ImagePreviewItem>();
			int currentIndex = 0;
			for (GroupChatContent chatItem : mChatContents)
			{
				GroupChatContent imageContent = getSourceContentWithParams(chatItem);
				if (imageContent.getParams().getMsg_type().equals("pic"))
				{
					if(!imageContent.getParams().getFace_type().equals(""))
					{
						continue;
					}

					if (images.size() == 0 || !imageContent.getParams()
							.getFile_url()
							.equals(images.get(images.size() - 1).url))
					{
						images.add(new ImagePreviewHelper.ImagePreviewItem(imageContent.getParams()
								.getFile_url(), imageContent.getParams().getSize()));
						if (item.getMid().equals(chatItem.getMid()))
						{
							currentIndex = images.size() - 1;
						}
					}
					else
					{
						if (item.getMid().equals(chatItem.getMid()))
						{
							currentIndex = images.size() - 1;
						}
					}
				}
			}

			preview.show(images, currentIndex,item);
		}

		/**
		 * Own images, bound through bindMeImage so upload progress can rebind the same row.
		 */
		public View createMeImageView(int position, View contentView)
		{
			ChatViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ChatViewHolder();
				contentView = mInflater.inflate(
						R.layout.chat_me_img_listarray, null);

				findCommonViews(holder, contentView);

				holder.nicknameText = (TextView) contentView
						.findViewById(R.id.chat_nickname);
				holder.chatRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_root);
				holder.imageRoot = (RelativeLayout) contentView
						.findViewById(R.id.chat_img_root);
				holder.chatImage = (GifImageView) contentView
						.findViewById(R.id.chat_img);
				holder.sendLayer = (ImageView) contentView
						.findViewById(R.id.chat_send_layer);
				holder.sendRateText = (TextView) contentView
						.findViewById(R.id.chat_send_rate);
				holder.sendRoot = (LinearLayout) contentView
						.findViewById(R.id.chat_send_root);
				holder.statusIcon = (ImageView) contentView
						.findViewById(R.id.imageView1);
				holder.voteLikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_like_root);
				holder.voteLikeCount = (TextView) contentView
						.findViewById(R.id.vote_like_count);
				holder.voteDislikeRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_dislike_root);
				holder.voteDislikeCount = (TextView) contentView
						.findViewById(R.id.vote_dislike_count);
				holder.voteMiddleRoot = (LinearLayout) contentView
						.findViewById(R.id.vote_middle_root);
				holder.voteMiddleCount = (TextView) contentView
						.findViewById(R.id.vote_middle_count);
				contentView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) contentView.getTag();
			}

			final GroupChatContent content = getContentAt(position);

			put((Object) holder, (Object) (GroupChatContent) getItem(position));

			bindMeImage(holder, content,
					(GroupChatContent) getItem(position));

			bindVoteCounts(content, holder);

			return contentView;
		}

		/**
		 * Binds an own picture. Sizing matches the other-image rule except that small faces are
		 * not doubled. realItem is the outer list item used for the preview; null, as from
		 * refreshMessageItem and SendPicTask, makes the preview start from content.
		 */
		public void bindMeImage(ChatViewHolder holder,
				final GroupChatContent content, final GroupChatContent realItem)
		{
			holder.chatImage.setImageResource(0);

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));

			int width = (int) UiUtils.parseFloat(content.getParams().getWidth(), 0.0F);
			int height = (int) UiUtils.parseFloat(content.getParams().getHeight(), 0.0F);

			float rate  = (float)width/height;

			// Same bounds as other images; here a small face is widened to the minimum like any
			// picture.
			if (width > mMaxWidth && height > mMaxHeight)
			{
				if((float)mMaxWidth/(float)mMaxHeight > rate)
				{
					height = mMaxHeight;
					width = (int) (height * rate);
				}
				else
				{
					width = mMaxWidth;
					height = (int)(width /rate);
				}
			}
			else if (width <= mMaxWidth && height <= mMaxHeight)
			{
				if (width < mMinWidth && height < mMinHeight)
				{
					width = mMinWidth;
					height = (int)(width/rate);
				}
			}
			else if (width > mMaxWidth)
			{
				width = mMaxWidth;
				height = (int)(width/rate);

				if(height < mMinHeight)
				{
					height = mMinHeight;
				}
			}
			else
			{
				height = mMaxHeight;
				width = (int)(height*rate);

				if(width < mMinWidth)
				{
					width = mMinWidth;
				}
			}

			LinearLayout.LayoutParams imageLayout = (LinearLayout.LayoutParams) holder.imageRoot
					.getLayoutParams();
			imageLayout.width = width;
			imageLayout.height = height;

			holder.imageRoot.setLayoutParams(imageLayout);

			holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
			holder.sendRoot.setPadding(0, bubblePadding, bubblePadding,
					bubblePadding);
			// A tap on the bubble does nothing by default; the failure branch below replaces this
			// listener for failed non-face pictures.
			holder.sendRoot.setOnClickListener(new UiUtils.NoOpClickListener());

			holder.chatImage.setImageDrawable(null);
			holder.chatImage.setImageResource(R.drawable.transparent);

			// Unconfirmed message: shows upload progress, the failure state and the local file
			// until the server URL exists.
			if (content.isFake())
			{
				holder.menuLayout.setOnClickListener(new UiUtils.NoOpClickListener());
				if (content.getSendPercent() > 0
						&& content.getSendPercent() < 100)
				{
					if (content.getParams().getFace_type().length() > 0)
					{
						holder.sendLayer.setVisibility(View.GONE);
						holder.sendRateText.setVisibility(View.GONE);
					}
					else
					{
						holder.sendRateText.setVisibility(View.VISIBLE);
						holder.sendLayer.setVisibility(View.VISIBLE);
					}
					holder.sendRateText.setText(content.getSendPercent() + "%");
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) holder.sendLayer
							.getLayoutParams();
					// The dark layer covers the part not yet uploaded: height 300 at 40 percent
					// gives a 180 px layer.
					layout.height = height * (100 - content.getSendPercent())
							/ 100;

					holder.sendLayer.setLayoutParams(layout);
				}
				else
				{
					holder.sendRateText.setVisibility(View.INVISIBLE);
					holder.sendLayer.setVisibility(View.INVISIBLE);
				}

				// Failed sends get the warning bubble, and a tap on bubble or image offers resend
				// or delete, except for faces.
				if (content.getMid().equals("-2"))
				{
					holder.sendRoot
							.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);

					holder.chatRoot.setPadding(0, bubblePadding, bubblePadding,
							bubblePadding);

					if (content.getParams().getFace_type().equals(""))
					{
						holder.sendRoot.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showResendDeleteDialog(content);
							}
						});
					}
					else
					{
						holder.sendRoot.setOnClickListener(new UiUtils.NoOpClickListener());
					}
				}
				else
				{
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.sendRoot.setPadding(0, bubblePadding, bubblePadding,
							bubblePadding);
					holder.sendRoot.setOnClickListener(new UiUtils.NoOpClickListener());
				}

				// Image source in order: bundled face resource, remote URL, then the local file
				// kept before upload.
				if (!content.getParams().getFace_type().equals("")
						&& AppConstants.getFaceIdByUrl(content.getParams().getFile_url()) != null)
				{
					holder.chatImage.setImageResource(AppConstants
							.getFaceIdByUrl(content.getParams().getFile_url()));
				}
				else if(!content.getParams().getFile_url().equals(""))
				{
					ImageLoader
						.getInstance().displayImage(content.getParams().getFile_url(),
								holder.chatImage,
								ImageOptions.getImageOptions(),
								mHeadLoadListener);
				}
				else
				{
					ImageLoader.getInstance().displayLocalImage(content.getParams().getFake_file_path(),
							holder.chatImage, ImageOptions.getImageOptions(), mHeadLoadListener);
				}

				if (content.getParams().getFace_type().equals(""))
				{
					holder.chatImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showResendDeleteDialog(content);
						}
					});
				}
				else
				{
					holder.chatImage.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}
			else
			{
				// Sent message: the menu opens the comment dialog, progress is hidden, and a tap
				// opens the preview.
				holder.menuLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showCommentDialog(content);
					}
				});

				holder.sendRateText.setVisibility(View.INVISIBLE);
				holder.sendLayer.setVisibility(View.INVISIBLE);

				if (!content.getParams().getFace_type().equals("")
						&& AppConstants.getFaceIdByUrl(content.getParams().getFile_url()) != null)
				{
					holder.chatImage.setImageResource(AppConstants
							.getFaceIdByUrl(content.getParams().getFile_url()));
				}
				else
				{
					ImageLoader.getInstance().displayImage(content.getParams().getFile_url(),
							holder.chatImage, ImageOptions.getImageOptions(), mHeadLoadListener);
				}

				if (content.getParams().getFace_type().equals(""))
				{
					holder.chatImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (realItem == null)
							{
								bindPreviewList(content, mImagePreviewHelper);
							}
							else
							{
								bindPreviewList(realItem, mImagePreviewHelper);
							}
						}
					});
				}
				else
				{
					holder.chatImage.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}

			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());

			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (mParentActivity.isGroupChat())
				{
					holder.avatarView.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}

			UiUtils.parseInt(content.getVote_count(), 0);

			// Faces hide the menu, progress, status and time and drop their backgrounds.
			if (content.getParams().getFace_type().length() > 0)
			{
				holder.menuLayout.setVisibility(View.GONE);

				holder.sendLayer.setVisibility(View.GONE);

				holder.sendRateText.setVisibility(View.GONE);

				holder.statusIcon.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);
				holder.sendRoot.setBackgroundResource(0);
				holder.imageRoot.setBackgroundResource(0);
			}
			else
			{
				holder.menuLayout.setVisibility(View.VISIBLE);

				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);

				holder.imageRoot.setBackgroundColor(0xff808081);
			}
		}

		/**
		 * Row content for a position, which for a reply is the quoted message.
		 */
		public GroupChatContent getContentAt(int position)
		{
			return getSourceContentWithParams((GroupChatContent) getItem(position));
		}

		// a reply shows the message it quotes
		public GroupChatContent getSourceContentWithParams(GroupChatContent newContent)
		{
			if (newContent.getParams() != null
					&& newContent.getParams().getSource_msg() != null)
			{
				return newContent.getParams().getSource_msg();
			}
			return newContent;
		}

		/**
		 * Views shared by the message layouts that call this.
		 */
		public void findCommonViews(ChatViewHolder holder, View contentView)
		{
			holder.avatarView = (ImageView) contentView
					.findViewById(R.id.chat_avatar);
			holder.timeText = (TextView) contentView
					.findViewById(R.id.chat_time);
			holder.menuLayout = (LinearLayout) contentView
					.findViewById(R.id.chat_menu);
		}

		/**
		 * Voice rows. The message goes into the bubble's tag, where playVoiceClick reads it back.
		 */
		public void bindCommonInfo(ChatViewHolder holder,
				final GroupChatContent content)
		{
			holder.chatRoot.setTag(content);

			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));
			// A read message shows chat_voice_not_play_icon; an unread one shows
			// chat_voice_playing_icon as a still image.
			if (content.isReaded())
			{
				holder.voiceIcon.setImageResource(R.drawable.chat_voice_not_play_icon);
			}
			else
			{
				holder.voiceIcon.setImageResource(R.drawable.chat_voice_playing_icon);
			}

			// isFake chooses between the send-state display and the playback display below.
			if (content.isFake())
			{
				holder.menuLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});

				// Failed: warning bubble and tap to resend or delete. Otherwise still sending: a
				// spinner and no tap action.
				if (content.getMid().equals("-2"))
				{
					holder.sendRoot
							.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRoot.setPadding(0, 0, 0, 0);
					holder.chatRoot.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showResendDeleteDialog(content);
						}
					});

					holder.voiceLoading.setVisibility(View.INVISIBLE);
					holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					holder.voiceIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.sendRoot
							.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.sendRoot.setPadding(0, 0, 0, 0);
					holder.chatRoot.setOnClickListener(new UiUtils.NoOpClickListener());

					holder.voiceLoading.setVisibility(View.VISIBLE);
					holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					holder.voiceIcon.setVisibility(View.INVISIBLE);

					holder.chatRoot.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}
			else
			{
				holder.menuLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showCommentDialog(content);
					}
				});

				if (content.getFrom().equals(
						mUser.getId()))
				{
					holder.sendRoot
							.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				}
				else
				{
					holder.sendRoot
							.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				}

				holder.sendRoot.setPadding(0, 0, 0, 0);
				// Playing: the animation runs and a tap stops playback. The playing icon's
				// drawable must be an AnimationDrawable in the layout, or the cast fails.
				if (content.isPlaying())
				{
					holder.voiceIcon.setVisibility(View.INVISIBLE);
					holder.voiceLoading.setVisibility(View.INVISIBLE);
					holder.voicePlayingIcon.setVisibility(View.VISIBLE);

					AnimationDrawable animationDrawable1 = (AnimationDrawable) holder.voicePlayingIcon
							.getDrawable();
					if (!animationDrawable1.isRunning())
					{
						animationDrawable1.start();
					}
					holder.chatRoot.setOnClickListener(stopVoiceClick);
				}
				else if (content.getSendPercent() == -2)
				{
					// Pending (-2): spinner, taps ignored.
					holder.voiceIcon.setVisibility(View.INVISIBLE);
					holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					holder.voiceLoading.setVisibility(View.VISIBLE);
					holder.chatRoot
							.setOnClickListener(new UiUtils.NoOpClickListener());
				}
				else
				{
					holder.voiceIcon.setVisibility(View.VISIBLE);
					holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					holder.voiceLoading.setVisibility(View.INVISIBLE);
					AnimationDrawable animationDrawable = (AnimationDrawable) holder.voicePlayingIcon
							.getDrawable();
					if (animationDrawable.isRunning())
					{
						animationDrawable.stop();
					}
					holder.chatRoot.setOnClickListener(playVoiceClick);
				}
			}
		}

		/**
		 * Text rows for own messages, also used by refreshMessageItem. Long presses copy the text.
		 */
		public void bindTextContent(ChatViewHolder holder,
				final GroupChatContent content)
		{
			holder.timeText.setText(UiUtils.getChatTime(content.getMid()));

			SpannableString spannable = EmojiManager.getInstance().parseEmoji(
					mParentActivity, content.getContent());

			holder.contentText.setText(spannable);

			holder.contentText.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					UiUtils.copyText((Context) mParentActivity, content.getContent(), "已复制到粘贴板" );

					return true;
				}
			});

			holder.chatRoot.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					UiUtils.copyText((Context) mParentActivity, content.getContent(), "已复制到粘贴板" );

					return true;
				}
			});

			UiUtils.bindTextLinks(holder.contentText,holder.chatRoot);

			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(
					content.getFrom());

			if (user != null)
			{
				ImageLoader
						.getInstance().displayImage(user.getAvatar(), holder.avatarView,
								ImageOptions.getAvatarOptions(),
								mHeadLoadListener);
				if (mParentActivity.isGroupChat())
				{
					holder.avatarView.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}

			// Unconfirmed text: warning bubble with resend on failure, plain bubble otherwise;
			// confirmed text opens the comment dialog.
			if (content.isFake())
			{
				if (content.getMid().equals("-2"))
				{
					holder.chatRoot
							.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.chatRoot.setPadding(bubblePadding, bubblePadding,
							bubblePadding, bubblePadding);

					holder.chatRoot.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showResendDeleteDialog(content);
						}
					});
				}
				else
				{
					holder.chatRoot
							.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.chatRoot.setPadding(bubblePadding, bubblePadding,
							bubblePadding, bubblePadding);

					holder.chatRoot.setOnClickListener(new UiUtils.NoOpClickListener());
				}
			}
			else
			{
				holder.chatRoot
						.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				holder.chatRoot.setPadding(bubblePadding, bubblePadding,
						bubblePadding, bubblePadding);

				holder.chatRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showCommentDialog(content);
					}
				});
			}
			// The whole row opens the comment dialog too, for sent and unsent text alike.
			holder.rowRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCommentDialog(content);
				}
			});
		}

		/**
		 * Reply block for the outer item; the name shown is looked up from the outer message's
		 * sender.
		 */
		public void bindReplyInfo(ChatViewHolder holder, int position)
		{
			final GroupChatContent content = (GroupChatContent) getItem(position);

			if (holder.sendRoot != null)
			{
				holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				holder.sendRoot.setPadding(0, 0, 0, 0);
			}

			// Replies only; other rows hide the block.
			if (content.getParams() != null
					&& content.getParams().getSource_msg() != null)
			{
				GroupInfoContent.GroupUser sourceUser = DataService.getInstance().getGroupUser(
						content.getFrom());
				holder.replyRoot.setVisibility(View.VISIBLE);
				if (sourceUser != null)
				{
					holder.replyText
							.setText(buildReplyText(sourceUser.getNickname(), content));
				}
				else
				{
					holder.replyText.setText(buildReplyText("", content));
				}
			}
			else
			{
				holder.replyRoot.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds "nick:content  time" with the name and text at 14dp in dark grey and the time at
		 * 12dp in light grey. Example: "Ann", "ok" and time "10:05" give "Ann:ok  10:05" with the
		 * first six characters large. An empty name drops the content, leaving only the small
		 * time.
		 */
		private Spannable buildReplyText(String nick, GroupChatContent content)
		{
			if (!nick.equals(""))
			{
				nick += (":" + content.getContent());
			}

			String nickname = nick;

			int nicknameSize = nickname.length();
			nickname += ("  " + UiUtils.getChatTime(content.getMid()));
			int totalLength = nickname.length();

			Spannable sp = new SpannableString(nickname);
			sp.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(14.0F)), 0, nicknameSize,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(12.0F)), nicknameSize,
					totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(0xff333333), 0, nicknameSize,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(0xff999999), nicknameSize,
					totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sp;
		}

		/**
		 * Icon for a task notice by msg_type and, for level and owner_statu, by value; unknown
		 * types get the transparent drawable.
		 */
		public int getTaskIconRes(GroupChatContent content)
		{
			int res = R.drawable.transparent;
			if (content.getParams() != null)
			{
				if (content.getParams().getMsg_type()
						.equals("tomato_clock_success"))
				{
					res = R.drawable.tomato_70_70;
				}
				else if (content.getParams().getMsg_type()
						.equals("add_owner"))
				{
					res = R.drawable.icon_task_claim;
				}
				else if (content.getParams().getMsg_type()
						.equals("end_date"))
				{
					res = R.drawable.icon_task_end_date;
				}
				else if (content.getParams().getMsg_type()
						.equals("create"))
				{
					res = R.drawable.icon_task_create;
				}
				else if (content.getParams().getMsg_type()
						.equals("del_owner"))
				{
					res = R.drawable.icon_task_delete;
				}
				else if (content.getParams().getMsg_type()
						.equals("task_comment"))
				{
					res = R.drawable.icon_task_comment;
				}
				else if (content.getParams().getMsg_type()
						.equals("level"))
				{
					// Unknown level values keep the transparent default.
					if (content.getParams().getValue()
							.equals("1-normal"))
					{
						res = R.drawable.icon_task_gray_flag;
					}
					else if (content.getParams().getValue()
							.equals("2-important"))
					{
						res = R.drawable.icon_task_green_flag;
					}
					else if (content.getParams().getValue()
							.equals("3-very_important"))
					{
						res = R.drawable.icon_task_red_flag;
					}
				}
				else if (content.getParams().getMsg_type()
						.equals("owner_statu"))
				{
					if (content.getParams().getValue()
							.equals("5-complete"))
					{
						res = R.drawable.icon_task_complete;
					}
					else if (content.getParams().getValue()
							.equals("6-not_complete"))
					{
						res = R.drawable.icon_task_not_complete;
					}
				}
				else if (content.getParams().getMsg_type()
						.equals("task_vote_up"))
				{
					res = R.drawable.chat_task_like_ico;
				}
				else if (content.getParams().getMsg_type()
						.equals("task_vote_middle"))
				{
					res = R.drawable.chat_task_question_ico;
				}
				else if (content.getParams().getMsg_type()
						.equals("task_vote_down"))
				{
					res = R.drawable.chat_task_dislike_ico;
				}
			}
			return res;
		}

		@Override
		public int getViewTypeCount()
		{
			return 13;
		}

		/**
		 * Order matters. System messages (payment notices split out) and task notices come first,
		 * then replies whose quoted message has an empty mid become blank rows, then files, then
		 * the current user's own messages, and the rest use other-side layouts. A reply counts as
		 * other even when sent by the current user, since realItem differs from content: an own
		 * reply quoting text gives viewTypeOtherText.
		 */
		@Override
		public int getItemViewType(int position)
		{
			final GroupChatContent content = getContentAt(position);
			GroupChatContent realItem = (GroupChatContent) getItem(position);

			if (content.getType().equals("system"))
			{
				if(content.getParams()!=null)
				{
					String msgType = content.getParams().getMsg_type();

					if(msgType.equals("group_pay_notice")
						|| msgType.equals("group_pay_will_exipre"))
					{
						return viewTypePayment;
					}
				}

				return viewTypeSystem;
			}
			else if (content.getType().equals("task_notice"))
			{
				return viewTypeTask;
			}
			else if (content != null && content != realItem
					&& content.getMid().equals(""))
			{
				return viewTypeBlank;
			}
			else if ((content.getType().equals("upload_file") && !content
					.getParams().getMsg_type().equals("pic"))
					|| content.getType().equals("share_file"))
			{
				if (content.getFrom().equals(
						mUser.getId()) && realItem == content)
				{
					return viewTypeMeFile;
				}
				else
				{
					return viewTypeOtherFile;
				}
			}
			else if (content.getFrom().equals(
					mUser.getId()) && realItem == content)
			{
				if (content.getParams().getMsg_type().equals("text"))
				{
					return viewTypeMeText;
				}
				else if (content.getParams().getMsg_type().equals("pic"))
				{
					return viewTypeMeImage;
				}
				else if (content.getParams().getMsg_type()
						.equals("voice"))
				{
					return viewTypeMeVoice;
				}
				else
				{
					return viewTypeBlank;
				}
			}
			else
			{
				if (content.getParams().getMsg_type().equals("text"))
				{
					return viewTypeOtherText;
				}
				else if (content.getParams().getMsg_type().equals("pic"))
				{
					return viewTypeOtherImage;
				}
				else if (content.getParams().getMsg_type()
						.equals("voice"))
				{
					return viewTypeOtherVoice;
				}
				else
				{
					return viewTypeBlank;
				}
			}
		}
	}

	/**
	 * Shared listeners set by bindCommonInfo: this one stops playback, the next plays the message
	 * stored in the clicked view's tag.
	 */
	private View.OnClickListener stopVoiceClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mChatHelper.stopVoice();
		}
	};

	private View.OnClickListener playVoiceClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			GroupChatContent downloadTag = (GroupChatContent) v.getTag();
			mChatHelper.playVoice(downloadTag.getParams().getFile_url(),
					downloadTag);
		}
	};

	/**
	 * For the host's back handling: closes an open face panel and reports the key as consumed,
	 * otherwise returns false.
	 */
	public boolean onBackKeyDown(int keyCode, KeyEvent event)
	{
		if (mInputPanel.isFaceShowing() && keyCode ==KeyEvent.KEYCODE_BACK )
		{
			mInputPanel.hideFacePanel();
			return true;
		}

		return false;
	}

	public void onFacePageSelected(int position)
	{
	}

	/**
	 * Last socket state acted on; starting empty means the first check applies a state. It
	 * survives pause, so after resume an unchanged state leaves the input bar as it was.
	 */
	private String lastNetState = "";
	private Handler mCheckNetHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			DataService.getInstance();
			String netState = DataService.socketState;
			// Unchanged state: check again in a second without touching the input.
			if (lastNetState.equals(netState))
			{
				mCheckNetHandler.sendEmptyMessageDelayed(0, 1000L);
			}
			else
			{
				System.out.println("mCheckNetHandler  " + netState);
				lastNetState = netState;
				// Three failure states cover the input, the start state shows connecting, and the
				// OK state uncovers it.
				if ((netState.equals("SOCKET_CONNECT_FIAL"))
						|| (netState.equals("SOCKET_CONNECT_NONE_FAIL"))
						|| (netState.equals("SOCKET_CONNECT_NONE")))
				{
					GroupChatFragment.this.showConnectFailed();
				}
				else if (netState.equals("SOCKET_CONNECT_START"))
				{
					showConnecting();
				}
				else if (netState.equals("SOCKET_CONNECT_OK"))
				{
					GroupChatFragment.this.showConnected();
				}
				// Other states change no UI but are still remembered.
				mCheckNetHandler.sendEmptyMessageDelayed(0, 1000L);
			}
		}
	};

	/**
	 * Uploads one queued picture. Progress reaches mProgressHandler, built on the thread that
	 * creates the task, which here is the UI thread, so rebinding happens on the UI thread.
	 */
	public class SendPicTask extends
			AsyncTask
	{

		private UploadFileResultContent uploadResult = null;
		private boolean running = false;
		private Handler mProgressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) mChatAdapter
						.findKey((Object) content);
				// Non-negative what is a percentage.
				if (msg.what >= 0)
				{
					content.setSendPercent(msg.what);
				}
				// -9527 marks a failed upload
				else if (msg.what == -9527)
				{
					content.setSendPercent(0);
					content.setMid("-2");
				}
				if (holder != null)
				{
					mChatAdapter.bindMeImage(holder, content, null);
				}
			}
		};
		/**
		 * The message being uploaded; the progress handler finds its row through this object.
		 */
		private GroupChatContent content;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return uploadInBackground((Void[])arg0);
		}

		@Override
		protected void onPostExecute(Object arg0)
		{
			onUploadFinished((Void)arg0);
		}

		SendPicTask(GroupChatContent content)
		{
			this.content = content;
		}

		/**
		 * Passes the msg_type as the upload type with the local path; progress goes to
		 * mProgressHandler.
		 */
		protected Void uploadInBackground(Void... params)
		{
			uploadResult = ApiClient.uploadFile(content.getParams().getMsg_type(),
					content.getParams().getFake_file_path(), mProgressHandler);

			return null;
		}

		/**
		 * running keeps the queue from starting this task twice; sending 0 first makes the row
		 * show the start of the upload.
		 */
		@Override
		protected void onPreExecute()
		{
			running = true;
			mProgressHandler.sendEmptyMessage(0);
			super.onPreExecute();
		}

		/**
		 * On success the local file is copied to the image cache under the new URL, the server's
		 * URL, size and dimensions replace the local ones, the row is set to 100 and the message
		 * is sent; on failure the row is marked failed.
		 */
		protected void onUploadFinished(Void result)
		{
			super.onPostExecute(result);
			if (UiUtils.isRequestSuccess(uploadResult, mParentActivity,false))
			{
				UiUtils.copyFile(
						content.getParams().getFake_file_path(),
						UiUtils.getImageCachePath(uploadResult.getData().getUrl()));
				content.getParams().setFile_url(uploadResult.getData().getUrl());
				content.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
				content.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
				content.getParams().setSize(uploadResult.getData().getSize());

				mProgressHandler.sendEmptyMessage(100);
				if (mParentActivity.isGroupChat())
				{
					DataService.getInstance().sendGroupMessage(content, false);
				}
				else
				{
					DataService.getInstance().sendP2pMessage(content, false);
				}
			}
			else
			{
				mProgressHandler.sendEmptyMessage(-9527);
			}
			// Removes itself from the queue and starts the next task not yet running.
			mUploads.remove(this);

			// start the next queued upload that is not running yet
			if (!mUploads.isEmpty())
			{
				Iterator<SendPicTask> itor = mUploads.iterator();
				while (itor.hasNext())
				{
					SendPicTask task = itor.next();
					if (!task.running)
					{
						task.executeOnExecutor(
								BaseRequestTask.EXECUTOR, new Void[0]);
						break;
					}
				}
			}
			// Cleared last, after the queue has moved on.
			running = false;
		}
	}

	/**
	 * Set once a check starts; fetchRemoteHistory creates no second task while it is non-null.
	 */
	private ChatCheckTask mChatCheckTask = null;

	/**
	 * Compares recent local mids with the server and adds what is missing. The mids are gathered
	 * in the constructor, on the calling thread, newest first and concatenated without a
	 * separator, skipping messages whose sender equals their target.
	 */
	private class ChatCheckTask extends
			AsyncTask
	{

		private ChatCheckContent checkResult;
		private StringBuilder midBuilder = new StringBuilder();
		private String chatType = "";
		private String targetId = "";

		public ChatCheckTask(String chatType, String targetId)
		{
			this.chatType = chatType;
			this.targetId = targetId;

			ArrayList<GroupChatContent> data = DataService.getInstance().getChatList(mGroupId);

			// collects the mids of the latest messages (at most 31) to compare with the server
			if (data != null && data.size() > 30)
			{
				// Example: with 50 messages the loop covers indices 49 down to 19.
				for (int i = data.size() - 1;
						i >= data.size() - 1 - 30; i--)
				{
					if (!data.get(i).getFrom().equals(data.get(i).getTarget()))
					{
						midBuilder.append(data.get(i).getMid());
					}
				}
			}
			else if (data != null)
			{
				for (int i = data.size() - 1; i >= 0; i--)
				{
					if (!data.get(i).getFrom().equals(data.get(i).getTarget()))
					{
						midBuilder.append(data.get(i).getMid());
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			Log.e("syline",chatType);
			Log.e("syline",targetId);
			Log.e("syline",midBuilder.toString());
			checkResult = ApiClient.checkChatList(chatType, targetId,
					midBuilder.toString());

			return null;
		}

		/**
		 * The time is stamped before the request, so a failed check still blocks another for five
		 * minutes.
		 */
		@Override
		protected void onPreExecute()
		{
			AppConstants.LONG_VALUE_MAP.put(mGroupId,
					System.currentTimeMillis());
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (UiUtils.isRequestSuccess(checkResult, mParentActivity, false))
			{
	          	if( checkResult.getData().getMessages() !=null
					&& !checkResult.getData().getMessages().isEmpty())
				{
	          		ArrayList<GroupChatContent> list = new ArrayList<GroupChatContent>();

	          		int size = checkResult.getData().getMessages().size();

					// The server list is added in reverse order, then saved, and the list reloads
					// with a scroll to the bottom.
					for(int i = size - 1; i >=0;i--)
					{
						list.add(checkResult.getData().getMessages().get(i));
					}

					DataService.getInstance().addNewMessages( mGroupId,
							list);
					DataService.getInstance().saveChatList( mGroupId);
					reloadChatList(true);
				}
			}
		}
	}

	/**
	 * Each message starts a ReadStateTask unless one is in flight; applyReadState schedules the
	 * next message, which closes the polling loop.
	 */
	private Handler mGetStateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if (mGetStateTask == null)
			{
				mGetStateTask = new ReadStateTask();
				mGetStateTask.executeOnExecutor(
						BaseRequestTask.EXECUTOR, new Void[0]);
			}
		}
	};

	/**
	 * In-flight poll, null when none; stopGetReadState cancels and clears it.
	 */
	private ReadStateTask mGetStateTask = null;

	private RelativeLayout				mReadStateRoot						= null;
	private boolean						mReadStateExpanded					= false;

	/**
	 * Users who have read the chat, replaced by each successful poll.
	 */
	private ArrayList<GroupInfoContent.GroupUser> mReadUsers = new ArrayList<GroupInfoContent.GroupUser>();

	private TextView		mReadStateText						= null;

	/**
	 * Fetches who has read this chat, by group id or by target user id.
	 */
	public class ReadStateTask extends AsyncTask
	{
		private ReadedUserListContent	result;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return loadInBackground((Void[])arg0);
		}

		@Override
		protected void onPostExecute(Object arg0)
		{
			applyReadState((Void)arg0);
		}

		/**
		 * Runs off the UI thread; without a profile the result stays null.
		 */
		protected Void loadInBackground(Void... params)
		{
			System.out.println("GetReadStateTask");
			if (mUser != null)
			{
				if (mParentActivity.isGroupChat())
				{
					result = ApiClient.getReadUsers(mGroupId,
							mUser.getId(), true);
				}
				else
				{
					result = ApiClient.getReadUsers(
							mParentActivity.getTargetUserId(), mUser.getId(),
							false);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Results apply only while mGetStateTask is still set, so a stopped loop does not restart.
		 * mReadUsers is replaced only on success with a non-empty message list; in group chats
		 * only users for whom DataService.getGroupUser returns a result are kept. The next poll is
		 * scheduled five seconds out whether or not the request succeeded.
		 */
		protected void applyReadState(Void res)
		{
			super.onPostExecute(res);

			if (mGetStateTask != null)
			{
				mGetStateTask = null;
				if (UiUtils.isRequestSuccess(result,
						mParentActivity, false)
						&& mChatContents != null && mChatContents.size() != 0)
				{
					// The old list is cleared only after the success check, so a failed poll
					// leaves the last readers shown.
					mReadUsers.clear();
					if(result.getData() !=null)
					{
						if (mParentActivity.isGroupChat())
						{
							for (GroupInfoContent.GroupUser user : result.getData())
							{
								if (DataService.getInstance().getGroupUser(user.getUser_id()) != null)
								{
									mReadUsers.add(user);
								}
							}
						}
						else
						{
							mReadUsers.addAll(result.getData());
						}
					}
					updateReadStateView(true);
				}
				scheduleReadState(false);
			}
		}
	}

	/**
	 * Loads one page of older history from before the oldest local message.
	 */
	public class LoadChatListTask extends
			AsyncTask
	{
		private ChatListContent result;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return loadInBackground((Void[])arg0);
		}

		@Override
		protected void onPostExecute(Object arg0)
		{
			showLoadResult((Void)arg0);
		}

		/**
		 * The mid of the oldest loaded message (index 0) is the paging cursor; an empty list sends
		 * an empty mid.
		 */
		protected Void loadInBackground(Void... params)
		{
			String lastMid = "";
			if (mChatContents != null && mChatContents.size() > 0)
			{
				lastMid = ( mChatContents.get(0))
						.getMid();
			}
			if (mParentActivity.isGroupChat())
			{
				result = ApiClient.getGroupChatList(
						mGroupId, lastMid, mUser.getId(),
						mUser.getToken());
			}
			else
			{
				result = ApiClient.getP2pChatList(mUser
						.getId(), mParentActivity.getTargetUserId(), lastMid, mUser
						.getToken());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Merges a page of older messages into DataService, saves it and reloads while keeping the
		 * scroll position.
		 */
		protected void showLoadResult(Void res)
		{
			super.onPostExecute(res);
			if (UiUtils.isRequestSuccess(result,
					mParentActivity, false))
			{
				if ((result.getData()) == null
						|| (result.getData()).size() == 0)
				{
					mLoadMoreController.showNoMore();
				}
				else
				{
					// a full page of 30 means more history may exist
					if ((result.getData()).size() == 30)
					{
						mLoadMoreController.showLoadMore(false);
					}
					else
					{
						mLoadMoreController.showNoMore();
					}

					// Group history gets this chat's id as rid before being merged; one-to-one
					// messages keep theirs.
					if (mParentActivity.isGroupChat())
					{
						for (GroupChatContent content : result
								.getData())
						{
							content.setRid(mGroupId);
						}
					}

					DataService.getInstance().addHistoryMessages(
							mGroupId, (result.getData()));
					DataService.getInstance().saveChatList(
							mGroupId);

					// Keeps the view still while rows are inserted above: the first child's offset
					// is read before reloading, then the row that was first, now at index n, is
					// placed at the same offset. Example: 30 new rows and an offset of -20 select
					// row 30 at -20.
					int top = mChatList.getChildAt(0).getTop();
					reloadChatList(false);
					mChatList.setSelectionFromTop(
							(result.getData()).size(),
							top);
				}
			}
			else
			{
				// Failure shows the load-more control again with true, where a full successful
				// page passes false.
				mLoadMoreController.showLoadMore(true);
			}
		}
	}
}
