/*
 * Lets the user find users, either from a typed query or from a parameter map passed in the launch
 * intent, lists the results, and opens a tapped user. Loading runs in AsyncTasks that fetch from
 * the HTTP service in doInBackground, parse the body with UserParser, and replace the shared
 * listUsers and adapter fields. Their onPostExecute then attaches the adapter and signals
 * emptyListHandler when no rows came back. Tapping a row fetches that user by id before starting
 * UserActivity in mode 2. The menu starts UserActivity in mode 0 for add and mode 3 for advanced
 * search.
 */
package com.tms.android.general;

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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.UserParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserSearchActivity extends LmeActivity {

	ListView listViewUsers;
	Intent i;
	ProgressBar pb;
	EditText txtSearch;

	/**
	 * Starts empty so the size checks in onPostExecute work even before any response has been
	 * parsed; tasks replace this list instead of adding to it.
	 */
	List<RowUsers> listUsers = new ArrayList<RowUsers>();
	/**
	 * Stays null until a task builds it from a non-empty response body.
	 */
	UserAdapter adapter;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_search);

		i = getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		listViewUsers = (ListView) findViewById(R.id.searchListView);
		// The adapter is still null here, so the list shows no rows until a task sets one.
		listViewUsers.setAdapter(adapter);
		listViewUsers.setClickable(true);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; other actions return false
				// and get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(txtSearch, listViewUsers);
					handled = true;
				}
				return handled;
			}
		});

		Util.showSoftKeyboard(txtSearch, this);

		listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
									int position, long id) {
				// Reads the row item at tap time and hands it to the task with the position.
				ListViewUsersTask task = new ListViewUsersTask();
				task.selectedUser = (RowUsers) parent.getItemAtPosition(position);
				task.execute(position);
			}
		});

		// With a "params" extra the query box is hidden and results load at once from the search
		// endpoint; without it the screen waits for a typed query.
		if (i.hasExtra("params")) {
			txtSearch.setVisibility(View.GONE);
			populateList();
		}
	}

	private void populateList() {
		new PopulateListTask().execute();
	}

	/**
	 * Both arguments are ignored except for hiding the keyboard; RunSearchTask reads the txtSearch
	 * field directly.
	 */
	private void runSearch(EditText txtSearch, ListView listViewUsers) {
		new RunSearchTask().execute();

		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_and_add,  menu);

	     MenuItem addButton = menu.findItem(R.id.menu_add);
	     // The add item is hidden only when META is loaded and denies the permission; while META
	     // is null the item stays visible.
	     if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.general.EntryLMEUser", "toolbar:addAction")) {
	    	 addButton.setVisible(false);
	     }			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			Intent i = new Intent(this, UserActivity.class);
			i.putExtra("mode", 0);
			startActivity(i);
			break;
		case R.id.menu_search:
			runSearch(txtSearch, listViewUsers);
			break;
		case R.id.menu_advanced_search:
			Intent a = new Intent(this, UserActivity.class);
			a.putExtra("mode", 3);
			startActivity(a);
			break;			
		}
		return true;
	}

	static class UserAdapter extends BaseAdapter {
		Context context;
		List<RowUsers> users;
		public UserAdapter(Context context, List<RowUsers> users) {
			this.context = context;
			this.users = users;
		}
		@Override
		public int getCount() {
			return users.size();
		}
		@Override
		public Object getItem(int position) {
			return users.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever a task replaces the list.
			return position;
		}
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			RowUsers user = users.get(position);
			ViewHolder holder;
	        // Inflates a row and its holder only when no recycled row is given; a recycled row
	        // reuses the holder in its tag.
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.generic_listrow, parent, false);
	            holder = new ViewHolder(row);
	            row.setTag(holder);
	        }
	        else {
	        	holder = (ViewHolder) row.getTag();
	        }
			holder.tvText.setText(user.toString());
	        return row;
		}
	    public static class ViewHolder {
	        TextView tvText;

	        public ViewHolder (View row) {
	        	tvText = (TextView)row.findViewById(R.id.listText);
	        }
	    }
	}

	class RunSearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... param) {
			String query;
			try {
				// If encoding fails, the raw text is sent instead.
				query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");
			} catch (Exception e) {
				 query = txtSearch.getText().toString();
			}
			
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("q", query);

			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/users", params);
				// With an empty body, the list is cleared, so onPostExecute shows no rows and sends
				// the empty message.
				if (!request.isBodyEmpty()) {
					UserParser uParser = new UserParser(UserParser.USER_LIST);
					listUsers = uParser.parseDataSet(request.body());
					adapter = new UserAdapter(UserSearchActivity.this, listUsers);
				} else {
					listUsers = new ArrayList<RowUsers>();
					adapter = new UserAdapter(UserSearchActivity.this, listUsers);
				}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to load users");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pb.setVisibility(View.GONE);
			listViewUsers.setAdapter(adapter);

			// An empty parsed list still gets its adapter set, so the list shows no rows and the
			// empty message is sent.
			if (listUsers.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
				return;
			}
		}
	}

	class PopulateListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... param) {
			// The intent's parameter map is sent unchanged as the query of the search endpoint.
			HashMap<String,String> params = (HashMap<String,String>)i.getSerializableExtra("params");
			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/users/search", params, null);
				if (!request.isBodyEmpty()) {
					UserParser uParser = new UserParser(UserParser.USER_LIST);
					listUsers = uParser.parseDataSet(request.body());
					adapter = new UserAdapter(UserSearchActivity.this, listUsers);
				}
				else if (request.code() == 204) {
					listUsers = new ArrayList<RowUsers>();
				}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to load users");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pb.setVisibility(View.GONE);
			listViewUsers.setAdapter(adapter);

			if (listUsers.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
				return;
			}
		}
	}	

	private class DismissProgressBar implements Runnable {
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	class ListViewUsersTask extends AsyncTask<Integer, Void, List<RowUsers>> {
		RowUsers selectedUser;
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		@Override
		protected List<RowUsers> doInBackground(Integer... position) {
			List<RowUsers> list = null;
			// Uses the row read at tap time, then URL-encodes its id to build the path.
			RowUsers user = selectedUser;
			try {
				String userId = URLEncoder.encode(user.getId(), "UTF-8");
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/users/" + userId, null);
				if (!request.isBodyEmpty()) {
					// Built with 1, where the list searches use 0.
					UserParser uParser = new UserParser(UserParser.USER_DETAIL);
					list = uParser.parseDataSet(request.body());
				}
			} catch (Exception parseException) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<RowUsers> users) {
			pb.setVisibility(View.GONE);
			// Only the first parsed record is passed on, as the "data" extra.
			if (users != null && users.size() > 0) {
				Intent userActivity = new Intent();
				userActivity.setClass(getApplicationContext(), UserActivity.class);
				userActivity.putExtra("data", users.get(0));
				userActivity.putExtra("mode", 2);

				// Passes whether the META permission for the comments grid's add button is
				// granted, or true while META is not loaded.
				userActivity.putExtra("addCommentEnabled", ContextWrapper.META == null || ContextWrapper.META.isAllowed("com.tms.client.loadmaster.general.EntryLMEUser", "commentsGrid:buttonAdd"));
				startActivity(userActivity);
			} else {
				Toast.makeText(UserSearchActivity.this, "Unable to parse user results", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
