/*
 * Lazily created singleton over the default SharedPreferences that caches server currency
 * settings. run, meant for a background thread since it makes two network calls, fetches the
 * currency control row and then the currency type list. It stores them under fixed keys and under
 * id-prefixed keys. The getters read those keys back with fallbacks, and the static currencyTypes
 * list keeps the last fetched types for callers.
 */
package com.tms.android.lib.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.parsers.CurrencyControlParser;
import com.tms.android.lib.parsers.CurrencyTypeParser;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MultiCurrencyPreferences implements Serializable, Runnable {
	private static final long serialVersionUID = 5067693180867450508L;

	/**
	 * Static, so it is shared by every instance and fully replaced on each refresh.
	 */
	public static List<TableRow> currencyTypes = new ArrayList<TableRow>();
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Context mContext;
	private static MultiCurrencyPreferences singletonObject;
	
	/**
	 * Not synchronized. The first context passed is kept, and later arguments are ignored until
	 * run clears the instance.
	 */
	public static MultiCurrencyPreferences getInstance(Context context) {
		if (singletonObject == null) {
			singletonObject = new MultiCurrencyPreferences(context);
		}

		return singletonObject;
	}

	/**
	 * Only drops the static reference. The running instance keeps its own settings and editor.
	 */
	private void clearInstance() {
		singletonObject = null;
	}

	/**
	 * One editor is created here and reused by both fetch steps, and each commit writes
	 * synchronously.
	 */
	@SuppressLint("CommitPrefEdits")
	private MultiCurrencyPreferences(Context context) {
		mContext = context;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		editor = settings.edit();
	}
	
	/**
	 * Clears the singleton first, so the next getInstance builds a fresh object, then fetches
	 * control before types.
	 */
	public void run(){
		clearInstance();
		processCurrencyControl();
		processCurrencyTypes();
	}
		
	private void processCurrencyControl(){
		HttpRequest request = TmsHttpRequest.get(mContext,
				"/currency/currencyControl", null);
		CurrencyControlParser parser = new CurrencyControlParser();
		TableRow control = parser.parseDataSet(request.body());
		
		// The old keys are removed before the null check, so a missing control row clears the
		// stored values instead of keeping stale ones.
		editor.remove("currencyControl_transactionCurrency");
		editor.remove("currencyControl_reportingCurrency");
		editor.remove("currencyControl_functionalCurrency");
		editor.remove("currencyControl_conversionEntry");
		if (control != null) {			
			editor.putString("currencyControl_transactionCurrency",
					control.getString("transaction_currency"));
			editor.putString("currencyControl_reportingCurrency",
					control.getString("reporting_currency"));
			editor.putString("currencyControl_functionalCurrency",
					control.getString("functional_currency"));
			editor.putString("currencyControl_conversionEntry",
					control.getString("conversion_entry"));
		}
		editor.commit();
	}	
	
	/**
	 * Stores six entries per type id. For id "EUR" the keys are EUR_descr, EUR_positiveFormat and
	 * so on. An empty list commits nothing, so previously stored types stay.
	 */
	private void processCurrencyTypes(){
		HttpRequest request = TmsHttpRequest.get(mContext,
				"/currency/currencyTypes", null);
		CurrencyTypeParser parser = new CurrencyTypeParser();
		currencyTypes = parser.parseDataSet(request.body());
		
		if(currencyTypes.size() > 0){
			for (TableRow t : currencyTypes) {
				String id = t.getString("id");				
				editor.remove(id+"_indicatorColorHex");
				editor.remove(id+"_descr");
				editor.remove(id+"_positiveFormat");
				editor.remove(id+"_negativeFormat");
				editor.remove(id+"_currencySymbol");
				editor.remove(id+"_availableInCurrentCompany");
				
				editor.putString(id+"_indicatorColorHex", t.getString("__indicator_color_hex"));
				editor.putString(id+"_descr", t.getString("descr"));
				editor.putString(id+"_positiveFormat", t.getString("positive_format"));
				editor.putString(id+"_negativeFormat", t.getString("negative_format"));
				editor.putString(id+"_currencySymbol", t.getString("currency_symbol"));
				editor.putBoolean(id+"_availableInCurrentCompany", t.getBoolean("__availableInCurrentCompany"));
			}
			editor.commit();
		}		
	}
	
	/**
	 * Joins the stored positive and negative patterns with ";". With nothing stored the pattern is
	 * "$#,##0.00;-$#,##0.00", so -1234.5 formats as "-$1,234.50".
	 */
	public DecimalFormat getDecimalFormat(String currencyTypeId) {

		return new DecimalFormat(settings.getString(currencyTypeId + "_positiveFormat",
				"$#,##0.00") + ";" + settings.getString(currencyTypeId + "_negativeFormat",
				"-$#,##0.00"));
	}
	
	public String getCurrencySymbol(String currencyTypeId){
		return settings.getString(currencyTypeId+"_currencySymbol", "$");
	}
	
	/**
	 * Returns null when no color has been stored for the id.
	 */
	public String getIndicatorColorHex(String currencyTypeId){
		return settings.getString(currencyTypeId+"_indicatorColorHex", null);
	}
		
	/**
	 * No method of this class writes this key, so it reads false unless it is set elsewhere.
	 */
	public boolean isMultiCurrencyEnabled(){
		return settings.getBoolean("multiCurrencyEnabled", false);
	}
}
