/*
 * Reads company children of a metadata root into RowCompany objects keyed by name, and logs each
 * name as it is collected. One shared row is cleared at each company start, filled from the
 * attributes and cloned at the end.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.RowCompany;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CompanyParser {

    RootElement root = new RootElement("metadata");
    Element companyNode = root.getChild("company");

    public List<RowCompany> parseDataSet(final String xml) {
        final RowCompany company = new RowCompany();
        final List<RowCompany> companies = new ArrayList<RowCompany>();

        // The key field is set once, before parsing. clear() keeps it, so the setting carries
        // into every clone.
        company.setPrimaryKeyField("name");

        companyNode.setStartElementListener(new StartElementListener() {

            public void start(Attributes at) {
                company.clear();
                for (int i = 0; i < at.getLength(); i++) {
                    company.put(at.getQName(i), at.getValue(i));
                }
            }
        });

        companyNode.setEndElementListener(new EndElementListener() {

            public void end() {
                companies.add((RowCompany) company.clone());
                // The shared row still holds the company that was just cloned, so the log shows
                // the name of the row that was added.
                Log.i(Util.getTag(), "Got company: " + company.getString("name"));
            }
        });

        // Errors are printed and swallowed, and companies collected before the failure are
        // returned.
        try {
            android.util.Xml.parse(xml, root.getContentHandler());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return companies;
    }
}
