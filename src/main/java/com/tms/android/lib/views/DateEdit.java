/*
 * Horizontal layout holding one single-line text field, filtered by DateInputFilter, that parses
 * its text into a Date when focus leaves. setDate is the central write path: it stores the date,
 * rewrites the field from the formatter and, once setRow has been called, writes the date's XML
 * form (or "" for null) into the row under this view's tag. convertEnteredText parses through
 * LmeDate and, on failure, puts back the previous date. Instance state saves the raw text and the
 * date, and the children are skipped.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.models.LmeDate;
import com.tms.android.lib.models.TableRow;

import java.util.Date;

public class DateEdit extends LinearLayout {

	public DateEdit(Context context) {
		this(context,null);
	}

	public DateEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is built, so context and _text stay null and the static
		// formatter may stay unset.
		if (!isInEditMode()) {
			this.context = context;			
			if (formatter == null) {
				formatter = new DataFormatter();
			}
			createChildControls(context);
		}
		
	}

	/**
	 * One DateInputFilter instance is shared by every DateEdit through this static array.
	 */
	static InputFilter[] dateFilter = {
		new DateInputFilter()
	    };

	/**
	 * Shared by all instances and created by the first constructor that runs outside the layout
	 * editor.
	 */
	private static DataFormatter formatter;
	private TableRow row;
	private Date date;
	private EditText _text;
	private Context context;

	private void createChildControls(Context context) {
		this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
		this.setOrientation(LinearLayout.HORIZONTAL);			
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		_text = new EditText(context);
		_text.setSingleLine();
		_text.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		_text.setRawInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		_text.setFilters(dateFilter);

		_text.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Parsing happens only when focus leaves, so typed text does not reach date or the
				// row until then.
				if (!hasFocus) {
					convertEnteredText(_text.getText().toString());
				}
			}
		});
		addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

	}

	public String getText() {
		// Text that Util.isEmptyString counts as empty comes back as "", anything else unchanged.
		return (!Util.isEmptyString(_text.getText().toString()) 
				? _text.getText().toString() :"");
	}

	public void setText(String text) {
		_text.setText(text);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		_text.setText(formatter.dateOutConvert(date, true));
		// A row requires a tag, since the tag's string names the entry that receives the date.
		if (row != null) {
			if (getDate() != null) {
				row.setString(getTag().toString(), DataFormatter.dateXmlConvert(getDate()));
			}
			else {
				row.setString(getTag().toString(), "");
			}
		}
	}



	public void setEditEnabled(boolean enabled) {
		_text.setEnabled(enabled);
		_text.setFocusableInTouchMode(enabled);
		// Enabled, touch focus and focus are switched together so a disabled field cannot be
		// focused by either touch or keys.
		_text.setFocusable(enabled);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super is not called, so this layout's own enabled flag keeps its previous value.
		setEditEnabled(enabled);
	}

	public void setSearchMode() {
		setEnabled(true);
	}

	public void setEditMode() {
		setEnabled(true);
	}

	public void setDisplayMode() {
		// Only focus is removed; the field stays enabled and can still look editable.
		_text.setFocusable(false);
	}

	public EditText getEditText() {
		return _text;
	}

	public void convertEnteredText(String inValue) {
		if (!Util.isEmptyString(inValue)) {
			try {
				// Parsing takes two steps: LmeDate reads the input with the context, and its
				// toString is parsed again by the formatter into a Date.
				LmeDate lmeDate = LmeDate.convertStringToDateTime(context, inValue);
				setDate(formatter.dateFromDateTimeString(lmeDate.toString()));
			} catch (Exception ex) {
				Log.e(Util.getTag(), "Unable to parse date: " + ex.getMessage());
				// the text goes back to the last valid date, which is what the row and getDate hold
				setDate(date);
			}
		}
		else {
			// Empty input clears the date and, with a row set, writes "" to the row.
			setDate(null);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The raw text is saved too, so text that was never parsed survives a restore.
		return new SavedState(superState, _text.getText().toString(), date);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Text and date are put back directly, without setDate, so the row is not written during
		// restore.
		_text.setText(savedState.getText());
		date = savedState.getDate();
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
		private Date date;
		

		/**
		 * Reads must follow writeToParcel's order: superclass fields, text, then date.
		 */
		public SavedState(Parcel source) {
			super(source);
			text = source.readString();		
			date = (Date) source.readSerializable();
			
		}

		private SavedState(Parcelable superState, String text, Date date) {
			super(superState);
			this.text = text;
			this.date = date;
			
		}
		
		public String getText() {
			return text;
		}
		
		public Date getDate() {
			return date;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(text);		
			dest.writeSerializable(date);			

		}

		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};
	}


}
