/*
 * Collects a tractor ID and one or two driver IDs, then returns them to the calling screen. Each
 * of the three ThumbEdit fields opens its own lookup screen from the intent the field supplies.
 * The request code tells onActivityResult which field receives the "result" string that comes
 * back. Choosing the send menu item runs setEquipment, which requires the tractor and first
 * driver, then sets RESULT_OK with tractorId, driver1Id and driver2Id extras and finishes.
 */
package com.tms.android.dsp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.views.ThumbEdit;

public class SplitEquipmentSelectionActivity extends LmeActivity {

		ThumbEdit editTractorId, editDriver1Id, editDriver2Id;
		/**
		 * These request codes are passed to startActivityForResult and must stay distinct, so that
		 * a returned lookup fills the right field.
		 */
		private static final int TRACTOR_REQUEST = 0, DRIVER1_REQUEST = 1, DRIVER2_REQUEST = 2;
		/**
		 * Created along with the activity, so the delayed toast runnable is posted to the thread
		 * that built the activity.
		 */
		private Handler handler = new Handler();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_split_equipment_selection);

			editTractorId = (ThumbEdit) findViewById(R.id.tractorId);
			editDriver1Id = (ThumbEdit) findViewById(R.id.driver1Id);
			editDriver2Id = (ThumbEdit) findViewById(R.id.driver2Id);

			editTractorId.setThumbKind("TRACTOR");
			editTractorId.setTitle("Tractor");
			// Both driver fields share the DRIVER kind and differ only by title and request code.
			editDriver1Id.setThumbKind("DRIVER");
			editDriver1Id.setTitle("Driver 1");
			editDriver2Id.setThumbKind("DRIVER");
			editDriver2Id.setTitle("Driver 2");

			editTractorId.setButtonOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivityForResult(editTractorId.getIntent(), TRACTOR_REQUEST);
				}
			});

			editDriver1Id.setButtonOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivityForResult(editDriver1Id.getIntent(), DRIVER1_REQUEST);
				}
			});

			editDriver2Id.setButtonOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivityForResult(editDriver2Id.getIntent(), DRIVER2_REQUEST);
				}
			});

		}
		
		/**
		 * Driver 2 is optional: an empty second driver still passes the check and is sent as
		 * whatever text that field holds.
		 */
		public void setEquipment() {
			if (Util.isEmptyString(editTractorId.getText()) || Util.isEmptyString(editDriver1Id.getText())) { 
				showMessageToast("The Tractor and Driver 1 fields are required to continue.");
				return;
			}
			
			Intent i = new Intent();
			i.putExtra("tractorId", editTractorId.getText());
			i.putExtra("driver1Id", editDriver1Id.getText());
			i.putExtra("driver2Id", editDriver2Id.getText());
			setResult(RESULT_OK, i);
			finish();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A cancelled lookup leaves every field unchanged, and an unknown request code is
			// ignored.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case TRACTOR_REQUEST:
					editTractorId.setText(data.getStringExtra("result"));
					break;
				case DRIVER1_REQUEST:
					editDriver1Id.setText(data.getStringExtra("result"));
					break;
				case DRIVER2_REQUEST:
					editDriver2Id.setText(data.getStringExtra("result"));
					break;
				}
			}
		}

		private void showMessageToast(final String msg) {
			// The toast appears 500 ms after the call rather than at once, while the method
			// returns immediately.
			handler.postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}, 500);
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.report_send, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			// Only the send item is handled, yet true is returned for every item, marking any
			// selection as consumed.
			switch (item.getItemId())
			{
			case R.id.menu_report_send:
				setEquipment();
				break;
			}

			return true;
		}

	}
