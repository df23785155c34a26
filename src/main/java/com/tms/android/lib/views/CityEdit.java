/*
 * Horizontal compound view that pairs a single-line text field with an image button and holds the
 * selected RowCity plus an Intent already aimed at CitySearchActivity. Callers attach a handler
 * with setButtonOnClickListener and can start the search with getIntent; the chosen city comes
 * back through setCity, which shows its toString in the field. Instance state stores only the
 * city, and the dispatch overrides skip the children, so on restore the text is rebuilt from the
 * city rather than from the EditText's own state.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tms.android.lib.R;
import com.tms.android.lib.activities.CitySearchActivity;
import com.tms.android.lib.models.RowCity;

public class CityEdit extends LinearLayout {

	public CityEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initialisers run right after super(), so i already exists here; the application
		// context only supplies the package for the component.
		i.setClass(context.getApplicationContext(), CitySearchActivity.class);		
		createChildControls(context);
	}
	
	public String getText() {
		return _text.getText().toString();
	}
	
	public void setText(String text) {
		_text.setText(text);
	}
	
	public Intent getIntent() {
		return i;
	}
	
	public void setEditEnabled(boolean enabled) {
		_text.setEnabled(enabled);
	}
	
	public void setEditFocusable(boolean focusable) {
		_text.setFocusable(focusable);
	}
	
	public void setButtonEnabled(boolean enabled) {
		_button.setEnabled(enabled);		
	}
	
	public void setButtonVisible(boolean visible) {
		_button.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setFocusable(boolean focusable) {
		// super is not called, so only the two children change and this layout keeps its own
		// focusable flag.
		_button.setFocusable(focusable);
		_text.setFocusable(focusable);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// super is not called, so isEnabled() on this layout keeps its old value while both
		// children follow the argument.
		setEditEnabled(enabled);
		setButtonEnabled(enabled);
	}
	
	public void setButtonOnClickListener(OnClickListener listener) {
		this.listener = listener;
		_button.setOnClickListener(listener);
	}
	
	public OnClickListener getButtonOnClickListener() {
		return listener;
	}
	
	public EditText getEditText() {
		return _text;
	}
	
	public void setCity(RowCity city) {
		this.city = city;
		// Clearing first means a null city leaves an empty field instead of the previous city's
		// text.
		_text.setText("");
		if (city != null) {
			_text.setText(city.toString());
		}		
	}
	
	public RowCity getCity() {
		return city;
	}
			
	/**
	 * Kept so getButtonOnClickListener can return the handler that was given to the button.
	 */
	protected View.OnClickListener listener;
	protected Intent i = new Intent();
	protected RowCity city;
	
	protected EditText _text;
	protected ImageButton _button;
	
	protected void createChildControls(Context context) {
		this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
		this.setOrientation(LinearLayout.HORIZONTAL);			
		// Default parameters; when inflated from XML the parent's addView supplies parameters that
		// replace these.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		_text = new EditText(context);
		_text.setSingleLine();
		_text.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        _text.setRawInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		// Weight 1 lets the text field take all width the button does not use.
		addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		_button = new ImageButton(context);
		_button.setImageResource(R.drawable.mag);
		_button.setAdjustViewBounds(true);
		// Alpha is on a 0 to 255 scale, so 65 leaves the button background about a quarter opaque.
		_button.getBackground().setAlpha(65);
		_button.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// The button wraps its own width and matches the row's height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_TOP, _text.getTop());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, _text.getBottom());

		addView(_button, lp);						
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Only the city is stored; the text is derived from it on restore.
		return new SavedState(superState, city);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state this class produced in onSaveInstanceState.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		city = savedState.getCity();
		// With no saved city the field keeps whatever text it already has.
		if (city != null) {
			setText(city.toString());
		}
	}
	
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Only this view's state is stored and the children are skipped, so the EditText text
		// comes back only through the restored city.
		super.dispatchFreezeSelfOnly(container);
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		super.dispatchThawSelfOnly(container);
	}

	/**
	 * writeSerializable requires RowCity to be Serializable.
	 */
	protected static class SavedState extends BaseSavedState {
		private RowCity city;

		public SavedState(Parcel source) {
			super(source);
			// Reads must follow writeToParcel's order: the superclass fields first, then the city.
			city = (RowCity) source.readSerializable();
		}

		private SavedState(Parcelable superState, RowCity city) {
			super(superState);
			this.city = city;
		}

		public RowCity getCity() {
			return city;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeSerializable(city);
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
