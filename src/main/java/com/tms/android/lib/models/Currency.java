/*
 * Holds a money amount with its currency code, conversion date, conversion rate and base amount,
 * built from BigDecimal or string inputs. The constructors that read the multi-currency flag from
 * MultiCurrencyPreferences round the amount to two places when the flag is on, and use the base
 * amount as the value when it is off. getDisplayAmount formats the value with the per-currency
 * pattern stored in those preferences. setRowValues writes the fields into a TableRow under keys
 * built from a field name and suffixes.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public final class Currency  implements Serializable{
	private static final long serialVersionUID = 1664293018380347860L;
	
	private BigDecimal value;
	private String currencyCode;
	private Date conversionDate;
	private BigDecimal conversionRate;
	private BigDecimal baseAmount;
	/**
	 * Set only by setDefaultValues or by the string constructor when it gets a conversion date, so
	 * it is null in other cases.
	 */
	DataFormatter formatter;

	/**
	 * When isviewOnly is true, no defaults are applied and every field stays null until set.
	 */
	public Currency(boolean isviewOnly) {
		if (!isviewOnly) {
			setDefaultValues();
		}
	}
	
	/**
	 * Value and base amount hold the same BigDecimal, with no rounding and no conversion fields
	 * set.
	 */
	public Currency(BigDecimal value, String currencyCode){
		this.value = value;
		this.baseAmount  = value;
		this.currencyCode = currencyCode;		
	}
	
	/**
	 * An empty value leaves even the currency code null, while an unparseable value leaves the
	 * amounts null but still sets the code.
	 */
	public Currency(String value, String currencyCode){
		if (!Util.isEmptyString(value)) {
			try {
				this.value = new BigDecimal(value);
				this.baseAmount  = new BigDecimal(value);
			} catch (Exception ex) {
			}
			this.currencyCode = currencyCode;
		}
	}
	
	public Currency() {
		setDefaultValues();
	}
	
	/**
	 * Null or empty inputs leave their fields null, and no defaults are applied.
	 */
	public Currency(BigDecimal amount, String currencyCode, Date conversionDate, BigDecimal conversionRate, BigDecimal baseAmount) {
		if (baseAmount != null) {
			this.baseAmount = baseAmount;
		}
		
		if (!Util.isEmptyString(currencyCode)) {
			this.currencyCode = currencyCode;
		}
		
		if (conversionDate != null) {
			this.conversionDate = conversionDate;
		}
		
		if (conversionRate != null) {
			this.conversionRate = conversionRate;
		}
		
		// Worked example: amount 12.345 with the flag on gives 12.35 (HALF_UP). With the flag off
		// or a null amount, value is the base amount, which may itself be null.
		if(amount != null && MultiCurrencyPreferences.getInstance(ContextWrapper.CONTEXT).isMultiCurrencyEnabled()){
			this.value = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			this.value = this.baseAmount;
		}
	}
	
	/**
	 * The conversion rate becomes 1 when its string is empty, but stays null when the string is
	 * present and fails to parse.
	 */
	public Currency(String amount, String currencyCode, String strConversionDate, String conversionRate, String baseAmount) {
		if(!Util.isEmptyString(conversionRate)){
			try{
				this.conversionRate = new BigDecimal(conversionRate);
			} catch (Exception ex) {
			}
		} else {
			this.conversionRate = BigDecimal.ONE;
		}
		
		if (!Util.isEmptyString(baseAmount)) {
			try {
				this.baseAmount = new BigDecimal(baseAmount);
			} catch (Exception ex) {
			}
		}
		
		if (MultiCurrencyPreferences.getInstance(ContextWrapper.CONTEXT)
				.isMultiCurrencyEnabled()) {
			if (!Util.isEmptyString(amount)) {
				try {
					// If the rounded parse throws, the unrounded parse is retried; if that also
					// throws, the value is left null.
					this.value = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP);

				} catch (Exception ex) {
					try {
						this.value = new BigDecimal(amount);
					} catch (Exception ex2) {
					}
				}
			} else {
				// An empty amount falls back to the parsed base amount, which is null if the base
				// string was empty or invalid.
				this.value = this.baseAmount;
			}
		} else {
			this.value = this.baseAmount;
		}

		if (!Util.isEmptyString(currencyCode)) {
			this.currencyCode = currencyCode;
		}
		
		if (!Util.isEmptyString(strConversionDate)) {
			// This constructor never calls setDefaultValues, so the formatter is created here.
			formatter = new DataFormatter();
			this.conversionDate = formatter.dateConvert(strConversionDate);
		}
	}

	/**
	 * Defaults are a rate of 1, the current time and USD, and the value stays null.
	 */
	private void setDefaultValues() {
		formatter = new DataFormatter();
		conversionRate = BigDecimal.ONE;
		conversionDate = new Date();
		currencyCode = "USD";
	}
	
	/**
	 * Returns a single space unless both value and code are set. With no stored patterns for the
	 * code, the fallback format turns 1234.5 into "$1,234.50".
	 */
	public String getDisplayAmount() {
		String dispAmount = " ";
		if (getValue() != null && !Util.isEmptyString(getCurrencyCode())) {
			DecimalFormat df = MultiCurrencyPreferences.getInstance(
					ContextWrapper.CONTEXT).getDecimalFormat(getCurrencyCode());
			dispAmount = df.format(getValue());
		}
		return dispAmount;
	}

	public BigDecimal getValue() {
		return value;
	}
	
	public BigDecimal getBaseAmount() {
		return baseAmount;
	}
	
	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public Date getConversionDate() {
		return conversionDate;
	}
	
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
		
	/**
	 * For field name "total" this writes total and total_n (both the value text), total_d, total_r
	 * and total_c. The rate key is always "1" whatever conversionRate holds, and the other keys
	 * are skipped when their source is null or empty.
	 */
	public void setRowValues(TableRow row, String fieldname){
		if(!Util.isEmptyString(fieldname) && row != null){
			if(value != null){
				row.setString(fieldname, value.toString());
				row.setString(fieldname+"_n", value.toString());
			}
			if(conversionDate != null){
				row.setString(fieldname+"_d", DataFormatter.dateXmlConvert(conversionDate));				
			}
			row.setString(fieldname+"_r", "1");
			if(!Util.isEmptyString(currencyCode)){
				row.setString(fieldname+"_c", currencyCode);				
			}
		}
	}
}
