/*
 * Email field that shows a toast when focus leaves an invalid address and, on tap, opens an email
 * app addressed to the entered text. Both behaviours are skipped while searchMode is true, so the
 * same control can act as a plain search field.
 */
package com.tms.android.lib.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tms.android.lib.Util;

public class EmailEdit extends EditText {
    boolean searchMode = false;
    Context context;

    public EmailEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!searchMode)
                    if (!hasFocus) validateEmailAddress();
            }
        });

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!searchMode)
                    launchEmailIntent();
            }
        });
    }

    private void validateEmailAddress()
    {
        if (!isEmailValid())  {
            Toast.makeText(context, "Email address is not valid", Toast.LENGTH_SHORT).show();
        }
    }


    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /** Opens an email composer addressed to the entered address */
    private void launchEmailIntent()
    {
        String email = getText().toString();

        if (!Util.isEmptyString(email))
        {
            // ACTION_SENDTO with a mailto URI built by Uri.fromParts restricts the target to apps
            // that handle mailto, with the address placed as the recipient.
            Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",email, null));

            try {
                // If no installed app handles mailto, a toast is shown instead of the exception
                // escaping the click handler.
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No email app available", Toast.LENGTH_SHORT).show();
            }
        }
    }


    public boolean isEmailValid()
    {
        // Empty text counts as valid, so a blank field raises no warning; otherwise
        // Util.isEmailValid decides.
        return !Util.isEmptyString(getText().toString()) ? Util.isEmailValid(getText().toString()) : true;
    }

}
