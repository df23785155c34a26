package com.tms.android.lib;

import android.content.Context;

import com.tms.android.lib.models.RowMetaData;
import com.tms.android.lib.models.TableRow;

/**
 * This class is to avoid passing the contexts along through the methods.
 * The application context should be used to avoid leaks.
 */
public class ContextWrapper {
	public static Context CONTEXT;
	public static RowMetaData META;
	public static TableRow CURRENT_COMPANY;
	public static boolean MULTI_CURRENCY_ENABLED = false;
	public static int SERVICE_VERSION;
	public static int SERVICE_REVISION;
	/**
	 * Whether the app is doing a fresh restart.
	 */
	public static boolean IS_FRESH_RESTART = true;
}
