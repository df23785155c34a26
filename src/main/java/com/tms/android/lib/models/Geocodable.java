/*
 * Contract for address records that can be geocoded, with latitude and longitude written back as
 * strings.
 */
package com.tms.android.lib.models;

import java.io.Serializable;

public interface Geocodable extends Serializable {
	String getAddr1();
	String getAddr2();
	String getCity();
	String getState();
	String getZip();
	String getLongitude();
	String getLatitude();
	void setLatitude(String latitude);
	void setLongitude(String longitude);
}
