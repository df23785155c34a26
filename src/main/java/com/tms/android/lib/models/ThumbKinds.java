/*
 * Gives each lookup kind a string code as a public static final constant, so callers name a kind
 * through a checked Java identifier instead of a raw literal. Each field is initialised from a
 * string literal, so it is a compile-time constant and its value is copied into every class that
 * reads it; a changed value only reaches a caller once that caller is recompiled. Many values
 * equal their field names, but many do not, and the value, not the name, is the string a caller
 * gets, so search and compare by value.
 */
package com.tms.android.lib.models;

/**
 * Fields are kept in ASCII order of their names, where the underscore sorts after letters and
 * digits, so CARRIER2 comes before CARRIER_ALL and PROSPECT_TYPE before PROSP_CUST; a new constant
 * keeps that order only if it is placed where the same rule puts it.
 */
public class ThumbKinds {

    public static final String ACE_FOREIGN_PORT = "ACE_FOREIGN_PORT";
    public static final String ACE_TRAILER_TYPE = "ACE_TRAILER_TYPE";
    public static final String ACTIVE_BONUS_CODE = "ACTIVE_BONUS_CODE";
    public static final String AGENCY = "AGENCY";
    public static final String ALL_BANK_TRX = "ALL_BANK_TRX";
    public static final String  APCOD_CHKFORMAT = "APCODCHECKFORMAT";
    public static final String APPLICANT_TYPE = "APPLICANT_TYPE";
    /**
     * The value is far shorter than the name, so a search for the name's words will not find this
     * code among stored values.
     */
    public static final String APPOINTMENT_SCHEDULE_PROFILE = "AP_SC_PROFILE";
    public static final String APSUMMARY_FORMAT = "APSUMMARY_FORMAT";
    public static final String AP_CHKFORMAT = "APCHECKFORMAT";
    public static final String AR_CYCLE_CODE = "AR_CYCLE_CODE";
    public static final String AR_REASON_CODE = "AR_REASON_CODE";
    public static final String BANK_TRX_CODE = "BANK_TRX_CODE";
    public static final String BI_MEASURE = "BI_MEASURE";
    public static final String BI_OBJECTIVE = "BI_OBJECTIVE";
    public static final String BI_THEME = "BI_THEME";
    public static final String BONUS_CODE = "BONUS_CODE";
    public static final String BRK_QUAL_ITEM = "BRK_QUAL_ITEM";
    public static final String BRK_QUAL_PROFILE = "BRK_QUAL_PROFILE";
    public static final String BROKERAGE_STATUS = "BROKERAGE_STATUS";
    /**
     * Name and value differ here, as with MANIFEST_PLAN_PROFILE below: the value ends in PLANNING,
     * not PROFILE.
     */
    public static final String BROKER_PLAN_PROFILE = "BROKERAGE_PLANNING";
    public static final String CALL_LIST = "CALL_LIST";
    public static final String CARRIER2 = "CARRIER2";
    public static final String CARRIER_ALL = "CARRIER_ALL";
    public static final String CARRIER_BOARD = "CARRIER_BOARD";
    public static final String CARRIER_CATEGORY = "CARRIER_CATEGORY";
    public static final String CARRIER_CHKFORMAT = "CARRIER_CHKFORMAT";
    public static final String CARRIER_DISPATCH = "CARRIER_DISPATCH";
    public static final String CBSA_PORT = "CBSA_PORT";
    public static final String CHECK_CALL_SCHED = "CHECK_CALL_SCHED";
    public static final String CITYNAME = "CITYNAME";
    public static final String CLAIM_REASON = "CLAIM_REASON";
    public static final String CLAIM_RESP_PARTY = "CLAIM_RESP_PARTY";
    public static final String CLAIM_TYPE = "CLAIM_TYPE";
    public static final String CLEARER = "CLEARER";
    public static final String CLOSER = "CLOSER";
    public static final String CLOSER_ONLY = "CLOSER_ONLY";
    public static final String COMMENT_TYPE = "COMMENT_TYPE";
    public static final String COMMODITY = "COMMODITY";
    public static final String COMPANY_CODE = "COMPANY_CODE";
    /**
     * The value drops the underscores the field name uses, a pattern shared by several format and
     * template codes such as DEL_RECEIPT_FORMAT and QUOTE_FORMAT.
     */
    public static final String CONFIRM_TEMPLATE = "CONFIRMATIONTEMPLATE";
    public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
    public static final String CONTAINER_TYPE = "CONTAINER_TYPE";
    public static final String CUSTOMER = "CUSTOMER";
    public static final String CUSTOMER_CATEGORY = "CUSTOMER_CATEGORY";
    public static final String CUSTOMS_BROKER = "CUSTOMS_BROKER";
    public static final String CUSTSTMTFORMAT = "CUSTSTMTFORMAT";
    public static final String CUST_ALL = "CUST_ALL";
    public static final String DAILYBROKPROFILE = "DAILYBROKPROFILE";
    public static final String DAILYSNAPPROFILE = "DAILYSNAPPROFILE";
    public static final String DEDICATED_ROUTE = "DEDICATED_ROUTE";
    public static final String DEDUCT_CODE = "DEDUCT_CODE";
    /**
     * The field name is plural but the value is singular, so the string DELAY_CODES never appears
     * as a value.
     */
    public static final String DELAY_CODES = "DELAY_CODE";
    public static final String DEL_RECEIPT_FORMAT = "DELIVERYRCPTFORMAT";
    public static final String DIRECT_PAY_BANKS = "DIRECT_PAY_BANKS";
    public static final String DRIVER = "DRIVER";
    public static final String DRIVER_ALL = "DRIVER_ALL";
    public static final String DRIVER_EQUIPTYPE = "DRIVER_EQUIPTYPE";
    public static final String DRIVER_PAYEE = "DRIVER_PAYEE";
    public static final String DRIVER_RATING = "DRIVER_RATING";
    public static final String DRIVINGTEST = "DRIVINGTEST";
    public static final String  DRSCOD_CHKFORMAT = "DRSCODCHECKFORMAT";
    /**
     * Unlike the other check-format codes, this value has no prefix at all, while AP_CHKFORMAT
     * holds APCHECKFORMAT and OFFC_CHKFORMAT holds OFFICE_CHECKFORMAT, so each check-format code
     * must be matched by its own value.
     */
    public static final String DRS_CHKFORMAT = "CHECKFORMAT";
    public static final String DS_CAPACITY_PROFILE = "DS_CAPACITY_PROFILE";
    public static final String DS_ME_ETA_PROFILE= "DS_ME_ETA_PROFILE";
    public static final String DS_MV_EVAL_PROFILE = "DS_MV_EVAL_PROFILE";
    public static final String EDI_CBP_HTS = "EDI_CBP_HTS";
    public static final String EMAIL_RPT_TEMPLATE = "EMAIL_RPT_TEMPLATE";
    public static final String EQUIPMENT_MATCH = "EQUIPMENT_MATCH";
    public static final String EQUIPMENT_TYPES = "EQUIPMENT_TYPES";
    /**
     * Both escrow account codes begin with GLACCT rather than ESCROW, so of the three ESCROW
     * fields only ESCROW_TEMPLATE has a value starting with ESCROW.
     */
    public static final String ESCROW_ACCT = "GLACCTESCROW";
    public static final String ESCROW_INTEREST = "GLACCTESCINT";
    public static final String ESCROW_TEMPLATE = "ESCROW_TEMPLATE";
    public static final String EXCISETAX_CODE = "EXCISETAX_CODE";
    public static final String FACTORING_ID = "FACTORING_ID";
    /**
     * The value names database fields; the field name does not appear in it.
     */
    public static final String FIELD_NAMES = "DATABASE_FIELDS";
    public static final String FILEIMPORT_PROFILE = "FILEIMPORT_PROFILE";
    public static final String FREIGHT_BILL_FORMAT = "FREIGHTBILLFORMAT";
    public static final String FUEL_RATING = "FUEL_RATING";
    /**
     * The value adds a CODE suffix that the field name leaves out.
     */
    public static final String FUEL_SURCHARGE = "FUEL_SURCHARGE_CODE";
    public static final String FUEL_VENDOR = "FUEL_VENDOR";
    public static final String GLMAPPING = "GLMAPPING";
    public static final String GL_ASSIGNMENT = "GL_ASSIGNMENT";
    public static final String HAZMAT_CODE = "HAZMAT_CODE";
    public static final String HIERARCHY_LEVEL = "HIERARCHY_LEVEL";
    public static final String IFUEL_VENDOR = "IFUEL_VENDOR";
    /**
     * IMPORT_PROFILE and FILEIMPORT_PROFILE hold two different codes, DATA_FILE_IMPORT and
     * FILEIMPORT_PROFILE, so the two fields cannot be swapped for each other.
     */
    public static final String IMPORT_PROFILE = "DATA_FILE_IMPORT";
    public static final String INSPECTION = "INSPECTION";
    public static final String INSTRUCTOR = "INSTRUCTOR";
    public static final String KPI_DEFINITION = "KPI_DEFINITION";
    public static final String KPI_GROUP = "KPI_GROUP";
    public static final String KPI_TEMPLATE= "KPI_TEMPLATE";
    public static final String KPI_TEMPLATE_GROUP = "KPI_TEMPLATE_GROUP";
    public static final String LATE_ROUTE_STATUS = "LATE_ROUTE_STATUS";
    public static final String LOADUNLOAD = "LOADUNLOAD";
    public static final String LOCATION = "LOCATION";
    public static final String LOCATION_TRLRPOOL = "LOCATION_TRLRPOOL";
    /**
     * The field name is shortened to LOC but the value spells out LOCATION, while LOCATION and
     * LOCATION_TRLRPOOL use the full word in both.
     */
    public static final String LOC_CATEGORY = "LOCATION_CATEGORY";
    public static final String  LTL_BILLING_CUSTS = "LTL_BILLING_CUSTS";
    public static final String LTL_CUSTOMERS = "LTL_CUSTOMERS";
    public static final String LTL_FIELD_NAME = "LTL_FIELD_NAME";
    public static final String LTL_PRINTER_CODE = "LTL_PRINTER_CODE";
    public static final String LTL_PRINTER_REGION = "LTL_PRINTER_REGION";
    public static final String LTL_TABLE_ALIAS = "LTL_TABLE_ALIAS";
    public static final String LTL_TERM_ASSIGN = "LTL_TERM_ASSIGN";
    public static final String MANIFEST_PLAN_PROFILE = "MANIFEST_PLANNING";
    public static final String MARKET_ACTIVITY = "MARKET_ACTIVITY";
    public static final String MARKET_AREA = "MARKET_AREA";
    public static final String MARKET_PLAN = "MARKET_PLAN";
    public static final String MISC_BILL_FORMAT = "MISCBILLFORMAT";
    public static final String MOTOR_ACCIDENT = "MOTOR_ACCIDENT";
    public static final String OBJECTION = "OBJECTION";
    public static final String OFFC_CHKFORMAT = "OFFICE_CHECKFORMAT";
    public static final String OFFER_SOURCE = "OFFER_SOURCE";
    public static final String OPPORTUNITIES = "OPPORTUNITIES";
    public static final String ORDERS_WIRE = "ORDERS_WIRE";
    /**
     * The value squeezes the words together without underscores and shortens ORDER to ORD.
     */
    public static final String ORDER_HIST_TYPE = "ORDHISTTYPE";
    public static final String ORDER_TYPE = "ORDER_TYPE";
    public static final String ORIENTATION_LOC = "ORIENTATION_LOC";
    public static final String OTHER_CHARGE = "OTHER_CHARGE";
    public static final String PACKET = "PACKET";
    public static final String PAYEE_ACTIVE = "PAYEE_ACTIVE";
    /**
     * The value carries a TYPE suffix that the field name omits.
     */
    public static final String PERSONAL_ACC = "PERSONAL_ACC_TYPE";
    public static final String PLANNING_PROFILE = "PLANNING_PROFILE";
    public static final String  PNN_SCHEDULE = "PNNSCHEDULE";
    public static final String POLICY_HOLDER = "POLICY_HOLDER";
    public static final String PROFIT_COST = "PROFIT_COST";
    public static final String PROSPECT_TYPE = "PROSPECT_TYPE";
    public static final String PROSP_CUST = "PROSP_CUST";
    public static final String QUALIFIER = "QUALIFIER";
    public static final String QUOTE_FORMAT = "QUOTEFORMAT";
    public static final String RATES = "RATES";
    public static final String RECRUITACTION = "RECRUITACTION";
    public static final String RECRUITING_PROFILE = "RECRUITING_PROFILE";;
    public static final String RECRUIT_SOURCE = "RECRUIT_SOURCE";
    public static final String RECRUIT_STATUS = "RECRUIT_STATUS";
    public static final String RECURRING_ORDER_ID = "RECURRING_ORDER_ID";
    public static final String  RECUR_JRNL_CODE = "RECUR_JRNL_CODE";
    /**
     * RESP_CODE holds HIERARCHY, while HIERARCHY_LEVEL above holds HIERARCHY_LEVEL; the two values
     * differ and neither contains RESP.
     */
    public static final String RESP_CODE = "HIERARCHY";
    /**
     * The value has no underscore, unlike BONUS_CODE and DEDUCT_CODE, whose values keep it.
     */
    public static final String REVENUE_CODE = "REVENUECODE";
    public static final String SAFETY_CODES = "SAFETY_CODES";
    public static final String SAFETY_MASTERS = "SAFETY_MASTERS";
    public static final String SALESPERSON = "SALESPERSON";
    public static final String SALES_MANAGER = "SALES_MANAGER";
    public static final String SALES_STATUS = "SALES_STATUS";
    public static final String SCORE_PERIOD = "SCORE_PERIOD";
    public static final String SETTLE_PAYEE = "SETTLE_PAYEE";
    /**
     * The value shortens STATISTICAL to STAT.
     */
    public static final String STATISTICAL_ACCT = "STAT_ACCT";
    public static final String STEAMSHIP_LINE = "STEAMSHIP_LINE";
    public static final String STOP_SUMMARY_FORMAT = "STOPSUMMARYFORMAT";
    public static final String SUMM_BILL_FORMAT = "SUMMARYBILLFORMAT";
    /**
     * TABLE_NAMES holds DRIVERFACTS, a value whose words share nothing with the field name.
     */
    public static final String TABLE_NAMES = "DRIVERFACTS";
    public static final String TARIFF = "TARIFF";
    public static final String TCH_CATEGORY = "TCH_CATEGORY";
    public static final String TIERED_CHARGE = "TIERED_CHARGE";
    public static final String TIERED_STOP = "TIERED_STOP";
    public static final String TRACTOR = "TRACTOR";
    public static final String TRACTOR_ALL = "TRACTOR_ALL";
    /**
     * The value drops EQUIPMENT, so TRACTOR_EQUIPMENT_ITEMS maps to TRACTOR_ITEMS;
     * TRAILER_EQUIPMENT_ITEMS follows the same rule.
     */
    public static final String TRACTOR_EQUIPMENT_ITEMS = "TRACTOR_ITEMS";
    public static final String TRACTOR_EQUIPTYPE = "TRACTOR_EQUIPTYPE";
    public static final String TRACTOR_FLEET_ACTIVE = "TRACTOR_FLEET_ACTIVE";
    public static final String TRACTOR_FLEET_ALL = "TRACTOR_FLEET_ALL";
    public static final String TRAILER = "TRAILER";
    /**
     * The field name is plural but the value is singular, TRAILER_ALL, matching the form of
     * TRACTOR_ALL and DRIVER_ALL.
     */
    public static final String TRAILERS_ALL = "TRAILER_ALL";
    public static final String TRAILER_EQUIPMENT_ITEMS = "TRAILER_ITEMS";
    public static final String TRAILER_EQUIPTYPE = "TRAILER_EQUIPTYPE";
    public static final String TRAILER_FLEET_ACTIVE = "TRAILER_FLEET_ACTIVE";
    /**
     * The value equals the field name, as with most short single-word codes in this class such as
     * TRACTOR, TRAILER and ZONE.
     */
    public static final String USER = "USER";
    public static final String VIOLATION = "VIOLATION";
    public static final String X_ACCOUNT = "X_ACCOUNT";
    public static final String ZONE = "ZONE";


}
