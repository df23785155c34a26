/*
 * Shows a searchable list of trailers fetched from the server and opens a chosen trailer's details
 * in TrailerActivity. Loading starts in one of two ways: a typed query through the keyboard search
 * action or the search menu item, or a "params" map passed in the launch intent, which hides the
 * search box and loads at once. Each load runs as an AsyncTask. Its background step replaces the
 * shared listTrailers and adapter, and its UI-thread step attaches that adapter and signals
 * emptyListHandler when nothing came back. Tapping a row starts a second request for that
 * trailer's full record, which is then passed on to TrailerActivity.
 */
package com.tms.android.equip;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowTrailer;
import com.tms.android.lib.parsers.TrailerParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrailerSearchActivity extends LmeActivity {
	Intent intent;
	ListView listViewTrailers;
	EditText txtSearch;
	ProgressBar pb;

	/**
	 * Shared by all loading tasks and replaced as a whole on each successful response; it starts
	 * empty, so the size checks in onPostExecute never see null.
	 */
	List<RowTrailer> listTrailers = new ArrayList<>();
	/**
	 * Stays null until a response has a body, so the first setAdapter call in initUI attaches
	 * nothing and the list shows no rows.
	 */
	TrailerAdapter adapter;
	/**
	 * Sent message 0 whenever a load leaves listTrailers empty.
	 */
	EmptyListHandler emptyListHandler = new EmptyListHandler();

	Handler uiHandler = new Handler();

	private void initUI() {
		setContentView(R.layout.activity_generic_search);
		intent = getIntent();

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		listViewTrailers = ((ListView) findViewById(R.id.searchListView));
		listViewTrailers.setClickable(true);
		// adapter is still null at this point; the tasks attach the real one later in
		// onPostExecute.
		listViewTrailers.setAdapter(adapter);

		txtSearch.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is handled; any other action returns false so
				// the default editor behaviour still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(txtSearch, listViewTrailers);
					handled = true;
				}
				return handled;
			}
		});

		Util.showSoftKeyboard(txtSearch, this);
		listViewTrailers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The RowTrailer is read from the list view when the row is tapped and handed to
				// the task along with the row position.
				ListViewTrailersTask task = new ListViewTrailersTask();
				task.selected = (RowTrailer) listViewTrailers
						.getItemAtPosition(position);
				task.execute(position);
			}
		});

		// A launch intent carrying "params" turns the screen into a fixed result list: the search
		// box is hidden and the list loads straight from those parameters.
		if (intent.hasExtra("params")) {
			txtSearch.setVisibility(View.GONE);
			populateList();
		}
	}

	private void populateList() {
		new PopulateListTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	/**
	 * Both arguments go unused; RunSearchTask reads txtSearch itself. The keyboard is hidden right
	 * after the task starts, without waiting for results.
	 */
	private void runSearch(EditText txtSearch, ListView listViewTrailers) {
		new RunSearchTask().execute();

		// Collapse the soft keyboard
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	// Runs a query on the server
	class RunSearchTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Show the progress bar
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... param) {
			String query;
			try {
				// If encoding throws, the raw text is sent instead, so a search is always
				// attempted.
				query = URLEncoder.encode(txtSearch.getText().toString(),
						"UTF-8");
			} catch (Exception e) {
				query = txtSearch.getText().toString();
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("q", query);

			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
						"/trailers", params);

				// With an empty body, listTrailers and adapter are replaced by an empty list, so
				// the previous results are cleared and the empty signal is sent.
				if (!request.isBodyEmpty()) {
					TrailerParser tParser = new TrailerParser(TrailerParser.TRAILER_LIST, "");
					listTrailers = tParser.parseDataSet(request.body());
					// Pass the set to the adapter
					adapter = new TrailerAdapter(TrailerSearchActivity.this,
							listTrailers);
				} else {
					listTrailers = new ArrayList<>();
					adapter = new TrailerAdapter(TrailerSearchActivity.this,
							listTrailers);
				}
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()),
						"Unable to load search results");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Hide the search progress
			pb.setVisibility(View.GONE);
			listViewTrailers.setAdapter(adapter);

			if (listTrailers.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}

	// Populates list from passed parameters
	class PopulateListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Show the progress bar
			pb.setVisibility(View.VISIBLE);
		}

		/**
		 * The cast is unchecked because getSerializableExtra returns Serializable; the caller must
		 * have put a HashMap<String, String> under "params".
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... param) {
			// Obtain the passed parameters
			HashMap<String, String> params = (HashMap<String, String>) intent
					.getSerializableExtra("params");

			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
						"/trailers/search", params, null);

				// Unlike RunSearchTask, this uses a single-argument parser; an empty body or an
				// error status leaves the list empty, which onPostExecute reports.
				if (!request.isBodyEmpty() && request.code() < 400) {
					TrailerParser tParser = new TrailerParser(TrailerParser.TRAILER_LIST);
					listTrailers = tParser.parseDataSet(request.body());

					// Pass the set to the adapter
					adapter = new TrailerAdapter(TrailerSearchActivity.this,
							listTrailers);
				}
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()),
						"Unable to load trailer list");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Hide the progress
			pb.setVisibility(View.GONE);
			listViewTrailers.setAdapter(adapter);

			if (listTrailers.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}

	// Loads the selected trailer's details and opens them
	class ListViewTrailersTask extends
			AsyncTask<Integer, Void, List<RowTrailer>> {
		RowTrailer selected;

		@Override
		protected void onPreExecute() {
			// Show the progress bar
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<RowTrailer> doInBackground(Integer... position) {
			// The trailer was taken from the list that was on screen when the row was tapped.
			RowTrailer trailer = selected;

			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("includeComments", "true");

				HttpRequest request = TmsHttpRequest.get(
						getApplicationContext(),
						"/trailers/" + trailer.getId(), params);

				// Only the first parsed entry is used, in onPostExecute; an empty body returns
				// null.
				if (!request.isBodyEmpty()) {
					TrailerParser tParser = new TrailerParser(TrailerParser.TRAILER_DETAIL, "");
					return tParser.parseDataSet(request.body());
				}
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()),
						"Unable to parse results");
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<RowTrailer> trailer) {
			pb.setVisibility(View.GONE);
			if (trailer != null && trailer.size() > 0) {

				Intent trailerActivity = new Intent();
				trailerActivity.setClass(getApplicationContext(),
						TrailerActivity.class);

				// Adds the data
				trailerActivity.putExtra("data", trailer.get(0));
				// The trailer itself goes under "data"; "mode" is 2 here, while the menu paths use
				// 0 and 3.
				trailerActivity.putExtra("mode", 2);

				// When META is null the "addCommentEnabled" extra is left out, so TrailerActivity
				// gets no value for it.
				if (ContextWrapper.META != null) {
					trailerActivity
							.putExtra(
									"addCommentEnabled",
									ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTrailer",
											"commentsGrid:buttonAdd"));
				}

				// Now switch to the activity
				startActivity(trailerActivity);
			} else {
				Toast.makeText(TrailerSearchActivity.this,
						"Unable to parse trailer results", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_and_add, menu);
		MenuItem addButton = menu.findItem(R.id.menu_add);
		// The add button is hidden only when META exists and refuses "toolbar:addAction"; with no
		// META it stays visible.
		if(ContextWrapper.META != null){
			if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTrailer",
					"toolbar:addAction")){
				addButton.setVisible(Boolean.FALSE);
			}
		}
		return true;
	}

	/**
	 * Always returns true, even for ids no case handles.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add: {
			Intent intent = new Intent(TrailerSearchActivity.this,
					TrailerActivity.class);
			intent.putExtra("mode", 0);
			startActivity(intent);
			break;
		}
		case R.id.menu_advanced_search: {
			Intent intent = new Intent(TrailerSearchActivity.this,
					TrailerActivity.class);
			intent.putExtra("searchMode", true).putExtra("mode", 3);
			startActivity(intent);
			break;
		}
		case R.id.menu_search:
			// Takes the same path as the keyboard search action, including hiding the keyboard.
			runSearch(txtSearch, listViewTrailers);
			break;
		default:
			break;
		}
		return true;
	}

	// Wraps a list of trailer objects into a list view
	static class TrailerAdapter extends BaseAdapter {
		Context context;
		List<RowTrailer> trailers;

		public TrailerAdapter(Context context, List<RowTrailer> trailers) {
			this.context = context;
			this.trailers = trailers;
		}

		@Override
		public int getCount() {
			return trailers.size();
		}

		@Override
		public Object getItem(int position) {
			return trailers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position, so ids shift whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowTrailer trailer = trailers.get(position);

			final ViewHolder viewHolder;
			// A recycled row already holds its ViewHolder in its tag, so the row is inflated and
			// its view looked up only when there is no view to reuse.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.generic_listrow,
						parent, false);

				// Cache text views for faster recycle
				viewHolder = new ViewHolder(convertView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Each row shows only the trailer's toString() text.
			viewHolder.tvText.setText(trailer.toString());

			return convertView;
		}

		public static class ViewHolder {
			public final TextView tvText;

			public ViewHolder(View view) {
				tvText = (TextView) view.findViewById(R.id.listText);
			}
		}
	}
}
