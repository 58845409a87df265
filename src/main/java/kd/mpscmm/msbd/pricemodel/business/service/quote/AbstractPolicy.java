/*
 * Base for scheme and calculation policies: it holds the QuotePolicyParam whose data sets the
 * policy's steps read and replace while it runs.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;

/**
 * 策略基类：持有一个方案或计算策略执行时的工作数据
 */
public abstract class AbstractPolicy {

	protected QuotePolicyParam quotePolicyParam;

	protected AbstractPolicy(QuotePolicyParam quotePolicyParam) {
		this.quotePolicyParam = quotePolicyParam;
	}

	public QuotePolicyParam getQuotePolicyParam() {
		return quotePolicyParam;
	}
}
