/*
 * Shows one delivery stop's details and lets the driver open its location on a map or call its
 * contact. onCreate sets the layout, injects the views, and reads a RowStop from the launching
 * Intent's extras under the key "stop". It fills the views from that stop only when the stop is
 * present. launchAddress and launchPhone are the tap handlers that the injector binds to the
 * address views and the phone view.
 */
package com.tms.android.drivers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowStop;

public class StopDetailsActivity extends LmeActivity
{
    @InjectView(R.id.tvStopName)            TextView tvName;
    @InjectView(R.id.tvStopAddress1)        TextView tvAddress1;
    @InjectView(R.id.tvStopAddress2)        TextView tvAddress2;
    @InjectView(R.id.tvStopCSZ)             TextView tvCSZ;
    @InjectView(R.id.tvStopContact)         TextView tvContact;
    @InjectView(R.id.tvContactPhone)        TextView tvContactPhone;
    @InjectView(R.id.tvStopStatus)          TextView tvStatus;
    @InjectView(R.id.tvStopType)            TextView tvType;
    @InjectView(R.id.tvStopSchedArrivalEarly)    TextView tvSchedArriveEarly;
    @InjectView(R.id.tvStopSchedArrivalLate)    TextView tvSchedArriveLate;
    @InjectView(R.id.tvStopActArrival)      TextView tvActArrival;
    @InjectView(R.id.tvStopActDepart)       TextView tvActDeparture;
    @InjectView(R.id.tvCasesPieces)         TextView tvCasesPieces;
    @InjectView(R.id.tvWeight)              TextView tvWeight;
    @InjectView(R.id.tvVolume)              TextView tvVolume;
    @InjectView(R.id.tvHub)                 TextView tvHub;
    @InjectView(R.id.tvDirections)          TextView tvDirections;
    @InjectView(R.id.tvLoadingInstructions)     TextView tvLoadingInstructions;
    @InjectView(R.id.tvUnloadingInstructions)   TextView tvUnloadingInstructions;
    @InjectView(R.id.tvPalletsIn)             TextView tvPalletsIn;
    @InjectView(R.id.tvPalletsOut)           TextView tvPalletsOut;
    
    RowStop stop;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_driver_stop_details );
        // Injection must come after setContentView, because the views are looked up in the layout
        // that call inflates.
        ButterKnife.inject( this );
        
        // The stop must arrive as a Serializable extra named "stop"; if the key is absent, stop
        // stays null and the views keep their layout text.
        stop = (RowStop) getIntent().getExtras().getSerializable("stop");
        if(stop != null)
        {
            setupDisplay();
        }
    }
    
    /**
     * Called only with a non-null stop; it copies column values from the stop, looked up by key,
     * into the views.
     */
    private void setupDisplay() 
    {
        tvName.setText( stop.getString("location_name") );
        tvAddress1.setText( stop.getString("address") );
        tvAddress2.setText( stop.getString("address2") );
        tvCSZ.setText( stop.getCityStateZip() );
        tvContact.setText( stop.getString("contact_name") );
        tvContactPhone.setText( stop.getString("phone") );
        tvStatus.setText( "Status: " + stop.getStatusDescr() );
        tvType.setText( "Type: " + stop.getString("__typeDescr") );
        tvSchedArriveEarly.setText( "Scheduled arrival: " + stop.getDateTimeAsString("sched_arrive_early") );
        // The leading spaces indent the end of the arrival window under the start time shown on
        // the line above.
        tvSchedArriveLate.setText( "                             to " + stop.getDateTimeAsString("sched_arrive_late") );
        tvActArrival.setText( "Actual arrival: " + stop.getDateTimeAsString("actual_arrival") );
        tvActDeparture.setText( "Departure: " + stop.getDateTimeAsString("actual_departure") );
        tvWeight.setText( "Weight: " + stop.getString("weight") );
        // tvCasesPieces is labeled and filled from the "cases" column only.
        tvCasesPieces.setText( "Cases: " + stop.getString("cases") );
        
        // pallets_picked_up is shown as pallets in, and pallets_dropped as pallets out.
        tvPalletsIn.setText( "Pallets in: " + stop.getString("pallets_picked_up") );
        tvPalletsOut.setText( "Pallets out: " + stop.getString("pallets_dropped") );
        tvVolume.setText( "Volume: " + stop.getString("volume") );
        tvHub.setText( "Hub: " + stop.getString("hub") );
        tvDirections.setText( stop.getString("__directions") );
        tvLoadingInstructions.setText( stop.getString("__loadingInstructions") );
        tvUnloadingInstructions.setText( stop.getString("__unloadingInstructions") );
    }

    /**
     * Builds a geo URI that queries the stop's coordinates; for latitude "41.5" and longitude
     * "-87.6" it gives geo:0,0?q=41.5,-87.6.
     */
    @OnClick({R.id.tvStopAddress1, R.id.tvStopAddress2, R.id.tvStopCSZ})
    public void launchAddress()
    {
        Intent intent = null;
        try
        {
            intent = new Intent( Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+stop.getString("latitude")+","+stop.getString("longitude")));
            startActivity(intent);
        }
        catch( Exception ex )
        {
            // Any failure is caught here, such as no installed app able to handle the map intent,
            // and the user sees a short toast instead of a crash.
            Log.d( Util.getTag(getApplicationContext()), ex.getMessage() );
            Toast.makeText( this, "Unable to show map position.", Toast.LENGTH_SHORT ).show();
        }
    }
    
    /**
     * Uses the text shown in the view, not the stop's field, so it acts on whatever tvContactPhone
     * currently displays.
     */
    @OnClick(R.id.tvContactPhone)
    public void launchPhone()
    {
        // Empty text skips the call, so tapping a stop with no phone number does nothing.
        if(!Util.isEmptyString(tvContactPhone.getText().toString()) )
        {
            Util.call(this, tvContactPhone.getText().toString());
        }
    }
}
