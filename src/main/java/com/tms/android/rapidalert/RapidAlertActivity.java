/*
 * Shows one alert message passed in by the list screen and lets the user mark it read, confirm it,
 * or open the record it refers to. onCreate fills read-only fields from the message row, and the
 * options menu relabels or hides the parent-record item based on parent_row_type. Network calls
 * run on new threads and post their results back through uiHandler, so toasts and progress-bar
 * changes happen on the main thread. viewParentRecord maps parent_row_type to a screen, a service
 * path from the constants below and a parser from getParser, fetches the record, then marks the
 * alert read and starts that screen.
 */
package com.tms.android.rapidalert;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.drs.CarrierActivity;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.dsp.OrderActivity;
import com.tms.android.edi.EdiOrderActivity;
import com.tms.android.equip.DriverActivity;
import com.tms.android.equip.TractorActivity;
import com.tms.android.equip.TrailerActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.parsers.TractorParser;
import com.tms.android.lib.parsers.TrailerParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.parsers.XmlParseable;
import com.tms.android.parsers.EdiOrderParser;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class RapidAlertActivity extends LmeActivity {
	/**
	 * These paths also serve as the keys of getParser, so a new record type needs a constant here,
	 * a branch in viewParentRecord, a case in getParser and a name in getPayloadName.
	 */
	public static final String ORDER = "/orders/";
	public static final String MOVEMENT = "/movements/";
	public static final String DRIVER = "/drivers/";
	public static final String TRACTOR = "/tractors/";
	public static final String TRAILER = "/trailers/";
	public static final String CARRIER = "/payees/";
	public static final String CUSTOMER = "/customers/";
	public static final String USER = "/users/";
	public static final String EDI = "/edi_order/";

	ProgressBar pb;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and background threads use it for view and toast updates.
	 */
	Handler uiHandler = new Handler();
	TableRow message;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	/**
	 * Kept as a field so onOptionsItemSelected can switch it to "Yes" when the parent record is
	 * opened.
	 */
	EditText txtIsRead;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.rapid_alert);
		// Get what was clicked on from the calling activity
		Intent i = getIntent();
		// The list screen puts the TableRow under the "message" extra; if the extras are absent
		// this line throws before any view is filled.
		message = (TableRow) i.getExtras().getSerializable("message");
		// Held in a final local so the click listener below can hand the same row to UserActivity
		// as "data".
		final RowUsers user = (RowUsers) message.getChildRows().get("enteredByUser");

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		EditText txtAlert = (EditText) findViewById(R.id.alertDescription);
		txtAlert.setText(message.toString());

		EditText txtEnteredBy = (EditText) findViewById(R.id.enteredBy);
		EditText txtCreatedDate = (EditText) findViewById(R.id.createdDate);
		txtCreatedDate.setText(message.getDateTimeAsString("created_date"));
		txtIsRead = (EditText) findViewById(R.id.isRead);
		if (message.getBoolean("is_read")) {
			txtIsRead.setText("Yes");
		} else {
			txtIsRead.setText("No");
		}
		EditText txtIsConfirmed = (EditText) findViewById(R.id.isConfirmed);
		if (message.getBoolean("is_confirmed")) {
			txtIsConfirmed.setText("Yes");
		} else {
			txtIsConfirmed.setText("No");
		}
		EditText txtMessage = (EditText) findViewById(R.id.alertText);
		txtMessage.setText(message.getString("msg"));
		txtMessage.setSingleLine(false);
		txtMessage.setLines(4);

		// Every field is display-only; txtEnteredBy regains focus below only when drilling into
		// the user is allowed.
		txtAlert.setFocusable(false);
		txtEnteredBy.setFocusable(false);
		txtCreatedDate.setFocusable(false);
		txtIsRead.setFocusable(false);
		txtIsConfirmed.setFocusable(false);
		txtMessage.setFocusable(false);

		txtAlert.setEllipsize(TextUtils.TruncateAt.END);

		// If there's a user that entered this message
		if (!Util.isEmptyString(message.getString("entered_by_userid"))) {
			// The name comes from the enteredByUser child row, the same object captured in user
			// above.
			txtEnteredBy.setText(((RowUsers) message.getChildRows().get("enteredByUser")).getString("name"));
			// if they're allowed to drill down into the user
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") == true) {
				txtEnteredBy.setFocusable(true);
				txtEnteredBy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent userActivity = new Intent();
						userActivity.setClass(getApplicationContext(), UserActivity.class);
						userActivity.putExtra("data", user);
						startActivity(userActivity);
					}
				});
			} else {
				// No click listener is attached in this branch, so the name is shown but cannot be
				// opened.
				txtEnteredBy.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rapid_alert, menu);
		// Get what was clicked on from the calling activity
		Intent i = getIntent();
		// Read again from the intent rather than the field; it is the same "message" extra.
		TableRow message = (TableRow) i.getExtras().getSerializable("message");
		for (int x = 0; x < menu.size(); x++) {
			// Null for an empty or unknown type, which hides the item. Example: "driver_id" gives
			// "Driver", so the title becomes "View Driver".
			String payLoadName = getPayloadName(message.getString("parent_row_type"));
			if (menu.getItem(x).getItemId() == R.id.menu_parent_record) {
				if (Util.isEmptyString(payLoadName) == false) {
					menu.getItem(x).setTitle("View " + payLoadName);
				} else {
					menu.getItem(x).setVisible(false);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get what was clicked on from the calling activity
		Intent i = getIntent();
		// Get the alert message from the previous screen
		TableRow message = (TableRow) i.getExtras().getSerializable("message");
		// The alert's own id, used for the read and confirm requests; the parent record uses
		// parent_row_id instead.
		final String id = message.getString("id");
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_parent_record:
				// markAlertRead starts its own thread, so this outer thread only prepares a looper
				// and calls it; failures there are logged, not shown.
				Thread t = new Thread() {
					@Override
					public void run() {
						// This is so we can show a popup from a background thread
						Looper.prepare();
						try {
							markAlertRead(id);
						} catch (Exception e) {
							Log.e("LoadMaster", "Unable to mark record read.");
						}
					}
				};
				t.start();

				// The local row and the Read field are updated at once without waiting for the
				// server, so the screen shows read even if the request fails.
				message.put("is_read", "Y");
				txtIsRead.setText("Yes");
				// viewParentRecord also calls markAlertReadInBackgroud once the record loads, so
				// the server may receive two read requests for this alert.
				viewParentRecord(message.getString("parent_row_type"), message.getString("parent_row_id"));
				break;
			case R.id.menu_rapid_alert_read:
				// Called from the UI thread; the method does its network work on a thread it
				// starts itself.
				markAlertRead(id);
				break;
			case R.id.menu_rapid_alert_confirm:
				confirmAlert(id);
				break;
		}

		// Returning true consumes every selection, including item ids not handled above.
		return true;
	}

	/**
	 * Sends a PUT to /alerts/messages/{id}/confirm on a new thread and toasts whatever body the
	 * server returns. The stored message and the Confirmed field are left unchanged.
	 */
	public void confirmAlert(final String id) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				String messageId;
				try {
					// encode the id in case it contains special characters
					messageId = URLEncoder.encode(id, "UTF-8");
				} catch (Exception e) {
					// If encoding fails the raw id is placed in the path unescaped. Example: "A/1"
					// normally encodes to "A%2F1", so the slash does not split the path.
					messageId = id;
				}
				final String message;
				try {
					HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/alerts/messages/" + messageId + "/confirm", null);
					// body() blocks this worker thread until the response is read; the text is final
					// so the posted runnable can use it.
					message = request.body();
				} catch (HttpRequest.HttpRequestException e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to confirm alert.");
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Tells the server the alert was read, without showing the server's answer.
	 * @param id The id of the alert message
	 */
	public void markAlertReadInBackgroud(final String id) {
		// Unlike markAlertRead, no looper is prepared and the response is ignored; any exception,
		// including one from the request, is logged and dropped.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String messageId;
					// Change the alert id in case it has '/' or something in it.
					try {
						messageId = URLEncoder.encode(id, "UTF-8");
					} catch (Exception e) {
						messageId = id;
					}
					TmsHttpRequest.put(getApplicationContext(), "/alerts/messages/" + messageId + "/read", null).code();
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to mark alert as read.");
				}
			}
		};
		t.start();
	}

	/**
	 * The same PUT as markAlertReadInBackgroud, but the server's reply body is shown to the user
	 * as a toast.
	 */
	public void markAlertRead(final String id) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				String messageId;
				try {
					// Change the alert id in case it has '/' or something in it.
					messageId = URLEncoder.encode(id, "UTF-8");
				} catch (Exception e) {
					messageId = id;
				}
				// The response is read synchronously on this worker thread, never on the UI
				// thread.
				final String message;
				try {
					HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/alerts/messages/" + messageId + "/read", null);
					message = request.body();
				} catch (HttpRequest.HttpRequestException e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to mark alert as read.");
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Called on the UI thread from viewParentRecord before any request is made, ending that call.
	 */
	public void showPermissionsNotAllowedToast(String screen) {
		Toast.makeText(getApplicationContext(), "You do not have permissions to access the " + screen + " screen.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Chooses the target activity and service path from parentRowType, matched case-insensitively,
	 * and returns after a toast if the user lacks that screen's permission. Then it fetches the
	 * record with comments and contacts, parses it, passes the first row as "data" and starts the
	 * screen. Example: type "tractor_id" with id "T 9" requests "/tractors/T+9" and opens
	 * TractorActivity.
	 */
	public void viewParentRecord(String parentRowType, String parentRowId) {
		Intent i = new Intent();
		String wsType = null;

		// Figure out what type of screen we need
		if (parentRowType.equalsIgnoreCase("order_id")) {
			i.setClass(getApplicationContext(), OrderActivity.class);
			wsType = ORDER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryOrder") == false) {
				showPermissionsNotAllowedToast("order");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("movement_id")) {
			i.setClass(getApplicationContext(), MovementActivity.class);
			wsType = MOVEMENT;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement") == false) {
				showPermissionsNotAllowedToast("movement");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("driver_id")) {
			i.setClass(getApplicationContext(), DriverActivity.class);
			wsType = DRIVER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver") == false) {
				showPermissionsNotAllowedToast("driver");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("trailer_id")) {
			i.setClass(getApplicationContext(), TrailerActivity.class);
			wsType = TRAILER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTrailer") == false) {
				showPermissionsNotAllowedToast("trailer");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("tractor_id")) {
			i.setClass(getApplicationContext(), TractorActivity.class);
			wsType = TRACTOR;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTractor") == false) {
				showPermissionsNotAllowedToast("tractor");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("drs_payee_id")) {
			i.setClass(getApplicationContext(), CarrierActivity.class);
			wsType = CARRIER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierPayee") == false) {
				showPermissionsNotAllowedToast("carrier");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("customer_id")) {
			i.setClass(getApplicationContext(), CustomerActivity.class);
			wsType = CUSTOMER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.EntryCustomer") == false) {
				showPermissionsNotAllowedToast("customer");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("users_id")) {
			i.setClass(getApplicationContext(), UserActivity.class);
			wsType = USER;
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") == false) {
				showPermissionsNotAllowedToast("user");
				return;
			}
		} else if (parentRowType.equalsIgnoreCase("edi_order_id")) {
			i.setClass(getApplicationContext(), EdiOrderActivity.class);
			wsType = EDI;
			// EDI records need both the hasEDI flag and the screen permission; either one missing
			// shows the "load tender" message.
			if (!ContextWrapper.META.getBoolean("hasEDI") || ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.edi.EntryEdiOrder") == false) {
				showPermissionsNotAllowedToast("load tender");
				return;
			}
		}

		// encode the id
		String parentRowString;
		try {
			parentRowString = URLEncoder.encode(parentRowId, "UTF-8");
		} catch (Exception e) {
			parentRowString = parentRowId;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("includeComments", "true");
		params.put("includeContacts", "true");
		// The request object is built here on the UI thread; its body is read only inside the
		// thread below.
		final HttpRequest request = TmsHttpRequest.get(getApplicationContext(), wsType + parentRowString, params);
		final XmlParseable parser = getParser(wsType);
		// The bar stays visible until one of the posted runnables below hides it.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			@Override
			public void run() {
				// This is so we can show a popup from a background thread
				Looper.prepare();
				try {
					// An empty body skips parsing and no screen opens; the bar is still hidden by
					// the post at the end.
					if (request.isBodyEmpty() == false) {
						List<?> resultSet = parser.parseDataSet(request.body());
						// Only the first parsed row is passed on; an empty result throws here and
						// falls into the catch.
						i.putExtra("data", (Serializable) resultSet.get(0));
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								pb.setVisibility(View.GONE);
							}
						});
						//mark the alert read and start yer screen
						markAlertReadInBackgroud(message.getString("id"));
						//view your parent record now
						startActivity(i);
					}
				} catch (Exception e) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to display the rapid alert's parent record.");
					// Any failure, including a null parser, sends what 0 to the shared
					// EmptyListHandler.
					emptyListHandler.sendEmptyMessage(0);
				}
				// Runs whether or not the record opened, so the progress bar is always hidden when
				// the thread ends.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * The switch compares string contents against the path constants; an unlisted value is logged
	 * and null is returned.
	 */
	private XmlParseable getParser(String wsType) {
		XmlParseable parser = null;
		switch (wsType) {
			case ORDER:
				parser = new OrderParser(OrderParser.ORDER_DETAIL);
				break;
			case MOVEMENT:
				parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
				break;
			case DRIVER:
				parser = new DriverParser(DriverParser.DRIVER_DETAIL);
				break;
			case TRACTOR:
				parser = new TractorParser(TractorParser.TRACTOR_DETAIL);
				break;
			case TRAILER:
				parser = new TrailerParser(TrailerParser.TRAILER_DETAIL);
				break;
			case CARRIER:
				parser = new PayeeParser(PayeeParser.CARRIER_DETAIL);
				break;
			case CUSTOMER:
				parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
				break;
			case USER:
				parser = new UserParser(UserParser.USER_DETAIL);
				break;
			case EDI:
				parser = new EdiOrderParser(EdiOrderParser.EDI_ORDER_DETAIL);
				break;
			default:
				Log.e(Util.getTag(getApplicationContext()), "Unable to determine which parser is needed.");
				break;
		}
		return parser;
	}

	/**
	 * Get the type of screen we're dealing with so the menu item can change
	 * @param parentRowType The type of screen
	 * @return The display name of the parent record, or null if unknown
	 */
	private String getPayloadName(String parentRowType) {
		// Null tells onCreateOptionsMenu to hide the parent-record item.
		String payloadName = null;
		if (Util.isEmptyString(parentRowType) == true) {
			return payloadName;
		}

		if (parentRowType.equalsIgnoreCase("order_id")) {
			payloadName = "Order";
		} else if (parentRowType.equalsIgnoreCase("movement_id")) {
			payloadName = "Movement";
		} else if (parentRowType.equalsIgnoreCase("driver_id")) {
			payloadName = "Driver";
		} else if (parentRowType.equalsIgnoreCase("trailer_id")) {
			payloadName = "Trailer";
		} else if (parentRowType.equalsIgnoreCase("tractor_id")) {
			payloadName = "Tractor";
		} else if (parentRowType.equalsIgnoreCase("drs_payee_id")) {
			payloadName = "Carrier";
		} else if (parentRowType.equalsIgnoreCase("customer_id")) {
			payloadName = "Customer";
		} else if (parentRowType.equalsIgnoreCase("users_id")) {
			payloadName = "User";
		} else if (parentRowType.equalsIgnoreCase("edi_order_id")) {
			// edi_order_id is shown as "Tender", matching the "load tender" text used in the
			// permission toast.
			payloadName = "Tender";
		}

		return payloadName;
	}
}
