/*
 * Lets the user pick which empty movement to correct. onCreate reads the movement and the tractor
 * id and makes a row tap return the chosen movement's id. fillMovesAdapter then posts both ids to
 * the server on a worker thread and parses the reply into movements. A non-empty list is attached
 * on the UI thread through the static handler. An empty list ends the screen with RESULT_OK and no
 * data, so a caller must treat a missing "result" as nothing to correct.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.parsers.MovementParser;

import java.util.HashMap;
import java.util.List;

public class SplitEmptyToCorrectSelectionActivity extends LmeActivity {
	
	/**
	 * Static: the first onCreate creates it on the main thread and later instances reuse it.
	 */
	private static Handler handler;
	ListView listViewMoves;
	
	private MovementAdapter adapter;
	ProgressDialog pd;
	
	Intent i;
	
	//Parameters
	RowMovement move;
	String tractorId;
	
	List<RowMovement> movements;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_split_empty_to_correct_selection);
		
		if(handler == null)handler = new Handler();
		
		i = getIntent();

		move = (RowMovement)i.getSerializableExtra("move");
		tractorId = i.getStringExtra("tractorId");

		listViewMoves = (ListView)findViewById(R.id.movesList);
		listViewMoves.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The tapped row is read back through the list view's adapter.
				RowMovement move = (RowMovement)listViewMoves.getItemAtPosition(position);
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", move.getString("id"));
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		fillMovesAdapter();

	}
	
	private void fillMovesAdapter(){
		
		pd = ProgressDialog.show(this, "", "Getting empty movements.");
        Thread t = new Thread() {
			
        	public void run() {
        		Looper.prepare();//For Preparing Message Pool for the child Thread
        		try
        		{
        			//Send the move and tractor to get the list
        			HashMap<String, String> params = new HashMap<String, String>();
        			params.put("movementId", move.getString("id"));
        			params.put("tractorId", tractorId);
        			
        			// Both ids are sent as request parameters.
        			HttpRequest request = TmsHttpRequest.post(getApplicationContext(),"/dispatch/emptiesToCorrect", params, null);
        			if (!request.isBodyEmpty()) {
        				// Only HTTP 200 is parsed. Any other code shows a toast, and an empty body
        				// shows nothing.
        				if (request.code() == 200) {
	        				MovementParser parser = new MovementParser(MovementParser.MOVEMENT_LIST);
	    					movements = parser.parseDataSet(request.body());
	
	    					if(movements == null || movements.size() == 0)
	    					{//No empties to correct, so return to previous screen
	    						// No intent is attached, so the caller gets RESULT_OK without a
	    						// "result" extra.
	    						setResult(RESULT_OK);
	    						finish();
	    					}
	    					else{
	    						adapter = new MovementAdapter(SplitEmptyToCorrectSelectionActivity.this, movements);
	    						//The list may only be changed on the UI thread
	    						handler.post(new Runnable(){
	    							public void run()
	    							{
	    								listViewMoves.setAdapter(adapter);
	    							}
	    						});
	    					}
        				} else {
        					showMessageToast("Unable to determine empties to correct. Please navigate back and try again.");
        				}
        			}
        		}
        		catch(Exception ex)
        		{
        			// Any exception is logged and shown as a toast; the finally block still dismisses the dialog.
        			Log.e(Util.getTag(getApplicationContext()), "Unable to get empties to correct.", ex);
        			showMessageToast("Unable to determine empties to correct. Please navigate back and try again.");
        		}
	        	finally
	        	{
	        		// Posted from the finally block so the dialog closes after success, an error
	        		// or an empty list.
	        		handler.post(new Runnable(){
	        			public void run()
	        			{
	        				pd.dismiss();
	        			}
	        		});
	        	}
	        }
        };
        t.start();
	}
	
	private void showMessageToast(final String msg){
    	// The toast is posted through the handler with a 500 ms delay, so it is shown on the UI
    	// thread even when this is called from the worker thread.
    	handler.postDelayed(new Runnable(){	//Shows the toast after a short delay
			public void run(){
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
    	}, 500);    	
	}
	
}
