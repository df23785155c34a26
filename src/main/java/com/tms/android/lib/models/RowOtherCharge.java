/*
 * Models one extra charge on an order: it formats the charge for display, writes it as a
 * self-closing other_charge XML element, and rates it against its parent order. updateRate asks
 * getRatingUnits for a unit count taken from the order's distance, highest weight or freight
 * charge according to calc_method. It then stores the units, and stores units times rate as the
 * amount.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;

import java.math.BigDecimal;
import java.util.HashMap;

public class RowOtherCharge extends TableRow {

    @Override
    public String toString() {
        // Shows the optional charge_id, then the description and the amount formatted as currency;
        // the formatter is created on first use and kept on the row.
        StringBuilder b = new StringBuilder();

        if(!Util.isEmptyString(this.getString("charge_id")))
            b.append(this.getString("charge_id")).append(" ");

        b.append(this.getString("descr")).append(" ");

        if(this.formatter == null)
            this.formatter = new DataFormatter();

        b.append(this.formatter.currencyFormat(getString("amount")));

        return b.toString();
    }

    public RowCustomer getCustomer() {
        return (this.getChildRows().containsKey("customer")) ? (RowCustomer)this.getChildRows().get("customer") : null;
    }

    @Override
    public Object clone() {
        // Child lists and the formatter are shared with the original, while the value and
        // child-row map entries are copied.
        RowOtherCharge row = new RowOtherCharge();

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

    @Override
    public String getUpdateXml() {
        StringBuilder xml = new StringBuilder("<other_charge ");
        HashMap<String, String> values = this.getvalues();
        // __name is written explicitly because the loop below skips underscore keys; its value
        // matches the otherCharges child-row key that RowOrders reads.
        xml.append("__name=\"").append("otherCharges").append("\" ");
        for (String key : values.keySet()) {
            //add all properties that are local to their object.
            if(!key.startsWith("_")) {
                xml.append(key).append("=\"").append(XmlHelper.protectSpecialCharacters(values.get(key))).append("\" ");
            }
        }
        xml.append("/> ");
        return xml.toString();
    }

    public static String getRateTypeDescription(String code) {
        // The equals calls are made on the literals, so a null code is accepted, and null or
        // unknown codes give an empty string.
        if("F".equals(code)) {
            return "Flat";
        } else if("D".equals(code)) {
            return "Distance";
        } else if("P".equals(code)) {
            return "Percent";
        } else if("C".equals(code)) {
            return "CWT";
        } else if("T".equals(code)) {
            return "Ton";
        }
        return "";
    }

    /**
     * Units depend on calc_method. D uses bill distance. C and T use the order's highest weight
     * divided by 100 and 2000, rounded half-up to 2 places. F is 1. P is the freight charge
     * divided by 100. Anything else gives 0. For example, T with a
     * highest weight of 5000 gives 2.50 units.
     */
    public BigDecimal getRatingUnits(RowOrders order) {

        BigDecimal ratingUnits;
        String rateType = this.getString("calc_method");

        if ("D".equals(rateType)) {
            // An empty bill_distance counts as zero units instead of being parsed.
            ratingUnits = (Util.isEmptyString(order.getString("bill_distance"))) ? BigDecimal.ZERO : order.getDecimal("bill_distance");
        } else if ("C".equals(rateType)) {
            // Only weight is tested for emptiness, yet the division uses getHighestWeight, so a
            // higher rate_min_weight still sets the units; 5000 divided by 100 gives 50.00.
            ratingUnits = (Util.isEmptyString(order.getString("weight"))) ? BigDecimal.ZERO : order.getHighestWeight().divide(new BigDecimal(100.0), 2, BigDecimal.ROUND_HALF_UP);
        } else if ("T".equals(rateType)) {
            ratingUnits = (Util.isEmptyString(order.getString("weight"))) ? BigDecimal.ZERO : order.getHighestWeight().divide(new BigDecimal(2000.0), 2, BigDecimal.ROUND_HALF_UP);
        } else if ("F".equals(rateType)) {
            ratingUnits = BigDecimal.ONE;
        } else if ("P".equals(rateType)) {
            // For a percent charge the rate is the percent, so rate 10 on a freight charge of 200
            // gives 2 units and an amount of 20.
            BigDecimal freightCharge = order.getDecimal("freight_charge");
            ratingUnits = freightCharge.divide(new BigDecimal(100));
        } else {
            ratingUnits = BigDecimal.ZERO;
        }
        return ratingUnits;
    }

    public void updateRate(RowOrders order) {
        // Units are computed before anything is written, and the current rate is read and written
        // back. Amount is units times rate in USD, so calc_method T, highest weight 5000 and rate
        // 100 give 2.50 units and 250.00.
        BigDecimal ratingUnits = this.getRatingUnits(order);
        BigDecimal rateAmount = getDecimal("rate");
        this.setDecimal("units", ratingUnits);
        this.setDecimal("rate", rateAmount);
        this.setCurrency("amount", ratingUnits.multiply(rateAmount), "USD");
    }

}
