/*
 * Holds the field keys for purchase and sales price lists and their stair-price adjust bills.
 * Suffixes follow a pattern: _a marks a value after adjustment, _s a value before adjustment, _adj
 * a price list adjust entry and _src the state before adjustment. The arrays at the end group
 * header and entry keys for sales and purchase. Several names share one string, so they refer to
 * the same field. For example, UNIT, ENTRY_UNIT and PRICEUNIT are all "unit", and MINPRICE and
 * PRICEFLOOR are both "pricefloor".
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * @Description 阶梯价调价单
 * 
 */
public class AdjustPriceStairConst {
    /**
     * 价目表表头 ：是否阶梯
     */
    public static final String HEAD_ISSTAIR = "isstair";
    /**
     * SEQ below writes this entry name into its path as "priceentryentity.seq". If this name
     * changes, SEQ must change with it.
     */
    public static final String PRICE_ENTRYENTITY = "priceentryentity";
    /**
     * 价目表：是否阶梯
     */
    public static final String ENTRY_ISSTAIRPRICE = "isstairprice";

    /**
     * 价目表调价分录 ：是否阶梯
     */
    public static final String ENTRY_ISSTAIRPRICE_ADJ = "isstairprice_adj";
    /**
     * 调价单：调价前是否阶梯报价
     */
    public static final String ENTRY_ISSTAIRPRICE_SRC = "isstairprice_src";

    /**
     * 价目表计量单位
     */
    public static final String ENTRY_UNIT = "unit";

    /**
     * 下浮不低于
     */
    public static final String ENTRY_ADJPRICEFLOOR = "adjpricefloor";

    /**
     * 上浮不超过
     */
    public static final String ENTRY_ADJPRICECEILING = "adjpriceceiling";
    /**
     * 销售价目表阶梯报价分录
     */
    public static final String SUBENTRYENTITY_A = "subentryentity_a";
    /**
     * 调价后阶梯起始数量
     */
    public static final String STAIRQTYSTART_A = "stairqtystart_a";
    /**
     * 调价后阶梯结束数量
     */
    public static final String STAIRQTYEND_A = "stairqtyend_a";

    /**
     * 销售价目表调价后计价单位
     */
    public static final String UNITID_A = "unitid_a";
    /**
     * 调价后阶梯销售价格
     */
    public static final String STAIRPRICE_A = "stairprice_a";

    /**
     * 销售调价单调价前阶梯报价分录
     */
    public static final String SUBENTRYENTITY_S = "subentryentity_s";
    /**
     * 调价前阶梯起始数量
     */
    public static final String STAIRQTYSTART_S = "stairqtystart_s";
    /**
     * 调价前阶梯结束数量
     */
    public static final String STAIRQTYEND_S = "stairqtyend_s";

    /**
     * 调价前计价单位
     */
    public static final String UNITID_S = "unitid_s";
    /**
     * 调价前阶梯销售价格
     */
    public static final String STAIRPRICE_S = "stairprice_s";

    /**
     * 组织
     */
    public static final String ORG = "org";

    /**
     * 采购价目表编码
     */
    public static final String BILLNO = "billno";

    /**
     * 价目表类型
     */
    public static final String PRICELISTTYPEID = "pricelisttypeid";

    /**
     * 集团
     */
    public static final String GROUP = "group";
    /**
     * 供应商
     */
    public static final String SUPPLIERID = "supplierid";

    /**
     * 是否含税
     */
    public static final String ISTAX = "istax";

    /**
     * 币别
     */
    public static final String CURRENCY = "currency";

    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";
    // 采购 //

    public static final String[] PUR_HEAD_FIELD = {ORG, CURRENCY, PRICELISTTYPEID, SUPPLIERID, GROUP, ISTAX};
    /**
     * 序号
     */
    public static final String SEQ = "priceentryentity.seq";
    /**
     * 物料编码
     */
    public static final String MATERIAL = "material";

    /**
     * 物料属性
     */
    public static final String AUXPTY = "auxpty";
    /**
     * 计量单位
     */
    public static final String UNIT = "unit";

    /**
     * 基本计量单位
     */
    public static final String BASEUNIT = "baseunit";

    /**
     * 调价后采购价
     */
    public static final String ADJPRICE = "adjprice";
    /**
     * 调价前采购价
     */
    public static final String PRICE = "price";
    /**
     * 调价后含税单价
     */
    public static final String ADJPRICEANDTAX = "adjpriceandtax";
    /**
     * 调价前含税单价
     */
    public static final String PRICEANDTAX = "priceandtax";
    /**
     * The tax rate reference field. TAXRATE is a separate key and holds the percentage.
     */
    public static final String TAXRATEID = "taxrateid";

    /**
     * 税率%
     */
    public static final String TAXRATE = "taxrate";
    /**
     * 下浮不低于
     */
    public static final String PRICEFLOOR = "pricefloor";
    /**
     * 上浮不超过
     */
    public static final String PRICECEILING = "priceceiling";

    /**
     * 生效日期
     */
    public static final String PRICEEFFECTDATE = "priceeffectdate";

    /**
     * Pairs with PRICEEFFECTDATE. Both date keys also appear in the sales and purchase entry
     * arrays.
     */
    public static final String PRICEEXPIRYDATE = "priceexpirydate";

    // 采购end //
    //销售
    public static final String PRICELISTTYPE = "pricelisttype";
    /**
     * A sales header key that is listed in SAL_HEAD_FIELD.
     */
    public static final String APPLYMATERIAL = "applymaterial";
    /**
     * A sales header key that is listed in SAL_HEAD_FIELD, next to APPLYMATERIAL.
     */
    public static final String APPLYCUSTOMER = "applycustomer";
    /**
     * 客户分录
     */
    public static final String CUSTOMER = "customer";
    /**
     * Listed with CUSTOMER in CUSTOME_ENTRY_FIELD.
     */
    public static final String CUSTOMERGROUP = "customergroup";

    /**
     * 物料分录
     */
    public static final String MATERIALGROUP = "materialgroup";
    /**
     * Holds the same "unit" string as UNIT and ENTRY_UNIT.
     */
    public static final String PRICEUNIT = "unit";
    /**
     * Appears in SAL_PRICE_ENTRY_FIELD but not in PUR_PRICE_ENTRY_FIELD.
     */
    public static final String LOT = "lotnumber";

    //下浮不低于
    public static final String MINPRICE = "pricefloor";

    //上浮不超过
    public static final String MAXPRICE = "priceceiling";

    /**
     * The two strings are written as literals, not as the CUSTOMER and CUSTOMERGROUP constants.
     * Renaming those constants does not update this array.
     */
    public static final String[] CUSTOME_ENTRY_FIELD = {"customer", "customergroup"};

    /**
     * Fourteen sales entry keys, also written as literals. Unlike the purchase array, it includes
     * materialgroup, auxpty, taxrate and lotnumber.
     */
    public static final String[] SAL_PRICE_ENTRY_FIELD = {"materialgroup", "material", "auxpty", "unit", "baseunit", "price", "priceandtax", "taxrateid", "taxrate", "lotnumber",
            "pricefloor", "priceceiling", "priceeffectdate", "priceexpirydate"};
    /**
     * Seven sales header keys. It uses "pricelisttype", while PUR_HEAD_FIELD uses PRICELISTTYPEID,
     * which is "pricelisttypeid".
     */
    public static final String[] SAL_HEAD_FIELD = {"org", "group", "pricelisttype", "applymaterial", "applycustomer", "currency", "istax"};

    /**
     * Ten purchase entry keys. It has no taxrate, auxpty, lotnumber or materialgroup, so code that
     * walks this array never touches those fields.
     */
    public static final String[] PUR_PRICE_ENTRY_FIELD = {"material", "unit", "baseunit", "priceeffectdate", "priceexpirydate", "pricefloor", "priceceiling", "price",
            "taxrateid", "priceandtax"};

}
