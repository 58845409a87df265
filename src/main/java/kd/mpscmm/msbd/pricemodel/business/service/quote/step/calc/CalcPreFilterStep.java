/*
 * Keeps only the quote rows that satisfy the calculation strategy's pre-condition and logs both
 * outcomes under the calculation-strategy log class. It replaces the dataset held in
 * QuotePolicyParam, so every step run after this one sees only the narrowed rows.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 计算策略前置条件过滤：只保留满足计算策略前置条件的取价单据数据
 */
public class CalcPreFilterStep extends CalcStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        // 先记录全部行未通过前置条件，通过的行再转入未计算出价格，顺序不能颠倒
        logProxy.missSchemeCache(quoteDataSet, quoteCalcInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.CALCSTRATEGE);
        // QuoteBillPreFilterStep.toDataSetExpr turns the strategy's QFilter into a DataSet
        // expression, and rows for which it is false drop out.
        DataSet passDataSet = quoteDataSet.filter(QuoteBillPreFilterStep.toDataSetExpr(quoteCalcInfo.getQuotePreFilter()));
        quotePolicyParam.setQuoteDataSet(passDataSet);
        logProxy.missPriceCache(passDataSet, quoteCalcInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.CALCSTRATEGE);
    }
}
