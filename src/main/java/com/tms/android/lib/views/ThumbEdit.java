/*
 * Builds a horizontal compound control from an EditText with a weighted width and a magnifier
 * ImageButton after it. It also keeps an Intent aimed at ThumbListActivity whose "kind" and
 * "title" extras follow setThumbKind and setTitle. Display, search and edit modes switch the
 * button's visibility and the text's focusability together. Instance state is saved for the whole
 * control at once: the child views are frozen out, and the text, title and button visibility
 * travel in a SavedState parcel instead.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.ThumbListActivity;

public class ThumbEdit extends LinearLayout{
    private ImageButton _button;
    private EditText _text;
    private String thumbKind;
    private String title;
    /**
     * One shared Intent per control: the constructors fix its target class, the setters add
     * extras, and getIntent hands out this same object, so later setter calls change the Intent
     * that earlier callers hold.
     */
    private Intent i = new Intent();
    /**
     * Kept only so getOnClickListener can return it; it is the button's listener, not the listener
     * of the whole control.
     */
    private OnClickListener listener;

    public ThumbEdit(Context context) {
        super(context);
        i.setClass(context.getApplicationContext(), ThumbListActivity.class);
        createChildControls(context);
    }

    public ThumbEdit(Context context, AttributeSet attrs){
        super(context, attrs);
        i.setClass(context.getApplicationContext(), ThumbListActivity.class);
        createChildControls(context);
    }

    public String getThumbKind() {
        return thumbKind;
    }

    public void setThumbKind(String thumbKind) {
        this.thumbKind = thumbKind;
        // Each call overwrites the extra, and a null kind is stored as a null extra.
        i.putExtra("kind", thumbKind);
    }

    public void setTitle(String title) {
        this.title = title;
        i.putExtra("title", title);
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

    public void setEditEnabled(boolean enabled){
        _text.setEnabled(enabled);
    }

    public void setButtonEnabled(boolean enabled){
        _button.setEnabled(enabled);
    }

    /**
     * Passes focusability to both children instead of to this layout. The button is never
     * focusable in touch mode, so touching it clicks at once instead of first taking focus, while
     * the text follows the flag.
     */
    @Override
    public void setFocusable(boolean focusable){
        _button.setFocusable(focusable);
        _text.setFocusable(focusable);

        _button.setFocusableInTouchMode(false);
        _text.setFocusableInTouchMode(focusable);
    }

    /**
     * Enables or disables both children; the layout's own enabled flag is left untouched because
     * super is not called.
     */
    @Override
    public void setEnabled(boolean enabled){
        setEditEnabled(enabled);
        setButtonEnabled(enabled);
    }

    public void setButtonOnClickListener(OnClickListener l){
        listener = l;
        _button.setOnClickListener(l);
    }

    public OnClickListener getOnClickListener(){
        return listener;
    }

    public EditText getEditText(){
        return this._text;
    }

    public ImageButton getButton(){
        return this._button;
    }

    public void setThumbVisible(boolean visible){
        if(!visible)
            _button.setVisibility(GONE);
        else
            _button.setVisibility(VISIBLE);
    }

    /**
     * Hides the button and makes the text unfocusable so it cannot be typed into; search mode, and
     * edit mode through it, restore both.
     */
    public void setDisplayMode(){
        setThumbVisible(false);
        _text.setFocusable(false);
        _text.setFocusableInTouchMode(false);
    }

    public void setSearchMode(){
        setThumbVisible(true);
        _text.setFocusable(true);
        _text.setFocusableInTouchMode(true);
    }

    public void setEditMode(){
        setSearchMode();
    }

    /**
     * Keeps only the part before the first " : ", so "ABC : Alpha Co" becomes "ABC". Text without
     * the separator is written back unchanged, and text that Util.isEmptyString reports empty is
     * left alone.
     */
    public void setUpdateText(){
        if(!Util.isEmptyString(getText())){
            String[] parts = getText().split(" : ");
            this._text.setText(parts[0]);
        }
    }

    private void createChildControls(final Context context) {
        this.setBackgroundColor(getResources().getColor(R.color.full_alpha));
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _text = new EditText(context);        //Text control.
        // Copies the tag as it stands during construction, which for the attribute constructor
        // includes any tag from XML; later setTag calls on this control do not reach the text.
        _text.setTag(this.getTag());
        _text.setSingleLine();
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _text.setImeOptions(-4);
        // The width weight of 1.0 lets the text take all the width the button leaves over.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1.0f);
        addView(_text, textLayoutParams);

        _button = new ImageButton(context);  //Button for popup thumbs screen.
        _button.setImageResource(R.drawable.mag);
        _button.setAdjustViewBounds(true);
        _button.getBackground().setAlpha(65);
        _button.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, _text.getTop());
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, _text.getBottom());

        addView(_button, buttonLayoutParams);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Button visibility comes from the button's own visibility flag, so a hidden ancestor or a
        // detached control does not change what is restored.
        return new SavedState(superState, title,  _button.getVisibility() == VISIBLE, _text.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        _text.setText(savedState.getText());
        title = savedState.getTitle();
        _button.setVisibility(savedState.isButtonVisible() ? VISIBLE : GONE);
    }
    /**
     * Freezing only this view stops the children, which are created in code, from saving their own
     * state; their content comes back through SavedState instead.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray container) {
        super.dispatchThawSelfOnly(container);
    }

    protected static class SavedState extends BaseSavedState {
        private String title;
        private boolean isButtonVisible;
        private String text;

        /**
         * Reads the fields in the exact order writeToParcel writes them: title, visibility as an
         * int where 1 means visible, then text. Changing one side without the other corrupts the
         * restore.
         */
        public SavedState(Parcel source) {
            super(source);
            this.title = source.readString();
            isButtonVisible = source.readInt() == 1;
            this.text = source.readString();
        }

        public SavedState(Parcelable source, String title, boolean isButtonVisible, String text){
            super(source);
            this.title = title;
            this.isButtonVisible = isButtonVisible;
            this.text = text;
        }

        @Override
        public void writeToParcel(Parcel destination, int flags){
            super.writeToParcel(destination, flags);
            destination.writeString(title);
            destination.writeInt(isButtonVisible ? 1 : 0);
            destination.writeString(text);
        }

        public String getTitle(){
            return this.title;
        }
        public boolean isButtonVisible(){
            return this.isButtonVisible;
        }
        public String getText(){
            return this.text;
        }

        /**
         * Parcelable needs this creator so the framework can rebuild a SavedState from a parcel
         * through the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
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
