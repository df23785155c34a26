/*
 * Lists the payee's active moves, fetched from /payees/activeMoves and parsed with
 * MovementParser.MOVEMENT_LIST. Tapping a row opens MoveDetailsActivity with just that move's id. When the
 * list holds exactly one move, GetSingleMovementTask fetches /movements/<id> under a blocking
 * dialog and parses it with MovementParser.MOVEMENT_DETAIL. It then opens the details screen with the full
 * parsed row and adding stops disabled. Both tasks run from the UI thread and share the pb and pd
 * fields, and the moves field links the list load to the single-move step.
 */
package com.tms.android.carriers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.drivers.MoveDetailsActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.parsers.MovementParser;

import java.util.ArrayList;
import java.util.List;

public class MovementsListActivity extends LmeDriverActivity {
    MovementListAdapter adapter;
    Handler handler;
    ListView listViewMoves;
    ProgressBar pb;
    ProgressDialog pd;
    /**
     * Replaced by each successful GetMovementsTask. Row clicks and the single-move check read it
     * by position.
     */
    List<RowMovement> moves = new ArrayList<RowMovement>();
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_progress);
        pb = (ProgressBar)findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
        handler = new Handler();
        listViewMoves = (ListView)findViewById(R.id.listView);
        listViewMoves.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MoveDetailsActivity reads the whole movement, so the tapped one is fetched first,
                // as for a single move.
                new GetSingleMovementTask().execute(moves.get(position).getString("id"));
            }            
        });
        new GetMovementsTask().execute();
    }
    
    private class GetSingleMovementTask extends AsyncTask<String, Void, Boolean>{
        /**
         * Built in doInBackground and read in onPostExecute only when true was returned.
         */
        Intent intent;
        
        @Override
        protected void onPreExecute() {
            // Indeterminate, so the user waits while the single move is fetched.
            pd = ProgressDialog.show(MovementsListActivity.this, "", "Getting current movement details", true);            
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String body = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/movements/" + params[0], null);
            // A non-XML body, or XML that parses to no rows, returns false and shows the toast
            // instead.
            if (body != null && body.startsWith("<?xml")){
                MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
                List<RowMovement> moves = parser.parseDataSet(body);
                if (!moves.isEmpty()){
                    intent = new Intent(getApplicationContext(), MoveDetailsActivity.class);
                    // Only the first parsed movement is used, even if the parser returns more.
                    intent.putExtra("data", moves.get(0));
                    intent.putExtra("addStopEnabled", false);
                    return true;
                }
            }            
            return false;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            pd.dismiss();
            if (found){
                startActivity(intent);   
            } else {
                Toast.makeText(MovementsListActivity.this, "Could not get current movement details.", Toast.LENGTH_SHORT).show();
            }
        }        
    }
    
    class GetMovementsTask extends AsyncTask<Void, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            String body = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/payees/activeMoves", null, null);
            if (!Util.isEmptyString(body)){
                if (body.startsWith("<?xml")){
                    MovementParser parser = new MovementParser(MovementParser.MOVEMENT_LIST);
                    // Assigned off the UI thread. AsyncTask makes it visible to onPostExecute once
                    // doInBackground returns.
                    moves = parser.parseDataSet(body);
                    isSuccess = true;
                }
            }
            return isSuccess;
        }
        
        @Override
        protected void onPostExecute(Boolean isSuccess){
            pb.setVisibility(View.GONE);
            // An adapter is set only when the fetch succeeded and returned at least one move.
            // Otherwise the empty-list message is sent.
            if (isSuccess && moves.size() > 0){
                adapter = new MovementListAdapter(MovementsListActivity.this, moves);
                listViewMoves.setAdapter(adapter);
            } else {
                emptyListHandler.sendEmptyMessage(0);
            }
            // With a single active move, open its details right away
            if (moves.size() == 1){
                // Runs after the one-row list has been bound, so leaving the details screen
                // returns to that list.
                new GetSingleMovementTask().execute(moves.get(0).getString("id"));
            }
        }
    }
}
