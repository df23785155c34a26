/*
 * An EDI entry menu whose two buttons both open EdiSearchActivity; they differ only in the boolean
 * "isExpressSearch" extra, which is true for the express profile button and false for manual
 * search.
 */
package com.tms.android.edi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;

public class EdiMenuActivity extends LmeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edi_menu);

    Button btnUseExpressProfile = (Button) findViewById(R.id.btnUseExpressProfile);
    Button btnSearchManually = (Button) findViewById(R.id.btnSearchManually);

    // One intent is shared by both listeners; each click overwrites the "isExpressSearch" extra
    // before starting the activity, so every launch carries the value set by the button just
    // pressed.
    final Intent i = new Intent();
    i.setClass(getApplicationContext(), EdiSearchActivity.class);

    btnUseExpressProfile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        i.putExtra("isExpressSearch", true);
        startActivity(i);
      }
    });

    btnSearchManually.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        i.putExtra("isExpressSearch", false);
        startActivity(i);
      }
    });
  }
}
