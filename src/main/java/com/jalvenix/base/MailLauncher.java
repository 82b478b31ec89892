/*
 * Opens mail for one address, inside the app when an in-app mail account is found, and otherwise
 * through a one-time setup prompt or any app that handles mailto. The three-argument constructor
 * sets it up to list the mail involving the address under a title, and the four-argument one to
 * compose a new mail with subject and body. sendMail is the single entry point: it reads the
 * account on each call and then routes to searching, composing, prompting or the mailto intent.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fsck.k9.Account;
import com.fsck.k9.search.ConditionsTreeNode;
import com.fsck.k9.search.LocalSearch;
import com.fsck.k9.search.SearchSpecification.Attribute;
import com.fsck.k9.search.SearchSpecification.SearchCondition;
import com.fsck.k9.search.SearchSpecification.SearchField;

import java.util.ArrayList;

public class MailLauncher {
	private Activity activity;
	/**
	 * Fixed by the constructor; dispatch reads it to choose between searchInbox and composeMail.
	 */
	private boolean inboxSearch = false;
	private Account account;

	/**
	 * Empty defaults mean the fields the chosen constructor leaves unset reach sendByIntent and
	 * composeMail as empty strings, e.g. subject and body in search mode.
	 */
	private String title = "";
	private String address = "";
	private String subject = "";
	private String body = "";

	public MailLauncher(Activity activity, String title, String address) {
		this.activity = activity;
		this.title = title;
		this.address = address;
		inboxSearch = true;
	}

	public MailLauncher(Activity activity, String address, String subject,
			String body) {
		this.activity = activity;
		this.address = address;
		this.subject = subject;
		this.body = body;
		inboxSearch = false;
	}

	public void sendMail() {
		// Looked up again on every call; a null result sends the request down the fallback path.
		account = com.fsck.k9.f.a(activity).d();
		if (account == null) {
			// showSearchPrompt records the prompt through AppConfigs.setBuiltInMailAsked.
			if (AppConfigs.shouldAskBuiltInMail()) {
				showSearchPrompt();
			} else {
				sendByIntent();
			}
		} else {
			dispatch();
		}
	}

	private void dispatch() {
		if (inboxSearch) {
			searchInbox();
		} else {
			composeMail();
		}
	}

	private void sendByIntent() {
		String[] to = { address };
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The mailto URI carries no recipient, so the chooser only limits the choice to mail apps;
		// the recipient travels in EXTRA_EMAIL, which takes a String array.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		activity.startActivity(Intent.createChooser(intent, "电子邮件"));
	}

	// Lists the account's mails in the two folders that involve the address
	private void searchInbox() {
		LocalSearch search = new LocalSearch(address);
		search.b(account.d());
		SearchCondition inboxCondition = new SearchCondition(SearchField.FOLDER,
				Attribute.EQUALS, account.getInboxFolderName());

		SearchCondition outBoxCondition = new SearchCondition(SearchField.FOLDER,
				Attribute.EQUALS, account.u());
		ConditionsTreeNode folderNode = new ConditionsTreeNode(outBoxCondition)
				.b(inboxCondition);
		SearchCondition toCondition = new SearchCondition(SearchField.TO,
				Attribute.CONTAINS, address);
		SearchCondition senderCondition = new SearchCondition(SearchField.SENDER,
				Attribute.CONTAINS, address);

		SearchCondition ccCondition = new SearchCondition(SearchField.CC,
				Attribute.CONTAINS, address);
		ConditionsTreeNode mailCondition = new ConditionsTreeNode(toCondition)
				.b(senderCondition).b(ccCondition);
		// If building the combined condition throws, the error is printed and the mail list still
		// opens with the search as built up to that point.
		try {
			search.a(mailCondition.a(folderNode));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ActivityNavigator.openMailList(activity, search, title);
	}

	private void composeMail() {
		ArrayList<String> to = new ArrayList<String>();
		// An empty address leaves the recipient list empty, so the compose screen opens with no
		// recipient.
		if (!address.equals("")) {
			to.add(address);
		}
		ActivityNavigator.openMailCompose(activity, to, subject, body);
	}

	private void showSearchPrompt() {
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(activity,
				"是否使用推事本收发邮件?");
		// Confirming opens the in-app mail setup; cancelling falls back to the mailto chooser.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityNavigator.openMailSetup(activity);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendByIntent();
			}
		});
		builder.create().show();
		// show() returns at once, so the prompt is recorded before the user answers; dismissing it
		// still counts as asked.
		AppConfigs.setBuiltInMailAsked();
	}
}
