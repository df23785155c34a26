/*
 * Lets the user search for a city and hands the chosen one back to the calling activity. A search
 * starts from the keyboard's search action or from the menu. It goes to a SQLite file on external
 * storage when that file exists and the localCityDBEnabled preference is on, and to the /cities
 * web endpoint otherwise. Each path runs in an AsyncTask that shows the progress bar, fills the
 * shared listCities and adapter fields in the background, then binds the adapter to the list and
 * signals the empty-list handler when no city was found. A tap ends the activity with the city as
 * its result, and a long press opens a map for rows that have a longitude.
 */
package com.tms.android.lib.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tms.android.lib.models.GeocodedPosition;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.parsers.AddressStringParser;
import com.tms.android.lib.parsers.AddressStringParser.AddressComponent;
import com.tms.android.lib.parsers.CityParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("Registered")
public class CitySearchActivity extends AppCompatActivity {

	CityAdapter adapter;
	EditText txtSearch;
    ListView listViewCities;
	List<RowCity> listCities = new ArrayList<RowCity>();
	/**
	 * Intent extra key under which the tapped RowCity is returned with RESULT_OK.
	 */
	public static final String CITY = "CITY";
	SharedPreferences settings;
	ProgressBar pb;
	EmptyListHandler emptyListHandler;
	/**
	 * Both fields are set again on every runSearch call; the local task captures db when it is
	 * constructed and closes it when its query ends, so each local search opens a new handle.
	 */
	File file;
	SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_search);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		emptyListHandler = new EmptyListHandler();

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		txtSearch = (EditText) findViewById(R.id.txtSearch);
	    listViewCities = (ListView) findViewById(R.id.searchListView);
	    
	    listViewCities.setClickable(true);
	    listViewCities.setAdapter(adapter);
	    listViewCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The row object comes from whichever adapter the last finished search task bound
	            // to the list.
	            RowCity city = (RowCity) listViewCities.getItemAtPosition(position);
	            Intent resultIntent = new Intent();
				resultIntent.putExtra(CITY, city);
				setResult(RESULT_OK, resultIntent);
				finish();
	        }
	    });
	    listViewCities.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    		RowCity city = (RowCity) listViewCities.getItemAtPosition(position);
	    		if(city.getLongitude() != null) {
	    			try { GeocodedPosition.launchMap(CitySearchActivity.this, city); } 
	    			catch(Exception e) {
	    				Toast msg = Toast.makeText(getApplicationContext(), "Google maps are not available on this device.", Toast.LENGTH_SHORT);
				        msg.show();
	    			}
	    		}
	    		// Returning false leaves the long press unconsumed, whether or not a map was
	    		// opened.
	    		return false;
	    	}
	    });
	    txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the IME search action starts a search; any other action returns false so
		        // the default editor handling still runs.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	runSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});

	    Util.showSoftKeyboard(txtSearch, this);
	}

	private void runSearch() {
		//Determine if the local DB is available AND enabled
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tms.android/files/city.sqlite");
		// The preference defaults to false, so an unset preference sends searches to the web
		// service even when the file is present.
		if(file.exists() && settings.getBoolean("localCityDBEnabled", false)) {
			try {
				// Any failure while opening becomes a null handle, so the check below falls back
				// to the web service with a toast.
				db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				db = null;
			}
			if(db != null && db.isOpen()) {
				runSearchOnLocalDB();
			} else {
				Toast msg = Toast.makeText(getApplicationContext(), "Unable to open local city database.  Using web service instead.", Toast.LENGTH_SHORT);
		        msg.show();
				runSearchOnService();
			}
		} else {
			//Run search on web service if local DB not found/enabled
			runSearchOnService();
		}
		// The keyboard is hidden right after the task starts, before its results arrive; an
		// exception here is swallowed because the search is already under way.
		try {
			InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch(Exception e) {}
	}

	private void runSearchOnLocalDB() {
		new RunSearchOnLocalDBTask().execute();
	}

	private void runSearchOnService() {
		new RunSearchTask().execute();
	}

	/**
	 * Builds the web query parameters from free text. Each component the address parser returns
	 * becomes a key made of its lowercased enum name, such as CITY giving city. If the parser
	 * returns null, a two-character input such as TX is sent as state and anything longer as city.
	 * Null or empty text yields an empty map.
	 */
	private Map<String,String> parseCSZ(String searchString) {
		Map<String,String> params = new HashMap<String, String>();
		if(searchString != null && searchString.length() > 0) {
			Map<AddressComponent,String> parsedAddr = AddressStringParser.parseAddress(searchString);
			if(parsedAddr != null) {
				Iterator<AddressComponent> itr = parsedAddr.keySet().iterator();
				while(itr.hasNext()) {
					AddressComponent ac = itr.next();
					params.put(ac.name().toLowerCase(), parsedAddr.get(ac));
				}
			} else {
				if(searchString.length() == 2) {
					params.put("state", searchString);
				} else {
					params.put("city", searchString);
				}
			}
		}
		return params;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.search_only, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_search) {
			runSearch();
		}
		return true;
	}

	/**
	 * Shows each RowCity through its toString in the generic row layout, reading from the list it
	 * was given, which it holds by reference.
	 */
	static class CityAdapter extends BaseAdapter {

		Context context;
		List<RowCity> cities;

		public CityAdapter(Context context, List<RowCity> cities) {
			this.context = context;
			this.cities = cities;
		}

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowCity city = cities.get(position);
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so the TextView lookup is
			// done once per inflated row.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvText.setText(city.toString());
			return convertView;
		}

		public static class ViewHolder {
			public final TextView tvText;

			public ViewHolder(View view) {
				tvText = (TextView) view.findViewById(R.id.listText);
			}
		}

	}

	class RunSearchTask extends AsyncTask<Void, Void, Void> {
    	@Override
        protected void onPreExecute() {
    		pb.setVisibility(View.VISIBLE);
    	}
    	@Override
        protected Void doInBackground(Void... params) {
            try {
				// The search text is read on the background thread at the moment the request is
				// made.
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/cities", parseCSZ(txtSearch.getText().toString()));
				// With an empty body, listCities and adapter keep whatever the previous search
				// left in them.
				if(!request.isBodyEmpty()) {
					CityParser parser = new CityParser(CityParser.CITY_LIST);
					listCities = parser.parseDataSet(request.body());
					adapter = new CityAdapter(CitySearchActivity.this, listCities);
				}
			} catch (Exception e) {
				// A request or parse failure is only logged; the list and adapter keep their
				// earlier values.
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results.");
			}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
    		pb.setVisibility(View.GONE);
        	listViewCities.setAdapter(adapter);
        	// The handler gets message code 0 whenever listCities holds no rows after the task.
        	if(listCities.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
        }
    }

	class RunSearchOnLocalDBTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured on the UI thread when the task is created, so this task keeps the handle
		 * runSearch just opened even if a later search replaces the field.
		 */
		final SQLiteDatabase db = CitySearchActivity.this.db;
    	@Override
        protected void onPreExecute() {
    		pb.setVisibility(View.VISIBLE);
    	}
    	@Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            try {
            	StringBuilder where = new StringBuilder();
            	// Search terms are bound as query arguments
            	List<String> whereArgs = new ArrayList<String>();
            	Map<AddressComponent,String> parsedAddr = AddressStringParser.parseAddress(txtSearch.getText().toString());
            	if(parsedAddr != null) {
            		// Each parsed component adds one clause with its own bound argument. For
            		// example, CITY Boston with STATE ma gives "upper(name) like ? and state like
            		// ?" with %BOSTON% and %MA%.
            		if(parsedAddr.containsKey(AddressComponent.CITY)) {
            			where.append("upper(name) like ?");
            			whereArgs.add("%" + parsedAddr.get(AddressComponent.CITY).toUpperCase() + "%");
            		}
            		if(parsedAddr.containsKey(AddressComponent.STATE)) {
            			// " and " is added only when a clause already precedes this one; the ZIP
            			// check below does the same.
            			if(parsedAddr.containsKey(AddressComponent.CITY)) where.append(" and ");
            			where.append("state like ?");
            			whereArgs.add("%" + parsedAddr.get(AddressComponent.STATE).toUpperCase() + "%");
            		}
            		if(parsedAddr.containsKey(AddressComponent.ZIP)) {
            			if(parsedAddr.containsKey(AddressComponent.CITY) || parsedAddr.containsKey(AddressComponent.STATE)) { where.append(" and "); }
            			where.append("zip like ?");
            			// Unlike the city and state values, the zip value is not uppercased.
            			whereArgs.add("%" + parsedAddr.get(AddressComponent.ZIP) + "%");
            		}
            	}
            	// A new list is made before the query, so a failure part way through still leaves
            	// a list, possibly partial, for the catch block to wrap.
            	listCities = new ArrayList<RowCity>();
            	// When nothing was parsed, the selection is empty and the argument array has no
            	// entries, which selects every row; rows are ordered by state, then name, then
            	// zip.
            	cursor = db.query("city", null, where.toString(), whereArgs.toArray(new String[whereArgs.size()]), null, null, "state, name, zip");
            	cursor.moveToFirst();
            	while(cursor.isAfterLast() == false) {
            		RowCity c = new RowCity();
            		// Columns are read by index, so indexes 0 to 7 must follow the city table's
            		// column order: id, name, state, zip, timezone, latitude, longitude, county.
            		c.put("id", cursor.getString(0));
            		c.put("name", cursor.getString(1));
            		c.put("state_id", cursor.getString(2));
            		c.put("zip_code", cursor.getString(3));
            		c.put("timezone_id", cursor.getString(4));
            		c.setLatitude(cursor.getString(5));
            		c.setLongitude(cursor.getString(6));
            		c.put("county", cursor.getString(7));
            		listCities.add(c);
            		
            		cursor.moveToNext();
            	}
				adapter = new CityAdapter(CitySearchActivity.this, listCities);
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results.");
				// On failure the adapter wraps whatever rows were read before the error, so
				// onPostExecute still binds a list.
				adapter = new CityAdapter(CitySearchActivity.this, listCities);
			} finally {
				// Closing in finally releases the cursor and database on both success and failure.
				if(cursor != null) cursor.close();
            	db.close();
			}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
    		pb.setVisibility(View.GONE);
        	listViewCities.setAdapter(adapter);
        	if(listCities.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
        }
    }

}
