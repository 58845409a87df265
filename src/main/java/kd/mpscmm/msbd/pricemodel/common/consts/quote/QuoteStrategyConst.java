/*
 * Holds the header fields of a quote strategy together with its conditionentryentity rows, each
 * giving a quote bill and a condition with its description, so both load in one call.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价策略（plat_quotestrategy）单据头及条件分录的选择字段
 */
public class QuoteStrategyConst {

    private static final String[] SELECTOR_LIST = new String[] {"name", "status", "enable", "isnewmode", "createorg", "ctrlstrategy", "pricecoverrule",
        "conditionentryentity.quotebill", "conditionentryentity.condition_tag", "conditionentryentity.conditiondesc"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
