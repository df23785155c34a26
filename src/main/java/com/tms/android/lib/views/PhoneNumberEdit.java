/*
 * EditText for phone numbers that reformats its text when focus leaves and dials the number on
 * tap; both are skipped in search mode. Formatting keeps only digits and drops a leading 1 from
 * numbers of seven or more digits. It then fills each '5' in a mask read from shared preferences
 * with the next digit and appends any leftover digits as an extension.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.tms.android.lib.Util;


public class PhoneNumberEdit extends EditText  {

    boolean searchMode = false;
	String phoneFormatDescr;
    
	public PhoneNumberEdit(Context context) {
		this(context, null);
	}
	
	public PhoneNumberEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Read once per instance, so later changes to the preference do not reach existing views.
		// Each '5' in the mask is a digit slot, and any other character is copied as is.
		phoneFormatDescr = prefs.getString("__phoneFormatDescr", "(555) 555-5555"); 

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	if (!hasFocus) 
    				format();
            }
        });

        this.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				launchPhoneDialer();
			}
		});

	}

    private void launchPhoneDialer()
    {
    	if (!searchMode)
    	{
    		// ACTION_CALL dials without confirmation and requires the CALL_PHONE permission.
    		// Without it, Util.call opens the dialer instead.
    		if (!Util.isEmptyString(getText().toString()))
    		{
    			Util.call(getContext(), getText().toString());
    		}
    	}
    }


    private void format() {
    	// In search mode the typed text is left exactly as entered.
    	if (!searchMode)
    		setText(formatPhoneNumber(this.getText().toString()));
    }
    
    /**
     * Worked example with the default mask: "1-800-555-1234 ext 56" becomes the digits
     * 1800555123456. Dropping the leading 1 leaves 800555123456, the ten slots give "(800)
     * 555-1234", and the two leftover digits add " x56". Input under seven digits, or starting
     * with 0 once the 1 is dropped, comes back as bare digits.
     */
    private String formatPhoneNumber(String dbString)
    {
        String formattedText;
        
        formattedText = removeInvalidChars(dbString);
        
        // If text not given, just set to empty string
        if (Util.isEmptyString(formattedText)) {
        	formattedText = "";
        }
        else
        {
            // If the number is 1-XXXXXXXXX, then remove the 1
            // If the number is 0XXXXXXXX, then leave it.
            if (formattedText.length() >= 7)
            {
                // remove a '1' in front of the string if it is there
                if (formattedText.startsWith("1")) {
                    formattedText = formattedText.substring(1, formattedText.length());
                }
                if (!formattedText.startsWith("0")) {

                	String mask = "";
                	
                	try {
                		mask = phoneFormatDescr;
                	}
                	catch (Throwable t) {
                		Log.e(Util.getTag(), t.getMessage());
                	}
                	
                    if (!Util.isEmptyString(mask)) {
                    	// Format the string using mask
                    	int x;
                    	int y = 0;
                    	StringBuilder tmpBuff = new StringBuilder();

                    	for (x = 0; x < mask.length(); x++)
                    	{
                    		if (mask.charAt(x) == '5')
                    		{
                    			// Slots past the last digit are skipped while literals are still
                    			// copied, so the seven digits 5551234 give "(555) 123-4".
                    			if (y < formattedText.length())
                    			{
                    				tmpBuff.append(formattedText.charAt(y));
                    				y++;
                    			}
                    		}
                    		else {
                    			tmpBuff.append(mask.charAt(x));
                    		}
                    	}

                    	// Digits left after every slot is filled are treated as an extension after
                    	// " x".
                    	if (y < formattedText.length()) {
                    		tmpBuff.append(" x");
                    	}
                    	
                    	// just append rest of string (it's an extension)
                    	for (x = y; x < formattedText.length(); x++)
                    	{
                    		tmpBuff.append(formattedText.charAt(x));
                    	}
                    	
                    	formattedText = tmpBuff.toString();
                    }
                }
            }
        }
            
        return formattedText;
    }
	
    /**
     * Keeps only characters accepted by Character.isDigit, which includes non-ASCII Unicode
     * digits. Empty input returns null rather than an empty string.
     */
    private static String removeInvalidChars(String inString){
        if(Util.isEmptyString(inString))
            return null;

        StringBuffer result = new StringBuffer(inString.length());

        char [] aChar = inString.toCharArray();

        for(char c : aChar){
            if(Character.isDigit(c)){
                result.append(c);
            }
        }

        return new String(result);
    }

	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

}
