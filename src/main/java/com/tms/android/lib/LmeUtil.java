package com.tms.android.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers shared by the record screens: hiding the fields the user's profile may not view (the
 * view denies in ContextWrapper.META, matched by view tag), reading a search form into a map keyed
 * by view tag, and checking a record id against its autogen settings.
 */
public class LmeUtil {
	// Bits of the "__autogen" settings, as in general.AutoGenSettings (lib does not import the app)
	private static final long AUTOGEN_ACTIVE = 0x1;
	private static final long AUTOGEN_ALLOW_MANUAL_ENTRY = 0x2;

	/**
	 * Hides every field of the layout whose tag is a view deny of the given table. A field inside a
	 * table row hides its whole row, label included.
	 */
	public static void setFieldsHidden(TableLayout layout, String table) {
		Set<String> denied = getViewDenies(table);
		if (layout != null && !denied.isEmpty()) {
			hideDenied(layout, null, denied);
		}
	}

	/**
	 * Hides the view when its tag is a view deny of the given table.
	 */
	public static void setSingleFieldHidden(View view, String table) {
		if (view != null && view.getTag() != null) {
			setSingleFieldHidden(view, table, view.getTag().toString());
		}
	}

	/**
	 * Hides the view when the named field is a view deny of the given table; used for rows and
	 * labels that carry no tag of their own, or whose tag belongs to another table.
	 */
	public static void setSingleFieldHidden(View view, String table, String field) {
		if (view != null && getViewDenies(table).contains(field)) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads a search form: view tag to the text of each tagged field (the lib compound views are
	 * read as one field) or to the selected item of each tagged spinner. Empty values are left out.
	 */
	public static HashMap<String, String> getSearchValuesAsMap(TableLayout layout) {
		HashMap<String, String> values = new HashMap<String, String>();
		if (layout != null) {
			collectValues(layout, values);
		}
		return values;
	}

	/**
	 * Checks a record id against the record's autogen settings before it is saved. When autogen is
	 * off the id must be typed; when it is on without manual entry, the id may not be changed from
	 * the record's. A broken rule is toasted.
	 *
	 * @param autogen the record's "__autogen" settings, null when it has none
	 * @return true when the id breaks a rule and the record must not be sent
	 */
	public static boolean validateAutogenFieldValue(Long autogen, String id, TableRow row, Activity activity) {
		if (autogen == null) {
			return false;
		}

		String message = null;
		if ((autogen & AUTOGEN_ACTIVE) == 0) {
			if (Util.isEmptyString(id)) {
				message = "An ID is required to save this record.";
			}
		} else if ((autogen & AUTOGEN_ALLOW_MANUAL_ENTRY) == 0) {
			if (!Util.isEmptyString(id) && !id.equals(row.getString("id"))) {
				message = "The ID of this record is generated automatically and cannot be entered.";
			}
		}

		if (message != null) {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	private static Set<String> getViewDenies(String table) {
		Set<String> denied = new HashSet<String>();
		// Without metadata or permission rows nothing is denied
		if (ContextWrapper.META != null && ContextWrapper.META.getPerms() != null) {
			for (TableRow deny : ContextWrapper.META.getTableViewDenies(table)) {
				denied.add(deny.getString("item"));
			}
		}
		return denied;
	}

	private static void hideDenied(ViewGroup group, View row, Set<String> denied) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View childRow = (child instanceof android.widget.TableRow) ? child : row;
			if (child.getTag() != null && denied.contains(child.getTag().toString())) {
				(childRow != null ? childRow : child).setVisibility(View.GONE);
			} else if (child instanceof ViewGroup) {
				hideDenied((ViewGroup) child, childRow, denied);
			}
		}
	}

	private static void collectValues(ViewGroup group, HashMap<String, String> values) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			String value = null;
			boolean field = true;

			if (child instanceof ThumbEdit) {
				value = ((ThumbEdit) child).getText();
			} else if (child instanceof CityEdit) {
				value = ((CityEdit) child).getText();
			} else if (child instanceof GeocodedCityEdit) {
				value = ((GeocodedCityEdit) child).getText();
			} else if (child instanceof DateEdit) {
				value = ((DateEdit) child).getText();
			} else if (child instanceof DateTimeEdit) {
				value = ((DateTimeEdit) child).getText();
			} else if (child instanceof CurrencyEdit) {
				value = ((CurrencyEdit) child).getText();
			} else if (child instanceof EditText) {
				value = ((EditText) child).getText().toString();
			} else if (child instanceof Spinner) {
				Object item = ((Spinner) child).getSelectedItem();
				value = item != null ? item.toString() : null;
			} else {
				field = false;
			}

			if (field) {
				if (child.getTag() != null && !Util.isEmptyString(value)) {
					values.put(child.getTag().toString(), value);
				}
			} else if (child instanceof ViewGroup) {
				collectValues((ViewGroup) child, values);
			}
		}
	}
}
