/*
 * Loads selectable delay-code rows for a stop and returns the row the user taps. populateThumbList
 * shows the progress bar and fetches "/thumbs/{kind}" on a new worker thread, sending stopId and
 * the search text as query. It parses the body into Thumb objects and builds a ThumbRowAdapter from the rows of the
 * first Thumb. The adapter is attached and the progress bar hidden through uiHandler, so those
 * view changes run on the main thread. A tap puts the row's result field under "result" with
 * RESULT_OK and finishes; the keyboard search action and the search menu item both run the load
 * again.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ThumbParser;

import java.util.HashMap;
import java.util.List;

public class DelayCodeThumbListActivity extends LmeActivity {
  
  // Controls
  ProgressBar pb;
  EditText txtSearch;
  ListView listViewThumbRows;

  // Parameters
  String stopId;
  String resultField;
  
  // Adapters
  ThumbRowAdapter adapter;
  
  // Lists, arrays
  List<Thumb> thumbs;
  
  // Handlers
  EmptyListHandler emptyListHandler = new EmptyListHandler();
  /**
   * Created during field initialisation, which happens on the thread building the activity, so
   * runnables posted from the worker thread run on the main thread.
   */
  Handler uiHandler = new Handler();  // Handler for updating UI
  
  // Data
  Intent intent;
  String kind;
  String title;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Get parameters
    intent = getIntent();
    // Any of these extras may be absent and come back null; only title is checked before use.
    kind = intent.getStringExtra("kind");
    stopId = intent.getStringExtra("stopId");
    title = intent.getStringExtra("title");
    
    // Set default label title
    if (title != null && !Util.isEmptyString(title)) {
      setTitle(title);
    }
    
    setContentView(R.layout.activity_generic_search);
    
    pb = (ProgressBar) findViewById(R.id.progressBar);
    pb.setVisibility(View.GONE);
    
    txtSearch = (EditText) findViewById(R.id.txtSearch);
    listViewThumbRows = (ListView) findViewById(R.id.searchListView);
    // The adapter field is still null here, so the list stays empty until the worker thread in
    // populateThumbList posts a new adapter.
    listViewThumbRows.setAdapter(adapter);
    listViewThumbRows.setClickable(true);
    
    txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        
        // Only the search key reloads; returning false for other actions leaves them to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          populateThumbList();
          ret = true;
        }
        
        return ret;
      }
    });
    
    // Handle user selection of a thumb
    listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Set result and exit
        Intent returnIntent = new Intent();
        // The cast holds because ThumbRowAdapter.getItem returns the Thumb.Row at that position.
        returnIntent.putExtra("result", ((Thumb.Row) listViewThumbRows.getItemAtPosition(pos)).getResultField());
        setResult(Activity.RESULT_OK, returnIntent);
        
        finish();
      }
    });
    
    // Loads the list once on creation; later loads come only from the search action or menu item.
    populateThumbList();
  }
  
  private void populateThumbList() {
    pb.setVisibility(View.VISIBLE);
    
    // Each call starts a new thread, so repeated searches can overlap, and the last one to finish
    // sets the adapter.
    Thread t = new Thread() {
      @Override
      public void run() {
        // Runs once on each fresh thread, as Looper requires; loop() is never called, so no
        // messages are dispatched on this thread.
        Looper.prepare();
        
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("stopId", stopId);
        params.put("query", txtSearch.getText().toString());
        
        try {
        HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/thumbs/" + kind, params);
        
        // With an empty body nothing is parsed and the current list is kept, but the progress bar
        // is still dismissed below.
        if (!request.isBodyEmpty()) {
          ThumbParser parser = new ThumbParser();
          thumbs = parser.parseDataSet(request.body());
          
          // An empty parse result sends message 0 to emptyListHandler and leaves the previous
          // adapter in place.
          if (thumbs.size() == 0) {
            emptyListHandler.sendEmptyMessage(0);
          }
          else {
            // Only the first Thumb is shown; if the parser returns two, the rows of the second are
            // never listed.
            adapter = new ThumbRowAdapter(DelayCodeThumbListActivity.this, thumbs.get(0));
            resultField = thumbs.get(0).getResultField();
            // Use the uiHandler Handler to update the listview since it was
            // created on the UI thread and cannot be safely modified from
            // this thread
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                listViewThumbRows.setAdapter(adapter);
              }
            });
          }
        }
        
        } catch (HttpRequest.HttpRequestException e) {
          // The request could not complete; the current list is kept.
        }
        
        // Reached after an empty body, an empty list, a filled list and a failed request alike, so
        // the bar is hidden in each case.
        uiHandler.post(new DissmissProgressBarRunnable());
      }
    };
    
    t.start();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.search_only, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_search:
      populateThumbList();
      break;
    }
    
    // Returns true for every item, including ones not handled by the switch.
    return true;
  }
  
  /**
   * Backs the list with the rows taken from one Thumb when the adapter is built; the list does not
   * follow later changes to the Thumb.
   */
  static class ThumbRowAdapter extends BaseAdapter {
    Context context;
    Thumb thumb;
    List<Thumb.Row> rows;
    
    public ThumbRowAdapter(Context context, Thumb thumb) {
      this.context = context;
      this.thumb = thumb;
      this.rows = thumb.getRows();
    }
    
    @Override
    public int getCount() {
      return rows.size();
    }
    
    @Override
    public Object getItem(int position) {
      return rows.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // The position doubles as the row id, since rows have no id of their own here.
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      ViewHolder holder = null;
      final Thumb.Row thumbRow = rows.get(position);
      
      // A new row is inflated only when no recycled view is offered; a recycled view already
      // carries its ViewHolder as a tag.
      if (row == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.generic_listrow, parent, false);
        
        holder = new ViewHolder(row);
        row.setTag(holder);
      }
      else {
        holder = (ViewHolder) row.getTag();
      }
      
      // A row whose data has standard_code "X" and description "Y" shows "X : Y"; a missing key
      // appears as "null".
      holder.tvText.setText(thumbRow.getRowData().get("standard_code") + " : " + thumbRow.getRowData().get("description"));
      
      return row;
    }
    
    /**
     * Caches the text view so a recycled row is not searched again with findViewById.
     */
    public static class ViewHolder {
      public final TextView tvText;
      
      public ViewHolder(View view) {
        tvText = (TextView) view.findViewById(R.id.listText);
      }
    }
  }
  
  /**
   * Posted through uiHandler so the visibility change happens on the main thread.
   */
  class DissmissProgressBarRunnable implements Runnable {
    @Override
    public void run() {
      pb.setVisibility(View.GONE);
    }
  }
}
