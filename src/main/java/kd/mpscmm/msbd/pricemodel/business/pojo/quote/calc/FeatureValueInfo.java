/*
 * Holds one feature value fetched for one pricing row: the return field, the value (null when
 * nothing was fetched), and the source bill number, type and entry row number. Everything is set
 * in the constructor and exposed through getters only.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.math.BigDecimal;

/**
 * 一个取价行的一个特征值及其取到的参数值和价格来源
 */
public class FeatureValueInfo {

    /** 返回字段（字段路径） */
    private String returnField;

    /** 取到的值，未取到时为 null */
    private BigDecimal value;

    /** 价格来源单据编号 */
    private String quoteSrcNo;

    /** 价格来源单据类型 */
    private String quoteSrcbill;

    /** 价格来源分录行号 */
    private String quoteSrcSeq;

    /** 特征值 */
    private String featureValue;

    /**
     * All values are stored as given, with no null checks.
     */
    public FeatureValueInfo(String returnField, BigDecimal value, String quoteSrcNo, String quoteSrcbill,
        String quoteSrcSeq, String featureValue) {
        this.returnField = returnField;
        this.value = value;
        this.quoteSrcNo = quoteSrcNo;
        this.quoteSrcbill = quoteSrcbill;
        this.quoteSrcSeq = quoteSrcSeq;
        this.featureValue = featureValue;
    }

    public String getReturnField() {
        return returnField;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getQuoteSrcNo() {
        return quoteSrcNo;
    }

    public String getQuoteSrcbill() {
        return quoteSrcbill;
    }

    public String getQuoteSrcSeq() {
        return quoteSrcSeq;
    }

    public String getFeatureValue() {
        return featureValue;
    }
}
