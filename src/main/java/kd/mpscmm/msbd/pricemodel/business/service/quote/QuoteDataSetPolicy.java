/*
 * Builds the ordered step list of a quote policy at construction, choosing steps from extension
 * answers and a database parameter. A pre-filter step always comes first. It is followed either by
 * the single extension step or by the built-in chain: organization filter, source filter,
 * join-and-filter, then collection.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.List;

import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.FilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.JoinStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteCollectStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteJoinFilterWithLogStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteProcessExtStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceFilterStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceOrgFilterStep;

public class QuoteDataSetPolicy extends QuotePolicy {

    public QuoteDataSetPolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        super(quotePolicyParam, quoteSchemeInfo);
        this.addStep(new QuoteBillPreFilterStep());

        // 调用扩展，判断是否替换报价子过程；任一扩展返回true，则只执行扩展子过程，忽略中间步骤。
        boolean isReplace = false;
        // A null or empty result list counts as no replacement; one true answer is enough, and
        // later answers are not read.
        List<Boolean> results = QuoteExtHelper.callIsReplaceQuote(quoteSchemeInfo);
        if (results != null && results.size() > 0) {
            for (Boolean result : results) {
                if (result) {
                    isReplace = true;
                    break;
                }
            }
        }

        if (isReplace) {
            this.addStep(new QuoteProcessExtStep());
        } else {
            // 数据集适用组织过滤
            this.addStep(new QuoteSourceOrgFilterStep());
            // 数据集过滤
            this.addStep(new QuoteSourceFilterStep());
            // 是否使用报价单过滤条件新版本
            Boolean useV4 = MsbdDbParamServiceHelper.getBoolean("QUOTE_JOIN_FILTER_V4");
            // Only an explicit false selects the separate JoinStep and FilterStep; true or an
            // unset parameter (null) selects the combined step that also logs.
            if (useV4 != null && useV4 == false) {
                // 报价单 Join 连接
                this.addStep(new JoinStep());
                // 过滤核心数据报价单
                this.addStep(new FilterStep());
            } else {
                // 报价单 Join 连接 过滤核心数据报价单带日志
                this.addStep(new QuoteJoinFilterWithLogStep());
            }
            // 采购报价收集最终数据
            this.addStep(new QuoteCollectStep());
        }
    }

}
