/*
 * Extends the order row with EDI map error lookups, a combined app type label, and a static step
 * that rewrites a map of search form fields into the keys and encoded values the search request
 * expects. In buildSearchXml, shipper, consignee and customer fields are renamed to prefixed
 * column names, and city-state-zip fields are expanded by RowStop. Every other key has its value
 * converted and URL-encoded in place. Display labels for app type, reply action and tender status
 * become stored values through pairs of parallel string-array resources.
 */
package com.tms.android.models;

import android.content.res.Resources;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RowEdiOrder extends RowOrders 
{
	private static final long serialVersionUID = -592621239474974414L;
	public RowEdiOrder() {
		super();
	}
	
	/**
	 * Yields "code: description"; with only an app type the result ends in ": ", and with neither
	 * field it is empty.
	 */
	public String getAppTypeAndDescr() {
		StringBuilder builder = new StringBuilder();
		if(!Util.isEmptyString(getString("app_type"))) {
			builder.append(getString("app_type")).append(": ");
		}
		if(!Util.isEmptyString(getString("__appTypeDescr"))) {
			builder.append(getString("__appTypeDescr"));
		}
		return builder.toString();
	}

	/**
	 * Both kinds of map error share one child list under "ediMapErrors" and are split by their
	 * "__name" value, so an order without that child, or with no match, gets an empty list.
	 */
	public ArrayList<TableRow> getMapErrors(String list) {
		ArrayList<TableRow> errors = new ArrayList<TableRow>();
		if (getChildRows().containsKey("ediMapErrors")) {
			for (TableRow row : ((List<TableRow>)getChildRows().get("ediMapErrors"))) {
				if (list.equals(row.getString("__name"))) {
					errors.add(row);
				}
			}
		}
		return errors;
	}

	public ArrayList<TableRow> getEdiMapErrors() {
		return getMapErrors("ediMapErrors");
	}

	public ArrayList<TableRow> getReplyEdiMapErrors() {
		return getMapErrors("replyEdiMapErrors");
	}
	
	/**
	 * The map passed in is changed in place and also returned; renamed keys are removed and their
	 * values moved unchanged, while the remaining keys are rewritten under their own name.
	 */
	public static HashMap<String, String> buildSearchXml(HashMap<String, String> dest, Resources res) {
		String replacement = null;
		
		List<String> shipperFields = Arrays.asList(
				new String[] {
						"shipperId",
						"shipperName",
						"shipperAddress",
						"shipperCsz",
						"shipperZone",
						"shipperContactName",
						"shipperContactPhone",
						"scheduledShipEarly",
						"actualShipDate",
						"scheduledShipLate",
				});

		List<String> consigneeFields = Arrays.asList(
				new String[] {
						"consigneeId",
						"consigneeName",
						"consigneeAddress",
						"consigneeCsz",
						"consigneeZone",
						"consigneeContactName",
						"consigneeContactPhone",
						"scheduledDelEarly",
						"actualDelDate",
						"scheduledDelLate",
				});

		List<String> customerFields = Arrays.asList(
				new String[] {
						"customerName",
						"customerAddr1",
						"customerAddr2",
						"customerCsz"
				});
		
		// Each display array must line up index by index with its db-value array, since a value is
		// found by its position in the first and read from the same position in the second.
		List<String> appTypeDisplayStrings = Arrays.asList(res.getStringArray(R.array.edi_app_type));
		List<String> appTypeDbStrings = Arrays.asList(res.getStringArray(R.array.edi_app_type_db_values));
		
		List<String> replyActionDisplayStrings = Arrays.asList(res.getStringArray(R.array.edi_reply_action));
		List<String> replyActionDbStrings = Arrays.asList(res.getStringArray(R.array.edi_reply_action_db_values));
		
		List<String> tenderStatusDisplayStrings = Arrays.asList(res.getStringArray(R.array.edi_tender_status));
		List<String> tenderStatusDbStrings = Arrays.asList(res.getStringArray(R.array.edi_tender_status_db_values));
		
		// iterate over a snapshot of the keys, the map is modified inside the loop
		for (String key : new ArrayList<>(dest.keySet())) {
			// Shipper, consignee and customer keys continue straight to the next key, so their
			// values skip the conversion and URL encoding at the end of the loop; keys added here
			// are absent from the snapshot and are never visited.
			if (shipperFields.contains(key)) {
				switch (key) {
					case "shipperId":
						dest.put("shipper.location_id", dest.get(key));
						dest.remove("shipperId");
						continue;

					case "shipperName":
						dest.put("shipper.location_name", dest.get(key));
						dest.remove("shipperName");
						continue;

					case "shipperAddress":
						dest.put("shipper.address", dest.get(key));
						dest.remove("shipperAddress");
						continue;

					case "shipperCsz":
						// The city-state-zip text is handed to RowStop with the "shipper." prefix,
						// which writes its own parameters into dest before the original key is
						// dropped.
						RowStop.setCSZSearchParams(dest, "shipper.", dest.get(key));
						dest.remove("shipperCsz");
						continue;

					case "shipperZone":
						dest.put("shipper.zone_id", dest.get(key));
						dest.remove("shipperZone");
						continue;

					case "shipperContactName":
						dest.put("shipper.contact_name", dest.get(key));
						dest.remove("shipperContactName");
						continue;

					case "shipperContactPhone":
						dest.put("shipper.phone", dest.get(key));
						dest.remove("shipperContactPhone");
						continue;

					case "scheduledShipEarly":
						dest.put("shipper.sched_arrive_early", dest.get(key));
						dest.remove("scheduledShipEarly");
						continue;

					case "scheduledShipLate":
						dest.put("shipper.sched_arrive_late", dest.get(key));
						dest.remove("scheduledShipLate");
						continue;

					case "actualShipDate":
						dest.put("shipper.actual_arrival", dest.get(key));
						dest.remove("actualShipDate");
						continue;
				}
				
				continue;
			}
			
			if (consigneeFields.contains(key)) {
				switch (key) {
				case "consigneeId":
					dest.put("consignee.location_id", dest.get(key));
					dest.remove("consigneeId");
					continue;

				case "consigneeName":
					dest.put("consignee.location_name", dest.get(key));
					dest.remove("consigneeName");
					continue;

				case "consigneeAddress":
					dest.put("consignee.address", dest.get(key));
					dest.remove("consigneeAddress");
					continue;

				case "consigneeCsz":
					RowStop.setCSZSearchParams(dest, "consignee.", dest.get(key));
					dest.remove("consigneeCsz");
					continue;

				case "consigneeZone":
					dest.put("consignee.zone_id", dest.get(key));
					dest.remove("consigneeZone");
					continue;

				case "consigneeContactName":
					dest.put("consignee.contact_name", dest.get(key));
					dest.remove("consigneeContactName");
					continue;

				case "consigneeContactPhone":
					dest.put("consignee.phone", dest.get(key));
					dest.remove("consigneeContactPhone");
					continue;

				case "scheduledDelEarly":
					dest.put("consignee.sched_arrive_early", dest.get(key));
					dest.remove("scheduledDelEarly");
					continue;

				case "scheduledDelLate":
					dest.put("consignee.sched_arrive_late", dest.get(key));
					dest.remove("scheduledDelLate");
					continue;

				case "actualDelDate":
					dest.put("consignee.actual_arrival", dest.get(key));
					dest.remove("actualDelDate");
					continue;
				}
				
				continue;
			}
			
			if (customerFields.contains(key)) {
				switch (key) {
				case "customerName":
					dest.put("customer.name", dest.get(key));
					dest.remove("customerName");
					continue;

				case "customerAddr1":
					dest.put("customer.address1", dest.get(key));
					dest.remove("customerAddr1");
					continue;

				case "customerAddr2":
					dest.put("customer.address2", dest.get(key));
					dest.remove("customerAddr2");
					continue;

				case "customerCsz":
					RowStop.setCSZSearchParams(dest, "customer.", dest.get(key));
					dest.remove("customerCsz");
					continue;
				}
				
				continue;
			}
			
			// Keys with no case here leave replacement null, so their original text is what gets
			// encoded below.
			switch (key) {
				case "bol_received":
				case "ready_to_bill":
				case "hazmat":
					replacement = Util.getBooleanSearchValue(dest.get(key));
					break;
	
				case "status":
				case "rate_type":
					// Only the first letter is sent, so "Open" would become "O"; an empty value
					// leaves replacement null and is encoded as it stands.
					if (!Util.isEmptyString(dest.get(key))) {
						replacement = String.valueOf(dest.get(key).charAt(0));
					}
					
					break;
				case "collection_method":
					if (!Util.isEmptyString(dest.get(key))) {
						// Exact, case-sensitive match: "Cash On Delivery" must map to "D" because
						// its first letter would give "C"; any other value is cut to its first
						// letter.
						if (dest.get(key).equals("Cash On Delivery")) {
							replacement = "D";
						} else {
							replacement = String.valueOf(dest.get(key).charAt(0));
						}
					}
					
					break;
	
				case "direction":
					// Like status, only the first letter is sent, and an empty direction is kept as-is.
					if (!Util.isEmptyString(dest.get(key))) {
						replacement = String.valueOf(dest.get(key).charAt(0));
					}
					break;
				case "appType":
					// The value must be one of the edi_app_type display strings; for example the
					// third label yields the third entry of edi_app_type_db_values.
					replacement = appTypeDbStrings.get(appTypeDisplayStrings.indexOf(dest.get(key)));
					break;
				case "replyAction":
					replacement = replyActionDbStrings.get(replyActionDisplayStrings.indexOf(dest.get(key)));
					break;
				case "tenderStatus":
					replacement = tenderStatusDbStrings.get(tenderStatusDisplayStrings.indexOf(dest.get(key)));
					break;
			}
			
			// Encoding puts characters such as spaces into URL form, so "a b" becomes "a+b"; if
			// UTF-8 were unavailable the plain value is stored instead.
			String value = replacement == null ? dest.get(key) : replacement;
			
			try {
				dest.put(key, URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				dest.put(key, value);
			}
			
			// Reset so a converted value from this key cannot carry into the next key's encoding.
			replacement = null;
		}
		return dest;
	}
	
	@Override
	public Object clone() {
		// Only the hand-built copy is returned; empty names stay unset on it, and the values and
		// child entries are copied into its own maps.
		super.clone();
		
		RowEdiOrder copy = new RowEdiOrder();
        
        if (formatter != null) {
            copy.formatter = formatter;
        }
        
        if (!Util.isEmptyString(getTableName())) {
            copy.setTableName(getTableName());
        }
        
        if (!Util.isEmptyString(getPrimaryKeyField())) {
            copy.setPrimaryKeyField(getPrimaryKeyField());
        }
        
        if (!Util.isEmptyString(getDescriptionField())) {
            copy.setDescriptionField(getDescriptionField());
        }
        
        copy.getvalues().putAll(getvalues());
        
        if (getChildRows().size() > 0) {
        	copy.getChildRows().putAll(getChildRows());
        }

        return copy;
	}
}
