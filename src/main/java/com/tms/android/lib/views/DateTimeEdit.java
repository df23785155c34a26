/*
 * Wraps a single-line EditText in a horizontal layout to edit a date, keeping the typed text and a
 * parsed Date field in step. Typed characters pass through DateInputFilter. When the field loses
 * focus, convertEnteredText parses the text through LmeDate and the shared DataFormatter, then
 * calls setDate. setDate rewrites the text in display format and, if a TableRow is bound, stores
 * the date there as an XML string under the view's tag. State saving skips the child views and
 * carries the text and date in SavedState instead.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.models.LmeDate;
import com.tms.android.lib.models.TableRow;

import java.util.Date;

public class DateTimeEdit extends LinearLayout  {
    private EditText _text;
    private Date date;
    /**
     * Shared by every instance and created by the first constructor that finds it null; the
     * attribute constructor skips creating it when running in the layout editor.
     */
    private static DataFormatter formatter;

    // Build filters for input
    static InputFilter[] dateFilter = {new DateInputFilter()};

    private Context context;
    /**
     * Optional bound row; when set, setDate writes into it under the key taken from getTag().
     */
    private TableRow row;


    public DateTimeEdit(Context context) {
        super(context);

        // The formatter is static and shared, while each instance keeps its own context for parsing.
        this.context = context;

        if (formatter == null)
            this.formatter = new DataFormatter();

        createChildControls(context);
    }

    /** Get EditText handle */
    public EditText getEditText() {
        return _text;
    }

    public DateTimeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        if (formatter == null)
            if (!isInEditMode())
                this.formatter = new DataFormatter();

        createChildControls(context);
    }

    private void createChildControls(Context context) {

        this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _text = new EditText(context);
        _text.setSingleLine();
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _text.setFilters(dateFilter);
        // Parsing happens on blur, not per keystroke, so partial input can be typed freely until
        // focus leaves the field.
        _text.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    convertEnteredText(_text.getText().toString());
            }
        });
        _text.setImeOptions(-4);

        this.addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Replaces the internal listener set in createChildControls. Once a caller installs its
        // own listener, leaving the field no longer runs convertEnteredText unless that listener
        // calls it.
        _text.setOnFocusChangeListener(null);
        _text.setOnFocusChangeListener(l);
    }


    public String getText() {
        return _text.getText().toString();
    }

    public void setText(String text) {
        _text.setText(text);
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Renders the date through the formatter, passing false as its second argument, and mirrors it
     * into a bound row, where a null date is written as an empty string. Both paths out of
     * convertEnteredText end here. The row key is getTag().toString(), so a tag must be set before
     * a row is bound.
     */
    public void setDate(Date date)
    {
        this.date = date;
        _text.setText(formatter.dateOutConvert(date, false));

        if (row != null) {
            if (getDate() != null)
                row.setString(getTag().toString(), DataFormatter.dateXmlConvert(getDate()));
            else
                row.setString(getTag().toString(), "");
        }

    }

    /**
     * Sets enabled state and both focus flags together, so a disabled field can neither be typed
     * in nor take focus by touch or keys.
     */
    public void setEditEnabled(boolean edit)
    {
        _text.setEnabled(edit);
        _text.setFocusableInTouchMode(edit);
        _text.setFocusable(edit);
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner field is affected; super is not called, so the layout's own enabled state
        // stays as it was.
        setEditEnabled(enabled);
    }

    public void setSearchMode() {
        setEnabled(true);
    }

    public void setEditMode() {
        setEnabled(true);
    }

    public void setDisplayMode() {
        // Leaves the field enabled but unfocusable, so the text shows but cannot be edited;
        // setEditMode or setSearchMode turn focus back on.
        _text.setFocusable(false);
    }



    /**
     * Empty text clears the date. Unparseable text is logged and the text goes back to the last
     * valid date, so the text and getDate() agree.
     */
    public void convertEnteredText(String inValue)
    {
        // If the text is empty, clear the date
        if (!Util.isEmptyString(inValue))
        {
            try
            {
                // Parses the text using the context, then passes LmeDate.toString() to the
                // formatter to obtain the Date that setDate stores.
                LmeDate lmeDate = LmeDate.convertStringToDateTime(this.context, inValue);

                // Update the date variables
                setDate(formatter.dateFromDateTimeString(lmeDate.toString()));
            }
            catch (Exception ex)
            {
                // Log the error
                Log.e(Util.getTag(), String.valueOf(ex.getMessage()), ex);
                setDate(this.date);
            }
        }
        else
            setDate(null);
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        // begin boilerplate code so parent classes can save state
        Parcelable superState = super.onSaveInstanceState();

        // The raw text is saved along with the date, so input typed but never converted survives a
        // restore.
        SavedState ss = new SavedState(superState, _text.getText().toString(), this.date);

            // end

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState)state;

        // begin boilerplate code that allows parent classes to restore state
        super.onRestoreInstanceState(ss.getSuperState());
        // end

        _text.setText(ss.getText());
        // Assigned directly rather than through setDate, so the restored text is not reformatted
        // and a bound row is not rewritten.
        this.date = ss.getDate();

    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view and not the inner EditText, whose text travels in SavedState
        // instead.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * The parcel holds the text, then the date; the Parcel constructor must read them in the same
     * order that writeToParcel writes them.
     */
    protected static class SavedState extends BaseSavedState {
        private String text;
        private Date date;

        public SavedState(Parcel source) {
            super(source);

            text = source.readString();
            date = (Date)source.readSerializable();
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
         * Lets the framework rebuild SavedState from a parcel when state is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public void setRow(TableRow row) {
        this.row = row;
    }
}
