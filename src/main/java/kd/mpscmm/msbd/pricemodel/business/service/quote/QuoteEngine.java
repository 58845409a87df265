/*
 * Runs a price-quoting pass: a strategy's schemes are tried one after another against a shrinking
 * set of unpriced origin rows, and their results are merged into one key-to-value map. startQuote
 * drives the loop. Each scheme gets a policy working on a copy of the current origin DataSet.
 * suplusDataSet then keeps only the priced rows of that policy's result and removes those rows
 * from the origin, so later schemes see only what is still unmatched. buildResult reads and closes
 * every policy result set, and fillEmpty hands the leftover rows to the shared QuoteLogProxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 报价引擎
 * 
 */
public class QuoteEngine implements AutoCloseable{
	private static final Log log = LogFactory.getLog(QuoteEngine.class);

	// 日志
	protected QuoteLogProxy logProxy;

	/**
	 * 构造方法
	 * 
	 * @param logProxy 日志
	 */
	public QuoteEngine(QuoteLogProxy logProxy) {
		// Kept for the engine's lifetime; every policy query, the missed-row record and the end
		// time go to this one proxy.
		this.logProxy = logProxy;
	}

	/**
	 * 开启报价
	 * <p>
	 * 依次执行各取价方案，再处理结果并记录日志
	 * </p>
	 * 
	 * @param quoteStrategeColl 报价方案集合
	 * @param quoteStratege     报价方案单据
	 * @param quoteParam        取价参数
	 * @return 取价结果
	 */
	public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam quoteParam) {
		// 划分策略：通过取价策略获取到各个方案
		QuoteSchemeColl quoteSchemeColl = quoteStrategeColl.getQuoteSchemeColl(quoteStratege);

		List<QuoteSchemeInfo> quoteSchemeInfos = quoteSchemeColl.getQuoteSchemeInfos();
		List<AbstractPolicy> quotePolicys = new ArrayList<>(quoteSchemeInfos.size());

		// 构建策略集合：生成策略集合，方便日志进行记录
		for (int i = 0; i < quoteSchemeInfos.size(); i++) {
			QuoteSchemeInfo qs = quoteSchemeInfos.get(i);
			// Once an earlier scheme has priced every row, the origin is empty and the remaining
			// schemes are skipped, so they get no policy and add nothing to the result.
			if (this.hasQuoteNext(quoteParam)) {
				// Each policy gets its own copy of the origin DataSet, so its steps read it
				// without consuming the one that suplusDataSet narrows afterwards.
				QuotePolicyParam quotePolicyParam = new QuotePolicyParam(quoteParam.getQuoteOriginDataSet().copy(),
						(Long) quoteSchemeColl.getQuoteStratege().getDynamicObject("createorg").getPkValue(),
						quoteParam.getQccInfo(), quoteParam.getEntityType());
				quotePolicyParam.getOtherParam().putAll(quoteParam.getOtherParam());

				QuotePolicy policy;
				// Configured schemes use QuoteConfigurePolicy and all others QuoteDataSetPolicy;
				// both share QuotePolicy's step loop in query.
				if (qs.isConfigure()) { // 可配置方案
					policy = new QuoteConfigurePolicy(quotePolicyParam, qs);
				} else {
					policy = new QuoteDataSetPolicy(quotePolicyParam, qs);
				}

				quotePolicys.add(policy);
				policy.query(logProxy);
				// 从原始数据集中去除已经取到结果的数据，剩余未匹配的数据交给后续方案继续匹配。
				// 结果应该是个倒金字塔形式，越往后，数据越少。
				suplusDataSet(quoteParam, quotePolicyParam, qs);
			}
		}

		// 全量查询结束，开始处理结果信息
		Map<String, Object> result = buildResult(quotePolicys, quoteParam, quoteStrategeColl, quoteStratege);

		// 填充空值信息到日志中
		fillEmpty(quoteParam);

		// 插入结束时间，至此全方位取价流程结束
		logProxy.setEndTime(TimeServiceHelper.now());

		return result;
	}

	/**
	 * 分离数据集
	 * <p>
	 * 分离之前的数据集和取到结果的数据集，剩余没有匹配上的数据集
	 * </p>
	 * 
	 * @param quoteParam       取价参数
	 * @param quotePolicyParam policy参数
	 * @param quoteProcessInfo 取价配置线索信息
	 */
	protected void suplusDataSet(QuoteParam quoteParam, QuotePolicyParam quotePolicyParam,
			QuoteProcessInfo quoteProcessInfo) {
		// The termination field decides which result rows count as priced; with no such field
		// nothing is removed from the origin and the result set is kept whole, so the next scheme
		// sees the same rows again.
		String terminationSign = PriceHelper.getLeftName(quoteProcessInfo.getTerminationSignX());
		if (StringUtils.isNotEmpty(terminationSign)) {
			String notNullFilter = new StringBuffer(terminationSign).append(" ")
					.append("is not null").toString();

			//1.按取价终止字段不为空过滤出取到价的数据
			DataSet policyResult = quotePolicyParam.getResultSet();
			// Rows whose termination field is null are dropped here; the filtered set becomes the
			// policy's result set at the end.
			policyResult = policyResult.where(notNullFilter);
			//2.若结果集中不包含取价终止字段，说明该字段已被删除，直接报错
			if(!DataSetHelper.isIncludeField(terminationSign, quotePolicyParam.getResultSet())) {
				quotePolicyParam.getResultSet().close();
				String message;
				if (quoteProcessInfo instanceof QuoteCalcInfo) {
					message = ResManager.loadKDString(
							"当前取价策略中的计算策略对应的取价终止字段在计算策略中已经被删除，错误策略是“%s”。",
							"QuoteEngine_0", "mpscmm-msbd-pricemodel", new Object[0]);
				} else {
					message = ResManager.loadKDString(
							"当前取价策略中的取价方案对应的取价终止字段在方案中已经被删除，错误方案是“%s”。",
							"QuoteEngine_1", "mpscmm-msbd-pricemodel", new Object[0]);
				}
				message = String.format(message, quoteProcessInfo.getName());
				throw new KDBizException(message);
			}else {
				DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet();
				// The filtered result is copied so the join consumes the copy, and policyResult
				// stays readable for buildResult.
				try (DataSet result = policyResult.copy()) {
					// 以下是左联结的临时字段
					String resultFieldAlias = new StringBuffer(PriceConst.RESULT).append(terminationSign).toString();
					String resultSelector = new StringBuffer(terminationSign).append(" ").append(resultFieldAlias).toString();
					String filterStr = new StringBuffer(resultFieldAlias).append(" ").append("is null").toString();

					JoinHint hint = new JoinHint();
					hint.setNullAsZero(true);
					// Origin rows are left-joined to priced rows on every LEFTIDFIELDS key, and an
					// origin row with no priced partner gets a null alias value. Example: origin
					// A, B, C with priced result A gives a new origin of B, C.
					JoinDataSet resultSet = quoteOriginDataSet.join(result, JoinType.LEFT).hint(hint);
					for (String key : quoteParam.getQccInfo().getLEFTIDFIELDS()) {
						resultSet = resultSet.on(key, key);
					}
					// select 出来原始中的字段名
					Field[] quoteOriginFields = quoteOriginDataSet.getRowMeta().getFields();
					String[] fields = new String[quoteOriginFields.length];
					for (int i = 0; i < quoteOriginFields.length; i++) {
						fields[i] = quoteOriginFields[i].getName();
					}
					// finish materialises the join before the null filter, and the second select
					// drops the alias so the new origin has exactly the old columns.
					quoteOriginDataSet = resultSet.select(fields, new String[] { resultSelector })
							.finish()
							.where(filterStr);
					quoteOriginDataSet = quoteOriginDataSet.select(fields);
					quoteParam.setQuoteOriginDataSet(quoteOriginDataSet);
				} catch (Throwable ex) {
					// Any failure in the join, errors included, is rethrown as KDBizException
					// carrying only its message.
					throw new KDBizException(ex.getMessage());
				}
			}
			quotePolicyParam.setResultSet(policyResult);
		}

	}

	/**
	 * 构建结果信息
	 * <p>
	 * 定义取价结果信息
	 * </p>
	 * 
	 * @param quotePolicys      策略信息集合
	 * @param quoteParam        取价参数
	 * @param quoteStrategeColl 取价策略集合
	 * @param quoteStratege     取价策略
	 * @return 取价结果
	 */
	protected Map<String, Object> buildResult(List<AbstractPolicy> quotePolicys, QuoteParam quoteParam,
			QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		// The flag is read only when it is passed as a String such as "true"; a Boolean value
		// leaves it false.
		boolean isReturnHeaderField = false;
		if (quoteParam.getOtherParam().get("is_renturn_headerfield") != null
				&& quoteParam.getOtherParam().get("is_renturn_headerfield") instanceof String) {
			isReturnHeaderField = Boolean.parseBoolean(quoteParam.getOtherParam().get("is_renturn_headerfield").toString());
		}
		Map<String, Object> priceMapping = new HashMap<>();
		// 如果未执行策略则直接返回
		if (quotePolicys.size() == 0) {
			return priceMapping;
		}

		// Index 0 holds the head result aliases and index 1 the entry aliases.
		List<String>[] resultFieldsAliasArray = quoteStrategeColl.divideHeadAndEntryResultsAlias();
		List<String> headAliasFields = resultFieldsAliasArray[0];
		List<String> entryAliasFields = resultFieldsAliasArray[1];
		
		for (int i = 0; i < quotePolicys.size(); i++) {
			AbstractPolicy p = quotePolicys.get(i);
			//获取某一条策略中的data
			try (DataSet result = p.getQuotePolicyParam().getResultSet()) {
				// 获取result中所有包含的result相关的字段
				List<String> includeHeadAliasFields = DataSetHelper.getIncludeFields(headAliasFields,result);
				// Only aliases present in this policy's result set are read, because schemes may
				// return different fields. The try block closes each result set after its rows are
				// read.
				List<String> includeEntryAliasFields = DataSetHelper.getIncludeFields(entryAliasFields,result);
				for (Row row : result) {
					if (includeHeadAliasFields.size() > 0) {
						for (String headAliasField : includeHeadAliasFields) {
							// The price field is the last "__" part of the alias, e.g. a__b__price
							// gives price. Head keys join the row's LEFT_ID with that field.
							String[] subFields = headAliasField.split("__");
							String priceField = subFields[subFields.length - 1];
							String key = generateHeadKey(row, priceField);
							Object priceResult = row.get(headAliasField);
							arrangeHeadPriceValue(priceMapping, key, priceResult);
							// With the flag set, a head price is also stored under the row's entry
							// key, so entry-level lookups find it too.
							if (isReturnHeaderField) {
								String entryKey = generateKey(quoteParam.getQccInfo(), row, priceField);
								if (StringUtils.isNotEmpty(entryKey)) {
									priceMapping.put(entryKey, priceResult);
								}
							}
						}
					}
					if (includeEntryAliasFields.size() > 0) {
						for (String entryAliasField : includeEntryAliasFields) {
							String[] subFields = entryAliasField.split("__");
							String priceField = subFields[subFields.length - 1];
							String key = generateKey(quoteParam.getQccInfo(), row, priceField);
							if (StringUtils.isNotEmpty(key)) {
								Object priceResult = row.get(entryAliasField);
								// Entry keys are written with put, so a later row or policy with
								// the same key replaces the earlier value, null included.
								priceMapping.put(key, priceResult);
							}
						}

					}
					// A non-empty iscover key marks a matched row and maps it to the strategy's
					// price cover rule.
					String key = generateKey(quoteParam.getQccInfo(), row, "iscover");
					//如果不是null，说明到某条匹配成功了
					if(StringUtils.isNotEmpty(key)) {
						priceMapping.put(key, quoteStratege.getString("pricecoverrule"));
					}
				}
			}
		}

		// success is set even when some rows found no price; those rows reach only the log,
		// through fillEmpty.
		priceMapping.put("success", Boolean.TRUE);
		priceMapping.put("priceposition", quoteStrategeColl.getPricePosition());

		return priceMapping;
	}

	/**
	 * 填充空值信息
	 * <p>
	 * 记录到日志中
	 * </p>
	 * 
	 * @param quoteParam 取价参数
	 */
	protected void fillEmpty(QuoteParam quoteParam) {
		log.info("填充空值开始：新返回接口将不返回空值，只记录日志");
		// Called after buildResult, when the origin holds only rows no scheme priced. The origin
		// is handed to the log proxy and then closed by the try block, so it must not be read
		// afterwards.
		try (DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet()) {
			logProxy.setMissedRecDataSet(quoteOriginDataSet);
		}
		log.info("填充空值结束：新返回接口将不返回空值，只记录日志");
	}

	/**
	 * 安排表头中的价格信息
	 * 
	 * @param priceMapping 映射关系
	 * @param key          键
	 * @param priceResult  表头价格
	 */
	protected void arrangeHeadPriceValue(Map<String, Object> priceMapping, String key, Object priceResult) {
		// One head key can be fed by many rows, and a value survives only if every row agrees. A
		// null from any row writes null, an existing null is never replaced, and differing
		// non-null values collapse to null. Example: 10 then 10 keeps 10; 10 then 12 gives null;
		// 10, null, 10 gives null.
		if (priceResult == null) {
			priceMapping.put(key, priceResult);
		} else {
			if (!priceMapping.containsKey(key)) {
				priceMapping.put(key, priceResult);
			} else {
				Object oldValue = priceMapping.get(key);
				if (oldValue != null) {
					if (priceResult.equals(oldValue)) {
						return;
					}
					priceMapping.put(key, null);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * 是否有报价下文
	 * <p>
	 * 判断逻辑：报价原始数据集有数据就返回true，否则返回false
	 * </p>
	 * 
	 * @param quoteParam 取值参数
	 * @return 是否有数据
	 */
	protected boolean hasQuoteNext(QuoteParam quoteParam) {
		// A copy is iterated so the origin itself is not consumed; the first row returns true, and
		// an empty set returns false.
		try (DataSet quoteOriginDataSetCopy = quoteParam.getQuoteOriginDataSet().copy()) {
			int i = 0;
			for (Row row : quoteOriginDataSetCopy) {
				i++;
				if (i > 0) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// A NullPointerException gets a localized Algo diagnosis prefixed to its message;
			// every other exception is wrapped with its message only.
			if (e instanceof NullPointerException) {
				StringBuilder message = new StringBuilder(ResManager.loadKDString(
						"诊断为Algo运算遇到空指针异常。", "QuoteEngine_2", "mpscmm-msbd-pricemodel", new Object[0]));
				message.append("/").append(e.getMessage());
				throw new KDBizException(message.toString());
			}
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * 生成主键信息
	 * 
	 * @param quoteKeyInfo 分录主键信息
	 * @param row          行数据
	 * @param priceField   销售价格字段
	 * @return 键
	 */
	protected String generateKey(PriceEntityKeyInfo quoteKeyInfo, Row row, String priceField) {
		// Callers treat an empty or null result as no key for the row and skip it.
		return PriceHelper.generateKey(quoteKeyInfo, row, priceField);
	}

	/**
	 * 生成表头中的是主键
	 * 
	 * @param row         行数据
	 * @param priceField  销售价格字段
	 * @return 键
	 */
	protected String generateHeadKey(Row row, String priceField) {
		StringBuilder newKey = new StringBuilder();
		// Example: LEFT_ID 1001 and field price give 1001$$price; a null LEFT_ID is appended as
		// the text null.
		newKey.append(row.get(PriceEntityKeyInfo.LEFT_ID)).append("$$");

		newKey.append(priceField);
		return newKey.toString();
	}

	/**
	 * Releases nothing; the engine's DataSets are closed inside suplusDataSet, buildResult,
	 * fillEmpty and hasQuoteNext.
	 */
	@Override
	public void close() {
	}
}
