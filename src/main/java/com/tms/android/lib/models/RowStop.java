package com.tms.android.lib.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.parsers.AddressStringParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * RowStop is a wrapper for XML row objects of type "stops"
 *
 */
public class RowStop extends TableRow implements Geocodable, Comparable {


    public RowStop() {
        super();
    }

    @Override
    public String getAddr1() {
        return getString("address");
    }

    @Override
    public String getAddr2() {
        return getString("address2");
    }

    @Override
    public String getCity() {
        return getString("city_name");
    }

    @Override
    public String getState() {
        return getString("state");
    }

    @Override
    public String getZip() {
        return getString("zip_code");
    }

    @Override
    public String getLatitude() {
        return getString("latitude");
    }

    @Override
    public String getLongitude() {
        return getString("longitude");
    }

    @Override
    public void setLatitude(String lat) {
        put("latitude", lat);
    }

    @Override
    public void setLongitude(String lon) {
        put("longitude", lon);
    }

    /**
     * Same layout as the salesperson version: "City, ST 12345", or "" when city and zip are both
     * empty.
     */
    public String getCityStateZip() {
        StringBuilder csz = new StringBuilder();

        if (!Util.isEmptyString(getCity()))
            csz
                    .append(getCity())
                    .append(", ")
                    .append(getState())
                    .append(" ");
        if (!Util.isEmptyString(getZip()))
            csz.append(getZip());

        return csz.toString();
    }

    /**
     * Gives "LOC1 : Main Dock" when both parts are present. With only an id the result keeps a
     * trailing " : ".
     */
    public String getCodeAndName() {
        StringBuilder b = new StringBuilder();

        if (!Util.isEmptyString(getString("location_id"))) {
            b.append(getString("location_id")).append(" : ");
        }

        if (!Util.isEmptyString(getString("location_name"))) {
            b.append(getString("location_name"));
        }

        return b.toString();
    }

    /**
     * Provide a decent textual description for each stop for use in display in lists
     *
     * @return Textual description for this stop
     */
    public String toString() {
        // The type and status descriptions come from underscore keys set by the server or by
        // getDefaultNewStop; a missing one prints as "" before the colon.
        StringBuilder b = new StringBuilder();

        b.append(getString("__typeDescr")).append(": ");

        if (!Util.isEmptyString(getString("location_name"))) {
            b.append(getString("location_name"));
        }

        b.append("\n");
        b.append(getCityStateZip());
        b.append("\n");
        b.append(getString("__statusDescr")).append(" ");

        // The arrival time is only appended when it parses as a date, so an unparseable value is
        // left out instead of printing "null".
        if ((getDate("actual_arrival")) != null) {
            b.append(getDateTimeAsString("actual_arrival"));
        }

        return b.toString();
    }

    /**
     * Sets search params for city/state/zip searches
     * @param params Params to add city, state, zip search terms to and return
     * @param prefix Prefix to add to the param ID, e.g., "origin".  Can be null or empty String
     * @param csz City/state/zip search string
     * @return Search params hashmap with renamed city/state/zip search terms
     */
    public static HashMap<String, String> setCSZSearchParams(HashMap<String, String> params,
                                                             String prefix,
                                                             String csz) {
        /* Add city, state and zip, if they were parseable */
        Map<AddressStringParser.AddressComponent, String> searchParams = AddressStringParser.parseAddress(csz);

        // When the parser yields nothing, params is returned unchanged. Only the components that
        // were found are written, and each overwrites any earlier value under the same key.
        if (null != searchParams) {
            if (searchParams.containsKey(AddressStringParser.AddressComponent.CITY)) {
                // The prefix is joined with no separator, so "origin" produces the key
                // "origincity_name"; a caller wanting "origin_city_name" must pass "origin_".
                params.put((!Util.isEmptyString(prefix) ? prefix + "city_name" : "city_name"),
                        searchParams.get(AddressStringParser.AddressComponent.CITY));
            }

            if (searchParams.containsKey(AddressStringParser.AddressComponent.STATE)) {
                /* Add state to query, either origin or destination */
                params.put((!Util.isEmptyString(prefix) ? prefix + "state" : "state"),
                        searchParams.get(AddressStringParser.AddressComponent.STATE));
            }

            if (searchParams.containsKey(AddressStringParser.AddressComponent.ZIP)) {
                /* Add zip to query, either origin or destination */
                params.put((!Util.isEmptyString(prefix) ? prefix + "zip_code" : "zip_code"),
                        searchParams.get(AddressStringParser.AddressComponent.ZIP));
            }
        }

        return params;
    }

    /**
     * Get stop status description from the status code
     *
     * @return String description of stop status, not the internal statuscode
     */
    public String getStatusDescr() {
        // Any status other than "A", including an empty one, is reported as "Cleared".
        if ("A".equals(getString("status"))) {
            return "Available";
        } else {
            return "Cleared";
        }
    }

    public Object clone()
    {
        TableRow newCopy = new RowStop();

        if (formatter != null)
        {
            newCopy.formatter = this.formatter;
        }

        if (!Util.isEmptyString(this.getTableName()))
        {
            newCopy.setTableName(this.getTableName());
        }

        if (!Util.isEmptyString(this.getPrimaryKeyField()))
        {
            newCopy.setPrimaryKeyField(this.getPrimaryKeyField());
        }

        if (!Util.isEmptyString(this.getDescriptionField()))
        {
            newCopy.setDescriptionField(this.getDescriptionField());
        }

        newCopy.getvalues().putAll(this.getvalues());

        if (this.getChildRows().size() > 0)
        {
            newCopy.getChildRows().putAll(this.getChildRows());
        }

        return newCopy;
    }

    public String getUpdateXml()
    {
        // The element name "stop" and __name="stops" are fixed here and do not depend on the
        // tableName field.
        StringBuilder s = new StringBuilder("<stop ");

        HashMap<String, String> values = getvalues();
        String tableName = "stops" ;
        s.append("__name=\"").append(tableName).append("\" ");
        for (String key : values.keySet())
        {
            // Keys that begin with an underscore are held locally and are never sent, so __name
            // can only appear through the line above.
            if (!key.startsWith("_")) {
                s.append(key)
                        .append("=\"")
                        .append(XmlHelper.protectSpecialCharacters(values.get(key)))
                        .append("\" ");
            }
        }

        // The element is only opened with a body when stop notes or reference numbers exist;
        // otherwise it is self-closing. Notes are always written before reference numbers.
        if (getChildRows().containsKey("stopNotes") || getChildRows().containsKey("referenceNumbers")) {
            s.append("> ");
            /* Add stop notes */
            if (getChildRows().containsKey("stopNotes")) {

                ArrayList<TableRow> stopNotes = (ArrayList<TableRow>)getChildRows().get("stopNotes");

                for (TableRow trow : stopNotes) {
                    s.append(trow.getUpdateXml());
                }
            }
            /* Add reference numbers */
            if (getChildRows().containsKey("referenceNumbers")) {

                ArrayList<TableRow> refNumbers = (ArrayList<TableRow>)getChildRows().get("referenceNumbers");

                for (TableRow trow : refNumbers) {
                    s.append(trow.getUpdateXml());
                }
            }

            s.append("</stop> ");
        } else {
            s.append(" /> ");
        }

        return s.toString();
    }

    @Override
    public int compareTo(Object stop2) {
        // Stops with no early scheduled arrival sort after the dated ones. Two undated stops
        // compare as equal. The argument must be a RowStop, or the cast fails.
        Date date1 = getDate("sched_arrive_early");
        Date date2 = ((RowStop)stop2).getDate("sched_arrive_early");

        if (date1 == null) {
            return (date2 == null) ? 0 : 1;
        } else if (date2 == null) {
            return -1;
        } else {
            return date1.compareTo(date2);
        }
    }

    /**
     * Constructs city info based on address from stop record.
     * @return RowCity of the city represented by this stop's address
     */
    public RowCity getRowCity() {
        // The state value goes into "state_id", and only the fields shown here are filled in.
        RowCity city = new RowCity();
        city.setString("id", getString("city_id"));
        city.setString("state_id", getState());
        city.setString("zip_code", getZip());
        city.setString("name", getCity());
        return city;
    }

    /**
     * Gives an unsaved stop: available, with the load, appointment and confirmation flags set to
     * "N", and named for the stops table.
     */
    public static RowStop getDefaultNewStop() {
        RowStop stop = new RowStop();

        stop.setString("status", "A");
        stop.setString("__statusDescr", "Available");
        stop.setString("driver_load_unload", "N");
        stop.setString("appt_required", "N");
        stop.setString("confirmed", "N");
        stop.setBoolean("late_eta_colorcode", false);
        stop.setString("__name", "stops");

        return stop;
    }

    public void clearLocationDetails() {
        // Fields are set to "" rather than removed, so containsKey still reports them; the
        // coordinates and address2 are left as they were.
        setString("address", "");
        setString("city_id", "");
        setString("city_name", "");
        setString("contact_name", "");
        setString("edi_loc", "");
        setString("location_id", "");
        setString("location_name", "");
        setString("phone", "");
        setString("state", "");
        setString("zip_code", "");
        setString("zone_id", "");
    }
}
