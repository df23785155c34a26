/*
 * Turns form widgets into XML attribute text in the form name="value", followed by a space, and
 * appends it to a StringBuilder the caller supplies and later wraps in an element. Each attribute
 * name comes from the widget's tag, so every widget passed in needs a non-null tag. Empty fields
 * are written as the literal text NULL. protectSpecialCharacters escapes free text, and dates are
 * formatted by DataFormatter.dateXmlConvert. The city helpers each write four attributes,
 * including a fixed "city_id".
 */
package com.tms.android.lib;

import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;

public class XmlHelper {
	/**
	 * Writes '<', '&', '>', '"', control characters and anything above '~' as numeric references, so
	 * "é" becomes "&#233;".
	 */
	public static String protectSpecialCharacters(
	        String originalUnprotectedString) {
	    if (originalUnprotectedString == null) {
	        return null;
	    }
	    boolean anyCharactersProtected = false;
	
	    StringBuilder stringBuffer = new StringBuilder();
	    for (int i = 0; i < originalUnprotectedString.length(); i++) {
	        char ch = originalUnprotectedString.charAt(i);
	
	        // Tab and newline fall below 32 as well, so they come out as "&#9;" and "&#10;".
	        boolean controlCharacter = ch < 32;
	        boolean unicodeButNotAscii = ch > 126;
	        boolean characterWithSpecialMeaningInXML = ch == '<' || ch == '&' || ch == '>' || ch == '"';
	
	        if (characterWithSpecialMeaningInXML || unicodeButNotAscii || controlCharacter) {
	            stringBuffer.append("&#").append((int) ch).append(";");
	            anyCharactersProtected = true;
	        } else {
	            stringBuffer.append(ch);
	        }
	    }
	    // When nothing needed escaping, the caller gets the very same string it passed in.
	    if (anyCharactersProtected == false) {
	        return originalUnprotectedString;
	    }
	
	    return stringBuffer.toString();
	}
	
	public static void getEditTextXmlForUpdate(StringBuilder xml, EditText et) {
		String val;
		// An empty field, or one holding a single space, is sent as the literal text NULL rather
		// than as an empty value.
		if(Util.isEmptyString(et.getText().toString())){
			val = "NULL";
		}
		else{
			val = et.getText().toString();
		}
		xml.append(et.getTag().toString()).append("=\"").append(protectSpecialCharacters(val)).append("\" ");
	}
	
	public static void getThumbEditXmlForUpdate(StringBuilder xml, ThumbEdit te) {
		String val;
		if(Util.isEmptyString(te.getText())){
			val = "NULL";
		}
		else{
			val = te.getText();
		}
		xml.append(te.getTag().toString()).append("=\"").append(protectSpecialCharacters(val)).append("\" ");
	}
	
	public static void getDateEditXmlForUpdate(StringBuilder xml, DateEdit de) {
		String val;
		// Emptiness is judged from the displayed text, but the value written is de.getDate()
		// formatted for XML, and it is not escaped.
		if(Util.isEmptyString(de.getText())){
			val = "NULL";
		}
		else{
			val = DataFormatter.dateXmlConvert(de.getDate());
		}
		xml.append(de.getTag().toString()).append("=\"").append(val).append("\" ");
	}
	
	public static void getDateTimeEditXmlForUpdate(StringBuilder xml, DateTimeEdit de) {
		String val;
		if(Util.isEmptyString(de.getText())){
			val = "NULL";
		}
		else{
			val = DataFormatter.dateXmlConvert(de.getDate());
		}
		xml.append(de.getTag().toString()).append("=\"").append(val).append("\" ");
	}
	
	// special function for converting yes and no to Y and N
	public static void getBooleanSpinnerXmlForUpdate(StringBuilder xml, Spinner spin) {
		// Position 1 is written as "Y"; every other position, including none selected, gives "N".
		xml.append(spin.getTag().toString()).append("=\"").append(spin.getSelectedItemPosition() == 1 ? "Y" : "N").append("\" ");
	}
	
	public static void getBooleanCheckBoxXmlForUpdate(StringBuilder xml, CheckBox sw) {
		xml.append(sw.getTag().toString()).append("=\"").append(sw.isChecked() ? "Y" : "N").append("\" ");
		Log.i(null, xml.toString());
	}
	
	public static void getCurrencyEditXmlForUpdate(StringBuilder xml, CurrencyEdit ce) {
		try {
			String val;
			// Emptiness is checked on ce.getText(), but the value is read from ce.getEdit().
			if (Util.isEmptyString(ce.getText())) {
				val = "NULL";
			} else {
				// Removes everything but digits, dots and the minus sign, so "-$1,200.50" is sent as
				// "-1200.50".
				val = ce.getEdit().getText().toString().replaceAll("[^\\d.-]", "");
			}
			xml.append(ce.getTag()).append("=\"").append(protectSpecialCharacters(val)).append("\" ");
			// The same value is written again under the tag followed by "_n". If anything throws,
			// the error is logged and the builder may hold none or only one of the two attributes.
			xml.append(ce.getTag()).append("_n=\"").append(protectSpecialCharacters(val)).append("\" ");
		} catch (Exception ex) {
			Log.e(Util.getTag(), "Unable to parse currency amount for CurrencyEdit: " + ce.getTag() + ". " + ex.getMessage());
		}
	}
	
	public static void getGeocodedCityEditXmlForUpdate(StringBuilder xml, GeocodedCityEdit csz, String cityLabel, String stateLabel, String ziplabel){
		// A null city writes NULL for all four attributes so that none is left out of the update.
		if(csz.getCity() == null){
			xml.append(cityLabel).append("=\"NULL\" ");
			xml.append(stateLabel).append("=\"NULL\" ");
			xml.append(ziplabel).append("=\"NULL\" ");
			xml.append("city_id=\"NULL\" ");
		}
		else{
			xml.append(cityLabel).append("=\"").append(protectSpecialCharacters(csz.getCity().getString("name"))).append("\" ");
			// Only the city name and zip go through protectSpecialCharacters; the state and id are
			// appended as they are.
			xml.append(stateLabel).append("=\"").append(csz.getCity().getState()).append("\" ");
			xml.append(ziplabel).append("=\"").append(protectSpecialCharacters(csz.getCity().getZip())).append("\" ");
			xml.append("city_id=\"").append(csz.getCity().getString("id")).append("\" ");
		}
	}
	
	public static void getCityEditXmlForUpdate(StringBuilder xml, CityEdit csz, String cityLabel, String stateLabel, String ziplabel){
		// Same output as getGeocodedCityEditXmlForUpdate: four NULL attributes when no city is
		// chosen, otherwise name, state, zip and id, with the last written under the fixed name
		// "city_id".
		if (csz.getCity() == null) {
			xml.append(cityLabel).append("=\"NULL\" ");
			xml.append(stateLabel).append("=\"NULL\" ");
			xml.append(ziplabel).append("=\"NULL\" ");
			xml.append("city_id=\"NULL\" ");
		} else {
			xml.append(cityLabel).append("=\"").append(protectSpecialCharacters(csz.getCity().getString("name"))).append("\" ");
			xml.append(stateLabel).append("=\"").append(csz.getCity().getState()).append("\" ");
			xml.append(ziplabel).append("=\"").append(protectSpecialCharacters(csz.getCity().getZip())).append("\" ");
			xml.append("city_id=\"").append(csz.getCity().getString("id")).append("\" ");
		}
	}
}
