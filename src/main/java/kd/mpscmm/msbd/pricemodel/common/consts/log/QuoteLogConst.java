/*
 * Lists the quote log fields to query. The getter returns the same static array on every call, so
 * a caller that alters an element alters every later query.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

/**
 * 取价日志（plat_quotelog）常量
 */
public class QuoteLogConst {

    /**
     * 查询取价日志的字段：日志信息字段，以及按价格位置关联取价单据所需的字段
     */
    private static final String[] QUOTELOGFIELDS = new String[]{"id", "quoteorg", "quotebill", "quotesrcbill", "logresult",
            "quotesrcno", "quotesrcseq", "calstrategy", "quoteschemegroup", "featurevalue", "quotestarttime", "quoteendtime",
            "quoteuser", "priceposition", "quotebillid", "quotebillentryid", "quotebillseq", "logkey", "logtype"
    };

    public static String[] getQUOTELOGFIELDS() {
        return QUOTELOGFIELDS;
    }
}
