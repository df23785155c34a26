/*
 * Contract for objects that expose a list of order rows.
 */
package com.tms.android.lib.models;

import java.util.List;

public interface Orderable {
	List<RowOrders> getOrders();
}
