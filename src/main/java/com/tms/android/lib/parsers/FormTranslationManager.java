/*
 * Builds Android views for a form from a line-based definition and a pipe-separated message. Each
 * definition line containing "CAP" becomes a bold caption, each other line becomes an edit box
 * filled with the next message part, and form number "0" adds one free-text box holding the whole
 * message.
 */
package com.tms.android.lib.parsers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormTranslationManager {

	public ArrayList<View> getDynamicViews(String formDef,
			String messageText, String formNumber) {
		ArrayList<View> viewList = new ArrayList<View>();
		List<String> fields;
		
		// Parse the form definition
		if (formDef != null) {
			// One field per line; a null definition yields no fields.
			fields = Arrays.asList(formDef.split("\n"));
		} else
			fields = new ArrayList<String>();

		// Parse the message
		String[] formText;
		if (messageText != null) {
			formText = messageText.split("\\|");
		} else {
			// A single blank part makes the first edit box skip it, which leaves every box empty.
			formText = new String[] { " " };
		}
		int formTextIndex = 0;

		for (String field : fields) {
			// Handle caption fields
			if (field.contains("CAP")) {
				TextView tmpView = new TextView(ContextWrapper.CONTEXT);
				tmpView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
				// The caption is the text after the first "CAP", so "CAPName" shows "Name".
				tmpView.setText(field.substring(field.indexOf("CAP") + 3));
				tmpView.setTypeface(null, Typeface.BOLD);
				tmpView.setTextColor(Color.BLACK);
				viewList.add(tmpView);
				continue;
			}
			EditText tmpView = new EditText(ContextWrapper.CONTEXT);
			tmpView.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			// A message of only "|" splits into no parts, so every box stays empty.
			if (formText.length != 0) {
				// A blank or empty first part is skipped once: "|A|B" splits into "", "A", "B",
				// and the first two boxes get "A" and "B".
				if (formTextIndex == 0
						&& (formText[0] == null || formText[0].equals(" ") || formText[0]
								.equals(""))) {
					formTextIndex++;
				}
				if (formTextIndex < formText.length) {
					tmpView.setText(formText[formTextIndex]);
					formTextIndex++;
				}
			}
			tmpView.setTextColor(Color.DKGRAY);
			tmpView.setBackgroundResource(R.drawable.backtext);
			viewList.add(tmpView);
		}

		// formNumber must not be null here.
		if (formNumber.equals("0")) {
			EditText textBox = new EditText(ContextWrapper.CONTEXT);
			textBox.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			textBox.setText(messageText);
			textBox.setTextColor(Color.DKGRAY);
			textBox.setBackgroundResource(R.drawable.backtext);
			viewList.add(textBox);
			
		}
		
		return viewList;
	}
}
