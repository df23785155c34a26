/*
 * Compound control that shows a city name in a GeocodedEdit beside a magnifier ImageButton.
 * Search, update and display modes set the text colour, the button's visibility and whether a tap
 * opens a map. setCity updates the shown text and, when a RowStop is bound through setRow, copies
 * the city's id, name, state and zip into that row. In display mode a tap on the text calls
 * launchMap. launchMap opens the map for the Geocodable, asks the geocode service for a position
 * when no latitude is known, or reports that none is available. The caller supplies the button's
 * action, and getIntent exposes an Intent preset to CitySearchActivity.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.CitySearchActivity;
import com.tms.android.lib.models.Geocodable;
import com.tms.android.lib.models.GeocodedPosition;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;

/*
        Lay out the control in XML, then call setGeocodable(object) and setCity(city) to set the data.
            setSearchMode() - black text, no button shown, no map
            setUpdateMode() - black text, button shown, no map
            setDisplayMode() - default state: blue text, no button shown, tapping the text opens the map

        When updating the city through setCity(), the city fields are copied into a bound RowStop row.
 */
public class GeocodedCityEdit extends LinearLayout  {
    protected EditText _text;
    protected ImageButton _button;
    /**
     * Location used by launchMap; set through setGeocodable or restored from saved state.
     */
    protected Geocodable geo;
    protected RowCity city;
    /**
     * setDisplayMode clears both flags; only when both are false and the button is hidden does a
     * tap on the text open the map.
     */
    protected boolean searchMode;
    protected boolean updateMode;

    /**
     * Preset in the constructor to target CitySearchActivity but never started here; callers get
     * it through getIntent.
     */
    protected Intent i = new Intent();

    protected Context context;
    /**
     * Kept so createChildControls can hand the same XML attributes to the inner GeocodedEdit.
     */
    protected AttributeSet attrs;


    private TableRow row;

    /**
     * Stored only so getButtonOnClickListener can return it; the button keeps its own reference.
     */
    protected OnClickListener listener;


    public GeocodedCityEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs = attrs;

        i.setClass(context.getApplicationContext(), CitySearchActivity.class);

        createChildControls(context);
    }


    public String getText() {
        return _text.getText().toString();
    }

    public void setText(String text) {
        _text.setText(text);
    }

    /** Gets the Intent for the activity - used to set the intent or just obtain the intent */
    public Intent getIntent()
    {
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

    @Override
    public void setFocusable(boolean focusable) {
        // Forwards to both children; super is not called, so the layout's own focusable flag is
        // left as it was.
        _button.setFocusable(focusable);
        _text.setFocusable(focusable);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Enables or disables both children together; the layout's own enabled state is not
        // changed.
        setEditEnabled(enabled);
        setButtonEnabled(enabled);
    }

    /** Set the button onclick handler */
    public void setButtonOnClickListener(OnClickListener listener)
    {
        this.listener = listener;

        _button.setOnClickListener(listener);
    }

    public OnClickListener getButtonOnClickListener()
    {
        return this.listener;
    }

    /** Get EditText handle */
    public EditText getEditText() {
        return _text;
    }


    public void setCity(RowCity city)
    {
        // The text is cleared first, so a null city leaves the field empty instead of still
        // showing the previous city.
        this.city = city;

        // Set the text
        _text.setText("");
        if (city != null)
            _text.setText(city.toString());

        // Set any bound row's values
        setRowValues();
    }

    /** Get the selected city row (if any) */
    public RowCity getCity()
    {
        return city;
    }

    public void setSearchMode() {
        // Search mode hides the button, and because searchMode is true, launchMap does nothing
        // when the text is tapped.
        searchMode = true;
        updateMode = false;

        _text.setTextColor(Color.BLACK);
        _button.setVisibility(GONE);
    }

    /**
     * Display mode is the only mode in which launchMap acts, since both flags are false and the
     * button is gone.
     */
    public void setDisplayMode() {
        searchMode = false;
        updateMode = false;

        _text.setTextColor(context.getResources().getColor(R.color.link_blue));
        _button.setVisibility(GONE);

    }

    public void setUpdateMode() {
        searchMode = false;
        updateMode = true;

        _text.setTextColor(Color.BLACK);
        _button.setVisibility(VISIBLE);

        // With touch focus off, a tap on the text fires its click listener instead of first taking
        // focus; launchMap then returns at once because updateMode is true.
        _text.setFocusableInTouchMode(false);
    }


    public void setGeocodable(Geocodable geo) {
        this.geo = geo;
    }

    private void launchMap()
    {
        // Acts only when searchMode and updateMode are both false and the button is not showing on
        // screen.
        if (!searchMode && !updateMode && !_button.isShown()) {
            // A non-empty latitude is treated as an existing position, so the map opens directly.
            // A Geocodable without one goes to the geocode service, and any exception's message is
            // shown as a toast.
            if (geo != null && !Util.isEmptyString(geo.getLatitude())) {
                GeocodedPosition.launchMap(context, geo);
            }
            else if (geo != null) {
                Toast.makeText(context, "Getting map position...", Toast.LENGTH_SHORT).show();

                try
                {
                    GeocodedPosition.callGeocodeService(context, geo);
                }
                catch (Exception ex)
                {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(context, "Could not get position information.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void createChildControls(Context context) {
        this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The inner field receives this view's own XML attributes and a generated id.
        _text = new GeocodedEdit(context, attrs);
        _text.setId(Util.generateViewId());
        _text.setSingleLine();
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));


        // Set on click listener
        _text.setOnClickListener(
                new OnClickListener() {
                    // Replaces the listener that GeocodedEdit installs in its own constructor, so
                    // taps use this class's launchMap and geo rather than the inner field's.
                    public void onClick(View arg0) {
                        launchMap();
                    }
                }
        );

        _button = new ImageButton(context);
        _button.setId(Util.generateViewId());
        _button.setImageResource(R.drawable.mag);
        _button.setAdjustViewBounds(true);
        // Drawable alpha runs from 0 to 255, so 65 leaves the button background mostly
        // transparent.
        _button.getBackground().setAlpha(65);
        _button.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // These RelativeLayout rules have no effect inside a
        // LinearLayout parent, and the rule anchors passed in are pixel positions, not view ids.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // align the button with the top and bottom of the text box
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, _text.getTop());
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, _text.getBottom());

        this.addView(_button, buttonLayoutParams);


    }


    @Override
    protected Parcelable onSaveInstanceState() {
        // begin boilerplate code so parent classes can save state
        Parcelable superState = super.onSaveInstanceState();

        // Saves the text, both mode flags, the Geocodable and the city; the button listener and
        // the bound row are not saved.
        SavedState ss = new SavedState(superState, _text.getText().toString(), this.searchMode, this.updateMode, this.geo, this.city);

            // end

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects this class's SavedState; any other Parcelable fails the cast.
        SavedState ss = (SavedState)state;

        // begin boilerplate code that allows parent classes to restore state
        super.onRestoreInstanceState(ss.getSuperState());
        // end

        _text.setText(ss.getText());
        // Only the flags are reassigned. Text colour and button visibility are not reapplied here,
        // and setRowValues is not run.
        this.searchMode = ss.isSearchMode();
        this.updateMode = ss.isUpdateMode();
        this.geo = ss.getGeo();
        this.city = ss.getCity();

        // Attaches the same map listener that createChildControls sets.
        _text.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View arg0) {
                        launchMap();
                    }
                }
        );

    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are not frozen individually; their state travels in SavedState.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * The parcel holds the text, searchMode, updateMode, geo and city in that order; the Parcel
     * constructor and writeToParcel must keep the same order.
     */
    protected static class SavedState extends BaseSavedState {
        private String text;
        private boolean searchMode;
        private boolean updateMode;
        private Geocodable geo;
        private RowCity city;


        public SavedState(Parcelable superState, String text, boolean searchMode, boolean updateMode, Geocodable geo, RowCity city) {
            super(superState);

            this.text = text;
            this.searchMode = searchMode;
            this.updateMode = updateMode;
            this.geo = geo;
            this.city = city;
        }

        public SavedState(Parcel source) {
            super(source);

            text = source.readString();
            // Booleans are stored as ints: 1 reads as true and any other value as false.
            searchMode = source.readInt() == 1 ? true : false;
            updateMode = source.readInt() == 1 ? true : false;
            // geo and city are written as Serializable objects and cast back to their types on
            // read.
            geo = (Geocodable)source.readSerializable();
            city = (RowCity)source.readSerializable();

        }

        public String getText() {
            return text;
        }

        public boolean isSearchMode() {
            return searchMode;
        }

        public boolean isUpdateMode() {
            return updateMode;
        }

        public Geocodable getGeo() {
            return geo;
        }

        public RowCity getCity() {
            return city;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeString(text);
            dest.writeInt(this.isSearchMode() ? 1 : 0);
            dest.writeInt(this.isUpdateMode() ? 1 : 0);
            dest.writeSerializable(geo);
            dest.writeSerializable(city);
        }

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

    private void setRowValues() {
        // Only a RowStop receives city fields, and only while a city is set; a null city leaves
        // the row's existing values unchanged.
        if (row instanceof RowStop) {
            if (city != null) {
                row.setString("city_id", city.getString("id"));
                row.setString("city_name", city.getString("name"));
                // The city's state_id goes into the row's state column.
                row.setString("state", city.getString("state_id"));
                row.setString("zip_code", city.getString("zip_code"));
            }
        }
    }
}
