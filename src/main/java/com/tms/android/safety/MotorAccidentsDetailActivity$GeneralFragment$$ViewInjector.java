/*
 * Binds the fourteen views of a GeneralFragment's accident form to its fields, and clears them
 * again. inject finds each id in source, casts the view to the type of the matching field and
 * assigns it, in the order the fields appear here. reset nulls the same fourteen fields, so the
 * fields hold views only between inject and reset.
 */
package com.tms.android.safety;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.tms.android.R;

public class MotorAccidentsDetailActivity$GeneralFragment$$ViewInjector<T extends MotorAccidentsDetailActivity.GeneralFragment> implements Injector<T> {
  /**
   * The quoted field name is used only in the error raised when a lookup or cast fails. The first
   * failure ends the method, so later fields stay unset.
   */
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.accident_date, "field 'editAccidentDate'");
    target.editAccidentDate = finder.castView(view, R.id.accident_date, "field 'editAccidentDate'");
    view = finder.findRequiredView(source, R.id.accident_type, "field 'editAccidentType'");
    target.editAccidentType = finder.castView(view, R.id.accident_type, "field 'editAccidentType'");
    view = finder.findRequiredView(source, R.id.tractor_id, "field 'editTractorId'");
    target.editTractorId = finder.castView(view, R.id.tractor_id, "field 'editTractorId'");
    view = finder.findRequiredView(source, R.id.trailer_id, "field 'editTrailerId'");
    target.editTrailerId = finder.castView(view, R.id.trailer_id, "field 'editTrailerId'");
    view = finder.findRequiredView(source, R.id.driver_id, "field 'editDriverId'");
    target.editDriverId = finder.castView(view, R.id.driver_id, "field 'editDriverId'");
    // castView takes its target type from the assignment, so spinDayOfWeek receives whatever type
    // it is declared as through the same call shape used for the edit fields.
    view = finder.findRequiredView(source, R.id.day_of_week, "field 'spinDayOfWeek'");
    target.spinDayOfWeek = finder.castView(view, R.id.day_of_week, "field 'spinDayOfWeek'");
    view = finder.findRequiredView(source, R.id.time_of_day, "field 'editTimeOfDay'");
    target.editTimeOfDay = finder.castView(view, R.id.time_of_day, "field 'editTimeOfDay'");
    view = finder.findRequiredView(source, R.id.address, "field 'editAddress'");
    target.editAddress = finder.castView(view, R.id.address, "field 'editAddress'");
    view = finder.findRequiredView(source, R.id.city_state, "field 'editCityState'");
    target.editCityState = finder.castView(view, R.id.city_state, "field 'editCityState'");
    view = finder.findRequiredView(source, R.id.vehicles_towed, "field 'editVehiclesTowed'");
    target.editVehiclesTowed = finder.castView(view, R.id.vehicles_towed, "field 'editVehiclesTowed'");
    view = finder.findRequiredView(source, R.id.road_cond, "field 'editRoadCond'");
    target.editRoadCond = finder.castView(view, R.id.road_cond, "field 'editRoadCond'");
    view = finder.findRequiredView(source, R.id.road_type, "field 'editRoadType'");
    target.editRoadType = finder.castView(view, R.id.road_type, "field 'editRoadType'");
    view = finder.findRequiredView(source, R.id.weather_cond, "field 'editWeatherCond'");
    target.editWeatherCond = finder.castView(view, R.id.weather_cond, "field 'editWeatherCond'");
    // The contrib_factor id feeds the plural editContribFactors field.
    view = finder.findRequiredView(source, R.id.contrib_factor, "field 'editContribFactors'");
    target.editContribFactors = finder.castView(view, R.id.contrib_factor, "field 'editContribFactors'");
  }

  /**
   * Nulling the fields drops the fragment's references to these views; any read of them before
   * another inject sees null.
   */
  @Override public void reset(T target) {
    target.editAccidentDate = null;
    target.editAccidentType = null;
    target.editTractorId = null;
    target.editTrailerId = null;
    target.editDriverId = null;
    target.spinDayOfWeek = null;
    target.editTimeOfDay = null;
    target.editAddress = null;
    target.editCityState = null;
    target.editVehiclesTowed = null;
    target.editRoadCond = null;
    target.editRoadType = null;
    target.editWeatherCond = null;
    target.editContribFactors = null;
  }
}
