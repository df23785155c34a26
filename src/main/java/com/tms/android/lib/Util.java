/*
 * Static helpers used across the app: string tests and conversions, dirty-field checks through the
 * hasChanged overloads, minute and speed conversions, dialogs and widget fixes, and sign-in state
 * kept in the default SharedPreferences. Sign-in is marked by the presence of the "deviceId"
 * preference: isSignedIn tests it, getDeviceId reads it, and signOut removes it and clears the
 * current user and ContextWrapper.META. clearDeviceEntry posts a logout request on a background
 * thread and calls signOut on the main thread afterwards, even when that request throws
 * HttpRequestException. getTag supplies the log tag and reads it from resources when a context is
 * available.
 */
package com.tms.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCompany;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /** Calls the number at once; where calling is refused, opens the dialer with it instead. */
    public static void call(Context context, String number) {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        try {
            context.startActivity(call);
        } catch (SecurityException e) {
            // The same intent is re-sent with only its action changed, so the dialer opens with
            // the number already entered.
            context.startActivity(call.setAction(Intent.ACTION_DIAL));
        }
    }
	
	/**
	 * Multiplying metres per second by this value gives miles per hour, so 10 m/s is about 22.37
	 * mph.
	 */
	public static final float MPH_TO_METERSPERSEC_FACTOR = 2.2369363f;
	/**
	 * Filled by getTag(Context) from the R.string.tag resource and empty until then.
	 */
	private static String TAG;
	
	public static final boolean GENERIC = Boolean.FALSE;
	
	/**
	 * Reads the resource string only while TAG is empty and a context is available, stores it in
	 * TAG and returns it. Once TAG is set, later calls return getTag()'s fixed string instead of
	 * TAG.
	 */
	public static String getTag(Context context){
		try {
			context = context.getApplicationContext();
		} catch (NullPointerException ex) {
			context = ContextWrapper.CONTEXT;
		} catch (Exception ex) {
			// Do nothing, for now
		}
		
		if (isEmptyString(TAG) && context != null)
		{
			TAG = context.getResources().getString(R.string.tag);
			return TAG;
		}
		else
		{
			return getTag();
		}
	}

	public static String getTag() {
		return "LoadMaster";
	}
	
	public static boolean isEmptyString(String testString) {
		// Only null, "" and a single space count as empty; "  " with two spaces does not.
		if(testString == null || testString.equals("") || testString.equals(" ")){
			return true;
		}
		return false;
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle a bare intent with this action and the
		// default category.
		return list.size() > 0;
	}
	
	public static int getSpinnerPosition(Spinner spinner, String item){
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		// ArrayAdapter.getPosition returns -1 when the item is not in the adapter.
		return adapter.getPosition(item);
	}
	
	public static int getSpinnerFirstCharPosition(Spinner spinner, String character){
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String itemStr = adapter.getItem(i).toString();
			// Compares the whole argument with the first character, so only a one-character
			// argument can match. The test is case-sensitive, and empty items are skipped.
			if (itemStr != null && !itemStr.isEmpty() && character.equals(String.valueOf(itemStr.charAt(0)))) {
				return i;
			}
		}
		return -1;
	}
	
	public static String getBooleanSearchValue(String value) {
		// Only the exact text "Yes" maps to "Y"; "yes", "No" and any other text give "N".
		return value.equals("Yes") ? "Y" : "N";
	}

    public static String replaceString(String sourceString, String oldString, String newString) {
        if (sourceString == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        int replaceLength = oldString.length();
        int sourceLength = sourceString.length();
        // Scans left to right and jumps past each match, so matches never overlap:
        // replaceString("aaa", "aa", "b") gives "ba".
        for (int i = 0; i < sourceLength; ) {
            if (i + replaceLength <= sourceLength
                    && sourceString.substring(i, i + replaceLength).equals(oldString)) {
                buff.append(newString);
                i += replaceLength;
            } else {
                buff.append(sourceString.charAt(i++));
            }
        }
        return buff.toString();
    }
    public static String singleQuote(String stringToQuote){
    	return "'"+stringToQuote+"'";
    }
    
    public static BigDecimal formattedStringToDecimal(String input) {
    		try {
			if(!isEmptyString(input)) {
				// Removes dollar signs, commas, spaces and the letters M and C, so "$1,250 M"
				// becomes 1250.
				String cleaned = input.replace("$", "").replace(",", "").replace("M", "").replace("C", "").replace(" ", "");
				return new BigDecimal(cleaned);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to parse input. " + ex.getMessage());
		}
    	
    	// Also returned for empty input and for text BigDecimal cannot parse, after logging the
    	// parse error.
    	return BigDecimal.ZERO;
    }
    
    public static boolean isEmailValid(String email) 
    { 
        boolean result = false;
        if(isEmptyString(email))
        {
            result = false;
        }
        else
        {
            String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(email);
            result = m.matches();
        }
        return result;
    }

    public static String convertStreamToString(InputStream is) {
        // "\A" matches only at the start of input, so the whole stream comes back as one token; an
        // empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Hands out the current counter value and advances it with compare-and-set, retrying if
     * another thread changed it first, so concurrent callers get distinct ids.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // 0x00FFFFFF is the largest value below that range. Wrapping to 1 keeps 0 from ever
            // being returned.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            	if (sNextGeneratedId.compareAndSet(result, newValue)) {
            		return result;
            	}
        }
    }
    
    public static String getCompanyId(Context context) {
    	Context applicationContext = context.getApplicationContext();
    	try {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
	    	// Returns the stored id, or "" when the key is absent or reading the preferences
	    	// throws.
	    	if (prefs.getString("companyId", null) != null) {
	    		return prefs.getString("companyId", "");
	    	}
    	} catch (Exception ex) {
    		Log.d(Util.getTag(applicationContext), "Unable to get company Id");
    	}
    	return "";
    }
    
    public static boolean hasChanged(String originalValue, String currentValue) {
    	boolean result = false;
    	// Both sides empty means no change. When only the original is empty, the equalsIgnoreCase
    	// test below reports a change. Case differences alone never count as a change.
    	if (isEmptyString(originalValue) && isEmptyString(currentValue)) {
    		result = false;
    	} else if (!isEmptyString(originalValue) && isEmptyString(currentValue)) {
    		result = true;
    	} else if (currentValue.equalsIgnoreCase(originalValue) == false) {
    		result = true;
    	} else {
    		result = false;
    	}
    	return result;
    }
    
    /**
     * True when exactly one of the two values is true.
     */
    public static boolean hasChanged(boolean originalValue, boolean currentValue) {
    	if(originalValue && currentValue){
    		return false;
    	} else if(originalValue || currentValue){
    		return true;
    	}
    	return false;
    }
    
    public static boolean hasChanged(Date originalValue, Date currentValue) {
    	boolean result = true;
    	if (originalValue == null && currentValue != null) {
    		result = true;
    	} else if (originalValue != null && currentValue == null) {
    		result = true;
    	} else if (originalValue == null && currentValue == null) {
    		result = false;
    	} else {
    		// Dates are compared to the millisecond; equal instants are unchanged.
    		if (originalValue.compareTo(currentValue) == 0) {
    			result = false;
    		}
    	}
    	return result;
    }
    
    public static boolean hasChanged(char originalValue, char currentValue) {
    	return hasChanged(String.valueOf(originalValue), String.valueOf(currentValue));
    }
    
    public static boolean hasChanged(int originalValue, String currentValue) {
    	boolean result = true;
    	// An original of 0 matches an empty string, so 0 and "" are unchanged. A non-numeric
    	// currentValue makes Integer.valueOf throw NumberFormatException.
    	if (originalValue == 0 && isEmptyString(currentValue)) {
    		result = false;
    	} else if (originalValue != 0 && isEmptyString(currentValue)) {
    		result = true;
    	} else if (Integer.valueOf(originalValue).compareTo(Integer.valueOf(currentValue)) == 0) {
    		result = false;
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    public static boolean hasChanged(Integer originalValue, Integer currentValue) {
    	boolean result = true;
    	if (originalValue == null && currentValue != null) {
    		result = true;
    	} else if (originalValue != null && currentValue == null) {
    		result = true;
    	} else if (originalValue == null && currentValue == null) {
    		result = false;
    	} else if (originalValue == 0 && currentValue == 0) {
    		result = false;
    	} else if (originalValue != 0 && currentValue == 0) {
    		result = true;
    	} else if (originalValue.compareTo(currentValue) == 0) {
    		result = false;
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    public static String getFirstToken(String in, String separator) {
    	if(!isEmptyString(in)) {
        	// The separator is a regular expression for split. With "," the text "Dallas, TX"
        	// gives "Dallas".
        	String[] tokens = in.split(separator);
        	return tokens[0].trim();
        }
        return "";
    }
    
    public static RowCompany getCurrentCompany(TableRow meta) {
    	// Looks through the "companies" child rows for the one whose "id" equals meta's
    	// "companyId". Returns null if the list is absent or no company matches.
    	if (meta.getChildRows().containsKey("companies")) {
			List<RowCompany> companies = (List) meta.getChildRows().get("companies");
			Iterator i = companies.iterator();
			while (i.hasNext()) {
				RowCompany company = (RowCompany) i.next();
				if (meta.getString("companyId").equals(company.getString("id"))) {
					return company;
				}
			}
		}
    	return null;
    }
    
    public static boolean isSignedIn(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.contains("deviceId");
    }
    
    public static String getDeviceId(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString("deviceId", "");
    }
    
    @SuppressLint("CommitPrefEdits")
	public static void signOut(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.remove("deviceId");
    	// commit writes the removal before this method returns, so an isSignedIn call made right
    	// after sees the user as signed out.
    	editor.commit();
    	RowUsers.setCurrentUser(null);
		ContextWrapper.META = null;
    }
    
    /**
     * Instance method, because ClearDeviceEntryTask is an inner class that needs an enclosing
     * Util.
     */
    public void clearDeviceEntry(Context context) {
    	new ClearDeviceEntryTask().execute(context);
    }
    
    class ClearDeviceEntryTask extends AsyncTask<Context, Void, Void> {
    	Context context;
    	
		@Override
		protected Void doInBackground(Context... params) {
			
			// Kept in a field so onPostExecute, on the main thread, can reach the same context.
			context = params[0];
			try {
				HttpRequest request = TmsHttpRequest.post(context, "/users/logout", null);
				Log.d(Util.getTag(context), "Logout requested: " + request.body());
			} catch (HttpRequest.HttpRequestException e) {
				// Offline: the device signs out all the same.
				Log.d(Util.getTag(context), "Logout request failed: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after doInBackground returns, so the device is signed out and the toast is
			// shown even when the logout request threw HttpRequestException.
			signOut(context.getApplicationContext());
			Toast.makeText(context, "Successfully signed out.", Toast.LENGTH_SHORT).show();
		}
    	
    }
    
    public static boolean isNetworkConnected(Context ctx) {
    	ConnectivityManager connect = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	// Only Wi-Fi and mobile networks are checked; connection through any other network type
    	// returns false.
    	return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }
    
    public static boolean isGoogleMapsInstalled(Context context)
    {
       try
       {
           // Succeeds only if that package is installed; a missing package throws
           // NameNotFoundException, which becomes false.
           context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
           return true;
       } catch (PackageManager.NameNotFoundException e) {
           return false;
       }
    }
    
    public static BigDecimal sanitizeDecimal(String input) {
    	StringBuilder builder = new StringBuilder();
    	
    	// Keeps only digits, '.', '-', parentheses and '<', '>', '&', one character at a time, so
    	// "$1,250.75" becomes 1250.75. With nothing kept, the result is zero.
    	for (int i = 0; i < input.length(); i++) {
    		String checkMe = String.valueOf(input.charAt(i));
    		Pattern pattern = Pattern.compile("[()0123456789><&.-]*");
    		Matcher matcher = pattern.matcher(checkMe);
    		boolean valid = matcher.matches();
    		if (valid) {
    			builder.append(checkMe);
    		}
    	}
    	
    	return builder.length() > 0 ? new BigDecimal(builder.toString()) : BigDecimal.ZERO;
    }
    
    // Formats a number of minutes as h:mm
    public static String getTimeDisplayValue(Integer value)
    {
        String display = null;

        if (value == null)
        {
            display = null;
        }
        else
        {
            int m = Integer.valueOf(value.toString());

            // Whole hours, then minutes padded to two digits: 125 gives "2:05" and 45 gives
            // "0:45".
            display = String.format("%d:%02d", m / 60, m % 60);
        }

        return display;
    }

    // Converts an h:mm (or mm) string to a total number of minutes
    public static Integer getTimeDBValue(String value)
    {
        Integer totalMinutes = null;
        if (!isEmptyString(value)) {
            String[] formattedArray = value.split(":");
            int len = 0;

            // More than one colon, as in "1:2:3", gives null.
            if (formattedArray == null || formattedArray.length > 2) {
                return totalMinutes;
            }

            len = formattedArray.length;
            formattedArray = String.format("%d:%02d", len > 1 ? Integer.valueOf(formattedArray[len - 2]) : 0, len > 0 ? Integer.valueOf(formattedArray[len - 1]) : 0).split(":");

            totalMinutes = (Integer.valueOf(formattedArray[0]) * 60) + Integer.valueOf(formattedArray[1]);
        }
        return totalMinutes;
    }
    
    public static float convertMetersPerSecToMph(float metersPerSecond) {
    	return metersPerSecond * MPH_TO_METERSPERSEC_FACTOR;
    }
    
    public static float convertMphToMetersPerSec(float mph) {
    	return mph / MPH_TO_METERSPERSEC_FACTOR;
    }
    
    public static void showSoftKeyboard(View viewToFocus, Activity curActivity)
    {
		// Focus is requested first so the keyboard the window shows attaches to this view.
		viewToFocus.requestFocus();
		curActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    public static void showDialogError(Context context, String message) {
	    new AlertDialog.Builder(context)
	    .setTitle("Error")
	    .setMessage(message)
	    .setPositiveButton("ok", null)
	    .show();
    }
    
    public static void showDialogInfo(Context context, String message) {
	    new AlertDialog.Builder(context)
	    .setTitle("Information")
	    .setMessage(message)
	    .setPositiveButton("ok", null)
	    .show();
    }
    
    public static void fixSpinnerFocusIssues(Activity curActivity, int idOfContainingView)
    {
    	// Only spinners among the container's touchable views are changed.
    	for (View v : curActivity.findViewById(idOfContainingView).getTouchables()) {
		    if (v instanceof Spinner) {
		        final Spinner spinV = (Spinner) v;
		
		        // Once a view is focusable in touch mode, a tap on it while it lacks focus only
		        // gives it focus and does not open it.
		        spinV.setFocusableInTouchMode(true);
		
		        spinV.setOnTouchListener(new View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		                // Performing the click on release when the spinner still lacks focus lets
		                // one tap open it. Returning false lets normal touch handling go on.
		                if(event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()){
		                    v.performClick();
		                }
		                return false;
		            }
		        });
		    }
    	}
    }
}
