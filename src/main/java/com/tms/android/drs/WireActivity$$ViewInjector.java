/*
 * Binds eighteen views of WireActivity's layout to its fields and clears them again in reset. Each
 * view is looked up by layout id with findRequiredView and then cast with castView to the type of
 * the field it is assigned to, so the field's declared type decides the view class the layout must
 * provide. Several fields carry names that differ from their ids, such as thumbOrderId bound to
 * orderId_edit and checkSendWire bound to zmitWire; the quoted field name, not the id, is what
 * appears in an error.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

public class WireActivity$$ViewInjector<T extends WireActivity> implements ButterKnife.Injector<T> {
		@Override 
		public void inject(final ButterKnife.Finder finder, final T target, Object source) {
			View view;
			// Driver and payee are bound to ThumbEdit-typed fields from the imported custom views.
			view = (View)finder.findRequiredView(source, R.id.driverId, "field 'thumbDriver'");
			target.thumbDriver = finder.castView(view, R.id.driverId, "field 'thumbDriver'");		
			view = (View)finder.findRequiredView(source, R.id.payeeId, "field 'thumbPayee'");
			target.thumbPayee = finder.castView(view, R.id.payeeId, "field 'thumbPayee'");		
			// Order and move ids each have a spinner and a separate edit view bound here, so both
			// variants must exist in the layout even if only one is shown.
			view = (View)finder.findRequiredView(source, R.id.orderId_spinner, "field 'spinOrderId'");
			target.spinOrderId = finder.castView(view, R.id.orderId_spinner, "field 'spinOrderId'");		
			view = (View)finder.findRequiredView(source, R.id.moveId_spinner, "field 'spinMoveId'");
			target.spinMoveId = finder.castView(view, R.id.moveId_spinner, "field 'spinMoveId'");		
			view = (View)finder.findRequiredView(source, R.id.orderId_edit, "field 'thumbOrderId'");
			target.thumbOrderId = finder.castView(view, R.id.orderId_edit, "field 'thumbOrderId'");		
			view = (View)finder.findRequiredView(source, R.id.moveId_edit, "field 'editMoveId'");
			target.editMoveId = finder.castView(view, R.id.moveId_edit, "field 'editMoveId'");		
			view = (View)finder.findRequiredView(source, R.id.wireCode, "field 'spinWireCode'");
			target.spinWireCode = finder.castView(view, R.id.wireCode, "field 'spinWireCode'");		
			view = (View)finder.findRequiredView(source, R.id.fuelCardId, "field 'spinFuelCard'");
			target.spinFuelCard = finder.castView(view, R.id.fuelCardId, "field 'spinFuelCard'");		
			view = (View)finder.findRequiredView(source, R.id.description, "field 'editDescription'");
			target.editDescription = finder.castView(view, R.id.description, "field 'editDescription'");		
			view = (View)finder.findRequiredView(source, R.id.checkCode, "field 'editCheckCode'");
			target.editCheckCode = finder.castView(view, R.id.checkCode, "field 'editCheckCode'");		
			view = (View)finder.findRequiredView(source, R.id.controlNumber, "field 'editControlNumber'");
			target.editControlNumber = finder.castView(view, R.id.controlNumber, "field 'editControlNumber'");		
			view = (View)finder.findRequiredView(source, R.id.amount, "field 'editAmount'");
			target.editAmount = finder.castView(view, R.id.amount, "field 'editAmount'");		
			// The three CheckBox options are bound under ids whose names do not all match their
			// fields; renaming either side means changing both the id and the quoted name.
			view = (View)finder.findRequiredView(source, R.id.generateCheckCode, "field 'checkGenerateCheckCode'");
			target.checkGenerateCheckCode = finder.castView(view, R.id.generateCheckCode, "field 'checkGenerateCheckCode'");		
			view = (View)finder.findRequiredView(source, R.id.createDeduction, "field 'checkCreateDeduction'");
			target.checkCreateDeduction = finder.castView(view, R.id.createDeduction, "field 'checkCreateDeduction'");		
			view = (View)finder.findRequiredView(source, R.id.zmitWire, "field 'checkSendWire'");
			target.checkSendWire = finder.castView(view, R.id.zmitWire, "field 'checkSendWire'");		
			view = (View)finder.findRequiredView(source, R.id.user_id, "field 'editUserId'");
			target.editUserId = finder.castView(view, R.id.user_id, "field 'editUserId'");		
			view = (View)finder.findRequiredView(source, R.id.manifest_id, "field 'editManifestId'");
			target.editManifestId = finder.castView(view, R.id.manifest_id, "field 'editManifestId'");		
			// The transaction date and time view is assigned to a field of the imported
			// DateTimeEdit type.
			view = (View)finder.findRequiredView(source, R.id.trans_date_time, "field 'editTransDateTime'");
			target.editTransDateTime = finder.castView(view, R.id.trans_date_time, "field 'editTransDateTime'");		
		}
		
		/**
		 * Nulls all eighteen references so the views are no longer held by the target; inject must
		 * run again before WireActivity touches any of them.
		 */
		@Override public void reset(T target) {
			target.thumbDriver = null;
			target.thumbPayee = null;
			target.spinOrderId = null;
			target.spinMoveId = null;
			target.thumbOrderId = null;
			target.editMoveId = null;
			target.spinWireCode = null;
			target.spinFuelCard = null;
			target.editDescription = null;
			target.editCheckCode = null;
			target.editControlNumber = null;
			target.editAmount = null;
			target.checkGenerateCheckCode = null;
			target.checkCreateDeduction = null;
			target.checkSendWire = null;
			target.editUserId = null;
			target.editManifestId = null;
			target.editTransDateTime = null;
		}
}
