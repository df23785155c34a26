/*
 * Lists alerts fetched from the server and opens RapidAlertActivity for the tapped one.
 * populateAlerts requests alerts on a worker thread, replaces listAlerts and adapter with the
 * parsed result, and posts setAdapter to the main thread. The menu can reload the list or mark
 * every alert read or confirmed. onItemClick reads through adapter, so taps resolve only after a
 * load has set it.
 */
package com.tms.android.rapidalert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.AlertMessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RapidAlertListActivity extends LmeActivity implements AdapterView.OnItemClickListener {
	ProgressBar pb;
	ListView list;
	/**
	 * Replaced wholesale by each load; the adapter wraps the same list instance.
	 */
	List<TableRow> listAlerts = new ArrayList<TableRow>();
	RapidAlertAdapter adapter;
	/**
	 * Bound to the main looper because the activity is constructed there; all view changes from
	 * worker threads go through it.
	 */
	Handler uiHandler = new Handler();
	EmptyListHandler emptyListHandler = new EmptyListHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		list = (ListView) findViewById(R.id.listView);
		list.setClickable(true);

		// populateAlerts returns before the request finishes, so adapter is still unset at the
		// next line on first load; the list gets its adapter when the background load posts it.
		populateAlerts(list);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	private void populateAlerts(final ListView listView) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					// Filters sent to the service: isConfirmed "N" requests unconfirmed alerts,
					// and the isRead value is passed as given.
					params.put("isRead", "B");
					params.put("isConfirmed", "N");
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/alerts/messages", params);
					if (request.isBodyEmpty() == false) {
						AlertMessageParser parser = new AlertMessageParser(AlertMessageParser.ALERT_MESSAGE_LIST);
						// The parser's list replaces the field and a new adapter wraps it, so a
						// refresh discards the previous rows.
						final List<TableRow> parsedAlerts = parser.parseDataSet(request.body());
						final RapidAlertAdapter newAdapter = new RapidAlertAdapter(RapidAlertListActivity.this, parsedAlerts);

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								listAlerts = parsedAlerts;
								adapter = newAdapter;
								listView.setAdapter(adapter);
								// An empty result sends what 0 to EmptyListHandler; an empty
								// response body skips this block and keeps the old list.
								if (listAlerts.size() == 0) {
									emptyListHandler.sendEmptyMessage(0);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to get alerts.");
				} finally {
					// finally hides the bar even after an exception or an empty body.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							pb.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * The alert was clicked on, so go to the alert view activity
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// position indexes the adapter's list directly, and getItemId returns that same position.
		TableRow message = (TableRow) adapter.getItem(position);
		Intent alertViewActivity = new Intent();
		alertViewActivity.setClass(getApplicationContext(), RapidAlertActivity.class);
		// The TableRow travels as the "message" extra that RapidAlertActivity reads in onCreate.
		alertViewActivity.putExtra("message", message);
		startActivity(alertViewActivity);
	}

	/**
	 * Create the menu for this screen
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rapid_alert_list, menu);
		return true;
	}

	/**
	 * Select an option from the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				populateAlerts(list);
				break;
			// Neither call reloads the list afterwards, so row colors stay as they were until a
			// refresh.
			case R.id.menu_all_read:
				markAllRead();
				break;
			case R.id.menu_all_confirmed:
				markAllConfirmed();
				break;
		}
		return true;
	}

	public void markAllConfirmed() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				// PUT with no parameters covering all messages; the reply body is shown as a
				// toast.
				try {
					HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/alerts/messages/confirm", null);
					final String message = request.body();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to mark alerts confirmed.");
				}
			}
		};
		t.start();
	}

	public void markAllRead() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				try {
					HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/alerts/messages/read", null);
					final String message = request.body();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to mark alerts read.");
				}
			}
		};
		t.start();
	}

	/**
	 * Adapter that fills the rows of the alert list
	 */
	static class RapidAlertAdapter extends BaseAdapter {
		/**
		 * The activity passed by populateAlerts, used to obtain the layout inflater.
		 */
		Context context;
		List<TableRow> messages;

		public RapidAlertAdapter(Context context, List<TableRow> messages) {
			this.context = context;
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parentView) {
			// Rows are recycled through convertView, and the ViewHolder tag avoids repeated
			// findViewById calls.
			TableRow message = messages.get(pos);
			ViewHolder holder;
			// inflate the layout
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alert_message_listrow, parentView, false);

				// well set up the ViewHolder
				holder = new ViewHolder(convertView);

				// store the holder with the view.
				convertView.setTag(holder);
			} else {
				// we've just avoided calling findViewById() on resource every time
				// just use the viewHolder
				holder = (ViewHolder) convertView.getTag();
			}

			// Resource lookup to get us our colors.
			Resources res = convertView.getResources();
			int backgroundColor = res.getColor(R.color.mcleod_yellow);
			int white = res.getColor(R.color.white);

			// Assign our values
			holder.tvAlertType.setText(message.getString("alert_id"));
			holder.tvAlertUser.setText(message.getString("user_id"));
			holder.tvAlertDate.setText(message.getDateTimeAsString("created_date"));
			holder.tvAlertText.setText(message.getString("msg"));

			// we'll highlight this row if it's unread
			if (message.getBoolean("is_read") == false) {
				convertView.setBackgroundColor(backgroundColor);
			} else {
				convertView.setBackgroundColor(white);
			}

			return convertView;
		}

		/**
		 * Caches the views of an alert row
		 */
		public static class ViewHolder {
			final TextView tvAlertType;
			final TextView tvAlertUser;
			final TextView tvAlertDate;
			final TextView tvAlertText;

			/**
			 * The view must come from alert_message_listrow so these ids resolve.
			 */
			public ViewHolder(View v) {
				tvAlertType = (TextView) v.findViewById(R.id.alertMessageId);
				tvAlertUser = (TextView) v.findViewById(R.id.alertMessageUser);
				tvAlertDate = (TextView) v.findViewById(R.id.alertDate);
				tvAlertText = (TextView) v.findViewById(R.id.alertMessageText);
			}
		}
	}
}
