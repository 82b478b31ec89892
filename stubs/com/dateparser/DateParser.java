/*
 * Stand-in for the outside date-from-text parser (com.dateparser.DateParser, also called
 * com.dateparse.DateParser, com.dateutil.DateParser and com.dateparser.DateTextParser by the
 * callers; no registry serves it): finds the first date or time written in Chinese text, such as
 * "明天下午3点", "下周二上午10点半", "3月5日", "2小时后" or "15:30", and returns it as
 * "yyyy-MM-dd HH:mm:ss" ("" when the text holds none). A day without a time gets 09:00; a time
 * without a day is today's, or tomorrow's when it has passed.
 */
package com.dateparser;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParser {

	private static final String NUM = "[0-9零〇一二两三四五六七八九十]+";
	private static final Pattern YMD = Pattern.compile("(?:(\\d{4})年)?(" + NUM + ")月(" + NUM + ")[日号]");
	private static final Pattern ISO = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
	private static final Pattern REL_DAY = Pattern.compile("大后天|后天|明天|明日|明早|明晚|今天|今日|今晚|今早|昨天");
	private static final Pattern DAYS_LATER = Pattern.compile("(" + NUM + ")天[以之]?后");
	private static final Pattern WEEKDAY = Pattern.compile("(下下|下个?|这个?|本)?(?:周|星期|礼拜)([一二三四五六日天1-7])");
	private static final Pattern HOURS_LATER = Pattern.compile("(" + NUM + "|半)个?(小时|钟头|分钟)[以之]?后");
	private static final Pattern PERIOD = Pattern.compile("凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|今晚|明晚|夜里|明早|今早");
	private static final Pattern CLOCK = Pattern.compile("(\\d{1,2})[:：](\\d{2})");
	private static final Pattern HOUR = Pattern.compile("(" + NUM + ")[点时](?:(" + NUM + ")分?|(半)|(一刻)|(三刻))?");

	public static String parseTime(Context context, String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar when = (Calendar) now.clone();
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		boolean dayFound = false;
		boolean timeFound = false;

		Matcher m = HOURS_LATER.matcher(text);
		if (m.find()) {
			int amount = m.group(1).equals("半") ? 30 : toNumber(m.group(1));
			if (amount >= 0) {
				when.add(Calendar.MINUTE, m.group(1).equals("半") || m.group(2).equals("分钟") ? amount : amount * 60);
				return format(when);
			}
		}

		if ((m = ISO.matcher(text)).find()) {
			dayFound = setDay(when, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		} else if ((m = YMD.matcher(text)).find()) {
			int year = m.group(1) != null ? Integer.parseInt(m.group(1)) : now.get(Calendar.YEAR);
			dayFound = setDay(when, year, toNumber(m.group(2)), toNumber(m.group(3)));
			if (dayFound && m.group(1) == null && when.before(startOfDay(now))) {
				when.add(Calendar.YEAR, 1);
			}
		} else if ((m = REL_DAY.matcher(text)).find()) {
			String word = m.group();
			int offset = word.startsWith("大后") ? 3 : word.startsWith("后") ? 2 : word.startsWith("明") ? 1 : word.startsWith("昨") ? -1 : 0;
			when.add(Calendar.DAY_OF_MONTH, offset);
			dayFound = true;
		} else if ((m = DAYS_LATER.matcher(text)).find()) {
			int days = toNumber(m.group(1));
			if (days >= 0) {
				when.add(Calendar.DAY_OF_MONTH, days);
				dayFound = true;
			}
		} else if ((m = WEEKDAY.matcher(text)).find()) {
			String which = m.group(1) == null ? "" : m.group(1);
			String day = m.group(2);
			int weekday = "日天".contains(day) ? 7 : (Character.isDigit(day.charAt(0)) ? day.charAt(0) - '0' : toNumber(day));
			int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			int offset = weekday - today;
			if (which.startsWith("下下")) {
				offset += 14;
			} else if (which.startsWith("下")) {
				offset += 7;
			} else if (which.length() == 0 && offset < 0) {
				offset += 7;
			}
			when.add(Calendar.DAY_OF_MONTH, offset);
			dayFound = true;
		}

		int hour = -1;
		int minute = 0;
		if ((m = CLOCK.matcher(text)).find()) {
			hour = Integer.parseInt(m.group(1));
			minute = Integer.parseInt(m.group(2));
		} else if ((m = HOUR.matcher(text)).find()) {
			hour = toNumber(m.group(1));
			if (m.group(2) != null) {
				minute = toNumber(m.group(2));
			} else if (m.group(3) != null) {
				minute = 30;
			} else if (m.group(4) != null) {
				minute = 15;
			} else if (m.group(5) != null) {
				minute = 45;
			}
		}
		String period = "";
		if ((m = PERIOD.matcher(text)).find()) {
			period = m.group();
		}
		if (hour >= 0 && hour <= 24 && minute >= 0 && minute < 60) {
			if (hour < 12 && (period.equals("下午") || period.equals("傍晚") || period.equals("晚上") || period.endsWith("晚") || period.equals("夜里"))) {
				hour += 12;
			} else if (hour < 6 && period.equals("中午")) {
				hour += 12;
			}
			timeFound = true;
		} else if (period.length() > 0) {
			hour = period.equals("凌晨") ? 6 : period.equals("中午") ? 12 : period.equals("下午") ? 15 : period.endsWith("晚") || period.equals("晚上") || period.equals("傍晚") || period.equals("夜里") ? 20 : 9;
			minute = 0;
			timeFound = true;
		}

		if (!dayFound && !timeFound) {
			return "";
		}
		if (!timeFound) {
			hour = 9;
			minute = 0;
		}
		when.set(Calendar.HOUR_OF_DAY, hour % 24);
		when.set(Calendar.MINUTE, minute);
		if (!dayFound && when.before(now)) {
			when.add(Calendar.DAY_OF_MONTH, 1);
		}
		return format(when);
	}

	private static boolean setDay(Calendar when, int year, int month, int day) {
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			return false;
		}
		when.set(year, month - 1, day);
		return true;
	}

	private static Calendar startOfDay(Calendar day) {
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start;
	}

	private static String format(Calendar when) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when.getTime());
	}

	/** "15", "十五", "二十三", "两" → the number; -1 when it isn't one. */
	static int toNumber(String text) {
		if (text.matches("\\d+")) {
			return Integer.parseInt(text);
		}
		String digits = "零一二三四五六七八九";
		int result = 0;
		int current = 0;
		for (char c : text.toCharArray()) {
			if (c == '十') {
				result += (current == 0 ? 1 : current) * 10;
				current = 0;
			} else if (c == '两') {
				current = 2;
			} else if (c == '〇') {
				current = 0;
			} else if (digits.indexOf(c) >= 0) {
				current = digits.indexOf(c);
			} else {
				return -1;
			}
		}
		return result + current;
	}

	/** The date or time found in text (SmartCoverActivity's quick create), as parseTime. */
	public static String parseDate(Context context, String text) {
		return parseTime(context, text);
	}
}
