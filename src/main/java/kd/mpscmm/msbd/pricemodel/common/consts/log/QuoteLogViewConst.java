/*
 * Holds the quote log view entity key, its filter field keys and its data column keys. Three fixed
 * groupings are exposed through getters: 13 log columns, 8 target bill columns and 7 sort keys.
 * Each getter returns the same shared object every time, so anything one caller writes into it is
 * seen by all later callers. QUOTEENDTIME is in the log fields, while QUOTEBILLID and
 * QUOTEBILLENTRYID are in neither array.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

import java.util.Arrays;
import java.util.List;

/**
 * @Description 引价日志视图表常量
 * 
 */
public class QuoteLogViewConst {
    /**
     * 实体
     */
    public static final String PLAT_QUOTELOG_VIEW = "plat_quotelogview";

    // 过滤条件ap--
    public static final String HEAD_QUOTEORG = "quoteorgfield";

    /**
     * Most filter keys are a column name followed by "field". For example, QUOTEBILL "quotebill"
     * becomes "quotebillfield".
     */
    public static final String HEAD_QUOTEBILL = "quotebillfield";
    public static final String HEAD_QUOTEDATE = "quotedatefield";
    /**
     * Start and end keys built from the quotedatefield key with the suffixes _startdate and
     * _enddate.
     */
    public static final String HEAD_QUOTEDATE_START = "quotedatefield_startdate";
    public static final String HEAD_QUOTEDATE_END = "quotedatefield_enddate";
    public static final String HEAD_MATERIAL = "materialfield";
    public static final String HEAD_QUOTEBILLNO= "quotebillnofield";
    /**
     * This range pair uses the shorter _start and _end suffixes. Code that builds these names by
     * pattern has to handle both styles.
     */
    public static final String HEAD_QUOTESTARTTIME_START = "quotestarttimefield_start";
    public static final String HEAD_QUOTESTARTTIME_END = "quotestarttimefield_end";
    public static final String HEAD_CALSTRATEGY = "calstrategyfield";
    public static final String HEAD_CALFACTOR = "calfactorfield";
    /**
     * Filter keys for the target bill id and entry id. They match the QUOTEBILLID and
     * QUOTEBILLENTRYID columns with "field" added.
     */
    public static final String HEAD_QUOTEBILLID = "quotebillidfield";
    public static final String HEAD_QUOTEBILLENTRYID = "quotebillentryidfield";
    public static final String REPORTFILTERAP= "reportfilterap";
    public static final String DISPLAYFIELD = "displayfield";
    //ap end---
    /**
     * 引价日志ID
     */
    public static final String ID = "id";

    /**
     * 引价组织
     */
    public static final String QUOTEORG = "quoteorg";

    /**
     * 引价单元标识。目标实体
     */
    public static final String QUOTEBILL = "quotebill";

    /**
     * 源单据。场景时使用
     */
    public static final String QUOTESRCBILL = "quotesrcbill";

    /**
     * 执行结果：“成功”、“失败”
     */
    public static final String LOGRESULT = "logresult";
    /**
     * 引价来源单据编号。场景时使用
     */
    public static final String QUOTESRCNO = "quotesrcno";
    /**
     * 引价来源单据分录行序号
     */
    public static final String QUOTESRCSEQ = "quotesrcseq";

    /**
     * 引价开始时间
     */
    public static final String QUOTESTARTTIME = "quotestarttime";

    /**
     * 引价完成时间
     */
    public static final String QUOTEENDTIME = "quoteendtime";

    /**
     * 引价人员
     */
    public static final String QUOTEUSER = "quoteuser";
    /**
     * 目标单据主键
     */
    public static final String QUOTEBILLID = "quotebillid";

    /**
     * 目标标识的分录行主键
     */
    public static final String QUOTEBILLENTRYID = "quotebillentryid";

    /**
     * 引价目标单据编号
     */
    public static final String QUOTEBILLNO = "quotebillno";
    /**
     * 引价目标单据分录序号
     */
    public static final String QUOTEBILLSEQ = "quotebillseq";

    /**
     * 引价目标单据业务日期
     */
    public static final String QUOTEBILLBIZDATE = "quotebillbizdate";
    /**
     * 物料编码
     */
    public static final String MATERIALNUM = "materialnum";
    /**
     * 物料名称
     */
    public static final String MATERIALNAME = "materialname";

    /**
     * 单位
     */
    public static final String UNIT = "unit";

    /**
     * 辅助属性
     */
    public static final String AUXPTY = "auxpty";

    /**
     * 引价策略
     */
    public static final String CALSTRATEGY = "calstrategy";
    /**
     * 所属引价方案组
     */
    public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
    /**
     * 引价变量值
     */
    public static final String FEATUREVALUE = "featurevalue";

    /**
     * 引价价格位置
     */
    public static final String PRICEPOSITIONNAME = "pricepositionname";

    /**
     * 日志分录
     */
    public static final String LOGDETAILS = "logdetails";

    public static final String LOGDETAILS_FLEX = "splitpaneldetail";

    /**
     * 引价日志AP显示字段，来源表中日志信息字段，与引价单元业务无关
     */
    private static final String[] QUOTELOGVIEW_LOGFIELDS = new String[]{ID, QUOTEORG, QUOTEBILL, QUOTESRCBILL, LOGRESULT,  QUOTESRCNO,
            QUOTESRCSEQ, CALSTRATEGY,  QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME, QUOTEENDTIME, QUOTEUSER
    };


    /**
     * Returns the private array itself rather than a copy.
     */
    public static String[] getQuotelogviewLogfields() {
        return QUOTELOGVIEW_LOGFIELDS;
    }

    /**
     * 引价日志AP显示字段，来源表中目标单据信息，与引价单元业务有关
     */
    private static final String[] QUOTELOGVIEW_BILLFIELDS = new String[]{QUOTEBILLNO,  QUOTEBILLSEQ,
            PRICEPOSITIONNAME,QUOTEBILLBIZDATE,MATERIALNUM,MATERIALNAME,UNIT,AUXPTY
    };

    /**
     * Returns the shared array of eight target bill keys: bill number, entry seq, price position,
     * business date, material number, material name, unit and aux property.
     */
    public static String[] getQuotelogviewBillfields() {
        return QUOTELOGVIEW_BILLFIELDS;
    }

    /**
     * 显示顺序
     */
    private static final List<String> ORDERKEYS = Arrays.asList(QUOTEBILLNO+" desc", PRICEPOSITIONNAME,QUOTEBILLSEQ,
            CALSTRATEGY,  QUOTESCHEMEGROUP, FEATUREVALUE , QUOTESTARTTIME
    );


    /**
     * The list comes from Arrays.asList, so set works but add and remove throw
     * UnsupportedOperationException. Only the first entry carries " desc", and the other six carry
     * no direction.
     */
    public static List<String> getORDERKEYS() {
        return ORDERKEYS;
    }

}
