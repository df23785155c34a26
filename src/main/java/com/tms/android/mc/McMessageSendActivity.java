/*
 * Runs a two-page screen for composing and sending an outbound MC message. On the general page the
 * user picks a unit, which loads that unit's forms, and then picks a form. The form page is
 * rebuilt from the chosen form's definition. Both pages are static singletons that share a static
 * progress bar and a main-thread handler, and background threads post all widget updates through
 * that handler. Sending joins the form page's field text into a single mc_message XML element,
 * PUTs it to the server, and closes the screen when the status is below 400.
 */
package com.tms.android.mc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.FormTranslationManager;
import com.tms.android.lib.parsers.McFormParser;
import com.tms.android.lib.parsers.McUnitParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class McMessageSendActivity extends LmeActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	
	/**
	 * Kept from getIntent in onCreate, but nothing else in this class reads it.
	 */
	Intent i;
	
	static ProgressBar pb;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that first loads this
	 * class. Worker threads below post every view change through it.
	 */
	static Handler uiHandler = new Handler();
	
	/**
	 * Set when the pager instantiates position 0, so it stays null until the general page has
	 * been created or restored.
	 */
	McMessageSendGeneralFragment frag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);
		
		i = getIntent();
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		// Creates the form-page singleton ahead of time if it is missing. Later getInstance calls,
		// including the pager's and the form listener's, return this same object.
		McMessageSendFormFragment.getInstance();
		
		// Create the adapter that will return a fragment for each of the primary sections
		// of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mc_message_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch has no default, and the method returns true for every item, including ones it
		// does not handle.
		switch (item.getItemId()) {
		case R.id.menu_mc_message_send:
			frag.sendMessage();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The singletons outlive the activity, so they are dropped here. A later launch then gets
		// new fragments without the previous unit, form or field values.
		McMessageSendGeneralFragment.clearInstance();
		McMessageSendFormFragment.clearInstance();
		super.onBackPressed();
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the primary sections
	 * of the app.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = McMessageSendGeneralFragment.getInstance();
				// Keeps a typed reference so the send menu item can reach the general page
				// directly.
				frag = (McMessageSendGeneralFragment)fragment;
				break;
			
			case 1:
				fragment = McMessageSendFormFragment.getInstance();
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				frag = (McMessageSendGeneralFragment) item;
			}
			return item;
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
			// Not reached in normal use, because getCount limits positions to 0 and 1.
			return null;
		}
	}
	
	/**
	 * A Runnable to hide the progress bar.
	 */
	public static class DismissProgressRunnable implements Runnable {

		@Override
		public void run() {
			// pb is the static field set in onCreate, so this always acts on the most recently
			// created activity's progress bar.
			pb.setVisibility(View.GONE);
		}

	}
	
	/**
	 * A form allowing input of general MC message information.
	 */
	public static class McMessageSendGeneralFragment extends Fragment {
		
		/**
		 * A single shared page for the whole process, handed out by getInstance and reset by
		 * clearInstance.
		 */
		private static McMessageSendGeneralFragment instance;

		View rootView;
		Activity activity;
		
		Intent i;
		
		TableLayout layout;
		
		Spinner mcUnit;
		
		Spinner formNumber;
		
		EditText userId;
		EditText sendingStatus;
		EditText deliveryPriority;
		
		String replyUnitId;
		
		DataFormatter formatter;
		
		TableRow unit;
		
		TableRow form;
		
		/**
		 * Becomes true when a form row is selected and false again when a unit is selected. It
		 * is the only check sendMessage makes before building the request.
		 */
		boolean okToSend = false;
		
		ArrayAdapter<TableRow> unitAdapter;
		ArrayAdapter<TableRow> formAdapter;
		
		public static McMessageSendGeneralFragment getInstance() {
			if (instance == null) {
				instance = new McMessageSendGeneralFragment();
			}
			return instance;
		}
		
		public static void clearInstance() {
			instance = null;
		}
		
		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_mc_message_send_general, container, false);
			layout = (TableLayout)rootView.findViewById(R.id.layoutGeneral);
			
			activity = getActivity();
			i = activity.getIntent();
			
			formatter = new DataFormatter();
			
			// When launched with a serialized TableRow under "unit", that unit is the only spinner
			// entry and the unit list is not fetched.
			if (i.hasExtra("unit")) {
				unit = (TableRow)i.getExtras().getSerializable("unit");
				replyUnitId = unit.getString("id");
			}
			
			mcUnit = (Spinner)rootView.findViewById(R.id.unitNumber);
			userId = (EditText)rootView.findViewById(R.id.userId);
			formNumber = (Spinner)rootView.findViewById(R.id.formNumber);
			sendingStatus = (EditText)rootView.findViewById(R.id.sendingStatus);
			deliveryPriority = (EditText)rootView.findViewById(R.id.priority);
			
			SharedPreferences prefs = 
					PreferenceManager.getDefaultSharedPreferences(activity);
			
			unitAdapter = new ArrayAdapter<TableRow>(activity, android.R.layout.simple_spinner_item);
			unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mcUnit.setAdapter(unitAdapter);
			mcUnit.setOnItemSelectedListener(new UnitSelectedListener());
			
			formAdapter = new ArrayAdapter<TableRow>(activity, android.R.layout.simple_spinner_item);
			formAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			formNumber.setAdapter(formAdapter);
			formNumber.setOnItemSelectedListener(new FormSelectedListener());
			
			// The user id and sending status are for display only. The delivery priority stays
			// editable and is overwritten when the selected form has its own priority.
			userId.setFocusable(false);
			sendingStatus.setFocusable(false);
			
			userId.setText(prefs.getString("currentUser", ""));
			sendingStatus.setText("0");
			deliveryPriority.setText("0");
			
			// Adding the preset unit makes the spinner select it, which triggers the listener and
			// loads that unit's forms.
			if (unit == null) {
				getAvailableTractors();
			} else {
				unitAdapter.clear();
				unitAdapter.add(unit);
			}
			
			return rootView;
		}
		
		/**
		 * Fetches the outbound ("O") forms for the given id, which callers pass as the unit's
		 * mc_control_id, from /mcmessages/forms. A null or empty id returns at once without
		 * showing the progress bar.
		 */
		private void getAvailableForms(final String id) {
			if ((id == null) || (id.equals(""))) {
				return;
			}
			
			pb.setVisibility(View.VISIBLE);
			
			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("vendorId", id);
						params.put("formType", "O");
						
						HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
								"/mcmessages/forms", params);
						
						// An empty body leaves the form list unchanged, but the progress bar is
						// still hidden below.
						if (! request.isBodyEmpty()) {
							McFormParser parser = new McFormParser();
							final List<TableRow> forms = parser.parseDataSet(request.body());
							
							// Parsing happens on the worker thread. Only the adapter changes are
							// posted, because views may be touched only on the UI thread.
							uiHandler.post(new Runnable() {
								public void run() {
									if (forms != null) {
										formAdapter.clear();
										for (TableRow f : forms) {
							            	formAdapter.add(f);
										}
							        }
								}
							});
						}
					} catch (Exception e) {
						Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results");
					}
					
					// Posted after both success and exception, so the spinner started above is
					// always hidden.
					uiHandler.post(new DismissProgressRunnable());
				}
			};

			t.start();
		}
		
		/**
		 * Loads every unit from /mcmessages/units, with no query parameters, into the unit
		 * spinner.
		 */
		private void getAvailableTractors() {
			pb.setVisibility(View.VISIBLE);
			
			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					
					try {
						HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
								"/mcmessages/units", null);
						
						if (! request.isBodyEmpty()) {
							McUnitParser parser = new McUnitParser(McUnitParser.MCUNIT_LIST);
							final List<TableRow> units = parser.parseDataSet(request.body());
							
							uiHandler.post(new Runnable() {
								public void run() {
									if (units != null) {
										unitAdapter.clear();
										// A blank row goes first, so the spinner's automatic first
										// selection lands on an empty entry rather than on a real
										// unit.
										unitAdapter.add(new TableRow());
										for (TableRow u : units) {
							            	unitAdapter.add(u);
										}
							        }
								}
							});
						}
					} catch (Exception e) {
						Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results");
					}
					
					uiHandler.post(new DismissProgressRunnable());
				}
			};
			
			t.start();
		}
		
		/**
		 * Called from the activity's menu. Before anything is sent, a form must have been picked,
		 * and the form page must yield non-empty text.
		 */
		private void sendMessage() {
			if (! okToSend) {
				Toast.makeText(getActivity(), "You must select a unit and form to send.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			McMessageSendFormFragment frag = McMessageSendFormFragment.getInstance();
			// Reads the current field values from the form-page singleton, which must already have
			// built its views through createForm.
			final String text = frag.getMessageText();
			
			final String requestText = dataToXml(text);
			
			if ((text == null) || (text.equals(""))) {
				return;
			}

			pb.setVisibility(View.VISIBLE);

			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					try {

						HttpRequest request = TmsHttpRequest.put(getActivity().getApplicationContext(), 
								"/mcmessages", requestText);
						
						// Any status below 400 counts as success, and the activity is closed. For
						// other statuses the screen stays open and no message is shown.
						if (request.code() < 400) {
							uiHandler.post(new Runnable() {
								public void run() {
									pb.setVisibility(View.GONE);
									// As on Back, the next New or Reply starts from new pages.
									McMessageSendGeneralFragment.clearInstance();
									McMessageSendFormFragment.clearInstance();
									activity.finish();
								}
							});
						}
					} catch (Exception e) {
						Log.e(Util.getTag(activity.getApplicationContext()), "Unable to parse results");
					}

					// Also runs after success; by then the bar is already hidden, so this only
					// matters for failures.
					uiHandler.post(new DismissProgressRunnable());
				}
			};

			t.start();
		}
		
		/**
		 * Builds one self-closing element, for example mc_message mc_control_id="12"
		 * mc_unit_no="T5" .../. Only the user id, delivery priority and message text go through
		 * protectSpecialCharacters, and form and unit values are inserted as they are. Both form
		 * and unit must be set, or the getString calls fail.
		 */
		private String dataToXml(String text) {
			StringBuilder builder = new StringBuilder("<mc_message ");
			builder.append("mc_control_id=\"").append(form.getString("mc_control_id")).append("\" ");
			builder.append("mc_unit_no=\"").append(unit.getString("id")).append("\" ");
			builder.append("mc_user_id=\"").append(XmlHelper.protectSpecialCharacters(userId.getText().toString())).append("\" ");
			builder.append("mc_form_number=\"").append(form.getString("id")).append("\" ");
			builder.append("mc_form_version_no=\"").append(form.getString("version_number")).append("\" ");
			builder.append("delivery_priority=\"").append(XmlHelper.protectSpecialCharacters(deliveryPriority.getText().toString())).append("\" ");
			// Fixed to "O", the same form type used when fetching forms.
			builder.append("message_type=\"").append("O").append("\" ");
			builder.append("message_send_date=\"").append(formatter.dateOutConvert(new Date(), false)).append("\" ");
			builder.append("msg_sending_status=\"").append("0").append("\" ");
			builder.append("message_text=\"").append(XmlHelper.protectSpecialCharacters(text)).append("\" ");
			builder.append("/>");
			
			return builder.toString();
		}
		
		private class UnitSelectedListener implements AdapterView.OnItemSelectedListener {

	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	// Replaces any unit passed in through the intent. Choosing another unit requests
	        	// that unit's forms.
	        	unit = (TableRow)parent.getItemAtPosition(pos);
	        	okToSend = false;
	        	formAdapter.clear();
	        	getAvailableForms(unit.getString("mc_control_id"));
	        }

	        public void onNothingSelected(AdapterView<?> arg0) {
	          // Do nothing
	        }
	    }
			
		private class FormSelectedListener implements AdapterView.OnItemSelectedListener {

	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	form = (TableRow)parent.getItemAtPosition(pos);
	        	// Rebuilds the form page for the new form before the delivery priority and the
	        	// send flag are updated.
	        	McMessageSendFormFragment.getInstance().createForm(form);
	        	// Only a non-empty priority from the form replaces what is in the field; otherwise
	        	// the user's value or "0" is kept.
	        	if (! Util.isEmptyString(form.getString("delivery_priority"))) {
	        		deliveryPriority.setText(form.getString("delivery_priority"));
	        	}
	        	okToSend = true;
	        }

	        public void onNothingSelected(AdapterView<?> arg0) {
	          // Do nothing
	        }
	    }

	}
	
	/**
	 * Creates and manages a form completion screen.
	 */
	public static class McMessageSendFormFragment extends Fragment {
		private static McMessageSendFormFragment instance;
		
		View rootView;
		
		Activity activity;
		
		Intent i;
		
		LinearLayout layout;
		
		TableRow form;
		
		/**
		 * Holds the views createForm produced, in layout order. getMessageText reads only the
		 * EditText entries from it.
		 */
		List<View> formViews = new ArrayList<View>();
		
		public static McMessageSendFormFragment getInstance() {
			if (instance == null) {
				instance = new McMessageSendFormFragment();
			}
			return instance;
		}
		
		public static void clearInstance() {
			instance = null;
		}
		
		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_mc_message_send_form, container, false);
			layout = (LinearLayout)rootView.findViewById(R.id.formLayout);
			
			activity = getActivity();
			i = activity.getIntent();
			
			return rootView;
		}
		
		/**
		 * Needs onCreateView to have run first, because it writes into layout. The form_definition
		 * string and the form id are passed to FormTranslationManager with an empty second
		 * argument, and all old views are removed first.
		 */
		private void createForm(TableRow form) {
			this.form = form;
			layout.removeAllViews();
			FormTranslationManager tm = new FormTranslationManager();
			formViews = tm.getDynamicViews(form.getString("form_definition"), "", form.getString("id"));
			for (View v : formViews) {
				layout.addView(v);
			}
		}
		
		/**
		 * Each EditText adds "|", its trimmed text and two spaces. A form with id other than "0"
		 * starts with "|", so fields "A" and "B" give "||A  |B  ". If the first field is blank,
		 * the buffer restarts as a single space, which drops that leading "|". Fields "" and "B"
		 * therefore give " |   |B  ". With id "0", a single field "A" gives "|A  ".
		 */
		private String getMessageText() {
			StringBuilder builder;
			
			if (form.getString("id").equals("0")) {
				builder = new StringBuilder(); 
			} else {
				builder = new StringBuilder("|"); 
			}
			
			boolean firstPass = true;
			
			for (View v : formViews) {
				if (v instanceof EditText) {
					EditText field = (EditText)v;
					String string = field.getText().toString().trim(); 
					if (firstPass && Util.isEmptyString(string)) {
						string = " ";
						builder = new StringBuilder(string);
					}
					firstPass = false;
					builder.append("|").append(string).append("  ");
				}
			}
			
			return builder.toString();
		}
	}

}
