/*
 * Drives the vital-signs screens as the office user, passing each screen to the next by reading
 * the intent its click started and opening it. profileScreen walks from home through the menu to a
 * profile list, report picks a profile and sends it, and tapRow opens a day's detail screen from
 * the report. Each helper must run right after the click that starts its screen. layout gives the
 * window a fixed 480 by 800 size, so lists and the pager make their rows before a test asks for
 * view holders.
 */
package com.tms.android.dsp.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tms.android.AppTestBase;
import com.tms.android.R;

/**
 * R1-R4: from the office user's home screen to the vital-signs menu, an asset or brokerage profile,
 * its figures (list, one day, the tablet table) and its charts.
 */
public class VitalSignsTest extends AppTestBase {

	/** Signs in, taps Vital signs, then the menu's button, and waits for the profiles. */
	private Activity profileScreen(int button) {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnVitalSigns).performClick();
		Activity menu = next(home);
		assertEquals(VitalSignsMenuActivity.class, menu.getClass());
		menu.findViewById(button).performClick();
		Activity profiles = next(menu);
		Spinner spinner = (Spinner) profiles.findViewById(R.id.profile);
		// Profiles arrive after the screen opens, so selecting a position before the spinner has
		// any would have nothing to pick; the assertion fails the test if none come.
		assertTrue(waitFor(() -> spinner.getAdapter().getCount() > 0));
		return profiles;
	}

	/** Picks the profile, taps Send and opens the report screen it starts. */
	private Activity report(Activity profiles, int position) {
		((Spinner) profiles.findViewById(R.id.profile)).setSelection(position);
		// Called with a condition that is already true and its result ignored, only to give the
		// new selection a turn before Send is clicked.
		waitFor(() -> true);
		assertTrue(shadowOf(profiles).clickMenuItem(R.id.menu_report_send));
		return next(profiles);
	}

	/** Lays the screen out (the pager makes its pages, the lists their rows). */
	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// An exact 480 by 800 measure and a layout at those bounds give the RecyclerViews
		// children, so findViewHolderForAdapterPosition can return a holder for a visible
		// position.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		waitFor(() -> true);
	}

	/** Opens the screen that the app (the application context) started last. */
	private static Activity next(android.app.Application app) {
		// Reads the intent recorded on the application rather than on an activity, for screens
		// started through the application context; getNextStartedActivity removes it, so a second
		// call sees the one after.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		return open(intent);
	}

	/** Waits for the list's rows, lays them out and taps the row; returns the screen it opens. */
	private static Activity tapRow(Activity activity, RecyclerView list, int position) {
		// Needs more rows than the position, e.g. position 4 needs at least 5 rows; layout runs
		// only after the rows arrive, so their holders exist.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position));
		layout(activity);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		return next(RuntimeEnvironment.getApplication());
	}

	/** The table's row whose first or second cell shows the text; null if none. */
	private static TableRow row(TableLayout table, String text) {
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i) instanceof TableRow) {
				TableRow row = (TableRow) table.getChildAt(i);
				// Only cells 0 and 1 are checked, so a row is found by its label in the first cell
				// or by the value just after it, as with Monday in the tablet test.
				for (int c = 0; c < Math.min(2, row.getChildCount()); c++) {
					if (row.getChildAt(c) instanceof TextView && text.equals(((TextView) row.getChildAt(c)).getText().toString())) {
						return row;
					}
				}
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void deniedScreenHasNoButton() {
		Activity home = signIn("sam", "sales1");
		home.findViewById(R.id.btnVitalSigns).performClick();
		Activity menu = next(home);
		// The sales user sees the asset button, but the brokerage one is hidden with GONE rather
		// than merely disabled.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.assetvitalSigns).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.brokerageVitalSigns).getVisibility());
	}

	@Test
	public void assetProfileShowsItsDaysTotalsAndOneDay() {
		Activity profiles = profileScreen(R.id.assetvitalSigns);
		assertEquals(DailySnapshotProfileActivity.class, profiles.getClass());
		assertEquals("Bill date", text(profiles, R.id.revDateBasis));
		assertEquals("Tractor fleet", text(profiles, R.id.nonRevBasis));

		Activity report = report(profiles, 0);
		assertEquals(VitalSignsActivity.class, report.getClass());
		assertEquals("asset", report.getIntent().getStringExtra("type"));
		layout(report);
		RecyclerView days = (RecyclerView) report.findViewById(R.id.vitalsignsRV);
		assertTrue(waitFor(() -> days.getAdapter() != null));
		// Five rows: three days, then Total at position 3 and Average at 4, as the taps below
		// check.
		assertEquals(5, days.getAdapter().getItemCount());

		Activity day = tapRow(report, days, 0);
		assertEquals(VitalSignsDataActivity.class, day.getClass());
		// Row 0 is the first day; its surcharge percentage, 37.91, matches the tablet table's
		// first day column.
		assertEquals("12/14/2026", text(day, R.id.date));
		assertEquals("Monday", text(day, R.id.dayOfWeek));
		assertEquals("13629.11", text(day, R.id.fuelSurcharge));
		assertEquals("37.91", text(day, R.id.fuelSurchargePercentage));

		Activity total = tapRow(report, days, 3);
		assertEquals("Total", text(total, R.id.date));
		Activity average = tapRow(report, days, 4);
		assertEquals("Average", text(average, R.id.date));
	}

	@Test
	public void profileWithoutDaysSaysSo() {
		Activity profiles = profileScreen(R.id.assetvitalSigns);
		Activity report = report(profiles, 1);
		layout(report);
		// Profile 1 has no days: the screen reports it in a toast and leaves an empty but non-null
		// adapter.
		assertTrue(waitFor(() -> "No records to display.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, ((RecyclerView) report.findViewById(R.id.vitalsignsRV)).getAdapter().getItemCount());
	}

	@Test
	public void brokerageProfileShowsItsDaysAndCharts() {
		Activity profiles = profileScreen(R.id.brokerageVitalSigns);
		assertEquals(DailyBrokProfileActivity.class, profiles.getClass());
		assertEquals("Yes", text(profiles, R.id.availableOrders));
		assertEquals("No", text(profiles, R.id.deliveredOrders));
		assertEquals("Linehaul and fuel surcharge", text(profiles, R.id.revGoalBasis));

		Activity report = report(profiles, 0);
		assertEquals("broke", report.getIntent().getStringExtra("type"));
		layout(report);
		RecyclerView days = (RecyclerView) report.findViewById(R.id.vitalsignsRV);
		Activity day = tapRow(report, days, 1);
		assertEquals(BrokerageVitalSignsDataActivity.class, day.getClass());
		assertEquals("12/15/2026", text(day, R.id.date));
		EditText goal = (EditText) day.findViewById(R.id.movementCountGoal);
		// The goal field must hold a value; trim makes whitespace alone fail.
		assertTrue(goal.getText().toString().trim().length() > 0);

		// The charts page: one cell per chart of the profile, loaded from the brokerage path.
		RecyclerView charts = (RecyclerView) report.findViewById(R.id.recycler_view);
		assertNotNull(charts);
		// The charts page exists once the report is laid out; its adapter holds one cell per
		// chart, two for this profile.
		assertEquals(2, charts.getAdapter().getItemCount());
		layout(report);
		View cell = charts.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Margin", ((TextView) cell.findViewById(R.id.caption)).getText().toString());
		ImageView image = (ImageView) cell.findViewById(R.id.image);
		assertTrue(waitFor(() -> image.getDrawable() != null));
		cell.performClick();
		// Unlike day rows, a chart cell starts its screen from the report activity, so the intent
		// is read from that activity's shadow.
		Intent chartIntent = shadowOf(report).getNextStartedActivity();
		assertEquals(VitalSignsChartsActivity.class.getName(), chartIntent.getComponent().getClassName());
		// The URL joins the server base, the brokerage image path, the profile id and the caption
		// plus .png, e.g. Margin becomes imageName=Margin.png.
		assertEquals(url + "/vitalSigns/brokerage/image?id=BROKWEEK&imageName=Margin.png", chartIntent.getStringExtra("url"));

		Activity chart = open(chartIntent);
		assertEquals("Margin", chart.getTitle().toString());
		ImageView big = (ImageView) chart.findViewById(R.id.image);
		assertTrue(waitFor(() -> big.getDrawable() != null));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletShowsTheDaysAsATable() {
		Activity profiles = profileScreen(R.id.assetvitalSigns);
		Activity report = report(profiles, 0);
		// The xlarge qualifier makes Send start the tablet screen instead of the list screen.
		assertEquals(VitalSignsTabletActivity.class, report.getClass());
		layout(report);
		TableLayout table = (TableLayout) report.findViewById(R.id.tableLayout);
		// A header row of days, then one row per figure, each with the label and five columns.
		assertTrue(waitFor(() -> row(table, "Monday") != null));
		assertEquals(6, row(table, "Monday").getChildCount());
		// Columns 4 and 5 hold the total and the average, headed 3 days and Per day, after the
		// label and three day columns.
		assertEquals("3 days", ((TextView) row(table, "Date").getChildAt(4)).getText().toString());
		assertEquals("Per day", ((TextView) row(table, "Date").getChildAt(5)).getText().toString());
		assertEquals("37.91", ((TextView) row(table, "% Fuel Surcharge").getChildAt(1)).getText().toString());
	}
}
