/*
 * Carries the filters of one quote scheme or calculation strategy to an extension, which changes
 * them in place through the setters. Price position, scheme and strategy have getters only, so an
 * extension can read them but cannot swap them. Exactly one of quoteScheme and calcStratege is
 * set, which tells the extension which kind of caller it is serving.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 取价过滤条件扩展参数：扩展可改写取价单据的前置过滤条件及其描述、价格来源过滤条件。
 * 取价方案调用时计算策略为空，计算策略调用时取价方案为空。
 */
public class QuoteFilterParam {

    /** 取价位置 */
    private String pricePosition;

    /** 取价单据前置过滤条件 */
    private QFilter quotePreFilter;

    /** 取价单据前置过滤条件描述 */
    private String quotePreFilterDesc;

    /** 价格来源过滤条件 */
    private QFilter sourceFilter;

    /** 取价方案 */
    private DynamicObject quoteScheme;

    /** 计算策略 */
    private DynamicObject calcStratege;

    /**
     * The pre-filter description is not a constructor argument and stays null until
     * setQuotePreFilterDesc is called.
     */
    public QuoteFilterParam(String pricePosition, QFilter quotePreFilter, QFilter sourceFilter,
        DynamicObject quoteScheme, DynamicObject calcStratege) {
        this.pricePosition = pricePosition;
        this.quotePreFilter = quotePreFilter;
        this.sourceFilter = sourceFilter;
        this.quoteScheme = quoteScheme;
        this.calcStratege = calcStratege;
    }

    public String getPricePosition() {
        return pricePosition;
    }

    public QFilter getQuotePreFilter() {
        return quotePreFilter;
    }

    public void setQuotePreFilter(QFilter quotePreFilter) {
        this.quotePreFilter = quotePreFilter;
    }

    public String getQuotePreFilterDesc() {
        return quotePreFilterDesc;
    }

    public void setQuotePreFilterDesc(String quotePreFilterDesc) {
        this.quotePreFilterDesc = quotePreFilterDesc;
    }

    public QFilter getSourceFilter() {
        return sourceFilter;
    }

    public void setSourceFilter(QFilter sourceFilter) {
        this.sourceFilter = sourceFilter;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }
}
