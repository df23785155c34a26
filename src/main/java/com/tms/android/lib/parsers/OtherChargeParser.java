/*
 * Parses other_charge elements into RowOtherCharge rows of their attributes, each with a copy of
 * its nested customer. The constructor picks where charges sit: under an orders root, under an
 * edi_order root, or as the root itself for any other mode value.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowOtherCharge;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class OtherChargeParser {

	public static final int ORDER_DETAIL = 0;
	public static final int EDI_ORDER_DETAIL = 1;
	RootElement root;
	Element chargeNode;

	public OtherChargeParser(int listOrDetails) {
		if (listOrDetails == ORDER_DETAIL) {
			root = new RootElement(
					"orders");
			chargeNode = root
					.getChild("other_charge");
		}else if (listOrDetails == EDI_ORDER_DETAIL) {
			root = new RootElement(
					"edi_order");
			chargeNode = root
					.getChild("other_charge");
		}else {
			root = new RootElement(
					"other_charge");
			chargeNode = root;
		}
	}

	public List<RowOtherCharge> parseDataSet(final String xml) {

		// Create a variable to hold each individual charge passed in
		final RowOtherCharge charge = new RowOtherCharge();
		// the list of returned charges
		final List<RowOtherCharge> charges = new ArrayList<RowOtherCharge>();
		// One customer row is reused for every charge, and only clones of it are attached.
		final RowCustomer customer = new RowCustomer();
		final Element customerNode = chargeNode
				.getChild("customer");

		chargeNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Clearing first keeps the previous charge's attributes from leaking into this
				// one.
				charge.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					charge.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});

		chargeNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The clone is taken at the charge end, after the customer end has already
				// attached the customer copy to the working charge.
				charges.add((RowOtherCharge) charge.clone());
			}
		});

		// Each charge gets a copy of the customer element inside it.
		customerNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				customer.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					customer.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});

		customerNode.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				charge.getChildRows().put(
						"customer",
						(RowCustomer) customer.clone());
			}
		});

		// Unlike the other parsers here, this one rethrows a parse failure as a RuntimeException,
		// so callers get no partial list.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return charges;

	}

}
