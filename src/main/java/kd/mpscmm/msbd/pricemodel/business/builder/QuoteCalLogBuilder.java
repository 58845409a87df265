package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;

/**
 * 计算策略日志节点的Markdown文本
 */
public interface QuoteCalLogBuilder {

    /**
     * @param quoteCalcColl 取价策略的计算策略集合
     * @param calcNodeId    计算策略节点标识（计算策略主键__行号）
     * @param seq           计算策略在取价策略中的行号
     * @param results       取价结果描述，可为null
     */
    String build(QuoteCalcColl quoteCalcColl, String calcNodeId, int seq, List<String> results);

}
