package com.tms.android.lib.models;

import android.content.Context;
import android.util.Log;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date, with or without a time, read from what a user typed in a date field. Besides full
 * dates it takes the short forms below, and toString gives the display form that
 * DataFormatter.dateFromDateTimeString reads back.
 * <p>Date part: "T" (today), "T+n" / "T-n" (n days from today), "d" or "dd" (that day of the
 * current month), "MMdd", "MMddyy", "MMddyyyy", "M/d", "M/d/yy", "M/d/yyyy". Missing years are
 * the current year; two-digit years are 20yy.</p>
 * <p>Optional time part after a space: "H", "HH", "Hmm", "HHmm", "H:mm", each optionally followed
 * by "A", "AM", "P" or "PM" (with or without a space).</p>
 * For example, "t+1 2p" is tomorrow at 2:00 PM and "1225" is December 25 of this year.
 */
public class LmeDate {
	private final Date date;
	private final boolean hasTime;

	private LmeDate(Date date, boolean hasTime) {
		this.date = date;
		this.hasTime = hasTime;
	}

	/**
	 * @throws IllegalArgumentException when the text is not a date in one of the accepted forms
	 */
	public static LmeDate convertStringToDateTime(Context context, String value) {
		String text = value == null ? "" : value.trim().toUpperCase(Locale.US);
		int space = text.indexOf(' ');
		String datePart = space < 0 ? text : text.substring(0, space);
		String timePart = space < 0 ? "" : text.substring(space + 1).replace(" ", "");

		Calendar cal = Calendar.getInstance();
		cal.clear();
		try {
			setDate(cal, datePart);
			if (timePart.length() > 0) {
				setTime(cal, timePart);
			}
			// Non-lenient, so days such as 02/30 are refused instead of rolled over
			cal.setLenient(false);
			return new LmeDate(cal.getTime(), timePart.length() > 0);
		} catch (RuntimeException e) {
			Log.d(Util.getTag(context), "Invalid date [" + value + "]");
			throw new IllegalArgumentException("Invalid date: " + value);
		}
	}

	private static void setDate(Calendar cal, String text) {
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH) + 1;
		int day;

		if (text.startsWith("T")) {
			int offset = text.length() > 1 ? Integer.parseInt(text.substring(text.charAt(1) == '+' ? 2 : 1)) : 0;
			today.add(Calendar.DAY_OF_MONTH, offset);
			year = today.get(Calendar.YEAR);
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		} else if (text.contains("/")) {
			String[] parts = text.split("/");
			if (parts.length < 2 || parts.length > 3) {
				throw new IllegalArgumentException(text);
			}
			month = Integer.parseInt(parts[0]);
			day = Integer.parseInt(parts[1]);
			if (parts.length == 3) {
				year = toYear(parts[2]);
			}
		} else if (text.matches("[0-9]+")) {
			switch (text.length()) {
				case 1:
				case 2:
					day = Integer.parseInt(text);
					break;
				case 4:
				case 6:
				case 8:
					month = Integer.parseInt(text.substring(0, 2));
					day = Integer.parseInt(text.substring(2, 4));
					if (text.length() > 4) {
						year = toYear(text.substring(4));
					}
					break;
				default:
					throw new IllegalArgumentException(text);
			}
		} else {
			throw new IllegalArgumentException(text);
		}

		if (month < 1 || month > 12 || day < 1 || day > 31) {
			throw new IllegalArgumentException(text);
		}
		cal.set(year, month - 1, day, 0, 0, 0);
	}

	private static int toYear(String text) {
		if (text.length() == 2) {
			return 2000 + Integer.parseInt(text);
		}
		if (text.length() == 4) {
			return Integer.parseInt(text);
		}
		throw new IllegalArgumentException(text);
	}

	private static void setTime(Calendar cal, String text) {
		Boolean pm = null;
		if (text.endsWith("AM") || text.endsWith("PM")) {
			pm = text.charAt(text.length() - 2) == 'P';
			text = text.substring(0, text.length() - 2);
		} else if (text.endsWith("A") || text.endsWith("P")) {
			pm = text.charAt(text.length() - 1) == 'P';
			text = text.substring(0, text.length() - 1);
		}

		int hour;
		int minute = 0;
		if (text.contains(":")) {
			String[] parts = text.split(":");
			if (parts.length != 2 || parts[1].length() != 2) {
				throw new IllegalArgumentException(text);
			}
			hour = Integer.parseInt(parts[0]);
			minute = Integer.parseInt(parts[1]);
		} else if (text.matches("[0-9]{1,4}")) {
			if (text.length() <= 2) {
				hour = Integer.parseInt(text);
			} else {
				hour = Integer.parseInt(text.substring(0, text.length() - 2));
				minute = Integer.parseInt(text.substring(text.length() - 2));
			}
		} else {
			throw new IllegalArgumentException(text);
		}

		if (pm != null) {
			if (hour < 1 || hour > 12) {
				throw new IllegalArgumentException(text);
			}
			// 12 AM is midnight and 12 PM is noon
			hour = hour % 12 + (pm ? 12 : 0);
		}
		if (hour > 23 || minute > 59) {
			throw new IllegalArgumentException(text);
		}
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
	}

	/**
	 * MM/dd/yyyy, followed by the time (hh:mma, or HHmm for military time format) when one was
	 * entered.
	 */
	@Override
	public String toString() {
		return DataFormatter.getInstance().dateOutConvert(date, !hasTime);
	}
}
