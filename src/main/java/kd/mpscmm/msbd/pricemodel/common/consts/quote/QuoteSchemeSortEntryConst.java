/*
 * Holds the fields of the pricesortentity entry, where each row pairs a sort sign with an order,
 * one of the OrderEnum directions.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价方案自定义排序分录（pricesortentity）的选择字段
 */
public class QuoteSchemeSortEntryConst {

    private static final String[] SELECTOR_LIST = new String[] {"pricesortentity.sortsign", "pricesortentity.order"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
