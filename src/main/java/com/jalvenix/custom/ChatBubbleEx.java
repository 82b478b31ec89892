/*
 * Chat bubble layout holding a text line, a vertically centered icon and a hidden picture below
 * the text. setText stores the raw text, and renderText rebuilds the displayed span by swapping
 * known bracket tags for drawables from a static table, then linking web and email addresses.
 * setSpannable shows a caller-built span with the same linking but no tag handling. The emoji
 * table is filled once, by the first bubble built, and shared by every later instance.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.gardatra.groups.R;

import java.util.HashMap;

public class ChatBubbleEx extends RelativeLayout {
	TextView textView = null;
	ImageView iconView = null;
	ImageView pictureView = null;
	String text = "";
	/**
	 * Static, so all bubbles share one map and the same Drawable objects; renderText sets bounds
	 * on these shared objects.
	 */
	static HashMap<String, Drawable> emojiDrawables = null;
	
	public ChatBubbleEx(Context context) {
		super(context);
		initViews();
	}
	
	public ChatBubbleEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public void setMaxTextWidth(int width){
		textView.setMaxWidth(width);
	}
	
	public void setTextColor(int color){
		textView.setTextColor(color);
	}
	
	public void setTextSize(int size){
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	private void initViews(){
		Context context = getContext();
		
		textView = new TextView(context);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT
		);
		
		addView(textView, lp);
		
		int padding = UiUtils.dipToPx(4);
		textView.setPadding(padding, padding, padding, 0);
		textView.setTextColor(0xffffffff);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// The id lets pictureView be placed below the text with the BELOW rule, so it has to be
		// set before that rule reads it.
		textView.setId(11);
				
		padding = UiUtils.dipToPx(10);
		
		iconView = new ImageView(context);
		iconView.setPadding(padding, padding, UiUtils.dipToPx(9), padding);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(iconView, lp);
		
		pictureView = new ImageView(context);
		lp = new LayoutParams(UiUtils.dipToPx(72), UiUtils.dipToPx(36));
		pictureView.setScaleType(ScaleType.CENTER_CROP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, textView.getId());
		addView(pictureView, lp);
		
		pictureView.setVisibility(View.GONE);
		
		// Must run before setText, because renderText looks tags up in emojiDrawables without a
		// null check.
		loadEmojis();
		setText("");
		
	}
	
	public ImageView getPictureView() {
		return pictureView;
	}
	
	private void loadEmojis() {
		if (emojiDrawables == null) {
			emojiDrawables = new HashMap<String, Drawable>();
			
			// Both tags map to the same icon drawable.
			emojiDrawables.put("[smile]", getResources().getDrawable(R.drawable.icon));
			emojiDrawables.put("[cry]", getResources().getDrawable(R.drawable.icon));
		}
	}
	
	public void setText(String text) {
		this.text = text;
		renderText();
	}
	
	public String getText() {
		return text;
	}
	
	public void setSpannable(Spannable spannable) {
		textView.setText(spannable);
		Linkify.addLinks(textView, Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
	}
	
	public void setIconResource(int resid) {
		iconView.setImageResource(resid);
	}
	
	// Replaces "[tag]" sequences that have a known drawable with image spans
	private void renderText() {
		SpannableString spannable = new SpannableString(this.text);
		
		int idx = 0;
		boolean inTag = false;
		String tag = "";
		int start = 0;
		Drawable drawable = null;
		ImageSpan span = null;
		// A '[' starts or restarts a tag and records where it starts. Characters are collected
		// only while inside a tag, and a ']' closes the tag and looks the whole tag up. Example:
		// in "hi [smile]!" the '[' is at index 3 and the ']' at index 9, so the span covers
		// indexes 3 to 10, the seven characters of "[smile]". Unknown tags stay as plain text.
		for (idx = 0; idx < text.length(); idx++) {
			char ch = text.charAt(idx);
			
			if (ch == '[') {
				inTag = true;
				tag = "[";
				start = idx;
			}else if (ch == ']') {
				tag += "]";
				inTag = false;

				drawable = emojiDrawables.get(tag);
				
				if (drawable == null)
					continue;
				
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				
				span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
				spannable.setSpan(span, start, idx + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
			}else if (inTag) {
				tag += ch;
			}
		}
		
		textView.setText(spannable);
		
		
		Linkify.addLinks(textView, Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
	}
}
