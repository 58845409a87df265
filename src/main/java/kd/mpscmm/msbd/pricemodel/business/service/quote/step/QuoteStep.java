/*
 * Base for every scheme step; an excute call passes its output only by setting data sets on the
 * shared QuotePolicyParam.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价方案的一个执行步骤
 */
public abstract class QuoteStep {

    public abstract void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy);

}
