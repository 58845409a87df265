/*
 * Runs one quoting scheme as an ordered list of steps that all act on the same QuotePolicyParam
 * and scheme info. Steps are registered with addStep and executed in insertion order by query,
 * which QuoteEngine calls once per scheme. A policy with no steps leaves the parameter untouched.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteStep;

/**
 * 取值策略
 * 
 */
public abstract class QuotePolicy extends AbstractPolicy implements AutoCloseable {
	/**
	 * Filled through addStep. getSteps returns this live list, so changes made through it affect
	 * query.
	 */
	private List<QuoteStep> steps = new ArrayList<>();
	private QuoteSchemeInfo quoteSchemeInfo;

	/**
	 * 构造方法
	 * 
	 * @param quotePolicyParam 策略参数
	 * @param quoteSchemeInfo  取价方案
	 */
	public QuotePolicy(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
		super(quotePolicyParam);
		this.quoteSchemeInfo = quoteSchemeInfo;
	}

	/**
	 * 查询
	 * <p>
	 * 依次执行各步骤
	 * </p>
	 * 
	 * @param logProxy 日志
	 */
	public void query(QuoteLogProxy logProxy) {
		try {
			for (QuoteStep s : steps) {
				s.excute(quotePolicyParam, quoteSchemeInfo, logProxy);
			}
		} catch (KDBizException ex) {
			// Business exceptions pass through unchanged, while any other exception from a step is
			// wrapped by QuoteLogHelper with a null second argument.
			throw ex;
		} catch (Exception e) {
			throw QuoteLogHelper.initialKDBizException(e, null);
		}
	}

	/**
	 * 新增动作
	 * 
	 * @param step 步骤
	 */
	public void addStep(QuoteStep step) {
		this.steps.add(step);
	}

	/**
	 * 获取steps
	 * 
	 * @return 结果步骤
	 */
	protected List<QuoteStep> getSteps() {
		return steps;
	}

	/**
	 * 获取QuoteSchemeInfo
	 * 
	 * @return 取值方案信息
	 */
	public QuoteSchemeInfo getQuoteSchemeInfo() {
		return quoteSchemeInfo;
	}

	@Override
	public void close() {
	}
}
