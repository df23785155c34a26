/*
 * EditText that, when tapped outside search mode, opens a map for its Geocodable. It asks the
 * geocode service for a position when no latitude is known yet, or shows a toast when no
 * Geocodable was set. setSearchMode also switches the text between black and link blue.
 */
package com.tms.android.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.Geocodable;
import com.tms.android.lib.models.GeocodedPosition;

public class GeocodedEdit extends EditText  {
    boolean searchMode;
    Context context;

    Geocodable geo;

    public GeocodedEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                launchMap();
            }
        });
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;

        // Black while searching; link blue otherwise, when a tap opens the map.
        if (searchMode)
            setTextColor(Color.BLACK);
        else
            setTextColor(getResources().getColor(R.color.link_blue));
    }

    public void setGeocodable(Geocodable geo) {
        this.geo = geo;
    }

    private void launchMap()
    {
        // Only launch map in non-search mode
        if (!searchMode) {

            // A non-empty latitude counts as a known position. Otherwise the geocode service is
            // called, and any exception's message is shown as a toast.
            if (geo != null && !Util.isEmptyString(geo.getLatitude())) {
                GeocodedPosition.launchMap(context, geo);
            }
            else if (geo != null) {
                Toast.makeText(context, "Getting map position...", Toast.LENGTH_SHORT).show();

                try
                {
                    GeocodedPosition.callGeocodeService(context, geo);
                }
                catch (Exception ex)
                {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(context, "Could not get position information.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
