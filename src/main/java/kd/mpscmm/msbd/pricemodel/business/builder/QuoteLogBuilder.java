package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;

/**
 * 取价方案日志节点的Markdown文本
 */
public interface QuoteLogBuilder {

    /**
     * @param quoteSchemeColl 取价策略的方案集合
     * @param schemeNodeId    方案节点标识（方案主键__行号）
     * @param seq             方案在策略中的行号
     * @param results         取价结果描述，可为null
     */
    String build(QuoteSchemeColl quoteSchemeColl, String schemeNodeId, int seq, List<String> results);

}
