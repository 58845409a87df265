/*
 * Holds the selector field lists for loading a calculation strategy: header fields, the factor
 * entry that links scheme groups, and the calformula entry. Each getter returns its single static
 * array rather than a copy, so writing to an element changes every later load.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

/**
 * 计算策略（msbd_calculationstrategy）的选择字段
 */
public class PriceCalStrategyConst {

    private static final String[] SELECTOR_LIST = new String[] {"id", "number", "name", "status", "enable", "use",
        "quoteentity"};

    private static final String[] GROUP_SELECTOR_LIST = new String[] {"factor.quoteschemegroup", "factor.required"};

    private static final String[] FORMULA_SELECTOR_LIST = new String[] {"calformula.quotesign",
        "calformula.processfactor", "calformula.formula", "calformula.required"};

    /**
     * 单据头字段
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }

    /**
     * 取价方案组分录（factor）字段，方案组的编码、名称、乘单价、取价字段、价格来源、状态随引用加载
     */
    public static String[] getGroupSelectorList() {
        return GROUP_SELECTOR_LIST;
    }

    /**
     * 计算公式分录（calformula）字段
     */
    public static String[] getFormulaSelectorList() {
        return FORMULA_SELECTOR_LIST;
    }
}
