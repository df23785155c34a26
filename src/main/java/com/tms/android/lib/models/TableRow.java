package com.tms.android.lib.models;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * TableRow interprets all XML row objects
 *
 *
 */
public class TableRow implements Cloneable, Serializable {

    private static final long serialVersionUID = 49790917779807860L;

    /**
     * Gets table name for hash map row
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Sets table name for hash map row
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }


    /**
     * Gets primary key field for hash map row
     */
    public String getPrimaryKeyField() {
        return primaryKeyField;
    }

    /**
     * Sets primary key field for hash map row
     */
    public void setPrimaryKeyField(String primaryKeyField) {
        this.primaryKeyField = primaryKeyField;
    }


    /**
     * Gets Description field for hash map row
     */
    public String getDescriptionField() {
        return descriptionField;
    }

    /**
     * Sets Description field for hash map row
     */
    public void setDescriptionField(String descriptionField) {
        this.descriptionField = descriptionField;
    }

    /**
     * Gets key-value hash map
     */
    public HashMap<String, String> getvalues() {
        return values;
    }

    /**
     * Gets hash map of children rows keyed to the child table name
     */
    public HashMap getChildRows() {
        return childRows;
    }

    protected String tableName;
    protected String primaryKeyField = "id";
    protected String descriptionField;
    public DataFormatter formatter = null;

    protected HashMap<String, String> values = new HashMap<String, String>();
    private HashMap childRows = new HashMap();

    /**
     * Reinitializes the row
     */
    public void clear() {
        values.clear();
        childRows.clear();
    }

    /**
     * Returns key from internal hash map
     *
     * @param key
     * @return value associated with key
     */
    public String get(String key) {
        return values.get(key);
    }

    /**
     * Adds key pair to stored values
     *
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns a string value stored in this row
     *
     * @param key key ID to access data from
     * @return value for this field ID
     */
    public String getString(String key) {
        // Both null and "" come back as "", so callers never get null from this method.
        if (!Util.isEmptyString(get(key))) {
            return (get(key));
        } else {
            return "";
        }
    }

    /**
     * Returns a string value stored in this row
     *
     * @param key key ID to access data from
     * @return value for this field ID
     */
    public String getString(String key, String defaultValue) {
        if (!Util.isEmptyString(get(key))) {
            return (get(key));
        } else {
            return defaultValue;
        }
    }

    /**
     * Stores a string value in this row using the key value specified
     *
     * @param key key ID to access data from
     */
    public void setString(String key, String stringVal) {
        put(key, stringVal);
    }

    /**
     * Returns an Integer value stored in this row
     *
     * @param key key ID to access data from
     * @return Integer value for this field ID
     */
    public Integer getInt(String key) {
        Integer result;
        // Gives 0 when the key is absent and also when the value cannot be parsed, e.g. "12a"; a
        // missing value cannot be told apart from a real 0.
        if (values.containsKey(key)) {
            try {
                result = Integer.valueOf(getString(key));
            } catch (Exception e) {
                result = 0;
            }
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Sets an Integer value in this row accessed through the specified key
     *
     * @param key key ID to access data from
     */
    public void setInt(String key, Integer intVal) {
        if (null != intVal) {
            put(key, String.valueOf(intVal));
        } else {
            put(key, null);
        }
    }

    /**
     * Returns a Boolean value stored in this row
     *
     * @param key key ID to access data from
     * @return Boolean value for this field ID
     */
    public Boolean getBoolean(String key) {
        // "Y" and "N" map to true and false. Any other text goes through Boolean.valueOf, so
        // "TRUE" gives true and "" or "yes" give false; null is never actually returned.
        Boolean result = null;
        try {
            if ("Y".equals(getString(key))) {
                result = true;
            } else if ("N".equals(getString(key))) {
                result = false;
            } else {
                result = Boolean.valueOf(getString(key));
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Stores a string value in this row using the key value specified
     *
     * @param key key ID to access data from
     */
    public void setBoolean(String key, Boolean boolVal) {
        if (null != boolVal) {
            put(key, String.valueOf(boolVal));
        } else {
            put(key, null);
        }
    }

    /**
     * Retrieves BigDecimal object representing the value associated with key
     *
     * @param key key ID to access data from
     * @return value for this field ID
     */
    public BigDecimal getDecimal(String key) {
        BigDecimal result;
        try {
            // Empty or unparseable text gives zero, not null.
            result = new BigDecimal((getString(key)));
        } catch (Exception e) {
            result = BigDecimal.ZERO;
        }

        return result;
    }

    public Double getDouble(String key) {
        Double result = null;
        try {
            // Empty or unparseable text gives null, unlike getDecimal.
            result = Double.parseDouble(getString(key));
        } catch (Exception e) {
            // do nothing
        }

        return result;
    }

    /**
     * Sets a BigDecimal value in the hash map table associated with the key value
     *
     * @param key key ID to access data from
     */
    public void setDecimal(String key, BigDecimal decimal) {
        if (null != decimal) {
            put(key, decimal.toString());
        } else {
            put(key, null);
        }
    }

    /**
     * Retrieves Long object representing the value associated with key
     *
     * @param key key ID to access data from
     * @return value for this field ID
     */
    public Long getLong(String key) {
        Long result = null;
        try {
            result = Long.parseLong(getString(key));
        } catch (Exception e) {
            // do nothing
        }

        return result;
    }

    /**
     * Sets a Long value in the hash map table associated with the specified key
     *
     * @param key key ID to access data from
     */
    public void setLong(String key, Long longVal) {
        if (null != longVal) {
            put(key, longVal.toString());
        } else {
            put(key, null);
        }
    }

    /**
     * Returns date and time formatted as string.
     *
     * @param key key ID to access data from
     * @return Date/time values in full date short time format
     */
    public String getDateTimeAsString(String key) {
        String outDateTime = null;

        try {
            // Creates and keeps a default formatter on first use, so a row that starts without one
            // ends up holding one after this call.
            if (formatter == null) {
                /* Use default format */
                formatter = new DataFormatter();
            }

            String valdate = get(key);

            // A missing or unparseable value ends in null instead of throwing, because any
            // exception is caught below.
            Date newdate = formatter.dateConvert(valdate);
            outDateTime = formatter.dateOutConvert(newdate, false); //full date short time
        } catch (Exception e) {
            // just eat it.
        }

        return outDateTime;
    }

    /**
     * Returns java.util.Date object representing data stored in this row for a field
     *
     * @param key key ID to access data from
     * @return Java date for item specified by key
     */
    public Date getDate(String key) {
        Date outdate = null;
        try {
            if (formatter == null) {
                /* Use default format */
                formatter = new DataFormatter();
            }

            outdate = formatter.dateConvert(getString(key));
        } catch (Exception e) {
            // do nothing
        }

        return outdate;
    }

    /**
     * Returns string representing data stored in this row for a date field
     *
     * @param key key ID to access data from
     * @return Formatted date for item specified by key
     */
    public String getDateAsString(String key) {
        String outDateTime = null;

        try {
            if (formatter == null) {
                /* Use default format */
                formatter = new DataFormatter();
            }

            String valdate = get(key);

            Date newdate = formatter.dateConvert(valdate);

            outDateTime = formatter.dateOutConvert(newdate, true);
        } catch (Exception e) {
            // just eat it.
        }

        return outDateTime;
    }

    /**
     * Returns currency value stored in this row for a field
     *
     * @param key key ID to access data from
     * @return Currency for item specified by key, or null if the key is absent
     */
    public Currency getCurrency(String key) {
        Currency result = null;

        // The amount is stored under the plain key. The suffixes hold the native amount (_n), the
        // currency code (_c), the date (_d) and the rate (_r). Only the plain key is checked here;
        // missing suffix fields read as 0, "" or null.
        if (getvalues().containsKey(key)) {
            result = new Currency(getDecimal(key + "_n"), getString(key + "_c"), getDate(key + "_d"),
                    getDecimal(key + "_r"), getDecimal(key));
        }

        return result;
    }

    /**
     * Sets a currency value in the hash map table associated with the specified key
     *
     * @param fieldName field name to access data from
     */
    public void setCurrency(String fieldName, BigDecimal decimal, String currencyCode) {
        // A null amount leaves the row unchanged. The native amount equals the amount and the rate
        // is always 1.
        if (null != decimal) {
            setDecimal(fieldName, decimal);
            setDecimal(fieldName + "_n", decimal);

            if (Util.isEmptyString(currencyCode)) {
                /* No currency code given, fall back to USD */
                currencyCode = "USD";
            }
            setString(fieldName + "_c", currencyCode);

            // An existing date is kept, so repeated updates do not move the original currency
            // date.
            if (null == getDate(fieldName + "_d")) {
                setDateTime(fieldName + "_d", new Date());
            }

            setDecimal(fieldName + "_r", BigDecimal.ONE);
        }
    }

    public void setDateTime(String fieldName, Date date) {
        String dateString = DataFormatter.dateXmlConvert(date);
        setString(fieldName, dateString);
    }

    /**
     * Returns String description of this item popuated from the primary key ID field
     * and the description field (in that order).
     */
    public String toString() {
        String descr;

        // Empty when the primary key is empty, e.g. "42 : Acme" or just "42" when there is no
        // description.
        if (!Util.isEmptyString(getString(primaryKeyField))) {
            StringBuilder s = new StringBuilder(getString(primaryKeyField));

            if (!Util.isEmptyString(descriptionField) && !Util.isEmptyString(getString(descriptionField))) {
                s.append(" : ").append(get(descriptionField));
            }

            descr = s.toString();
        } else {
            descr = "";
        }

        return descr;
    }

    /**
     * Returns whether specified key is present in this table row
     */
    public boolean containsKey(String key) {
        return getvalues().containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * Sets this row's own formatter to a default first, so the original and the copy share the
     * same formatter. Values are copied one level deep; the child-row lists are shared.
     */
    public Object clone() {
        TableRow newCopy = new TableRow();

        // Awkward, but new instances don't have a formatter but cloned objects
        // might need to first be set up correctly, so if null still, do it now
        if (null == formatter) {
            formatter = new DataFormatter(); // uses defaults
        }
        newCopy.formatter = formatter;

        if (!Util.isEmptyString(tableName)) {
            newCopy.tableName = (tableName);
        }

        if (!Util.isEmptyString(primaryKeyField)) {
            newCopy.primaryKeyField = primaryKeyField;
        }

        if (!Util.isEmptyString(descriptionField)) {
            newCopy.descriptionField = descriptionField;
        }

        newCopy.values.putAll(values);

        if (childRows.size() > 0) {
            newCopy.childRows.putAll(childRows);
        }

        return newCopy;
    }

    public String getTime(String key) {
        String result = null;

        // Returns null when the key is absent. A present but unparseable value passes a null date
        // to timeOnlyOutConvert.
        if (values.containsKey(key)) {
            Date origDate = getDate(key);
            result = DataFormatter.timeOnlyOutConvert(origDate);
        }

        return result;
    }

    public String getUpdateXml()
    {
        // Without a table name the element comes out as "<null ".
        StringBuilder s = new StringBuilder("<").append(tableName).append(" ");

        HashMap<String, String> values = getvalues();
        for (String key : values.keySet())
        {
            /* do not add internal values */
            if (!key.startsWith("_") || key.equals("__name")) {
                s.append(key)
                        .append("=\"")
                        .append(XmlHelper.protectSpecialCharacters(values.get(key)))
                        .append("\" ");
            }
        }
        s.append("/> ");

        return s.toString();
    }

}
