/*
 * Both default methods return false, so unless they are overridden the filter is left as it was
 * passed in and no scheme's quoting is replaced.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价扩展点：改写取价方案、计算策略的过滤条件，或以扩展子过程替代取价方案的取价。
 */
public interface IQuoteExtPlugin {

    /**
     * 改写过滤条件：直接修改参数中的过滤条件和描述，返回是否已处理
     */
    default boolean resetFilter(QuoteFilterParam param) {
        return false;
    }

    /**
     * 是否以扩展子过程替代该取价方案的取价
     */
    default boolean isReplaceQuote(DynamicObject quoteScheme) {
        return false;
    }
}
