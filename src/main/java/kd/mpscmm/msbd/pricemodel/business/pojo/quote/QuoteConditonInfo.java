/*
 * Describes one strategy condition. The match flag is fixed at construction, and
 * generateQuoteConditonInfo fills the bill type and condition JSON, returning the same instance so
 * it can be chained after the constructor. getConditionFilter converts the stored condition for
 * that bill type into a QFilter on each call.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

/**
 * 取价策略对一种取价单据的适用条件（取价策略条件分录的一行）
 */
public class QuoteConditonInfo {

    /** 是否适用：没有条件分录的策略适用于所有单据；旧模式下条件只指向其他单据时为 false */
    private boolean match;

    /** 取价单据类型 */
    private String quoteType;

    /** 行条件（过滤条件 JSON） */
    private String condition;

    public QuoteConditonInfo(boolean match) {
        this.match = match;
    }

    /**
     * 从条件分录行读取取价单据的行条件
     */
    public QuoteConditonInfo generateQuoteConditonInfo(DynamicObject conditionRow, String type) {
        // Mutates this instance rather than building a new one; the row is read through its
        // condition_tag property.
        this.quoteType = type;
        this.condition = conditionRow.getString("condition_tag");
        return this;
    }

    /**
     * 行条件的过滤条件；没有行条件时为 null，即所有行适用
     */
    public QFilter getConditionFilter() {
        FilterBuilder builder = PriceHelper.convertFullStringToQFilter(condition, quoteType);
        // When the helper returns no builder, the result is null instead of a filter.
        return builder == null ? null : builder.getQFilter();
    }

    public boolean isMatch() {
        return match;
    }

    public String getQuoteType() {
        return quoteType;
    }
}
