/*
 * Stacks the header, the body text and one row per attachment; a row's button calls the listener's
 * a to download while the part's e is null, else b to view it.
 */
package com.fsck.k9.view.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mailstore.b_2;
import com.fsck.k9.mailstore.o;

/**
 * Stand-in for the mail library's message view (com.fsck.k9.view.messageview.MessageTopView): the
 * header, the text and one row per attachment ("下载" before it is downloaded, "查看" after).
 */
public class MessageTopView extends LinearLayout {
	private final MessageHeader header;
	private final TextView bodyView;
	private final LinearLayout attachmentRoot;
	private MessageHeader.b_2 attachmentListener;

	public MessageTopView(Context context) {
		this(context, null);
	}

	public MessageTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new MessageHeader(context);
		addView(header);
		bodyView = new TextView(context);
		addView(bodyView);
		attachmentRoot = new LinearLayout(context);
		attachmentRoot.setOrientation(VERTICAL);
		addView(attachmentRoot);
	}

	/** Empties the text and attachments (resetView). */
	public void a() {
		bodyView.setText("");
		attachmentRoot.removeAllViews();
	}

	/** Empties the header (resetHeaderView). */
	public void d() {
		header.reset();
	}

	/** Shows the header of message (setHeaders). */
	public void a(com.fsck.k9.mailstore.h message, Account account) {
		header.a(message, account);
	}

	/** Shows the text and attachments of info (setMessage). */
	public void a(Account account, final o info) throws MessagingException {
		bodyView.setText(info.text);
		attachmentRoot.removeAllViews();
		for (final b_2 part : info.attachments) {
			LinearLayout row = new LinearLayout(getContext());
			TextView name = new TextView(getContext());
			name.setText(part.name);
			row.addView(name);
			Button action = new Button(getContext());
			action.setText(part.e == null ? "下载" : "查看");
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (attachmentListener == null) {
						return;
					}
					if (part.e == null) {
						attachmentListener.a(info.a, part);
					} else {
						attachmentListener.b(info.a, part);
					}
				}
			});
			row.addView(action);
			attachmentRoot.addView(row);
		}
	}

	public TextView getBodyView() {
		return bodyView;
	}

	public LinearLayout getAttachmentRoot() {
		return attachmentRoot;
	}

	public void setAttachmentViewListener(MessageHeader.b_2 listener) {
		attachmentListener = listener;
	}

	/**
	 * Does nothing in this stub, unlike K-9's view, which stores the callback.
	 */
	public void setOpenPgpHeaderViewCallback(h callback) {
	}

	public MessageHeader getMessageHeaderView() {
		return header;
	}
}
