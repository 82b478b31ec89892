/*
 * Pages through the email references passed in the intent, one MessageViewFragment per page, with
 * a title that shows position and count. Fragments are set up through the TabPagerAdapter
 * callbacks and share a per-activity message cache and selection set through the public methods.
 * The bottom buttons pass their actions to the current fragment, and the fragment's forward and
 * reply callbacks open MailComposeActivity. Deleting asks for confirmation, then rebuilds the
 * pager without that reference, or closes the screen when it was the last one.
 */
package com.jalvenix.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.f;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mailstore.LocalFolder;
import com.fsck.k9.mailstore.MessageReference;
import com.fsck.k9.mailstore.h;
import com.fsck.k9.mailstore.o;
import com.fsck.k9.view.messageview.MessageHeader;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 邮件详情
 */
public class EmailDetaiActivity extends GroupsBaseActivity implements MessageViewFragment.MessageViewFragmentListener {
	
	private ViewPager pager=null;
	private TabPagerAdapter pagerAdapter = null;
	private TabPagerAdapter.TabCallback pagerListener = null;
	/**
	 * An absent extra becomes an empty list, so getMessageCount and the adapter never see null.
	 */
	private ArrayList<MessageReference> messageRefs = null;
	
	private String mTitle = "";
	private LinearLayout mLeftBtn = null;
	private TextView mTitleText = null;

	private LinearLayout deleteBtn = null;
	private LinearLayout turnBtn = null;
	private LinearLayout replyBtn = null;
	private LinearLayout taskBtn = null;
	/**
	 * Keyed by message id and filled by fragments through putMessage, so one page can reuse what
	 * another stored.
	 */
	private HashMap<String, o> messageCache = new HashMap<String, o>();
	/**
	 * Used as a set: key and value are the same id, and only the presence of a key is checked.
	 */
	private HashMap<String, String> selectedIds = new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageRefs = getIntent().getParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY");
		if(messageRefs == null) messageRefs = new ArrayList<MessageReference>();
		pageIndex = getIntent().getIntExtra("INTENT_EMAIL_INDEX_KEY",0);
		mTitle = getIntent().getStringExtra("INTENT_EMAIL_NAME_KEY");
		if(null == mTitle || mTitle.equals(""))
		{
			mTitle = "邮件";
		}
		setContentView(R.layout.activity_email_detai);
		initViews();
	}
	
	/**
	 * 获取邮件分页的ViewPager
	 */
	public ViewPager getViewPager() {
		return pager;
	}
	/**
	 * 获取消息列表长度
	 */
	public int getMessageCount()
	{
		return messageRefs.size();
	}
	/**
	 * 获取消息
	 */
	public o getMessage(String messageId)
	{
		return messageCache.get(messageId);
	}
	/**
	 * 保存消息
	 */
	public void putMessage(String messageId,o message)
	{
		messageCache.put(messageId, message);
	}
	/**
	 * 选择消息
	 */
	public void selectMessage(String messageId)
	{
		selectedIds.put(messageId, messageId);
	}
	/**
	 * 取消选择消息
	 */
	public void deselectMessage(String messageId)
	{
		selectedIds.remove(messageId);
	}
	/**
	 * 判断消息是否处于已选中状态
	 */
	public boolean isSelected(String messageId)
	{
		return selectedIds.containsKey(messageId);
	}
	private void initViews()
	{
		mLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		mLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		mTitleText.setText(mTitle);
		
		pager = (ViewPager) findViewById(R.id.email_detail_page);
		
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setItems(messageRefs);
		pagerListener = new TabPagerAdapter.TabCallback() {
			
			@Override
			public void onTabSelected(int index) {
				updateTitle();
			}
			
			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int index) {
				// Each page receives this activity, its reference, its position and the adapter,
				// which gives it access to the cache and selection methods above.
				MessageViewFragment messageFragment = (MessageViewFragment)fragment;
				MessageReference ref = messageRefs.get(index);
				messageFragment.setupData(EmailDetaiActivity.this, ref,index,pagerAdapter);
			}
			
			@Override
			public SmartCoverBaseFragment createTabFragment(int index) {
				MessageViewFragment fragment = new MessageViewFragment();
				return fragment;
			}
		};
		pagerAdapter.setTabCallback(pagerListener);
		
		pager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one attached.
		pager.setOffscreenPageLimit(3);
		pagerAdapter.selectTab(pageIndex);
		
		deleteBtn = (LinearLayout) findViewById(R.id.email_detail_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion on the current page goes through confirmDelete, so nothing is removed
				// without a positive answer.
				MessageViewFragment fragment = (MessageViewFragment)pagerAdapter.getCurrentFragment();
				MessageReference ref = fragment.getMessageReference();
				confirmDelete(ref);
			}
		});
		
		turnBtn = (LinearLayout) findViewById(R.id.email_detail_turn_btn);
		turnBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageViewFragment fragment = (MessageViewFragment)pagerAdapter.getCurrentFragment();
				fragment.onForward();
			}
		});
		
		replyBtn = (LinearLayout) findViewById(R.id.email_detail_reply_btn);
		replyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageViewFragment fragment = (MessageViewFragment)pagerAdapter.getCurrentFragment();
				fragment.onReply();
			}
		});
		
		taskBtn = (LinearLayout) findViewById(R.id.email_detail_task_btn);
		taskBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageViewFragment fragment = (MessageViewFragment)pagerAdapter.getCurrentFragment();
				fragment.openComposer();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	private void updateTitle() {
		// Pager positions are zero-based: with five messages and the third showing, the title gets
		// (3/5) appended; a single message shows the bare title.
		int count = pagerAdapter.getCount();
		if(count == 1)
		{
			mTitleText.setText(mTitle);
		}
		else
		{
			int index = pager.getCurrentItem() + 1;
			String str = mTitle+"("+index+"/"+count+")";
			mTitleText.setText(str);
		}
	}

	@Override
	public void onForward(h message, PgpData mPgpData) {
		MailComposeActivity.startForward(this, message, null);
		
	}

	@Override
	public void onPreviousMessage() {
		
	}

	@Override
	public void onReplyAll(h message, PgpData mPgpData) {
		MailComposeActivity.startReply(this, message, true, null);
		
	}

	@Override
	public void onReply(h message, PgpData mPgpData) {
		MailComposeActivity.startReply(this, message, false, null);
	}

	@Override
	public void onShowFolder(String folder) {
		
	}

	@Override
	public void setHeaderVisible(boolean visible) {
		
	}

	@Override
	public void onNextMessage() {
		
	}

	@Override
	public void onHeaderChanged(MessageHeader mMessageHeaderView) {
		
	}

	@Override
	public void onToggleFlag() {
		
	}
	
	private void confirmDelete(final MessageReference messageReference)
	{
		DialogUtils2.createTitledBuilder(this, "是否确认删除邮件?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				deleteMessage(messageReference);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		})
		.create().show();
	}
	
	private void deleteMessage(MessageReference messageReference)
	{
		// If the folder can't be opened the method returns early and changes neither the message
		// nor the pager.
		String folderId = messageReference.c();
		String messageUid = messageReference.d();
		LocalFolder folder = getLocalFolder(f.a(EmailDetaiActivity.this).d(),folderId);
		if(folder == null) return;
		try {
			// Inbox deletions notify DataService before the message is passed to
			// MessagingController.
			if(folder.getName().equals(f.a(EmailDetaiActivity.this).d().getInboxFolderName()))
			{
				DataService.getInstance().notifyInboxChanged();
			}
			h obj = folder.getMessage(messageReference.d());
			List<h> messageList = Collections.singletonList(obj);
			MessagingController.a(EmailDetaiActivity.this).a(messageList, null); 
			// Removing the last remaining message closes the screen instead of leaving an empty
			// pager.
			if(messageRefs.size() == 1)
			{
				finish();
			}
			else
			{
				messageCache.remove(messageUid);
				messageRefs.remove(messageReference);
				pageIndex = pager.getCurrentItem();
				// A new adapter is built on the shortened list, and the saved callback is
				// reattached so new pages are set up as before.
				pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
				pagerAdapter.setItems(messageRefs);
				pagerAdapter.setTabCallback(pagerListener);
				pager.setAdapter(pagerAdapter);
				pager.setOffscreenPageLimit(3);
				// The position is kept, so it now shows the following message, or moves back one
				// when the deleted message was last. For example, deleting index 3 of 4 leaves 3
				// items and shows index 2, while deleting index 1 keeps index 1.
				pageIndex = pageIndex < pagerAdapter.getCount()?pageIndex:pageIndex-1;
				// After setAdapter the pager sits on page 0, so setCurrentItem(0) would not report
				// a selection; the adapter's onPageSelected is called directly instead.
				if(pageIndex == 0)
				{
					pagerAdapter.onPageSelected(pageIndex);
				}
				else
				{
					pager.setCurrentItem(pageIndex);
				}
			}
			
		} catch (MessagingException me) {
			// Only MessagingException is caught here, and when it is thrown before the rebuild the
			// pager is left unchanged.
			Log.e("k9", "Something went wrong while fetching a message", me);
		}
	}
	
	private LocalFolder getLocalFolder(Account account,String id) {
        LocalFolder folder = null;
        try {
            // Any exception from the lookup or from open is logged and turned into null, which
            // deleteMessage treats as nothing to delete.
            folder = account.Q().getFolder(id);
            folder.open(1);
        } catch (Exception e) {
            Log.e("k9", "getFolderNameById() failed.", e);
            folder = null;
        }
        return folder;
    }
}
