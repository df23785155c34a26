/*
 * Lists the stops of the movement passed in the "move" extra, leaving out its first stop, and
 * returns the tapped stop as the "stop" extra with RESULT_OK. The list uses StopAdapter with
 * adding disabled, so its top row is the blank add-stop row.
 */
package com.tms.android.dsp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowStop;

import java.util.ArrayList;

public class SplitStopSelectionActivity extends LmeActivity
{

	Intent i;
	RowMovement move;
	ListView listViewStops; // list of stops to choose from


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_split_stop_selection);

		i = getIntent();
		move = (RowMovement) i.getSerializableExtra("move");
		listViewStops = (ListView) findViewById(R.id.stopsList);
		ArrayList<RowStop> stops = (ArrayList<RowStop>) move.getStops();
		// Removing index 0 shifts every later stop down by one; ArrayList.remove throws if the
		// movement has no stops.
		stops.remove(0); // Don't include origin stop
		StopAdapter adapter = new StopAdapter(this, stops, false);
		listViewStops.setAdapter(adapter);

		listViewStops.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{

				// Adapter positions are offset by one for the add row, and getItem subtracts that
				// one, so position 1 maps to stops.get(0).
				RowStop stop = (RowStop) listViewStops.getItemAtPosition(position);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("stop", stop);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

	}

}
