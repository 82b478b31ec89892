package com.fsck.k9.view.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mailstore.h;
import com.jalvenix.custom.MailEditTokenView;

/**
 * Stand-in for the mail library's message header (com.fsck.k9.view.messageview.MessageHeader):
 * the subject, and sender and recipients as address tokens (the account's own address is
 * TYPE_MYSELF, a colleague's TYPE_WORKMATE with the colleague's id, any other TYPE_DEFAULT).
 */
public class MessageHeader extends LinearLayout {

	/** What the attachment rows ask for: download (a) or view (b) one attachment. */
	public interface b_2 {
		void a(Message message, com.fsck.k9.mailstore.b_2 part);

		void b(Message message, com.fsck.k9.mailstore.b_2 part);
	}

	private final TextView subjectView;
	private final MailEditTokenView addressView;

	public MessageHeader(Context context) {
		this(context, null);
	}

	public MessageHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		subjectView = new TextView(context);
		addView(subjectView);
		addressView = new MailEditTokenView(context);
		addressView.setEditable(false);
		addView(addressView);
	}

	public void setTokenClickListener(MailEditTokenView.OnTokenClickListener listener) {
		addressView.setOnTokenClickListener(listener);
	}

	public TextView getSubjectView() {
		return subjectView;
	}

	public MailEditTokenView getAddressView() {
		return addressView;
	}

	/** Shows the header of message (populate). */
	public void a(h message, Account account) {
		subjectView.setText(message.getSubject());
		addressView.clearTokens();
		try {
			for (Address[] addresses : new Address[][] { message.getFrom(), message.getRecipients(Message.RecipientType.TO),
					message.getRecipients(Message.RecipientType.CC) }) {
				for (Address address : addresses) {
					String type = address.getAddress().equalsIgnoreCase(account.j()) ? "TYPE_MYSELF" : "TYPE_DEFAULT";
					String id = "";
					for (com.jalvenix.content.GroupInfoContent.GroupUser user : com.jalvenix.service.DataService.getInstance().getGroupUsers()) {
						if (type.equals("TYPE_DEFAULT") && address.getAddress().equalsIgnoreCase(user.getEmail())) {
							type = "TYPE_WORKMATE";
							id = user.getUser_id();
						}
					}
					addressView.addToken(new MailEditTokenView.Token(type, id, address.getAddress(), address.getPersonal()));
				}
			}
		} catch (com.fsck.k9.mail.MessagingException e) {
			e.printStackTrace();
		}
		setVisibility(View.VISIBLE);
	}

	/** Makes the header visible again after the body is shown (onShowAdditionalHeaders). */
	public void d() {
		setVisibility(View.VISIBLE);
	}

	/** Empties the header (resetHeader). */
	public void reset() {
		subjectView.setText("");
		addressView.clearTokens();
	}
}
