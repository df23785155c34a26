/*
 * RowMovement represents a movement record built on TableRow. Its scalar fields are read by key
 * through getString and getBoolean, and its related records (orders, stops, drivers, trailers,
 * users, tractor, carrier) are read from the child-row map under fixed keys and cast to their row
 * types. The lookup methods resolve a reference held on the movement by scanning the matching
 * child list, and the index helpers turn stored codes into positions in resource arrays. The
 * static buildSearchXml rewrites a map of search-form values into search parameter keys, and clone
 * builds a new movement that shares this one's children.
 */
package com.tms.android.lib.models;

import android.content.res.Resources;

import com.tms.android.lib.R;
import com.tms.android.lib.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unused"})
public class RowMovement extends TableRow implements Orderable, Stoppable
{

	@SuppressWarnings("unchecked")
	public List<RowOrders> getOrders() {
		// The cast is unchecked, so a wrong element type under "orders" only fails later, when an
		// element is read as RowOrders.
		return (List<RowOrders>)this.getChildRows().get("orders");
	}
	
	@SuppressWarnings("unchecked")
	public List<RowStop> getStops() {
		return (List<RowStop>)this.getChildRows().get("stops");
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		String brokerage = this.getBoolean("brokerage") ? "Yes" : "No";
		// Only the code "L" shows as loaded; "E", any other code, or an empty value all print
		// "No".
		String loaded = this.getString("loaded").equals("L") ? "Yes" : "No";
		
		sb.append("Move: ").append(this.getString("id")).append("  ").append("Status: ").append(this.getString("__statusDescr"));
		sb.append("\nLoaded: ").append(loaded).append("  Brokerage: ").append(brokerage);
		
		return sb.toString();
	}
	
	
	// Returns the first stop whose id equals origin_stop_id, or null when no stop matches.
	public RowStop getOriginStop() {
		RowStop origin = null;
		for(RowStop stop : this.getStops()) {
			if(stop.getString("id").equals(this.getString("origin_stop_id"))) {
				origin = stop;
				break;
			}
		}
		
		return origin;
	}
	
	// Same scan as getOriginStop, keyed on dest_stop_id instead.
	public RowStop getDestinationStop() {
		RowStop destination = null;
		for(RowStop stop : this.getStops()) {
			if(stop.getString("id").equals(this.getString("dest_stop_id"))) {
				destination = stop;
				break;
			}
		}
		
		return destination;
	}
	
	
	// Returns 0 when no status is set. Otherwise it returns the code's position in
	// movement_status_db_values, which is -1 when the code is not in that array.
	public int getStatusIndex(Resources res) {
		int index = 0;
		String status = this.getString("status");
		
		if(!Util.isEmptyString(status)) {
			List<String> dbStatii = Arrays.asList(res.getStringArray(R.array.movement_status_db_values));
			index = dbStatii.indexOf(status);
		}
		
		return index;
	}
	
	// Maps the loaded code to a fixed position: 1 for "L", 2 for "E", and 0 for empty or any other
	// code.
	public int getLoadedIndex() {
		int index = 0;
		String loaded = this.getString("loaded");
		
		if(!Util.isEmptyString(loaded)) {
			if(loaded.equals("L")) {
				index = 1;
			} else if(loaded.equals("E")) {
				index = 2;
			}
		}
		
		return index;
	}
	
	// Works like getStatusIndex, but reads override_type and movement_override_type_db_values, so
	// an unlisted type also yields -1.
	public int getTypeIndex(Resources res) {
		int index = 0;
		String type = this.getString("override_type");
		
		if(!Util.isEmptyString(type)) {
			List<String> dbTypes = Arrays.asList(res.getStringArray(R.array.movement_override_type_db_values));
			index = dbTypes.indexOf(type);
		}
		
		return index;
	}
	
	
	// Depends on the order of the stops list: the first stop with no actual_departure wins, and
	// null means every stop has departed.
	public RowStop getNextUnclearedStop() {
		RowStop nextUnclearedStop = null;
		for(RowStop stop : this.getStops()) {
			if(Util.isEmptyString(stop.getString("actual_departure"))) {
				nextUnclearedStop = stop;
				break;
			}
		}
		
		return nextUnclearedStop;
	}
	
	
	@SuppressWarnings("unchecked")
	public RowTractor getTractor() {
		return (RowTractor)this.getChildRows().get("tractor");
	}
	
	
	@SuppressWarnings("unchecked")
	public List<RowDriver> getDrivers() {
		return (List<RowDriver>)this.getChildRows().get("drivers");
	}
	
	public RowDriver getDriver1() {
		// The empty check stops the scan when no first driver is set. Otherwise the first driver
		// whose id equals __driver1_id is returned.
		if(!Util.isEmptyString(this.getString("__driver1_id"))) {
			for(RowDriver driver : this.getDrivers()) {
				if(this.getString("__driver1_id").equals(driver.getString("id"))) {
					return driver;
				}
			}
		}
		
		return null;
	}
	
	public RowDriver getDriver2() {
		if(!Util.isEmptyString(this.getString("__driver2_id"))) {
			for(RowDriver driver : this.getDrivers()) {
				if(this.getString("__driver2_id").equals(driver.getString("id"))) {
					return driver;
				}
			}
		}
		
		return null;
	}
	
	
	@SuppressWarnings("unchecked")
	public List<RowTrailer> getTrailers() {
		return (List<RowTrailer>)this.getChildRows().get("trailers");
	}
	
	public RowTrailer getTrailer1() {
		// __trailer1_id only gates the search. The trailer is picked by its "__name" being
		// "trailer1", not by matching that id.
		if(!Util.isEmptyString(this.getString("__trailer1_id"))) {
			for(RowTrailer trailer : this.getTrailers()) {
				if(trailer.getString("__name").equals("trailer1")) {
					return trailer;
				}
			}
		}
		
		return null;
	}
	
	public RowTrailer getTrailer2() {
		if(!Util.isEmptyString(this.getString("__trailer2_id"))) {
			for(RowTrailer trailer : this.getTrailers()) {
				if(trailer.getString("__name").equals("trailer2")) {
					return trailer;
				}
			}
		}
		
		return null;
	}
	
	public RowTrailer getTrailer3() {
		if(!Util.isEmptyString(this.getString("__trailer3_id"))) {
			for(RowTrailer trailer : this.getTrailers()) {
				if(trailer.getString("__name").equals("trailer3")) {
					return trailer;
				}
			}
		}
		
		return null;
	}
	
	// Joins the ids of trailers one to three with ", ", skipping any that are absent. For example,
	// no trailer1, trailer2 "T2" and trailer3 "T3" gives "T2, T3". With no trailers list, or no
	// trailers found, it returns "".
	public String getTrailerIds() {
		String ids = "";
		
		if(this.getTrailers() != null) {
			RowTrailer trailer1 = this.getTrailer1();
			RowTrailer trailer2 = this.getTrailer2();
			RowTrailer trailer3 = this.getTrailer3();
			
			if(trailer1 != null) {
				ids = trailer1.getId();
			}
			
			// A separator is added only when an earlier id is present, so the result never starts
			// with ", ".
			if(trailer2 != null && (!Util.isEmptyString(ids))) {
				ids = ids.concat(", ").concat(trailer2.getId());
			} else if(trailer2 != null) {
				ids = trailer2.getId();
			}
			
			if(trailer3 != null && (!Util.isEmptyString(ids))) {
				ids = ids.concat(", ").concat(trailer3.getId());
			} else if(trailer3 != null) {
				ids = trailer3.getId();
			}
		}
		
		return ids;
	}
	
	
	public boolean isCurrent() {
		
		// A missing or empty flag counts as false before getBoolean is asked to read it.
		if (Util.isEmptyString(this.getString("__isCurrent"))) {
			return false;
		}
		
		return this.getBoolean("__isCurrent");
	}
	
	public boolean isPreassignment() {
		if(Util.isEmptyString(this.getString("__isPreassign"))) {
			return false;
		}
		
		return this.getBoolean("__isPreassign");
	}
	
	
	/**
	 * Gets the Payee object associated with this movement. If there is an override_payee_id value
	 * this will return the Payee object, otherwise, null will be returned
	 */
	@SuppressWarnings("unchecked")
	public RowPayee getCarrier() {
		// The carrier child is returned only when override_payee_id is set, even if a "carrier"
		// child exists.
		return Util.isEmptyString(this.getString("override_payee_id")) ? null : (RowPayee)this.getChildRows().get("carrier");
	}
	
	
	@SuppressWarnings("unchecked")
	public List<RowUsers> getUsers() {
		return (List<RowUsers>)this.getChildRows().get("users");
	}
	
	// Finds the user whose getId() equals dispatcher_user_id. It returns null when that field is
	// empty or no user matches, and the two methods below follow the same pattern.
	public RowUsers getDispatcherUser() {
		if(!Util.isEmptyString(this.getString("dispatcher_user_id"))) {
			for(RowUsers users : this.getUsers()) {
				if(this.getString("dispatcher_user_id").equals(users.getId())) {
					return users;
				}
			}
		}
		
		return null;
	}
	
	public RowUsers getOperationsUser() {
		if(!Util.isEmptyString(this.getString("operations_user"))) {
			for(RowUsers users : this.getUsers()) {
				if(this.getString("operations_user").equals(users.getId())) {
					return users;
				}
			}
		}
		
		return null;
	}
	
	public RowUsers getFleetManagerUser() {
		if(!Util.isEmptyString(this.getString("fleet_manager"))) {
			for(RowUsers users : this.getUsers()) {
				if(this.getString("fleet_manager").equals(users.getId())) {
					return users;
				}
			}
		}
		
		return null;
	}
	
	
	// Returns the same map that was passed in, changed in place. Origin and destination form keys
	// are replaced by dotted keys such as "origin.location_name", and every other key's value is
	// mapped to its stored code where a rule exists, then URL-encoded.
	public static HashMap<String, String> buildSearchXml(HashMap<String, String> values, Resources r, TableRow brokerageStatus) {
		HashMap<String, String> newValues = new HashMap<String, String>();
		ArrayList<String> removedKeys = new ArrayList<String>();
		
		List<String> originFields = Arrays.asList("originName", "originAddress", "originCsz", "originZone", "originContactName", "originContactPhone", "scheduledShipEarly", "actualShipDate", "originId", "scheduledShipLate");
		List<String> destinationFields = Arrays.asList("destinationName", "destinationAddress", "destinationCsz", "destinationZone", "destinationContactName", "destinationContactPhone", "scheduledDelEarly", "actualDelDate", "destinationId", "scheduledDelLate");
		
		// The display arrays and their matching db-value arrays are paired by position, so each
		// pair must be in the same order and of the same length.
		List<String> statii = Arrays.asList(r.getStringArray(R.array.movement_status));
		List<String> dbStatii = Arrays.asList(r.getStringArray(R.array.movement_status_db_values));
		
		List<String> overrideTypes = Arrays.asList(r.getStringArray(R.array.movement_override_type));
		List<String> dbOverrideTypes = Arrays.asList(r.getStringArray(R.array.movement_override_type_db_values));
		
		// Replacement value for the current key, if any
		String replacement = null;
		
		// Set the inner/outer joined values.
		for(String key : values.keySet()) {
			// Origin and destination fields end with continue. Their values are stored under the
			// new key as given and are not URL-encoded, and the original key is queued for
			// removal.
			if(originFields.contains(key)) {
				
				switch(key) {
					case "originName":
						newValues.put("origin.location_name", values.get(key));
						removedKeys.add("originName");
						continue;
					
					case "originId":
						newValues.put("origin.location_id", values.get(key));
						removedKeys.add("originId");
						continue;
					
					case "originAddress":
						newValues.put("origin.address", values.get(key));
						removedKeys.add("originAddress");
						continue;
					
					case "originZone":
						newValues.put("origin.zone_id", values.get(key));
						removedKeys.add("originZone");
						continue;
					
					case "originContactName":
						newValues.put("origin.contact_name", values.get(key));
						removedKeys.add("originContactName");
						continue;
					
					case "originContactPhone":
						newValues.put("origin.phone", values.get(key));
						removedKeys.add("originContactPhone");
						continue;
					
					case "scheduledShipEarly":
						newValues.put("origin.sched_arrive_early", values.get(key));
						removedKeys.add("scheduledShipEarly");
						continue;
					
					case "scheduledShipLate":
						newValues.put("origin.sched_arrive_late", values.get(key));
						removedKeys.add("scheduledShipLate");
						continue;
					
					case "actualShipDate":
						newValues.put("origin.actual_arrival", values.get(key));
						removedKeys.add("actualShipDate");
						continue;
					
					case "originCsz":
						// City, state and zip are split into their search parameters by RowStop
						// under the "origin." prefix.
						RowStop.setCSZSearchParams(newValues, "origin.", values.get(key));
						removedKeys.add("originCsz");
						continue;
					
					default:
						continue;
				}
				
			} else if(destinationFields.contains(key)) {
				
				switch(key) {
					case "destinationName":
						newValues.put("destination.location_name", values.get(key));
						removedKeys.add("destinationName");
						continue;
						
					case "destinationId":
						newValues.put("destination.location_id", values.get(key));
						removedKeys.add("destinationId");
						continue;
					
					case "destinationAddress":
						newValues.put("destination.address", values.get(key));
						removedKeys.add("destinationAddress");
						continue;
					
					case "destinationZone":
						newValues.put("destination.zone_id", values.get(key));
						removedKeys.add("destinationZone");
						continue;
						
					case "destinationContactName":
						newValues.put("destination.contact_name", values.get(key));
						removedKeys.add("destinationContactName");
						continue;
						
					case "destinationContactPhone":
						newValues.put("destination.phone", values.get(key));
						removedKeys.add("destinationContactPhone");
						continue;
						
					case "scheduledDelEarly":
						newValues.put("destination.sched_arrive_early", values.get(key));
						removedKeys.add("scheduledDelEarly");
						continue;
						
					case "scheduledDelLate":
						newValues.put("destination.sched_arrive_late", values.get(key));
						removedKeys.add("scheduledDelLate");
						continue;
						
					case "actualDelDate":
						newValues.put("destination.actual_arrival", values.get(key));
						removedKeys.add("actualDelDate");
						continue;
						
					case "destinationCsz":
						RowStop.setCSZSearchParams(newValues, "destination.", values.get(key));
						removedKeys.add("destinationCsz");
						continue;
					
					default:
						continue;
				}
				
			} else {
				
				switch(key) {
					
					case "status":
						// Turns the display label into its stored code by shared position. A label
						// at index 2 of movement_status becomes the entry at index 2 of
						// movement_status_db_values.
						replacement = dbStatii.get(statii.indexOf(values.get(key)));
						break;
	
					case "override_type":
						replacement = dbOverrideTypes.get(overrideTypes.indexOf(values.get(key)));
						break;
					
					case "loaded":
						// Keeps only the first character of the value, so a label starting with
						// "L" becomes "L".
						replacement = String.valueOf(values.get(key).charAt(0));
						break;
						
					case "ltl":
					case "brokerage":
						replacement = Util.getBooleanSearchValue(values.get(key));
						break;
				
					case "brokerage_status":
						// Whatever value was submitted, the key is given the id of the
						// brokerageStatus row passed in.
						replacement = brokerageStatus.getString("id");
						break;
						
					default:
						break;
				}
				
			}
			
			// Keys without a rule keep their own value, which is URL-encoded and written back
			// under the same key.
			newValues.put(key, URLEncoder.encode(replacement == null ? values.get(key) : replacement));
			// Cleared so that the next key does not reuse this key's replacement.
			replacement = null;
		}
		
		// The caller's map is changed only after the loop, because putting into or removing from
		// it while iterating its keySet would throw ConcurrentModificationException.
		values.putAll(newValues);
		
		for(String key : removedKeys) {
			values.remove(key);
		}
		
		return values;
	}
	
	
	// Counts stops of type "PU" or "SP" and leaves out one of them, presumably the main pickup.
	// Three such stops give 2, and none gives 0.
	public int getAdditionalPickupStopCount() {
		List<RowStop> stops = this.getStops();
		int count = 0;
		
		if(stops.size() > 0) {
			for(RowStop stop : stops) {
				if("PU".equals(stop.getString("stop_type")) || "SP".equals(stop.getString("stop_type"))) {
					count++;
				}
			}
			
			// The guard keeps the count from going below zero when there are no pickup stops.
			if(count > 0) {
				--count;
			}
		}
		
		return count;
	}
	
	
	// Mirror of the pickup count for stop types "SO" and "SD". Two such stops give 1.
	public int getAdditionalDeliveryStopCount() {
		List<RowStop> stops = this.getStops();
		int count = 0;
		
		if(stops.size() > 0) {
			for(RowStop stop : stops) {
				if("SO".equals(stop.getString("stop_type")) || "SD".equals(stop.getString("stop_type"))) {
					count++;
				}
			}
			
			if(count > 0) {
				--count;
			}
		}
		
		return count;
	}
	
	public String getFirstOrderId() {
		List<RowOrders> orders = this.getOrders();
		
		// Returns "" when there are no orders. Otherwise it reads the id of the first order in
		// list order.
		return (orders == null || orders.size() <= 0) ? "" : orders.get(0).getString("id");
	}
	
	public String getFirstOrderStatus() {
		List<RowOrders> orders = this.getOrders();
		
		return (orders == null || orders.size() <= 0) ? "" : orders.get(0).getString("__statusDescr");
	}
	
	@Override
	public Object clone() {
	    RowMovement tableRow = new RowMovement();
	    
	    if(this.formatter != null) {
	        tableRow.formatter = this.formatter;
	    }
	    
	    if(!Util.isEmptyString(this.getTableName())) {
	        tableRow.setTableName(this.getTableName());
	    }
	    
	    if(!Util.isEmptyString(this.getPrimaryKeyField())) {
	        tableRow.setPrimaryKeyField(this.getPrimaryKeyField());
	    }
	    
	    if(!Util.isEmptyString(this.getDescriptionField())) {
	        tableRow.setDescriptionField(this.getDescriptionField());
	    }

	    tableRow.getvalues().putAll(this.getvalues());
	    
	    if(this.getChildRows().size() > 0) {
	        tableRow.getChildRows().putAll(this.getChildRows());
	    }
	    
	    return tableRow;
	}
	
}
