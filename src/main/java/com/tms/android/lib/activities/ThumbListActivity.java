/*
 * Lets the user pick one or several rows from a list fetched from the server, and hands the choice
 * back to the calling activity as a "result" extra. onCreate reads the kind, title, multi-select
 * flag and an optional name/value pair from the launching intent, builds the screen and starts a
 * background fetch. PopulateThumbListTask requests "/thumbs/" plus the kind with optional field,
 * query and extra parameters, parses the body into Thumb objects, and builds a ThumbRowAdapter
 * from the first one, which onPostExecute attaches to the list. In single-select mode a row tap
 * returns its result field at once; in multi-select mode check boxes mark rows and the send menu
 * item returns them joined with ", ".
 */
package com.tms.android.lib.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ThumbParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("Registered")
public class ThumbListActivity extends AppCompatActivity {
	ListView listViewThumbRows;
	String resultField;
	Intent i;
	ThumbRowAdapter adapter;
	ProgressBar pb;
	boolean isMultiSelect;
	/**
	 * Optional name/value pair from the "param" extra: element 0 is sent as a query parameter name
	 * and element 1 as its URL-encoded value.
	 */
	String[] fieldParam;
	/**
	 * Static, so it is shared by every instance of the activity; each onCreate overwrites it with
	 * its own intent's kind, and both search paths reuse it.
	 */
	static String kind;
	String title;
	List<Thumb> thumbs;
	/**
	 * Set from the first Thumb after each load; it stays 0 until then, and 0 turns off the
	 * minimum-length check in onOptionsItemSelected.
	 */
	int minSearchChars;
	EditText txtSearch;
	EmptyListHandler emptyListHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		i = getIntent();
		kind = i.getStringExtra("kind");

		// Without this extra the flag stays false and the screen runs in single-select mode.
		if (i.hasExtra("isMultiSelect")) {
			isMultiSelect = i.getBooleanExtra("isMultiSelect", false);
		}
		if (i.hasExtra("param")) {
			fieldParam = i.getStringArrayExtra("param");
		}
		title = i.getStringExtra("title");
		if (!Util.isEmptyString(title)) {
			setTitle(title);
		}
		setContentView(R.layout.activity_generic_search);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		       
		emptyListHandler = new EmptyListHandler();
		txtSearch = (EditText) findViewById(R.id.txtSearch);        
		listViewThumbRows = (ListView) findViewById(R.id.searchListView);
		// On first creation the adapter field is still null; the fetched adapter is set on the
		// list in onPostExecute.
		listViewThumbRows.setAdapter(adapter);
		listViewThumbRows.setClickable(true);
		
		if (isMultiSelect) {
			// Rebuilds the options menu so that onCreateOptionsMenu inflates the variant with the
			// send item.
			ActivityCompat.invalidateOptionsMenu(this);
		}
		
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a fetch; unlike the menu search, this
				// path does not check minSearchChars.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					populateThumbList(kind, null, txtSearch.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		
		 // Tap-to-return is wired only in single-select mode; in multi-select mode rows are chosen
		 // through their check boxes.
		 if (!isMultiSelect) {
			 listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		         public void onItemClick(AdapterView<?> parent,
		        		 android.view.View v, int pos, long id) {
		             // When clicked, return selection
		        	 Intent returnIntent = new Intent();
					 returnIntent.putExtra("result", ((Thumb.Row)listViewThumbRows.getItemAtPosition(pos)).getResultField());
					 setResult(RESULT_OK,returnIntent);
					 finish();
				}
			});
		 }
		 // First load sends no field and no search text, so only the kind and any fieldParam pair
		 // reach the server.
		 populateThumbList(kind, null, null);
	}
	
	private void populateThumbList(String kind, String fieldString, String searchString) {
		// Each call starts a new task; the values are passed by position as kind, field and search
		// text, matching the indices read in doInBackground.
		new PopulateThumbListTask().execute(new String[] { kind, fieldString, searchString });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (!isMultiSelect) {
			inflater.inflate(R.menu.search_only, menu);
		} else { 
			inflater.inflate(R.menu.search_send,menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			// A positive minimum blocks shorter search text; e.g. with minSearchChars 3 and "ab"
			// (length 2), the plural toast is shown and nothing is fetched.
			if (minSearchChars > 0 && minSearchChars 
					> txtSearch.getText().toString().length()) {
				if (minSearchChars == 1) {
					Toast.makeText(this, "Please enter at least 1 character to search.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Please enter at least " + minSearchChars + " characters to search.", Toast.LENGTH_SHORT).show();
				}
			} else {
				populateThumbList(kind, null, txtSearch.getText().toString());
			}
		} else if (item.getItemId()	== R.id.menu_send) {
			returnResultList();
		}
		return true;
	}	
	
	/**
	 * Collects the result field of each checked row in adapter order; e.g. checked rows A and C
	 * build "A, C, " and return "A, C". With no adapter or no checked rows the result is an empty
	 * string.
	 */
	private void returnResultList() {
		StringBuilder b = new StringBuilder();
		Thumb.Row row;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			row = (Thumb.Row) adapter.getItem(i);
			if (row.isChecked()) {
				b.append(row.getResultField()).append(", ");
			}
		}
		Intent returnIntent = new Intent();
		// Drop the trailing ", " separator when anything was selected
	    returnIntent.putExtra("result", b.length() > 0 ? b.toString().substring(0, b.length() - 2) : "");
	    setResult(RESULT_OK, returnIntent);
	    finish();
	}

	/**
	 * Exposes the rows of a single Thumb to the list; item ids are positions, and the multi-select
	 * flag chooses the row layout and whether a check box is bound.
	 */
	static class ThumbRowAdapter extends BaseAdapter {
		Context context;
		List<Thumb.Row> rows;
		Thumb thumb;
		boolean isMultiSelect;
		
		public ThumbRowAdapter(Context context, Thumb thumb, boolean isMultiSelect) {
			this(context, thumb);
			this.isMultiSelect = isMultiSelect;
		}
		
		public ThumbRowAdapter(Context context, Thumb thumb) {
			this.context = context;
			this.thumb = thumb;
			rows = thumb.getRows();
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

		/**
		 * Kept in the row's tag; the check box is looked up only in multi-select mode and is null
		 * otherwise.
		 */
		public static class ViewHolder {
			TextView tvText;
			CheckBox check;

			public ViewHolder(View row, boolean isMultiSelect) {
				tvText = (TextView) row.findViewById(R.id.listText);
				if (isMultiSelect) {
					this.check = (CheckBox) row.findViewById(R.id.listCheck);
				}
			}
		}

		public View getView(final int position, View row, ViewGroup parent) {
			ViewHolder holder;
			final Thumb.Row r = rows.get(position);

			// Recycled rows reuse their stored holder, so each view is looked up once per inflated
			// row.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isMultiSelect) {
					row = inflater.inflate(R.layout.generic_multiselect_listrow,
							parent, false);
				} else {
					row = inflater.inflate(R.layout.generic_listrow,
							parent, false);
				}
				holder = new ViewHolder(row, this.isMultiSelect);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// Label priority is descr, then description, then name, then opportunity_name,
			// otherwise the row's own text; a key counts only when its value is not empty. E.g.
			// row "42" with customer_id "C7" and opportunity_name "Deal" shows "42 : C7 : Deal".
			if (r.getRowData().containsKey("descr") && !Util.isEmptyString(r.getRowData().get("descr"))) {
				holder.tvText.setText(r.toString() + " : " + r.getRowData().get("descr"));
			} else if (r.getRowData().containsKey("description") && !Util.isEmptyString(r.getRowData().get("description"))) {
				holder.tvText.setText(r.toString() + " : " + r.getRowData().get("description"));
			} else if (r.getRowData().containsKey("name") && !Util.isEmptyString(r.getRowData().get("name"))) {
				holder.tvText.setText(r.toString() + " : " + r.getRowData().get("name"));
			} else if (r.getRowData().containsKey("opportunity_name") && !Util.isEmptyString(r.getRowData().get("opportunity_name"))) {
				StringBuilder b = new StringBuilder(r.toString()).append(" : ");
				if (r.getRowData().containsKey("customer_id") && !Util.isEmptyString(r.getRowData().get("customer_id"))) {
					b.append(r.getRowData().get("customer_id")).append(" : ");
				}
				b.append(r.getRowData().get("opportunity_name"));
				holder.tvText.setText(b.toString());
			} else {
				holder.tvText.setText(r.toString());
			}

			if (isMultiSelect) {
				if (holder.check != null) {
					// The listener is replaced on each bind before setChecked, so restoring a
					// recycled row's state writes to this position's row and not to the row it
					// showed before.
					holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								r.setChecked(true);
							} else {
								r.setChecked(false);
							} 
						}
					});
					// Restores the stored state so selections survive scrolling.
					holder.check.setChecked(rows.get(position).isChecked());
				}
			}

			return row;
		}

	}
	
	/**
	 * Shows the progress bar, replaces the adapter field in the background and attaches that
	 * adapter on the UI thread when done.
	 */
	class PopulateThumbListTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {			
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {			
			HttpRequest r;
			Map<String, String> localParams = new HashMap<String, String>();
			String kind = params[0];
			String fieldString = params[1];
			String searchString = params[2];
			
			// Empty values are left out; other values are URL-encoded as UTF-8, and the raw text
			// is used if encoding throws.
			if (!Util.isEmptyString(fieldString)) {
				try {
					localParams.put("field", URLEncoder.encode(fieldString, "UTF-8"));
				} catch (Exception e) {
					localParams.put("field", fieldString);
				}
			}
			if (!Util.isEmptyString(searchString)) {
				try {
					localParams.put("query", URLEncoder.encode(searchString, "UTF-8"));
				} catch (Exception e) {
					localParams.put("query", searchString);
				}
			}
			// When the array is not empty it needs at least two elements, because index 1 is read.
			if (fieldParam != null && fieldParam.length > 0) {
				try {
					localParams.put(fieldParam[0], URLEncoder.encode(fieldParam[1], "UTF-8"));
				} catch (Exception e) {
					localParams.put(fieldParam[0], fieldParam[1]);
				}
			}
			try {
				// If an HttpRequestException is thrown, the task ends without a new adapter, so
				// the list keeps its previous contents.
				r = TmsHttpRequest.get(getApplicationContext(), "/thumbs/" + kind, localParams);
				if (!r.isBodyEmpty()) {
					ThumbParser parser = new ThumbParser();
					thumbs = parser.parseDataSet(r.body());
					// An empty data set only posts to the empty-list handler and leaves the
					// adapter field unchanged.
					if (thumbs.size() == 0) {
						emptyListHandler.sendEmptyMessage(0);
					}
					else {
						// Only the first parsed Thumb is used: its rows fill the list, and its
						// result field and minimum search length are kept on the activity.
						adapter = new ThumbRowAdapter(ThumbListActivity.this, thumbs.get(0), isMultiSelect);
						resultField = thumbs.get(0).getResultField();
						minSearchChars = thumbs.get(0).getMinSearchChars();
					}
				}
			} catch (HttpRequest.HttpRequestException e) {
				return null;
			}
			
			return null;			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pb.setVisibility(View.GONE);
			// Runs on the UI thread after doInBackground, so the list picks up whatever adapter
			// that run left in the field.
			listViewThumbRows.setAdapter(adapter);
		}
	}	
}
