package com.tms.android.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tms.android.lib.models.MultiCurrencyPreferences;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DataFormatter is a simple class that can perform any general date formatting
 * necessary to be performed at other locations, such as converting dates by the
 * data formats set below.
 * 
 * The method to use for this singleton is the {@link #getInstance()} method to
 * first obtain a DataFormatter instances, then reference any of the public
 * methods shown below.
 */
@SuppressLint("SimpleDateFormat")
public class DataFormatter implements Serializable

{

	/**
	 * Serial version uid for the object being serialized.
	 */
	private static final long serialVersionUID = 21322794742267518L;
	/**
	 * {@link SimpleDateFormat} to handle strings to be received from the data service
	 */
	public static SimpleDateFormat DATETIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle strings to be sent to the data's service
	 */
	public static SimpleDateFormat DATETIME_SEND_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle strings put out to the UI
	 */
	public static SimpleDateFormat DATETIME_OUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle strings put out to the UI
	 */
	public static SimpleDateFormat DATE_OUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle strings put out to the UI in 2400 hour format
	 */
	public static SimpleDateFormat DATETIME_MIL_OUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HHmm", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle strings put out to the UI in 2400 hour format
	 */
	public static SimpleDateFormat TIME_ONLY_OUT_FORMATTER = new SimpleDateFormat("HHmm", Locale.US);
	/**
	 * {@link SimpleDateFormat} to handle MC message dates in GMT
	 */
	public static SimpleDateFormat DATE_MC_MESSAGE_XML_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	/**
	 * 'singleton' instance for the dataformatter to be held here
	 */
	public static DataFormatter instance;

	/**
	 * Whether it is the default time format or military time
	 */
	private static String timeFormat;
	/**
	 * the format of currency to be output
	 */
	private final NumberFormat nf;
	static {
		DATE_MC_MESSAGE_XML_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	/**
	 * constructor
	 */
	public DataFormatter() {
		nf = NumberFormat.getCurrencyInstance();
		if (!(null == PreferenceManager.getDefaultSharedPreferences(ContextWrapper.CONTEXT))) {
			if (Util.isEmptyString(timeFormat))
				timeFormat = PreferenceManager.getDefaultSharedPreferences(ContextWrapper.CONTEXT).getString("time_format", "C");
		} else {
			if (Util.isEmptyString(timeFormat))
				timeFormat = "C";
		}
	}

	/**
	 * singleton pattern used there will be only one instance of
	 * DataFormatter.
	 * 
	 * @return the instnace of DataFormatter
	 */
	public static DataFormatter getInstance() {
		if (instance == null)
			instance = new DataFormatter();
		return instance;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * takes the dates that are sent in from the XML service and turns them into
	 * {@link Date} objects for use in the application. Date is expected to come in
	 * as format "yyyyMMddHHmmss"
	 * 
	 * @param date
	 *            the date string to convert to a date object
	 * @return the converted object
	 */
	public Date dateConvert(String date) {
		Date convertedDate = null;
		if (!Util.isEmptyString(date)) {
			try {
				convertedDate = DATETIME_FORMATTER.parse(date.trim());
			} catch (ParseException e) {
				Log.e(Util.getTag(), e.toString());
			}
		}
		return convertedDate;
	}

	/**
	 * Takes any date and converts it to the expected string format as shown
	 * below.<br>
	 * <br>
	 * <code>yyyyMMddHHmmssZ</code>
	 * 
	 * @param date
	 * @return date converted to yyyyMMddHHmmssZ
	 */
	public static String dateXmlConvert(Date date) {
		String dateString = null;

		if (date != null) {
			try {
				dateString = DATETIME_SEND_FORMATTER.format(date);
			} catch (Exception ex) {
				Log.e(Util.getTag(), ex.toString());
			}
		}
		return dateString;

	}

	/**
	 * Takes any date and converts it to the expected string format for MC Messages
	 * as shown below.<br>
	 * <br>
	 * <code>yyyy-MM-dd'T'HH:mm:ss'Z'</code><br>
	 * <br>
	 * where the time is written in GMT and the trailing Z is a literal
	 * 
	 * @param date
	 * @return date converted to yyyy-MM-dd'T'HH:mm:ss'Z'
	 */
	public static String dateMcMessageXmlConvert(Date date) {
		String dateString = null;

		if (date != null) {
			try {
				dateString = DATE_MC_MESSAGE_XML_FORMATTER.format(date);
			} catch (Exception ex) {
				Log.e(Util.getTag(), ex.toString());
			}
		}
		return dateString;

	}

	public Date paramDateConvert(String date) {
		Date convertedDate = null;
		if (!Util.isEmptyString(date)) {
			try {
				convertedDate = DATE_OUT_FORMATTER.parse(date.trim());
			} catch (ParseException e) {
				Log.e(Util.getTag(), e.toString());
			}
		}
		return convertedDate;
	}

	/**
	 * This method takes the 'display' format from the service and converts it into a date.<br>
	 * This format is expected to be <code>[MM/dd/yyyy]</code> or, depending on the time format,
	 * <code>[MM/dd/yyyy hh:mma]</code> or <code>[MM/dd/yyyy HHmm]</code>
	 */
	public Date dateFromDateTimeString(String date) {
		if (!Util.isEmptyString(date)) {
			try {
				int indexofSpace = date.indexOf(" ");
				if (indexofSpace < 0)
					return DataFormatter.DATE_OUT_FORMATTER.parse(date.trim());
				else {
					if ("C".equals(timeFormat)) {
						return DataFormatter.DATETIME_OUT_FORMATTER.parse(date.trim());
					} else {
						return DataFormatter.DATETIME_MIL_OUT_FORMATTER.parse(date.trim());
					}
				}
			} catch (ParseException e) {
				Log.e(Util.getTag(), e.toString());
			}
		}
		return null;
	}

	/**
	 * Returns a string containing a date with 4 digit year, with the time unless dateOnly is set
	 */
	public String dateOutConvert(Date date, boolean dateOnly) {
		return (date != null ? (dateOnly ? DATE_OUT_FORMATTER.format(date) : (timeFormat.equals("C") ? DATETIME_OUT_FORMATTER.format(date) : DATETIME_MIL_OUT_FORMATTER.format(date))) : "");
	}

	/**
	 * Only returns a time, the methods dateFromDateTimeString, or others that return dates that have both date and time, are the prefered methods to use.
	 */
	public static String timeOnlyOutConvert(Date date) {
		return (date != null ? TIME_ONLY_OUT_FORMATTER.format(date) : "");
	}

	/**
	 * Formats the amount with the default locale's currency format.
	 * 
	 * @param amount
	 *            the amount of currency to format and output
	 * @return the formatted currency string
	 */
	public String currencyFormat(String amount) {
		return ((amount != null && (!amount.equals(""))) ? nf.format(new BigDecimal(amount)) : amount);
	}

	/**
	 * Formats the amount with the default locale's currency format, or returns
	 * <b><code>$0.00</code></b> for null.
	 * 
	 * @param amount
	 *            the amount of currency to format and output
	 * @return the formatted currency string
	 */
	public String currencyFormat(BigDecimal amount) {
		return ((amount != null) ? nf.format(amount) : "$0.00");
	}

	/**
	 * Takes a BigDecimal percent and converts it to a string with 2 decimal places and a trailing % for
	 * display in the UI
	 */
	public String percentageFormat(BigDecimal percent) {
		return (percent != null ? percent.setScale(2, RoundingMode.HALF_UP).toString() + "%" : BigDecimal.ZERO.toString() + "%");
	}

	/**
	 * Converts a boolean to a Y or N format
	 * 
	 * @param b
	 * @return A Y for true and N for false
	 */
	public String booleanToXmlFormat(boolean b) {
		return b ? "Y" : "N";
	}

	/**
	 * Takes the address parts that will be formatted into a full address field that is displayed in the UI as such<br>
	 * <code>addrLine1<br>
	 * addrLine2<br>
	 * city, st 99999</code>
	 * 
	 * @return formatted address
	 */
	public static String formatAddress(String address1, String address2, String city, String state, String zip) {
		StringBuilder addressBuilder = new StringBuilder();
		if (address1 != null) {
			addressBuilder.append(address1).append("\n");
		}
		if (address2 != null) {
			addressBuilder.append(address2).append("\n");
		}
		if (city != null) {
			addressBuilder.append(city).append(", ").append(state).append(" ");
		}
		if (zip != null) {
			addressBuilder.append(zip);
		}

		return addressBuilder.toString();
	}

	/**
	 * Uses the given currency code to provide correct formatting for display in
	 * the UI.
	 * 
	 * @param mCtx
	 * @param amount
	 * @param currencyCode
	 * @return The currency display amount.
	 */
	public static String getCurrencyDisplayAmount(Context mCtx, BigDecimal amount, String currencyCode) {
		String displayAmount = " ";
		if (amount != null && !Util.isEmptyString(currencyCode)) {
			DecimalFormat df = MultiCurrencyPreferences.getInstance(mCtx).getDecimalFormat(currencyCode);
			displayAmount = df.format(amount);
		}
		return displayAmount;
	}
}
