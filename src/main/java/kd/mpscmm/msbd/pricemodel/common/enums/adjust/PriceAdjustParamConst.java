/*
 * Parameter keys, entity names and field-name parts for price adjustment.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

public class PriceAdjustParamConst {

	public static final String ENTITYID = "entityid";

	public static final String BILLS = "bills";

	public static final String HEAD_FIELD = "headfield";

	public static final String CUSTOME_ENTRY_FIELD = "cusfield";

	public static final String PRICE_ENTRY_FIELD = "pricefield";

	public static final String SELECTROWS = "selectrows";
	
	public static final String BATCHADJUSTINFO="batchadjustinfo";
	
	public static final String CHANGEMODE = "changemode";
	
	public static final String ERRORCOUNT="errorCount";
	
	
	public static final String ERRORMSG = "errorMsg";
	
	/**
	 * The key is MATERIALID, but its text is "material".
	 */
	public static final String MATERIALID = "material";
	
	public static final String EXT_PUR_PRICE_LIST_ENTITY = "pm_purpricelist";
	
	public static final String EXT_SALE_PRICE_LIST_ENTITY = "sm_salepricelist";
	
	public static final String EXT_PUR_PRICE_ADJUST_ENTITY = "pm_purpriceadjust";
	
	public static final String EXT_SALE_PRICE_ADJUST_ENTITY = "sm_salepriceadjust";
	
	public static final String EXT_HEAD_FIELD_PARENT = "extHeadFieldParent";
	
	/**
	 * Same text as the entry key the adjust plugin checks when it disables source-value columns
	 * row-wide.
	 */
	public static final String EXT_ENTRY_FIELD_PARENT = "priceentryentity";
	
	/**
	 * Also checked by the adjust plugin, which treats it as an entry-level parent like the price
	 * entry.
	 */
	public static final String EXT_CUSTOM_FIELD_PARENT = "customerentryentity";
	
	/**
	 * Joined to an extension field name to form its source copy; the adjust plugin appends the
	 * same literal "_src", so for a field "price" the copy is "price_src".
	 */
	public static final String EXT_FIELD_SOURCE = "_src";
	
	/**
	 * Suffix for the adjusted copy, formed the same way as the source suffix.
	 */
	public static final String EXT_FIELD_ADJUST = "_adj";
	
	public static final String EXT_ERROR_FIELD = "errorField";
	
	public static final String EXT_SUPPORT_REVERSE_FIELD_PARENT = "extSupportReverseFieldParent";
	
}
