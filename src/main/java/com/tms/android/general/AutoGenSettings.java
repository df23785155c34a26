/*
 * Decodes a long bit-flag value into four yes/no settings. Each method masks one flag and checks
 * whether that bit is set, and the first two also log the result at debug level.
 */
package com.tms.android.general;

import android.util.Log;

import com.tms.android.lib.Util;

public class AutoGenSettings
{
	/**
	 * Each constant occupies its own bit, so the flags combine by OR. For example, 0x5 means
	 * autogen is active and a city is required.
	 */
	public static final long IS_AUTOGEN_ACTIVE = 0x1;
	public static final long ALLOW_MANUAL_ENTRY = 0x2;
	public static final long IS_CITY_REQUIRED = 0x4;
	public static final long IS_STATE_REQUIRED = 0x8;
	
	public static boolean isAutogenActive(long value)
	{
		Log.d(Util.getTag(), ((value & IS_AUTOGEN_ACTIVE) == IS_AUTOGEN_ACTIVE) ? "Autogen active" : "Autogen not active");
		return (value & IS_AUTOGEN_ACTIVE) == IS_AUTOGEN_ACTIVE;
	}
	
	public static boolean isManualEntryAllowed(long value)
	{
		Log.d(Util.getTag(), "Allow manual = " + ((value & ALLOW_MANUAL_ENTRY) == ALLOW_MANUAL_ENTRY));
		return (value & ALLOW_MANUAL_ENTRY) == ALLOW_MANUAL_ENTRY;
	}
	
	public static boolean isCityRequired(long value)
	{
		return (value & IS_CITY_REQUIRED) == IS_CITY_REQUIRED;
	}
	
	public static boolean isStateRequired(long value)
	{
		return (value & IS_STATE_REQUIRED) == IS_STATE_REQUIRED;
	}
}
