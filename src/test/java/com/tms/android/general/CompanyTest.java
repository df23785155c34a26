/*
 * Signs in as the office user, opens About and then the company screen from it, and checks that
 * screen's class and the text in its companyName and companyScac fields against the seeded
 * company.
 */
package com.tms.android.general;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Activity;
import android.widget.EditText;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** G3 company info, from About. */
public class CompanyTest extends AreaTestBase {

	@Test
	public void companyFromAbout() {
		Activity about = tap(signIn("office", "office1"), R.id.btn_about);
		Activity company = tap(about, R.id.companyID);
		assertEquals(CompanyActivity.class, company.getClass());
		assertEquals("Prairie Freight Lines", ((EditText) company.findViewById(R.id.companyName)).getText().toString());
		assertEquals("PRFL", ((EditText) company.findViewById(R.id.companyScac)).getText().toString());
	}
}
