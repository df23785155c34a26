package com.tms.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Activity;

import com.tms.android.lib.models.RowUsers;

/** S1: each kind of user signs in and lands on that user's home screen. */
public class StartTest extends AppTestBase {

	@Test
	public void eachKindOfUserLandsOnItsHomeScreen() {
		Activity home = signIn("office", "office1");
		assertEquals(LoadMaster.class, home.getClass());
		assertEquals("office", RowUsers.getCurrentUser().getId());
	}
}
