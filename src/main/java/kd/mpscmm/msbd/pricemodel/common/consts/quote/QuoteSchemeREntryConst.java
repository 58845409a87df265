/*
 * Holds the fields of the entryresult result-mapping entry: which quote sign receives which source
 * sign, plus the schemegroupprice field.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价方案取价结果映射分录（entryresult）的选择字段
 */
public class QuoteSchemeREntryConst {

    private static final String[] SELECTOR_LIST = new String[] {"entryresult.quotesignr", "entryresult.sourcesignr", "entryresult.schemegroupprice"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
