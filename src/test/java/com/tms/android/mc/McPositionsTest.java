/*
 * Drives the positions list and the single-position screen for the office user, checking the
 * fields shown and the intents started for the map, message and driver links. It also checks the
 * positions map with its markers and marker dialog. Two static helpers add packages to
 * Robolectric's package manager: installMaps adds a maps app, and installPlayServices adds Play
 * services and the Play Store with a signature taken from the Play services library. Within a test
 * the order matters: the map link or map screen is first checked without the package, then again
 * after installing it.
 */
package com.tms.android.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.tms.android.R;
import com.tms.android.equip.DriverActivity;
import com.tms.android.equip.TractorActivity;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.TableRow;

/** M4: the positions list and one position with its driver, message and map links. */
public class McPositionsTest extends McTestBase {

	/** Installs the maps app, as on a phone that has it. */
	static void installMaps() {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	/**
	 * Installs Google Play services signed with Google's certificate (the one the Play services
	 * library checks against), as on a phone that has them.
	 */
	static void installPlayServices() throws Exception {
		// Reflection reaches the library's non-public field zzx and method getBytes. Element 0 of
		// that array, turned into bytes, becomes the installed package's signature.
		Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		known.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// The version code is set to the library's own GOOGLE_PLAY_SERVICES_VERSION_CODE, so the
		// installed package is not seen as older than the library expects.
		gms.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
		gms.signatures = new Signature[] { new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0])) };
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		// and the Play Store, signed alike
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.signatures = gms.signatures;
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.applicationInfo.enabled = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
	}

	private static Intent started(Activity from) {
		// Fails with a message if no start is recorded while waiting, then pops that intent so the
		// next call sees the following one.
		assertTrue("nothing started", waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void officeOpensAPositionAndItsLinks() {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcPositions);
		assertEquals(McPositionListActivity.class, list.getClass());
		Activity position = tapRow(list, loaded(list, 2), 0);
		assertEquals(McPositionViewActivity.class, position.getClass());
		assertEquals("T101", ((EditText) position.findViewById(R.id.unitNumber)).getText().toString());
		// The driver field shows the driver id followed by a space, a colon and a space.
		assertTrue(((TextView) position.findViewById(R.id.driverId)).getText().toString().startsWith("DRV1 : "));
		assertEquals("Tulsa, OK", ((EditText) position.findViewById(R.id.city)).getText().toString());

		// no maps app: the map link says so; with one it opens the place
		position.findViewById(R.id.city).performClick();
		// Without the maps package, the tap only shows a toast and starts nothing.
		toast("Google maps are not available on this device.");
		installMaps();
		position.findViewById(R.id.city).performClick();
		Intent map = started(position);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI carries the position's latitude and longitude as its query with a zero
		// centre, and the latitude matches the marker checked in the map test.
		assertEquals("geo:0,0?q=36.1540,-95.9928", map.getData().toString());

		menu(position, R.id.menu_mc_message_view);
		Intent message = started(position);
		assertEquals(McMessageActivity.class.getName(), message.getComponent().getClassName());
		// The message extra is the message tied to this position.
		assertEquals("5001", ((RowMcMessage) message.getSerializableExtra("mcMessage")).getString("id"));

		position.findViewById(R.id.driverId).performClick();
		Intent driver = started(position);
		assertEquals(DriverActivity.class.getName(), driver.getComponent().getClassName());
		// The driver is passed as a TableRow under the data extra, the same key the tractor link
		// uses below.
		assertEquals("DRV1", ((TableRow) driver.getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void positionsMapShowsMarkersAndTheirLinks() throws Exception {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcPositions);
		loaded(list, 2);
		// without Play services the map does not open
		menu(list, R.id.menu_mc_position_map);
		// Without Play services the map menu starts nothing.
		assertNull(shadowOf(list).peekNextStartedActivity());

		installPlayServices();
		menu(list, R.id.menu_mc_position_map);
		// The started intent is opened as a live activity so that its map fragment and markers can
		// be inspected.
		Activity map = open(started(list));
		assertEquals(McPositionsMapActivity.class, map.getClass());
		GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers are added after the map is returned, hence the wait for both of them.
		assertTrue(waitFor(() -> google.getMarkers().size() == 2));
		Marker unit = google.getMarkers().get(0);
		assertEquals("T101", unit.getTitle());
		// Marker positions are doubles, so the latitude is compared within 1e-9.
		assertEquals(36.154, unit.getPosition().latitude, 1e-9);

		// clickMarker returns true when the click is handled, which here opens a dialog with the
		// position's city and three buttons.
		assertTrue(google.clickMarker(unit));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tulsa, OK", ((TextView) dialog.findViewById(R.id.textViewPosition)).getText().toString());
		dialog.findViewById(R.id.btnViewPosition).performClick();
		// View Position passes the position row under the position extra.
		assertEquals("7001", ((TableRow) started(map).getSerializableExtra("position")).getString("id"));
		dialog.findViewById(R.id.btnViewTractor).performClick();
		// Each button starts its own activity, and started() pops one intent at a time, so the
		// checks run in click order.
		Intent tractor = started(map);
		assertEquals(TractorActivity.class.getName(), tractor.getComponent().getClassName());
		assertEquals("T101", ((TableRow) tractor.getSerializableExtra("data")).getString("id"));
		dialog.findViewById(R.id.btnViewMessage).performClick();
		assertEquals("5001", ((RowMcMessage) started(map).getSerializableExtra("mcMessage")).getString("id"));
	}

	@Test
	public void driverGoneFromTheServerOpensNothing() {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcPositions);
		ListView rows = loaded(list, 2);
		((TableRow) rows.getAdapter().getItem(1)).setString("driver_id", "DRV9");
		Activity position = tapRow(list, rows, 1);
		position.findViewById(R.id.driverId).performClick();
		// settled() is asserted first so that the null check below is not made while the driver
		// lookup is still pending.
		assertTrue(settled());
		assertNull(shadowOf(position).peekNextStartedActivity());
	}

	@Test
	public void positionsMapKeepsItsMarkersWhenRotated() throws Exception {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcPositions);
		loaded(list, 2);
		installPlayServices();
		menu(list, R.id.menu_mc_position_map);
		// build() keeps the ActivityController so the map activity can be recreated as it is on
		// rotation.
		ActivityController<? extends Activity> map = build(started(list));
		assertTrue(waitFor(() -> ((MapFragment) map.get().getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size() == 2));
		// recreate tears the activity down and builds a new instance, and the markers must appear
		// again on the new instance's map.
		map.recreate();
		assertTrue(waitFor(() -> ((MapFragment) map.get().getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size() == 2));
	}
}
