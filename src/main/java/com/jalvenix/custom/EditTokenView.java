package com.jalvenix.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The token bar of the pickers: the picked items as tokens (tap one to remove it), followed by a
 * text input that filters the list. Deleting with the input empty removes the last token. The
 * pickers call its setup and queries under several names (initInput/init/setup/initView,
 * containsToken/hasToken, Token/TokenData, setText/setName), and their listeners hear it under
 * the names they implement.
 */
public class EditTokenView extends LinearLayout {

	/** One token: the text shown, its id and the item it stands for. */
	public static class Token {
		private String id = "";
		private String text = "";
		private Object data;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setName(String name) {
			this.text = name;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}
	}

	public static class TokenData extends Token {
	}

	/** What the bar tells its picker; each picker implements the names it uses. */
	public interface TokenListener {
		/** The filter text changed. */
		default void onInputChanged(String text) {
		}

		default void onTextChanged(String text) {
		}

		default void onFilterChanged(String text) {
		}

		/** The filter text became empty. */
		default void onInputEmpty() {
		}

		default void onInputCleared() {
		}

		/** The keyboard's done key. */
		default void onEditorDone() {
		}

		/** A token was tapped. */
		default void onTokenClick(Object data) {
		}

		/** The last token was deleted from the keyboard. */
		default void onTokenDelete(Object data) {
		}

		default void onTokenRemove(Object data) {
		}
	}

	private final ArrayList<Token> tokens = new ArrayList<Token>();
	private EditText input;
	private TokenListener listener;
	private View.OnClickListener rootClickListener;

	public EditTokenView(Context context) {
		super(context);
	}

	public EditTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Makes the filter input (once). */
	public void initInput() {
		if (input != null) {
			return;
		}
		setOrientation(HORIZONTAL);
		input = new EditText(getContext());
		input.setSingleLine(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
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
				if (listener == null) {
					return;
				}
				String text = s.toString();
				listener.onInputChanged(text);
				listener.onTextChanged(text);
				listener.onFilterChanged(text);
				if (text.length() == 0) {
					listener.onInputEmpty();
					listener.onInputCleared();
				}
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (listener != null) {
					listener.onEditorDone();
				}
				return false;
			}
		});
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
						&& input.getText().length() == 0 && !tokens.isEmpty()) {
					Object data = tokens.get(tokens.size() - 1).getData();
					if (listener != null) {
						listener.onTokenDelete(data);
						listener.onTokenRemove(data);
					}
					return true;
				}
				return false;
			}
		});
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rootClickListener != null) {
					rootClickListener.onClick(v);
				}
			}
		});
	}

	public void init() {
		initInput();
	}

	public void setup() {
		initInput();
	}

	public void initView() {
		initInput();
	}

	/** A tap on the bar outside the tokens. */
	public void setRootClickListener(View.OnClickListener listener) {
		rootClickListener = listener;
	}

	public void setTokenListener(TokenListener listener) {
		this.listener = listener;
	}

	public void addToken(final Token token) {
		initInput();
		tokens.add(token);
		TextView view = new TextView(getContext());
		view.setText(token.getText());
		view.setPadding(8, 4, 8, 4);
		view.setTag(token);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTokenClick(token.getData());
				}
			}
		});
		addView(view, getChildCount() - 1);
	}

	/** Removes the token with this id. */
	public void removeToken(String id) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getId().equals(id)) {
				removeTokenView(tokens.remove(i));
				return;
			}
		}
	}

	private void removeTokenView(Token token) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getTag() == token) {
				removeViewAt(i);
				return;
			}
		}
	}

	public void clearTokens() {
		for (Token token : new ArrayList<Token>(tokens)) {
			removeTokenView(token);
		}
		tokens.clear();
	}

	/** True when a token has this id or this text. */
	public boolean containsToken(String key) {
		for (Token token : tokens) {
			if (token.getId().equals(key) || token.getText().equals(key)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasToken(String key) {
		return containsToken(key);
	}

	public int getTokenDataSize() {
		return tokens.size();
	}
}
