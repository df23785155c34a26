/*
 * Shows one MC message, taken from the launching intent's "mcMessage" extra, on two pager pages: a
 * read-only details page and a read-only rendering of the message's form. The options menu runs
 * three server actions on that same message: confirming receipt, replying through the send screen
 * for the message's unit, and forwarding to a user id typed into a dialog. Each network action
 * runs on its own thread after showing the shared static progress bar, then posts work back
 * through the static uiHandler to show toasts, start activities and hide the bar. Both fragments
 * also read the message from the activity's intent, so the activity must always be started with
 * that extra.
 */
package com.tms.android.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.FormTranslationManager;
import com.tms.android.lib.parsers.McUnitParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.UserParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class McMessageActivity extends LmeActivity {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	/**
	 * Static so the static fragments and static runnables can reach it without an activity
	 * instance; onCreate reassigns it each time, so it refers to the bar of the most recently
	 * created activity.
	 */
	static ProgressBar pb;
	/**
	 * Background threads post here to get back to the looper of the thread that first loaded this
	 * class; the toasts, activity starts and progress hiding below rely on that being the main
	 * thread.
	 */
	static Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		// Stays hidden until one of the network actions starts.
		pb.setVisibility(View.GONE);

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter supplies exactly two pages, details at position 0 and form at position 1.
		mViewPager.setAdapter(mSectionsPagerAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mc_message_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All three menu actions work on the message that opened this screen; getExtras() returns
		// null when the intent carries no extras, so the activity must be started with the
		// "mcMessage" extra.
		Intent i = getIntent();
		final RowMcMessage message = (RowMcMessage) i.getExtras().getSerializable("mcMessage");

		switch (item.getItemId()) {
		case R.id.menu_mc_message_reply:
			replyToMessage(message);
			break;
		case R.id.menu_mc_message_forward:
			forwardMessage(message);
			break;
		case R.id.menu_mc_message_confirm:
			confirmMessage(message);
			break;
		default:

		}
		// True is returned for every item, including unhandled ones, so each selection is reported
		// as consumed.
		return true;
	}

	/*
	 * Confirm message receipt.
	 */
	private void confirmMessage(final RowMcMessage message) {
		// Sends a PUT to /mcmessages/confirm/<encoded id> off the main thread. Only a status below
		// 400 produces the success toast, posted with a 500 ms delay; a failing status shows
		// nothing and an exception is only logged.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare(); // For Preparing Message Pool for the child
									// Thread
				try {
					// The message id is URL encoded before being put into the path.
					String messageId = URLEncoder.encode(message.getString("id"), "UTF-8");
					HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/mcmessages/confirm/" + messageId,
							null);
					// A status such as 200 or 204 counts as confirmed; 404 or 500 skips the toast
					// without telling the user.
					if (request.code() < 400) {
						// Display a toast to let the user know the result.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Message confirmed.", Toast.LENGTH_SHORT).show();
							}
						}, 500);
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to confirm message. " + ex.getMessage());
				}
				// Posted after the try/catch so the bar is hidden whether the request succeeded,
				// failed or threw.
				uiHandler.post(new DissmissProgressRunnable());
			}

		};
		t.start();
	}

	/*
	 * Reply to message. This opens the send activity for the unit of the
	 * message. Trailer messages cannot be replied to.
	 */
	private void replyToMessage(final RowMcMessage message) {
		// Fetches the unit named by the message's mc_unit_no and opens McMessageSendActivity with
		// the first parsed unit as the "unit" extra. A null parse result shows the trailer toast
		// instead, and an empty body does nothing beyond hiding the progress bar.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare(); // For Preparing Message Pool for the child
									// Thread
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
							"/mcmessages/units/" + message.getString("mc_unit_no"), null);
					if (!request.isBodyEmpty()) {
						McUnitParser parser = new McUnitParser(McUnitParser.MCUNIT_DETAIL);
						final List<TableRow> units = parser.parseDataSet(request.body());
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// A non-null but empty list makes get(0) throw, and the catch
									// below turns that into the generic "Unable to reply" toast.
									if(units != null){
										Intent i = new Intent();
										i.setClass(getApplicationContext(), McMessageSendActivity.class);
										i.putExtra("unit", units.get(0));
										startActivity(i);
									}else{
										// This already runs on the handler's thread; the nested
										// post only queues the toast behind the current runnable.
										uiHandler.post(new Runnable(){
											@Override
											public void run() {
												Toast.makeText(getApplicationContext(), "Cannot reply to trailer messages.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								} catch (Exception e) {
									uiHandler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Unable to reply to message.", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
				}
				// Posted after the result runnable from the same thread, so the handler runs it
				// after the send screen has been started.
				uiHandler.post(new DissmissProgressRunnable());
			}
		};
		t.start();
	}

	/*
	 * Prompt the user for the user_id of the person to whom the message should be forwarded. 
	 */
	private void forwardMessage(final RowMcMessage message) {
		// Asks for the target user id in a dialog; nothing is sent until Ok is pressed, and Cancel
		// just closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Forward MC Message");
		alert.setMessage("Enter the user id for whom you wish to forward this message.");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String messageId;
				String target = input.getText().toString();

				try {
					messageId = URLEncoder.encode(message.getString("id"), "UTF-8");
					target = URLEncoder.encode(target, "UTF-8");
				} catch (Exception e1) {
					// If encoding throws, the raw id is used so the forward still goes ahead.
					messageId = message.getString("id");
				}
				// Both the message id and the typed text are encoded. For id 42
				// and input user7, value is "42/user7" and the path becomes
				// /mcmessages/forward/42/user7.
				final String value = messageId + "/" + target;

				pb.setVisibility(View.VISIBLE);
				Thread t = new Thread() {
					public void run() {
						Looper.prepare(); // For Preparing Message Pool for the
											// child Thread
						try {
							// Reading the status sends the request; it is not inspected further. Only
							// an exception is logged, and no toast reports the outcome.
							TmsHttpRequest.put(getApplicationContext(), "/mcmessages/forward/" + value, null).code();
						} catch (Exception e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to forward message.");
						}
						uiHandler.post(new DissmissProgressRunnable());
					}
				};
				t.start();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 or 1 returns null; the pager only asks for positions below
			// getCount, which is 2.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new GeneralFragment();
				break;
			case 1:
				fragment = new FormFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.activity_mc_message_general_title).toUpperCase(l);
			case 1:
				return getString(R.string.activity_mc_message_form_details).toUpperCase(l);
			}
			// Reached only for positions outside 0 and 1, which have no title.
			return null;
		}
	}

	/**
	 * Hides the shared static progress bar; being static it needs no activity instance, so the
	 * fragments' threads post this one.
	 */
	static class DismissProgressRunnable implements Runnable {
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Same behaviour as DismissProgressRunnable; the activity's own confirm, reply and forward
	 * threads post this one.
	 */
	static class DissmissProgressRunnable implements Runnable {
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * A fragment showing the form of the message.
	 */
	public static class FormFragment extends Fragment {
		View rootView;
		LinearLayout layout;
		RowMcMessage message;
		Activity activity;
		/**
		 * createForm replaces this list with the views built from the message.
		 */
		List<View> formViews = new ArrayList<View>();

		public FormFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_mc_message_send_form, container, false);
			layout = (LinearLayout) rootView.findViewById(R.id.formLayout);
			activity = getActivity();
			// Reads the message from the host activity's intent, so the fragment only works inside
			// an activity started with the "mcMessage" extra.
			message = (RowMcMessage) activity.getIntent().getExtras().getSerializable("mcMessage");
			createForm();
			return rootView;
		}

		private void createForm() {
			FormTranslationManager tm = new FormTranslationManager();
			// Builds views from the message's form definition, filled from its message_text, for
			// its form number; each returned view is then added to the layout in list order.
			formViews = tm.getDynamicViews(message.getString("mc_form_definition"), message.getString("message_text"),message.getString("mc_form_number"));

			//Disable all of the form views to make them read-only.
			for (View v : formViews) {
				// Not clickable and not focusable by touch, so the values stay visible but cannot
				// be edited.
				v.setClickable(false);
				v.setFocusableInTouchMode(false);
				layout.addView(v);
			}
		}
	}

	/**
	 * A fragment showing the general details of the message.
	 */
	public static class GeneralFragment extends Fragment {
		View rootView;
		RowMcMessage message;
		Activity activity;
		EditText unitNumber;
		EditText userId;
		EditText messageNumber;
		EditText type;
		EditText formNumber;
		EditText sendingStatus;
		EditText deliveryPriority;
		EditText requestReply;
		EditText receiptConfirmation;
		EditText sendDate;
		EditText receiveDate;
		EditText movementId;

		public GeneralFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_mc_message_view_details, container, false);
			activity = getActivity();

			// Like the form page, this depends on the activity having been started with the
			// "mcMessage" extra.
			message = (RowMcMessage) activity.getIntent().getExtras().getSerializable("mcMessage");

			unitNumber = (EditText) rootView.findViewById(R.id.unitNumber);
			userId = (EditText) rootView.findViewById(R.id.userId);
			messageNumber = (EditText) rootView.findViewById(R.id.messageNumber);
			type = (EditText) rootView.findViewById(R.id.type);
			formNumber = (EditText) rootView.findViewById(R.id.formNumber);
			sendingStatus = (EditText) rootView.findViewById(R.id.sendingStatus);
			deliveryPriority = (EditText) rootView.findViewById(R.id.priority);
			requestReply = (EditText) rootView.findViewById(R.id.requestReply);
			receiptConfirmation = (EditText) rootView.findViewById(R.id.receiptConfirmation);
			sendDate = (EditText) rootView.findViewById(R.id.sendDate);
			receiveDate = (EditText) rootView.findViewById(R.id.receiveDate);
			movementId = (EditText) rootView.findViewById(R.id.movementId);

			// Fields are filled straight from the message's columns; booleans show as Yes or No
			// and dates as formatted strings.
			unitNumber.setText(message.getString("mc_unit_no"));
			messageNumber.setText(message.getString("id"));
			type.setText(message.getString("message_type"));
			formNumber.setText(message.getString("mc_form_number"));
			sendingStatus.setText(message.getString("msg_sending_status"));
			deliveryPriority.setText(message.getString("delivery_priority"));
			requestReply.setText(message.getBoolean("request_reply") ? "Yes" : "No");
			receiptConfirmation.setText(message.getBoolean("confirm_receipt") ? "Yes" : "No");
			sendDate.setText(message.getDateTimeAsString("message_send_date"));
			receiveDate.setText(message.getDateTimeAsString("message_recvd_date"));
			movementId.setText(message.getString("movement_id"));

			// Unfocusable so these EditTexts act as labels; userId is left out because its focus
			// depends on the permission check below.
			unitNumber.setFocusable(false);
			messageNumber.setFocusable(false);
			type.setFocusable(false);
			formNumber.setFocusable(false);
			sendingStatus.setFocusable(false);
			deliveryPriority.setFocusable(false);
			requestReply.setFocusable(false);
			receiptConfirmation.setFocusable(false);
			sendDate.setFocusable(false);
			receiveDate.setFocusable(false);
			movementId.setFocusable(false);

			// Show the user's name if available, otherwise the user id.
			final RowUsers user = (RowUsers) message.getChildRows().get("user");
			if (user != null && !Util.isEmptyString(user.getString("name"))) {
				userId.setText(user.getString("name"));
			} else {
				userId.setText(message.getString("mc_user_id"));
			}

			//If the current user has permission to view user details, this allows them to launch the user activity.
			try {
				// Only users allowed to open the user screen get a clickable user field; others
				// see it in black. An exception from the check is logged and leaves the field
				// without a listener.
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
					userId.setFocusable(true);
					userId.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Launch the user activity.
							if (user != null) {
								Intent userActivity = new Intent();
								userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
								userActivity.putExtra("data", user);
								startActivity(userActivity);
							} else {
								//No child row 'user' was attached, so fetch the user details using the message's user id.
								new GetUserTask()
										.execute(new String[] { message.getString("mc_user_id") });
							}
						}
					});
				} else {
					userId.setTextColor(Color.BLACK);
				}
			} catch (Exception e) {
				Log.i(Util.getTag(getActivity().getApplicationContext()), "Unable to launch user activity.");
			}
			
			// If the message is movement related, then show the movement
			// (only if the user has permissions to view movements.)
			if (!Util.isEmptyString(message.getString("movement_id"))) {
				movementId.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement")) {
							pb.setVisibility(View.VISIBLE);
							Thread t = new Thread() {
								public void run() {
									Looper.prepare(); // For Preparing Message Pool for the child
														// Thread
									try {
										//We need to fetch the movement object.
										HashMap<String, String> params = new HashMap<String, String>();
										// Asks the server to include the movement's comments in
										// the returned data.
										params.put("includeComments", "true");
										HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(),
												"/movements/" + message.getString("movement_id"), params);
										if (!request.isBodyEmpty()) {
											MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
											final List<RowMovement> singleMovement = mParser.parseDataSet(request
													.body());
											if (!singleMovement.isEmpty())
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													Intent movementActivity = new Intent();
													movementActivity.setClass(getActivity().getApplicationContext(),
															MovementActivity.class);
													movementActivity.putExtra("data", singleMovement
															.get(0));
													// Hides the bar before starting the movement screen;
													// the post after the try hides it again in case this
													// runnable was never posted.
													uiHandler.post(new DismissProgressRunnable());
													startActivity(movementActivity);
												}
											});
										}
									} catch (Exception e) {
										Log.e(Util.getTag(getActivity().getApplicationContext()),
												"Unable to parse results");
									}
									// Runs on every path, including an empty body and an
									// exception.
									uiHandler.post(new DismissProgressRunnable());
								}
							};
							t.start();
						} else {
							Toast.makeText(getActivity(),
									"You do not have permissions to access movement details.", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			}

			return rootView;
		}

		/**
		 * Asynchronous (non blocking) task to fetch the user when it is not provided by the child link 'user'.
		 */
		class GetUserTask extends AsyncTask<String, Void, Void> {
			/**
			 * Written in doInBackground and read in onPostExecute; stays null when the body is
			 * empty or parsing fails.
			 */
			List<RowUsers> users;

			@Override
			protected void onPreExecute() {
				// Runs on the main thread before the background fetch, so the bar shows while the
				// request is in flight.
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(String... params) {
				try {
					//Encode the user id for use in the URL.
					String userId = URLEncoder.encode(params[0], "UTF-8");
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/users/" + userId,
							null);
					if (!request.isBodyEmpty()) {
						UserParser uParser = new UserParser(UserParser.USER_DETAIL);
						users = uParser.parseDataSet(request.body());
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void noVal) {
				// Always hides the bar; the user screen opens only when at least one user was
				// parsed, with the first one as the "data" extra, matching what the click handler
				// passes for an attached user.
				pb.setVisibility(View.GONE);
				if (users != null && !users.isEmpty()) {
					Intent userActivity = new Intent();
					userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
					userActivity.putExtra("data", users.get(0));
					startActivity(userActivity);
				}
			}
		}
	}
}
