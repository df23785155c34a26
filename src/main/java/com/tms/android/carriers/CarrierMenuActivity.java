/*
 * Carrier home screen with three buttons. They open the active movements list, the payroll list
 * for settlement summaries, and the available tractors list. The buttons are bound by ButterKnife
 * from the inflated layout, and each listener starts its screen with a plain intent that carries
 * no extras.
 */
package com.tms.android.carriers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.drs.PayrollListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowUsers;

public class CarrierMenuActivity extends LmeActivity {
    @InjectView(R.id.btnMovements) Button btnMovements;
    @InjectView(R.id.btnSettlementSummary) Button btnSettlementSummary;
    @InjectView(R.id.btnAvailableTractors) Button btnAvailableTractors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier_menu);
        // Must come after setContentView, because the injector looks the buttons up in the view
        // tree that call creates.
        ButterKnife.inject(this);
        // MovementsListActivity loads its own data from the current session. Nothing is passed to
        // it.
        btnMovements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MovementsListActivity.class);
                startActivity(i);
            }            
        });
        
        RowUsers.getCurrentUser();
        RowPayee payee = (RowPayee) ContextWrapper.META.getChildRows().get("payee"); 
        btnSettlementSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PayrollListActivity.class);
                startActivity(i);
            }            
        });
        
        // Opens the tractor list. Adding, viewing and deleting all happen from that screen.
        btnAvailableTractors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), AvailableTractorsListActivity.class);
                startActivity(i);
            }
        });
    }
}
