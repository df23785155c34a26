/*
 * Opens Application Locks from the utilities menu as the office user. It expects two lock rows,
 * with one lock in the first, and clears the second row's lock through its confirmation dialog. It
 * then waits for the delayed reload, which leaves one row of type "Movement".
 */
package com.tms.android.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** G18 utilities menu and application locks: list, unlock. */
public class UtilitiesTest extends AreaTestBase {

	@Test
	public void clearALock() {
		Activity utilities = tap(signIn("office", "office1"), R.id.btnUtilities);
		Activity locks = tap(utilities, R.id.btnApplicationLocks);
		assertEquals(LockManagerActivity.class, locks.getClass());
		ListView list = (ListView) locks.findViewById(R.id.listView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals(1, ((LockInfo) list.getItemAtPosition(0)).getLockList().size());

		// Tapping the second row opens a confirmation dialog, and its positive button clears that
		// lock.
		list.performItemClick(null, 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the list reloads half a second after the lock is cleared
		assertTrue(waitDelayed(() -> list.getAdapter().getCount() == 1));
		// The row that remains is the first one, whose lock type is "Movement".
		assertEquals("Movement", ((LockInfo) list.getItemAtPosition(0)).getLockType());
	}
}
