/*
 * Holds the parameter names used to pass values into apply and adjust bills. Whoever sets a value
 * and whoever reads it must use the same string, so changing one of these strings breaks both
 * sides.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.adjust;

/**
 * @Description 申请、调价单据传入参数
 * 
 */
public class AdjustParamKey {

    public static final  String BILLFORMID_KEY = "BILLFORMID";

    public static final String SELECT_ORG_ID_KEY = "SELECT_ORG_ID";

    public static final String SELECT_DIMENSION_KEY = "SELECT_DIMENSION";

    public static final String SELECT_DIMENSIONLIST_KEY = "ALL_DIMENSION";

    public static final String ADJUST_MODEL = "ADJUST_MODEL";

    public static final String ADJUST_PRIMARY_KEY = "ADJUST_PRIMARY_KEY";

    /**
     * 是否进行调价校验（true：需要校验；false:不需要校验）
     */
    public static final String NEED_CHECK = "needcheck";

    /**
     * 标识是调价单还是申请单查看时模型不同
     */
    public static final String VIEWMODEL = "viewmodel";

    /**
     * The value stored under the VIEWMODEL key.
     */
    public static final String VIEWMODEL_VALUE = "viewadjust";

}
