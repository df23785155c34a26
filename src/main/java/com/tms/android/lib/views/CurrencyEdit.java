/*
 * Horizontal compound view with a single-line amount field and a button that, when the
 * multi-currency preference is on at construction, opens one of two dialogs. It holds a Currency:
 * setCurrency shows its display amount, sets the button's visibility and colour from default
 * shared preferences keyed "<code>_indicatorColorHex", and, when the view has a tag, passes the
 * TableRow given to setRow and that tag to the currency's setRowValues. In search mode, which
 * setUpdateMode also turns on or off, the button replaces the currency with a new one and offers a
 * list of currency types; otherwise it shows read-only exchange details. Saved state holds text,
 * button visibility, currency and three flags, and the children's own state is skipped.
 */
package com.tms.android.lib.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.Currency;
import com.tms.android.lib.models.MultiCurrencyPreferences;
import com.tms.android.lib.models.TableRow;

import java.text.DecimalFormat;

public class CurrencyEdit extends LinearLayout {

	/**
	 * One formatter for all instances, created by the first constructor that runs outside the
	 * layout editor; it is used for the exchange date in showCurrencyDetails.
	 */
	private static DataFormatter formatter;
	private Currency currency;
	private boolean searchMode = false;
	private boolean updateMode = false;
	private boolean multiCurrencyEnabled = false;
	/**
	 * Set only by showCurrencyDetails, so getDecimalFormatter returns null until that dialog has
	 * been opened.
	 */
	private DecimalFormat functionalFormatter;
	/**
	 * Default shared preferences, fetched on first need by several methods and then kept.
	 */
	private SharedPreferences prefs;

	/**
	 * Target passed to Currency.setRowValues; stays null until setRow is called.
	 */
	private TableRow row;

	public CurrencyEdit(Context context) {
		this(context, null);
	}
	
	public CurrencyEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context != null) {
			this.context = context;
		}
		else {
			// A null context falls back to ContextWrapper.CONTEXT for the dialogs and preference
			// lookups that use this.context.
			this.context = ContextWrapper.CONTEXT;
		}
		// The isInEditMode check keeps the layout editor from building a DataFormatter.
		if (formatter == null && !isInEditMode()) {
			formatter = new DataFormatter();
		}
		createChildControls(context);
	}
	
	public String getText() {
		return _text.getText().toString();
	}
	
	public void setText(String text) {
		_text.setText(text);
	}
	
	public Currency getCurrency() {
		return currency;
	}
	
	private EditText _text;
	private Button _button;
	
	public EditText getEdit() {
		return _text;
	}
	
	public Button getButton() {
		return _button;
	}
	
	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}
	
	public void setCurrency(Currency currency) {
		
		// A null argument recurses with an empty Currency, so this.currency is non-null after the
		// call and the field shows that currency's display amount.
		if (currency != null) {
			this.currency = currency;			
			_text.setText(currency.getDisplayAmount());
			// The button shows only if multi-currency was on at construction and the currency has
			// a value.
			if (multiCurrencyEnabled && currency.getValue() != null) {
				_button.setVisibility(View.VISIBLE);
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String colorHex = prefs.getString(currency.getCurrencyCode() + "_indicatorColorHex", null);
				// With no colour stored, the button keeps its earlier label and colour; a stored
				// value Color.parseColor cannot read throws IllegalArgumentException.
				if (!Util.isEmptyString(colorHex)) {
					_button.setText(currency.getCurrencyCode());
					_button.setTextColor(Color.parseColor(colorHex));
				}
			} else {
				// This branch also runs when multi-currency is on but the value is null, so such a
				// call hides the button until a currency with a value is set.
				_button.setVisibility(View.GONE);

			}
		}
		else {
			setCurrency(new Currency());
		}
		// The tag's string names the row entry to fill; row is null here unless setRow was called
		// first.
		if (getTag() != null) {
			this.currency.setRowValues(row, getTag().toString());
		}
		
	}
	
	
	/**
	 * Only focusability changes: the field cannot take focus for typing but is still drawn as
	 * enabled.
	 */
	public void setEditEnabled(boolean enabled) {
		_text.setFocusable(enabled);
		_text.setFocusableInTouchMode(enabled);
	}
	
	public void setButtonEnabled(boolean enabled) {
		_button.setEnabled(enabled);
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		setEditEnabled(enabled);
		setButtonEnabled(enabled);
	}

	public void setUpdateMode(boolean updateMode) {
		this.updateMode = updateMode;
		// Update mode implies search mode, and setUpdateMode(false) clears search mode as well.
		this.searchMode = updateMode;
	}
	
	private Context context;
	
	private void createChildControls(Context context) {
		
		this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		
		_text = new EditText(context);
		// Copies the tag present at construction, such as one from XML; a later setTag on this
		// view does not reach the field.
		_text.setTag(this.getTag());
		_text.setSingleLine();
		_text.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Weight 1 gives the field all width the button leaves and the full row height.
		addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));

		_button = new Button(context);
		// The preference is read once here; the click listener exists only if it was on at
		// construction.
		multiCurrencyEnabled = MultiCurrencyPreferences.getInstance(context).isMultiCurrencyEnabled();
		if (multiCurrencyEnabled) {
			_button.setText("Options");
			_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchMode) {
						// Search mode discards the current currency before the dialog opens; the
						// dialog cannot be cancelled, so the new one is filled through OK.
						currency = new Currency(true);
						showSearchDialog();
					}
					else
						showCurrencyDetails();
				}
			});
		} else {
			_button.setVisibility(View.GONE);
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.
				WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, _text.getTop());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, _text.getBottom());
		
		addView(_button, lp);	
	}
	
	private void showCurrencyDetails() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// findViewById searches this view's own children; when it finds nothing the root is null
		// and the inflated layout is returned on its own.
		View dialogLayout = inflater.inflate(R.layout.dialog_currency_details,
				(ViewGroup) findViewById(R.id.currencyDetailsLayout));
		dialog.setView(dialogLayout);
		dialog.setTitle("Currency Exchange");
		dialog.setCancelable(false);

		EditText editTransactionAmount = (EditText) dialogLayout.findViewById(R.id.transactionAmount);
		Spinner spinCurrencyCode = (Spinner) dialogLayout.findViewById(R.id.currencyCode);
		EditText editExchangeDate = (EditText) dialogLayout.findViewById(R.id.exchangeDate);
		EditText editExchangeRate = (EditText) dialogLayout.findViewById(R.id.exchangeRate);
		EditText editFunctionalAmount = (EditText) dialogLayout.findViewById(R.id.functionalAmount);

		editTransactionAmount.setText(currency.getDisplayAmount());
		
		if (currency.getConversionDate() != null)
			editExchangeDate.setText(formatter.dateOutConvert(currency.getConversionDate(), false));
		else
			editExchangeDate.setText("");
		
		if (currency.getConversionRate() != null)
			editExchangeRate.setText(currency.getConversionRate().toString());
		else
			editExchangeRate.setText("");

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no functional currency stored, "USD" is used to pick the decimal format for the
		// base amount.
		String functionalCurrencyCode = prefs.getString("currencyControl_functionalCurrency", "USD");
		functionalFormatter = MultiCurrencyPreferences.getInstance(context).getDecimalFormat(functionalCurrencyCode);
		
		editFunctionalAmount.setText(functionalFormatter.format(currency.getBaseAmount()));

		ArrayAdapter<String> currencyCodeAdapter = new ArrayAdapter<String>(context,
													android.R.layout.simple_spinner_item);
		currencyCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner holds one entry: the description stored under "<code>_descr", or "US Dollar"
		// when none is stored.
		currencyCodeAdapter.add(prefs.getString(currency.getCurrencyCode() + "_descr", "US Dollar"));

		spinCurrencyCode.setAdapter(currencyCodeAdapter);
		
		// All four fields are made unfocusable so the dialog only displays values.
		editTransactionAmount.setFocusable(false);
		editExchangeDate.setFocusable(false);
		editExchangeRate.setFocusable(false);
		editFunctionalAmount.setFocusable(false);

		// The empty handler still closes the dialog, since AlertDialog buttons dismiss it; with
		// cancelling disabled, OK is the only way out.
		dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	private void showSearchDialog() {
		// A null context falls back to the one this view was created with.
		if (context==null) {
			context = getContext();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.multicurrency_search,
				(ViewGroup) findViewById(R.id.multicurrencySearchLayout));
		dialog.setView(dialogLayout);
		dialog.setTitle("Multi-currency Search Option");
		dialog.setCancelable(false);
		final Spinner input = (Spinner)dialogLayout.findViewById(R.id.multicurrencySearchOption);
		ArrayAdapter<TableRow> currencyTypeAdapter = new ArrayAdapter<TableRow>(context, android.R.layout.simple_spinner_item);
		currencyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The TRANS and FUNC choices are offered only outside update mode; real currencies follow
		// them.
		if (!updateMode) {
			TableRow trans = new TableRow();
			trans.put("id", "TRANS");
			trans.put("descr","Transactional");
			TableRow func = new TableRow();
			func.put("id","FUNC");
			func.put("descr","Functioanl");
			currencyTypeAdapter.add(trans);
			currencyTypeAdapter.add(func);
		}
		
		//loop to add the available currencies in the company.
		for (TableRow t:MultiCurrencyPreferences.currencyTypes) {			
            // Only currency types flagged "__availableInCurrentCompany" are offered.
            if (t.getBoolean("__availableInCurrentCompany")) {
				currencyTypeAdapter.add(t);
            }
		} 		
		currencyTypeAdapter.notifyDataSetChanged();
		input.setAdapter(currencyTypeAdapter);
		
		dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog,int which) {
				TableRow t = (TableRow)input.getSelectedItem();

				// The selected row's "id" becomes both the currency code and the button label.
				currency.setCurrencyCode(t.getString("id"));
				_button.setText(t.getString("id"));
				// Only real currency codes look up a colour; TRANS and FUNC keep the current text
				// colour.
				if (!("TRANS").equals(t.getString("id")) && !("FUNC").equals(t.getString("id"))) {
					if (prefs == null)
						prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String colorHex = prefs.getString(currency.getCurrencyCode() + "_indicatorColorHex", null);
					// The text colour is also left unchanged when no colour is stored for the chosen code.
					if (!Util.isEmptyString(colorHex))
						_button.setTextColor(Color.parseColor(colorHex));
				}
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
		
	}
	
	/**
	 * Takes the colour stored under "<id>_indicatorColorHex"; without one, the text colour is left
	 * unchanged.
	 */
	public void setDefaultCodeDisplay(String id) {

		if (prefs == null) {
			// Uses the same cached preferences as the other methods.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		String colorHex = prefs.getString(id +"_indicatorColorHex", null);
		if (!Util.isEmptyString(colorHex)) {
			_button.setTextColor(Color.parseColor(colorHex));
		}
		// The label is set whether or not a colour was found.
		_button.setText(id);
	}

	public DecimalFormat getDecimalFormatter() {
		return functionalFormatter;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// isShown() is false if this view or an ancestor is hidden or it is detached, so restore
		// would then set the button GONE.
		return new SavedState(superState, _text.getText().toString(), _button.isShown(), currency, searchMode, updateMode, multiCurrencyEnabled);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		_text.setText(savedState.getText());
		// Visibility comes back as VISIBLE or GONE, never INVISIBLE.
		_button.setVisibility(savedState.isButtonVisible()? View.VISIBLE : View.GONE);
		currency = savedState.getCurrency();
		this.searchMode = savedState.isSearchMode();
		this.updateMode = savedState.isUpdateMode();
		// Restoring the flag does not add a click listener; the listener depends only on the
		// preference read in createChildControls.
		this.multiCurrencyEnabled = savedState.isMultiCurrencyEnabled();
	}
	
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Only this view's state is stored; the field's text travels in SavedState instead.
		super.dispatchFreezeSelfOnly(container);
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		super.dispatchThawSelfOnly(container);
	}

	public void setRow(TableRow row) {
		this.row = row;
	}
	
	protected static class SavedState extends BaseSavedState {
		
		private String text;
		private boolean isButtonVisible;
		private Currency currency;
		private boolean searchMode, updateMode, multiCurrencyEnabled;
		public SavedState(Parcelable superState, String text, boolean isButtonVisible, Currency currency, boolean searchMode, boolean updateMode, boolean multiCurrencyEnabled) {
			super(superState);
			this.text = text;
			this.isButtonVisible = isButtonVisible;
			this.currency = currency;
			this.searchMode = searchMode;
			this.updateMode = updateMode;
			this.multiCurrencyEnabled = multiCurrencyEnabled;
		}
		/**
		 * Reads must match writeToParcel's order exactly: text, visibility, currency, then search,
		 * update and multi-currency flags, each boolean as an int 1 or 0.
		 */
		public SavedState(Parcel source) {
			super(source);
			text = source.readString();
			isButtonVisible = (source.readInt()==1);
			currency = (Currency) source.readSerializable();
			searchMode = ((source.readInt()==1));
			updateMode = ((source.readInt()==1));
			multiCurrencyEnabled = (source.readInt()==1);
		}
		
		public String getText() {
			return text;
		}
		public boolean isButtonVisible() {
			return isButtonVisible;
		}
		public Currency getCurrency() {
			return currency;
		}
		public boolean isSearchMode() {
			return searchMode;
		}
		public boolean isUpdateMode() {
			return updateMode;
		}
		public boolean isMultiCurrencyEnabled() {
			return multiCurrencyEnabled;
		}
		@Override
		public void writeToParcel(Parcel destination, int flags) {
			super.writeToParcel(destination, flags);
			destination.writeString(text);
			destination.writeInt((isButtonVisible? 1 : 0));
			destination.writeSerializable(currency);
			// isSearchMode() returns the same field, so the order still matches the constructor's
			// reads.
			destination.writeInt((isSearchMode()? 1 : 0));
			destination.writeInt((updateMode? 1 : 0));
			destination.writeInt((multiCurrencyEnabled? 1 : 0));
		}
		
		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

}
