package com.jalvenix.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.jalvenix.content.ChatEmojiContent;

import java.util.HashMap;
import java.util.List;

/**
 * The chat's emoji: loads them from the asset "emoji" (EmojiLoader: one a line, "code drawable",
 * such as "[ok] face_ok"), turns a code into an image span and draws the codes in a message's
 * text as images.
 */
public class EmojiManager {

	private static EmojiManager instance;

	/** Image of each code, once loaded. */
	private final HashMap<String, Integer> codes = new HashMap<String, Integer>();
	private List<ChatEmojiContent> emojis = null;

	public static synchronized EmojiManager getInstance() {
		if (instance == null) {
			instance = new EmojiManager();
		}
		return instance;
	}

	/** The emoji in the asset's order; null when the asset can't be read. */
	public synchronized List<ChatEmojiContent> loadEmojis(Context context) {
		if (emojis != null) {
			return emojis;
		}
		List<String> lines = EmojiLoader.loadEmojis(context);
		if (lines == null) {
			return null;
		}
		java.util.ArrayList<ChatEmojiContent> list = new java.util.ArrayList<ChatEmojiContent>();
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length < 2) {
				continue;
			}
			int id = context.getResources().getIdentifier(parts[1], "drawable", context.getPackageName());
			if (id == 0) {
				continue;
			}
			ChatEmojiContent emoji = new ChatEmojiContent();
			emoji.setId(id);
			emoji.setCharacter(parts[0]);
			list.add(emoji);
			codes.put(parts[0], id);
		}
		emojis = list;
		return emojis;
	}

	/** The code as text that shows the emoji's image. */
	public SpannableString getEmojiSpan(Context context, int id, String character) {
		SpannableString spannable = new SpannableString(character);
		spannable.setSpan(new ImageSpan(emojiDrawable(context, id)), 0, character.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/** text with each known "[code]" drawn as its image. */
	public SpannableString parseEmoji(Context context, String text) {
		if (text == null) {
			text = "";
		}
		if (emojis == null) {
			loadEmojis(context);
		}
		SpannableString spannable = new SpannableString(text);
		int start = text.indexOf('[');
		while (start >= 0) {
			int end = text.indexOf(']', start);
			if (end < 0) {
				break;
			}
			Integer id = codes.get(text.substring(start, end + 1));
			if (id != null) {
				spannable.setSpan(new ImageSpan(emojiDrawable(context, id)), start, end + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf('[', end + 1);
			} else {
				start = text.indexOf('[', start + 1);
			}
		}
		return spannable;
	}

	/** The image of emoji id (a drawable), for the face panel's cells. */
	public android.graphics.Bitmap getEmojiBitmap(Context context, int id) {
		return android.graphics.BitmapFactory.decodeResource(context.getResources(), id);
	}

	private static Drawable emojiDrawable(Context context, int id) {
		Drawable drawable = context.getResources().getDrawable(id);
		int size = UiUtils.dip2px(20.0F);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
