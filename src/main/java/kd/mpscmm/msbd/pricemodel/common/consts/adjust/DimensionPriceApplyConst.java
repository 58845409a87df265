/*
 * Adds apply bill header and entry keys to the dimension price list keys it inherits.
 * DimensionPriceAdjustConst extends this class and builds its "_adj" keys from the keys defined
 * here.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

import kd.mpscmm.msbd.pricemodel.common.consts.basedata.DimensionPriceListConst;

/**
 * 销售维度报价申请单标识
 * 
 */
public class DimensionPriceApplyConst extends DimensionPriceListConst {

    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    public static final String DIMENSION = "dimension";
    public static final String BILLSTATUS = "billstatus";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
    /**
     * DimensionPriceAdjustConst joins this entry name with a dot into FULLPATH_PRICELISTENTRYID.
     */
    public static final String ENTRYNAME = "entryentity";
    /**
     * The apply counterpart of ADJUST_ENTITY_SUFFIX in the subclass.
     */
    public static final String APPLY_ENTITY_SUFFIX = "_apply";
    /**
     * The base for ADJUST_PRICEFLOOR and ADJUST_PRICECEILING, which add "_adj" to these two keys.
     */
    public static final String PRICEFLOOR = "pricefloor";
    public static final String PRICECEILING = "priceceiling";

}
