/*
 * Shows the signed-in carrier's available tractors in a list. Tapping a row opens that tractor's
 * details, the options menu adds a new tractor, and a long press deletes one after confirmation.
 * GetTractorsTask fetches the list in the background and parses the XML into TableRows. It stores
 * them in the shared tractors field, which both list listeners index by position. A long press
 * saves the row's id in tractorId before the dialog appears. The Yes button passes that id to
 * DeleteTractorTask, which reloads the list on success. A successful return from the add screen
 * also reloads.
 */
package com.tms.android.carriers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.GenericListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AvailableTractorsListActivity extends LmeActivity {
    /**
     * onActivityResult reloads only for NEW_REQUEST. Results that come back under TRACTOR_REQUEST
     * do not refresh the list.
     */
    static final int NEW_REQUEST = 1;
    static final int TRACTOR_REQUEST = 0;
    AvailableTractorsListAdapter adapter;
    Handler handler;
    ListView listViewTractors;
    ProgressBar pb;
    ProgressDialog pd;
    /**
     * Written on the UI thread by the last long press and read when Yes is pressed. A later long
     * press overwrites it before the earlier dialog is answered.
     */
    String tractorId;
    /**
     * Replaced as a whole by each successful GetTractorsTask. When a fetch fails, the previous
     * contents stay, so positions keep matching the rows the adapter was built from.
     */
    List<TableRow> tractors = new ArrayList<TableRow>();
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    /**
     * One listener serves both dialog buttons. Only BUTTON_POSITIVE starts a delete; No just lets
     * the dialog close.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                DeleteTractorTask deleteTractor = new DeleteTractorTask();
                deleteTractor.execute(tractorId);                
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_only, menu);        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_add:
            Intent i = new Intent(AvailableTractorsListActivity.this, AvailableTractorDetailsActivity.class);
            // Mode 0 with no tractor extra opens the details screen for a new entry. Row taps send
            // mode 2 together with the row.
            i.putExtra("mode", 0);
            startActivityForResult(i, NEW_REQUEST);
            break;
        }
        // The add case also falls through to the superclass, so its return value decides whether
        // the event counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_progress);
        pb = (ProgressBar)findViewById(R.id.progressBar);
        // Stays hidden until GetTractorsTask.onPreExecute shows it.
        pb.setVisibility(View.GONE);
        // Created on the main thread, so it is bound to the main looper. It is handed to
        // getWithCaching from the background fetch.
        handler = new Handler();
        listViewTractors = (ListView)findViewById(R.id.listView);
        listViewTractors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), AvailableTractorDetailsActivity.class);
                // The whole TableRow goes into the intent, so the details screen receives the row
                // itself rather than just its id.
                i.putExtra("tractor", tractors.get(position));
                i.putExtra("mode", 2);
                startActivityForResult(i, TRACTOR_REQUEST );
            }            
        });
        
        listViewTractors.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TableRow tractor = tractors.get(position);
                tractorId = tractor.getString("id");
                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableTractorsListActivity.this);
                builder.setMessage("Delete tractor?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }            
        });
        
        // Initial load. Later loads follow a successful delete or a successful add.
        GetTractorsTask getTractors = new GetTractorsTask();
        getTractors.execute();        
    }

    private class GetTractorsTask extends AsyncTask<Void, Void, Boolean>{
        List<TableRow> result;
        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);            
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            HashMap<String, String> qParams = new HashMap<String, String>();
            qParams.put("carrierId", RowUsers.getCurrentUser().getTypeMasterCode());
            String body = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/availableTractors", qParams, null);
            // An empty body, or one that does not start with an XML declaration, counts as
            // failure.
            if (!Util.isEmptyString(body)){
                if (body.startsWith("<?xml")){
                    GenericListParser parser = new GenericListParser("avail_tract_detail");
                    // Kept in the task until onPostExecute publishes it on the UI thread together
                    // with the adapter that displays it.
                    result = parser.parseDataSet(body);
                    isSuccess = true;
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            pb.setVisibility(View.GONE);
            if (isSuccess){                
                tractors = result;
                // An empty result and a failed fetch both end with the same empty-list message.
                // The adapter is replaced on every successful fetch, even when no rows came back.
                adapter = new AvailableTractorsListAdapter(AvailableTractorsListActivity.this, tractors);
                listViewTractors.setAdapter(adapter);
                if (tractors.size() == 0){
                    emptyListHandler.sendEmptyMessage(0);                    
                }
            } else {
                emptyListHandler.sendEmptyMessage(0);
            }            
        }        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An add or a delete on the details screen returns RESULT_OK and reloads the list; a
        // cancelled screen leaves it as it is.
        if (resultCode == RESULT_OK){
            new GetTractorsTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class DeleteTractorTask extends AsyncTask<String, Void, Boolean>{
        @Override
        protected void onPreExecute(){
            pd = ProgressDialog.show(AvailableTractorsListActivity.this, "", "Deleting available tractor...");
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            // The id is appended directly to the path. A null request is treated as a failure.
            HttpRequest request = TmsHttpRequest.delete(getApplicationContext(), "/availableTractors/" + params[0], null);
            if (request != null){
                // Any status below 400 counts as success. For example, 204 or a 302 redirect
                // succeeds, while 404 or 500 shows the toast.
                if (request.code() < 400 ){
                    success = true;
                }
            }
            return success;
        }
        
        @Override
        protected void onPostExecute(Boolean isSuccess){
            // The blocking dialog is dismissed before the result is handled, whichever way it
            // went.
            pd.dismiss();
            if (isSuccess){
                new GetTractorsTask().execute();
            } else {
                Toast.makeText(AvailableTractorsListActivity.this, "Could not remove available tractor, please try again later.", Toast.LENGTH_LONG).show();                
            }
        }
    }
}
