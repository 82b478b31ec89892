package com.jalvenix.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The address bar of the mail screens: each address a token (the mail reader's header shows the
 * sender and recipients this way; tapping one tells the listener), and in edit mode a text input
 * after them whose text is the next address.
 */
public class MailEditTokenView extends LinearLayout {

	/** One address: who it is (TYPE_MYSELF, TYPE_CUSTOMER, TYPE_WORKMATE or TYPE_DEFAULT), an id, the address and a name. */
	public static class Token {
		private final String type;
		private final String id;
		private final String email;
		private final String name;

		public Token(String type, String id, String email, String name) {
			this.type = type;
			this.id = id;
			this.email = email;
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public String getId() {
			return id;
		}

		public String getEmail() {
			return email;
		}

		public String getName() {
			return name;
		}
	}

	public interface OnTokenClickListener {
		void onTokenClick(Token token);

		void onTokenRemoved(Token token);

		void onTokenAdded(Token token);

		void onTokensCleared();

		void onKeywordChanged(String keyword);
	}

	private final ArrayList<Token> tokens = new ArrayList<Token>();
	private final LinearLayout tokenRoot;
	private final EditText input;
	private OnTokenClickListener listener;

	public MailEditTokenView(Context context) {
		this(context, null);
	}

	public MailEditTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tokenRoot = new LinearLayout(context);
		tokenRoot.setOrientation(VERTICAL);
		addView(tokenRoot);
		input = new EditText(context);
		addView(input);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (listener != null) {
					listener.onKeywordChanged(s.toString());
				}
			}
		});
	}

	public void setOnTokenClickListener(OnTokenClickListener listener) {
		this.listener = listener;
	}

	/** Shows or hides the text input (the reader's header only shows addresses). */
	public void setEditable(boolean editable) {
		input.setVisibility(editable ? View.VISIBLE : View.GONE);
	}

	public EditText getInput() {
		return input;
	}

	public void addToken(final Token token) {
		tokens.add(token);
		TextView view = new TextView(getContext());
		view.setText(token.getName() == null || token.getName().length() == 0 ? token.getEmail()
				: token.getName() + " <" + token.getEmail() + ">");
		view.setTag(token);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTokenClick(token);
				}
			}
		});
		tokenRoot.addView(view);
		if (listener != null) {
			listener.onTokenAdded(token);
		}
	}

	public void removeToken(Token token) {
		int index = tokens.indexOf(token);
		if (index >= 0) {
			tokens.remove(index);
			tokenRoot.removeViewAt(index);
			if (listener != null) {
				listener.onTokenRemoved(token);
			}
		}
	}

	public void clearTokens() {
		tokens.clear();
		tokenRoot.removeAllViews();
		if (listener != null) {
			listener.onTokensCleared();
		}
	}

	public ArrayList<Token> getTokens() {
		return tokens;
	}

	/** The addresses: the tokens', then each one typed in the input (separated by , ; or spaces). */
	public ArrayList<String> getAddresses() {
		ArrayList<String> addresses = new ArrayList<String>();
		for (Token token : tokens) {
			addresses.add(token.getEmail());
		}
		for (String typed : input.getText().toString().split("[,;\\s]+")) {
			if (typed.length() > 0) {
				addresses.add(typed);
			}
		}
		return addresses;
	}
}
