/*
 * Builds a vertical pair of EditTexts in code: a single-line title and a body that holds spans.
 * Each format call changes the spans of the body's Editable over range(), which is the selection
 * or the current line, and then calls bodyChanged. bodyChanged stores the body's HTML in history,
 * tells the text listener and reports the styles at the cursor. undo and redo go back to a history
 * entry through restore, which sets restoring so that replaying the entry doesn't record it again.
 * The body is converted with Html.toHtml and Html.fromHtml.
 */
package com.jalvenix.custom.richeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's title and its rich description: a one-line title over a styled body. The body is kept
 * as HTML (getHtml/setHtml); the format calls style the selected text (or the current line), and
 * undo/redo step through the body's past states. Listeners hear focus, text and the styles at the
 * cursor.
 */
public class RichEditor extends LinearLayout {

	/**
	 * reportDecoration produces only eight of these values: BOLD, ITALIC, UNDERLINE,
	 * STRIKETHROUGH, H2 and the three JUSTIFY values other than JUSTIFYFULL.
	 */
	public enum Type {
		BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, H1, H2, H3, H4, H5, H6, ORDEREDLISTS,
		UNORDEREDLIST, JUSTIFYCENTER, JUSTIFYFULL, JUSTIFYLEFT, JUSTIFYRIGHT, UNDEFINE
	}

	public interface EditorFocusListener {
		void onFocusChange(boolean hasFocus);
	}

	public interface EditorTextListener {
		void onTextChange(String text);

		void onTitleChange(String text);
	}

	public interface EditorDecorationListener {
		void onStateChange(String text, List<Type> types);
	}

	private final EditText titleEdit;
	private final EditText bodyEdit;
	private EditorFocusListener focusListener;
	private EditorTextListener textListener;
	private EditorDecorationListener decorationListener;
	/**
	 * Holds the body's HTML after each recorded change. historyIndex points at the entry now shown
	 * and is -1 before the first change.
	 */
	private final ArrayList<String> history = new ArrayList<String>();
	private int historyIndex = -1;
	/**
	 * restoring is true only inside restore, so the text set there and the bodyChanged calls it
	 * causes don't add new entries.
	 */
	private boolean restoring = false;

	public RichEditor(Context context) {
		this(context, null);
	}

	public RichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		titleEdit = new EditText(context);
		titleEdit.setSingleLine(true);
		bodyEdit = new EditText(context);
		addView(titleEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(bodyEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		OnFocusChangeListener focus = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (focusListener != null) {
					// It asks both fields instead of using hasFocus, so the listener hears about
					// the editor as a whole rather than about the one field.
					focusListener.onFocusChange(titleEdit.hasFocus() || bodyEdit.hasFocus());
				}
				reportDecoration();
			}
		};
		titleEdit.setOnFocusChangeListener(focus);
		bodyEdit.setOnFocusChangeListener(focus);
		titleEdit.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (textListener != null) {
					textListener.onTitleChange(s.toString());
				}
			}
		});
		bodyEdit.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				bodyChanged();
			}
		});
	}

	/**
	 * Gives empty versions of the two callbacks that aren't used, so the watchers above only
	 * override afterTextChanged.
	 */
	abstract static class Watcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public void setOnRichEditFocusChangeListener(EditorFocusListener listener) {
		this.focusListener = listener;
	}

	public void setOnTextChangeListener(EditorTextListener listener) {
		this.textListener = listener;
	}

	public void setOnDecorationChangeListener(EditorDecorationListener listener) {
		this.decorationListener = listener;
	}

	public void setTitle(String title) {
		titleEdit.setText(title == null ? "" : title);
	}

	public void setHtml(String html) {
		// setText fires the body watcher, so loading HTML adds a history entry and notifies the
		// text listener.
		bodyEdit.setText(html == null ? "" : Html.fromHtml(html));
	}

	/** The body as HTML; characters beyond ASCII are kept as they are rather than as &#N; entities. */
	public String getHtml() {
		String html = Html.toHtml(bodyEdit.getText());
		// Html.toHtml writes characters outside ASCII as numeric entities. This loop turns codes
		// above 127 back into characters, so "&#233;" becomes "é", while "&#39;" is kept as it is
		// through $0.
		java.util.regex.Matcher entity = java.util.regex.Pattern.compile("&#(\\d+);").matcher(html);
		StringBuffer out = new StringBuffer();
		while (entity.find()) {
			int code = Integer.parseInt(entity.group(1));
			// quoteReplacement stops a character such as $ or \ from being read as a group
			// reference. Character.toChars returns a surrogate pair for code points above 0xFFFF.
			entity.appendReplacement(out, code > 127 ? java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(code))) : "$0");
		}
		entity.appendTail(out);
		return out.toString();
	}

	public void setPlaceholder(String placeholder) {
		bodyEdit.setHint(placeholder);
	}

	public void setContentEditable(boolean editable) {
		titleEdit.setEnabled(editable);
		bodyEdit.setEnabled(editable);
	}

	public void setEditorFontSize(int size) {
		bodyEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setEditorTitleFontSize(int size) {
		titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/** The text colour as an RGB number (0x333333). */
	public void setEditorFontColor(int rgb) {
		// ORing in 0xff000000 makes the colour fully opaque, so 0x333333 becomes 0xff333333.
		// Without it the alpha would be 0 and the text invisible.
		titleEdit.setTextColor(0xff000000 | rgb);
		bodyEdit.setTextColor(0xff000000 | rgb);
	}

	public void clearFocusEditor() {
		titleEdit.clearFocus();
		bodyEdit.clearFocus();
	}

	/**
	 * Only the three listeners are dropped. The text watchers stay attached to the fields.
	 */
	public void destroy() {
		focusListener = null;
		textListener = null;
		decorationListener = null;
	}

	private void bodyChanged() {
		String html = getHtml();
		if (!restoring) {
			// Entries after historyIndex are removed before adding, so with 5 entries at index 2,
			// entries 3 and 4 go and the new one becomes index 3.
			while (history.size() > historyIndex + 1) {
				history.remove(history.size() - 1);
			}
			// Format calls also end in bodyChanged, so each one adds an entry even when the HTML
			// comes out the same.
			history.add(html);
			historyIndex = history.size() - 1;
		}
		if (textListener != null) {
			textListener.onTextChange(html);
		}
		reportDecoration();
	}

	public void undo() {
		// Index 0 is the oldest recorded state, and undo stops there rather than going before it.
		if (historyIndex > 0) {
			restore(--historyIndex);
		}
	}

	public void redo() {
		if (historyIndex < history.size() - 1) {
			restore(++historyIndex);
		}
	}

	private void restore(int index) {
		restoring = true;
		// setText fires the watcher, which runs bodyChanged while restoring is set. It also puts
		// the cursor back at the start, so it is moved to the end.
		bodyEdit.setText(Html.fromHtml(history.get(index)));
		bodyEdit.setSelection(bodyEdit.length());
		// This second bodyChanged also runs with restoring set, so the listeners hear the restored
		// text and history stays unchanged.
		bodyChanged();
		restoring = false;
	}

	/** The selection, or the current line when nothing is selected. */
	private int[] range() {
		// A selection index can be -1 when the field has no cursor, so it is clamped to 0. After a
		// backward selection start is greater than end, so the two are swapped.
		int start = Math.max(0, bodyEdit.getSelectionStart());
		int end = Math.max(0, bodyEdit.getSelectionEnd());
		if (start > end) {
			int swap = start;
			start = end;
			end = swap;
		}
		if (start == end) {
			String text = bodyEdit.getText().toString();
			// Searching from start-1 keeps a cursor just before a newline on its own line. In
			// "ab\ncd" with the cursor at 2 it gives start 0 and end 2; searching from 2 would
			// find that newline and give start 3.
			start = text.lastIndexOf('\n', Math.max(0, start - 1)) + 1;
			// This happens when the text starts with a newline and the cursor is at 0: the search
			// returns 0, so start would be 1 while end is 0.
			if (start > end) {
				start = end;
			}
			int lineEnd = text.indexOf('\n', end);
			end = lineEnd < 0 ? text.length() : lineEnd;
		}
		return new int[] { start, end };
	}

	/** Adds span over the range, or takes spans of its kind off when the range has one. */
	private void toggle(Class<?> kind, Object span, int style) {
		int[] r = range();
		Editable text = bodyEdit.getText();
		boolean removed = false;
		for (Object old : text.getSpans(r[0], r[1], kind)) {
			// For StyleSpan only spans of the same style are removed, so toggling bold leaves
			// italic alone. Any span of the kind that touches the range counts, and finding one
			// turns the style off.
			if (!(old instanceof StyleSpan) || ((StyleSpan) old).getStyle() == style) {
				text.removeSpan(old);
				removed = true;
			}
		}
		if (!removed && r[1] > r[0]) {
			// Nothing is added on an empty range, such as an empty line. SPAN_EXCLUSIVE_INCLUSIVE
			// makes text typed at the span's end take the style, while text typed at its start
			// doesn't.
			text.setSpan(span, r[0], r[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		bodyChanged();
	}

	public void setBold() {
		toggle(StyleSpan.class, new StyleSpan(Typeface.BOLD), Typeface.BOLD);
	}

	public void setItalic() {
		toggle(StyleSpan.class, new StyleSpan(Typeface.ITALIC), Typeface.ITALIC);
	}

	public void setUnderline() {
		toggle(UnderlineSpan.class, new UnderlineSpan(), 0);
	}

	public void setStrikeThrough() {
		toggle(StrikethroughSpan.class, new StrikethroughSpan(), 0);
	}

	/** Makes the line a heading of level (1-6) bigger and bold, or plain again when off. */
	public void setHeading(int level, boolean off) {
		int[] r = range();
		Editable text = bodyEdit.getText();
		for (Object old : text.getSpans(r[0], r[1], RelativeSizeSpan.class)) {
			text.removeSpan(old);
		}
		if (!off && r[1] > r[0]) {
			// The size factor is 2.0 - 0.2 × level: level 1 gives 1.8, level 3 gives 1.4 and level
			// 6 gives 0.8.
			text.setSpan(new RelativeSizeSpan(2.0f - level * 0.2f), r[0], r[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		bodyChanged();
	}

	public void removeFormat() {
		int[] r = range();
		Editable text = bodyEdit.getText();
		// All spans are fetched and only the six kinds the format calls add are removed. Other
		// spans, such as those from inserted links and images, stay.
		for (Object old : text.getSpans(r[0], r[1], Object.class)) {
			if (old instanceof StyleSpan || old instanceof UnderlineSpan || old instanceof StrikethroughSpan
					|| old instanceof RelativeSizeSpan || old instanceof ForegroundColorSpan || old instanceof AlignmentSpan) {
				text.removeSpan(old);
			}
		}
		bodyChanged();
	}

	public void resetDefaultFormat() {
		removeFormat();
	}

	private void align(Layout.Alignment alignment) {
		int[] r = range();
		Editable text = bodyEdit.getText();
		for (Object old : text.getSpans(r[0], r[1], AlignmentSpan.class)) {
			text.removeSpan(old);
		}
		if (r[1] > r[0]) {
			text.setSpan(new AlignmentSpan.Standard(alignment), r[0], r[1], Spanned.SPAN_PARAGRAPH);
		}
		bodyChanged();
	}

	public void setAlignLeft() {
		align(Layout.Alignment.ALIGN_NORMAL);
	}

	public void setAlignCenter() {
		align(Layout.Alignment.ALIGN_CENTER);
	}

	public void setAlignRight() {
		align(Layout.Alignment.ALIGN_OPPOSITE);
	}

	/** Starts the current line with marker, or takes it off when it has it. */
	private void prefixLine(String marker) {
		int[] r = range();
		Editable text = bodyEdit.getText();
		// The marker is checked at r[0], which is the line start when nothing is selected. The
		// insert or delete fires the body watcher, which runs bodyChanged.
		if (text.toString().startsWith(marker, r[0])) {
			text.delete(r[0], r[0] + marker.length());
		} else {
			text.insert(r[0], marker);
		}
	}

	public void setBullets() {
		prefixLine("• ");
	}

	public void setNumbers() {
		int[] r = range();
		// The number follows the line above: if the text before the line is "3. milk\n", the
		// marker is "4. ". With a selection that starts in the middle of a line, before doesn't
		// end with a newline, so the number is 1.
		String before = bodyEdit.getText().toString().substring(0, r[0]);
		int number = 1;
		String[] lines = before.split("\n");
		if (lines.length > 0 && before.endsWith("\n")) {
			String last = lines[lines.length - 1];
			int dot = last.indexOf(". ");
			// dot > 0 makes sure at least one digit comes before ". ".
			if (dot > 0 && last.substring(0, dot).matches("\\d+")) {
				number = Integer.parseInt(last.substring(0, dot)) + 1;
			}
		}
		prefixLine(number + ". ");
	}

	public void insertCheckbox() {
		prefixLine("☐ ");
	}

	private void insertAtCursor(CharSequence piece) {
		int at = Math.max(0, bodyEdit.getSelectionStart());
		bodyEdit.getText().insert(at, piece);
	}

	public void insertImage(String url, String alt) {
		// The URL and alt text are escaped before they go into the markup. fromHtml turns the tag
		// into a span, and inserting it fires the body watcher.
		insertAtCursor(Html.fromHtml("<img src=\"" + Html.escapeHtml(url) + "\" alt=\"" + Html.escapeHtml(alt) + "\">"));
	}

	public void insertLink(String href, String title) {
		insertAtCursor(Html.fromHtml("<a href=\"" + Html.escapeHtml(href) + "\">" + Html.escapeHtml(title) + "</a>"));
	}

	public void setTextColor(int color) {
		int[] r = range();
		Editable text = bodyEdit.getText();
		for (Object old : text.getSpans(r[0], r[1], ForegroundColorSpan.class)) {
			text.removeSpan(old);
		}
		// Black removes the colour instead of adding a span, so black text stays plain in the
		// HTML.
		if (r[1] > r[0] && color != Color.BLACK) {
			text.setSpan(new ForegroundColorSpan(color), r[0], r[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		bodyChanged();
	}

	/** Tells the decoration listener the styles at the cursor. */
	private void reportDecoration() {
		if (decorationListener == null) {
			return;
		}
		int at = Math.max(0, bodyEdit.getSelectionStart());
		Spannable text = bodyEdit.getText();
		List<Type> types = new ArrayList<Type>();
		// It reads the spans that touch the character before the cursor, so the styles are those
		// that text typed there would continue. At position 0 the range is 0 to 0. Any heading
		// size reports H2, and any StyleSpan that isn't bold reports ITALIC.
		for (Object span : text.getSpans(Math.max(0, at - 1), at, Object.class)) {
			if (span instanceof StyleSpan) {
				types.add(((StyleSpan) span).getStyle() == Typeface.BOLD ? Type.BOLD : Type.ITALIC);
			} else if (span instanceof UnderlineSpan) {
				types.add(Type.UNDERLINE);
			} else if (span instanceof StrikethroughSpan) {
				types.add(Type.STRIKETHROUGH);
			} else if (span instanceof RelativeSizeSpan) {
				types.add(Type.H2);
			} else if (span instanceof AlignmentSpan) {
				Layout.Alignment alignment = ((AlignmentSpan) span).getAlignment();
				types.add(alignment == Layout.Alignment.ALIGN_CENTER ? Type.JUSTIFYCENTER
						: alignment == Layout.Alignment.ALIGN_OPPOSITE ? Type.JUSTIFYRIGHT : Type.JUSTIFYLEFT);
			}
		}
		// Each report recomputes the body's HTML with getHtml.
		decorationListener.onStateChange(getHtml(), types);
	}
}
