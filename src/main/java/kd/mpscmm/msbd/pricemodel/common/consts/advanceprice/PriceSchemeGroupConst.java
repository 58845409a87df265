/*
 * Holds the selector field lists for loading a quote scheme group: its header, including price
 * source and the multiply-price mode, and its entry of quote schemes with their pre-condition
 * fields. The getters return the shared arrays themselves.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

/**
 * 取价方案组（msbd_quoteschemegroup）的选择字段
 */
public class PriceSchemeGroupConst {

    private static final String[] SELECTOR_LIST = new String[] {"number", "name", "status", "enable", "mulprice",
        "pricesource", "quoteentity", "quotesign", "quotesignname"};

    private static final String[] ENTRY_SELECTOR_LIST = new String[] {"entry.quotescheme", "entry.precondition_tag",
        "entry.qu_preconditiondesc", "entry.pricesourceprecon_tag", "entry.pricesourceprecondesc"};

    /**
     * 单据头字段
     */
    public static String[] getSelectorList() {
        return SELECTOR_LIST;
    }

    /**
     * 取价方案分录（entry）字段
     */
    public static String[] getEntrySelectorList() {
        return ENTRY_SELECTOR_LIST;
    }
}
