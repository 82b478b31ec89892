package com.jalvenix.base;

import android.icu.text.Transliterator;

/**
 * Chinese names to pinyin (without tones or spaces), for sorting and the A-Z bar: "张三" is
 * "zhangsan". Latin letters and digits stay as they are.
 */
public class PinyinUtils {

	private static Transliterator transliterator = null;

	public static synchronized String getPinyin(String text) {
		if (text == null || text.equals("")) {
			return "";
		}
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		return transliterator.transliterate(text).replace(" ", "");
	}

	public static String toPinyin(String text) {
		return getPinyin(text);
	}
}
