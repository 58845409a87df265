/*
 * Holds the fields of a quote strategy's scheme entry: the quote scheme, its quote pre-condition
 * and price-source pre-condition each with a description, and its termination sign.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价策略取价方案分录（entryentity）的选择字段
 */
public class QuoteStrategyEntryConst {

    private static final String[] SELECTOR_LIST = new String[] {"entryentity.quotescheme", "entryentity.preconditionjson_tag",
        "entryentity.qu_precondition", "entryentity.qu_preconditiondesc", "entryentity.pricesourceprecon_tag",
        "entryentity.pricesourceprecondesc", "entryentity.terminationsign"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
