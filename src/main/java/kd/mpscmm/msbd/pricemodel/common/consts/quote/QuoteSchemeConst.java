/*
 * Holds the header fields selected when loading a quote scheme, such as its quote entity, price
 * source entity and price dimension. The getter returns a single shared static array.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价方案（plat_quotescheme）单据头的选择字段
 */
public class QuoteSchemeConst {

    private static final String[] SELECTOR_LIST = new String[] {"id", "number", "name", "status", "enable", "use", "quoteentity", "pricesourceentity",
        "isnewmode", "orgdivide", "pricedimension", "createtime"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
