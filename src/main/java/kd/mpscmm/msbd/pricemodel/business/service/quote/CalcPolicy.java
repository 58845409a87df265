/*
 * Base for quote calculation policies that run their added calculation steps one at a time in
 * insertion order, passing each step the same policy parameters, calculation info and log proxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcStep;

/**
 * 依次执行计算步骤的计算策略
 */
public abstract class CalcPolicy extends AbstractPolicy implements AutoCloseable {

    private List<CalcStep> steps = new ArrayList<>();

    private QuoteCalcInfo quoteCalcInfo;

    public CalcPolicy(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo) {
        super(quotePolicyParam);
        this.quoteCalcInfo = quoteCalcInfo;
    }

    /**
     * Releases nothing, so wrapping a policy in try-with-resources only bounds its scope.
     */
    @Override
    public void close() {
    }

    public void calc(QuoteLogProxy logProxy) {
        try {
            for (CalcStep s : steps) {
                s.excute(quotePolicyParam, quoteCalcInfo, logProxy);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw QuoteLogHelper.initialKDBizException(e, null);
        }
    }

    public void addStep(CalcStep step) {
        this.steps.add(step);
    }

    protected List<CalcStep> getSteps() {
        return steps;
    }

    public QuoteCalcInfo getQuoteCalcInfo() {
        return quoteCalcInfo;
    }
}
