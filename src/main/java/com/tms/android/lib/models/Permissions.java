/*
 * Holds string constants used as permission keys for screens, sub-screens, screen parts and
 * reports. Screen and report values are dotted package-and-class names, while screen-part values
 * are component ids or plain labels. The class has no state or logic, only public static final
 * fields.
 */
package com.tms.android.lib.models;

/**
 * Because the fields are compile-time constants, other classes compile their values in directly.
 * Callers must therefore be recompiled after any value changes here.
 */
public class Permissions {
	// Screen permissions.
	public static final String APPLICATION_UNLOCK_SCREEN = "com.tms.client.lib.PanelLockManager";

	/**
	 * Each value is compared as an exact string, so changing a value changes which permission is
	 * checked even when the constant name stays the same.
	 */
	public static final String VITAL_SIGNS_ASSET_SCREEN = "com.tms.client.loadmaster.dsp.PanelDailySnapshot";
	public static final String VITAL_SIGNS_BROKERAGE_SCREEN = "com.tms.client.loadmaster.brdsp.PanelDailyBrokSnapshot";
	public static final String CALL_LIST_SCREEN = "com.tms.client.loadmaster.crm.PanelSalesPlanning";
	public static final String CALLIN_SCREEN = "com.tms.client.loadmaster.dsp.EntryCallin";
	public static final String CARRIER_CALLIN_SCREEN = "com.tms.client.loadmaster.brdsp.EntryCarrierCallin";
	public static final String PREASSIGNMENT = "com.tms.client.loadmaster.dsp.PanelPreassignmentGrid";

	/**
	 * Record entry screens, each named by the package of its area followed by the class name.
	 */
	public static final String CARRIER_SCREEN = "com.tms.client.loadmaster.brdsp.EntryCarrierPayee";
	public static final String CUSTOMER_SCREEN = "com.tms.client.loadmaster.ar.EntryCustomer";
	public static final String DRIVER_SCREEN = "com.tms.client.loadmaster.sf.EntryDriver";
	public static final String MOTOR_ACCIDENT_SCREEN = "com.tms.client.loadmaster.sf.EntryMotorAccident";
	public static final String DRIVER_APPLICATION_SCREEN = "com.tms.client.loadmaster.sf.EntryDriverApplication";
	public static final String DRIVER_SETTLEMENT_SCREEN = "com.tms.client.loadmaster.drs.EntryDrsPayrollHist";
	public static final String LOCATION_SCREEN = "com.tms.client.loadmaster.dsp.EntryLocation";
	public static final String TRACTOR_SCREEN = "com.tms.client.loadmaster.sf.EntryTractor";
	public static final String TRAILER_SCREEN = "com.tms.client.loadmaster.sf.EntryTrailer";
	public static final String ORDER_SCREEN = "com.tms.client.loadmaster.dsp.EntryOrder";
	public static final String MOVEMENT_SCREEN = "com.tms.client.loadmaster.dsp.EntryMovement";
	public static final String USER_SCREEN = "com.tms.client.loadmaster.general.EntryLMEUser";
	/**
	 * Message and position values come from the mc package, and the alert value from the
	 * rapidalert package.
	 */
	public static final String DRIVER_MC_MESSAGES = "com.tms.client.loadmaster.mc.PanelMcMessageList";
	public static final String MC_MESSAGE_SCREEN = "com.tms.client.loadmaster.mc.EntryMcMessage";
	public static final String MC_POSITION_SCREEN = "com.tms.client.loadmaster.mc.PanelMcPositionListGrid";
	public static final String RAPID_ALERT_SCREEN = "com.tms.client.loadmaster.rapidalert.PanelRapidAlertMessageTree";
	public static final String WIRES_SCREEN = "com.tms.client.loadmaster.dsp.EntryWire";
	
	// Sub-screen permissions.
	public static final String DRIVER_EXTRA_PAY_SCREEN = "com.tms.client.loadmaster.dsp.PanelDriverExtraPay";
	/**
	 * These sit beside the main screen constants but are grouped as sub-screens. Their values have
	 * the same dotted form.
	 */
	public static final String CARRIER_EXTRA_PAY_SCREEN = "com.tms.client.loadmaster.dsp.PanelCarrierExtraPay";
	public static final String EDI_ORDER_SCREEN = "com.tms.client.loadmaster.edi.EntryEdiOrder";
	public static final String PROSPECT_SCREEN = "com.tms.client.loadmaster.crm.EntryProspect";
	public static final String PROSPECT_ACTION_SCREEN = "com.tms.client.loadmaster.crm.EntryProspectAction";

	// Drivers view permissions
	public static final String DRIVER_VIEW_PDG_SETTLEMENTS = "com.tms.client.loadmaster.drs.EntrySettlement";

	// Screen part permissions.
	public static final String ENTIRE_SCREEN = "Entire screen";
	/**
	 * Unlike the screen constants, these values are component ids with a prefix before a colon, or
	 * free text such as "Action - View". Spacing and case must therefore match exactly.
	 */
	public static final String USER_SCR_UPDATE_BTN = "toolbar:updateAction";
	public static final String DRIVER_SCR_VIEW_CURRENT_BTN = "Action - View";
	public static final String DRIVER_SCR_MYLOADS_BTN = "dispatchStatusPanel:tButtonPreAssign";

	// Report permissions.	
	public static final String REPORT_BROKERAGE_REVENUE = "com.tms.client.loadmaster.dsp.ParamBrokerageRevenue";
	/**
	 * Report values name the parameter classes, each ending in a Param-prefixed class name, from
	 * the drs, dsp and ar packages.
	 */
	public static final String REPORT_DRIVER_PD_SETTLEMENTS = "com.tms.client.loadmaster.drs.ParamPaidSettlement";
	public static final String REPORT_DRIVER_REVENUE = "com.tms.client.loadmaster.dsp.ParamDriverRevenue";
	public static final String REPORT_SALESPERSON_COMMISSION = "com.tms.client.loadmaster.ar.ParamSalespersonCommission";
	public static final String REPORT_TRACTOR_REVENUE = "com.tms.client.loadmaster.dsp.ParamTractorRevenue";
	public static final String REPORT_TRAILER_REVENUE = "com.tms.client.loadmaster.dsp.ParamTrailerRevenue";
	public static final String REPORT_TRAILER_POOL = "com.tms.client.loadmaster.dsp.ParamTrailerPool";	
	public static final String REPORT_CUSTOMER_REVENUE = "com.tms.client.loadmaster.dsp.ParamCustomerRevenue";
	public static final String REPORT_CUSTOMER_AGING = "com.tms.client.loadmaster.ar.ParamAgeAR";
	public static final String REPORT_SERVICE_FAILURES = "com.tms.client.loadmaster.dsp.ParamServiceFailures";
	public static final String REPORT_UNBILLED_ORDERS = "com.tms.client.loadmaster.dsp.ParamUnbilledOrders";
	
	
}
