package com.tms.android.lib.parsers;

import com.tms.android.lib.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a free-form "city, state zip" string into its parts. A two-character token counts as a
 * state, a US zip or Canadian postal code counts as a zip, and anything else counts as city text.
 */
public class AddressStringParser {
	
	public enum AddressComponent{
		CITY,
		STATE,
		ZIP
	}
	
	/**
	 * Parses the address string into zip, state and city components
	 * @param addressString Address string
	 * @return map of address components, or null if the string is empty
	 */
	public static Map<AddressComponent, String> parseAddress(String addressString) {

		// Return null if the string is blank.
		if (Util.isEmptyString(addressString)) {
			return null;
		}
		
		Map<AddressComponent, String> addressMap = new HashMap<AddressStringParser.AddressComponent, String>();
		
		// Commas become spaces, so "Dallas, TX 75201" becomes "Dallas  TX 75201", and any run of
		// spaces then counts as a single separator.
		String tokenizerString = addressString.replace(",", " ").trim();
		
		String[] tokenizers = tokenizerString.split(" +");
		
		
		// If tokens are only one, then determine the type
		if (tokenizers.length == 1 && tokenizers[0] != null) 
		{	
			// A single token is classified on its own, so "TX" maps to STATE and "75201" maps to
			// ZIP.
			addressMap.put(isCityStateOrZip(tokenizers[0]), tokenizers[0]); 
		}
		else if (tokenizers.length == 2 && isNumeric(addressString))
			addressMap.put(AddressComponent.ZIP, addressString);
		else if (tokenizers.length > 1 && tokenizers.length <= 3) 
		{
			boolean isOneNumeric = false;
			
			for (String token : tokenizers) {
				if (isNumeric(token)) {
					isOneNumeric = true;
				}
			}
			
			// When any token is a zip, each token is classified separately. CITY tokens are joined
			// in order, so a two-word city such as "San Antonio 78201" keeps both words.
			if (isOneNumeric) {
				for (String token : tokenizers) {
					AddressComponent component = isCityStateOrZip(token);
					if (component == AddressComponent.CITY && addressMap.containsKey(component)) {
						token = addressMap.get(component) + " " + token;
					}
					addressMap.put(component, token);
				}
			}
			else {
				
				// City could have spaces!
				int startingToken = tokenizers.length - 1;
				
				// Last token is numeric - treat it as zip
				if (isNumeric(tokenizers[startingToken])) 
				{
					addressMap.put(AddressComponent.ZIP, tokenizers[startingToken]);
					
					startingToken -= 1;
				}
				
				//Last token is state - all other tokens before this are city
				if (tokenizers[startingToken].length() == 2) 
				{
					addressMap.put(AddressComponent.STATE, tokenizers[startingToken]);
					
					startingToken -= 1;
				}
				
				// All before are city
				StringBuilder cityString = new StringBuilder();
				
				for (int i = 0; i <= startingToken; i++) {
					cityString.append(tokenizers[i] + " ");
				}
				
				addressMap.put(AddressComponent.CITY, cityString.toString().trim());
			}
		}
		else {
			// Four or more tokens take the same right-to-left path, which keeps multi-word cities
			// such as "Salt Lake City UT 84101" together.
			int startingToken = tokenizers.length - 1;
			
			// Last token is numeric - treat it as zip
			if (isNumeric(tokenizers[startingToken])) 
			{
				addressMap.put(AddressComponent.ZIP, tokenizers[startingToken]);
				
				startingToken -= 1;
			}
			
			//Last token is state - all other tokens before this are city
			if (tokenizers[startingToken].length() == 2) 
			{
				addressMap.put(AddressComponent.STATE, tokenizers[startingToken]);
				
				startingToken -= 1;
			}
			
			// All before are city
			StringBuilder cityString = new StringBuilder();
			
			for (int i = 0; i <= startingToken; i++) {
				cityString.append(tokenizers[i] + " ");
			}
			
			addressMap.put(AddressComponent.CITY, cityString.toString().trim());
		}
		
		return addressMap;
	}
	
	/**
	 * Returns true if the string is a US zip code or a Canadian postal code, otherwise false
	 * @param str Query string
	 * @return true if the string is a zip or postal code
	 */
	public static boolean isNumeric(String str) 
	{
		// Accepts "12345", "12345-6789", or a Canadian code with optional spaces, e.g. "K1A0B1" or
		// "K1A 0B1". Letters must be uppercase.
		return str.matches("(^\\d{5}(-\\d{4})?$)|(^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1} *\\d{1}[A-Z]{1}\\d{1}$)");
	}
	
	/**
	 * Returns the type of addressString, whether it's city, state, or zip
	 * @param addressString Address string
	 * @return the component type, or null if the string is null
	 */
	public static AddressComponent isCityStateOrZip(String addressString) {
		
		if (addressString != null) {
			if (isNumeric(addressString)) return AddressComponent.ZIP; 
			
			if (addressString.length() == 2) return AddressComponent.STATE;
			
			return AddressComponent.CITY;
		}
		
		return null;
	}
	
}
