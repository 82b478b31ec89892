/*
 * Shows one email as a page inside a tab pager whose host activity must be EmailDetaiActivity.
 * setupData supplies the MessageReference, and refreshData(false) resolves the account, crypto
 * helper and controller. It then either reuses a loaded message cached in the host or starts the
 * header loader. A loaded header is drawn and then passed either to onMessageBodyReady or to
 * cryptoHelper.a. The body loader is started only from a(a_2), and its result is cached back into
 * the host and drawn. The host also records which messages have an attachment download in
 * progress, and the same fragment drives the reply, forward and compose actions and the
 * address-token menus.
 */
package com.jalvenix.activity.mail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.f;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mailstore.MessageReference;
import com.fsck.k9.mailstore.o;
import com.fsck.k9.ui.crypto.MessageCryptoHelper;
import com.fsck.k9.view.messageview.MessageHeader;
import com.fsck.k9.view.messageview.MessageTopView;
import com.fsck.k9.view.messageview.e;
import com.fsck.k9.view.messageview.g;
import com.fsck.k9.view.messageview.h;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.MailEditTokenView;
import com.jalvenix.custom.ImageDrawable;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * This fragment displays the contents of an e-mail message.
 */
public class MessageViewFragment extends SmartCoverBaseFragment implements com.fsck.k9.ui.crypto.b_2, h {

	/**
	 * Loader IDs for the header loader and the body loader; each is destroyed before it is
	 * re-initialized, so every request builds a fresh loader.
	 */
	private static final int LOADER_MESSAGE = 1;
	private static final int LOADER_CRYPTO = 2;

	/**
	 * The attaching activity must implement this, which onAttach enforces. Of its methods, this
	 * fragment calls only onForward, onReply and onReplyAll.
	 */
	public interface MessageViewFragmentListener {
		void onForward(com.fsck.k9.mailstore.h message, PgpData pgpData);

		void onReplyAll(com.fsck.k9.mailstore.h message, PgpData pgpData);

		void onReply(com.fsck.k9.mailstore.h message, PgpData pgpData);

		void setHeaderVisible(boolean visible);

		void onPreviousMessage();

		void onNextMessage();

		void onHeaderChanged(MessageHeader headerContainer);

		void onShowFolder(String folder);

		void onToggleFlag();
	}
	
	private Context appContext;

	private PgpData pgpData;

	private com.fsck.k9.mailstore.h message;

	private MessageReference messageReference;

	private MessagingController messagingController;

	private Account account;

	private MessageCryptoHelper cryptoHelper;

	private MessageTopView messageTopView;

	private MessageViewFragmentListener listener;

	/**
	 * Written in showMessage each time a body is shown. refreshData declares a local variable with
	 * the same name, so that method never reads this field.
	 */
	private o loadedMessage;

	private com.fsck.k9.ui.crypto.a_2 cryptoCallback;

	private AttachmentDownloadListener downloadListener = new AttachmentDownloadListener();

	/**
	 * Produces the h header object for LOADER_MESSAGE; bodyLoaderCallbacks produces the o result
	 * for LOADER_CRYPTO.
	 */
	private LoaderManager.LoaderCallbacks<com.fsck.k9.mailstore.h> headerLoaderCallbacks = new MessageHeaderLoaderCallbacks();

	private LoaderManager.LoaderCallbacks<o> bodyLoaderCallbacks = new MessageLoaderCallbacks();

	/**
	 * Created with the fragment, so work posted through it runs on the looper of the thread that
	 * built the fragment; the download callbacks use it for toasts and view updates.
	 */
	private Handler handler = new Handler();
	/**
	 * True at creation and again after onDestroyView, so a message cached in the host is redrawn
	 * into a new view; refreshData clears it after each active pass.
	 */
	private boolean needsReload = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.appContext = activity.getApplicationContext();
		try {
			// A host activity that does not implement the listener fails here with a message
			// naming its class, not later at the first reply or forward.
			listener = (MessageViewFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass() + " must implement MessageViewFragmentListener");
		}
	}

	@Override
	public void setupData(GroupsBaseActivity activity, Object object, int pageNo, TabPagerAdapter pagerAdapter) {
		super.bindActivity(activity, pageNo, pagerAdapter);
		// The pager passes the reference as a plain Object; anything other than a MessageReference
		// throws ClassCastException here.
		this.messageReference = (MessageReference)object;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.email_page_detail_message, container, false);

		setupListeners(layout);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		needsReload = true;
	}

	private void setupListeners(View view) {
		messageTopView = (MessageTopView) view.findViewById(R.id.message_view);
		messageTopView.setAttachmentViewListener(new MessageHeader.b_2() {

			@Override
			public void a(Message message, com.fsck.k9.mailstore.b_2 part) {
				// Relies on refreshData having set messagingController and account. The host's
				// selection mark keys on messageReference.d() and acts as a per-message
				// in-progress guard, so a second tap while a download runs only shows a toast.
				if (!getHostActivity().isSelected(messageReference.d())) {
					getHostActivity().selectMessage(messageReference.d());
					messagingController.a(account, messageReference.c(), messageReference.d(), downloadListener);
				} else {
					UiUtils.showToast("附件正在下载中...", 10);
				}
			}

			@Override
			public void b(Message message, com.fsck.k9.mailstore.b_2 part) {
				try {
					// Reads the part's content URI, decodes it to a bitmap and shows it full
					// screen over a 0xcc000000 backdrop, which is black at 204/255, about 80%
					// opacity. Exceptions and Errors such as OutOfMemoryError from decoding are
					// printed and the viewer simply does not appear.
					java.io.InputStream in = activity.getContentResolver().openInputStream(part.e);
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					ImageDrawable drawable = new ImageDrawable(activity);
					drawable.setBackgroundColor(0xcc000000);
					drawable.showBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}

		});
		messageTopView.setOpenPgpHeaderViewCallback(this);

		messageTopView.getMessageHeaderView().setTokenClickListener(new  MailEditTokenView.OnTokenClickListener() {

			@Override
			public void onTokenClick(MailEditTokenView.Token token) {
				handleTokenClick(token);
			}

			@Override
			public void onTokenRemoved(MailEditTokenView.Token token) {

			}

			@Override
			public void onTokenAdded(MailEditTokenView.Token token) {

			}

			@Override
			public void onTokensCleared() {

			}

			@Override
			public void onKeywordChanged(String keyword) {

			}

		});
	}

	private void handleTokenClick(MailEditTokenView.Token token) {
		// TYPE_MYSELF and TYPE_WORKMATE open a user detail page only if DataService finds the
		// user, TYPE_CUSTOMER opens the customer by token ID, TYPE_DEFAULT opens a menu, and any
		// other type does nothing.
		if (token.getType().equals("TYPE_MYSELF")) {
			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(GroupsBaseActivity.currentUser.getId());
			if (user != null) {
				ActivityNavigator.toUserDetail(getActivity(), user);
			}
		} else if(token.getType().equals("TYPE_CUSTOMER")) {
			ActivityNavigator.toCustomerDetail(getActivity(), token.getId());
		} else if(token.getType().equals("TYPE_WORKMATE")) {
			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(token.getId());
			if (user != null) {
				ActivityNavigator.toUserDetail(getActivity(), user);
			}
		} else if(token.getType().equals("TYPE_DEFAULT")) {
			showTokenMenu(token);
		}
	}

	private void showTokenMenu(final MailEditTokenView.Token token) {
		ArrayList<String> items = new ArrayList<String>();
		items.add("新建客户");
		items.add("复制邮箱");
		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
		DialogUtils2.createTitledBuilder(getActivity(),"").setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence type = items2[which];
				// The choice is matched by its label text, so the strings here must stay identical
				// to those added to the list above.
				if(type.equals("新建客户")) {
					if(UiUtils.checkPermission(getActivity(), "")) {
						// The new customer is prefilled with the token's email as its only address
						// and the token's name, plus source type "1" and top-leader visibility
						// "on".
						CustomerListContent.CustomerItemContent content = new CustomerListContent.CustomerItemContent();
						content.setEmails(new ArrayList<String>());
						content.getEmails().add(token.getEmail());
						content.setName(token.getName());
						content.setSource_type("1");
						content.setIs_top_leaders_visible("on");
						ActivityNavigator.toCreateCustomer(getActivity(), content);
					}
				} else if (type.equals("复制邮箱")) {
					UiUtils.copyToClipboard(getActivity(), token.getEmail(), "已复制到剪贴板");
				}
			}

		}).create().show();
	}

	private void displayMessage(MessageReference ref) {
		System.out.println("displayMessage " + ref.d());
		// Resets the top view through a() and d() before the header loader is restarted.
		messageTopView.a();
		messageTopView.d();
		loadMessage();
	}

	private void loadMessage() {
		// initLoader would return an existing loader with the same ID and its old result, so
		// destroying it first makes onCreateLoader build a new one for the current reference.
		getLoaderManager().destroyLoader(LOADER_MESSAGE);
		getLoaderManager().initLoader(LOADER_MESSAGE, null, headerLoaderCallbacks);
	}

	private EmailDetaiActivity getHostActivity() {
		// Assumes the host is an EmailDetaiActivity; any other host makes this cast throw
		// ClassCastException.
		return (EmailDetaiActivity) activity;
	}

	@Override
	public void refreshData(boolean isFirst) {
		// Only calls with isFirst false do work; a true call leaves account, helper and controller
		// unset.
		if (isFirst == false) {
			System.out.println("onPageActive " + pageIndex);
			Context applicationContext = getActivity().getApplicationContext();
			account = f.a(applicationContext).a(messageReference.b());
			cryptoHelper = new MessageCryptoHelper(getActivity(), account, this);

			messagingController = MessagingController.a(applicationContext);

			if (pgpData == null) {
				pgpData = new PgpData();
			}

			// reuse a message the host activity already holds instead of loading it again
			o loadedMessage = getHostActivity().getMessage(messageReference.d());
			// A cached message is reused and its body is redrawn only when needsReload is true;
			// otherwise displayMessage goes through the header loader.
			if (loadedMessage != null) {
				message = (com.fsck.k9.mailstore.h) loadedMessage.a;
				showMessage(loadedMessage, needsReload);
			} else {
				displayMessage(messageReference);
			}
			needsReload = false;
		}
	}

	@Override
	public void a(com.fsck.k9.ui.crypto.a_2 mCryptoCallback) {
		this.cryptoCallback = mCryptoCallback;
		// The body loader reads cryptoCallback and the current message at creation, so the field
		// is set before the loader is restarted.
		getLoaderManager().destroyLoader(LOADER_CRYPTO);
		getLoaderManager().initLoader(LOADER_CRYPTO, null, bodyLoaderCallbacks);
	}

	private void setLocalMessage(com.fsck.k9.mailstore.h message) {
		this.message = message;
		onMessageLoaded(message);
	}

	private void onLoadError(Throwable exception) {
		UiUtils.showToast("获取邮件详情失败", 10);
		// Clears the host's selection mark by the loaded message's UID, whereas the success path
		// clears it by messageReference.d().
		getHostActivity().deselectMessage(message.getUid());
	}

	@Override
	public void a(PendingIntent pendingIntent) {

	}

	class MessageHeaderLoaderCallbacks implements LoaderManager.LoaderCallbacks<com.fsck.k9.mailstore.h> {

		@Override
		public void onLoadFinished(Loader<com.fsck.k9.mailstore.h> loader, com.fsck.k9.mailstore.h message) {
			onHeaderLoaded(loader, message);
		}

		@Override
		public Loader<com.fsck.k9.mailstore.h> onCreateLoader(int id, Bundle args) {
			return new g(activity, messagingController, account, messageReference);
		}

		@Override
		public void onLoaderReset(Loader<com.fsck.k9.mailstore.h> loader) {
		}

		public void onHeaderLoaded(Loader<com.fsck.k9.mailstore.h> loader, com.fsck.k9.mailstore.h message) {
			// The field is overwritten even with null, so reply and forward then do nothing until
			// a message loads.
			MessageViewFragment.this.message = message;
			if (message == null) {
				showEmptyMessage();
			} else {
				onMessageLoaded(message);
			}
		}

	}

	private void onMessageLoaded(com.fsck.k9.mailstore.h message) {
		displayHeader(message);
		// When j() is true the message goes to onMessageBodyReady; otherwise it goes to
		// cryptoHelper.a.
		if (message.j()) {
			onMessageBodyReady(message);
		} else {
			cryptoHelper.a(message);
		}
	}

	private void showEmptyMessage() {

	}

	private void displayHeader(com.fsck.k9.mailstore.h message) {
		messageTopView.a(message, account);
	}

	private String getSubjectOrDefault(com.fsck.k9.mailstore.h message) {
		String subject = message.getSubject();
		// Both null and empty subjects fall back to the placeholder, because TextUtils.isEmpty
		// returns true for either.
		if (TextUtils.isEmpty(subject)) {
			return "(无主题)";
		} else {
			return subject;
		}
	}

	class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<o> {

		@Override
		public void onLoadFinished(Loader<o> loader, o message) {
			setLoadedMessage(loader, message);
		}

		@Override
		public Loader<o> onCreateLoader(int id, Bundle args) {
			return new e(activity, MessageViewFragment.this.message, cryptoCallback);
		}

		public void setLoadedMessage(Loader<o> loader, o message) {
			// Results from the body loader always redraw, unlike the cache path in refreshData,
			// which redraws only when needsReload is set.
			showMessage(message, true);
		}

		@Override
		public void onLoaderReset(Loader<o> loader) {

		}

	}

	private void onMessageBodyReady(com.fsck.k9.mailstore.h message) {

	}

	private class AttachmentDownloadListener extends com.fsck.k9.controller.c {

		@Override
		public void a(Account account, String folder, String uid, final com.fsck.k9.mailstore.h message) {
			// The selection mark is cleared right away on the callback's thread, and only the
			// toast and the view update go through the handler.
			getHostActivity().deselectMessage(messageReference.d());
			handler.post(new Runnable() {

				@Override
				public void run() {
					UiUtils.showToast("附件下载成功", 10);
					// The freshly downloaded message replaces the current one and runs through
					// onMessageLoaded again, so the header is redrawn and the body path is
					// re-entered.
					setLocalMessage(message);
				}
			});
		}

		@Override
		public void a(Account account, String folder, String uid, final Throwable t) {
			getHostActivity().deselectMessage(messageReference.d());
			handler.post(new Runnable() {

				@Override
				public void run() {
					UiUtils.showToast("附件下载失败", 10);
					onLoadError(t);
				}
			});
		}

		@Override
		public void c(Account account, String folder, String uid) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					UiUtils.showToast("附件开始下载...", 10);
				}
			});
		}

	}

	private void showMessage(o loadedMessage, boolean needsReload) {
		this.loadedMessage = loadedMessage;

        // Every shown result is cached in the host under messageReference.d(), so leaving and
        // returning to this page can skip loading.
        getHostActivity().putMessage(messageReference.d(), this.loadedMessage);

        if (needsReload) {
        	displayMessageBody(loadedMessage);
        } 

		messageTopView.getMessageHeaderView().d();
	}

	private void displayMessageBody(o loadedMessage) {
		try {
			messageTopView.a(account, loadedMessage);
		} catch (MessagingException e) {
			// A MessagingException is only logged under the "k9" tag, and the previously shown
			// body stays on screen.
			Log.e("k9", "Error while trying to display message", e);
		}
	}

	public void onForward() {
		if (message != null) {
			// Without the X_DOWNLOADED_FULL flag the user is asked to confirm, because attachments
			// would not be forwarded; "cancel" just closes the dialog.
			if (!message.isSet(Flag.X_DOWNLOADED_FULL)) {
				DialogUtils2.createTitledBuilder(activity, "").setMessage("附件还没有下载，附件将无法转发, 是否继续?").setPositiveButton("转发", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onForward(message, pgpData);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			} else {
				listener.onForward(message, pgpData);
			}

		}
	}

	public void onReply() {
		if (message != null) {
			// Counts TO, CC and BCC together, skipping null arrays. With one TO and one CC the
			// count is 2, so the dialog appears; with a single TO address the reply goes straight
			// to the sender. If getRecipients throws, whatever was summed before the exception
			// decides.
			int size = 0;
			try {
				Address[] toAddress = message.getRecipients(Message.RecipientType.TO);
				Address[] ccAddress = message.getRecipients(Message.RecipientType.CC);
				Address[] bccAddress = message.getRecipients(Message.RecipientType.BCC);
				if (toAddress != null) {
					size = toAddress.length;
				}
				if (ccAddress != null) {
					size += ccAddress.length;
				}
				if (bccAddress != null) {
					size += bccAddress.length;
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			if (size >= 2) {
				showReplyDialog();
			} else {
				listener.onReply(message, pgpData);
			}
		}
	}

	private void showReplyDialog() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("回复发件人");
		items.add("回复全部");
		// The third item, "取消", matches neither branch, so choosing it only dismisses the dialog.
		items.add("取消");
		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
		DialogUtils2.createTitledBuilder(activity, "").setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence type = items2[which];
				if (type.equals("回复发件人")) {
					listener.onReply(message, pgpData);
				} else if (type.equals("回复全部")) {
					listener.onReplyAll(message, pgpData);
				}
			}

		}).create().show();
	}

	public void openComposer() {
		try {
			if (message != null) {
				// Passes the sender, the TO and CC lists, the subject and message.a(true), then
				// calls a(). Nothing happens when no message is loaded, and a MessagingException
				// is only printed.
				com.fsck.k9.c.b_2 composer = new com.fsck.k9.c.b_2(getActivity(), message.getFrom(), message.getRecipients(Message.RecipientType.TO), message.getRecipients(Message.RecipientType.CC),
						message.getSubject(), message.a(true));
				composer.a();
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}

	}

	public MessageReference getMessageReference() {
		return messageReference;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume " + pageIndex);
	}
}
