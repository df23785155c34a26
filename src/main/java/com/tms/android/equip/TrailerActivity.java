/*
 * Shows one trailer record in a two-page pager: a general-fields page and, outside add and search
 * modes, a comments page. The launching intent supplies the trailer row under "data" and the mode.
 * The mode goes into a static field that the pager adapter, the options menu and the nested
 * general fragment all read, and several of them rewrite it. Menu actions either go to the general
 * fragment (search, edit, cancel, send) or open other screens keyed by the trailer id. The
 * fragment compares each field with the row to build an XML update and sends it from a background
 * task. Rows the server returns are written back into the activity's intent under "data", so later
 * menu actions see the refreshed row.
 */
package com.tms.android.equip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.dsp.LocateActivity;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.dsp.PreassignmentListActivity;
import com.tms.android.dsp.report.ParamEquipmentRevenue;
import com.tms.android.general.CommentListFragment;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowTrailer;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.TrailerParser;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Displays, edits, adds or searches a single trailer. The mode is passed in
 * the "mode" extra: 0 = add, 1 = edit, 2 = display, 3 = search.
 */
public class TrailerActivity extends LmeActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static, so the static nested fragment can read and change it without a reference to the
	 * activity. Menu edit sets it to 1; a discarded edit or a successful send sets it back to 2.
	 */
	static int MODE;
	ViewPager mViewPager;
	/**
	 * Static progress bar shown while the current-movement lookup runs and hidden in that task's
	 * onPostExecute.
	 */
	static ProgressBar pb;
	static Handler uiHandler = new Handler();
	/**
	 * A single filter array shared by every numeric field of the general fragment.
	 */
	static InputFilter[] decimalFilter = new InputFilter[] { new DecimalInputFilter() };
	/**
	 * Applied to the text part of each DateEdit in the general fragment.
	 */
	static InputFilter[] dateFilter = new InputFilter[] { new DateInputFilter() };
	/**
	 * Progress dialog that the fragment's tasks assign in onPreExecute and dismiss in
	 * onPostExecute.
	 */
	static ProgressDialog pd;
	static boolean updateSuccess = false;
	private final Handler toastHandler = new Handler();

	/**
	 * Request codes passed to startActivityForResult and matched again in the fragment's
	 * onActivityResult.
	 */
	static final int TYPE_REQUEST = 1;
	static final int FLEET_REQUEST = 2;
	
	/**
	 * Row from the launching intent. It is kept for instance-state saving only; the fragment holds
	 * its own reference, which it replaces after server calls.
	 */
	RowTrailer trailer;
	/**
	 * Set by the adapter's getItem or by onAttachFragment. The menu and back handlers call it, so
	 * it has to be assigned before they run.
	 */
	TrailerGeneralFragment frag;
	Intent i;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_generic_view_pager);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		// getSerializableExtra returns null when the extra is absent, so this can be null, for
		// example in search mode.
		this.trailer = (RowTrailer) getIntent().getSerializableExtra("data");
		this.i = getIntent();
		// Display mode (2) is the default when no mode is given. This has to be set before the
		// adapter below is built, because the adapter's constructor reads MODE to fix the page
		// count.
		TrailerActivity.MODE = getIntent().getIntExtra("mode", 2);
				
		// Set up the ViewPager with the sections adapter.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Hides the shared progress bar when run. View changes must happen on the UI thread, so post
	 * it there.
	 */
	class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets the static fragment show a long toast through a cast of getActivity().
	 */
	public void showMessageToast(String msg) {
		Toast.makeText(TrailerActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts the background lookup. Its result either opens the movement screen or shows a short
	 * toast.
	 */
	public void showCurrentMovement(String moveId) {
		ShowCurrentMovementTask scmt = new ShowCurrentMovementTask();
		scmt.execute(moveId);
	}

	/**
	 * Called by the fragment's changeEditMode just before it invalidates the menu, so the rebuilt
	 * menu sees the new flag.
	 */
	public void setEditMode(boolean isEditMode) {
		editMode = isEditMode;
	}

	public boolean getEditMode() {
		return editMode;
	}

	boolean editMode;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trailer, menu);

		if (TrailerActivity.MODE != 3) {
			// Add mode forces the edit flag, so the first menu build already shows send and
			// cancel.
			if (TrailerActivity.MODE == 0) {
				this.editMode = true;
			}

			for (int i = 0; i < menu.size(); i++) {
				switch (menu.getItem(i).getItemId()) {
					case R.id.menu_advanced_search:
						menu.getItem(i).setVisible(false);
						break;
						
					case R.id.menu_images:
						if (editMode || !ContextWrapper.META.hasImagingPerms("trailer")) {
							menu.getItem(i).setVisible(false);
						}
						break;
						
					case R.id.menu_cancel:
						if (!editMode) {
							menu.getItem(i).setVisible(false);
						}
						break;

					case R.id.menu_edit:
						// Edit is offered only with the update-action permission on the trailer
						// entry screen.
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTrailer", "toolbar:updateAction")) {
							menu.getItem(i).setVisible(false);
						}
						break;

					case R.id.menu_send:
						if (!editMode) {
							menu.getItem(i).setVisible(false);
						}
						break;

					case R.id.menu_movement:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement")) {
							menu.getItem(i).setVisible(false);
						}
						break;

					case R.id.menu_preassignment:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelPreassignmentGrid")) {
							menu.getItem(i).setVisible(false);
						}
						break;

					case R.id.menu_move:
						// Move needs a named action permission on the movement screen, not only
						// access to that screen.
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryMovement", "Action - Move Trailer")) {
							menu.getItem(i).setVisible(false);
						}
						break;
						
					case R.id.menu_trailer_revenue:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamTrailerRevenue")) {
							menu.getItem(i).setVisible(false);
						}
						break;
				}
			}
		} else {
			// Hide these menu items in search mode.
			menu.setGroupVisible(R.id.menuGroup_trailer_main, false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent i = getIntent();
		// The trailer is read from the current intent, not from the field set in onCreate. The
		// tasks put the server's updated or newly created row back into this intent, so the ids
		// used below follow the latest save.
		RowTrailer trailer = (RowTrailer) i.getExtras().getSerializable("data");
		Intent trailerRevenueReport;
		
		switch (item.getItemId()) {
			case R.id.menu_advanced_search:
				// Searching is done by the fragment, because it owns the field views.
				frag.performSearch();
				break;

			case R.id.menu_images:
				Intent imagesIntent = new Intent();
				imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
				imagesIntent.putExtra("type", "E");
				imagesIntent.putExtra("id", trailer.getId());
				startActivity(imagesIntent);
				break;
				
			case R.id.menu_cancel:
				frag.cancelEdit();
				break;

			case R.id.menu_edit:
				// MODE must be 1 before changeEditMode runs, because setFieldsEnabled checks it to
				// keep the id field locked while editing an existing trailer.
				TrailerActivity.MODE = 1;
				frag.changeEditMode(true);
				break;

			case R.id.menu_send:
				frag.sendUpdateRequest();
				break;

			case R.id.menu_movement:
				// An empty or missing id still starts the task; the task shows a toast when
				// nothing is parsed.
				String movementId = trailer.getString("__currentMovementId");
				this.showCurrentMovement(movementId);
				break;

			case R.id.menu_preassignment:
				Intent preassignmentsListActivity = new Intent();
				preassignmentsListActivity.setClass(getApplicationContext(), PreassignmentListActivity.class);
				// The array elements are passed as-is under "params" to the preassignment list.
				String[] params = { "L", trailer.getId() };
				preassignmentsListActivity.putExtra("params", params);
				startActivity(preassignmentsListActivity);
				break;

			case R.id.menu_move:
				Intent intent = new Intent(getApplicationContext(), LocateActivity.class);
				intent.putExtra("equipmentId", trailer.getId());
				intent.putExtra("type", "TRAILER");
				startActivity(intent);
				break;
				
			case R.id.menu_trailer_revenue:
				trailerRevenueReport = new Intent();
				trailerRevenueReport.setClass(getApplicationContext(), ParamEquipmentRevenue.class);
				trailerRevenueReport.putExtra("id", trailer.getId());
				trailerRevenueReport.putExtra("rowType", "l");
				startActivity(trailerRevenueReport);
				break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		// A general page restored by the pager after a restart is not passed through getItem.
		if (fragment instanceof TrailerGeneralFragment) {
			// If this were missing, frag would stay null after a restore and the menu and back
			// handlers would throw.
			this.frag = (TrailerGeneralFragment) fragment;
		}
	}

	public void onBackPressed() {
		// While adding or editing, back goes through cancelEdit. That may ask to discard changes,
		// or may finish the activity in add mode, instead of leaving straight away.
		if ((TrailerActivity.MODE == 1) || (TrailerActivity.MODE == 0)) {
			frag.cancelEdit();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep the current trailer in case the activity gets torn down.
		if (this.trailer != null) {
			outState.putSerializable("trailer", this.trailer);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The row is restored only when onCreate found none in the intent, so a row from the
		// intent takes precedence over the saved one.
		if (this.trailer == null && savedInstanceState.containsKey("trailer")) {
			this.trailer = (RowTrailer) savedInstanceState.getSerializable("trailer");
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Both flags are captured once, at construction. Later MODE changes, such as add becoming
		 * display after a save, do not change the page count.
		 */
		boolean searchMode = false;
		boolean addMode = false;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			searchMode = (TrailerActivity.MODE == 3);
			addMode = (TrailerActivity.MODE == 0);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
				case 0:
					fragment = new TrailerGeneralFragment();
					TrailerActivity.this.frag = (TrailerGeneralFragment) fragment;
					break;
					
				case 1:
					if (!searchMode && !addMode) {
						fragment = new CommentListFragment();
					}
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// For example, MODE 0 or 3 gives a single page, and MODE 1 or 2 gives two.
			return (searchMode || addMode) ? 1 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale. Positions past 1 return null.
			Locale l = Locale.getDefault();

			String s = null;
			switch (position) {
				case 0:
					s = getString(R.string.activity_general_general_title).toUpperCase(l);
					break;
					
				case 1:
					s = getString(R.string.activity_comments_list_title).toUpperCase(l);
					break;
			}
			return s;
		}
	}

	/**
	 * Fetches one movement by id on a background thread and opens its detail screen on the UI
	 * thread.
	 */
	class ShowCurrentMovementTask extends AsyncTask<String, Void, List<RowMovement>> {
		@Override
		protected void onPreExecute() {
			TrailerActivity.pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<RowMovement> doInBackground(String... moveId) {
			MovementParser mParser;
			List<RowMovement> list = null;

			try {
				// The id is joined into the path as a string, so a null id becomes the literal
				// text "null".
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + moveId[0], null);
				
				if (!request.isBodyEmpty()) {
					mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
					list = mParser.parseDataSet(request.body());		
				}
			} catch (Exception ex) {
				// Any failure, whether network or parsing, is only logged. The list stays null and
				// onPostExecute shows the not-found toast.
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
			}

			return list;
		}

		@Override
		protected void onPostExecute(List<RowMovement> singleMovement) {
			// The bar is hidden before the branch, so it goes away on success and on failure
			// alike.
			TrailerActivity.pb.setVisibility(View.GONE);

			// Only the first parsed movement is shown; any others are ignored.
			if (singleMovement != null && singleMovement.size() > 0) {
				Intent movementActivity = new Intent();
				movementActivity.setClass(getApplicationContext(), MovementActivity.class);
				movementActivity.putExtra("mode", 2);
				// Mode 2 asks the movement screen to open for display.
				movementActivity.putExtra("data", singleMovement.get(0));
				startActivity(movementActivity);
			} else {
				Toast.makeText(getApplicationContext(), "No current movement found.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the general trailer fields and handles searching, adding and editing.
	 */
	public static class TrailerGeneralFragment extends Fragment {
		@InjectView(R.id.tableLayout) TableLayout layout;
		@InjectView(R.id.id) EditText id;
		@InjectView(R.id.isEmpty) Spinner isEmpty;
		@InjectView(R.id.type) ThumbEdit type;
		@InjectView(R.id.make) EditText make;
		@InjectView(R.id.year) EditText year;		
		@InjectView(R.id.height) EditText height;
		@InjectView(R.id.width) EditText width;
		@InjectView(R.id.volume) EditText volume;
		@InjectView(R.id.minTemp) EditText minTemp;
		@InjectView(R.id.maxTemp) EditText maxTemp;
		@InjectView(R.id.serialNumber) EditText serialNo;
		@InjectView(R.id.owner) EditText owner;
		@InjectView(R.id.group) ThumbEdit fleet;
		@InjectView(R.id.serviceStatus) Spinner serviceStatus;
		@InjectView(R.id.inServiceDate) DateEdit inServiceDate;
		@InjectView(R.id.outOfServiceDate) DateEdit outServiceDate;
		@InjectView(R.id.inspectionDate) DateEdit inspectionDate;
		@InjectView(R.id.length) EditText length;
		@InjectView(R.id.licenseNo) EditText licenseNo;
		@InjectView(R.id.licenseState) EditText licenseState;
		@InjectView(R.id.licenseExpiration) DateEdit licenseExpiration;
		
		Activity activity;
		RowTrailer trailer;
		Intent i;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate, then bind: the injected views are null until ButterKnife.inject runs, and
			// everything below uses them.
			rootView = inflater.inflate(R.layout.fragment_trailer_general, container, false);
			ButterKnife.inject(this, rootView);
			// Rows naming trailer fields that must not be edited. They are consulted only by
			// setEditPermissions.
			perms = ContextWrapper.META.getTableEditDenies("trailer");
			activity = getActivity();
			// This is the same intent object that the tasks write refreshed rows into, so
			// setupDisplay can fall back to it.
			i = activity.getIntent();

			type.setThumbKind("TRAILER_EQUIPTYPE");
			type.getIntent().setClass(getActivity().getApplicationContext(),
					ThumbListActivity.class);
			type.setButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The picker opens only while the text part is focusable, which
					// setFieldsEnabled and setEditPermissions control, so a locked field cannot be
					// changed through its button.
					if (type.getEditText().isFocusable()) {
						startActivityForResult(type.getIntent(),
								TrailerActivity.TYPE_REQUEST);
					}
				}
			});

			fleet.setThumbKind("TRAILER_FLEET_ACTIVE");
			fleet.getIntent().setClass(
					getActivity().getApplicationContext(),
					ThumbListActivity.class);
			fleet.setButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (fleet.getEditText().isFocusable()) {
						startActivityForResult(fleet.getIntent(),
								TrailerActivity.FLEET_REQUEST);
					}
				}
			});

			year.setFilters(TrailerActivity.decimalFilter);
			height.setFilters(TrailerActivity.decimalFilter);
			width.setFilters(TrailerActivity.decimalFilter);
			volume.setFilters(TrailerActivity.decimalFilter);
			width.setFilters(TrailerActivity.decimalFilter);
			length.setFilters(TrailerActivity.decimalFilter);
			minTemp.setFilters(TrailerActivity.decimalFilter);
			maxTemp.setFilters(TrailerActivity.decimalFilter);

			inspectionDate.getEditText().setFilters(TrailerActivity.dateFilter);
			inServiceDate.getEditText().setFilters(TrailerActivity.dateFilter);
			outServiceDate.getEditText().setFilters(TrailerActivity.dateFilter);
			licenseExpiration.getEditText().setFilters(TrailerActivity.dateFilter);
			
			// Hides configured fields before the mode setup below fills or unlocks them.
			LmeUtil.setFieldsHidden(layout, "trailer");

			// Search gets empty editable fields. Add fetches a default row asynchronously, then
			// displays it and enters edit mode. Edit and display show the row read-only.
			if (TrailerActivity.MODE == 3) {
				setupSearch();
			} else if (TrailerActivity.MODE == 0) {
				GetDefaultTrailerTask gdtt = new GetDefaultTrailerTask();
				gdtt.execute();
			} else {
				setupDisplay();
			}

			return rootView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops the injected view references when the fragment is destroyed.
			ButterKnife.reset(this);
		}
		
		private void setupSearch() {
			setFieldsEnabled(true);
			activity.setTitle("Trailer Search");

			type.setThumbVisible(true);
			fleet.setThumbVisible(true);
			owner.setTextColor(Color.BLACK);

			// Date fields switch to their search form only here, not in the other modes.
			inspectionDate.setSearchMode();
			inServiceDate.setSearchMode();
			outServiceDate.setSearchMode();
			licenseExpiration.setSearchMode();
		}

		/**
		 * Text fields get both setFocusable and setFocusableInTouchMode, because touch input needs
		 * the second. Spinners are toggled with setEnabled instead.
		 */
		private void setFieldsEnabled(boolean enabled) {
			isEmpty.setEnabled(enabled);

			id.setFocusable(enabled);
			id.setFocusableInTouchMode(enabled);
			make.setFocusable(enabled);
			year.setFocusable(enabled);

			type.setFocusable(enabled);
			height.setFocusable(enabled);
			width.setFocusable(enabled);
			volume.setFocusable(enabled);
			minTemp.setFocusable(enabled);
			maxTemp.setFocusable(enabled);
			serialNo.setFocusable(enabled);
			owner.setFocusable(enabled);
			fleet.setFocusable(enabled);
			serviceStatus.setEnabled(enabled);			
			inServiceDate.setFocusable(enabled);
			outServiceDate.setFocusable(enabled);
			inspectionDate.setFocusable(enabled);

			length.setFocusable(enabled);
			licenseNo.setFocusable(enabled);
			licenseState.setFocusable(enabled);
			licenseExpiration.setFocusable(enabled);
			
			make.setFocusableInTouchMode(enabled);
			year.setFocusableInTouchMode(enabled);

			type.setThumbVisible(enabled);
			fleet.setThumbVisible(enabled);
			height.setFocusableInTouchMode(enabled);
			width.setFocusableInTouchMode(enabled);
			volume.setFocusableInTouchMode(enabled);
			minTemp.setFocusableInTouchMode(enabled);
			maxTemp.setFocusableInTouchMode(enabled);
			serialNo.setFocusableInTouchMode(enabled);
			owner.setFocusableInTouchMode(enabled);
			fleet.setFocusableInTouchMode(enabled);

			length.setFocusableInTouchMode(enabled);
			licenseNo.setFocusableInTouchMode(enabled);
			licenseState.setFocusableInTouchMode(enabled);
			// While editing an existing trailer the id stays locked even when enabling. In add
			// mode it is left editable, so a new id can be typed.
			if (TrailerActivity.MODE == 1) {
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			}
		}

		/**
		 * For each deny row, the "item" value is compared with each view's tag, and only the first
		 * matching view is changed. Text fields lose touch focus, thumb and date edits switch to
		 * display mode, and spinners are disabled. For example, a row whose item equals the make
		 * tag leaves make read-only while the other fields stay editable. It runs after fields are
		 * enabled, so the denials win.
		 */
		private void setEditPermissions() {
			for (TableRow row: this.perms) {
				if (row.getString("item").equals(isEmpty.getTag().toString())) {
					isEmpty.setEnabled(false);
				} else if (row.getString("item").equals(make.getTag().toString())) {
					make.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(year.getTag().toString())) {
					year.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(type.getTag().toString())) {
					type.setDisplayMode();
				} else if (row.getString("item").equals(height.getTag().toString())) {
					height.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(width.getTag().toString())) {
					width.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(volume.getTag().toString())) {
					volume.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(minTemp.getTag().toString())) {
					minTemp.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(maxTemp.getTag().toString())) {
					maxTemp.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(serialNo.getTag().toString())) {
					serialNo.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(owner.getTag().toString())) {
					owner.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(fleet.getTag().toString())) {
					fleet.setDisplayMode();
				} else if (row.getString("item").equals(serviceStatus.getTag().toString())) {
					serviceStatus.setEnabled(false);
				} else if (row.getString("item").equals(inServiceDate.getTag().toString())) {
					inServiceDate.setDisplayMode();
				} else if (row.getString("item").equals(outServiceDate.getTag().toString())) {
					outServiceDate.setDisplayMode();
				} else if (row.getString("item").equals(inspectionDate.getTag().toString())) {
					inspectionDate.setDisplayMode();
				} else if (row.getString("item").equals(length.getTag().toString())) {
					length.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(licenseNo.getTag().toString())) {
					licenseNo.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(licenseState.getTag().toString())) {
					licenseState.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(licenseExpiration.getTag().toString())) {
					licenseExpiration.setDisplayMode();
				}			
			}
		}

		/**
		 * The intent's "data" row is used only when no trailer is held yet. The tasks assign
		 * trailer directly, so after a save this shows the returned row.
		 */
		private void setupDisplay() {
			setFieldsEnabled(false);
			activity.setTitle("Trailer");

			if (this.trailer == null) {
				this.trailer = (RowTrailer) i.getSerializableExtra("data");
			}

			id.setText(this.trailer.getId());

			// Type is shown as "code : description". For example, code "V53" and description "Van"
			// give "V53 : Van". changeEditMode later cuts this back to the part before " : ".
			StringBuilder typeString = new StringBuilder();

			if (!Util.isEmptyString(this.trailer.getString(type.getTag().toString()))) {
				typeString.append(this.trailer.getString(type.getTag().toString())).append(" : ");
			}

			if (!Util.isEmptyString(this.trailer.getString("__trailerTypeDescr"))) {
				typeString.append(this.trailer.getString("__trailerTypeDescr"));
			}

			type.setText(typeString.toString());
			type.setThumbVisible(false);

			// Fleet is shown in the same "code : description" shape, with the separator added only
			// in front of a non-empty description.
			StringBuilder fleetString = new StringBuilder();

			if (!Util.isEmptyString(this.trailer.getString(fleet.getTag().toString()))) {
				fleetString.append(this.trailer.getString(fleet.getTag().toString()));
			}

			if (!Util.isEmptyString(this.trailer.getString("__fleetDescr"))) {
				fleetString.append(" : ").append(this.trailer.getString("__fleetDescr"));
			}

			fleet.setText(fleetString.toString());
			fleet.setThumbVisible(false);

			make.setText(this.trailer.getString(make.getTag().toString()));
			year.setText(this.trailer.getString(year.getTag().toString()));
			height.setText(this.trailer.getString(height.getTag().toString()));
			length.setText(this.trailer.getString(length.getTag().toString()));
			width.setText(this.trailer.getString(width.getTag().toString()));
			volume.setText(this.trailer.getString(volume.getTag().toString()));
			minTemp.setText(this.trailer.getString(minTemp.getTag().toString()));
			maxTemp.setText(this.trailer.getString(maxTemp.getTag().toString()));
			serialNo.setText(this.trailer.getString(serialNo.getTag().toString()));
			licenseNo.setText(this.trailer.getString(licenseNo.getTag().toString()));
			licenseState.setText(this.trailer.getString(licenseState.getTag().toString()));

			licenseExpiration.setDate(this.trailer.getDate(licenseExpiration.getTag().toString()));
			licenseExpiration.setDisplayMode();

			owner.setText(this.trailer.getString(owner.getTag().toString()));

			inServiceDate.setDate(this.trailer.getDate(inServiceDate.getTag().toString()));
			inServiceDate.setDisplayMode();
			outServiceDate.setDate(this.trailer.getDate(outServiceDate.getTag().toString()));
			outServiceDate.setDisplayMode();
			inspectionDate.setDate(this.trailer.getDate(inspectionDate.getTag().toString()));
			inspectionDate.setDisplayMode();

			// Position 1 means true and position 2 means false. getChanges reads the value back
			// with the same position-1 test.
			isEmpty.setSelection(this.trailer.getBoolean(isEmpty.getTag().toString()) ? 1 : 2);
			// Selects the entry whose first character matches the stored value. getChanges
			// likewise compares only first characters.
			serviceStatus.setSelection(Util.getSpinnerFirstCharPosition(serviceStatus, this.trailer.getString(serviceStatus.getTag().toString())));
		}

		private void performSearch() {
			// Reads the search values from the layout's fields and turns them into request
			// parameters. Each pair is logged at debug level before the search screen is opened.
			HashMap<String, String> values = LmeUtil.getSearchValuesAsMap(layout);
			HashMap<String, String> params = RowTrailer.buildSearchXml(values);
			
			for (String s: params.keySet()) {
				Log.d(Util.getTag(getActivity().getApplicationContext()), s + ": " + params.get(s));
			}

			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity().getApplicationContext(), TrailerSearchActivity.class);
			searchIntent.putExtra("params", params);
			startActivity(searchIntent);
		}

		/**
		 * Order matters here. The activity flag is set first and the menu invalidated so it
		 * rebuilds with the right items. Next the fields are unlocked or locked. Entering edit
		 * mode then switches the date edits, strips descriptions and finally applies the per-field
		 * denials.
		 */
		public void changeEditMode(boolean isEditMode) {
			((TrailerActivity) getActivity()).setEditMode(isEditMode);
			ActivityCompat.invalidateOptionsMenu(getActivity());
			setFieldsEnabled(isEditMode);

			if (isEditMode) {
				inServiceDate.setEditMode();
				outServiceDate.setEditMode();
				inspectionDate.setEditMode();
				licenseExpiration.setEditMode();

				if (!Util.isEmptyString(type.getText())) {
					// For example, "V53 : Van" becomes "V53". The field then holds the bare code
					// that getChanges compares with the stored value and that the picker result
					// replaces.
					String[] tokens = type.getText().split(" : ");
					type.setText(tokens[0]);
				}

				if (!Util.isEmptyString(fleet.getText())) {
					String[] tokens = fleet.getText().split(" : ");
					fleet.setText(tokens[0]);
				}

				setEditPermissions();
			} else {
				inServiceDate.setDisplayMode();
				outServiceDate.setDisplayMode();
				inspectionDate.setDisplayMode();
				licenseExpiration.setDisplayMode();
			}
		}

		/**
		 * Discarding in edit mode leaves edit mode, sets MODE to 2 and redraws from the row to
		 * undo the typed values. Discarding in add mode finishes the activity. With no changes the
		 * same happens without a prompt, and without the redraw.
		 */
		private void cancelEdit() {
			HashMap<String, Object> results = getChanges();
			// getChanges always puts a Boolean under this key, so the unboxing cannot meet a
			// missing value.
			boolean hasChanged = (Boolean) results.get("hasChanged");

			if (hasChanged) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage(getResources().getString(R.string.cancel_message));
				alert.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.menu_discard),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (TrailerActivity.MODE == 1) {
									changeEditMode(false);
									TrailerActivity.MODE = 2;
									setupDisplay();
								} else if (TrailerActivity.MODE == 0) {
									getActivity().finish();
								}
							}
					})
					.setNegativeButton(getResources().getString(R.string.menu_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
			} else {
				if (TrailerActivity.MODE == 1) {
					changeEditMode(false);
					TrailerActivity.MODE = 2;
				} else if (TrailerActivity.MODE == 0) {
					getActivity().finish();
				}
			}
		}

		/**
		 * Compares each field with the held row through Util.hasChanged and appends only the
		 * changed fields to the XML. It returns a map holding a Boolean under "hasChanged" and the
		 * XML string under "xml". sendUpdateRequest uses both; cancelEdit uses only the flag.
		 */
		private HashMap<String, Object> getChanges() {
			HashMap<String, Object> results = new HashMap<String, Object>();
			boolean hasChanged = false;

			// The XML is built as one self-closing element whose attributes are appended field by
			// field, each followed by a trailing space. The closing "/>" comes after the last field, so
			// it must stay the last append.
			StringBuilder xml = new StringBuilder("<trailer ");

			// The id attribute is always written, so the server can tell which trailer is meant.
			// It comes from the row when the row has one, otherwise from the typed id field, as
			// when adding.
			if (!Util.isEmptyString(this.trailer.getId())) {
				xml.append("id=\"").append(this.trailer.getId()).append("\" ");
			} else {
				XmlHelper.getEditTextXmlForUpdate(xml, id);
			}

			if (Util.hasChanged(trailer.getString(make.getTag().toString()), make.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, make);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(year.getTag().toString()), year.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, year);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(type.getTag().toString()), type.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, type);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(height.getTag().toString()), height.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, height);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(width.getTag().toString()), width.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, width);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(volume.getTag().toString()), volume.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, volume);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(minTemp.getTag().toString()), minTemp.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, minTemp);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(maxTemp.getTag().toString()), maxTemp.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, maxTemp);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(serialNo.getTag().toString()), serialNo.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, serialNo);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(owner.getTag().toString()), owner.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, owner);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(fleet.getTag().toString()), fleet.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, fleet);
				hasChanged = true;
			}

			String svcStatusFromRow = trailer.getString(serviceStatus.getTag().toString());
			String svcStatusPick = serviceStatus.getSelectedItem().toString();
			// An empty pick is compared with the whole stored value.
			if (svcStatusPick.isEmpty() && Util.hasChanged(svcStatusFromRow, svcStatusPick)) {
				String val = String.valueOf(svcStatusPick);
				xml.append(serviceStatus.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
				hasChanged = true;
			} else if (!svcStatusPick.isEmpty() && Util.hasChanged(svcStatusFromRow.concat(" ").charAt(0), svcStatusPick.charAt(0))) {
				String val = String.valueOf(svcStatusPick.charAt(0));
				xml.append(serviceStatus.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
				hasChanged = true;
			}	

			if (Util.hasChanged(trailer.getDate(inServiceDate.getTag().toString()), inServiceDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, inServiceDate);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getDate(outServiceDate.getTag().toString()), outServiceDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, outServiceDate);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getDate(inspectionDate.getTag().toString()), inspectionDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, inspectionDate);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(length.getTag().toString()), length.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, length);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(licenseNo.getTag().toString()), licenseNo.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, licenseNo);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getString(licenseState.getTag().toString()), licenseState.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, licenseState);
				hasChanged = true;
			}

			if (Util.hasChanged(trailer.getDate(licenseExpiration.getTag().toString()), licenseExpiration.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, licenseExpiration);
				hasChanged = true;
			}

			// Position 1 counts as true, matching how setupDisplay selected it.
			if (Util.hasChanged(trailer.getBoolean(isEmpty.getTag().toString()), isEmpty.getSelectedItemPosition() == 1 ? true : false)) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, isEmpty);
				hasChanged = true;
			}	
			xml.append("/>"); // Close off the basic XML tag.

			results.put("hasChanged", hasChanged);
			results.put("xml", xml.toString());

			return results;
		}

		private void sendUpdateRequest() {
			// Position 0 of the service status is rejected before any diff or request.
			if (serviceStatus.getSelectedItemPosition() == 0) {
				((TrailerActivity) getActivity()).showMessageToast("You must select a valid service status.");
			} else {
				HashMap<String, Object> results = getChanges();
				boolean hasChanged = (Boolean) results.get("hasChanged");
				String xml = (String) results.get("xml");

				if (!hasChanged) {
					((TrailerActivity) getActivity()).showMessageToast("No values have changed.");
					// With nothing to send, the fragment leaves edit mode directly instead of
					// calling the server.
					changeEditMode(false);
				} else {
					new SendUpdateTrailerTask().execute(xml);
				}
			}
		}

		/**
		 * Picker results arrive in the "result" extra and replace the thumb field's text.
		 * Cancelled pickers (any result other than RESULT_OK) leave it unchanged.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// See which child activity is calling us back.
			switch (requestCode) {
				case TrailerActivity.TYPE_REQUEST:
					if (resultCode == Activity.RESULT_OK) {
						this.type.setText(data.getStringExtra("result"));
					}
					break;

				case TrailerActivity.FLEET_REQUEST:
					if (resultCode == Activity.RESULT_OK) {
						fleet.setText(data.getStringExtra("result"));
					}
					break;

				default:
					break;
			}
		}

		/**
		 * Gets a new trailer entity from the server so it can be populated.
		 */
		class GetDefaultTrailerTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				TrailerActivity.pd = ProgressDialog.show(getActivity(), "",
						"Getting default trailer information...");
			}

			@Override
			protected Void doInBackground(Void... params) {
				TrailerParser parser;

				try {
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/trailers/new", null);

				// A response counts only when it has a body and a status below 400. Otherwise
				// trailer stays null and onPostExecute shows the failure toast.
				if (!request.isBodyEmpty() && request.code() < 400) {
					parser = new TrailerParser(TrailerParser.TRAILER_DETAIL);
					List<RowTrailer> trailers = parser.parseDataSet(request.body());

					if (trailers.size() > 0) {
						trailer = trailers.get(0);
						// Writing the row into the intent lets the menu handlers and
						// setupDisplay's fallback see the new row.
						getActivity().getIntent().putExtra("data", trailer);
					}
				}
				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default trailer due to " + ex.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				TrailerActivity.pd.dismiss();

				// setupDisplay runs before changeEditMode, so the fields are filled and then
				// unlocked, and the type and fleet text is reduced to codes for editing.
				if (trailer != null) {
					setupDisplay();
					changeEditMode(true);
					id.requestFocus();
				} else {
					((TrailerActivity) getActivity()).showMessageToast("Could not get default trailer values.");
				}
			}
		}

		/**
		 * Adding uses PUT "/trailers/create"; editing uses PUT "/trailers/update" with
		 * includeComments set to true. A non-empty response below 400 replaces the trailer and
		 * counts as success. A status of 400 or more keeps the body as the toast message. An empty
		 * body, or any exception, leaves a fixed reload message.
		 */
		class SendUpdateTrailerTask extends AsyncTask<String, Void, Void> {
			/**
			 * A per-task flag, set in doInBackground and read in onPostExecute.
			 */
			boolean updateSuccess = false;
			String message = "";

			@Override
			protected void onPreExecute() {
				TrailerActivity.pd = ProgressDialog.show(getActivity(), "",
						"Updating trailer...");
			}

			@Override
			protected Void doInBackground(String... xml) {
				TrailerParser parser;

				try {
					HttpRequest request;

					if (TrailerActivity.MODE == 0) {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/trailers/create", xml[0]);
					} else {
						HashMap<String, String> params = new HashMap<String,String>();
						params.put("includeComments", "true");
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/trailers/update", params, xml[0]);
					}

					if (!request.isBodyEmpty()) {
						if (request.code() < 400) {
							parser = new TrailerParser(TrailerParser.TRAILER_DETAIL);
							List<RowTrailer> trailers = parser.parseDataSet(request.body());

							if (trailers.size() > 0) {
								trailer = trailers.get(0);
								getActivity().getIntent().putExtra("data", trailer);
							}

							// Success is set only after parsing, so an exception while parsing
							// leaves it false and the catch supplies the message.
							updateSuccess = true;
						} else {
							updateSuccess = false;
							message = (request.body());
						}
					} else {
						updateSuccess = false;
						throw new Exception("Trailer data could not be received from the server.");
					}

				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload trailer data due to " + ex.getMessage());
					message = "Unable to reload trailer data. Please requery the trailer manually.";
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				TrailerActivity.pd.dismiss();

				if (updateSuccess) {
					// The add-success toast must be decided before MODE is reset to 2 below.
					// Leaving edit mode comes last, so the menu rebuilds for display.
					setupDisplay();

					if (TrailerActivity.MODE == 0) {
						Toast.makeText(getActivity(), "Trailer added successfully.", Toast.LENGTH_SHORT).show();
					}

					TrailerActivity.MODE = 2;
					changeEditMode(false);
				} else {
					// The error text is passed through TmsHttpRequest.cleanErrorResponse before it
					// is shown.
					Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_SHORT).show();
				}
			}
		}

		View rootView;
		/**
		 * Filled in onCreateView and read only by setEditPermissions.
		 */
		List<TableRow> perms;
	}
}
