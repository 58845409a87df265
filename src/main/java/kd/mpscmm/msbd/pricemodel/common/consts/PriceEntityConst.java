package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 * @Description 价格维护 标识
 *
 */
public class PriceEntityConst {


    /**
     * 引价方案
     */
    public static final String QUOTESCHEME = "plat_quotescheme";

    /**
     * 引价策略
     */
    public static final String QUOTESTRATEGY = "plat_quotestrategy";

    /**
     * 价目表价格初始化
     */
    public static final String PRICEINFOINIT = "msbd_priceinfoinit";
    /**
     * 价目表关系表
     */
    public static final String PRICELISTADJUST_REL = "msbd_pricelistadjust_rel";

    /**
     * 引价日志
     */
    public static final String QUOTELOG = "plat_quotelog";

    /**
     * 销售价目表
     */
    public static final String SALEPRICELIST = "sm_salepricelist";
    /**
     * 采购价目表
     */
    public static final String PURPRICELIST = "pm_purpricelist";

    /**
     * 销售价格调整申请单
     */
    public static final String SALEPRICEADJUST = "sm_salepriceadjust";

    /**
     * 采购价格调整申请单
     */
    public static final String PURPRICEADJUST = "pm_purpriceadjust";

    /**
     * 调价日志
     */
    public static final String PRICEADJUSTLOG = "plat_priceadjustlog";

    /**
     * 计价条件
     */
    public static final String MSBD_PRICECONDITION = "msbd_pricecondition";

    /**
     * 引价方案组
     */
    public static final String MSBD_QUOTESCHEMEGROUP = "msbd_quoteschemegroup";

    /**
     * 计价策略
     */
    public static final String MSBD_CALCULATIONSTRATEGY = "msbd_calculationstrategy";
    /**
     * 定价过程
     */
    public static final String MSBD_PRICINGPROCESS = "msbd_pricingprocess";
    /**
     * 价目表类型
     */
    public static final String PRICELISTTYPE = "bd_pricelisttype";

    /**
     * 引价要素
     */
    public static final String PLAT_QUOTEFACTOR = "plat_quotefactor";

    /**
     * 调价日志表
     */
    public static final String PLAT_PRICEADJUSTLOG = "plat_priceadjustlog";

    /**
     * 引价方案维度价格
     */
    public final static String PRICEMODEL = "msbd_pricetax_expenses";

    /**
     * 维度价目表
     */
    public static final String DIMENSIONPRICELIST = "msbd_dimensionpricelist";





}
