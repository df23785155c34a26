/*
 * Models a payee row that exposes its address fields for geocoding and its comments and contacts
 * from the child-row map. Static helpers turn search forms and status codes into query values and
 * list positions. Comment and contact records both use the row type P. getSearchParams reduces
 * coded fields to their first letter, splits a city, state and zip string through
 * setCSZSearchParams and AddressStringParser, and URL-encodes each value before a search.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.parsers.AddressStringParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowPayee extends TableRow implements Commentable, Contactable, Geocodable {
    /**
     * Shared row type for both the comments and the contacts attached to a payee.
     */
    private static final String ROW_TYPE = "P";

    @Override
    public String getCommentRowType() { return ROW_TYPE; }

    @Override
    public String getContactRowType() {
        return ROW_TYPE;
    }

    @Override
    public String getId() {
        return this.getString("id");
    }

    @Override
    public List<RowComment> getComments() {
        return (List<RowComment>) this.getChildRows().get("comments");
    }

    @Override
    public void setComments(List<RowComment> comments) {
        this.getChildRows().put("comments", comments);
    }

    @Override
    public void addComment(RowComment comment) {
        // Needs a comments list already set on the row; the comment is appended to that stored
        // list.
        this.getComments().add(comment);
    }

    @Override
    public List<TableRow> getContacts() {
         return (List<TableRow>) this.getChildRows().get("contacts");
    }

    @Override
    public String getAddr1() {
        return this.getString("address1");
    }

    @Override
    public String getAddr2() {
        return this.getString("address2");
    }

    @Override
    public String getCity() {
        return this.getString("city");
    }

    @Override
    public String getState() {
        return this.getString("state");
    }

    @Override
    public String getZip() {
        return this.getString("zip_code");
    }

    @Override
    public String getLatitude() {
        return this.getString("latitude");
    }

    @Override
    public String getLongitude() {
        return this.getString("longitude");
    }

    @Override
    public void setLatitude(String latitude) {
        this.put("latitude", latitude);
    }

    @Override
    public void setLongitude(String longitude) {
        this.put("longitude", longitude);
    }

    public String getCSZ() {
        StringBuilder builder = new StringBuilder();
        if(!Util.isEmptyString(this.getCity())) {
            // State follows the city only when a city is present, so "Springfield, IL 62701" needs
            // a city, and a row with only a zip gives just the zip.
            builder.append(this.getCity()).append(", ").append(this.getState()).append(" ");
        }
        if(!Util.isEmptyString(this.getZip())) {
            builder.append(this.getZip());
        }

        return builder.toString();
    }

    public static HashMap<String, String> getSearchParams(HashMap<String, String> data) {
        // iterate over a copy since csz handling adds and removes keys
        for(String key : new ArrayList<>(data.keySet())) {
            String valueToReplace = null;
            if(key.equals("safety_rating") || key.equals("broker_auth_status") || key.equals("common_auth_status") || key.equals("contract_auth_stat") || key.equals("status")) {
                // Coded fields are searched by their first character, so "Active" becomes "A", in
                // line with the single-letter codes the index methods below use.
                valueToReplace = data.get(key).substring(0,1);
            }

            if(key.equals("csz")) {
                // The new city, state and zip_code keys are encoded as they are added, since the
                // loop walks a snapshot of the keys and does not visit them.
                HashMap<String, String> cszParams = setCSZSearchParams(new HashMap<String, String>(), data.get(key));
                for(Map.Entry<String, String> entry : cszParams.entrySet()) {
                    data.put(entry.getKey(), URLEncoder.encode(entry.getValue()));
                }
                data.remove("csz");
            } else {

                // Every remaining key, changed or not, is written back URL-encoded under the same
                // name.
                data.put(key, URLEncoder.encode(valueToReplace == null ? data.get(key) : valueToReplace));
            }
        }

        return data;
    }

    public static HashMap<String, String> setCSZSearchParams(HashMap<String, String> data, String csz) {
        // Writes city, state and zip_code only for the parts the parser found, and returns the
        // same map; a null parse leaves the map unchanged.
        Map<AddressStringParser.AddressComponent, String> parsed = AddressStringParser.parseAddress(csz);

        if(parsed != null) {
            if(parsed.containsKey(AddressStringParser.AddressComponent.CITY)) {
                data.put("city", parsed.get(AddressStringParser.AddressComponent.CITY));
            }

            if(parsed.containsKey(AddressStringParser.AddressComponent.STATE)) {
                data.put("state", parsed.get(AddressStringParser.AddressComponent.STATE));
            }

            if(parsed.containsKey(AddressStringParser.AddressComponent.ZIP)) {
                data.put("zip_code", parsed.get(AddressStringParser.AddressComponent.ZIP));
            }
        }

        return data;
    }

    public static int getSafetyRatingIndex(String str) {

        // Codes N, C, S and U map to 1 through 4; empty or unknown input gives 0.
        if(Util.isEmptyString(str)) {
            return 0;
        }

        switch(str) {
            case "N":
                return 1;
            case "C":
                return 2;
            case "S":
                return 3;
            case "U":
                return 4;
        }

        return 0;
    }

    public static int getAuthStatusIndex(String str) {
        if(Util.isEmptyString(str)) {
            return 0;
        }

        switch(str) {
            case "A":
                return 1;
            case "I":
                return 2;
            case "N":
                return 3;

        }
        return 0;
    }

    public static int getPayeeStatusIndex(String str) {
        if(Util.isEmptyString(str)) {
            return 0;
        }

        switch(str) {
            case "A":
                return 1;
            case "I":
                return 2;
            case "N":
                return 3;

        }
        return 0;
    }

    @Override
    public Object clone() {
        // Child lists and the formatter are shared with the original, while the value and
        // child-row map entries are copied.
        RowPayee row = new RowPayee();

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
}
