/*
 * Holds the data of one root node in the quote log tree: the source bill number, type and entry
 * row number, the matched source record and a result description. All of these are fixed at
 * construction; only featureValue is set later through its setter.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.algo.Row;

/**
 * 取价日志树根节点的数据：价格来源单据、行号、命中的来源记录和结果描述
 */
public class QuoteLogNode {

    /** 价格来源单据编号 */
    private String quoteSrcNo;

    /** 价格来源单据类型 */
    private String quoteSrcBill;

    /** 价格来源分录行号 */
    private String quoteSrcSeq;

    /** 命中的来源记录，未取到价格时为 null */
    private Row record;

    /** 结果描述 */
    private String resultDesc;

    /** 特征值 */
    private String featureValue;

    /**
     * Values are stored exactly as passed, with no checks.
     */
    public QuoteLogNode(String quoteSrcNo, String quoteSrcBill, String quoteSrcSeq, Row record, String resultDesc) {
        this.quoteSrcNo = quoteSrcNo;
        this.quoteSrcBill = quoteSrcBill;
        this.quoteSrcSeq = quoteSrcSeq;
        this.record = record;
        this.resultDesc = resultDesc;
    }

    public String getQuoteSrcNo() {
        return quoteSrcNo;
    }

    public String getQuoteSrcBill() {
        return quoteSrcBill;
    }

    public String getQuoteSrcSeq() {
        return quoteSrcSeq;
    }

    public Row getRecord() {
        return record;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    /**
     * featureValue is the only mutable field and stays null until this setter runs.
     */
    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }
}
