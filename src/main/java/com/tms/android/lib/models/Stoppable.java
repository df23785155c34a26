/*
 * Lets a row type hand out its stops as RowStop objects.
 */
package com.tms.android.lib.models;

import java.util.List;

public interface Stoppable {
    List<RowStop> getStops();
}
