/*
 * Shows one movement record, taken from the launching intent's "data" extra, in a set of swipeable
 * tabs, and runs the actions offered for it from the options menu. The menu is filtered by
 * permission checks in ContextWrapper.META and by the movement's brokerage flag, status and lock
 * owner. Each action either starts another screen or makes an HTTP call on a worker thread, which
 * posts its results back through the static uiHandler. After a successful change,
 * requeryMovementData fetches the movement again and writes it into the intent. setupDisplay then
 * refreshes both fragment singletons and the menu from that copy.
 */
package com.tms.android.dsp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.drs.WireListActivity;
import com.tms.android.dsp.report.RateConfirmationSendActivity;
import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.McUnitParser;
import com.tms.android.lib.parsers.MovementParser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds the current movement in two places, the movement field and the intent's "data" extra, and
 * keeps them in step after a requery or a lock.
 */
public class MovementActivity extends LmeActivity {
	
	/**
	 * Request code for the extra pay screen. onActivityResult handles it exactly like
	 * DISPATCH_REQUEST_CODE. It shares the value 1 with REQUEST_LOCK_NO, but that constant is only
	 * sent as a notification type, never used as a request code.
	 */
	public static final int EXTRA_PAY_REQUEST = 1;
	static final int DISPATCH_REQUEST_CODE = 0;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * initialises the class. Worker threads use it to run UI work and to dismiss pd.
	 */
	static Handler uiHandler = new Handler();
	/**
	 * Launching intent. It doubles as the store for the latest movement row: requery and lock
	 * write the row back into its "data" extra, and the menu, setupDisplay and the tab titles read
	 * it from there.
	 */
	Intent i;
	/**
	 * Set by the pager adapter when it creates the general and override tabs. performSearch reads
	 * the form values from both, so the general tab must exist before a search runs.
	 */
	MovementGeneralFragment gFrag;
	MovementOverrideFragment oFrag;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Shared by the tender, zmit, unit-loading and requery flows. Each ProgressDialog.show
	 * replaces it, and DissmissProgressDialogRunnable dismisses whichever dialog it holds when it
	 * runs.
	 */
	private ProgressDialog pd;
	/**
	 * True when the intent carries a "searchMode" extra. The screen is then a search form with two
	 * tabs and a reduced menu.
	 */
	boolean searchMode;
	/**
	 * Worker threads use this copy's "id" for the lock, unlock, lock request and requery calls. It
	 * is replaced by the row a requery returns.
	 */
	RowMovement movement;
	private final Handler toastHandler = new Handler();
	/**
	 * Spinner items for the zmit dialogs. getDefaultMcUnit fills it before either dialog opens.
	 */
	ArrayAdapter<TableRow> unitAdapter;
	/**
	 * Shown while the brokerage flag, lock, unlock and lock request calls run. Each of these paths
	 * except a successful flag change hides it again.
	 */
	public static ProgressBar pb;
	/**
	 * Notification types sent with a pending lock request, one for each button in the lock request
	 * dialog.
	 */
	static final int REQUEST_LOCK_NO = 1,
					 REQUEST_LOCK_YES = 2,
					 REQUEST_LOCK_EMAIL = 3,
					 REQUEST_LOCK_RAPID_ALERT = 4;
	/**
	 * Turns the lock clock minutes into the alarm time in lockMovement.
	 */
	static final long ONE_MINUTE_IN_MILLIS = 60000;// milliseconds

	/**
	 * Maps a tab position to the fragment the adapter created for it. getPageTitle looks up the
	 * stops fragment here to add the stop count.
	 */
	HashMap<Integer, Fragment> fragmentHashMap = new HashMap<Integer, Fragment>();
	transient SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);
				
		i = getIntent();
		// May be null when the intent has no "data" extra. onRestoreInstanceState only fills it in
		// that case.
		this.movement = (RowMovement)i.getSerializableExtra("data");
		pb = (ProgressBar) findViewById(R.id.progressBar);
		// Hidden until a background call shows it.
		pb.setVisibility(View.GONE);
		unitAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The presence of the extra decides search mode; its value is never read.
		searchMode = i.hasExtra("searchMode");
		// Create the adapter that will return a fragment for each section.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), searchMode);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Returns the adapter that setupDisplay updates with the brokerage flag before it refreshes
	 * the tab titles.
	 */
	@Override
	public SectionsPagerAdapter getPagerAdapter() {
		return mSectionsPagerAdapter;
	}

	/**
	 * Called by OS when the options menu is created.
	 * 
	 * @param menu
	 *            Menu object to populate.
	 * @return True.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item starts visible. The loop below only hides items, and any item id it does not
		// list stays visible.
		getMenuInflater().inflate(R.menu.movement, menu);
		// Used by the lock and unlock rules below to compare against the movement's
		// "locked_user_id".
		String currentUserId = RowUsers.getCurrentUser().getId();
		
		//outside search mode hide items by permission and movement state; in search mode hide the main group
		if(!i.hasExtra("searchMode")){
			// Read from the intent rather than the field. After a requery or lock writes the new
			// row into the intent, invalidateOptionsMenu rebuilds the menu from current data.
			RowMovement move = (RowMovement)this.i.getExtras().getSerializable("data"); 
			
			boolean isBrokerage = move.getBoolean("brokerage");
			
			for(int x=0; x<menu.size(); x++){
				switch(menu.getItem(x).getItemId()){
					case R.id.menu_advanced_search:
						menu.getItem(x).setVisible(false);
						break;
					case R.id.menu_images:
						if (!ContextWrapper.META.hasImagingPerms("movement")) {
							menu.getItem(x).setVisible(false);
						}
						break;
					case R.id.menu_callins:
						if(!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryCallin")){
							menu.getItem(x).setVisible(false);						
						}
						break;
					// The zmit load and zmit route items need their action permission, and both
					// are hidden for brokerage movements.
					case R.id.menu_zmit_load:
						if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryMovement", "Action - Zmit Load") || isBrokerage){
							menu.getItem(x).setVisible(false);
						}
						break;
					case R.id.menu_zmit_route:
						if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryMovement", "Action - Zmit Route") || isBrokerage){
							menu.getItem(x).setVisible(false);
						}
						break;
					// The wire list needs screen permission, plus an assigned carrier on a
					// brokerage movement or a first driver on an asset movement.
					case R.id.menu_view_wire:
						if(!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryWire")) {
							menu.getItem(x).setVisible(false);
						} else if (isBrokerage && move.getCarrier() == null) {
							menu.getItem(x).setVisible(false);
						} else if (!isBrokerage && move.getDriver1() == null) {
							menu.getItem(x).setVisible(false);
						}
						break;
					case R.id.menu_send_confirmation:
						if (!isBrokerage || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryMovement", "Action - Send Confirmation")) {
							menu.getItem(x).setVisible(false);
						}
						break;
					// Two independent checks, so either one can hide the item. Status "V" always
					// hides it. The permission comes from the brokerage planning panel or the
					// dispatch planning panel, depending on the flag.
					case R.id.menu_dispatch:
						if ("V".equals(move.getString("status"))) {
							menu.getItem(x).setVisible(false);
						}
						
						if(isBrokerage && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.PanelBrokeragePlanning", "Action - Dispatch")){
							menu.getItem(x).setVisible(false);
						}
						else if(!isBrokerage && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.PanelDispatchPlanning", "Action - Dispatch")){
							menu.getItem(x).setVisible(false);
						}
						break;
					// Offered only when the status is "A". On a brokerage movement it is
					// relabelled, because the same item then converts back to asset.
					case R.id.set_brokerage_flag:
						if(!"A".equals(move.getString("status"))){
							menu.getItem(x).setVisible(false);
						} else if (isBrokerage) {
							menu.getItem(x).setTitle("Convert to Asset");
						}
						break;
					// Shown only for an "A" brokerage movement with dispatch permission that the
					// current user does not already lock. For example, with the lock held by "bob"
					// and the current user "amy", the lock clause is false, so the item stays
					// visible; selecting it then leads to the lock request dialog.
					case R.id.lockMovement:
						if(!isBrokerage || 
							!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.PanelBrokeragePlanning", "Action - Dispatch") || 
							!"A".equals(move.getString("status")) ||
						    (!Util.isEmptyString(move.getString("locked_user_id")) &&
						     move.getString("locked_user_id").equals(currentUserId))){
							menu.getItem(x).setVisible(false);
						}
						break;
					// After the common checks, visible only when "locked_user_id" is set and
					// equals the current user. Empty id: the last clause hides it. "bob" against
					// "amy": the negated clause is true. "amy" against "amy": neither clause
					// holds, so it shows.
					case R.id.unlockMovement:
						if(!isBrokerage || 
							!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.PanelBrokeragePlanning", "Action - Dispatch") || 
							!"A".equals(move.getString("status")) ||
							!(Util.isEmptyString(move.getString("locked_user_id")) || 
							move.getString("locked_user_id").equals(currentUserId)) ||
						    Util.isEmptyString(move.getString("locked_user_id"))){

							menu.getItem(x).setVisible(false);
						}
						break;
					// Carrier pay applies to brokerage movements only, and is hidden once
					// "xfer2settle_date" is set.
					case R.id.menu_carrier_pay:
						if (!isBrokerage || !Util.isEmptyString(move.getString("xfer2settle_date"))) {
							menu.getItem(x).setVisible(false);
						}	
						break;
					// Both tender items share one rule: they need an override payee and the
					// "hasEDILogistics" flag in the metadata.
					case R.id.send_tender:
					case R.id.send_cancel_tender:
						if (Util.isEmptyString(move.getString("override_payee_id")) ||
							!ContextWrapper.META.getBoolean("hasEDILogistics")) {
							menu.getItem(x).setVisible(false);
						}	
						break;
					}
			}
		}
		else{
			// In search mode the whole main group is hidden, so only items outside that group
			// remain.
			menu.setGroupVisible(R.id.menuGroup_movement_main, false);
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 * Here is where all option selections are handled.  
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// This local hides the field of the same name. The movement is read again from the intent,
		// and every branch below allows for it being null.
		Intent i = getIntent();
		RowMovement move = (RowMovement)i.getExtras().getSerializable("data");
		String currentUserId = RowUsers.getCurrentUser().getId();
		// Stays null when there is no movement; getDefaultMcUnit then sends a null "q" value.
		String moveId = null;
		if(move != null) {
			moveId = move.getString("id");
		}
		
		switch(item.getItemId()){
			case R.id.menu_advanced_search:
				performSearch();
				break;
			case R.id.menu_callins:
				Intent callinListActivity = new Intent();
				callinListActivity.setClass(getApplicationContext(), CallinListActivity.class);
				if(move != null) {
					String[] params = { "M", move.getString("id") };
					callinListActivity.putExtra("params", params);
				}
				callinListActivity.putExtra("movement", move);
				startActivity(callinListActivity);
				break;
			case R.id.menu_images:
				Intent imagesIntent = new Intent();
				imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
				imagesIntent.putExtra("type", "M");
				if(move != null) {
					imagesIntent.putExtra("id", move.getString("id"));
				}
				startActivity(imagesIntent);
				break;
			// Runs for asset movements, or when no movement is present. getDefaultMcUnit loads the
			// units first and then opens the dialog.
			case R.id.menu_zmit_load:
				if(move == null || !move.getBoolean("brokerage")){
					getDefaultMcUnit(moveId, true);
				}				
				break;
			case R.id.menu_zmit_route:
				// Zmit route additionally needs a non-empty movement id.
				if((move == null || !move.getBoolean("brokerage")) && !Util.isEmptyString(moveId)){
					getDefaultMcUnit(moveId, false);
				}				
				break;	
			case R.id.menu_view_wire:
				Intent viewWireIntent = new Intent();
				viewWireIntent.setClass(getApplicationContext(), WireListActivity.class);
				viewWireIntent.putExtra("move", move);
				startActivity(viewWireIntent);
				break;
			case R.id.menu_send_confirmation:
				Intent sendConfirmationActivity = new Intent();
				sendConfirmationActivity.setClass(getApplicationContext(), RateConfirmationSendActivity.class);
				if(move != null) {
					sendConfirmationActivity.putExtra("movementId", move.getString("id"));
				}
				startActivity(sendConfirmationActivity);
				break;
			case R.id.menu_dispatch:
				// A brokerage movement locked by another user (compared without case) cannot be
				// dispatched directly, so the lock request dialog opens instead.
				if(move != null && move.getBoolean("brokerage") &&
					!Util.isEmptyString(move.getString("locked_user_id")) && 
					!currentUserId.equalsIgnoreCase(move.getString("locked_user_id"))){

					showLockRequestDialog();
				} else {
					Intent dispatchIntent = new Intent();
					// The brokerage flag picks the dispatch screen. Both screens receive the
					// movement as "move", and their result arrives in onActivityResult.
					if(move != null && move.getBoolean("brokerage")){
						dispatchIntent.putExtra("move", move);
						dispatchIntent.setClass(getApplicationContext(), BrokerageDispatchActivity.class);// Launch
																											// Brokerage
																											// dispatch
																											// activity
					} else {
						dispatchIntent.putExtra("move", move);
						dispatchIntent.setClass(getApplicationContext(), AssetDispatchActivity.class);// Launch
																										// Asset
																										// dispatch
																										// activity
					}
	
					startActivityForResult(dispatchIntent, DISPATCH_REQUEST_CODE);// Start
																					// activity
																					// for
																					// result
																					// (there
																					// is
																					// an
																					// expectation
																					// to
																					// get
																					// something
																					// back)
				}
				break;
			case R.id.set_brokerage_flag:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				// The wording of the confirmation follows the current flag, because the same item
				// converts in either direction.
				alert.setMessage(move != null && move.getBoolean("brokerage") ? "Are you sure you want to convert this load to asset?" : "Are you sure you want to convert this move to brokerage?");
			
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The move read when the item was selected is kept and passed on, so the
						// flip is based on the flag at that moment.
						showSetBrokerageFlagDialog(move);
					}
				});
				
				alert.setNegativeButton("No", null);
				 
				alert.setCancelable(true);
				alert.show();
				break;
			case R.id.lockMovement:
				// There are three outcomes. Unlocked: take the lock. Locked by someone else: ask
				// for a pending lock. Otherwise the current user already holds it, or there is no
				// movement, and only a toast is shown. The other-user check here is
				// case-sensitive.
				if(move != null && Util.isEmptyString(move.getString("locked_user_id"))){
					lockMovement();
				} else if(move != null && !move.getString("locked_user_id").equals(currentUserId)) {
					showLockRequestDialog();
				} else {
					showMessageToast("You already have a lock on this movement.");
				}
				break;
			case R.id.unlockMovement:
				// Only the final branch calls unlockMovement, which is reached when the current
				// user holds the lock. An unlocked movement does nothing.
				if(move != null && Util.isEmptyString(move.getString("locked_user_id"))){
					// nothing to unlock
				} else if(move != null && !move.getString("locked_user_id").equals(currentUserId)) {
					showMessageToast("You do not have the current lock on this movement.");
				} else {
					unlockMovement();
				}
				break;
			case R.id.menu_carrier_pay:
				Intent carrierPayIntent = new Intent();
				carrierPayIntent.setClass(getApplicationContext(), CarrierPayActivity.class);
				carrierPayIntent.putExtra("move", move);
				// Reuses DISPATCH_REQUEST_CODE, so a carrier pay result refreshes the movement
				// through the same onActivityResult path.
				startActivityForResult(carrierPayIntent, DISPATCH_REQUEST_CODE);
				break;

			case R.id.send_tender:
				// A null purpose requests a regular tender, not a cancellation.
				sendTenderInfo(move, null);
				break;

			case R.id.send_cancel_tender:
				sendTenderInfo(move, EdiLogisticsTenderInfo.PURPOSE_CANCEL);
				break;
		}
		
		return true;
	}

	/**
	 * Given a move and purposecode, send a tender info (or cancel) for it
	 * purposecode can be null to indicate a regular tender
	 * @param move
	 * @param purpose
	 */
	private void sendTenderInfo(final RowMovement move, final String purpose) {
		// Shown on the UI thread. The worker asks uiHandler to dismiss it before it posts any
		// result.
		pd = ProgressDialog.show(this, "", "Getting carrier tender information...");

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread and uses the movement's override payee. A null result
				// only dismisses the dialog; nothing else is shown.
				final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(), move, move.getString("override_payee_id"));
				uiHandler.post(new DissmissProgressDialogRunnable());
				if (info != null) {
					// A non-empty error means no tender is sent. The text is shown in a dialog
					// instead of opening the tender screen.
					if (!Util.isEmptyString(info.getError())) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								showTenderNotRequiredDialog(info.getError());
							}
						});
					} else {
						// For a cancellation, the purpose description is set to the cancel
						// constant before the info goes to the tender screen.
						if (EdiLogisticsTenderInfo.PURPOSE_CANCEL.equals(purpose)) {
							info.setPurposeDescr(EdiLogisticsTenderInfo.PURPOSE_CANCEL);
						}
						uiHandler.post(new  Runnable() {
							@Override
							public void run() {
								Intent i = new Intent();
								i.setClass(MovementActivity.this, OutboundLoadTenderActivity.class);
								i.putExtra("move", move);
								i.putExtra("info", info);
								startActivity(i);
							}
						});
					}
				}
			}

		});
		t.start();
	}

	/**
	 * Plain dialog with one OK button that closes it.
	 */
	public void showTenderNotRequiredDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		AlertDialog ad = builder.create();
		ad.show();
	}	
	
	/**
	 * Handles the Advanced Search menu item click.
	 */
	private void performSearch() {
		// Collects the general tab's search fields, then the override tab's fields. Because putAll
		// runs second for the override values, they replace any general value with the same key.
		HashMap<String, String> vals = new HashMap<String, String>();
		vals.putAll(LmeUtil.getSearchValuesAsMap(this.gFrag.getLayout()));
		
		// The override tab's fields are merged only when that fragment and its layout exist.
		if(this.oFrag != null  && this.oFrag.getLayout() != null){
			vals.putAll(LmeUtil.getSearchValuesAsMap(this.oFrag.getLayout()));
		}
		
		// The brokerage status spinner's selected row is passed to the builder on its own, next to
		// the collected values.
		HashMap<String, String> params = RowMovement.buildSearchXml(vals,
				this.getResources(), (TableRow) this.gFrag.brokerageStatus.getSelectedItem());

		Intent searchIntent = new Intent();
		searchIntent.setClass(getApplicationContext(), MovementSearchActivity.class);
		searchIntent.putExtra("params", params);
		startActivity(searchIntent);
	}

	private void showSetBrokerageFlagDialog(final RowMovement move) {
		// Both branches below flip the current flag. Because this constant is true, the ternary in
		// the final branch equals !brokerage; for example, brokerage true becomes false.
		final boolean toBrokerage = true;
		// With a trailer assigned, the user decides whether it stays on the movement. Without one,
		// the flag is flipped straight away and the trailer flag is false.
		if (move.getTrailer1() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Leave trailer assigned to this movement?");
		
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setBrokerageFlag(move.getString("id"), !move.getBoolean("brokerage"), true);
				}
			});
			
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setBrokerageFlag(move.getString("id"), !move.getBoolean("brokerage"), false);
				}
			});
			 
			alert.setCancelable(true);
			alert.show();
		} else {
			setBrokerageFlag(move.getString("id"), move.getBoolean("brokerage") ? false : toBrokerage, false);
		}
	}

	/**
	 * Sends the new brokerage flag for the movement to the server and reloads the movement on success.
	 */
	private void setBrokerageFlag(final String movementId, final boolean isBrokerage, final boolean leaveTrailerAssigned) {
		// Shown here and hidden on failure. On success it stays up while the requery runs.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();					
					// Both flags go to the server as the strings "true" or "false" in a POST to
					// /movements/{id}/setBrokerageFlag.
					params.put("isBrokerage", isBrokerage ? "true" : "false");
					params.put("leaveTrailerAssigned", leaveTrailerAssigned ? "true" : "false");
					HttpRequest request = TmsHttpRequest.post(getApplicationContext(), 
							"/movements/" + movementId + "/setBrokerageFlag", params, null);
					
					// Success needs a non-empty body and a status below 400. The body text is
					// shown as a toast, and the movement is fetched again 500 ms later.
					if (!request.isBodyEmpty() && request.code() < 400) {
						final String result = request.body(); 
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								MovementActivity.this.toastHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
										}
									});
							}
						});
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								requeryMovementData();
								}
							}, 500L);
					} else {
						// On failure the bar is hidden first, and the toast follows 500 ms later.
						uiHandler.post(new Runnable() {
							public void run() {
								pb.setVisibility(View.GONE);
								MovementActivity.this.toastHandler.postDelayed(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), "Unable to change brokerage flag.", Toast.LENGTH_SHORT).show();
										}
									}, 500);	
								}
							});
					}
				} catch (Exception ex) {
					// An exception only logs and hides the bar. No toast is shown.
					Log.e(Util.getTag(getApplicationContext()), "Unable to change brokerage flag. " + ex.toString());
					uiHandler.post(new Runnable() {
						public void run() {
							pb.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		t.start();
	}

	private void zmitLoadInfo() {
		Intent i = getIntent();
		// Reads the movement from the intent, so it uses the latest row written back by a requery
		// or lock.
		RowMovement move = (RowMovement)i.getExtras().getSerializable("data");
		final String moveId = move.getString("id");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Zmit Load Info");
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.zmit_load_info, (ViewGroup)findViewById(R.id.zmitLoadLayout)); 
		
		alert.setView(dialogLayout);
		final Spinner unit = (Spinner) dialogLayout.findViewById(R.id.unitNumber);
		// The adapter was filled by getDefaultMcUnit before this dialog was posted.
		unit.setAdapter(unitAdapter);
		final CheckBox fuelOptCheck = (CheckBox)dialogLayout.findViewById(R.id.fuelOpt);
		
		alert.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int whichButton) {
						// Builds the path suffix unit/id/fuel flag. If the unit row shows as "U7",
						// the movement id is "1234" and the box is unchecked, the suffix is
						// "U7/1234/false".
						final String value = unit.getSelectedItem().toString() + "/" + moveId + "/" + fuelOptCheck.isChecked();
						pd = ProgressDialog.show(MovementActivity.this, "", "Sending load info...", true);
						Thread t = new Thread() {
							public void run() {
								// Gives the worker thread its own looper, as the other worker
								// threads in this class do.
								Looper.prepare();
								String result = "";
								try {
									HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/mcmessages/zmitLoad/" + value, null);
									result = request.body();
								} catch (Exception e) {
									Log.e(Util.getTag(getApplicationContext()), "Unable to zmit load info.");
								}
								uiHandler.post(new DissmissProgressDialogRunnable());
								
								final String returnMessage = result;
								// The toast comes one second later through toastHandler, after the
								// dismiss posted on uiHandler.
								toastHandler.postDelayed(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), returnMessage, Toast.LENGTH_SHORT).show();
										}
									}, 1000);
								}
							};
						t.start();
					}
		});

		alert.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, 
						int whichButton) {
					//do nothing
				}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	
	private void zmitRoute() {
		Intent i = getIntent();
		RowMovement move = (RowMovement)i.getExtras().getSerializable("data");
		final String moveId = move.getString("id");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Zmit Route Info");
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.zmit_load_info, (ViewGroup)findViewById(R.id.zmitLoadLayout)); 
		
		alert.setView(dialogLayout);
		final Spinner input = (Spinner) dialogLayout.findViewById(R.id.unitNumber);		 
		
		input.setAdapter(unitAdapter);
		// Same dialog layout as zmit load, with the fuel option row hidden, so the route path
		// carries only unit/id.
		dialogLayout.findViewById(R.id.fuelOptTableRow).setVisibility(View.GONE);
		
		alert.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int whichButton) {
						final String value = input.getSelectedItem().toString() + "/" + moveId;
						pd = ProgressDialog.show(MovementActivity.this, "", "Sending route info...", true);
						Thread t = new Thread() {
							public void run() {
								Looper.prepare();
								String result = "";
								try {
									// PUTs to /mcmessages/zmitRoute/ with that suffix. The
									// server's reply body becomes the toast text.
									HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/mcmessages/zmitRoute/" + value, null);
									result = request.body();
								} catch (Exception e) {
									Log.e(Util.getTag(getApplicationContext()), "Unable to zmit route info.");
								}
								uiHandler.post(new DissmissProgressDialogRunnable());
								
								final String returnMessage = result;
								toastHandler.postDelayed(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), returnMessage, Toast.LENGTH_SHORT).show();
										}
									}, 1000);
								}
							};
						t.start();
					}
		});

		alert.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, 
						int whichButton) {
					//do nothing
				}
		});
		alert.show();		
	}
	
	/**
	 * Called on getDefaultMcUnit's worker thread when no default unit comes back, so its request
	 * runs synchronously there.
	 */
	private void getAvailableTractors() {
		this.unitAdapter.clear();
		try{
		    HttpRequest request = TmsHttpRequest.get(this.getApplicationContext(), "/mcmessages/units", null);
		    
		    if (!request.isBodyEmpty()) {
			
			    McUnitParser parser = new McUnitParser(McUnitParser.MCUNIT_LIST);
			    // Parses the full unit list from the response body. The adapter update is then
			    // posted to the UI thread.
			    final List<TableRow> units = parser.parseDataSet(request.body());
			    
			    uiHandler.post(new Runnable(){
					public void run() {
						if(units != null){
							unitAdapter.clear();
							// Puts an empty TableRow ahead of the full unit list. The default-unit
							// list gets no such row.
							unitAdapter.add(new TableRow());
							for(TableRow u : units){
								unitAdapter.add(u);
							}
						}
					}
			    });
		    }
		}
		catch(Exception e){
			// A failure dismisses the dialog and logs. getDefaultMcUnit still goes on to open the
			// zmit dialog afterwards.
			uiHandler.post(new DissmissProgressDialogRunnable());
			Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
		}
	}

	private void getDefaultMcUnit(final String moveId, final boolean isLoadInfo){		
		// Clears the spinner items on the UI thread before the worker starts, so the dialog opened
		// at the end only shows units from this lookup.
		unitAdapter.clear();
		pd = ProgressDialog.show(this, "", "Populating MC Unit", true);
		Thread t = new Thread(){
		public void run() {
			 Looper.prepare();
			 
			 try{
				 HashMap<String, String> params = new HashMap<String, String>();
				 // Passes the movement id as "q" so the server can return the default unit for
				 // this movement.
				 params.put("q", moveId);			 
			     HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/mcmessages/units", params);
			     
				 // A non-empty body is taken as the default unit list. An empty body falls back to
				 // the full list of available units.
				 if (!request.isBodyEmpty()) {
					 McUnitParser parser = new McUnitParser(McUnitParser.MCUNIT_LIST);
					 final List<TableRow> units = parser.parseDataSet(request.body());
					 
					 uiHandler.post(new Runnable(){
					 	public void run()
						{
							if(units != null){
								unitAdapter.clear();
								for(TableRow u : units){
									unitAdapter.add(u);
								}
							}
						}
					});
				 }
				 else{
					 //if no default unit found, get list of available units
					 getAvailableTractors();						 
				 }
			 }
			 catch (Exception e) {
				 uiHandler.post(new DissmissProgressDialogRunnable());
				 Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
			 }
			 
			 // Whatever the lookup returned, the progress dialog is dismissed and a zmit dialog
			 // opens. Both are posted to uiHandler after the adapter update, so the handler runs
			 // them in order and the dialog opens with the units already loaded.
			 uiHandler.post(new DissmissProgressDialogRunnable());
			 if(isLoadInfo){
				 uiHandler.post(new Runnable(){
				 	public void run()
					{
						zmitLoadInfo();
					}
				 });
			 }
			 else{
				 uiHandler.post(new Runnable(){
				 	public void run()
					{
						zmitRoute();
					}
				 });
			 }
		 }
		};
		t.start();
	}

	/**
	 * 
	 * @see com.tms.android.lib.activities.LmeActivity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data is handled, and dispatch, carrier pay and extra pay results
		// are all treated the same way.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
				case DISPATCH_REQUEST_CODE:
				case EXTRA_PAY_REQUEST:
					// A "result" extra of true means the other screen changed the movement. Its
					// optional "msg" is shown, and the movement is fetched again.
					if (data.getBooleanExtra("result", false)) {
						final String msg = data.hasExtra("msg") ? data.getStringExtra("msg") : null;
						// show any message
						if (!Util.isEmptyString(msg)) {
							toastHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					    // requery movement data
						requeryMovementData();
						
						Log.i(Util.getTag(getApplicationContext()), "Data reloaded!");
					} else {
						Log.i(Util.getTag(getApplicationContext()), "Data not reloaded!");
					}
					break;
			}
		}
	}

	private void requeryMovementData() {
		// Shown on the UI thread. The worker dismisses it through uiHandler after either outcome.
		pd = ProgressDialog.show(this, "", "Refreshing movement data...");
		Thread t = new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				try {
				    Intent i = getIntent();
				    
				    // Uses the id of the movement field, so the field must be non-null.
				    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + movement.getString("id"), null);
				    // An empty body is turned into an exception so that it ends in the same log
				    // and toast path as a network failure.
				    if (request.isBodyEmpty()) {
				    	throw new Exception("no movement data received from server.");
				    }
				    final String xml = request.body();
				    MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
					final List<RowMovement> singleMovement = mParser.parseDataSet(xml);
					
					// The first parsed row replaces both the field and the intent's "data". If no
					// rows are parsed, the old row is kept, but the display is still refreshed.
					if (singleMovement.size() > 0) {
						movement = singleMovement.get(0);
						i.putExtra("data", movement);
					}
					
					// setupDisplay runs 500 ms later on the UI thread, after the dismiss that is
					// posted right after this.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setupDisplay();
						}
					},500L);
					
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to reload movement data due to " + ex.getMessage());
					showMessageToast("Unable to reload movement data. Please requery the movement manually.");
				}
				uiHandler.post(new DissmissProgressDialogRunnable());
			}
		};

		t.start();
	}

	/**
	 * refresh the Display 
	 * Updated with a new movement record
	 */
	@SuppressLint("NewApi")
	public void setupDisplay() {
		// Reads the row from the intent, which requery and lock keep up to date.
		RowMovement m = (RowMovement) i.getSerializableExtra("data");
		this.mSectionsPagerAdapter.setIsBrokerage(m.getBoolean("brokerage"));
		// Calling notifyDataSetChanged makes the pager ask for page titles again, so the second
		// tab's title follows the new flag.
		this.mSectionsPagerAdapter.notifyDataSetChanged();
		// Both fragment singletons get the intent before their own setupDisplay runs, so they read
		// the new row.
		MovementGeneralFragment.getInstance().setIntent(i);
		MovementOverrideFragment.getInstance().setIntent(i);
		MovementGeneralFragment.getInstance().setupDisplay();
		MovementOverrideFragment.getInstance().setupDisplay();
		MovementOverrideFragment.getInstance().setOverrideTabDetails(m.getBoolean("brokerage"));
		if (android.os.Build.VERSION.SDK_INT > 10) {
			invalidateOptionsMenu(); //Baseline API 11 Android 3.0 required for use.
	    } 
	}

	/**
	 * Can be called from any thread, because the toast is posted to uiHandler and shown 500 ms
	 * later.
	 */
	private void showMessageToast(final String msg) {
	    uiHandler.postDelayed(new Runnable() {
	    	public void run() {
	    		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	    	}
	    }, 500);
	}

	@Override
	public void onBackPressed(){
		// Clears both fragment singletons before leaving, so a movement screen opened later does
		// not reuse them.
		MovementGeneralFragment.clearInstance();
		MovementOverrideFragment.clearInstance();
		super.onBackPressed();
	}

	/**
	 * Dismisses the activity's progress dialog.
	 */
	class DissmissProgressDialogRunnable implements Runnable {
		@Override
		public void run() {
			pd.dismiss();
		}
	}

	/**
	 * Movement detail's activity lock
	 * 
	 */
	public void lockMovement(){
		// Shown here and hidden 500 ms after the request, whatever the outcome.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				TableRow control = RowDispatchControl.getInstance();
				HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/lockMovement/" + movement.getString("id"), null);
				// Defaults to one minute when there is no dispatch control row. For example, a
				// lock_clock_minutes value of 15 puts the unlock time 15 × 60000 = 900000 ms from
				// now.
				int lockClockMinutes = 1;
				if (control != null)
					lockClockMinutes = control.getInt("lock_clock_minutes");
				long t = new Date().getTime();
				final Date unlockDate = new Date(t + (lockClockMinutes* ONE_MINUTE_IN_MILLIS));
				final long when = unlockDate.getTime();
				// A non-empty body with a status of 300 or more means the lock failed. Any other
				// non-empty body counts as success. An empty body changes nothing except hiding
				// the bar.
				if (!request.isBodyEmpty() && request.code() >= 300) {
					showMessageToast("Unable to lock movement.");
				} else if (!request.isBodyEmpty()) {
					uiHandler.post(new Runnable() {
						public void run() {
							DataFormatter formatter = new DataFormatter();
							String currentUserId = RowUsers.getCurrentUser()
									.getId();
							// Shows the current user as the lock owner on the override tab and
							// stores that id in the field and the intent. invalidateOptionsMenu
							// then hides the lock item and shows the unlock item.
							MovementOverrideFragment.getInstance().lockedUserId
									.setText(currentUserId);
							movement.put("locked_user_id", currentUserId);
							i.putExtra("data", movement);
							MovementOverrideFragment.getInstance().unlockTime
									.setText(formatter.dateOutConvert(
											unlockDate, false));
						
							// Need to refresh the options menu to remove the lock option
							// Baseline API 11 Android 3.0 required for use.
							invalidateOptionsMenu();
						}
					});

					// Sets a wake-up alarm at the unlock time that broadcasts the movement id to
					// MovementUnlockReceiver. The request code is the id parsed as an int, so ids
					// must be numeric. There is one alarm per movement, and FLAG_UPDATE_CURRENT
					// updates the extras of a pending one.
					AlarmManager alarm = (AlarmManager) getApplicationContext()
							.getSystemService(ALARM_SERVICE);
					Intent alarmIntent = new Intent(MovementActivity.this,
							MovementUnlockReceiver.class);
					alarmIntent.putExtra("movementId",
							movement.getString("id"));
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							getApplicationContext(),
							Integer.parseInt(movement.getString("id")),
							alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
				}
				else if (!request.isBodyEmpty())
				{
					final String message = request.body();
					showMessageToast(message);
				}
				
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
					}
				}, 500);
			}
		};
		t.start();
	}
	
	private void unlockMovement(){
		// Shown while the request runs. Both outcomes hide it again.
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread(){
			public void run(){
				Looper.prepare();
				final String id = movement.getString("id");
				
				// Success needs a non-empty body and a status below 400.
				HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/unlock/" + id, null);
				
				if(!request.isBodyEmpty() && request.code() < 400){
					uiHandler.postDelayed(new Runnable(){public void run(){
						 pb.setVisibility(View.GONE);
						 
						 AlarmManager alarm = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);					
						 Intent alarmIntent = new Intent(MovementActivity.this, MovementUnlockReceiver.class);
						 alarmIntent.putExtra("movementId", id);
						 // Builds a PendingIntent for the same receiver class with the same
						 // request code as lockMovement. That lets alarm.cancel match and remove
						 // the pending unlock alarm, after which the movement is fetched again.
						 PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), Integer.parseInt(id), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						 alarm.cancel(pendingIntent);
						 requeryMovementData();
					 }}, 500);
				}
				else{
					//let the user know that the lock wasn't deleted
					showMessageToast("Unable to unlock movement.");
					
					uiHandler.post(new Runnable(){
						public void run(){
							 pb.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		t.start();
	}
	
	private void showLockRequestDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Add pending lock request");
		
		LayoutInflater inflater = getLayoutInflater();	
		View dialogLayout = inflater.inflate(R.layout.dialog_add_pending_movement__lock,
				(ViewGroup) findViewById(R.id.dialogPendingMoveLock));

		alert.setView(dialogLayout);
		// The dialog is created before the listeners so each button can dismiss it after sending
		// its request.
		final AlertDialog alertDialog = alert.create();
		
		Button no = (Button) dialogLayout.findViewById(R.id.pendingLockNo);
		Button yes = (Button) dialogLayout.findViewById(R.id.pendingLockYes);
		Button email = (Button) dialogLayout.findViewById(R.id.pendingLockEmail);
		Button rapidAlert = (Button) dialogLayout.findViewById(R.id.pendingLockRapidAlert);
		
		// Each of the four buttons sends its own notification type to requestLock and then closes
		// the dialog.
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLock(REQUEST_LOCK_NO);
				alertDialog.dismiss();
			}
		});

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLock(REQUEST_LOCK_YES);
				alertDialog.dismiss();
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLock(REQUEST_LOCK_EMAIL);
				alertDialog.dismiss();
			}
		});
		
		rapidAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLock(REQUEST_LOCK_RAPID_ALERT);
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	private void requestLock(final int notificationType) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();

				HashMap<String, String> params = new HashMap<String, String>();
				// The type is sent as text; for example, REQUEST_LOCK_YES goes as "2" in a POST to
				// /carrierDispatch/addPendingLock/{id}.
				params.put("notificationType", String.valueOf(notificationType));

				HttpRequest request = TmsHttpRequest.post(getApplicationContext(),
						"/carrierDispatch/addPendingLock/"
								+ movement.getString("id"), params, null);

				// On success the menu is rebuilt 500 ms later. The bar is hidden in both cases.
				if (!request.isBodyEmpty() && request.code() < 400) {
					showMessageToast("Lock request successful.");
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							invalidateOptionsMenu();
						}
					}, 500);
				} else {
					showMessageToast("Unable to place lock request.");
				}

				uiHandler.post(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
					}
				});
			}
		};
		t.start();
	}

	public boolean isOkForOtherPay() {
		// Always false in search mode. Otherwise it needs the driver extra pay screen for an asset
		// movement, or the carrier extra pay screen for a brokerage movement.
		return !searchMode && ((!movement.getBoolean("brokerage") && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelDriverExtraPay")) ||
	    (movement.getBoolean("brokerage") && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelCarrierExtraPay")));
	}

	public void launchOtherPayActivity() {
		Intent otherPayIntent = new Intent();
		otherPayIntent.setClass(getApplicationContext(), ExtraPayListActivity.class);
		otherPayIntent.putExtra("move", movement);
		// The result comes back under EXTRA_PAY_REQUEST, and a "result" of true refreshes the
		// movement.
		startActivityForResult(otherPayIntent, EXTRA_PAY_REQUEST);
	}	
	
	@SuppressLint("ValidFragment")
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * This copy of the search flag, set in the constructor, hides the activity's field of the
		 * same name.
		 */
		boolean searchMode = false;
		/**
		 * Set by setupDisplay after a requery. getPageTitle uses it together with the intent row
		 * to name the second tab.
		 */
		boolean isBrokerage = false;
		
		public SectionsPagerAdapter(FragmentManager fm, boolean searchMode) {
			super(fm);
			this.searchMode = searchMode;
		}

		public void setIsBrokerage(boolean isBrokerage) {
			this.isBrokerage = isBrokerage;
		}
		
		public boolean isBrokerage(){
			return this.isBrokerage;
		}
		
		@Override
		public Fragment getItem(int position) {
			// The pager only asks for a position when it has no fragment there yet. Each created
			// fragment is recorded in the map, and in gFrag or oFrag for the first two tabs.
			Fragment fragment = null;

			switch (position) {
				case 0:
					// generalFragment
					fragment = new MovementGeneralFragment();
					
					gFrag = (MovementGeneralFragment)fragment;
					
					fragmentHashMap.put(position, fragment);
					break;
				
				case 1:
					// override
					fragment = new MovementOverrideFragment();
					
					oFrag = (MovementOverrideFragment)fragment;
					
					fragmentHashMap.put(position, fragment);
					break;
					
				case 2:
					// stops
					if (!searchMode) {
						fragment = new StopsListFragment();
						
						fragmentHashMap.put(position, fragment);
					}
					break;
				case 3:
					// orders
					if (!searchMode && ContextWrapper.SERVICE_VERSION >= 5) {
						fragment = new OrdersListFragment();
						
						fragmentHashMap.put(position, fragment);
					}
					break;
					
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Search mode gives 2 tabs. Otherwise it is 3 when SERVICE_VERSION is below 5 and 4
			// from 5 up; for example, version 4 gives 3 tabs, so the orders tab is never
			// requested.
			return searchMode ? 2 : (ContextWrapper.SERVICE_VERSION < 5 ? 3 : 4);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			RowMovement m = (RowMovement)i.getSerializableExtra("data");

			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
				case 0:
					s = getString(R.string.activity_general_general_title).toUpperCase(l);
					break;
				
				case 1:
					// The && binds first, so the brokerage title is used when the intent row is
					// brokerage or the adapter's flag is set.
					if(m != null && m.getBoolean("brokerage") || isBrokerage){
						s = getString(R.string.activity_move_brokerage_title).toUpperCase(l);
					}
					else{
						s = getString(R.string.activity_move_override_title).toUpperCase(l);
					}
					break;
				case 2:
					s = getString(R.string.activity_order_stops_list_title).toUpperCase(l);
					StopsListFragment sFrag = (StopsListFragment)fragmentHashMap.get(position);
					if (sFrag != null) {
						if (sFrag.getStopAdapter() != null) {
							// For example, a stop adapter count of 4 gives a title ending in "
							// (3)". Without the stops fragment or its adapter, the title has no
							// count.
							s += " (" + (sFrag.getStopAdapter().getCount() - 1) + ")"; // count but remove tab entry
						}
					}
					break;
				case 3:
					s = getString(R.string.activity_move_orders_list_title).toUpperCase(l);
					break;
			}
			return s;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current movement under "movement". This is separate from the intent's "data"
		// extra.
		if (movement != null)
			outState.putSerializable("movement", movement);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fills the field when onCreate found no "data" extra in the intent, so a movement
		// from the intent is never replaced.
		if (movement == null && savedInstanceState.containsKey("movement"))
			movement = (RowMovement) savedInstanceState.getSerializable("movement");
	}
}
