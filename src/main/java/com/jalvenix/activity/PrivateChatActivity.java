/*
 * Runs a one-to-one private chat whose messages are deleted after being read. History is fetched
 * once into DataService. refreshChatList then pulls the stored list back into chatList, and
 * ChatAdapter draws each row by view type. Three polling handlers run only between onGroupsResume
 * and onPause. readCheckHandler confirms incoming text rows as seen, removeHandler deletes read
 * messages after a delay, and netCheckHandler mirrors the socket state in the input bar. Voice
 * messages move through ActivityHelper callbacks. Pictures go through a queue of FileUploadTask
 * instances that run one at a time; each sends its chat message once its upload succeeds.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.ChatSendCallback;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ContextPopup;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.LoadMoreController;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FetchByKeyTask;
import com.jalvenix.request.JoinedListRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements ChatSendCallback so the voice helper can report recording, upload, download and
 * playback events back through the onVoice methods below.
 */
public class PrivateChatActivity extends GroupsBaseActivity implements ChatSendCallback{
	
	/**
	 * Negative sentinels stored in a message's send percent, kept apart from the 0 to 100 upload
	 * percentages. bindVoiceBubble branches only on STATE_LOADING, so STATE_PLAYING and
	 * STATE_ERROR rows fall through to the idle, tap-to-play branch.
	 */
	private final static int STATE_LOADING = -2;
	private final static int STATE_PLAYING = -3;
	private final static int STATE_ERROR = -4;
	
	/**
	 * Time in milliseconds that an incoming message stays after being marked read. removeHandler
	 * uses a one-second threshold for the user's own messages instead.
	 */
	private final static int OTHER_DESTRUCT_DELAY_MS = 1000 * 9;
	
	/**
	 * Values returned by getItemViewType. getView builds rows only for the text, picture, voice,
	 * system and empty types.
	 */
	private final static int VIEW_TYPE_ME_TEXT         = 0;
	private final static int VIEW_TYPE_OTHER_TEXT      = 1;
	private final static int VIEW_TYPE_ME_VOICE        = 2;
	private final static int VIEW_TYPE_OTHER_VOICE     = 3;
	private final static int VIEW_TYPE_ME_PIC          = 4;
	private final static int VIEW_TYPE_OTHER_PIC       = 5;
	private final static int VIEW_TYPE_SYSTEM          = 6;
	private final static int VIEW_TYPE_TASK_NOTICE     = 7;
	private final static int VIEW_TYPE_RESERVED_8      = 8;
	private final static int VIEW_TYPE_FILE            = 9;
	private final static int VIEW_TYPE_ME_FILE         = 10;
	private final static int VIEW_TYPE_EMPTY           = 11;
	private final static int VIEW_TYPE_PAY_NOTICE      = 12;
	private final static int VIEW_TYPE_RESERVED_13     = 13;
	
	/**
	 * Converted to pixels once, when the class is initialised, and reused as the padding on all
	 * four sides of text and picture bubbles.
	 */
	private final static int BUBBLE_PADDING  =  UiUtils.dip2px(10.0f);
	
	
	
	public static String SSL_CHAT_ACTION = "action.notify.sslChat";
	/**
	 * Posting a message instead of calling directly defers the focus request and the soft keyboard
	 * to a later pass of the main message loop, after setInputMode has finished changing
	 * visibilities.
	 */
	private final Handler focusHandler = new Handler(){
        public void handleMessage(Message message) {
    		inputEditText.requestFocus();
    		UiUtils.showSoftInput(PrivateChatActivity.this, inputEditText);
            super.handleMessage(message);
        }
	};
	
	/**
	 * Polls every 300 ms for messages whose countdown has run out. For example, an incoming
	 * message marked read at time t is removed on the first poll at or after t+9000, so at the
	 * latest about t+9300. An own message goes after 1000 ms. When paused, the handler returns
	 * without re-arming, and onGroupsResume restarts it.
	 */
	private final Handler removeHandler = new Handler(){	
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(isPaused){
            	return;
            }
            // Matches are collected first and removed afterwards, because removing from
            // selfDestructList inside the for-each loop would throw a
            // ConcurrentModificationException.
            ArrayList<GroupChatContent> removeList = new ArrayList<GroupChatContent>();
            for(GroupChatContent content : selfDestructList){
        		Long interval =  (System.currentTimeMillis() - content.getRemoveTime());
        		// getRemoveTime is the moment addSelfDestructMessage stamped when the message
        		// entered the list, so interval is how long its countdown has run.
        		if (interval >= OTHER_DESTRUCT_DELAY_MS && !content.getFrom().equals(GroupsBaseActivity.currentUser.getId())) {
            		System.out.println("remove " + content.getContent());
        			removeList.add(content);
        		}else if(interval >= 1000 && content.getFrom().equals(GroupsBaseActivity.currentUser.getId())) {
            		System.out.println("remove " + content.getContent());
        			removeList.add(content);
        		}
            }
            // The store is updated before refreshChatList so that the reload no longer contains
            // the removed messages. The cached files are deleted only after the rows are gone.
            if(!removeList.isEmpty()){
            	selfDestructList.removeAll(removeList);
            	for(GroupChatContent content : removeList){
            		DataService.getInstance().removeMessage(groupId, content);
            	}
            	refreshChatList(false);
            	for(GroupChatContent content : removeList){
            		deleteLocalFile(content);
            	}
            }
            // Re-arms the loop. Only the isPaused early return and onPause's removeMessages stop
            // it.
            removeHandler.sendEmptyMessageDelayed(0, 300);           
        }
	};
	
	/**
	 * Confirms that incoming text messages were really on screen by requiring two sightings at
	 * least 300 ms apart. Example: at a poll at t=0 a row is new, so it gets checkTime 0 and goes
	 * into pendingCheckList. At the poll at t=400 it is still visible and 400 > 300, so it starts
	 * self-destructing. A row that scrolls away in between drops out, because pendingCheckList is
	 * rebuilt on every pass.
	 */
	private final Handler readCheckHandler = new Handler(){	
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(isPaused){
            	return;
            }
	    	// first and count bound the adapter positions of the rows currently attached to the
	    	// list. Capping count at getCount keeps getItem within the adapter's items.
	    	int first = chatListView.getFirstVisiblePosition();
	    	int count = chatListView.getChildCount() + first;
	    	if(count > chatAdapter.getCount()){
	    		count = chatAdapter.getCount();
	    	}

            ArrayList<GroupChatContent> checkList = new ArrayList<GroupChatContent>();
            for(int i = first; i < count; i++){
        		GroupChatContent content = (GroupChatContent) chatAdapter.getItem(i);
	    		if(content != null){
	    			if(count -1 == i && isTextMessage(content)){
	    				View view = chatListView.getChildAt(i-first);
	    				System.out.println("check last " + content.getContent() + " " + view.getBottom() + " " + (chatListView.getBottom() - UiUtils.dip2px(80.0f)));
	    				if(view.getBottom() - (chatListView.getBottom() - UiUtils.dip2px(50.0f)) > UiUtils.dip2px(6.0f)){
	    					continue;
	    				}
	    			}
		    		// Only incoming text messages not already counting down are tracked. Own
		    		// messages and media never enter this check.
		    		if (isTextMessage(content) && !selfDestructList.contains(content)) {
						// Seen on the previous pass as well. This is the second sighting, which
						// may confirm the message if enough time has passed.
						if (pendingCheckList.contains(content)) {// double check
							pendingCheckList.remove(content);
							if ((System.currentTimeMillis() - content.getCheckTime() > 300)) {
								addSelfDestructMessage(content);
			            		System.out.println("check ok " + content.getContent());
			            	} else {
			            		// count again
								content.setCheckTime(System.currentTimeMillis());
			            		checkList.add(content);
			            		System.out.println("check fail time short" + content.getContent());
			            	}
						} else {
							// first check , just mark check time
							content.setCheckTime(System.currentTimeMillis());
		            		checkList.add(content);
		            		System.out.println("check fail not in" + content.getContent());
						}
					}
	    		}
	    	}
	    	// pendingCheckList now holds only this pass's first or renewed sightings. Read
	    	// receipts go out for those same messages, one second later through
	    	// readReceiptHandler.
	    	pendingCheckList.clear();
	    	pendingCheckList.addAll(checkList);
	    	sendReadReceipts(checkList);
	    	readCheckHandler.sendEmptyMessageDelayed(0, 400);
	    	// While any message is counting down, the list is redrawn every pass so that the
	    	// seconds label in getOtherTextView keeps updating.
	    	if(!selfDestructList.isEmpty()){
	    		chatAdapter.notifyDataSetChanged();
	    	}
        }
	};

	private ListView chatListView;
	private ChatAdapter chatAdapter;
	
	private RelativeLayout bottomCoverLayout;
	
	private LinearLayout voiceRootLayout;
	private LinearLayout textRootLayout;
	private RelativeLayout textModeButton;
	private RelativeLayout voiceModeButton;
	private RelativeLayout voiceButton;
	private TextView voiceStateText;
	
	private EditText inputEditText;
	private RelativeLayout picButton;
	private RelativeLayout sendButton;
	
	private RelativeLayout bottomRootLayout;
	
	private ActivityHelper voiceManager;
	
	private KeyboardLayout keyboardLayout;
	
	/**
	 * Replaced wholesale by refreshChatList with whatever DataService returns for groupId, so a
	 * reference held across a refresh can be stale.
	 */
	private ArrayList<GroupChatContent>	chatList = new ArrayList<GroupChatContent>();
	/**
	 * Messages whose deletion countdown has started. Entries are added only by
	 * addSelfDestructMessage and removed only by removeHandler.
	 */
	private ArrayList<GroupChatContent> selfDestructList = new ArrayList<GroupChatContent>();
	/**
	 * Incoming text messages seen once by readCheckHandler and waiting for a second sighting.
	 */
	private ArrayList<GroupChatContent> pendingCheckList = new ArrayList<GroupChatContent>();
	
	/**
	 * Key read from the intent. It may carry the "ssl_" prefix that getRealGroupId strips.
	 * DataService message storage uses this full form, while user lookups and the history request
	 * use the stripped id.
	 */
	private String groupId = "";
	/**
	 * Upper bubble bounds in pixels, set in initViews. The lower bounds below are fixed at 50 dp.
	 * bindPicBubble scales picture bubbles between them.
	 */
	private int maxBubbleWidth = 0;
	private int maxBubbleHeight = 0;
	private int minBubbleWidth = UiUtils.dip2px(50.0f);
	private int minBubbleHeight = UiUtils.dip2px(50.0f);
	
	/**
	 * True while the finger on the voice button has been dragged more than 200 px above it. On
	 * release it decides between cancelling and finishing the recording.
	 */
	private boolean isVoiceCancelled = false;
	private int counter = 0;
	/**
	 * Set in onPause and cleared in onGroupsResume. The three polling handlers check it and stop
	 * re-arming themselves while it is true.
	 */
	private boolean isPaused = false;
	
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private TextView chatStateText;
	
	/**
	 * Used only for its loading indicator during the history request. The load-more callback is
	 * empty, so no paging happens.
	 */
	private LoadMoreController chatListHelper = null;
	private FetchByKeyTask historyTask = null;
	
	/**
	 * Non-null only while the picture popup is open. dispatchTouchEvent closes it on the next
	 * finger lift, and its dismiss listener clears this field again.
	 */
	private ContextPopup contextPopup = null;
    /**
     * views must exist before the voice helper is initialised, because init receives
     * keyboardLayout. A chat whose stripped id equals the current user's own id closes
     * immediately. Otherwise unread counts are reset, history is requested and the chat service is
     * started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	groupId =  getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
    	setContentView(R.layout.activity_private_chat);
    	initViews();
    	if(voiceManager == null){
    		voiceManager = new ActivityHelper(this);
    		voiceManager.setCallback(this);
    		voiceManager.init(savedInstanceState, keyboardLayout);
    	}
    	if(this.getRealGroupId().equals(currentUser.getId())){
    		this.finish();
    	}else{
    		DataService.getInstance().resetUnread(groupId);
    		loadHistory();
    		ChatService.getInstance().start();
    	}
    }
    
    /**
     * Example: "ssl_42" becomes "42". replaceFirst treats its first argument as a regex, and
     * "ssl_" contains no special characters, so it matches literally. An id without the prefix is
     * returned unchanged.
     */
    private String getRealGroupId(){
    	return this.groupId.replaceFirst("ssl_", "");
    }
    
    /**
     * Starts empty, so the first poll always differs from the real state and the input bar gets
     * updated once.
     */
    private String lastNetState = "";
	/**
	 * Polls the socket state once a second and touches the input bar only when the state string
	 * changes.
	 */
	private Handler netCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isPaused){
            	return;
            }
            DataService.getInstance();
        	// Reads a static state string. Only the states named below change the UI; any other
        	// value is recorded as the last state but leaves the bar as it was.
        	String state = DataService.socketState;
        	if(lastNetState.equals(state)){
        		netCheckHandler.sendEmptyMessageDelayed(0, 1000);
        		return;
        	}
        	System.out.println("mCheckNetHandler  " + state);
        	lastNetState = state;
        	if (state.equals("SOCKET_CONNECT_FIAL") || state.equals("SOCKET_CONNECT_NONE_FAIL") || state.equals("SOCKET_CONNECT_NONE")) {
        		showConnectFailed();
        	}else if(state.equals("SOCKET_CONNECT_START")){
        		showConnecting();
        	}else if(state.equals("SOCKET_CONNECT_OK")){
        		showConnected();
        	}
	    	netCheckHandler.sendEmptyMessageDelayed(0, 1000);
       }
       
    };
	/**
	 * With right set, the check runs at once under message code 200; otherwise after a second
	 * under code 0. Both branches clear pending code 0 messages first, so a restart never doubles
	 * the one-second loop. Each handled message re-arms with code 0.
	 */
	private void startNetCheck(boolean right) {
		System.out.println("startCheckNet");
		netCheckHandler.removeMessages(0);
		if (right) {
			netCheckHandler.sendEmptyMessage(200);
		} else {
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}
	/**
	 * Removes only code 0 messages. An immediate code 200 check still queued will run, but while
	 * isPaused is set it returns without re-arming.
	 */
	private void stopNetCheck() {
		System.out.println("stopCheckNet");
		netCheckHandler.removeMessages(0);
	}
    /**
     * Clears the draft and lays a cover over the input area. A tap on the cover asks DataService
     * to reconnect and runs the state check immediately instead of waiting for the next one-second
     * poll.
     */
    private void showConnectFailed(){
    	inputEditText.setText("");
		inputEditText.setHint("连接失败,点击重连");
    	inputEditText.clearFocus();
    	inputEditText.setHintTextColor(0xFFFB5130);
    	bottomCoverLayout.setVisibility(View.VISIBLE);
    	bottomCoverLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DataService.getInstance().reconnect(false);
				startNetCheck(true);
			}
		});
    }
    /**
     * The cover's click listener does nothing. It replaces the reconnect listener, so taps are
     * absorbed while connecting and the input cannot be used.
     */
    private void showConnecting(){
    	inputEditText.setText("");
		inputEditText.setHint("连接中...");
    	inputEditText.clearFocus();
    	inputEditText.setHintTextColor(0xFF999999);
    	bottomCoverLayout.setVisibility(View.VISIBLE);
    	bottomCoverLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
    }
    /**
     * Only the hint and the cover change here. Any draft was already cleared when a failed or
     * connecting state was shown.
     */
    private void showConnected(){
    	inputEditText.setHint("发送私密消息...");
    	inputEditText.setHintTextColor(0xFF999999);
    	bottomCoverLayout.setVisibility(View.GONE);
    }
	
	/**
	 * Example at 2 px per dp: maxBubbleWidth is 240 px and maxBubbleHeight is 240 × 4 / 3 = 320
	 * px.
	 */
	private void initViews(){
		maxBubbleWidth = UiUtils.dipToPx(this,120);
		maxBubbleHeight = maxBubbleWidth * 4/3;
		
		chatListView = (ListView)this.findViewById(R.id.page_groups_chat_chat_list);
		
		chatListHelper = new LoadMoreController(this, chatListView, new LoadMoreController.LoadMoreListener() {
			
			public void onLoadMore() {}
		});
		chatListHelper.hideLoading();
		
		
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		chatListView.setOnItemClickListener(chatAdapter);
		
		keyboardLayout = (KeyboardLayout) this.findViewById(R.id.page_groups_chat_root);
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			
			public void onStateChanged(int state) {
				// For keyboard state -3 the list scrolls to the end after a 50 ms delay, giving
				// the resized layout time to settle before the position is set.
				if(state == -3){
					keyboardLayout.postDelayed(new Runnable() {
						
						public void run() {
							scrollToBottom(true);
						}
					}, 50);
				}
			}
		});
		bottomRootLayout = (RelativeLayout) this.findViewById(R.id.groups_chat_bottom_root);
		
		initBottomViews();
		
		// Hides the keyboard on any touch of the list. Returning false lets the list still scroll
		// and handle clicks.
		chatListView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideSoftInput(PrivateChatActivity.this, inputEditText);
				return false;
			}
		});
		
		this.titleLeftButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftButton.setOnClickListener(new OnClickListener() {
			
			// Resets unread before closing, just as onKeyDown does for the back key.
			public void onClick(View v) {
		    	DataService.getInstance().resetUnread(groupId);
				PrivateChatActivity.this.finish();
			}
		});
		this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		
		this.titleRightButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
		this.titleRightButton.setVisibility(View.INVISIBLE);
		
		this.chatStateText = (TextView)findViewById(R.id.title_chat_state);
	}
	
	/**
	 * Closes the screen when the chat partner is no longer known to DataService. The first resume
	 * skips the refresh because loadHistory refreshes when its result arrives. isPaused is cleared
	 * before the handlers are started so that their first run does not exit at once.
	 */
	@Override
	public void onGroupsResume(boolean initData) {
		GroupInfoContent.GroupUser group = DataService.getInstance().getGroupUser(this.getRealGroupId());
		if(group!= null){
			this.titleLeftText.setText(group.getNickname());
			if(!isFirstLoad){
				refreshChatList(false);
			}
			isPaused = false;
			isFirstLoad = false;
			voiceManager.resume();
			// The staggered delays start deletion checks at 100 ms, read checks at 200 ms and the
			// network check immediately.
			removeHandler.sendEmptyMessageDelayed(0, 100);
			readCheckHandler.sendEmptyMessageDelayed(0, 200);
			this.startNetCheck(true);
		}else{
			this.finish();
		}
	}
	boolean isFirstLoad = true;
	
	
	/**
	 * Reloads from the store, then restarts countdowns for already-read messages, updates the
	 * title hint, redraws, and scrolls (forced or only when near the end).
	 */
	private void refreshChatList(boolean scroll) {
		chatList = DataService.getInstance().getChatList(groupId);
		markSslRead();
		updateEmptyHint();
		if(chatAdapter != null){
			chatAdapter.notifyDataSetChanged();
		}
		scrollToBottom(scroll);
	}
	
	/**
	 * Wires the text and voice input bars and the picture and send buttons, then starts in text
	 * mode with the button state matching the empty draft.
	 */
	public void initBottomViews() {
		this.bottomCoverLayout  = (RelativeLayout)this.findViewById(R.id.bottom_cover);
		this.voiceRootLayout = (LinearLayout)findViewById(R.id.groups_chat_bottom_voice_root);
		this.textRootLayout = (LinearLayout)findViewById(R.id.groups_chat_bottom_text_root);
		textModeButton = (RelativeLayout)findViewById(R.id.groups_chat_text_mode_btn);
		textModeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				setInputMode(false);
			}
		});
		
		this.voiceModeButton = (RelativeLayout) findViewById(R.id.groups_chat_voice_mode_btn);
		this.voiceModeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				setInputMode(true);
			}
		});
		
		this.voiceButton = (RelativeLayout)findViewById(R.id.groups_chat_voice_btn);
		// Press starts recording and release finishes or cancels it. Moves toggle cancelling at y
		// = -200, relative to the button's top. Example: a finger 250 px above the button gives y
		// = -250, which switches to the cancel hint; sliding back to -100 restores the record
		// hint. Returning true keeps the whole gesture on this view.
		this.voiceButton.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					voiceManager.startRecord(0);
					voiceStateText.setText("松开发送");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_secret);
					isVoiceCancelled = false;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(isVoiceCancelled){
						voiceManager.cancelRecord();
					}else{
						voiceManager.finishRecord();
					}
					voiceStateText.setText("按住说话");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(event.getY() < -200 && !isVoiceCancelled){
						isVoiceCancelled = true;
						voiceManager.showCancelHint();
					}else if(event.getY() >= -200 && isVoiceCancelled){
						isVoiceCancelled = false;
						voiceManager.showRecordHint();
					}
				}
				return true;
			}
		});
		this.voiceStateText = (TextView)findViewById(R.id.groups_chat_voice_state);
		
		this.inputEditText = (EditText) this.findViewById(R.id.groups_chat_edittext);
		this.inputEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is reported for the Enter key when no editor action is configured, so
				// Enter sends the same way the send button does. Input is trimmed, and blank text
				// is ignored without clearing the field.
				if(actionId == EditorInfo.IME_NULL){
					String content = inputEditText.getText().toString().trim();
					if(content != null && !content.equals("")){
						inputEditText.setText("");
						DataService.getInstance().sendTextMessage(groupId, content);
						// Once the user has sent something, the chat is no longer flagged as new,
						// which changes what updateEmptyHint shows for an empty list.
						clearNewChatFlag();
					}
				}
				return true;
			}
		});
		this.inputEditText.addTextChangedListener(new TextWatcher() {
			
			CharSequence before;
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				before = s;
			}
			
			// Runs after every edit to swap between the picture button (empty draft) and the send
			// button (any characters).
			public void afterTextChanged(Editable s) {
				updateSendButtonState();
			}
		});
		
		this.picButton = (RelativeLayout) findViewById(R.id.groups_chat_pic_btn);
		this.picButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showAttachMenu();	
			}
		});
		
		sendButton = (RelativeLayout) findViewById(R.id.groups_chat_send_btn);
		sendButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String content = inputEditText.getText().toString().trim();
				if(content != null && !content.equals("")){
					inputEditText.setText("");
					DataService.getInstance().sendTextMessage(groupId, content);
					clearNewChatFlag();
				}
			}
		});
		setInputMode(false);
		updateSendButtonState();
	}
	
	private void updateSendButtonState(){
		if(inputEditText.getText().toString().length() > 0){
			sendButton.setVisibility(View.VISIBLE);
			picButton.setVisibility(View.GONE);
		}else{
			sendButton.setVisibility(View.GONE);
			picButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * With force set, the list jumps past the last message. Otherwise it follows only when the
	 * last row is visible and hangs less than 130 dp below the list's bottom. Example at 1 px per
	 * dp: list height 1000, last row top 900 and height 200 give 900 + 200 - 1000 = 100 < 130, so
	 * it scrolls.
	 */
	public void scrollToBottom(boolean force) {
		
		if(chatList != null){
			Log.v("ChatTest", "getLastVisiblePosition" + this.chatListView.getLastVisiblePosition());
			Log.v("ChatTest", "mChatList.size()" +  this.chatList.size());
			if(force) {
				this.chatListView.setSelection(this.chatList.size() + 1);
			}else if(this.chatListView.getLastVisiblePosition() >= this.chatList.size() - 1){
				View lastItemView = this.chatListView.getChildAt(this.chatListView.getLastVisiblePosition() - this.chatListView.getFirstVisiblePosition());
				if(lastItemView != null){
					int lastViewHeight = lastItemView.getMeasuredHeight();
					if(lastItemView.getTop() + lastViewHeight - this.chatListView.getHeight() < UiUtils.dip2px(130.0f)){
						this.chatListView.setSelection(this.chatList.size() + 1);
					}
				}
			}
		}
		
	}

	@Override
	public void onVoiceRecordStart(Object content) {
	}

	@Override
	public void onVoiceRecordCancel(Object content) {
	}

	private void requestInputFocus() {
		this.focusHandler.sendEmptyMessage(0);
	}
	/**
	 * Stamps the countdown start and sets the read flag. The flag drives the read label and the
	 * countdown text. A message already in the list keeps its original stamp.
	 */
	private void addSelfDestructMessage(GroupChatContent message) {
		if(!selfDestructList.contains(message)){
    		System.out.println("add " + message.getContent());
    		message.setSslRead(true);
			message.setRemoveTime(System.currentTimeMillis());
			selfDestructList.add(message);
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Incoming text only: the sender must differ from the current user. This is the condition for
	 * read tracking and for read receipts.
	 */
	private boolean isTextMessage(GroupChatContent message) {
		return !message.getFrom().equals(currentUser.getId()) && message.getParams().getMsg_type().equals("text");
	}
	/**
	 * Incoming pictures and voice clips. These are counted for DataService's media count and are
	 * the only messages sendVoiceReadReceipt acts on.
	 */
	private boolean isMediaMessage(GroupChatContent message) {
		return !message.getFrom().equals(currentUser.getId()) &&(message.getParams().getMsg_type().equals("pic")|| message.getParams().getMsg_type().equals("voice"));
	}
	/**
	 * Voice mode hides the text bar and the keyboard. Text mode shows the send button and
	 * refocuses the field when a draft exists; otherwise it restores the default hint and shows
	 * the picture button.
	 */
	private void setInputMode(boolean isVoiceMode) {
		if(isVoiceMode){
			this.voiceRootLayout.setVisibility(View.VISIBLE);
			textRootLayout.setVisibility(View.GONE);
			this.sendButton.setVisibility(View.GONE);
			this.picButton.setVisibility(View.VISIBLE);
			UiUtils.hideSoftInput(this, inputEditText);
		}else{
			this.voiceRootLayout.setVisibility(View.GONE);
			textRootLayout.setVisibility(View.VISIBLE);
			if(!inputEditText.getText().toString().equals("")){
				this.sendButton.setVisibility(View.VISIBLE);
				this.picButton.setVisibility(View.INVISIBLE);
				this.requestInputFocus();
			}else{
				this.inputEditText.setHint("发送私密消息...");
		    	this.inputEditText.setHintTextColor(0xFF999999);
				this.sendButton.setVisibility(View.INVISIBLE);
				this.picButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Serves rows from chatList and keeps a holder-to-message mapping. put records the mapping,
	 * and findKey(message) finds it later so that voice and upload callbacks can rebind a single
	 * visible row without a full refresh.
	 */
	public class ChatAdapter extends KeyValueAdapter implements OnItemClickListener {
        
		public int getCount() {
			return chatList == null? 0 : chatList.size();
		}

		
        /**
         * Returns null for positions past the end instead of throwing, which readCheckHandler
         * relies on through its null check.
         */
        public Object getItem(int position) {
        	return chatList != null && position < chatList.size() ? chatList.get(position): null;
        }

		
        public long getItemId(int position) {
        	return  0;
        }
        
        
		/**
		 * Dispatches on getItemViewType. Because ListView only recycles convertViews of the same
		 * type, each branch can safely reuse the holder it finds in the view's tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = this.getItemViewType(position);
			if(type == VIEW_TYPE_ME_TEXT){
				return getMyTextView(position,convertView);
			}else if(type == VIEW_TYPE_OTHER_TEXT){
				return getOtherTextView(position,convertView);
			}else if(type == VIEW_TYPE_ME_PIC){
				return getMyPicView(position, convertView);
			}else if(type == VIEW_TYPE_OTHER_PIC){
				return getOtherPicView(position, convertView);
			}else if(type == VIEW_TYPE_ME_VOICE){
				return getMyVoiceView(position, convertView);
			}else if(type == VIEW_TYPE_OTHER_VOICE){
				return getOtherVoiceView(position, convertView);
			}else if(type == VIEW_TYPE_SYSTEM){
			    return this.getStatView(position, convertView);
	    	}else if(type == VIEW_TYPE_EMPTY){
	    		return getPlaceholderView(position, convertView);
	    	}
			return null;
		}
		/**
		 * One holder type shared by every row layout. Each builder fills only the fields its
		 * layout has, so a field read by the wrong bind method would be null.
		 */
		public class ViewHolder{
	    	ImageView avatarView;
	    	TextView nicknameView;
	    	TextView timeView;
	    	TextView scoreView;
	    	ImageView tickView;
	    	LinearLayout bubbleRootView;
	    	RelativeLayout imageRootView;
	    	GifImageView pictureView;
	    	Button watchButton;
	    	ImageView sendLayerView;
	    	TextView sendRateView;
	    	LinearLayout sendRootView;
	    	TextView contentView;
	    	
	    	ImageView voiceIconView;
	    	ImageView voicePlayingIconView;
	    	ProgressBar voiceLoadingView;
	    	
	    	TextView statTextView;
	    	ImageView extraView;
	    }
		
		/**
		 * Row for system messages: only the message content as text.
		 */
		public View getStatView(int position, View convertView) 
    	{
    		ViewHolder holder = null;
    		
    		if(convertView == null)
    		{
    			holder = new ViewHolder();
    			
    			convertView = getLayoutInflater().inflate(R.layout.chat_me_text_invite_stat, null);
    			
    			holder.statTextView = (TextView)convertView.findViewById(R.id.chat_stat_text);
    			
    			convertView.setTag(holder);
    		}
    		else
    		{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		GroupChatContent item = (GroupChatContent)getItem(position);
    		
    		if(item != null)
    		{
    			holder.statTextView.setText(item.getContent());
    		}  		
    		return convertView;
    	}
		
		/**
		 * Inflated and returned as is, with no binding, for rows that should show nothing.
		 */
		public View getPlaceholderView(int position, View convertView) 
    	{ 		
    		if(convertView == null)
    		{
    			convertView = getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
    		}
    		return convertView;
    	}
    	
		
        /**
         * Incoming text rows show seconds left instead of a read label. Example: 3500 ms after the
         * stamp, 3500 / 1000 = 3 in long division, so 10 - 3 = 7 is shown. Negative results are
         * shown as 1. This builder does not call put, so findKey cannot find these rows.
         */
        public View getOtherTextView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_text, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			holder.contentView = (TextView)convertView.findViewById(R.id.chat_content);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		// Gives the bubble a listener that does nothing, so clicks on it are consumed.
    		holder.bubbleRootView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
				}
			});
    		
    		if(content.isSslRead()){
    			int score =  (int)(10 - (System.currentTimeMillis() - content.getRemoveTime())/1000) ;
    			if(score < 0){
    				score = 1;
    			}
    			holder.scoreView.setText(score + "秒后销毁");
    			holder.scoreView.setVisibility(View.VISIBLE);
    		}else{
    			holder.scoreView.setVisibility(View.GONE);
    		}
    		holder.timeView.setText(UiUtils.formatMessageTime(content.getMid()));
    		holder.contentView.setText(content.getContent());
    		UiUtils.setupTextBubble(holder.contentView,holder.bubbleRootView);
    		final GroupInfoContent.GroupUser u = DataService.getInstance().getGroupUser(getRealGroupId());
    		if(u != null){
    			ImageLoader.getInstance().displayImage(u.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    			// Opens the partner's profile, except when the stored user is the current user.
    			holder.avatarView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(!u.getUser_id().equals(GroupsBaseActivity.currentUser.getId())){
							ActivityNavigator.toUserInfo(PrivateChatActivity.this,u);
						}
					}
				});
    		}
    		holder.nicknameView.setVisibility(View.GONE);
    		return convertView;
        }
	    
	    
		
		/**
		 * content is the source message used for display, while pc is the raw list item. The
		 * holder is keyed by the raw item, which is the object later callbacks pass to findKey.
		 */
		public View getMyTextView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_text, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			holder.contentView = (TextView)convertView.findViewById(R.id.chat_content);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		final GroupChatContent pc = (GroupChatContent) getItem(position);
    		put(holder,pc);
    		this.bindTextBubble(holder, content);
    		return convertView;
        }

		
        /**
         * Incoming voice rows share bindVoiceBubble with own voice rows. The partner's avatar and
         * profile link come from DataService, not from the message.
         */
        public View getOtherVoiceView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_voice, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			
    			holder.voiceIconView = (ImageView)convertView.findViewById(R.id.chat_voice_icon);
    			holder.voicePlayingIconView = (ImageView)convertView.findViewById(R.id.chat_voice_playing_icon);
    			holder.sendRootView = (LinearLayout)convertView.findViewById(R.id.chat_send_root);
    			holder.voiceLoadingView = (ProgressBar)convertView.findViewById(R.id.chat_voice_loading);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		final GroupChatContent pc = (GroupChatContent) getItem(position);
    		put(holder,pc);
    	
    		final GroupInfoContent.GroupUser u = DataService.getInstance().getGroupUser(getRealGroupId());
    		if(u != null){
    			ImageLoader.getInstance().displayImage(u.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    			holder.avatarView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(!u.getUser_id().equals(GroupsBaseActivity.currentUser.getId())){
							ActivityNavigator.toUserInfo(PrivateChatActivity.this,u);
						}
					}
				});
    		}
    		holder.nicknameView.setVisibility(View.GONE);
    		this.bindVoiceBubble(holder, content);
    		return convertView;
        }
		
        /**
         * Own voice rows always show the current user's avatar.
         */
        public View getMyVoiceView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_voice, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			holder.voiceIconView = (ImageView)convertView.findViewById(R.id.chat_voice_icon);
    			holder.voicePlayingIconView = (ImageView)convertView.findViewById(R.id.chat_voice_playing_icon);
    			holder.sendRootView = (LinearLayout)convertView.findViewById(R.id.chat_send_root);
    			holder.voiceLoadingView = (ProgressBar)convertView.findViewById(R.id.chat_voice_loading);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		final GroupChatContent pc = (GroupChatContent) getItem(position);
    		put(holder,pc);
    		ImageLoader.getInstance().displayImage(GroupsBaseActivity.currentUser.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    		this.bindVoiceBubble(holder, content);
    		return convertView;
        }
		
        /**
         * Incoming pictures are not shown inline. The row shows a fixed 165 × 70 dp placeholder,
         * and a long press on the watch button opens the picture in a popup. This builder does not
         * call put either.
         */
        public View getOtherPicView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_pic, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			holder.imageRootView = (RelativeLayout)convertView.findViewById(R.id.chat_img_root);
    			holder.pictureView = (GifImageView)convertView.findViewById(R.id.chat_img);
    			holder.sendRootView = (LinearLayout)convertView.findViewById(R.id.chat_send_root);
    			holder.watchButton = (Button)convertView.findViewById(R.id.chat_img_watch_btn);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		
    		holder.pictureView.setImageResource(0);
    		holder.timeView.setText(UiUtils.formatMessageTime(content.getMid()));
    		final GroupChatContent pc = (GroupChatContent) getItem(position);
    		holder.pictureView.setImageDrawable(null);
    		holder.pictureView.setImageResource(R.drawable.ssl_default_pic);
    		holder.watchButton.setBackgroundResource(R.drawable.private_chat_pic_btn_bg);
    		holder.watchButton.setOnLongClickListener(new OnLongClickListener() {
				
				public boolean onLongClick(View v) {
					showPicMenu(content);
					return false;
				}
			});
			
			LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) holder.imageRootView.getLayoutParams();
			imgParams.width = UiUtils.dip2px(165.0f);
			imgParams.height =  UiUtils.dip2px(70.0f);
			holder.imageRootView.setLayoutParams(imgParams);
    		
    		final GroupInfoContent.GroupUser u = DataService.getInstance().getGroupUser(getRealGroupId());
    		if(u != null){
    			ImageLoader.getInstance().displayImage(u.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    			holder.avatarView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(!u.getUser_id().equals(GroupsBaseActivity.currentUser.getId())){
							ActivityNavigator.toUserInfo(PrivateChatActivity.this,u);
						}
					}
				});
    		}
    		holder.nicknameView.setVisibility(View.GONE);
    		holder.timeView.setVisibility(View.VISIBLE);
    		holder.scoreView.setVisibility(View.VISIBLE);
    		holder.imageRootView.setBackgroundColor(0xFF808081);
    		return convertView;
        }

		/**
		 * The popup's action fires the media read receipt, removes the message from the store and
		 * redraws, so an incoming picture can be viewed once in the popup before it is deleted.
		 */
		private void showPicMenu(final GroupChatContent content) {
			contextPopup = new ContextPopup(PrivateChatActivity.this,
					new ContextPopup.ActionListener() {
						
						public void onAction() {
							sendVoiceReadReceipt(content);
							DataService.getInstance().removeMessage(groupId, content);
							
							refreshChatList(false);
						}
					});
			contextPopup.showPicture(content.getParams().getFile_url());
			contextPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					contextPopup = null;
				}
			});
		}
		
		/**
		 * Builds the preview list from the user's own non-sticker pictures in chat order, skipping
		 * a URL equal to the one just added. Example: URLs A, A, B with the second A clicked give
		 * list [A, B] and pos 0, because a repeated URL maps to the entry already there.
		 */
		private void showPicPreview(final GroupChatContent content,ImagePreviewHelper helper){
			ArrayList<String> list = new ArrayList<String>();
			int pos = 0;
			for(GroupChatContent chat : chatList){
				GroupChatContent source = getSourceMessage(chat);
				if(source.getFrom().equals(GroupsBaseActivity.currentUser.getId())  && source.getParams().getMsg_type().equals("pic") && source.getParams().getFace_type().equals("")){
					if(list.size() == 0 || !source.getParams().getFile_url().equals(list.get(list.size() -1))){
						list.add(source.getParams().getFile_url());
						if(content.getMid().equals(chat.getMid())){
							pos = list.size() -1;
						}
					}else{
						if(content.getMid().equals(chat.getMid())){
							pos = list.size() -1;
						}
					}
				}
			}
			helper.show(list,pos);
		}
		
        /**
         * extra is the raw list item. bindPicBubble receives it so that the preview can locate the
         * clicked message by its own mid.
         */
        public View getMyPicView(int position, View convertView) {
        	ViewHolder holder = null;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_pic, null);
    			this.initHolderViews(holder, convertView);
    			holder.nicknameView = (TextView)convertView.findViewById(R.id.chat_nickname);
    			holder.bubbleRootView = (LinearLayout)convertView.findViewById(R.id.chat_root);
    			holder.imageRootView = (RelativeLayout)convertView.findViewById(R.id.chat_img_root);
    			holder.pictureView = (GifImageView)convertView.findViewById(R.id.chat_img);
    			holder.sendLayerView = (ImageView)convertView.findViewById(R.id.chat_send_layer);
    			holder.sendRateView = (TextView)convertView.findViewById(R.id.chat_send_rate);
    			holder.sendRootView = (LinearLayout)convertView.findViewById(R.id.chat_send_root);
    			holder.tickView = (ImageView) convertView.findViewById(R.id.imageView1);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		final GroupChatContent content = getContentAt(position);
    		final GroupChatContent pc = (GroupChatContent) getItem(position);
    		put(holder,pc);
    		GroupChatContent extra = (GroupChatContent) getItem(position);
    		this.bindPicBubble(holder, content,extra);
    		return convertView;
        }
        
    	/**
    	 * Binds an own picture row. It is called from getView and from upload progress updates,
    	 * where extra is null.
    	 */
    	public void bindPicBubble(final ViewHolder holder,final GroupChatContent content,final GroupChatContent extra) {
    		holder.pictureView.setImageResource(0);
    		holder.timeView.setText(UiUtils.formatMessageTime(content.getMid()));
    		if(content.isSslRead()){
    			holder.scoreView.setText("已读");
    			holder.scoreView.setVisibility(View.VISIBLE);
    		}else{
    			holder.scoreView.setVisibility(View.GONE);
    		}
    		
    		// Width and height come from the message params as strings and fall back to 0 when
    		// they cannot be parsed.
    		final int oriWidth = (int)UiUtils.parseFloat(content.getParams().getWidth(), 0.0f);
    		final int oriHight = (int)UiUtils.parseFloat(content.getParams().getHeight(), 0.0f);
    		int width = oriWidth;
    		int heigth = oriHight;
    		
    		final float scale = (float) oriWidth/oriHight;
			// Sizing example with max 120 x 160 px (height is 4/3 of width). A 600x300 image has
			// scale 2, which is above 0.75, so it gets width 120 and height 60. 240x100 becomes
			// 120x50. 100x320 becomes 50x160 at 50 dp = 50 px.
			if (oriWidth > maxBubbleWidth && oriHight > maxBubbleHeight) {
				if (scale > (float) maxBubbleWidth /maxBubbleHeight) {
					width = maxBubbleWidth;
					heigth = (int) (width / scale);
				} else {
					heigth = maxBubbleHeight;
					width = (int) ((heigth * scale));
				}
			} else if (oriWidth > maxBubbleWidth) {
				width = maxBubbleWidth;
				heigth = (int) (width / scale);
				if(heigth < minBubbleHeight){
					heigth = minBubbleHeight;
				}
			} else if(oriHight > maxBubbleHeight) {
				heigth = maxBubbleHeight;
				width = (int) (heigth * scale);
				if(width < minBubbleWidth){
					width = minBubbleWidth;
				}
			} else if(oriWidth < minBubbleWidth && oriHight < minBubbleHeight) {
				width = minBubbleWidth;
				heigth = (int) (width / scale);
			} 

    		LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) holder.imageRootView.getLayoutParams();
    		imgParams.width = width;
    		imgParams.height =  heigth;
    		holder.imageRootView.setLayoutParams(imgParams);
    		
    		holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
			holder.sendRootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
			holder.sendRootView.setOnClickListener(new UiUtils.EmptyClickListener());
    		
    		holder.pictureView.setImageDrawable(null);
    		holder.pictureView.setImageResource(R.drawable.transparent);
    		// A fake message is a local copy still being sent or one whose send failed, so it is
    		// drawn from local state rather than as a delivered picture.
    		if(content.isFake()){

    			holder.tickView.setVisibility(View.GONE);
    			// Between 1 and 99 percent, a layer covers the part not yet uploaded. Example:
    			// height 200 at 30 percent gives a layer of 200 × 70 / 100 = 140 px. Stickers hide
    			// the layer and the percentage.
    			if(content.getSendPercent() > 0 && content.getSendPercent() < 100){
    				if(content.getParams().getFace_type().length() > 0){
    					holder.sendLayerView.setVisibility(View.GONE);
	        			holder.sendRateView.setVisibility(View.GONE);
    				}else{
	        			holder.sendRateView.setVisibility(View.VISIBLE);
	        			holder.sendLayerView.setVisibility(View.VISIBLE);
    				}
        			holder.sendRateView.setText(content.getSendPercent()+"%");
        			RelativeLayout.LayoutParams layerParams = (RelativeLayout.LayoutParams)holder.sendLayerView.getLayoutParams();
        			layerParams.height = heigth * (100 - content.getSendPercent()) / 100;
        			holder.sendLayerView.setLayoutParams(layerParams);
        		}else{
        			holder.sendRateView.setVisibility(View.INVISIBLE);
        			holder.sendLayerView.setVisibility(View.INVISIBLE);
        		}	
    			
    			// A mid of "-2" marks a failed send (set by the upload failure paths); "-1" marks
    			// sending. A failed non-sticker bubble opens the resend and delete menu when
    			// tapped.
    			if(content.getMid().equals("-2")){
    				holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					if(content.getParams().getFace_type().equals("")){
						holder.sendRootView.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								showMessageMenu(content);
							}
						});
					}else{
						holder.sendRootView.setOnClickListener(new UiUtils.EmptyClickListener());
					}
    			} else {
					holder.sendRootView
							.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.sendRootView.setPadding(BUBBLE_PADDING,
							BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.sendRootView.setOnClickListener(new UiUtils.EmptyClickListener());
				}
    			
    			// A sticker with a known bundled drawable uses that resource. Otherwise the
    			// uploaded URL is shown once it is set, and before that the local file the upload
    			// is reading.
    			if(!content.getParams().getFace_type().equals("") && AppConstants.getFaceIdByUrl(content.getParams().getFile_url()) != null){
   	    			 	holder.pictureView.setImageResource(AppConstants.getFaceIdByUrl(content.getParams().getFile_url()));
   	    		}else{
   	    			if(!content.getParams().getFile_url().equals("")){
   	    				ImageLoader.getInstance().displayImage(content.getParams().getFile_url(),holder.pictureView, ImageOptions.pictureOptions(),imageLoadListener);
   	    			}else {
   	    				ImageLoader.getInstance().displayLocalImage(content.getParams().getFake_file_path(),holder.pictureView, ImageOptions.pictureOptions(),imageLoadListener);
					}
   	    		}
    			if(content.getParams().getFace_type().equals("")){
    				holder.pictureView.setOnClickListener(new OnClickListener() {
        				
        				public void onClick(View v) {   	    
        					showMessageMenu(content);  
        				}
        			});  
    			}else{
    				holder.pictureView.setOnClickListener(new UiUtils.EmptyClickListener());  
    			}
    			
    		}else{
    			// Delivered picture: tapping opens the full-screen preview of the user's own
    			// pictures. If extra is present, it is the message located in the list.
    			holder.sendRateView.setVisibility(View.INVISIBLE);
    			holder.sendLayerView.setVisibility(View.INVISIBLE);
    			if(!content.getParams().getFace_type().equals("") && AppConstants.getFaceIdByUrl(content.getParams().getFile_url()) != null){
	    			 	holder.pictureView.setImageResource(AppConstants.getFaceIdByUrl(content.getParams().getFile_url()));
	    		}else{
	    			ImageLoader.getInstance().displayImage(content.getParams().getFile_url(),holder.pictureView, ImageOptions.pictureOptions(),imageLoadListener);
	    		}
    			final ImagePreviewHelper helper = new ImagePreviewHelper(PrivateChatActivity.this);
    			if(content.getParams().getFace_type().equals("")){
    				holder.pictureView.setOnClickListener(new OnClickListener() {
        				
        				public void onClick(View v) {   	    
        					if(extra == null) {
        						showPicPreview(content, helper);
        					}else{
        						showPicPreview(extra, helper);
        					}
        				}
        			});  
    			}else{
    				holder.pictureView.setOnClickListener(new UiUtils.EmptyClickListener());  
    			}
    			
    		}
    		ImageLoader.getInstance().displayImage(GroupsBaseActivity.currentUser.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    		// Stickers drop all bubble decoration: no progress, tick, time, status text or
    		// background.
    		if(content.getParams().getFace_type().length() > 0){
    			holder.sendLayerView.setVisibility(View.GONE);
    			holder.sendRateView.setVisibility(View.GONE);
    			holder.tickView.setVisibility(View.GONE);
    			holder.timeView.setVisibility(View.GONE);
    			holder.scoreView.setVisibility(View.GONE);
    			holder.sendRootView.setBackgroundResource(0);
    			holder.imageRootView.setBackgroundResource(0);
    		}else{
    			holder.tickView.setVisibility(View.VISIBLE);
    			holder.timeView.setVisibility(View.VISIBLE);
    			holder.scoreView.setVisibility(View.VISIBLE);
    			holder.imageRootView.setBackgroundColor(0xFF808081);
    		}
    	}				
		/**
		 * Rows display the source message, so a wrapper whose params carry a source message shows
		 * that message's content instead of its own.
		 */
		public GroupChatContent getContentAt(int position) {
			return getSourceMessage((GroupChatContent) getItem(position));
		}
		/**
		 * Returns the message itself when it has no params or no source message.
		 */
		public GroupChatContent getSourceMessage(GroupChatContent message) {
			return message.getParams() != null
					&& message.getParams().getSource_msg() != null ? message
					.getParams().getSource_msg() : message;
		}

    	/**
    	 * Stores the message as the bubble's tag for playVoiceListener. Fake messages show either
    	 * a failure bubble that opens the menu or a loading spinner. Delivered clips show the
    	 * playing animation (tap to stop), a spinner while downloading, or the idle icon (tap to
    	 * play).
    	 */
    	public void bindVoiceBubble(final ViewHolder holder,final GroupChatContent content){
    		holder.bubbleRootView.setTag(content);
    		holder.timeView.setText(UiUtils.formatMessageTime(content.getMid()));
    		if(content.isSslRead()){
    			holder.scoreView.setText("已读");
    			holder.scoreView.setVisibility(View.VISIBLE);
    		}else{
    			holder.scoreView.setVisibility(View.GONE);
    		}
    		// The readed flag picks the icon. onVoiceRecordFinished sets it on outgoing clips and
    		// onVoicePlayStart sets it on played ones.
    		if(content.isReaded()){
    			holder.voiceIconView.setImageResource(R.drawable.chat_voice_not_play_icon);
    		}else{
    			holder.voiceIconView.setImageResource(R.drawable.chat_voice_playing_icon);
    		}
    		if(content.isFake()){
    			if(content.getMid().equals("-2")){
        			holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
        			holder.sendRootView.setPadding(0, 0, 0, 0);
        			holder.bubbleRootView.setOnClickListener(new OnClickListener() {
        				
        				public void onClick(View v) {
        					showMessageMenu(content);
        				}
        			});
        			holder.voiceLoadingView.setVisibility(View.INVISIBLE);
        			holder.voicePlayingIconView.setVisibility(View.INVISIBLE);
        			holder.voiceIconView.setVisibility(View.VISIBLE);
        		}else{
        			holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
        			holder.sendRootView.setPadding(0, 0, 0, 0);
        			holder.bubbleRootView.setOnClickListener(new UiUtils.EmptyClickListener());
        			holder.voiceLoadingView.setVisibility(View.VISIBLE);
        			holder.voicePlayingIconView.setVisibility(View.INVISIBLE);
        			holder.voiceIconView.setVisibility(View.INVISIBLE);
        			holder.sendRootView.setBackgroundResource(R.drawable.ssl_chat_bg);
        			holder.bubbleRootView.setOnClickListener(new UiUtils.EmptyClickListener());
        		}
    			
    		}else{
    			if(content.getFrom().equals(GroupsBaseActivity.currentUser.getId())){
    				holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
    			}else{
    				holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_left_bg_secret);
    			}
    			holder.sendRootView.setPadding(0, 0, 0, 0);
    			if(content.isPlaying()){
    				holder.voiceIconView.setVisibility(View.INVISIBLE);
        			holder.voiceLoadingView.setVisibility(View.INVISIBLE);
        			holder.voicePlayingIconView.setVisibility(View.VISIBLE);
        			AnimationDrawable d = (AnimationDrawable) holder.voicePlayingIconView.getDrawable();
        			if(!d.isRunning()){
        				d.start();
        			}
        			holder.bubbleRootView.setOnClickListener(cancelVoiceListener);
    			}else if(content.getSendPercent() == STATE_LOADING){
    				holder.voiceIconView.setVisibility(View.INVISIBLE);
        			holder.voicePlayingIconView.setVisibility(View.INVISIBLE);
        			holder.voiceLoadingView.setVisibility(View.VISIBLE);
        			holder.bubbleRootView.setOnClickListener(new UiUtils.EmptyClickListener());
    			}else{
    				holder.voiceIconView.setVisibility(View.VISIBLE);
        			holder.voicePlayingIconView.setVisibility(View.INVISIBLE);
        			holder.voiceLoadingView.setVisibility(View.INVISIBLE);
        			AnimationDrawable d = (AnimationDrawable) holder.voicePlayingIconView.getDrawable();
        			if(d.isRunning()){
        				d.stop();
        			}
        			holder.bubbleRootView.setOnClickListener(playVoiceListener);
        		}
    		}
		}
    	
    	/**
    	 * Binds an own text row. Delivered and sending bubbles look the same; only a failed fake
    	 * message gets the failure background and the resend and delete menu.
    	 */
    	public void bindTextBubble(final ViewHolder holder,final GroupChatContent content){
    		holder.timeView.setText(UiUtils.formatMessageTime(content.getMid()));
    		if(content.isSslRead()){
    			holder.scoreView.setText("已读");
    			holder.scoreView.setVisibility(View.VISIBLE);
    		}else{
    			holder.scoreView.setVisibility(View.GONE);
    		}
    		holder.contentView.setText(content.getContent());
    		UiUtils.setupTextBubble(holder.contentView,holder.bubbleRootView);
    		ImageLoader.getInstance().displayImage(GroupsBaseActivity.currentUser.getAvatar(),holder.avatarView, ImageOptions.avatarOptions(),imageLoadListener);
    		if(content.isFake()){
    			if(content.getMid().equals("-2")){
        			holder.bubbleRootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
        			holder.bubbleRootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
        			holder.bubbleRootView.setOnClickListener(new OnClickListener() {
        				
        				public void onClick(View v) {
        					showMessageMenu(content);
        				}
        			});
        		}else{
        			holder.bubbleRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
        			holder.bubbleRootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
        			holder.bubbleRootView.setOnClickListener(new UiUtils.EmptyClickListener());
        		}
    			
    		}else{
    			holder.bubbleRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
    			holder.bubbleRootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
    			holder.bubbleRootView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View view) {
						
					}
    			});
    		}
    	}
    	
    	
    	/**
    	 * Fields common to every message layout. The status text starts hidden, and each bind
    	 * method shows it when it has something to say.
    	 */
    	public void initHolderViews(ViewHolder holder,View view){
    		holder.avatarView = (ImageView)view.findViewById(R.id.chat_avatar);
    		holder.timeView = (TextView)view.findViewById(R.id.chat_time);
    		holder.scoreView = (TextView)view.findViewById(R.id.chat_score);
    		holder.scoreView.setVisibility(View.GONE);
    	}
    	public void onItemClick(AdapterView<?> adapterView, View view,
    			int position, long id) {
    	}
    	
    	/**
    	 * Maps system and task message types, and for levels and states their value strings, to
    	 * icons. Anything unmatched, or a message without params, gets the transparent drawable.
    	 */
    	public int getSystemIconRes(GroupChatContent content) {
    		int imageRes = R.drawable.transparent;
    		if(content.getParams() != null){
    			if(content.getParams().getMsg_type().equals("tomato_clock_success")){
    				imageRes = R.drawable.tomato_70_70;
    			}else if(content.getParams().getMsg_type().equals("add_owner")){
    				imageRes = R.drawable.icon_task_claim;
    			}else if(content.getParams().getMsg_type().equals("end_date")){
    				imageRes = R.drawable.icon_task_end_date;
    			}else if(content.getParams().getMsg_type().equals("create")){
    				imageRes = R.drawable.icon_task_create;
    			}else if(content.getParams().getMsg_type().equals("del_owner")){
    				imageRes = R.drawable.icon_task_delete;
    			}else if(content.getParams().getMsg_type().equals("task_comment")){
    				imageRes = R.drawable.icon_task_comment;
    			}else if(content.getParams().getMsg_type().equals("level")){
					if (content.getParams().getValue().equals("1-normal")) {
						imageRes = R.drawable.icon_task_gray_flag;
					} else if (content.getParams().getValue().equals("2-important")) {
						imageRes = R.drawable.icon_task_green_flag;
					} else if (content.getParams().getValue().equals("3-very_important")) {
						imageRes = R.drawable.icon_task_red_flag;
					}
    			}else if(content.getParams().getMsg_type().equals("owner_statu")){
    				if(content.getParams().getValue().equals("5-complete")){
    					imageRes = R.drawable.icon_task_complete;
    				}else if(content.getParams().getValue().equals("6-not_complete")){
    					imageRes = R.drawable.icon_task_not_complete;
    				}
    			}
    		}
    		return imageRes;
    	}
    	

        /**
         * Checks run in order: system (with a pay-notice subtype), task notice, wrapped source
         * with an empty mid, files, then sender and msg_type. A row is "me" only when the sender
         * is the current user and the item is not a wrapper, so a wrapped message from the user is
         * drawn with the other side's layouts.
         */
        @Override
        public int getItemViewType(int position) 
        {
        	GroupChatContent content = this.getContentAt(position);
        	GroupChatContent extra = (GroupChatContent) getItem(position);
        	
        	if(content.getType().equals("system")){
        		
        		if(content.getParams() != null)
        		{
        			String msgType = content.getParams().getMsg_type();
        			if(msgType.equals("group_pay_notice") || 
          				 msgType.equals("group_pay_will_exipre")){
          				return VIEW_TYPE_PAY_NOTICE; 
          			}
        		}
    			
        		return VIEW_TYPE_SYSTEM;
    		}else if(content.getType().equals("task_notice")){
    			return VIEW_TYPE_TASK_NOTICE;
    		}else if(content != null && content!= extra && content.getMid().equals("")){
    			return VIEW_TYPE_EMPTY;
    		}else if((content.getType().equals("upload_file") && !content.getParams().getMsg_type().equals("pic"))
    				|| content.getType().equals("share_file")){
    			if(content.getFrom().equals(GroupsBaseActivity.currentUser.getId()) && extra == content){
    				return VIEW_TYPE_ME_FILE;
    			}else{
	    			return VIEW_TYPE_FILE;
    			}
    		}else{
    			if(content.getFrom().equals(GroupsBaseActivity.currentUser.getId()) && extra == content){
    				if(content.getParams().getMsg_type().equals("text")){
    					return VIEW_TYPE_ME_TEXT;
    				}else if(content.getParams().getMsg_type().equals("pic")){
    					return VIEW_TYPE_ME_PIC;
    				}else if(content.getParams().getMsg_type().equals("voice")){
    					return VIEW_TYPE_ME_VOICE;
    				}else{
    					return VIEW_TYPE_EMPTY;
    				}
    			}else{
    				if(content.getParams().getMsg_type().equals("text")){
    					return VIEW_TYPE_OTHER_TEXT;
    				}else if(content.getParams().getMsg_type().equals("pic")){
    					return VIEW_TYPE_OTHER_PIC;
    				}else if(content.getParams().getMsg_type().equals("voice")){
    					return VIEW_TYPE_OTHER_VOICE;
    				}else{
    					return VIEW_TYPE_EMPTY;
    				}
    			}
    		}
        }
        
        
        @Override
        public int getViewTypeCount()
        {
        	return 13;
        }

    }
	
	
	/**
	 * Builds the local outgoing voice message with mid "-1" (sending) and the recording path as
	 * its file URL, then adds it to the store as a sending message. The returned object is what
	 * the upload callbacks later cast back to GroupChatContent.
	 */
	@Override
	public Object onVoiceRecordFinished(String path, int time, int priority) {
		GroupChatContent message = new GroupChatContent();
		message.setTarget(groupId);
		message.setIsSendByP2P("true");
		message.setRid(groupId);
		message.setFrom(currentUser.getId());
		message.setType("chat4ssl");
		message.setSsl("true");
		message.setReaded(true);
		message.setMid("-1");
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("voice");
		params.setFile_url(path);
		
		params.setLength(String.valueOf(time));
		message.setParams(params);
		DataService.getInstance().addSendingMessage(message);
		scrollToBottom(true);
		return message;
	}

	/**
	 * On a retry, a failed message ("-2") goes back to sending ("-1") and its row is redrawn if
	 * visible.
	 */
	@Override
	public void onVoiceUploadStart(Object content) {
		GroupChatContent message = (GroupChatContent)content;
		if(message.getMid().equals("-2")) {
			message.setMid("-1");
			ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
			if(holder != null){
				chatAdapter.bindVoiceBubble(holder, message);
			}
		}
	}
	
	/**
	 * Copies the recording to the voice cache path for the uploaded URL, so that playback and
	 * deleteLocalFile find it under the URL. The message then points at the URL and is sent.
	 */
	@Override
	public void onVoiceUploadSuccess(Object p, UploadFileResultContent result, String path) {
		GroupChatContent message = (GroupChatContent) p;
		UiUtils.copyFile(path, UiUtils.getVoiceCachePath(result.getData().getUrl()));
		message.getParams().setFile_url(result.getData().getUrl());
		DataService.getInstance().sendFileMessage(message, false);
		clearNewChatFlag();
	}
	
	/**
	 * Marks the send as failed so the row shows the failure bubble with its resend and delete
	 * menu.
	 */
	@Override
	public void onVoiceUploadFailed(Object p) {
		GroupChatContent message = (GroupChatContent) p;
		message.setMid("-2");
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
		if(holder != null){
			chatAdapter.bindVoiceBubble(holder, message);
		}
	}
	
	@Override
	public void onVoiceDownloadStart(Object p) {
		GroupChatContent message =(GroupChatContent) p;
		message.setSendPercent(STATE_LOADING);
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
		if(holder != null){
			chatAdapter.bindVoiceBubble(holder, message);
		}
	}
	
	@Override
	public void onVoiceDownloadFailed(Object p) {
		GroupChatContent message =(GroupChatContent) p;
		message.setSendPercent(STATE_ERROR);
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
		if(holder != null){
			chatAdapter.bindVoiceBubble(holder, message);
		}
	}
	/**
	 * Playing marks the clip as readed and sends a read receipt. The receipt is skipped for the
	 * user's own clips, because isMediaMessage accepts only incoming media.
	 */
	@Override
	public void onVoicePlayStart(Object p) {
		GroupChatContent message =(GroupChatContent) p;
		message.setPlaying(true);
		message.setReaded(true);
		message.setSendPercent(STATE_PLAYING);
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
		if(holder != null){
			chatAdapter.bindVoiceBubble(holder, message);
		}
		sendVoiceReadReceipt(message);
	}
	@Override
	public void onVoicePlayProgress(Object p, int rate) {
	}
	/**
	 * An incoming clip is deleted from the store and from the cache as soon as playback stops, so
	 * it plays once. The user's own clips are only redrawn.
	 */
	@Override
	public void onVoicePlayStop(Object p) {
		GroupChatContent message =(GroupChatContent) p;
		message.setPlaying(false);
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
		if(!message.getFrom().equals(currentUser.getId())){
			DataService.getInstance().removeMessage(groupId, message);
			this.refreshChatList(false);
			deleteLocalFile(message);
		}else {
			if(holder != null){
				chatAdapter.bindVoiceBubble(holder, message);
			}
		}
	}
	
	private OnClickListener cancelVoiceListener = new OnClickListener() {
		
		public void onClick(View v) {
			voiceManager.stopPlay();
		}
	};
	
	/**
	 * Plays the message stored as the bubble's tag by bindVoiceBubble, using its file URL.
	 */
	private OnClickListener playVoiceListener = new OnClickListener() {
		
		public void onClick(View v) {
			GroupChatContent message = (GroupChatContent) v.getTag();
			voiceManager.playVoice(message.getParams().getFile_url(),message);
		}
	};

	private String capturePath = "";
	/**
	 * The photo is written to a file in IMAGE_DIR named after the current time in milliseconds.
	 * Request code 8 is the one onActivityResult checks before compressing that file.
	 */
	public void openCamera() {
		capturePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));

		startActivityForResult(intent, 8);
	}
	
	public void openGallery(){
		ActivityNavigator.toPhotoPicker(this,false);
	}
	
	/**
	 * The chosen item is matched by its label text. The third item only closes the dialog.
	 */
	public void showAttachMenu() {
		UiUtils.hideSoftInput(this, inputEditText);
    	ArrayList<String> mList = new ArrayList<String>();
    	mList.add("相机");
    	mList.add("从相册选择");
    	mList.add("取消");
    	final CharSequence[] values = mList.toArray(new CharSequence[mList
				.size()]);
    	Dialog dialog = DialogUtils2.createTitledBuilder(this,"")
		.setItems(values, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence text = values[which];
				if(text.equals("相机")){
					openCamera();
				}else if(text.equals("从相册选择")){
					openGallery();
				}
			}
		}).setTitle("请选择").create();
    	dialog.show();
	}
	
	
	/**
	 * Serial upload queue. Only the head task runs, and finishUpload starts the next one.
	 */
	private ArrayList<FileUploadTask> uploadQueue = new ArrayList<FileUploadTask>();
	/**
	 * Camera results (code 8) are compressed first, and empty or null paths are dropped. Results
	 * with code 11 carry a list of paths under "key_photos", and each path is sent as its own
	 * picture.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(requestCode == 8 && resultCode == Activity.RESULT_OK)
		{    
            String tmpPicPath = UiUtils.compressCapturedImage(capturePath);
            if(tmpPicPath != null && !tmpPicPath.equals("")){
            	sendPicture(tmpPicPath);
            }
	    }else if(requestCode == 11 && resultCode == Activity.RESULT_OK){
	    	Bundle bundle = intent.getExtras();
	    	@SuppressWarnings("unchecked")
			List<String> result = (List<String>)bundle.getSerializable("key_photos");
	    	for(String path : result){
	    		sendPicture(path);
	    	}
	    }
	}
	
	
	/**
	 * Uploads one picture from its local path, updating the row's progress, and sends the chat
	 * message once the upload succeeds.
	 */
	public class FileUploadTask extends AsyncTask<Void, Integer, Void>{
		
		private GroupChatContent message;
		private UploadFileResultContent uploadResult = null;

		FileUploadTask(GroupChatContent message){
			this.message = message;
		}
		protected Void doInBackground(Void... arg0){
			uploadResult = ApiClient.uploadFile(message.getParams().getMsg_type(), message.getParams().getFake_file_path(), progressHandler);
			return null;
		}
		protected void onPreExecute() {
			progressHandler.sendEmptyMessage(0);
			super.onPreExecute();
		}
		
		/**
		 * Created together with the task on the thread that builds it, so progress messages from
		 * the upload are handled there and can redraw the row. Values of 0 or more are
		 * percentages; -9527 is what finishUpload sends on failure, and it marks the message
		 * failed with percent reset to 0.
		 */
		private Handler progressHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(message);
				if(msg.what >= 0){
					message.setSendPercent(msg.what);
				}else if(msg.what == -9527){
					message.setSendPercent(0);
					message.setMid("-2");
				}
				if(holder != null){
					chatAdapter.bindPicBubble(holder, message,null);
				}

			}
		};
		
		
		protected void onPostExecute(Void param) {
			finishUpload(param);
		}
		
		/**
		 * On success, stores the server URL and size, copies the local file to the image cache
		 * under that URL, sends 100 to hide the overlay and sends the message. Example queue: with
		 * [A, B, C], A finishing leaves [B, C] and starts B. A task made by resendPicture is not
		 * in the queue, so remove returns false and it starts nothing.
		 */
		protected void finishUpload(Void result) {
			super.onPostExecute(result);
			if(UiUtils.checkResult(uploadResult, PrivateChatActivity.this, false)){
				UiUtils.copyFile( message.getParams().getFake_file_path(), UiUtils.getImageCachePath( uploadResult.getData().getUrl()));
				message.getParams().setFile_url(uploadResult.getData().getUrl());
				message.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
				message.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
				message.getParams().setSize(uploadResult.getData().getSize());
				progressHandler.sendEmptyMessage(100);
				DataService.getInstance().sendFileMessage(message,false);
				clearNewChatFlag();
			}else{
				progressHandler.sendEmptyMessage(-9527);
			}
			if(uploadQueue.remove(this) && !uploadQueue.isEmpty()){
				uploadQueue.get(0).executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
	}
	
	/**
	 * Builds the local sending message from the local image and its measured size. The upload
	 * starts immediately only when this task is the only one queued; otherwise it waits for the
	 * running upload to finish.
	 */
	public void sendPicture(String fakePath){
		GroupChatContent message = new GroupChatContent();
		message.setTarget(groupId);
		message.setIsSendByP2P("true");
		message.setRid(groupId);
		message.setFrom(currentUser.getId());
		message.setType("chat4ssl");
		message.setSsl("true");
		message.setMid("-1");
		int[] oriSize = UiUtils.getImageSize(fakePath);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setFake_file_path(fakePath);
		params.setWidth(String.valueOf(oriSize[0])); 
		params.setHeight(String.valueOf(oriSize[1]));
		message.setParams(params);
		DataService.getInstance().addSendingMessage(message);
		
		FileUploadTask task= new FileUploadTask(message);
		uploadQueue.add(task);
		if(uploadQueue.size() == 1) {
			task.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}
	
	/**
	 * Stops all polling loops and stores the current count of incoming media for this chat.
	 */
	protected void onPause() {
		super.onPause();
		isPaused = true;
		voiceManager.pause();
		removeHandler.removeMessages(0);
		readCheckHandler.removeMessages(0);
		DataService.getInstance().setMediaCount(groupId,countMediaMessages());
		stopNetCheck();
	}

	/**
	 * Refreshes only for private messages whose chat id matches this chat's full groupId, and only
	 * while the app is in the foreground. The message is still passed to the superclass.
	 */
	@Override
	public boolean onReceiveMessage(Object msg) {
		if(msg instanceof GroupChatContent){
			GroupChatContent content = (GroupChatContent) msg;
			if(content != null && content.getSsl().equals("true") && this.groupId.equals(content.getSSLChatID())){
				if (!UiUtils.isAppInBackground(IKanApplication.appContext)) {
					refreshChatList(false);
				}
			}
		}
		return super.onReceiveMessage(msg);
	}
	
	/**
	 * Accepts a single mid or a list of mids and runs a JoinedListRequestTask with them. Any other
	 * payload produces an empty list.
	 */
	private Handler readReceiptHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ArrayList<String> midList = new ArrayList<String>();
            if (msg.obj instanceof String) {
            	midList.add((String) msg.obj);
            }else if(msg.obj instanceof ArrayList){
				midList =  (ArrayList<String>) msg.obj;
            }
            new JoinedListRequestTask(midList).execute();
        }
	};
	/**
	 * Filters the batch down to incoming text messages again and sends their mids as one delayed
	 * request.
	 */
	private void sendReadReceipts(ArrayList<GroupChatContent> list){
		ArrayList<String> midList = new ArrayList<String>();
		for(GroupChatContent content : list){
			if(isTextMessage(content)){
				midList.add(content.getMid());
			}
		}
		if(!midList.isEmpty()){
			Message msg = readReceiptHandler.obtainMessage();
			msg.obj = midList;
			readReceiptHandler.sendMessageDelayed(msg, 1000);
		}
	}
	/**
	 * Despite the name, this is used for any incoming picture or voice message: the popup action
	 * and playback both call it.
	 */
	private void sendVoiceReadReceipt(GroupChatContent message){
		if(isMediaMessage(message)){
			Message msg = readReceiptHandler.obtainMessage();
			msg.obj = message.getMid();
			readReceiptHandler.sendMessageDelayed(msg, 1000);
		}
	}
    
    /**
     * Fetches history for the stripped id but stores it under the full groupId, then refreshes
     * with a forced scroll. The media count is updated whenever the result passes its check, even
     * when it carries no data.
     */
    private void loadHistory(){
		this.historyTask = new FetchByKeyTask(this.getRealGroupId());
		this.historyTask.setListener(new RequestListener(){

			
			public void onStart() {
				chatListHelper.showLoading();
			}

			
			public void onResult(BaseContent result) {
				chatListHelper.hideLoading();
				historyTask = null;
				if(UiUtils.checkResult(result, PrivateChatActivity.this, false)){
					ChatListContent content = (ChatListContent) result;
					if(content.getData() != null){
						DataService.getInstance().saveChatList(groupId, content.getData());
						refreshChatList(true);
					}
					DataService.getInstance().setMediaCount(groupId,countMediaMessages());
				}
			}
			
		});
		this.historyTask.execute();
	}
    
    /**
     * Counts incoming pictures and voice clips in the currently loaded chatList.
     */
    private int countMediaMessages(){
		int total = 0;
		for(GroupChatContent chat : chatList){
			total = isMediaMessage(chat) ? total + 1: total;
		}
		return total;
	}
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		DataService.getInstance().resetUnread(groupId);
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	
	/**
	 * Menu for failed sends. Resend dispatches by message type; delete removes the message from
	 * the store and redraws.
	 */
	public void showMessageMenu(final GroupChatContent content){

		ArrayList<String> mList = new ArrayList<String>();
		mList.add("重新发送");
		mList.add("删除");
		final CharSequence[] values = mList.toArray(new CharSequence[mList
				.size()]);
		Dialog dialog = DialogUtils2.createTitledBuilder(this,"")
				.setItems(values, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence text = values[which];
						if(text.equals("重新发送")){
							if(content.getParams().getMsg_type().equals("pic")){
								resendPicture(content);
							}else if(content.getParams().getMsg_type().equals("voice")){
								resendVoice(content);
							}else if(content.getParams().getMsg_type().equals("text")){
								resendText(content);
							}
						}else if(text.equals("删除")){
							DataService.getInstance().removeMessage(groupId,content);
							refreshChatList(false);
						}
					}
				}).setTitle("请选择").create();
		dialog.show();		
	}
	
	/**
	 * An empty file URL means the upload never finished, so the upload runs again outside the
	 * queue. Otherwise only the chat message is sent again.
	 */
	public void resendPicture(GroupChatContent content) {
		if (content.getParams().getFile_url().equals("")) {
			// reupload file
			new FileUploadTask(content)
					.executeOnExecutor(BaseRequestTask.EXECUTOR);
		} else {
			content.setMid("-1");
			markMessageSending(content);
			DataService.getInstance().sendFileMessage(content,true);
		}


	}
	
	/**
	 * A file URL that is not an HTTP address is still the local recording, so it is uploaded again
	 * and the upload callbacks send it. Otherwise the message is resent.
	 */
	public void resendVoice(GroupChatContent content) {
		if (!UiUtils.isHttpUrl( content
				.getParams().getFile_url())) {
			voiceManager.uploadVoice(content,content.getParams()
					.getFile_url());
			
		} else {
			content.setMid("-1");
			markMessageSending(content);
			DataService.getInstance().resendMessage( content,true);
		}
	}
	
	public void resendText(GroupChatContent content) {
		content.setMid("-1");
		markMessageSending(content);
		DataService.getInstance().resendMessage( content, true);
	}
	
	/**
	 * Redraws the row as sending, but only if it is currently bound to a holder. Off-screen rows
	 * update at the next refresh.
	 */
	public void markMessageSending(GroupChatContent content) {
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) chatAdapter.findKey(content);
		if(holder != null){
			if(content.getParams().getMsg_type().equals("text")){
				chatAdapter.bindTextBubble(holder, content);
			}else if(content.getParams().getMsg_type().equals("pic")){
				chatAdapter.bindPicBubble(holder,content,null);
			}else if(content.getParams().getMsg_type().equals("voice")){
				chatAdapter.bindVoiceBubble(holder,content);
			}
		}
	}

	
	/**
	 * Event type 14 carries a chat id string. When it matches this chat, the list is redrawn and
	 * countdowns are started for messages now flagged as read.
	 */
	@Override
	public void onEvent(int actionType, Object messageObj) {
		super.onEvent(actionType, messageObj);
		if (actionType == 14
				&& ((String) messageObj).equals(this.groupId)) {
			this.chatAdapter.notifyDataSetChanged();
			markSslRead();
		}
	}

	/**
	 * Restarts countdowns for messages already flagged as read. Messages already counting down
	 * keep their original stamp.
	 */
	private void markSslRead() {
		for (GroupChatContent message : chatList) {
			if (message.isSslRead()) {
				addSelfDestructMessage(message);
			}
		}
	}
	
	/**
	 * Any finger lift anywhere on the screen closes an open picture popup before the touch is
	 * dispatched as usual.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (contextPopup != null && event.getAction() == MotionEvent.ACTION_UP) {
			contextPopup.dismiss();
		}
		return super.dispatchTouchEvent(event);
	}
	
	
	/**
	 * Deletes only the cached copy, located by the message's file URL. Messages without params or
	 * without a URL have nothing to delete.
	 */
	public void deleteLocalFile(GroupChatContent content){
		if(content.getParams() != null && !content.getParams().getFile_url().equals("")){
			if(content.getParams().getMsg_type().equals("voice")){
				File file = UiUtils.getVoiceCacheFile(content.getParams().getFile_url());
				if(file != null && file.exists()){
					file.delete();
				}
			}else if(content.getParams().getMsg_type().equals("pic")){
				UiUtils.deleteFile(UiUtils.getImageCachePath(content.getParams().getFile_url()));
			}
		}
	}
	
	
	/**
	 * An empty chat that is no longer flagged new shows the notice that everything was read and
	 * destroyed. Otherwise, as long as the user has sent nothing, the explanation of the
	 * auto-destruction is shown; after that the text is cleared.
	 */
	private void updateEmptyHint() {
		HistoryChatListContentEx stat = DataService.getInstance().getHistoryChat(
				groupId);
		if (chatList.isEmpty()) {
			if (stat != null && !stat.isIs_new_chat()) {
				this.chatStateText.setText("所有消息已读,已自动销毁");
			} else {
				this.chatStateText.setText("私密会话消息将在对方阅读后自动销毁");
			}
		} else if(!hasSentMessage()){
			this.chatStateText.setText("私密会话消息将在对方阅读后自动销毁");
		}else{
			this.chatStateText.setText("");
		}
	}
	private boolean hasSentMessage() {
		for(GroupChatContent p : chatList){
			if(p.getFrom().equals(currentUser.getId())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Clears and saves the chat's new flag once, after the first successful send. Afterwards an
	 * emptied chat shows the all-read notice in updateEmptyHint.
	 */
	private void clearNewChatFlag(){
		HistoryChatListContentEx stat = DataService.getInstance().getHistoryChat(
				groupId);
		if (stat != null && stat.isIs_new_chat()) {
			stat.setIs_new_chat(false);
			DataService.getInstance().saveHistoryChats();
		}
	}
}
