/*
 * Holds the fields of the entryentity condition-mapping entry, which pair a quote-bill sign with a
 * source sign and a match flag.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
 * 取价方案取价条件映射分录（entryentity）的选择字段
 */
public class QuoteSchemeEntryConst {

    private static final String[] SELECTOR_LIST = new String[] {"entryentity.matchflag", "entryentity.quotesign", "entryentity.sourcesign"};

    /**
     * 加载时的选择字段（返回共享数组，调用方不应修改）
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }
}
