/*
 * Lists MC messages fetched from the server and opens a message in McMessageActivity when its row
 * is tapped. getMessages runs the GET on a background thread, parses the body, builds a new
 * adapter and posts it to the list through uiHandler, signalling emptyListHandler when no messages
 * came back. The refresh menu item reruns the same fetch, and the new-message item opens
 * McMessageSendActivity. The progress bar is shown before each background job and hidden by a
 * DismissProgressRunnable posted at its end.
 */
package com.tms.android.mc;

import android.content.Context;
import android.content.Intent;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.parsers.McMessageParser;

import java.util.ArrayList;
import java.util.List;

public class McMessageListActivity extends LmeActivity {

	ListView listViewMessages;
	/**
	 * Replaced wholesale on each successful fetch; each adapter keeps the list instance it was
	 * built with.
	 */
	List<RowMcMessage> listMessages = new ArrayList<>();
	McMessageAdapter adapter;
	ProgressBar pb;
	/**
	 * Created as the activity is constructed, so posted runnables run on the main thread, where
	 * views may be changed.
	 */
	Handler uiHandler = new Handler();
	EmptyListHandler emptyListHandler = new EmptyListHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		listViewMessages = (ListView) findViewById(R.id.listView);
		listViewMessages.setClickable(true);

		// Handle clicks on message to show details.
		listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The adapter returns RowMcMessage rows; the row is passed whole as the
				// "mcMessage" extra that McMessageActivity and its fragments read.
				final RowMcMessage message = (RowMcMessage) listViewMessages.getItemAtPosition(position);

				pb.setVisibility(View.VISIBLE);
				// The thread only posts back to the main thread, so the detail screen opens after
				// any work already queued on uiHandler.
				Thread t = new Thread() {
					public void run() {
						Looper.prepare(); // For Preparing Message Pool for the child
											// Thread
						try {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Intent messageViewActivity = new Intent();
									messageViewActivity.setClass(getApplicationContext(), McMessageActivity.class);
									messageViewActivity.putExtra("mcMessage", message);
									pb.setVisibility(View.GONE);
									startActivity(messageViewActivity);
								}
							});

						} catch (Exception e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to show message details");
						}
						uiHandler.post(new DismissProgressRunnable());
					}
				};
				t.start();
			}
		});

		// Loads the list once on creation; later loads come from the refresh menu item.
		getMessages(listViewMessages);

	}

	/*
	 * Query the server for MC messages.
	 */
	private void getMessages(final ListView listViewMessages) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare(); // For Preparing Message Pool for the child
									// Thread
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/mcmessages", null);
					// An empty body or an error status leaves the previous list and adapter in place; the
					// progress bar is still hidden below.
					if (request.ok() && !request.isBodyEmpty()) {
						McMessageParser messageParser = new McMessageParser(McMessageParser.MCMESSAGE_LIST);
						final List<RowMcMessage> messages = messageParser.parseDataSet(request.body());
						final McMessageAdapter newAdapter = new McMessageAdapter(McMessageListActivity.this, messages);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								listMessages = messages;
								adapter = newAdapter;
								listViewMessages.setAdapter(newAdapter);
								// Zero parsed messages still installs the empty adapter and then sends
								// message 0 to emptyListHandler.
								if (messages.size() == 0) {
									emptyListHandler.sendEmptyMessage(0);
								}
							}
						});
					}
				} catch (HttpRequest.HttpRequestException e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to load messages");
				}
				uiHandler.post(new DismissProgressRunnable());
			}
		};
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mc_message_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			getMessages(listViewMessages);
			break;
		case R.id.new_message:
			Intent newMessageActivity = new Intent();
			newMessageActivity.setClass(getApplicationContext(), McMessageSendActivity.class);
			startActivity(newMessageActivity);
			break;
		default:
			break;
		}
		// True is returned for every item, including unhandled ones.
		return true;
	}

	/**
	 * Reads rows straight from the list it was given, without copying; getCount, getItem and
	 * getView all index that same list.
	 */
	static class McMessageAdapter extends BaseAdapter {

		Context context;
		List<RowMcMessage> messages;

		public McMessageAdapter(Context context, List<RowMcMessage> messages) {
			this.context = context;
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int location) {
			return messages.get(location);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			RowMcMessage message = messages.get(position);
			// Inflates a row and its ViewHolder only when the list has no view to recycle;
			// recycled views reuse the holder stored in their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mc_message_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvUnitId.setText(message.getString("mc_unit_no"));
			holder.tvMessageDate.setText(message.getDateTimeAsString("message_send_date"));
			// Text is set only when the caption is non-null and non-empty; otherwise the view
			// is cleared.
			if (message.getMainCaption() != null && !message.getMainCaption().equals("")) {
				holder.tvMessageText.setText(message.getMainCaption());
			} else {
				holder.tvMessageText.setText("");
			}

			return convertView;
		}

		public static class ViewHolder {
			final TextView tvUnitId;
			final TextView tvMessageDate;
			final TextView tvMessageText;

			public ViewHolder(View convertView) {
				tvUnitId = (TextView) convertView.findViewById(R.id.unitId);
				tvMessageDate = (TextView) convertView.findViewById(R.id.messageDate);
				tvMessageText = (TextView) convertView.findViewById(R.id.messageText);
			}
		}
	}

	/**
	 * Not static, because it hides this activity's own pb field.
	 */
	class DismissProgressRunnable implements Runnable {
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
