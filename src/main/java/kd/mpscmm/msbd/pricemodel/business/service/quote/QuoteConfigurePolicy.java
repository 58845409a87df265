/*
 * Builds the ordered step chain for a scheme with configuration mapping; each step reads what
 * earlier steps left in the QuotePolicyParam.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteCollectStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteConfigureFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteJoinFilterWithLogStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceOrgFilterStep;

/**
 * 可配置方案（含选配映射）的取价策略：在普通取价的匹配之后再按选配映射过滤，结果带出特征值featurevalue
 */
public class QuoteConfigurePolicy extends QuotePolicy {

    public QuoteConfigurePolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        super(quotePolicyParam, quoteSchemeInfo);
        // Registered first so later steps see only bill rows that pass the scheme's pre-filter,
        // because QuoteBillPreFilterStep replaces the quote data set with those rows.
        this.addStep(new QuoteBillPreFilterStep());
        this.addStep(new QuoteSourceOrgFilterStep());
        this.addStep(new QuoteSourceFilterStep());
        this.addStep(new QuoteJoinFilterWithLogStep());
        // 选配映射维度过滤，并生成特征值
        this.addStep(new QuoteConfigureFilterStep());
        // Collection comes last because QuoteCollectStep copies featurevalue into its result only
        // when that field is already on the result set, and QuoteConfigureFilterStep is what adds
        // it.
        this.addStep(new QuoteCollectStep());
    }

}
