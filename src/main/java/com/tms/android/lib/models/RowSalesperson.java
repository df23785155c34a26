/*
 * Exposes a salesperson row's stored fields as address, geocode and contact data, reading and
 * writing through the inherited string map of TableRow. The geocode setters write back into the
 * same keys the getters read, and clone copies the row's settings and values into a new
 * RowSalesperson.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;

import java.util.List;

/**
 * RowSalesperson is a wrapper for XML row objects of type "S" (Salespeople)
 *
 */
public class RowSalesperson extends TableRow implements Contactable, Geocodable
{
    /**
     * Returned by getContactRowType as the row type code for salespeople.
     */
    private static final String ROW_TYPE = "S";

    @Override
    public String getAddr1() {
        return getString("address");
    }

    @Override
    public String getAddr2() {
        // No second address line is kept for salespeople, so this is always null.
        return null;
    }

    @Override
    public String getCity() {
        return getString("city");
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
     * Joins the parts as city, comma, state, space, then zip: city Austin, state TX, zip 78701
     * gives "Austin, TX 78701"; with no city only "78701" is left, and with no zip a trailing
     * space remains.
     */
    public String getCityStateZip() {
        StringBuilder csz = new StringBuilder();

        if (!Util.isEmptyString(getCity())) {
            csz
                    .append(getCity())
                    .append(", ")
                    .append(getState())
                    .append(" ");
        }
        if (!Util.isEmptyString(getZip()))
            csz.append(getZip());

        return csz.toString();
    }

    public Object clone()
    {
        TableRow newCopy = new RowSalesperson();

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

        // The values map is copied entry by entry, but the lists in the child row map are shared
        // with the original, so adding a contact to one row's list shows in both.
        newCopy.getvalues().putAll(this.getvalues());

        if (this.getChildRows().size() > 0)
            {
                newCopy.getChildRows().putAll(this.getChildRows());
            }

        return newCopy;
    }

    @Override
    public List<TableRow> getContacts() {
        return (List<TableRow>)getChildRows().get("contacts");
    }

    public String getContactRowType() {
        return ROW_TYPE;
    }

    public String getId() {
        return getString("id");
    }
}
