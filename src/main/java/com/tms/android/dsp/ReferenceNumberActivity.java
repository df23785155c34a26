/*
 * Shows one reference-number record of a stop and, depending on the "mode" extra, lets the user
 * only view it, create it, or view and then edit it. onCreate reads the record, the stop and the
 * mode from the launching intent, then calls setupDisplay to fill and lock the fields, setupAdd to
 * unlock them, or both in that order. saveChanges copies the field values into the record through
 * getChanges and returns it with the caller's "position" string. deleteRecord returns a "delete"
 * flag with that position instead. The qualifier picker is a child activity whose result is
 * written into the qualifier field.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.ThumbEdit;

public class ReferenceNumberActivity extends LmeActivity {
	
	/**
	 * Static, so every instance of this activity shares it. 2 means display only; 0 with no record
	 * passed means add; any other case shows the record and then unlocks it.
	 */
	static int MODE;

	Intent i;	
	RowStop stop;
	/**
	 * The record being shown and edited; getChanges writes field values into it in place, and
	 * saveChanges returns this same object to the caller.
	 */
	TableRow refno;
	ThumbEdit qualifier;
	EditText refnoText;
	EditText weight;
	Spinner sendToDriver;
	EditText pieces;
    
    static final int QUALIFIER_REQUEST = 0;		// The request code
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_reference_number);
        
		i = getIntent();
		// A missing "mode" extra defaults to 2, the read-only view.
		MODE = i.getIntExtra("mode", 2);
		stop = (RowStop)i.getSerializableExtra("data");
		qualifier = (ThumbEdit)findViewById(R.id.qualifier);
		refnoText = (EditText)findViewById(R.id.refno);
		weight = (EditText)findViewById(R.id.weight);
		sendToDriver = (Spinner)findViewById(R.id.sendToDriver);
		pieces = (EditText)findViewById(R.id.pieces);
		
		// Null when the caller sends no "refno" extra, as the list screen's add menu does; only
		// the mode-0 branch below replaces a null with a new row.
		refno = (TableRow)i.getExtras().getSerializable("refno");
		
		// In the last branch the order matters: setupDisplay fills the fields and locks them, and
		// setupAdd must run after it to unlock them again. Example: mode 0 with an existing record
		// takes this branch.
		if (MODE == 2) {
			setupDisplay();
		} else if (MODE == 0 && refno == null) {
			refno = new TableRow();
			setupAdd();
		} else {
			setupDisplay();
			setupAdd();
		}
    }
	
	
	private void setupDisplay() {
		// Shows "code: description" when viewing a row that carries a description, otherwise just
		// the code, which getChanges saves back as the qualifier.
		if (MODE == 2 && !Util.isEmptyString(refno.getString("__referenceQualDescr"))) {
			qualifier.setText(refno.getString("reference_qual")+ ": " + refno.getString("__referenceQualDescr"));
		} else {
			qualifier.setText(refno.getString("reference_qual"));
		}
		refnoText.setText(refno.getString("reference_number"));
		
		if (!Util.isEmptyString("weight")) {
			weight.setText(refno.getString("weight"));
		}
		// Spinner position 1 stands for true and 2 for false; setupAdd replaces position 0 with 2.
		sendToDriver.setSelection((refno.getBoolean("send_to_driver")) ? 1 : 2);
        pieces.setText(refno.getString("pieces"));
		
		setFieldsEnabled(false);
		qualifier.setDisplayMode();
	}
	
	 
	private void setupAdd() {
		setFieldsEnabled(true);

		// A new record never passes through setupDisplay, so the spinner can still be at position
		// 0. Defaulting to 2 means it is saved as not sent to the driver unless the user changes
		// it.
		if (sendToDriver.getSelectedItemPosition() == 0) {
			sendToDriver.setSelection(2);
        }
        
		qualifier.setSearchMode();
        qualifier.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens only while the field is focusable, that is, after setupAdd has
                // enabled the fields.
                if (qualifier.getEditText().isFocusable()) {
					Intent i = new Intent(getApplicationContext(), QualifierThumbListActivity.class);
					i.putExtra("stopId", stop.getString("id"));
					i.putExtra("kind", "QUALIFIER");
					startActivityForResult(i, QUALIFIER_REQUEST);
				}
			}
		});
	}
	
	
	/**
	 * Locks or unlocks editing: the text inputs lose or regain focusability, and the spinner is
	 * disabled or enabled.
	 */
	private void setFieldsEnabled(boolean enabled) {
        qualifier.setFocusable(enabled);
        refnoText.setFocusable(enabled);
        weight.setFocusable(enabled);
        sendToDriver.setEnabled(enabled);
        pieces.setFocusable(enabled);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.send_cancel_delete, menu);
		// Reads the mode from the intent again, with the same default of 2, and hides the
		// send/cancel/delete group in display mode.
		if (this.getIntent().getIntExtra("mode", 2) == 2) {
			menu.setGroupVisible(R.id.menuGroup_all, false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
			case R.id.menu_cancel:
		    	//Return to previous screen without updating result
		        cancelEdit();
			    break;
			case R.id.menu_send:
				saveChanges();
			    break;
			case R.id.menu_delete:
				deleteRecord();
			default:
		            break;
		}
		
		return true;
		
	}
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		           super.onActivityResult(requestCode, resultCode, data);

		       // See which child activity is calling us back.
		       switch (requestCode) {
		           case QUALIFIER_REQUEST: 
		               if (resultCode == RESULT_OK) {
		                   // The picked string replaces the field text; a cancelled picker leaves
		                   // the field unchanged.
		                   qualifier.setText(data.getStringExtra("result"));
		               }
		               break;
		 
		       }
}


	private void saveChanges() {
		// The qualifier is checked first, so when both fields are empty only the qualifier message
		// shows. Nothing is returned until both fields are filled.
		if (Util.isEmptyString(qualifier.getText())){
			Toast.makeText(this, "A qualifier code must be selected to save this record.", Toast.LENGTH_SHORT).show();		
		} else if (Util.isEmptyString(refnoText.getText().toString())) {
			Toast.makeText(this, "A reference number must be entered to save this record.", Toast.LENGTH_SHORT).show();
		}
		else {    	

			// Copies the edits into refno before it is placed in the result; without this the
			// caller would get the stored values.
			getChanges();

			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", refno);
			// Echoes the caller's position string, either "new" or a list index, so the list
			// screen knows whether to append or replace.
			returnIntent.putExtra("position", getIntent().getStringExtra("position"));
			setResult(RESULT_OK,returnIntent);
			finish();
		}

	}
		 
	 
	private void cancelEdit() {
    	// getChanges copies the edits into refno even on cancel. With no differences the screen
    	// closes at once; otherwise the user must confirm the discard. No result is set on either
    	// path.
    	if (!getChanges()) finish();
    	else
    	{
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setMessage(getResources().getString(R.string.cancel_message));
    		alert.setCancelable(true)
    				.setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						ReferenceNumberActivity.this.finish();
    					}
    				})
    				.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.dismiss();
    					}
    				}).show();
    	}
    }
	 

	/**
	 * Compares each field with the value stored in refno, writes every differing value into refno
	 * and reports whether any differed. Example: stored weight "10" and field "12" make the weight
	 * "12" and the method return true.
	 */
	private boolean getChanges() {
		boolean hasChanged = false;
	    
	    if(Util.hasChanged(refno.getString("reference_qual"), qualifier.getText())){ 
	    	refno.put("reference_qual", qualifier.getText());
	    	hasChanged = true;
	    }
	    if(Util.hasChanged(refno.getString("reference_number"), refnoText.getText().toString())){ 
	    	refno.put("reference_number", refnoText.getText().toString());
	    	hasChanged = true;
	    }
	    if(Util.hasChanged(refno.getString("weight"), weight.getText().toString())){ 
	    	refno.put("weight", weight.getText().toString());
	    	hasChanged = true;
	    }
	    if(Util.hasChanged(refno.getString("pieces"), pieces.getText().toString())){ 
	    	refno.put("pieces", pieces.getText().toString());
	    	hasChanged = true;
	    }
	    // The spinner is compared as a boolean (position 1 is true) but stored as "Y" or "N".
	    if(Util.hasChanged(refno.getBoolean("send_to_driver"), sendToDriver.getSelectedItemPosition() == 1)){ 
	    	refno.put("send_to_driver", (sendToDriver.getSelectedItemPosition() == 1) ? "Y" : "N");
	    	hasChanged = true;
	    }
	    
	    
	    if (hasChanged) {
			// The table name is set only when at least one field changed.
			refno.setTableName("reference_number");
		}
		
		// "__name" is added whether or not anything changed, but an existing value is kept.
		if (!refno.containsKey("__name")) refno.put("__name", "referenceNumbers");

	    return hasChanged;
	}


	/**
	 * Marks the reference number to be deleted
	 */
	private void deleteRecord() {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setMessage("Delete this reference number?");
	        alert.setCancelable(true)
	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {		
	        		
	    			Intent returnIntent = new Intent();
	    			returnIntent.putExtra("delete", true);
	    			// Only the flag and the position come back, not the record; the list screen
	    			// removes the row at that index and does nothing for "new".
	    			returnIntent.putExtra("position", getIntent().getStringExtra("position"));
	    			setResult(RESULT_OK,returnIntent);
	    			finish();
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	            }
	        }).show();
		
	}
	
	
}
