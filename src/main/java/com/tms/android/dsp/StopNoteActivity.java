/*
 * Shows, edits or creates one stop note, a TableRow that holds a comment type code and comment
 * text, and returns it to the caller. The "mode" extra picks the setup. Mode 2, the default, shows
 * the note read-only and hides the menu group; mode 0 with no note starts a blank row; any other
 * case shows the note and then enables editing. Saving validates the input, copies the spinner
 * code and text into the row through getChanges, and returns the row with the caller's "position"
 * string. Delete returns a delete flag with that same position instead.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.TableRow;

public class StopNoteActivity extends LmeActivity
{

	TableRow note;
	Spinner type;
	EditText editNote;
	/**
	 * Static, so one value is shared by every instance and holds whatever the most recent onCreate
	 * read.
	 */
	static int MODE; // the mode we are opening the form in: 0=add, 1=edit,
						// 2=display

	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_stop_note);

		Intent i = getIntent();
		// getExtras() must return a bundle; when the note extra is absent, note is null here.
		note = (TableRow) i.getExtras().getSerializable("note");
		MODE = i.getIntExtra("mode", 2);

		type = (Spinner) findViewById(R.id.noteType);
		editNote = (EditText) findViewById(R.id.stopNote);

		if (MODE == 2) // view mode
		{
			setupDisplay();
		}
		else if (MODE == 0 && note == null) // add mode
		{
			note = new TableRow();
			setupAdd();
		}
		else
		{
			// Order matters: setupDisplay disables the fields and loads the values, then setupAdd
			// enables the fields again.
			setupDisplay();
			setupAdd();
		}
	}

	private void setupDisplay()
	{
		setFieldsEnabled(false);
		// The spinner position comes from the stored code, so the spinner's entry order must match
		// getTypePosition and getTypeCode.
		type.setSelection(getTypePosition());
		editNote.setText(note.getString("comments"));
	}

	private void setFieldsEnabled(boolean enabled)
	{
		// Only focus in touch mode changes; the views themselves stay enabled.
		type.setFocusableInTouchMode(enabled);
		editNote.setFocusableInTouchMode(enabled);
	}

	private void setupAdd()
	{
		setFieldsEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.send_cancel_delete, menu);
		Intent i = getIntent();

		// Read again from the intent instead of from MODE, with the same default of 2.
		int mode = i.getIntExtra("mode", 2); // mode the form was opened in
		if (mode == 2)
		{
			menu.setGroupVisible(R.id.menuGroup_all, false); // hides a group of
			// menu items
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_cancel:
			cancelEdit();
			break;
		case R.id.menu_send:
			saveChanges();
			break;
		case R.id.menu_delete:
			deleteRecord();
			break;
		}

		return true;
	}

	private void saveChanges()
	{
		// Position 0 is the empty choice, which has no code in getTypeCode.
		if (type.getSelectedItemPosition() == 0)
		{
			Toast.makeText(this, "A comment type must be selected to save this record.", Toast.LENGTH_SHORT).show();
		}
		else if (Util.isEmptyString(editNote.getText().toString()))
		{
			Toast.makeText(this, "A comment must be entered to save this record.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// getChanges writes the current spinner code and text into note before note is
			// returned.
			getChanges();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", note);
			returnIntent.putExtra("position", getIntent().getStringExtra("position"));
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	private void cancelEdit()
	{
		// The comparison leaves note as it is; finish runs at once only when nothing differs.
		boolean noChanges = !hasChanges();
		if (noChanges)
		{
			finish();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.cancel_message));
			alert.setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					StopNoteActivity.this.finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			})
			.show();
		}
	}

	private boolean getChanges()
	{
		boolean hasChanged = false;
		// The table name and __name are set on every call, whether or not anything changed.
		note.setTableName("stop_note");
		note.put("__name", "stopNotes");
		// Example: a note stored as "OC" gives position 2; choosing position 4 sets comment_type
		// to "BC" and marks a change.
		if (Util.hasChanged(getTypePosition(), type.getSelectedItemPosition()))
		{
			note.put("comment_type", getTypeCode());
			hasChanged = true;
		}
		if (Util.hasChanged(note.getString("comments"), editNote.getText().toString()))
		{
			note.put("comments", editNote.getText().toString());
			hasChanged = true;
		}
		return hasChanged;
	}

	private boolean hasChanges()
	{
		return Util.hasChanged(getTypePosition(), type.getSelectedItemPosition())
				|| Util.hasChanged(note.getString("comments"), editNote.getText().toString());
	}

	private void deleteRecord()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Delete this note?");
		alert.setCancelable(true)
		.setPositiveButton("Delete", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// No note goes back on delete; the caller gets only the flag and the position.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("delete", true);
				returnIntent.putExtra("position", getIntent().getStringExtra("position"));
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * Maps the stored code to a spinner position, ignoring case; a null note, a missing code or an
	 * unknown code all give 0.
	 */
	private int getTypePosition()
	{
		int position = 0;
		if (note != null)
		{
			String type = note.getString("comment_type");
			if ("DC".equalsIgnoreCase(type))
				position = 1;
			else if ("OC".equalsIgnoreCase(type))
				position = 2;
			else if ("HC".equalsIgnoreCase(type))
				position = 3;
			else if ("BC".equalsIgnoreCase(type))
				position = 4;
		}
		return position;
	}

	/**
	 * The inverse of getTypePosition for positions 1 to 4; position 0, any other position or a
	 * null spinner gives an empty string.
	 */
	private String getTypeCode()
	{
		String typeCode = "";
		if (type == null)
		{
			typeCode = "";
		}
		else
		{
			switch (type.getSelectedItemPosition())
			{
			case 1:
				typeCode = "DC";
				break;
			case 2:
				typeCode = "OC";
				break;
			case 3:
				typeCode = "HC";
				break;
			case 4:
				typeCode = "BC";
				break;
			default:
				typeCode = "";
			}
		}

		return typeCode;
	}
}
