/*
 * Holds the fields of a quote strategy's calentry entry: the calculation strategy, its termination
 * sign, and its pre-condition with a description.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价策略计算策略分录（calentry）的选择字段
 */
public class QuoteStrategyCalEntryConst {

    private static final String[] SELECTOR_LIST = new String[] {"calentry.calstrategy", "calentry.quotetermsign", "calentry.calprecondition_tag",
        "calentry.calpreconditiondesc"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
