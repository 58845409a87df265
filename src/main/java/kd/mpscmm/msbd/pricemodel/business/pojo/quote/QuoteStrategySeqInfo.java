/*
 * Holds one strategy row's order, termination field and conditions. seq and the condition texts
 * and descriptions are fixed at construction, while terminationSign can be replaced later. The
 * original bill type, price position and the two field mappings are set afterwards and stay null
 * until their setters run; per their comments the mappings serve allocation schemes only.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.Map;

/**
 * 取价策略中一行取价方案或计算策略的顺序、终止字段和条件
 */
public class QuoteStrategySeqInfo {

    /** 行号，从1开始，跳过的行仍计数 */
    private int seq;

    /** 取价终止字段 */
    private String terminationSign;

    /** 前置条件 */
    private String preCondition;

    /** 前置条件描述 */
    private String preConditionDesc;

    /** 价格来源条件 */
    private String sourceCondition;

    /** 价格来源条件描述 */
    private String sourceConditionDesc;

    /** 原始取价单据类型 */
    private String origialQuoteType;

    /** 取价位置 */
    private String pricePosition;

    /** 分摊取价方案：价格模型字段到取价单据字段的映射 */
    private Map<String, String> quoteFieldMapping;

    /** 分摊取价方案：价格模型字段到价格来源字段的映射 */
    private Map<String, String> sourceFieldMapping;

    /**
     * seq counts skipped rows too, so numbers can have gaps: rows 1, 2 and 3 with row 2 skipped
     * give seq 1 and 3.
     */
    public QuoteStrategySeqInfo(int seq, String terminationSign, String preCondition, String preConditionDesc,
        String sourceCondition, String sourceConditionDesc) {
        this.seq = seq;
        this.terminationSign = terminationSign;
        this.preCondition = preCondition;
        this.preConditionDesc = preConditionDesc;
        this.sourceCondition = sourceCondition;
        this.sourceConditionDesc = sourceConditionDesc;
    }

    public int getSeq() {
        return seq;
    }

    public String getTerminationSign() {
        return terminationSign;
    }

    /**
     * terminationSign is the only constructor value that can be replaced after construction.
     */
    public void setTerminationSign(String terminationSign) {
        this.terminationSign = terminationSign;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public String getPreConditionDesc() {
        return preConditionDesc;
    }

    public String getSourceCondition() {
        return sourceCondition;
    }

    public String getSourceConditionDesc() {
        return sourceConditionDesc;
    }

    public String getOrigialQuoteType() {
        return origialQuoteType;
    }

    /**
     * Null until set, as is pricePosition.
     */
    public void setOrigialQuoteType(String origialQuoteType) {
        this.origialQuoteType = origialQuoteType;
    }

    public String getPricePosition() {
        return pricePosition;
    }

    public void setPricePosition(String pricePosition) {
        this.pricePosition = pricePosition;
    }

    public Map<String, String> getQuoteFieldMapping() {
        return quoteFieldMapping;
    }

    /**
     * The map is stored by reference.
     */
    public void setQuoteFieldMapping(Map<String, String> quoteFieldMapping) {
        this.quoteFieldMapping = quoteFieldMapping;
    }

    public Map<String, String> getSourceFieldMapping() {
        return sourceFieldMapping;
    }

    public void setSourceFieldMapping(Map<String, String> sourceFieldMapping) {
        this.sourceFieldMapping = sourceFieldMapping;
    }
}
