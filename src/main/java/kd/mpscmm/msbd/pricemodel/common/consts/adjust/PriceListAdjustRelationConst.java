/*
 * Three field keys for the price list adjust and apply relation table: the dimension price, the
 * apply bill and the adjust bill.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * 价目表调价、申请关系表标识
 * 
 */
public class PriceListAdjustRelationConst {
    public static final String DIMENSIONPRICE = "dimensionprice";
    public static final String DIMENSIONPRICEAPPLY = "dimensionpriceapply";
    public static final String DIMENSIONPRICEADJUST = "dimensionpriceadjust";

}
