/*
 * Builds the adjust bill field keys by adding "_adj" to keys it inherits. For example, PRICE
 * "price" becomes "price_adj", so changing a base key also changes the key built from it.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * 销售维度报价调价单标识
 * 
 */
public class DimensionPriceAdjustConst extends DimensionPriceApplyConst {
    /**
     * Resolves to "priceeffecttime_adj".
     */
    public static final String ADJUST_PRICE_EFFECT_TIME = PRICE_EFFECT_TIME + "_adj";
    public static final String ADJUST_PRICE_EXPIRY_TIME = PRICE_EXPIRY_TIME + "_adj";
    public static final String ADJUST_PRICE = PRICE + "_adj";
    public static final String ADJUST_PRICE_AND_TAX = PRICEANDTAX + "_adj";
    
    /**
     * PRICEFLOOR here comes from DimensionPriceApplyConst, so the result is "pricefloor_adj".
     */
    public static final String ADJUST_PRICEFLOOR = PRICEFLOOR + "_adj";
    public static final String ADJUST_PRICECEILING = PRICECEILING + "_adj";
    
    
    
    /**
     * Resolves to "taxrateid_adj". ADJUST_TAX_RATE gives "taxrate_adj".
     */
    public static final String ADJUST_TAX_RATE_ID = TAXRATEID + "_adj";
    public static final String ADJUST_TAX_RATE = TAXRATE + "_adj";
    public static final String VALIDSTATUS = "validstatus";
    public static final String VALIDER = "valider";
    public static final String VALIDTIME = "validtime";
    public static final String PRICELISTENTRYID = "pricelistentryid";
    /**
     * Resolves to "entryentity.pricelistentryid", a path that starts with the entry name.
     */
    public static final String FULLPATH_PRICELISTENTRYID = ENTRYNAME + '.' + PRICELISTENTRYID;
    /**调价单字段后缀*/
    public static final String ADJUST_FIELD_SUFFIX = "_adj";
    /**变更字段实体编码后缀*/
    public static final String ADJUST_ENTITY_SUFFIX = "_adjust";
    

}
