package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 * 取价数据集字段别名前缀
 */
public class PriceConst {

    /**
     * 取价单据字段别名前缀：a.b.c 的别名为 LEFT + "a__b__c"
     */
    public static final String LEFT = "left__";

    /**
     * 价格来源单据字段别名前缀：a.b 的别名为 RIGHT + "a__b"
     */
    public static final String RIGHT = "right__";

    /**
     * 关联结果临时字段别名前缀
     */
    public static final String RESULT = "result__";
}
