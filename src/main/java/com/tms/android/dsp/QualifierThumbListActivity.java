/*
 * A search-and-pick screen that loads rows for the intent's "kind" from "/thumbs/{kind}" and
 * returns a row's result field to the caller as the "result" extra. In single-select mode, tapping
 * a row returns its value at once. In multi-select mode, rows carry checkboxes, and the send menu
 * item returns the checked values joined by ", ". populateThumbList runs the request on a worker
 * thread, builds a ThumbRowAdapter from the first parsed Thumb and posts it to the list through
 * uiHandler; a keyboard search action or the search menu item reruns it with the typed text. The
 * check state lives on the Thumb.Row objects, which returnResultList reads back through the
 * adapter.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ThumbParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QualifierThumbListActivity extends LmeActivity {

	/**
	 * Static, so it is shared by every instance of this activity, and each onCreate overwrites it.
	 */
	static String kind;
	EditText txtSearch;
	EmptyListHandler emptyListHandler;
	List<Thumb> thumbs;
	ListView listViewThumbRows;
	ThumbRowAdapter adapter;
	String title;
	String resultField;
	Intent intent;
	String stopId;
	Handler uiHandler = new Handler();
	ProgressBar pb;
	/**
	 * Stays false when the intent has no "isMultiSelect" extra.
	 */
	boolean isMultiSelect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		kind = intent.getStringExtra("kind");

		if (intent.hasExtra("isMultiSelect")) {
			isMultiSelect = intent.getBooleanExtra("isMultiSelect", false);
		}

		title = intent.getStringExtra("title");

		if (!Util.isEmptyString(title)) {
			setTitle(title);
		}
		
		stopId = intent.getStringExtra("stopId");

		setContentView(R.layout.activity_generic_search);

		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		emptyListHandler = new EmptyListHandler();
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		listViewThumbRows = (ListView) findViewById(R.id.searchListView);
		// adapter is still null here, so the list stays empty until the first load posts one.
		listViewThumbRows.setAdapter(adapter);
		listViewThumbRows.setClickable(true);

		if (isMultiSelect) {
			// Rebuilds the options menu so that onCreateOptionsMenu inflates the menu with the
			// send item.
			ActivityCompat.invalidateOptionsMenu(this);
		}

		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; any other action returns false and gets the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					populateThumbList(kind, null, txtSearch.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		// In multi-select mode no row click listener is set, and selection happens only through
		// the checkboxes.
		if (!isMultiSelect) {
			listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int pos, long id) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result",
							((Thumb.Row) listViewThumbRows.getItemAtPosition(pos))
									.getResultField());
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		}

		// The first load sends no query, only stopId.
		populateThumbList(kind, null, null);
	}

	/**
	 * Every call in this class passes null for fieldString, so in practice only "query" and
	 * "stopId" are sent.
	 */
	private void populateThumbList(final String kind, final String fieldString,
			final String searchString) {
		pb.setVisibility(View.VISIBLE);

		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				HttpRequest response = null;
				Map<String, String> params = new HashMap<String, String>();

				if (!Util.isEmptyString(fieldString)) {
					try {
						// Values are URL-encoded with UTF-8, so "a b" becomes "a+b"; if encoding
						// throws, the raw text is sent instead.
						params.put("field",
								URLEncoder.encode(fieldString, "UTF-8"));

					} catch (Exception e) {
						params.put("field", fieldString);
					}
				}

				if (!Util.isEmptyString(searchString)) {
					try {
						params.put("query",
								URLEncoder.encode(searchString, "UTF-8"));

					} catch (Exception e) {
						params.put("query", searchString);
					}
				}
				
				// Added unconditionally, even when it is null because the intent carried no
				// "stopId".
				params.put("stopId", stopId);

				try {
					response = TmsHttpRequest.get(getApplicationContext(),
							"/thumbs/" + kind, params);

					if (!response.isBodyEmpty()) {
						ThumbParser parser = new ThumbParser();
						thumbs = parser.parseDataSet(response.body());

						if (thumbs.size() == 0) {
							// An empty result leaves any earlier adapter attached, so the previous
							// rows stay visible.
							emptyListHandler.sendEmptyMessage(0);
						} else {
							// The field is replaced on the worker thread before the list shows it,
							// and returnResultList reads this field.
							adapter = new ThumbRowAdapter(
									QualifierThumbListActivity.this, thumbs.get(0),
									isMultiSelect);
							resultField = thumbs.get(0).getResultField();

							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									listViewThumbRows.setAdapter(adapter);
								}
							});
						}
					}
				} catch (HttpRequest.HttpRequestException e) {
					// The request failed; the list keeps its previous contents.
				}

				// Runs after a success, an empty result and a caught request failure alike.
				uiHandler.post(new DismissProgressBarRunnable());
			}
		};

		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Single-select gets only the search item, while multi-select also gets the send item.
		if (!isMultiSelect) {
			inflater.inflate(R.menu.search_only, menu);
		} else {
			inflater.inflate(R.menu.search_send, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, including ones that match neither id.
		if (item.getItemId() == R.id.menu_search) {
			populateThumbList(kind, null, txtSearch.getText().toString());
		} else if (item.getItemId() == R.id.menu_send) {
			returnResultList();
		}

		return true;
	}

	private void returnResultList() {
		StringBuilder builder = new StringBuilder();
		Thumb.Row row;

		// Nothing is selected if send is pressed before any results have loaded, because adapter
		// is still null then.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			row = (Thumb.Row) adapter.getItem(i);

			if (row.isChecked()) {
				// For example, checked rows "A" and "C" build "A, C, ", which the trim below turns
				// into "A, C".
				builder.append(row.getResultField()).append(", ");
			}
		}

		Intent returnIntent = new Intent();
		// Strip the trailing separator when anything was selected
		returnIntent.putExtra("result", builder.length() >= 2
				? builder.toString().substring(0, builder.length() - 2) : "");
		// RESULT_OK is returned even when nothing was checked, with an empty "result".
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Shows the rows of a single Thumb. Because it holds those same Row objects, check marks set
	 * here are what returnResultList sees.
	 */
	static class ThumbRowAdapter extends BaseAdapter {

		Context context;
		List<Thumb.Row> rows;
		Thumb thumb;
		boolean isMultiSelect;

		public ThumbRowAdapter(Context context, Thumb thumb,
				boolean isMultiSelect) {
			this(context, thumb);
			this.isMultiSelect = isMultiSelect;
		}

		/**
		 * Used directly, this constructor leaves isMultiSelect false.
		 */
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Thumb.Row row = rows.get(position);

			ViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The layout is chosen once per inflation, so a recycled view always matches this
				// adapter's mode.
				if (isMultiSelect) {
					convertView = inflater.inflate(
							R.layout.generic_multiselect_listrow, parent,
							false);

				} else {
					convertView = inflater.inflate(R.layout.generic_listrow,
							parent, false);
				}

				holder = new ViewHolder(convertView, isMultiSelect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The label suffix comes from the first non-empty field in the order descr,
			// description, name, opportunity_name. For example, an empty descr with name "Dock 4"
			// gives row.toString() + " : Dock 4", while opportunity_name "Opp" with customer_id
			// "C1" gives "... : C1 : Opp".
			if (row.getRowData().containsKey("descr")
					&& !Util.isEmptyString(row.getRowData().get("descr"))) {
				holder.tvText.setText(row.toString() + " : "
						+ row.getRowData().get("descr"));
			} else if (row.getRowData().containsKey("description")
					&& !Util.isEmptyString(row.getRowData().get("description"))) {
				holder.tvText.setText(row.toString() + " : "
						+ row.getRowData().get("description"));
			} else if (row.getRowData().containsKey("name")
					&& !Util.isEmptyString(row.getRowData().get("name"))) {
				holder.tvText.setText(row.toString() + " : "
						+ row.getRowData().get("name"));
			} else if (row.getRowData().containsKey("opportunity_name")
					&& !Util.isEmptyString(row.getRowData().get(
							"opportunity_name"))) {
				StringBuilder builder = new StringBuilder(row.toString())
						.append(" : ");

				if (row.getRowData().containsKey("customer_id")
						&& !Util.isEmptyString(row.getRowData().get(
								"customer_id"))) {
					builder.append(row.getRowData().get("customer_id"))
							.append(" : ");
				}

				builder.append(row.getRowData().get("opportunity_name"));

				holder.tvText.setText(builder.toString());
			} else {
				holder.tvText.setText(row.toString());
			}

			if (isMultiSelect) {
				// The listener is replaced before setChecked, so restoring a recycled checkbox's
				// state writes to this row and not to the one the view showed before.
				holder.check
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									row.setChecked(true);
								} else {
									row.setChecked(false);
								}
							}
						});
				holder.check.setChecked(rows.get(position).isChecked());
			}

			return convertView;
		}

		public static class ViewHolder {
			TextView tvText;
			CheckBox check;

			/**
			 * check stays null in single-select mode, where the row layout is used without a
			 * checkbox.
			 */
			public ViewHolder(View view, boolean isMultiSelect) {
				tvText = (TextView) view.findViewById(R.id.listText);

				if (isMultiSelect) {
					check = (CheckBox) view.findViewById(R.id.listCheck);

				}
			}
		}
	}

	/**
	 * Hides the progress bar; it is posted to uiHandler from the loading thread.
	 */
	class DismissProgressBarRunnable implements Runnable {
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
