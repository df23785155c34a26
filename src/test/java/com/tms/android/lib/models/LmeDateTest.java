/*
 * Checks LmeDate.convertStringToDateTime on typed input: a shortcut letter, digit-only and short
 * forms, full dates with a time, and inputs it must refuse with IllegalArgumentException. setUp
 * stores time_format C in the default preferences before each test, and the expected strings show
 * a 12-hour clock with AM or PM.
 */
package com.tms.android.lib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.preference.PreferenceManager;

import com.tms.android.lib.ContextWrapper;

/** What a user types in a date field, read by LmeDate. */
@RunWith(RobolectricTestRunner.class)
public class LmeDateTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ContextWrapper.CONTEXT = context;
		// C is stored before any conversion because the expected outputs follow the time format
		// held in preferences.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("time_format", "C").commit();
	}

	@Test
	public void typedDatesAndShortFormsAreRead() {
		Calendar today = Calendar.getInstance();
		// t stands for today, so the expected text is built from the current Calendar rather than
		// fixed.
		assertEquals(String.format("%02d/%02d/%04d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
				today.get(Calendar.YEAR)), LmeDate.convertStringToDateTime(context, "t").toString());
		assertEquals("12/25/2026", LmeDate.convertStringToDateTime(context, "122526").toString());
		assertEquals("12/25/2026 10:30PM", LmeDate.convertStringToDateTime(context, "12/25/2026 10:30 PM").toString());
		assertEquals("01/02/2027 12:00PM", LmeDate.convertStringToDateTime(context, "1/2/27 12p").toString());
	}

	@Test
	public void impossibleDatesAreRefused() {
		// Each input is refused for a different reason: a day past the month's end, a month above
		// 12, text that is no date, and an hour above 23.
		for (String bad : new String[] { "02/30/2026", "13/01/2026", "x", "12/25/2026 25:00" }) {
			try {
				LmeDate.convertStringToDateTime(context, bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
