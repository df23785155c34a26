/*
 * Contract for objects that expose a list of movement rows.
 */
package com.tms.android.lib.models;

import java.util.List;

public interface Movable {
	List<RowMovement> getMovements();
}
