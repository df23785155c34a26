/*
 * Loads the deduct codes requested with dispatcher_flag=Y once at start, lists them, and returns
 * the tapped code to the caller through setResult before finishing. Searching does not call the
 * server again; it filters the loaded list by id or short description. The load runs on a plain
 * worker thread that stores the full list in thumbs and posts adapter changes and the progress-bar
 * dismissal through uiHandler. Filtering always starts from thumbs, so every new search begins
 * from the complete list and not from the previous result.
 */
package com.tms.android.drs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.tms.android.lib.models.RowDeductCode;
import com.tms.android.lib.parsers.DeductCodeParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeductCodeListActivity extends LmeActivity {
	EditText txtSearch;
	ThumbRowAdapter adapter;
	ListView listViewThumbRows;
	Intent i;
	/**
	 * Holds the full unfiltered list from the server; it stays null until the load finishes, and
	 * filterResults ignores searches until then.
	 */
	List<RowDeductCode> thumbs;
	ProgressBar pb;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker thread run on the UI thread.
	 */
	Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		i = getIntent();
		
		setContentView(R.layout.activity_generic_search);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		txtSearch = (EditText)findViewById(R.id.txtSearch);
		listViewThumbRows = (ListView)findViewById(R.id.searchListView);
		listViewThumbRows.setAdapter(adapter);
		listViewThumbRows.setClickable(true);
		
		txtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The search action filters the loaded codes locally instead of querying the
                    // server again.
                    filterResults(txtSearch.getText().toString());

                    return true;
                }

                return false;
            }
        });
		
		listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Intent returnIntent = new Intent();
				// The row is read through the list view, so the position refers to the filtered
				// list currently shown.
				RowDeductCode code = (RowDeductCode)listViewThumbRows.getItemAtPosition(pos);
				returnIntent.putExtra("result", code);
				// The caller receives RESULT_OK with the chosen RowDeductCode under the "result"
				// extra.
				setResult(RESULT_OK, returnIntent);
				
				DeductCodeListActivity.this.finish();
			}
		});
		
		populateThumbList();
	}
	
	private void filterResults(String searchString){
		// Nothing happens before the load completes or when it produced no codes.
		if(thumbs != null && thumbs.size() != 0){
			List<RowDeductCode> filteredCodes = new ArrayList<RowDeductCode>();
			if(!Util.isEmptyString(searchString)){
				for(RowDeductCode c : thumbs){
					// Matching is case-insensitive and by substring on either field, so a search
					// for "fu" keeps a code whose id is "FUEL".
					if(c.getString("id").toLowerCase().contains(searchString.toLowerCase()) ||
							c.getString("short_desc").toLowerCase().contains(searchString.toLowerCase())){
						filteredCodes.add(c);
					}
				}
			} else{
				// An empty search shows the full list again, reusing the same list object.
				filteredCodes = thumbs;
			}
			
			// When nothing matches, only the empty notice is sent and the previous adapter stays
			// on screen.
			if(filteredCodes.size() == 0){
				emptyListHandler.sendEmptyMessage(0);
			} else{
				adapter = new ThumbRowAdapter(this, filteredCodes);
				uiHandler.post(new Runnable(){
					public void run(){
						listViewThumbRows.setAdapter(adapter);
					}
				});
			}
		}
	}
	
	private void populateThumbList(){
		pb.setVisibility(View.VISIBLE);
		
		Thread t = new Thread(){
			public void run(){
				Looper.prepare();
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("dispatcher_flag", "Y");
				HttpRequest request = TmsHttpRequest.get(
						getApplicationContext(),
						"/payroll/deductCodes", params);
							
				// An empty body sets no list and sends no empty notice; the progress bar is still
				// hidden below.
				if(!request.isBodyEmpty()){
					DeductCodeParser parser = new DeductCodeParser(DeductCodeParser.DRIVER_EXTRA_PAY_LIST);
					thumbs = parser.parseDataSet(request.body());
					if(thumbs.size() == 0){
						emptyListHandler.sendEmptyMessage(0);
					} else{
						adapter = new ThumbRowAdapter(DeductCodeListActivity.this, thumbs);
						uiHandler.post(new Runnable(){
							public void run(){
								listViewThumbRows.setAdapter(adapter);
							}
						});
					}
				}
				
				// Posted after the adapter update, so the handler's queue hides the bar only after
				// the list has been attached.
				uiHandler.post(new DissmissProgressBarRunnable());
			}
		};
		t.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_only, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				filterResults(txtSearch.getText().toString());
				break;
				
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Shows the given list without copying it, using each code's toString as the row text and the
	 * row position as its id.
	 */
	static class ThumbRowAdapter extends BaseAdapter{
		Context context;
		List<RowDeductCode> rows;
			
		public ThumbRowAdapter(Context context, List<RowDeductCode> rows) {
			this.context = context;
			this.rows = rows;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowDeductCode row = rows.get(position);
			ViewHolder holder;
			if(convertView== null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvText.setText(row.toString());
			
			return convertView;
		}
		
		public static class ViewHolder{
			public final TextView tvText;
			
			public ViewHolder(View view){
				tvText = (TextView) view.findViewById(R.id.listText);
			}
		}
	}
	
	/**
	 * Hides the progress bar; it is posted from the worker thread so the view is changed on the UI
	 * thread.
	 */
	class DissmissProgressBarRunnable implements Runnable{
		public void run(){
			pb.setVisibility(View.GONE);
		}
	}
}
