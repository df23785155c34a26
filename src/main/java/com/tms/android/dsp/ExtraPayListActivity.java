/*
 * Lists the extra pay records of the movement passed in the "move" intent extra, and lets the user
 * open one or create a new one. queryForExtraPay fetches and parses the list on a worker thread,
 * adds up the amounts and posts the total, the adapter and the progress bar updates back to the UI
 * thread through emptyListHandler. Tapping a row fetches that record's detail and opens
 * ExtraPayActivity with it. The create menu item opens ExtraPayActivity for a result, and an OK
 * result triggers a new query. The shared state is move, listExtraPay, adapter and pb, and move
 * must be read before any request is built.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.DriverExtraPayParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExtraPayListActivity extends LmeActivity {
	/**
	 * Passed to startActivityForResult, but onActivityResult does not check it and reacts to any
	 * RESULT_OK.
	 */
	static final int REQUEST_CREATE_EXTRA_PAY = 0;
	EditText txtPayTotal;
	ProgressBar pb;
	PayAdapter adapter;
	DataFormatter formatter;
	ListView listViewExtraPay;
	RowMovement move;
	List<TableRow> listExtraPay = new ArrayList<TableRow>();
	EmptyListHandler emptyListHandler;

	/**
	 * Set from a child activity's "result" extra and returned to this activity's caller in
	 * onBackPressed.
	 */
	boolean valuesChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extra_pay_list);

		formatter = new DataFormatter();

		emptyListHandler = new EmptyListHandler();

		txtPayTotal = (EditText) findViewById(R.id.txtTotalDriverExtraPay);

		listViewExtraPay = (ListView) findViewById(R.id.driverExtraPayListView);
		// The populated adapter is attached later, from the runnable that queryForExtraPay posts
		// to the UI thread.
		listViewExtraPay.setAdapter(adapter);

		pb = (ProgressBar) findViewById(R.id.progressBar);

		Intent i = getIntent();
		// Must be read before queryForExtraPay, because both request paths are built from this
		// movement's "id".
		move = (RowMovement) i.getSerializableExtra("move");

		queryForExtraPay();

		listViewExtraPay.setClickable(true);

		listViewExtraPay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns PayAdapter.getItem, which is the TableRow at that
				// position.
				showExtraPayDetails((TableRow) listViewExtraPay.getItemAtPosition(position));
			}
		});
	}

	private void showExtraPayDetails(final TableRow pay) {
		pb.setVisibility(View.VISIBLE);
		// The request runs on this new thread so the UI thread is not blocked, and view changes go
		// back through emptyListHandler, which was created on the UI thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpRequest req = TmsHttpRequest.get(getApplicationContext(),
							"/movements/" + move.getString("id") + "/otherPay/" + pay.getString("id"), null);
					// A status of 400 or above skips the parse and the navigation, so only the
					// finally block runs and hides the progress bar.
					if (req.code() < 400) {
						// Detail mode is used for a single-record detail response, while the
						// list query uses list mode.
						DriverExtraPayParser parser = new DriverExtraPayParser(DriverExtraPayParser.DRIVER_EXTRA_PAY_DETAIL);
						// The detail response is parsed into a local list, apart from the list the
						// adapter reads, and only its first row is forwarded as the "extraPay" extra.
						List<TableRow> listExtraPay = parser.parseDataSet(req.body());

						// An empty parse result opens nothing.
						if (listExtraPay.size() > 0) {
							Intent extraPayIntent = new Intent();
							extraPayIntent.setClass(getApplicationContext(), ExtraPayActivity.class);
							extraPayIntent.putExtra("move", move);
							extraPayIntent.putExtra("extraPay", listExtraPay.get(0));
							// Started without a request code, so returning from the detail screen
							// does not refresh this list.
							startActivity(extraPayIntent);
						}
					} 
				} catch (Exception ex) {
					String message = "Unable to get driver extra pay. " + ex.getMessage();
					Log.e(Util.getTag(getApplicationContext()), message);
					displayMessage(message);
				} finally {
					// Runs on success, on an error status and on an exception, so the progress bar
					// shown at the start is always hidden.
					emptyListHandler.post(new Runnable() {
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

	private void queryForExtraPay() {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				try {

					HttpRequest req = TmsHttpRequest.get(getApplicationContext(),
									"/movements/" + move.getString("id") + "/otherPay", null);
					
					// There are three outcomes: a success with a body fills the list, a success
					// with an empty body shows a text message, and a status of 400 or above only
					// hides the progress bar.
					if(req.code() < 400 && !req.isBodyEmpty()) {
						DriverExtraPayParser parser = new DriverExtraPayParser(DriverExtraPayParser.DRIVER_EXTRA_PAY_LIST);
						// Replaces the field, and the posted runnables and the new adapter all
						// read this new list.
						listExtraPay = parser.parseDataSet(req.body());

						BigDecimal payTotal = new BigDecimal(0.0);
						if (listExtraPay.size() > 0) {
							for (TableRow pay : listExtraPay) {
								// For amounts of 12.50 and 7.25 the total is 19.75. An empty list
								// keeps the starting zero.
								payTotal = payTotal.add(pay.getDecimal("amount"));
							}
						}

						// Copied to a final local so the anonymous Runnable can capture it.
						final BigDecimal handlerTotal = payTotal;

						emptyListHandler.post(new Runnable() {
							@Override
							public void run() {
								// For two rows the text reads "Records: 2  Total: " followed by
								// the currencyFormat result for the total.
								txtPayTotal.setText("Records: " + listExtraPay.size() + "  Total: "
										+ formatter.currencyFormat(handlerTotal.toString()));
							}
						});

						// The adapter is built on the worker thread but attached to the ListView
						// only inside the posted runnable. setMovement is required because getView
						// reads the movement's "brokerage" flag.
						adapter = new PayAdapter(ExtraPayListActivity.this, listExtraPay);
						adapter.setMovement(move);

						emptyListHandler.post(new Runnable() {
							@Override
							public void run() {
								listViewExtraPay.setAdapter(adapter);
								if (listExtraPay.size() == 0) {
									// An empty result is handed to emptyListHandler as message 0.
									emptyListHandler.sendEmptyMessage(0);
								}
							}
						});						
					} else if(req.code() < 400) {
						emptyListHandler.post(new Runnable() {
							@Override
							public void run() {
								txtPayTotal.setText("No previous extra pay found");
							}
						});
					}
				} catch (Exception ex) {
					String message = "Unable to get driver extra pay. " + ex.getMessage();
					Log.e(Util.getTag(getApplicationContext()), message);
					displayMessage(message);
				} finally {
					emptyListHandler.post(new Runnable() {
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

	private void displayMessage(final String message) {
		// The toast is posted with a 500 ms delay and is shown from the handler's UI thread, so
		// worker threads can call this method.
		emptyListHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}, 500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.extra_pay_list, menu);
		// The create group is hidden when the service version is below 6 or the user may not add
		// to this movement.
		if (ContextWrapper.SERVICE_VERSION < 6 || !isAllowedToAdd()) {
			menu.setGroupVisible(R.id.menuGroup_extra_pay_list_6, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = getIntent();
		// Reads the movement again from the same "move" extra instead of using the field.
		RowMovement move = (RowMovement) i.getExtras().getSerializable("move");

		switch (item.getItemId()) {
			case R.id.menu_create_extra_pay:
				Intent createExtaPayActivity = new Intent();
				createExtaPayActivity.setClass(getApplicationContext(), ExtraPayActivity.class);
				createExtaPayActivity.putExtra("move", move);
				startActivityForResult(createExtaPayActivity, REQUEST_CREATE_EXTRA_PAY);
				break;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result shows the returned message and queries again. Without a "result" extra,
		// valuesChanged keeps its earlier value.
		if (resultCode == RESULT_OK) {
			if (data.hasExtra("result")) {
				valuesChanged = data.getBooleanExtra("result", false);
			}
			displayMessage(data.getStringExtra("message"));
			queryForExtraPay();
		}
	}

	/**
	 * The brokerage flag selects carrier rules or driver rules. The payee must be assigned and
	 * both update checks must pass, and then the matching panel's "toolbar:addAction" permission
	 * decides. For example, a brokerage move with no carrier returns false at once.
	 */
	private boolean isAllowedToAdd() {
		boolean allowed = false;
		boolean iscarrier = move.getBoolean("brokerage");
		if ((iscarrier && move.getCarrier() == null) || (!iscarrier && move.getDriver1() == null)
				|| cantUpdateAfterDelivered()
				|| cantUpdateAfterTransfer()) {
			return false;
		}
		if (iscarrier && ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.PanelCarrierExtraPay",
				"toolbar:addAction")) {
			allowed = true;
		} else if (!iscarrier && ContextWrapper.META
				.isAllowed("com.tms.client.loadmaster.dsp.PanelDriverExtraPay", "toolbar:addAction")) {
			allowed = true;
		}
		return allowed;
	}

	private boolean cantUpdateAfterDelivered() {
		// Delivered moves can only be updated with the matching permission.
		if (move.getString("status").equals("D")
				&& !ContextWrapper.META.isAllowed("Action", "Dispatch.Update movements after delivery")) {
			return true;
		}
		return false;
	}

	private boolean cantUpdateAfterTransfer() {
		// A non-empty xfer2settle_date blocks adding unless the user holds the "Dispatch.Update
		// move after settled" action.
		if (!Util.isEmptyString(this.move.getString("xfer2settle_date")) &&
				!ContextWrapper.META.isAllowed("Action", "Dispatch.Update move after settled"))
			return true;
		return false;
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Always finishes with RESULT_OK and reports whether a child activity reported a change.
		returnIntent.putExtra("result", valuesChanged);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	/**
	 * Reads the list object it is given directly, without copying it, and uses the movement from
	 * setMovement to choose the payee column.
	 */
	static class PayAdapter extends BaseAdapter {
		Context context;
		List<TableRow> extraPay;
		RowMovement move;

		public PayAdapter(Context context, List<TableRow> extraPay) {
			this.context = context;
			this.extraPay = extraPay;
		}

		public void setMovement(RowMovement move) {
			this.move = move;
		}

		@Override
		public int getCount() {
			return extraPay.size();
		}

		@Override
		public Object getItem(int position) {
			return extraPay.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final TableRow pay = extraPay.get(position);
			ViewHolder holder = null;

			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// once for each inflated row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.extra_pay_listrow, parent, false);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// An order id such as "M1001" is labelled "Manifest:". Other ids get back the layout's
			// own label text, which a recycled row may have lost.
			if (pay.getString("order_id").startsWith("M")) {
				holder.orderIdLabel.setText("Manifest:");
			} else {
				holder.orderIdLabel.setText(holder.orderIdLabelText);
			}
			holder.tvMoveId.setText(pay.getString("movement_id"));
			holder.tvEnteredByDate.setText(pay.getDateTimeAsString("transaction_date"));
			// Non-brokerage moves show driver_id. Brokerage moves show payee_id under the label
			// "Carrier:".
			if (!move.getBoolean("brokerage")) {
				holder.tvDriverId.setText(pay.getString("driver_id"));
			} else {
				holder.tvDriverId.setText(pay.getString("payee_id"));
				holder.tvDriverIdLabel.setText("Carrier:");
			}
			holder.tvAmount.setText(pay.getCurrency("amount").getDisplayAmount());
			holder.tvOrderId.setText(pay.getString("order_id"));
			return convertView;
		}

		public static class ViewHolder {
			final TextView tvMoveId;
			final TextView tvEnteredByDate;
			final TextView tvDriverId;
			final TextView tvAmount;
			final TextView tvOrderId;
			final TextView tvDriverIdLabel;
			final TextView orderIdLabel;
			/**
			 * Holds the order label text from the inflated layout, so getView can restore it after
			 * a row has shown "Manifest:".
			 */
			final CharSequence orderIdLabelText;

			public ViewHolder(View view) {
				tvMoveId = (TextView) view.findViewById(R.id.moveId);
				tvEnteredByDate = (TextView) view.findViewById(R.id.enteredDate);
				tvDriverId = (TextView) view.findViewById(R.id.driverId);
				tvAmount = (TextView) view.findViewById(R.id.amount);
				tvOrderId = (TextView) view.findViewById(R.id.orderId);
				tvDriverIdLabel = (TextView) view.findViewById(R.id.driverLabel);
				orderIdLabel = (TextView) view.findViewById(R.id.orderLabel);
				orderIdLabelText = orderIdLabel.getText();
			}
		}

	}
}
