package com.tms.android.lib.filters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a decimal value or a decimal search through: digits, '.', '-' and
 * the search operators '<', '>', '&', '(' and ')', the same set Util.sanitizeDecimal keeps.
 * Stateless, so one instance can be shared by many fields.
 */
public class DecimalInputFilter implements InputFilter {
	private static final String ALLOWED = "0123456789.-<>&()";

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder(end - start);
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (ALLOWED.indexOf(c) >= 0) {
				kept.append(c);
			}
		}
		// null keeps the typed text as it is
		return kept.length() == end - start ? null : kept;
	}
}
