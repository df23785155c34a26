/*
 * RowMcMessage is a TableRow for a mobile message. It pulls a caption out of the stored form
 * definition and builds a display summary of send date, unit and driver. It also serializes unit,
 * user and text as a URL-encoded XML message element, and copies itself field by field.
 * setDefaultValues fills the fields of an outgoing freeform message.
 */
package com.tms.android.lib.models;

import android.util.Xml;

import com.tms.android.lib.Util;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class for a mobile messaging entry
 */
public class RowMcMessage extends TableRow
{
    /** Date/time input formatter */
    private static SimpleDateFormat DATETIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmssZ");
    /** Date/time output formatter */
    private static SimpleDateFormat DATETIME_OUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy hh:mma");

    /**
     * @return the caption taken from the form definition, or null if it can't be read
     */
    public String getMainCaption()
    {
    	String result = null;
    	try  {
    		// The caption starts three characters after the first "CAP"; with the default "0101CAP
    		// **** Freeform Message ****" that is index 7, so the result keeps the leading spaces.
    		int beginIndex = getString("mc_form_definition").indexOf("CAP") + 3;
    		int endIndex = getString("mc_form_definition").indexOf("\n");
    		// A newline at position 0 or none at all takes the rest of the string as the caption.
    		if (endIndex > 0)
    			result = getString("mc_form_definition").substring(beginIndex, endIndex);
    		else
    			result = getString("mc_form_definition").substring(beginIndex);
    	}
    	catch (Exception e) {}
    	
    	// Stays null when the field is missing or the substring bounds fail, because every
    	// exception is swallowed.
    	return result;
    }

	@Override
	public String toString()
	{
        String formattedDate = " ";
	    try 
        {
	    	// The row's own formatter wins; if formatting fails the date stays a single space.
	    	if (formatter != null)
	    		formattedDate = formatter.dateOutConvert(getDate("message_send_date"), false);
	    	else
	    		formattedDate = DATETIME_OUT_FORMATTER.format(getDate("message_send_date"));
	    }
        catch (Exception e) {}
	        
	    return ("Date: " + formattedDate +
	    		"\nUnit: " + getString("mc_unit_no") +
	    		"   Driver: " + getString("driver_id"));
	}

	/**
	 * @return a xml representation of the message.
	 */
	public String toXml() 
	{
		XmlSerializer serializer = Xml.newSerializer(); 
		StringWriter writer = new StringWriter();

		try {
			// We serialize the xml, then url encode it and return it to avoid any potential xml character issues
			serializer.setOutput(writer);
			// Writes a UTF-8 declaration marked standalone.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "message");
			serializer.attribute("", "mc_unit_no", getString("mc_unit_no"));
			serializer.attribute("", "mc_user_id", getString("mc_user_id"));
			serializer.attribute("", "message_text", getString("message_text"));
			serializer.endTag("", "message");
			serializer.endDocument();
			return URLEncoder.encode(writer.toString());
		} 
		catch (Exception e) { throw new RuntimeException(e); }
	}

	private void setDefaultValues()
	{
		put("message_type", "O");
		put("delivery_priority", "0");
		put("msg_sending_status", "0");
	    put("confirm_receipt", "false");
	    put("request_reply", "false");
	    put("is_current", "true");
	    // Stored as text in the input pattern, which includes the zone offset.
	    put("message_send_date", DATETIME_FORMATTER.format(new Date()));
	    put("mc_form_definition", "0101CAP   **** Freeform Message ****");
	    put("mc_form_version_no", "000");
	    put("mc_form_number", "0");
	}
	
    /* (non-Javadoc)
     * @see com.tms.android.lib.models.TableRow#clone()
     */
    @Override
    public Object clone()
    {
        RowMcMessage obj = new RowMcMessage();
        if (this.formatter != null)    obj.formatter = this.formatter;
        if (!Util.isEmptyString(this.getTableName()))    obj.setTableName(this.getTableName());
        if (!Util.isEmptyString(this.getPrimaryKeyField()))    obj.setPrimaryKeyField(this.getPrimaryKeyField());
        if (!Util.isEmptyString(this.getDescriptionField()))    obj.setDescriptionField(this.getDescriptionField());
        // The two rows share the same value objects and the same child row lists, so changing a
        // comment list through one row changes it for the other.
        obj.getvalues().putAll(this.getvalues());
        if (this.getChildRows().size() > 0)    obj.getChildRows().putAll(this.getChildRows());
        return obj;
    }
	
}
