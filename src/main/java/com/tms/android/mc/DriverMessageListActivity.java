/*
 * Shows the current user's unit messages in a list. A background task fetches them from the
 * unitMessages endpoint, parses the XML into RowMcMessage rows and builds an adapter, which is
 * then attached on the UI thread. The task runs once in onCreate and again on each refresh.
 * Tapping a row opens DriverMessageActivity in view mode, and the new menu item opens it in edit
 * mode for a result. While resumed, the activity listens on the bus and hands over to
 * DriverWarningActivity on an Integer event of 0.
 */
package com.tms.android.mc;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.WelcomeScreenActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.McMessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriverMessageListActivity extends LmeDriverActivity {

	/**
	 * The background task replaces this list on each successful parse rather than changing it. It
	 * starts empty so onPostExecute can check its size even when the first fetch yields nothing.
	 */
	List<RowMcMessage> listMessages = new ArrayList<RowMcMessage>();
	ListView listViewMessages;
	/**
	 * Stays null until the first successful parse, and setAdapter(null) then leaves the list
	 * without rows.
	 */
	McMessageAdapter adapter;
	/**
	 * Created during field initialisation on the main thread, so it is bound to the UI looper
	 * before being handed to the request helper from the background thread.
	 */
	Handler uiHandler = new Handler();
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	ProgressBar pb;

	/**
	 * Request code sent with the new-message screen so its result can be told apart from other
	 * results.
	 */
	static final int CREATE_MESSAGE_REQUEST = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		// Hidden at rest; onPreExecute shows it and onPostExecute hides it again around each
		// fetch.
		pb.setVisibility(View.GONE);
		listViewMessages = (ListView) findViewById(R.id.listView);
		listViewMessages.setClickable(true);
		listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Intent messageViewActivity = new Intent();

				messageViewActivity.setClass(getApplicationContext(), DriverMessageActivity.class);
				// getItemAtPosition returns the adapter's messages.get(position), so the cast
				// holds while the adapter is a McMessageAdapter.
				messageViewActivity.putExtra("message", (RowMcMessage) listViewMessages.getItemAtPosition(position));
				// view mode
				messageViewActivity.putExtra("mode", 2);
				startActivity(messageViewActivity);
			}
		});

		new GetMessageTask().execute();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Paired with the unregister in onPause, so bus events reach this activity only while it
		// is in the foreground.
		getBusInstance().register(this);
	}

	@Override
	protected void onPause() {

		super.onPause();

		try {
			getBusInstance().unregister(this);
		} catch (Exception ex) {
			Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}

	/**
	 * Otto routes events by parameter type, so every Integer posted on the bus arrives here, but
	 * only the value 0 leads anywhere.
	 */
	@Subscribe
	public void busEvent(Integer activityType) {

		if (activityType.intValue() == 0 && shouldCheckActivty()) {
			startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
			// Closing the list means going back from the warning screen does not return to it.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_and_refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				new GetMessageTask().execute();
				break;

			case R.id.menu_new: {
				Intent newMessageActivity = new Intent();

				// edit mode
				newMessageActivity.putExtra("mode", 0);
				newMessageActivity.setClass(getApplicationContext(), DriverMessageActivity.class);
				// Although this last case has no break, nothing follows it; the method returns
				// true for every item, including unknown ones.
				startActivityForResult(newMessageActivity, CREATE_MESSAGE_REQUEST);
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A message sent from the new-message screen shows once the list is fetched again.
		if (requestCode == CREATE_MESSAGE_REQUEST && resultCode == RESULT_OK) {
			new GetMessageTask().execute();
		}
	}

	/**
	 * Being static, it holds only the Context it is given, and it reads the exact list instance
	 * the task parsed.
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
		public Object getItem(int position) {

			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The position doubles as the id, so an id refers to a row only until the list is
			// replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RowMcMessage message = messages.get(position);
			ViewHolder holder;

			// A ViewHolder is inflated and tagged once per new row, and recycled rows take theirs
			// from the tag, so findViewById is not repeated.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.driver_message_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// A message_type of "I" in any case shows as Outbound; anything else shows as Inbound,
			// including null, since "I".equalsIgnoreCase(null) is false.
			holder.tvInboundOutbound.setText("I".equalsIgnoreCase(message.getString("message_type")) ? "Outbound" : "Inbound");
			holder.tvMessageDate.setText(message.getDateTimeAsString("message_send_date"));

			// When the caption is null or empty, the text view is cleared.
			if (message.getMainCaption() != null && !message.getMainCaption().equals("")) {
				holder.tvMessageText.setText(message.getMainCaption());

			} else {
				holder.tvMessageText.setText("");
			}
			return convertView;
		}

		/**
		 * Caches the three row text views so each inflated row looks them up only once.
		 */
		public static class ViewHolder {

			final TextView tvInboundOutbound;
			final TextView tvMessageDate;
			final TextView tvMessageText;

			public ViewHolder(View convertView) {

				tvInboundOutbound = (TextView) convertView.findViewById(R.id.inboundOutbound);
				tvMessageDate = (TextView) convertView.findViewById(R.id.messageDate);
				tvMessageText = (TextView) convertView.findViewById(R.id.messageText);
			}
		}
	}

	/**
	 * As an inner class it writes the activity's fields. doInBackground sets listMessages and
	 * adapter off the UI thread, and onPostExecute reads them once the work is done.
	 */
	class GetMessageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {


			HashMap<String, String> reqParams = new HashMap<String, String>();
			// The unit id sent is the current user's type master code; opened from a push in a fresh
			// process, the signed-in user is loaded first, as the welcome screen does.
			if (RowUsers.getCurrentUser() == null) {
				WelcomeScreenActivity.loadMetaData(getApplicationContext(), uiHandler);
			}
			reqParams.put("unitId", RowUsers.getCurrentUser().getTypeMasterCode());

			String xml = TmsHttpRequest.getWithCaching(getApplicationContext(), uiHandler, "/mcmessages/unitMessages", reqParams);

			// Only a reply that begins with an XML declaration is parsed. Any other reply keeps
			// the previous list and adapter, and onPostExecute attaches those.
			if (xml != null && xml.startsWith("<?xml")) {
				McMessageParser messageParser = new McMessageParser(McMessageParser.MCMESSAGE_LIST);
				listMessages = messageParser.parseDataSet(xml);
				adapter = new McMessageAdapter(DriverMessageListActivity.this, listMessages);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			pb.setVisibility(View.GONE);
			listViewMessages.setAdapter(adapter);
			// If the fetch did not parse, this checks the list kept from before, so emptiness is
			// signalled only when no rows are held at all.
			if (listMessages.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
}
