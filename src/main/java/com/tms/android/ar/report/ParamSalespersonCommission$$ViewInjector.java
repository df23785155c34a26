/*
 * Binds the annotated view fields of ParamSalespersonCommission for ButterKnife. inject looks up
 * each id in source through the Finder, casts the view to the field's type and assigns it, and
 * reset clears the same fields. It runs when the activity calls ButterKnife.inject(this), so the
 * target's fields must be reachable from this package.
 */
package com.tms.android.ar.report;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class ParamSalespersonCommission$$ViewInjector<T extends ParamSalespersonCommission>
		implements ButterKnife.Injector<T> {
	@Override
	public void inject(ButterKnife.Finder finder, T target, Object source) {
		View view;
		// findRequiredView fails, naming the given field, when the id is missing from the layout;
		// castView likewise names the field when the view has the wrong type.
		view = (View) finder.findRequiredView(source, R.id.filterType, "field 'filterType'");
		target.filterType = (Spinner) finder.castView(view, R.id.filterType, "field 'filterType'");
		view = (View) finder.findRequiredView(source, R.id.startingRecord,
				"field 'startingRecord'");
		target.startingRecord = (Button) finder.castView(view, R.id.startingRecord,
				"field 'startingRecord'");
		view = (View) finder.findRequiredView(source, R.id.endingRecord, "field 'endingRecord'");
		target.endingRecord = (Button) finder.castView(view, R.id.endingRecord, "field 'endingRecord'");
		view = (View) finder.findRequiredView(source, R.id.startingRecordRow,
				"field 'startingRecordRow'");
		// The two row containers are stored as plain Views, so they need no cast.
		target.startingRecordRow = view;
		view = (View) finder.findRequiredView(source, R.id.endingRecordRow,
				"field 'endingRecordRow'");
		target.endingRecordRow = view;
		view = (View) finder.findRequiredView(source, R.id.dateType, "field 'dateType'");
		target.dateType = (Spinner) finder.castView(view, R.id.dateType, "field 'dateType'");
		view = (View) finder.findRequiredView(source, R.id.reportType, "field 'reportType'");
		target.reportType = (Spinner) finder.castView(view, R.id.reportType, "field 'reportType'");
		view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
		target.pb = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'pb'");
		view = (View) finder.findRequiredView(source, R.id.startingRecordLabel,
				"field 'startDateLabel'");
		target.startDateLabel = (TextView) finder.castView(view, R.id.startingRecordLabel,
				"field 'startDateLabel'");
		view = (View) finder.findRequiredView(source, R.id.endingRecordLabel,
				"field 'endDateLabel'");
		target.endDateLabel = (TextView) finder
				.castView(view, R.id.endingRecordLabel, "field 'endDateLabel'");
	}

	@Override
	public void reset(T target) {
		// Nulls every injected field; after this the activity must not touch these views until
		// inject runs again.
		target.filterType = null;
		target.startingRecord = null;
		target.endingRecord = null;
		target.startingRecordRow = null;
		target.endingRecordRow = null;
		target.dateType = null;
		target.reportType = null;
		target.pb = null;
		target.startDateLabel = null;
		target.endDateLabel = null;
	}
}
