/*
 * Turns a text field into a tappable link: a click opens its text through an ACTION_VIEW Intent on
 * the stored Context, except in search mode or when the text is empty.
 */
package com.tms.android.lib.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.tms.android.lib.Util;

public class UrlEdit extends EditText {
    boolean searchMode;
    Context context;

    public UrlEdit(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                launchUrl();
            }
        });
    }

    private void launchUrl() {
        String url = this.getText().toString();
        if(!this.searchMode && !Util.isEmptyString(url)){
            // stored addresses such as "www.example.com" have no scheme, which no browser takes
            if (Uri.parse(url).getScheme() == null)
                url = "http://" + url;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no installed app handles this text; leave the field as it is
            }
        }
    }

    /**
     * Turning search mode on forces black text; turning it off leaves the color as it was and only
     * lets clicks open the link again.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if(searchMode)
            setTextColor(Color.BLACK);
    }
}
