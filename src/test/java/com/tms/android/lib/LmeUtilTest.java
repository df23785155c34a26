/*
 * Checks LmeUtil's form helpers and two input filters against a small hand-built table. setUp
 * installs the application context and a metadata object whose only perms row denies viewing the
 * weight field of orders. It then builds a two-row TableLayout: one row holds a filled weight
 * field, and the other holds an empty pieces field and a hazmat spinner set to Yes. The tests read
 * that table for hiding and for search values, and they call each filter directly with a source
 * range and an empty destination.
 */
package com.tms.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.models.RowMetaData;
import com.tms.android.lib.models.TableRow;

/** The form rules every record screen rests on: hidden fields, search values and the input filters. */
@RunWith(RobolectricTestRunner.class)
public class LmeUtilTest {
	private Context context;
	private TableLayout table;
	private android.widget.TableRow weightRow;
	private android.widget.TableRow otherRow;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Both statics are assigned in every setUp because the calls under test take no context or
		// metadata argument of their own.
		ContextWrapper.CONTEXT = context;
		RowMetaData meta = new RowMetaData();
		List<TableRow> perms = new ArrayList<TableRow>();
		TableRow deny = new TableRow();
		deny.setString("class", "orders");
		deny.setString("item", "weight");
		// Type V is the view denial; this row is what makes setFieldsHidden hide whatever row
		// holds a view tagged weight.
		deny.setString("type", "V");
		perms.add(deny);
		meta.getChildRows().put("perms", perms);
		ContextWrapper.META = meta;

		table = new TableLayout(context);
		weightRow = new android.widget.TableRow(context);
		weightRow.addView(edit("weight", "12"));
		table.addView(weightRow);
		otherRow = new android.widget.TableRow(context);
		otherRow.addView(edit("pieces", ""));
		Spinner hazmat = new Spinner(context);
		hazmat.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { "", "Yes", "No" }));
		hazmat.setTag("hazmat");
		// Index 1 selects Yes; index 0 is the blank choice.
		hazmat.setSelection(1);
		otherRow.addView(hazmat);
		table.addView(otherRow);
	}

	private EditText edit(String tag, String text) {
		EditText edit = new EditText(context);
		edit.setTag(tag);
		edit.setText(text);
		return edit;
	}

	@Test
	public void viewDeniedFieldsAreHidden() {
		LmeUtil.setFieldsHidden(table, "orders");
		// The denial hides the enclosing TableRow, not just the EditText, while the sibling row
		// stays visible.
		assertEquals(View.GONE, weightRow.getVisibility());
		assertEquals(View.VISIBLE, otherRow.getVisibility());

		View byField = new View(context);
		// The three-argument form names the field directly, so this view needs no tag. The
		// two-argument form below reads the field name from the view's tag.
		LmeUtil.setSingleFieldHidden(byField, "orders", "weight");
		assertEquals(View.GONE, byField.getVisibility());
		View allowed = new View(context);
		allowed.setTag("pieces");
		LmeUtil.setSingleFieldHidden(allowed, "orders");
		assertEquals(View.VISIBLE, allowed.getVisibility());
	}

	@Test
	public void searchValuesMapTagsToFilledValues() {
		HashMap<String, String> values = LmeUtil.getSearchValuesAsMap(table);
		assertEquals("12", values.get("weight"));
		assertEquals("Yes", values.get("hazmat"));
		// pieces is empty, so it is left out of the map rather than mapped to an empty string.
		assertFalse(values.containsKey("pieces"));
	}

	@Test
	public void inputFiltersDropWhatTheFieldCannotHold() {
		DateInputFilter date = new DateInputFilter();
		// A null result from an InputFilter keeps the input as typed, so a full date with a time
		// passes unchanged.
		assertNull(date.filter("12/25/2026 10:30PM", 0, 18, new SpannableStringBuilder(), 0, 0));
		// Here a character the field cannot hold is dropped and the remaining digits are returned.
		assertEquals("1225", date.filter("12x25", 0, 5, new SpannableStringBuilder(), 0, 0).toString());
		DecimalInputFilter decimal = new DecimalInputFilter();
		// The minus and the decimal point are kept and the letter is dropped.
		assertEquals("-12.5", decimal.filter("-1a2.5", 0, 6, new SpannableStringBuilder(), 0, 0).toString());
	}
}
