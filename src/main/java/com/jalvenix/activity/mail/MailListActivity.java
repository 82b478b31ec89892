/*
 * Lists the stored mails that the intent's LocalSearch selects, newest first. onResume clears
 * DataService.inboxChanged and shows the stored mails at once. It then synchronizes each searched
 * account's inbox in the background and redraws when that ends. showStored rebuilds the shared
 * messages list, which MailAdapter draws and the click listener turns into references for the
 * reader. A RESULT_OK or 61 result from the settings screen closes the list.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.f;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mailstore.MessageReference;
import com.fsck.k9.mailstore.h;
import com.fsck.k9.search.LocalSearch;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The mails a LocalSearch finds (a folder's mails, or the mails to and from one address), newest
 * first. The inbox is synchronized with the server each time the screen shows; a tap opens the
 * reader on the list; the title bar's right button opens the mail settings.
 */
public class MailListActivity extends GroupsBaseActivity {

	/**
	 * This is read once in onCreate; accounts() and showStored assume it is not null.
	 */
	private LocalSearch search;
	/**
	 * Written only by showStored on the UI thread and read by the adapter and the click handler,
	 * so a position on screen indexes this list directly.
	 */
	private final ArrayList<h> messages = new ArrayList<h>();
	private MailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_list);
		search = (LocalSearch) getIntent().getSerializableExtra("INTENT_MAIL_SEARCH_KEY");
		String title = getIntent().getStringExtra("INTENT_MAIL_TITLE_KEY");

		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(title == null || title.equals("") ? "邮件" : title);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("设置");
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openMailSetting(MailListActivity.this);
			}
		});

		ListView listView = (ListView) findViewById(R.id.mail_list_view);
		adapter = new MailAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// All mails are passed, not just the tapped one, so the reader can page through
				// them; position picks the start index.
				ArrayList<MessageReference> refs = new ArrayList<MessageReference>();
				for (h message : messages) {
					refs.add(message.makeMessageReference());
				}
				ActivityNavigator.openMailDetail(MailListActivity.this, refs, position, "邮件");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataService.getInstance().inboxChanged = false;
		// Showing stored mails before synchronize fills the list without waiting for the server.
		showStored();
		synchronize();
	}

	/** Reads each searched account's inbox from the server, then shows the stored mails again. */
	private void synchronize() {
		// The first account whose synchronization throws stops the loop, so later accounts are not
		// synchronized. onPostExecute still redraws the list on the UI thread either way.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					for (Account account : accounts()) {
						MessagingController.a(MailListActivity.this).synchronizeMailbox(account, account.getInboxFolderName());
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (!ok) {
					UiUtils.showToast("邮件同步失败", 10);
				}
				showStored();
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	private ArrayList<Account> accounts() {
		ArrayList<Account> accounts = new ArrayList<Account>();
		// UUIDs with no matching account are skipped; if none match, the list stays empty.
		for (String uuid : search.getAccountUuids()) {
			Account account = f.a(this).a(uuid);
			if (account != null) {
				accounts.add(account);
			}
		}
		return accounts;
	}

	/** The stored mails of the searched accounts' inbox and sent folders that match the search. */
	private void showStored() {
		// Clearing first lets the repeated calls from onResume and synchronize rebuild the list
		// without duplicates.
		messages.clear();
		for (Account account : accounts()) {
			// Each account contributes two folders: its inbox and the folder named by account.u().
			for (String folder : new String[] { account.getInboxFolderName(), account.u() }) {
				// A folder that fails to open is skipped while the other folders are still read.
				try {
					for (h message : account.Q().getFolder(folder).getMessages()) {
						// Null conditions accept every mail. Otherwise matches gets the folder
						// name and the FROM, TO and CC addresses, each joined into one string.
						if (search.getConditions() == null || search.getConditions().matches(folder, join(message.getFrom()),
								join(message.getRecipients(Message.RecipientType.TO)), join(message.getRecipients(Message.RecipientType.CC)))) {
							messages.add(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(messages, new Comparator<h>() {
			@Override
			public int compare(h left, h right) {
				// A missing sent date counts as the epoch, so such mails sort last; comparing r to
				// l gives the descending order.
				Date l = left.getSentDate() == null ? new Date(0) : left.getSentDate();
				Date r = right.getSentDate() == null ? new Date(0) : right.getSentDate();
				return r.compareTo(l);
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each address is followed by a space: [a@x, b@y] gives "a@x b@y ", and an empty array gives
	 * "".
	 */
	private static String join(Address[] addresses) {
		StringBuilder text = new StringBuilder();
		for (Address address : addresses) {
			text.append(address.getAddress()).append(' ');
		}
		return text.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The account was reset (61) or set up anew: this list belongs to the old one.
		if (resultCode == RESULT_OK || resultCode == 61) {
			finish();
		}
	}

	private class MailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public h getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. A new row gets two TextViews, child 0 for the sender
			// and child 1 for the subject.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(MailListActivity.this);
				row.setOrientation(LinearLayout.VERTICAL);
				row.addView(new TextView(MailListActivity.this));
				row.addView(new TextView(MailListActivity.this));
			}
			h message = getItem(position);
			// With no sender the first line is empty, and a null or empty subject shows "(无主题)".
			Address[] from = message.getFrom();
			((TextView) row.getChildAt(0)).setText(from.length > 0 ? from[0].toString() : "");
			((TextView) row.getChildAt(1)).setText(message.getSubject() == null || message.getSubject().equals("") ? "(无主题)" : message.getSubject());
			return row;
		}
	}
}
