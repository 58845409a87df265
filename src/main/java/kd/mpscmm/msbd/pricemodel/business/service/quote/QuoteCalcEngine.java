/*
 * Runs a quote strategy's calculation entries after its schemes, one QuoteFormulaCalcPolicy per
 * entry, for as long as hasQuoteNext holds for the remaining rows. Each policy works on its own
 * copy of the remaining data set, and suplusDataSet then narrows quoteParam so later entries see
 * fewer rows. buildResult receives every policy that ran. Only afterwards does super.fillEmpty log
 * what is left, because the empty override silences fillEmpty for every other caller.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价方案之后执行计算策略的报价引擎：取价方案未取到价格的行留给计算策略，计算策略按行号依次计算，
 * 每个计算策略只计算之前未取到价格的行；全部执行完，仍未取到价格的行才记入日志
 */
public class QuoteCalcEngine extends QuoteEngine {

	public QuoteCalcEngine(QuoteLogProxy logProxy) {
		super(logProxy);
	}

	/**
	 * 执行取价策略的计算策略，结果与取价方案的结果同样按“主键$$字段”记录
	 *
	 * @param quoteStrategeColl 报价方案集合
	 * @param quoteStratege     取价策略
	 * @param quoteParam        取价参数，其数据集为取价方案之后剩余的行
	 * @return 取价结果
	 */
	public Map<String, Object> startCalc(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam quoteParam) {
		QuoteCalcColl quoteCalcColl = quoteStrategeColl.getQuoteCalcColl(quoteStratege);
		// A strategy without a calculation collection gives an empty loop, so no policy runs and
		// quoteCalcColl is never null inside the loop.
		List<QuoteCalcInfo> quoteCalcInfos = quoteCalcColl == null ? Collections.emptyList()
				: quoteCalcColl.getQuoteCalcInfos();
		List<AbstractPolicy> calcPolicys = new ArrayList<>(quoteCalcInfos.size());
		for (QuoteCalcInfo quoteCalcInfo : quoteCalcInfos) {
			if (this.hasQuoteNext(quoteParam)) {
				// Copying keeps a policy's filters from consuming quoteParam's data set; the org
				// id comes from the strategy's createorg.
				QuotePolicyParam quotePolicyParam = new QuotePolicyParam(quoteParam.getQuoteOriginDataSet().copy(),
						(Long) quoteCalcColl.getQuoteStratege().getDynamicObject("createorg").getPkValue(),
						quoteParam.getQccInfo(), quoteParam.getEntityType());
				quotePolicyParam.getOtherParam().putAll(quoteParam.getOtherParam());
				CalcPolicy policy = new QuoteFormulaCalcPolicy(quotePolicyParam, quoteCalcInfo);
				calcPolicys.add(policy);
				policy.calc(logProxy);
				// 算出价格（取价终止字段有值）的行不再交给后续计算策略
				suplusDataSet(quoteParam, quotePolicyParam, quoteCalcInfo);
			}
		}
		Map<String, Object> result = buildResult(calcPolicys, quoteParam, quoteStrategeColl, quoteStratege);
		super.fillEmpty(quoteParam);
		logProxy.setEndTime(TimeServiceHelper.now());
		return result;
	}

	/**
	 * 取价方案执行完时不记录未取到价格的行，这些行留给计算策略
	 */
	@Override
	protected void fillEmpty(QuoteParam quoteParam) {
	}
}
