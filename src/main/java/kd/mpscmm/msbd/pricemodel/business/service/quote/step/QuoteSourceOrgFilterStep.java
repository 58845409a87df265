/*
 * When the scheme divides by organization, limits the price-source query to bills whose main
 * organization equals the quote organization. The condition is and-ed into the scheme's source
 * filter, which the source query uses, and an equal filter is also stored on its own.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价源单主组织过滤
 */
public class QuoteSourceOrgFilterStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteSchemeInfo.getQuoteSrcType());
        if (!quoteSchemeInfo.isOrgDivide()){
            return;
        }
        // Source entities with no main organization property get no organization filter.
        String orgProperty = headType.getMainOrg();
        if (StringUtils.isNotEmpty(orgProperty)) {
            //按来源单据主组织过滤为取价组织
            QFilter orgIdFilter = new QFilter(orgProperty, "=", quotePolicyParam.getQuoteOrgID());
            quoteSchemeInfo.setQuoteSrcFilter(orgIdFilter.and(quoteSchemeInfo.getQuoteSrcFilter()));
            //单独记录主组织隔离的过滤条件
            quoteSchemeInfo.setQuoteSrcMainOrgDivideFilter(new QFilter(orgProperty,"=",quotePolicyParam.getQuoteOrgID()));

        }
    }

}
