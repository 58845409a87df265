/*
 * Builds the ordered step chain for one formula calculation entry. CalcFormulaStep reads each
 * scheme group's per-row result and the quote data set, so it is registered last, after the filter
 * and group steps.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcFormulaStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcSchemeGroupStep;

/**
 * 按公式计算价格的计算策略：前置条件过滤，各取价方案组取值，再执行计算公式
 */
public class QuoteFormulaCalcPolicy extends CalcPolicy {

    public QuoteFormulaCalcPolicy(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo) {
        super(quotePolicyParam, quoteCalcInfo);
        this.addStep(new CalcPreFilterStep());
        this.addStep(new CalcSchemeGroupStep());
        this.addStep(new CalcFormulaStep());
    }
}
