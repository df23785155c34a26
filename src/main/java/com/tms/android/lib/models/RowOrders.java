/*
 * Models an order row whose stops, movements, other charges, customer and users sit in the
 * child-row map under fixed keys. It derives display strings, list positions, totals and XML from
 * those children and from the row's own values. Shipper and consignee are picked from the stops
 * list by stored stop ids, and stop type is the fallback when an id key is absent. buildSearchXml
 * is a static step that rewrites a search form's keys and values into field names before a query.
 * getUpdateXml nests each stop's and other charge's XML inside the order element, and
 * getHighestWeight feeds the rating of other charges.
 */
package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Movable and Stoppable are met by reading the movements and stops child lists; the casts are
 * unchecked, so those lists must hold the matching row types.
 */
public class RowOrders extends TableRow implements Movable, Stoppable{

    @Override
    public List<RowMovement> getMovements() {
        // Gives null when the child-row map has no movements entry.
        return (List<RowMovement>) getChildRows().get("movements");
    }

    @Override
    public List<RowStop> getStops() {
        List<RowStop> stops = new ArrayList<>();
        // Keeps only rows whose __name value is "stops", so other rows in the stops child list are
        // left out; the loop needs a stops entry to be present.
        for(RowStop stop : (List<RowStop>) this.getChildRows().get("stops")) {
            if ("stops".equals(stop.getString("__name"))) {
                stops.add(stop);
            }
        }
        return stops;
    }

    public List<RowOtherCharge> getOtherCharges() {
        // Falls back to a new empty list when no otherCharges entry exists, so callers can iterate
        // without a null check; adding to that fallback list does not store it on the row.
        return (getChildRows().containsKey("otherCharges")) ? (List<RowOtherCharge>) getChildRows().get("otherCharges") : new ArrayList<RowOtherCharge>();
    }

    public BigDecimal getOtherChargeTotal() {

        // Sums each charge's amount, and with no otherCharges entry the total stays zero; for
        // example, charges of 50 and 25.50 give 75.50.
        BigDecimal total = new BigDecimal(0);
        if(getChildRows().containsKey("otherCharges")) {
            for(RowOtherCharge charge : (List<RowOtherCharge>) getChildRows().get("otherCharges")) {
                total = total.add(charge.getDecimal("amount"));
            }
        }

        return total;
    }



    public RowCustomer getCustomer() {
        return (RowCustomer) this.getChildRows().get("customer");
    }

    public RowStop getShipper() {
        // Any exception raised while scanning is logged with the order id and the method returns
        // null, as it does when no stop matches.
        try {
            for(RowStop stop : (List<RowStop>) this.getChildRows().get("stops")) {
                // Matches the stop whose id equals shipper_stop_id; only when the row has no
                // shipper_stop_id key does the first stop with stop_type PU qualify, and the first
                // match in list order wins.
                if(getString("shipper_stop_id").equals(stop.getString("id")) || (!this.containsKey("shipper_stop_id") && stop.getString("stop_type").equals("PU")))
                    return stop;
            }
        } catch (Exception e) {
            Log.e(Util.getTag(), "Could not get shipper for order " + getString("id"));
        }
        return null;
    }

    public RowStop getConsignee() {
        try {
            for(RowStop stop : (List<RowStop>) this.getChildRows().get("stops")) {
                // Same rule as getShipper: consignee_stop_id picks the stop by id, and stop_type
                // SO is the fallback only when that key is absent.
                if(getString("consignee_stop_id").equals(stop.getString("id")) || (!this.containsKey("consignee_stop_id") && stop.getString("stop_type").equals("SO")))
                    return stop;
            }
        } catch (Exception e) {
            Log.e(Util.getTag(), "Could not get Consignee for order " + getString("id"));
        }
        return null;
    }

    public List<RowUsers> getUsers() {
        return (List<RowUsers>) this.getChildRows().get("users");
    }

    public RowUsers getOperationsUser() {

        // Both the operations_user key and a users child list must be present; each user's id is
        // compared with the stored value, and null means no match.
        if(this.getvalues().containsKey("operations_user") && getUsers() != null) {
            for (RowUsers user : getUsers()) {
                if (getString("operations_user").equals(user.getString("id"))) {
                    return user;
                }
            }
        }
        return null;
    }

    public RowUsers getEnteredByUser() {
        // Same lookup as getOperationsUser, keyed by entered_user_id.
        if (this.getvalues().containsKey("entered_user_id") && getUsers() != null) {
            for (RowUsers user : getUsers()) {
                if (getString("entered_user_id").equals(user.getString("id"))) {
                    return user;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // A missing shipper stop or customer leaves its part blank.
        RowStop shipper = getShipper();

        StringBuilder builder = new StringBuilder();
        // Id and status are separated by four spaces, and customer id and name follow on their own
        // lines.
        builder.append(getString("id")).append("    ").append(getString("status"));
        if (getCustomer() != null) {
            builder.append("\nCustomer: ").append(getCustomer().getId());
            builder.append("\n").append(getCustomer().getString("name"));
        }
        builder.append("\nShip Dt: ");
        // The Ship Dt label is always written, but a date follows it only when a shipper stop and
        // its sched_arrive_early date both exist.
        if (shipper != null && shipper.getDate("sched_arrive_early") != null) {
            builder.append(shipper.getDateTimeAsString("sched_arrive_early"));
        }

        return builder.toString();
    }

    /**
     * Returns the position of this order's status in the status list.
     * @return int
     */

    public int getStatusIndex() {
        // Codes A, P, V, D and Q map to 1 through 5; a null status or any other code gives 0, so
        // position 0 stands for unknown. For example, status V gives 3.
        int i=0;
        String status = this.getString("status");

        if (status != null) {
            switch (status) {
                case "A":
                    i = 1;
                    break;
                case "P":
                    i = 2;
                    break;
                case "V":
                    i = 3;
                    break;
                case "D":
                    i = 4;
                    break;
                case "Q":
                    i = 5;
                    break;
                default:
                    i = 0;
                    break;
            }
        }
        return i;
    }


    public String getEquipmentTypeAndDescription() {
        StringBuilder builder = new StringBuilder();

        // The separator is added only after an id, so id E1 with description Van gives "E1 : Van",
        // a lone description gives "Van", and a lone id leaves "E1 : ".
        if (!Util.isEmptyString(getString("equipment_type_id"))) {
            builder.append(getString("equipment_type_id")).append(" : ");
        }
        if (!Util.isEmptyString(getString("__equipmentTypeDescr"))) {
            builder.append(getString("__equipmentTypeDescr"));
        }
        return builder.toString();
    }


    public String getTractorTypeAndDescription() {
        StringBuilder builder = new StringBuilder();

        // Same layout as the equipment string, using tractor_type and its description.
        if (!Util.isEmptyString(getString("tractor_type"))) {
            builder.append(getString("tractor_type")).append(" : ");
        }
        if (!Util.isEmptyString(getString("__tractorTypeDescr"))) {
            builder.append(getString("__tractorTypeDescr"));
        }
        return builder.toString();
    }

    public String getCommodityCodeAndDescription() {
        StringBuilder commodity = new StringBuilder();
        // Code and text are joined by a single space; either part may be missing, and an empty
        // result means neither is set.
        if (!Util.isEmptyString(getString("commodity_id"))) {
            commodity.append(getString("commodity_id")).append(" ");
        }
        if (!Util.isEmptyString(getString("commodity"))) {
            commodity.append(getString("commodity"));
        }

        return commodity.toString();
    }


    public String getWeightDescriptionString() {
        StringBuilder w = new StringBuilder();
        if (!Util.isEmptyString(getString("weight"))) {
            w.append(getString("weight")).append(" ");
        }
        // The unit is appended only after a weight, so weight 5000 with unit LB gives "5000 LB",
        // while a unit with no weight gives an empty string.
        if (!Util.isEmptyString(getString("weight")) && !Util.isEmptyString(getString("weight_um"))) {
            w.append(getString("weight_um"));
        }
        return w.toString();
    }

    public String getMinWeightDescriptionString() {
        StringBuilder w = new StringBuilder();
        // Built like the weight string but from rate_min_weight, sharing the order's weight_um
        // unit.
        if (!Util.isEmptyString(getString("rate_min_weight"))) {
            w.append(getString("rate_min_weight")).append(" ");
        }
        if (!Util.isEmptyString(getString("rate_min_weight")) && !Util.isEmptyString(getString("weight_um"))) {
            w.append(getString("weight_um"));
        }
            return w.toString();
    }


    public int getCollectionMethodIndex() {
        // Codes P, C, T and D map to 1 through 4, and an empty or other value gives 0; D is the
        // code buildSearchXml derives from Cash On Delivery.
        int i = 0;
        String collectionMethodString = getString("collection_method");
        if (!Util.isEmptyString(collectionMethodString)) {
            switch (collectionMethodString) {
                case "P":
                    i = 1;
                    break;
                case "C":
                    i = 2;
                    break;
                case "T":
                    i = 3;
                    break;
                case "D":
                    i = 4;
                    break;
                default:
                    i = 0;
                    break;
            }
        }
        return i;
    }

    public int getRateTypeIndex() {
        // Codes D, C, F, O and T map to 1 through 5; an empty or unrecognised rate_type gives 0.
        int i = 0;
        String rateTypeString = getString("rate_type");
        if (!Util.isEmptyString(rateTypeString)) {
            switch (rateTypeString) {
                case "D":
                    i = 1;
                    break;
                case "C":
                    i = 2;
                    break;
                case "F":
                    i = 3;
                    break;
                case "O":
                    i = 4;
                    break;
                case "T":
                    i = 5;
                    break;
                default:
                    i = 0;
                    break;
            }
        }
        return i;
    }


    /**
     * Rewrites a search form's map in place and returns that same map. Shipper, consignee and
     * customer keys become dotted field names such as shipper.location_name, and their csz values
     * go through RowStop.setCSZSearchParams with a matching prefix. Every other key keeps its name
     * and gets a URL-encoded value. New entries are gathered first and merged after the loop,
     * because changing a HashMap while walking its key set breaks the iteration.
     */
    public static HashMap<String, String> buildSearchXml(HashMap<String, String> data) {
        // Holds an override for the current key's value and is reset after each pass, so an
        // override never carries over to the next key.
        String valueToReplace = null;
        List<String> shipperReplace = Arrays.asList("shipperId", "shipperName", "shipperAddress", "shipperCsz",
                "shipperZone", "shipperContactName", "shipperContactPhone", "scheduledShipEarly",
                "actualShipDate", "scheduledShipLate");
        List<String> consigneeReplace = Arrays.asList("consigneeId", "consigneeName", "consigneeAddress", "consigneeCsz",
                "consigneeZone", "consigneeContactName", "consigneeContactPhone", "scheduledDelEarly",
                "actualDelDate", "scheduledDelLate");
        List<String> customerReplace = Arrays.asList("customerName", "customerAddr1", "customerAddr2",
                "customerCsz");

        HashMap<String, String> replacementData = new HashMap<>();
        // Translated form keys are collected here and removed only after the merge.
        ArrayList<String> removeThese = new ArrayList<>();

        for(String key : data.keySet()){
            // Values of translated shipper, consignee and customer keys are copied as given,
            // without the URL encoding applied to other keys.
            if (shipperReplace.contains(key)) {
                switch(key) {
                    case "shipperName":
                        replacementData.put("shipper.location_name", data.get(key));
                        removeThese.add("shipperName");
                        break;
                    case "shipperId":
                        replacementData.put("shipper.location_id", data.get(key));
                        removeThese.add("shipperId");
                        break;
                    case "shipperAddress":
                        replacementData.put("shipper.address", data.get(key));
                        removeThese.add("shipperAddress");
                        break;
                    case "shipperZone":
                        replacementData.put("shipper.zone_id", data.get(key));
                        removeThese.add("shipperZone");
                        break;
                    case "shipperContactName":
                        replacementData.put("shipper.contact_name", data.get(key));
                        removeThese.add("shipperContactName");
                        break;
                    case "shipperContactPhone":
                        replacementData.put("shipper.phone", data.get(key));
                        removeThese.add("shipperContactPhone");
                        break;
                    case "scheduledShipEarly":
                        replacementData.put("shipper.sched_arrive_early", data.get(key));
                        removeThese.add("scheduledShipEarly");
                        break;
                    case "scheduledShipLate":
                        replacementData.put("shipper.sched_arrive_late", data.get(key));
                        removeThese.add("scheduledShipLate");
                        break;
                    case "actualShipDate":
                        replacementData.put("shipper.actual_arrival", data.get(key));
                        removeThese.add("actualShipDate");
                        break;
                    case "shipperCsz":
                        RowStop.setCSZSearchParams(replacementData, "shipper.", data.get(key));
                        removeThese.add("shipperCsz");
                        break;
                    default:
                        break;
                }
            } else if (consigneeReplace.contains(key)) {
                switch(key) {
                    case "consigneeName":
                        replacementData.put("consignee.location_name", data.get(key));
                        removeThese.add("consigneeName");
                        break;
                    case "consigneeId":
                        replacementData.put("consignee.location_id", data.get(key));
                        removeThese.add("consigneeId");
                        break;
                    case "consigneeAddress":
                        replacementData.put("consignee.address", data.get(key));
                        removeThese.add("consigneeAddress");
                        break;
                    case "consigneeZone":
                        replacementData.put("consignee.zone_id", data.get(key));
                        removeThese.add("consigneeZone");
                        break;
                    case "consigneeContactName":
                        replacementData.put("consignee.contact_name", data.get(key));
                        removeThese.add("consigneeContactName");
                        break;
                    case "consigneeContactPhone":
                        replacementData.put("consignee.phone", data.get(key));
                        removeThese.add("consigneeContactPhone");
                        break;
                    case "scheduledDelEarly":
                        replacementData.put("consignee.sched_arrive_early", data.get(key));
                        removeThese.add("scheduledDelEarly");
                        break;
                    case "scheduledDelLate":
                        replacementData.put("consignee.sched_arrive_late", data.get(key));
                        removeThese.add("scheduledDelLate");
                        break;
                    case "actualDelDate":
                        replacementData.put("consignee.actual_arrival", data.get(key));
                        removeThese.add("actualDelDate");
                        break;
                    case "consigneeCsz":
                        RowStop.setCSZSearchParams(replacementData, "consignee.", data.get(key));
                        removeThese.add("consigneeCsz");
                        break;

                }
            } else if (customerReplace.contains(key)) {
                switch(key) {
                    case "customerName":
                        replacementData.put("customer.name", data.get(key));
                        removeThese.add("customerName");
                        break;
                    case "customerAddr1":
                        replacementData.put("customer.address1", data.get(key));
                        removeThese.add("customerAddr1");
                        break;  
                    case "customerAddr2":
                        replacementData.put("customer.address2", data.get(key));
                        removeThese.add("customerAddr2");
                        break;
                    case "customerCsz":
                        RowStop.setCSZSearchParams(replacementData, "customer.", data.get(key));
                        removeThese.add("customerCsz");
                        break;
                }
                
            } else {
                switch (key) {
                    case "hazmat":
                    case "bol_received":
                    case "ready_to_bill":
                        // Flag fields pass through Util.getBooleanSearchValue before encoding.
                        valueToReplace = Util.getBooleanSearchValue(data.get(key));
                        break;
                    case "status":
                    case "rate_type":
                        if (!Util.isEmptyString(data.get(key))) {
                            // Status and rate type are searched by their first character, so
                            // "Active" becomes "A"; an empty value is left as given.
                            valueToReplace = String.valueOf(data.get(key).charAt(0));
                        }
                        break;
                    case "collection_method":
                        if (!Util.isEmptyString(data.get(key))) {
                            // Cash On Delivery is the one value whose code is not its first
                            // letter, so it maps to D explicitly; any other value uses its first
                            // character.
                            if (data.get(key).equals("Cash On Delivery")) {
                                valueToReplace = "D";
                            } else {
                                valueToReplace = String.valueOf(data.get(key).charAt(0));
                            }
                        }
                        break;
                }
                // The encoded value goes into replacementData under the same key, so after the
                // merge it replaces the raw value in data.
                replacementData.put(key, URLEncoder.encode(valueToReplace == null ? data.get(key) : valueToReplace));
            }
            valueToReplace = null;
        }
        
        // Merging comes before removal, so translated entries are added under their new names
        // first and only then are the form keys they came from dropped.
        data.putAll(replacementData);

        for (String s: removeThese) {
            data.remove(s);
        }
        
        return data;
    }

    @Override
    public Object clone() {
        // Table name, primary key field and description field are copied only when non-empty, and
        // the formatter is shared. Value and child-row entries are copied into the new row's maps,
        // but the child lists themselves are the same objects, so adding to a clone's stops list
        // also changes the original's.
        RowOrders row = new RowOrders();

        if (this.formatter != null) {
            row.formatter = this.formatter;
        }
        if (!Util.isEmptyString(this.getTableName())) {
            row.setTableName(this.getTableName());
        }
        if (!Util.isEmptyString(this.getPrimaryKeyField())) {
            row.setPrimaryKeyField(this.getPrimaryKeyField());
        }
        if (!Util.isEmptyString(this.getDescriptionField())) {
            row.setDescriptionField(this.getDescriptionField());
        }
        row.getvalues().putAll(this.getvalues());

        if (this.getChildRows().size() > 0) {
            row.getChildRows().putAll(this.getChildRows());
        }

        return row;
    }

    /**
     * Returns the updates to the row as an xml string.
     *
     * @return String
     */
    @Override
    public String getUpdateXml() {
        // Attributes come only from values whose keys do not start with an underscore, so fields
        // such as __name and __equipmentTypeDescr stay out; each value is escaped by
        // XmlHelper.protectSpecialCharacters.
        StringBuilder xml = new StringBuilder("<orders ");

        HashMap<String, String> values = this.getvalues();
        for (String key : values.keySet()) {
            //add all properties that are local to their object.
            if(!key.startsWith("_")) {
                xml.append(key).append("=\"").append(XmlHelper.protectSpecialCharacters(values.get(key))).append("\" ");
            }
        }
        xml.append("> ");

        // Child elements come after the opening tag is closed, stops first and then other charges,
        // each writing its own element; only the rows getStops keeps are written.
        for(RowStop stop : this.getStops()) {
            xml.append(stop.getUpdateXml());
        }

        if(this.getOtherCharges() != null) {
            for (RowOtherCharge charge : this.getOtherCharges()) {
                xml.append(charge.getUpdateXml());
            }
        }
        xml.append("</orders>");
        // The full XML is logged at debug level before it is returned.
        Log.d(Util.getTag(), xml.toString());
        return xml.toString();
    }

    /**
     * Checks stops in list order and returns an empty map when all is well; on the first problem
     * it stores hasErrors true with a message and stops. Every stop needs a sched_arrive_early
     * date, and none may be earlier than the one before, though equal times pass. For example,
     * stops at 10:00 then 09:00 report the first stop's city as later.
     */
    public HashMap<String, Object> verifyStopSequence() {
        RowStop lastStop = null;
        HashMap<String, Object> results = new HashMap<>();
        List<RowStop> stops = this.getStops();
        for(RowStop stop : stops) {
            if(stop.getDate("sched_arrive_early") == null) {
                results.put("hasErrors", true);
                results.put("message", "You must have a scheduled arrival time for all stops.");
                break;
            } else if(lastStop == null) {
                lastStop = stop;
            } else if(lastStop.getDate("sched_arrive_early").compareTo(stop.getDate("sched_arrive_early")) > 0) {
                results.put("hasErrors", true);
                results.put("message", "Scheduled arrival time at " + lastStop.getCityStateZip() + " is later than the scheduled arrival  time at " + stop.getCityStateZip() + ".");
                break;
            }
            lastStop = stop;
        }
        return results;
    }

    /**
     * Returns the larger of weight and rate_min_weight, and the minimum when the two are equal; a
     * weight of 4000 with a minimum of 5000 gives 5000.
     */
    public BigDecimal getHighestWeight() {
        BigDecimal weightAmount = this.getDecimal("weight");
        BigDecimal minWeightAmount = this.getDecimal("rate_min_weight");

        if(weightAmount.compareTo(minWeightAmount) != 1)
            weightAmount = minWeightAmount;

        return weightAmount;
    }

}
