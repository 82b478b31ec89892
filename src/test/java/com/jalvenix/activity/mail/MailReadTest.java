/*
 * Runs the mail reader end to end against the GreenMail servers of MailTestBase. An account is
 * saved, mails are sent to ME, and the inbox is opened the way the home tile opens it. The first
 * mail is then opened in EmailDetaiActivity. Reply, forward and a launcher's compose all go
 * through MailComposeActivity and are checked against what GreenMail received, filtered by
 * recipient. Deletion is checked on the server's IMAP inbox and on the reader's pager, and an
 * attachment on its download button. Each screen is built from the intent its predecessor started.
 */
package com.jalvenix.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.search.LocalSearch;
import com.fsck.k9.view.messageview.MessageTopView;
import com.gardatra.groups.R;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.MailLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class MailReadTest extends MailTestBase {

	/** The inbox list of account, as the home tile opens it. */
	private MailListActivity openInbox(Account account) throws Exception {
		Activity home = Robolectric.setupActivity(Activity.class);
		LocalSearch search = new LocalSearch(account.getInboxFolderName());
		search.d(account.getInboxFolderName());
		search.b(account.d());
		ActivityNavigator.openMailList(home, search, false);
		// The list is built from the recorded intent and is not made visible.
		MailListActivity list = Robolectric.buildActivity(MailListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		return list;
	}

	/** Opens the list's first mail in the reader and waits for its text. */
	private EmailDetaiActivity openFirst(MailListActivity list, String body) throws Exception {
		ListView view = (ListView) list.findViewById(R.id.mail_list_view);
		// Mails arrive in the list asynchronously, so the list is polled until at least one row
		// exists.
		waitFor(() -> view.getAdapter().getCount() > 0);
		// A null view and id 0 are enough to deliver a click on position 0.
		view.performItemClick(null, 0, 0);
		EmailDetaiActivity reader = Robolectric.buildActivity(EmailDetaiActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// message_view is looked up on each poll, since it can be missing until the message is
		// loaded.
		waitFor(() -> {
			MessageTopView top = (MessageTopView) reader.findViewById(R.id.message_view);
			return top != null && top.getBodyView().getText().toString().contains(body);
		});
		return reader;
	}

	private MimeMessage[] receivedBy(String address) {
		return java.util.Arrays.stream(mail.getReceivedMessages()).filter(m -> {
			try {
				// Only the first recipient is compared.
				return m.getAllRecipients()[0].toString().equals(address);
			} catch (Exception e) {
				// Messages whose recipients cannot be read, including those with none, are left
				// out.
				return false;
			}
		}).toArray(MimeMessage[]::new);
	}

	@Test
	public void inboxListsTheServersMailsAndTheReaderShowsOne() throws Exception {
		Account account = saveAccount();
		mailToMe("Plan", "See you at ten");
		MailListActivity list = openInbox(account);
		EmailDetaiActivity reader = openFirst(list, "See you at ten");
		MessageTopView top = (MessageTopView) reader.findViewById(R.id.message_view);
		assertEquals("Plan", top.getMessageHeaderView().getSubjectView().getText().toString());
		// mailToMe sends from BOB, so the header's first address must be BOB.
		assertEquals(BOB, top.getMessageHeaderView().getAddressView().getTokens().get(0).getEmail());
	}

	@Test
	public void replyReachesTheSender() throws Exception {
		Account account = saveAccount();
		mailToMe("Question", "Can you come?");
		EmailDetaiActivity reader = openFirst(openInbox(account), "Can you come?");
		reader.findViewById(R.id.email_detail_reply_btn).performClick();
		Intent compose = shadowOf(reader).getNextStartedActivity();
		MailComposeActivity composer = Robolectric.buildActivity(MailComposeActivity.class, compose).setup().get();
		// The title bar's right button sends the mail.
		composer.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitForToast("邮件已发送");
		// Indexing [0] throws ArrayIndexOutOfBoundsException if nothing reached BOB.
		MimeMessage reply = receivedBy(BOB)[0];
		assertEquals("Re: Question", reply.getSubject());
		// "Amy" is both the signed-in user's nickname and part of the text saveAccount sets on the
		// account.
		assertTrue(GreenMailUtil.getBody(reply).contains("Amy"));
	}

	@Test
	public void forwardReachesTheNewRecipient() throws Exception {
		Account account = saveAccount();
		mailToMe("Report", "Numbers inside");
		EmailDetaiActivity reader = openFirst(openInbox(account), "Numbers inside");
		reader.findViewById(R.id.email_detail_turn_btn).performClick();
		// not downloaded in full: the reader asks first
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work started by the positive button run before the next started intent
		// is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		MailComposeActivity composer = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		composer.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// A send without a recipient is refused with the toast 请输入收件人 ("please enter a
		// recipient").
		waitForToast("请输入收件人");
		// The address is typed into the token view's input field.
		composer.<com.jalvenix.custom.MailEditTokenView>findViewById(R.id.mail_compose_to).getInput().setText("carl@example.com");
		composer.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitForToast("邮件已发送");
		assertEquals("Fwd: Report", receivedBy("carl@example.com")[0].getSubject());
	}

	@Test
	public void composeFromALauncherSendsTheMail() throws Exception {
		saveAccount();
		Activity profile = Robolectric.setupActivity(Activity.class);
		// The launcher is given the recipient, subject and body and starts the composer from the
		// profile activity.
		new MailLauncher(profile, BOB, "Hello", "Welcome aboard").sendMail();
		MailComposeActivity composer = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		composer.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitForToast("邮件已发送");
		MimeMessage sent = receivedBy(BOB)[0];
		assertEquals("Hello", sent.getSubject());
		assertTrue(GreenMailUtil.getBody(sent).contains("Welcome aboard"));
	}

	@Test
	public void deleteRemovesTheMailFromTheServer() throws Exception {
		Account account = saveAccount();
		mailToMe("Old", "Throw me away");
		EmailDetaiActivity reader = openFirst(openInbox(account), "Throw me away");
		reader.findViewById(R.id.email_detail_delete_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reader closes once the confirmed delete has run.
		waitFor(reader::isFinishing);
		// Deletion reaches the server asynchronously, so ME's IMAP inbox is polled until it holds
		// no messages.
		waitFor(() -> mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser(ME)).getMessageCount() == 0);
	}

	@Test
	public void deletingAMailSwipedToShowsTheNextOne() throws Exception {
		Account account = saveAccount();
		mailToMe("First", "One");
		mailToMe("Second", "Two");
		mailToMe("Third", "Three");
		MailListActivity list = openInbox(account);
		ListView view = (ListView) list.findViewById(R.id.mail_list_view);
		waitFor(() -> view.getAdapter().getCount() == 3);
		view.performItemClick(null, 0, 0);
		EmailDetaiActivity reader = Robolectric.buildActivity(EmailDetaiActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		com.jalvenix.base.TabPagerAdapter pages = (com.jalvenix.base.TabPagerAdapter) reader.getViewPager().getAdapter();
		// The pager's third page must exist before its message can be recorded.
		waitFor(() -> pages.getFragment(2) != null);
		// The reference of the third page's message is kept to compare after the delete.
		String next = ((MessageViewFragment) pages.getFragment(2)).getMessageReference().d();
		// The middle mail is shown and then deleted.
		reader.getViewPager().setCurrentItem(1);
		reader.findViewById(R.id.email_detail_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> reader.getViewPager().getAdapter().getCount() == 2);
		// The position stays at 1, so the mail that was on page 2 moves into view.
		assertEquals(1, reader.getViewPager().getCurrentItem());
		com.jalvenix.base.TabPagerAdapter left = (com.jalvenix.base.TabPagerAdapter) reader.getViewPager().getAdapter();
		waitFor(() -> left.getCurrentFragment() != null);
		assertEquals(next, ((MessageViewFragment) left.getCurrentFragment()).getMessageReference().d());
	}

	@Test
	public void attachmentIsDownloadedThenViewable() throws Exception {
		Account account = saveAccount();
		// BOB sends ME a text/plain attachment named notes.txt, so the reader shows one attachment
		// row.
		GreenMailUtil.sendAttachmentEmail(ME, BOB, "Photos", "Two files", "data".getBytes(), "text/plain", "notes.txt",
				"notes", new com.icegreen.greenmail.util.ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		EmailDetaiActivity reader = openFirst(openInbox(account), "Two files");
		MessageTopView top = (MessageTopView) reader.findViewById(R.id.message_view);
		// In the first attachment row, child 0 holds the file name and child 1 the action button.
		android.view.ViewGroup row = (android.view.ViewGroup) top.getAttachmentRoot().getChildAt(0);
		assertEquals("notes.txt", ((TextView) row.getChildAt(0)).getText().toString());
		row.getChildAt(1).performClick();
		waitForToast("附件下载成功");
		// The button is looked up again on each poll and must read 查看 ("view") once the download
		// is done.
		waitFor(() -> ((TextView) ((android.view.ViewGroup) top.getAttachmentRoot().getChildAt(0)).getChildAt(1)).getText().toString().equals("查看"));
	}
}
