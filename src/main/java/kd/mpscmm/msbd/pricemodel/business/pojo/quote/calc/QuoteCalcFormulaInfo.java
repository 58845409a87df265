/*
 * Holds one formula row of a calculation strategy: the bill field that receives the result, the
 * formula text and the process factor, all fixed at construction and read through getters.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算策略的一行计算公式
 */
public class QuoteCalcFormulaInfo {

    /** 公式结果写入的取价单据字段 */
    private String quoteSign;

    /** 计算公式 */
    private String formula;

    /** 过程因子 */
    private DynamicObject processFactor;

    /**
     * Values are stored as given, without checks.
     */
    public QuoteCalcFormulaInfo(String quoteSign, String formula, DynamicObject processFactor,
        DynamicObject formulaEntry) {
        this.quoteSign = quoteSign;
        this.formula = formula;
        this.processFactor = processFactor;
    }

    public String getQuoteSign() {
        return quoteSign;
    }

    public String getFormula() {
        return formula;
    }

    public DynamicObject getProcessFactor() {
        return processFactor;
    }
}
