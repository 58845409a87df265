/*
 * Fetches prices for bills one organisation at a time. For each org, QuoteHelper gives a chain of
 * strategy collections, one per price position. For each position, the bills' rows become a data
 * set, every row is given to at most one strategy by that strategy's match conditions, and each
 * strategy runs its quote schemes and then its calculation through QuoteCalcEngine. The results of
 * later positions in the chain are nested in the first position's price map, and
 * updateBillPriceInfo runs the same fetch and then writes the prices into the passed bills. Errors
 * are caught per org, so one failing org yields a success=false map while the other orgs still get
 * prices.
 */
package kd.mpscmm.msbd.business.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteCalcEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteExpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteBillPreFilterStep;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteParamKeyConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceCoverEnum;

/**
 * 取价服务的实现：按组织取出取价策略，为每行单据确定唯一的取价策略，依次执行策略的取价方案（及计算策略），记录取价日志并返回价格。
 * <p>
 * 返回的每个组织的结果中，分录价格的键为“分录主键$$字段”，单据头价格的键为“单据主键$$字段”，价格覆盖规则的键为“行主键$$iscover”，
 * 另有 success、priceposition；额外价格位置的结果以 QuoteHelper.confirmPricePosition(位置) 为键嵌套在其中。
 * 取价失败时结果为 success=false 和 message，并记录异常日志。
 * </p>
 */
public class FetchPriceHelper {

	private static final Log log = LogFactory.getLog(FetchPriceHelper.class);

	/**
	 * The price position value for the bill head; isEntryPosition treats a null or empty position
	 * the same way.
	 */
	private static final String HEAD_POSITION = "headposition";

	/**
	 * Key suffix of a row's cover rule in a price map, as in "1001$$iscover".
	 */
	private static final String ISCOVER = "iscover";

	/**
	 * 价格位置是否分录：为空或单据头位置时不是
	 */
	public static boolean isEntryPosition(String pricePosition) {
		// For example, "billentry" gives true, while "headposition", "" and null give false.
		return StringUtils.isNotEmpty(pricePosition) && !HEAD_POSITION.equals(pricePosition);
	}

	/**
	 * 每个组织取价需要传入的字段：header 单据头字段，entry 分录字段，result 取价终止字段，allresult 取价结果字段，priceposition 价格位置
	 */
	public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgs, String treeNumber,
			Map<String, Object> queryParam) {
		// A null param is replaced by an empty map, and a non-null map is used as it is.
		Map<String, Object> param = queryParam == null ? new HashMap<>() : queryParam;
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (Long org : orgs) {
			try {
				// Only KDBizException becomes a failure entry for the org; any other exception
				// leaves the method and stops the remaining orgs.
				QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(org, treeNumber, param);
				Map<String, Object> keys = QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl,
						QuoteHelper.getQuoteCommonConst(treeNumber, quoteStrategeColl));
				// The loop starts from the second collection in the chain, because the first one's
				// keys are the top-level map.
				for (QuoteStrategeColl other = quoteStrategeColl.getNextStrategeColl(); other != null; other = other
						.getNextStrategeColl()) {
					keys.put(QuoteHelper.confirmPricePosition(other.getPricePosition()),
							QuoteHelper.getHeaderAndEntryKeysWithFlag(other, QuoteHelper.getQuoteCommonConst(treeNumber, other)));
				}
				result.put(org, keys);
			} catch (KDBizException e) {
				result.put(org, failure(e.getMessage()));
			}
		}
		return result;
	}

	/**
	 * 按组织为单据取价
	 */
	public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> orgMapRows,
			String treeNumber, Map<String, Object> queryParam) {
		Map<String, Object> param = queryParam == null ? new HashMap<>() : queryParam;
		// auto is true only when the AUTO entry's string form equals AUTO_VALUE, and a missing
		// entry gives "null", so false.
		boolean auto = QuoteParamKeyConst.AUTO_VALUE.equals(String.valueOf(param.get(QuoteParamKeyConst.AUTO)));
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (Map.Entry<Long, List<DynamicObject>> orgRows : orgMapRows.entrySet()) {
			Long org = orgRows.getKey();
			try {
				QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(org, treeNumber, param);
				// Every position in the chain is priced from the same rows of the org.
				Map<String, Object> priceMap = fetchPrice(org, orgRows.getValue(), treeNumber, quoteStrategeColl, param, auto);
				for (QuoteStrategeColl other = quoteStrategeColl.getNextStrategeColl(); other != null; other = other
						.getNextStrategeColl()) {
					priceMap.put(QuoteHelper.confirmPricePosition(other.getPricePosition()),
							fetchPrice(org, orgRows.getValue(), treeNumber, other, param, auto));
				}
				result.put(org, priceMap);
			} catch (RuntimeException e) {
				log.error("取价失败", e);
				String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.getClass().getName();
				writeExceptionLog(org, treeNumber, message, e);
				result.put(org, failure(message));
			}
		}
		return result;
	}

	/**
	 * 按组织为单据取价，并把价格写回传入的单据：价格覆盖规则为“覆盖原有价格”时直接写入，为“仅原有价格为空时赋值”时只写入为空或为0的价格
	 */
	public static Map<Long, Map<String, Object>> updateBillPriceInfo(Map<Long, List<DynamicObject>> orgMapRows,
			String treeNumber, Map<String, Object> queryParam) {
		Map<Long, Map<String, Object>> result = integrationFetchPrice(orgMapRows, treeNumber, queryParam);
		for (Map.Entry<Long, Map<String, Object>> orgResult : result.entrySet()) {
			Map<String, Object> priceMap = orgResult.getValue();
			// Orgs without success=true are skipped, so their bills are left unchanged.
			if (!Boolean.TRUE.equals(priceMap.get("success"))) {
				continue;
			}
			List<DynamicObject> bills = orgMapRows.get(orgResult.getKey());
			writeBack(bills, priceMap);
			// Each Map value is an extra position's result with its own priceposition, so it is
			// written back into the bills' rows at that position.
			for (Object positionResult : new ArrayList<>(priceMap.values())) {
				if (positionResult instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> positionMap = (Map<String, Object>) positionResult;
					writeBack(bills, positionMap);
				}
			}
		}
		return result;
	}

	/**
	 * 一个价格位置的取价：每行确定唯一的取价策略后按策略取价
	 */
	private static Map<String, Object> fetchPrice(Long org, List<DynamicObject> bills, String type,
			QuoteStrategeColl quoteStrategeColl, Map<String, Object> param, boolean auto) {
		PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(type, quoteStrategeColl);
		// 校验取价终止字段
		QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl, qccInfo);
		DataSet originDataSet = buildOriginDataSet(bills, type, quoteStrategeColl, qccInfo, param);

		Map<String, Object> priceMap = new HashMap<>();
		Map<Object, DataSet> strategeDataSets;
		// The strategy log proxy is closed as soon as the rows are divided, before any quoting,
		// and also when dividing throws.
		try (QuoteStrategeLogProxy strategeLogProxy = new QuoteStrategeLogProxy(true, org, type, qccInfo, quoteStrategeColl)) {
			strategeLogProxy.setAuto(auto);
			strategeDataSets = divideByStratege(originDataSet, bills, type, quoteStrategeColl, qccInfo, param, strategeLogProxy);
		}
		// Strategies are quoted in collection order, and a strategy that got no rows is skipped.
		for (DynamicObject quoteStratege : quoteStrategeColl.getQuoteStrateges()) {
			DataSet strategeDataSet = strategeDataSets.get(quoteStratege.getPkValue());
			if (strategeDataSet != null) {
				priceMap.putAll(quoteByStratege(org, type, quoteStrategeColl, quoteStratege, qccInfo, strategeDataSet, param, auto));
			}
		}
		// These two keys are put last, so they replace any same-named keys from quoting.
		priceMap.put("success", Boolean.TRUE);
		priceMap.put("priceposition", quoteStrategeColl.getPricePosition());
		return priceMap;
	}

	/**
	 * 一个取价策略的取价：先执行取价方案，然后再执行计算策略
	 */
	private static Map<String, Object> quoteByStratege(Long org, String type, QuoteStrategeColl quoteStrategeColl,
			DynamicObject quoteStratege, PriceEntityKeyInfo qccInfo, DataSet strategeDataSet, Map<String, Object> param,
			boolean auto) {
		Map<String, Object> priceMap = new HashMap<>();
		try (QuoteLogProxy logProxy = new QuoteLogProxy(true, org, type, qccInfo, quoteStrategeColl, quoteStratege)) {
			logProxy.setAuto(auto);
			try {
				QuoteParam quoteParam = new QuoteParam(strategeDataSet, qccInfo, type, param);
				// The engine closes before logProxy, because its try is nested inside the log's
				// try.
				try (QuoteCalcEngine engine = new QuoteCalcEngine(logProxy)) {
					// Quote schemes run only when the collection holds schemes for this strategy,
					// but the calculation always runs. Its results are added second, so they
					// replace the schemes' price for the same key.
					if (quoteStrategeColl.getQuoteSchemeColl(quoteStratege) != null) {
						priceMap.putAll(engine.startQuote(quoteStrategeColl, quoteStratege, quoteParam));
					}
					// 计算策略在取价方案之后按行号执行，计算取价方案未取到价格的行，最后记录仍未取到价格的行
					priceMap.putAll(engine.startCalc(quoteStrategeColl, quoteStratege, quoteParam));
				}
			} catch (RuntimeException e) {
				// 取价失败不输出取价日志，由异常日志记录
				logProxy.setCancle(true);
				throw e;
			}
		}
		return priceMap;
	}

	/**
	 * 构建取价数据集：按主键查询模式且单据有实体表时从数据库查询，否则由传入的单据构建
	 */
	private static DataSet buildOriginDataSet(List<DynamicObject> bills, String type, QuoteStrategeColl quoteStrategeColl,
			PriceEntityKeyInfo qccInfo, Map<String, Object> param) {
		// Taken only when FILTER_MODEL equals FILTER_MODEL_ID and the entity has a table.
		// buildConditionDataSet uses the same test, so both data sets come from the same source.
		if (QuoteParamKeyConst.FILTER_MODEL_ID.equals(param.get(QuoteParamKeyConst.FILTER_MODEL)) && qccInfo.isHasTable()) {
			return QuoteHelper.buildQuoteDataSetByIDs(getBillIDs(bills), type, quoteStrategeColl, qccInfo);
		}
		return QuoteHelper.buildQuoteDataSet(bills.toArray(new DynamicObject[0]), type, quoteStrategeColl, qccInfo);
	}

	private static Long[] getBillIDs(List<DynamicObject> bills) {
		Long[] ids = new Long[bills.size()];
		for (int i = 0; i < bills.size(); i++) {
			// Each bill's primary key must be a Long, or the cast throws.
			ids[i] = (Long) bills.get(i).getPkValue();
		}
		return ids;
	}

	/**
	 * 按策略的适用条件为每行确定唯一的取价策略。没有适用策略的行和适用多个策略的行不取价，记录策略日志
	 *
	 * @return 策略主键 -> 该策略取价的数据
	 */
	private static Map<Object, DataSet> divideByStratege(DataSet originDataSet, List<DynamicObject> bills, String type,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo, Map<String, Object> param,
			QuoteStrategeLogProxy strategeLogProxy) {
		// 行 -> 适用的策略
		Map<String, List<Object>> rowStrateges = matchStrateges(bills, type, quoteStrategeColl, qccInfo, param);

		// Builders keep the order in which strategies first get a row.
		Map<Object, DataSetBuilder> builders = new LinkedHashMap<>();
		DataSetBuilder missedBuilder = Algo.create(FetchPriceHelper.class.getName()).createDataSetBuilder(originDataSet.getRowMeta());
		Map<String, List<String>> multiStrategeMap = new LinkedHashMap<>();
		// originDataSet is read once here and closed, so it cannot be used again after this
		// method.
		try (DataSet rows = originDataSet) {
			for (Row row : rows) {
				String rowKey = PriceHelper.generateRowKey(qccInfo, row);
				List<Object> strateges = rowStrateges.get(rowKey);
				// A row with no strategy goes to the missed set, and a row with several goes only
				// to the multi-strategy map, so neither is priced. For example, a row matched by
				// strategies 11 and 12 is logged as ["11","12"] and gets no price.
				if (strateges == null || strateges.isEmpty()) {
					missedBuilder.append(RowUtil.toArray(row));
				} else if (strateges.size() > 1) {
					List<String> strategeIDs = new ArrayList<>(strateges.size());
					strateges.forEach(s -> strategeIDs.add(String.valueOf(s)));
					multiStrategeMap.put(rowKey, strategeIDs);
				} else {
					// A strategy's builder is made the first time one of its rows appears, with
					// the same row meta as the source.
					builders.computeIfAbsent(strateges.get(0), k -> Algo.create(FetchPriceHelper.class.getName())
							.createDataSetBuilder(rows.getRowMeta())).append(RowUtil.toArray(row));
				}
			}
		}
		// The missed set is built and handed to the log even when it has no rows.
		strategeLogProxy.setMissedStrategeDataSet(missedBuilder.build());
		// 日志按行读取命中的多个策略
		strategeLogProxy.setMultiStrategeMap(multiStrategeMap);

		Map<Object, DataSet> strategeDataSets = new HashMap<>();
		builders.forEach((pk, builder) -> strategeDataSets.put(pk, builder.build()));
		return strategeDataSets;
	}

	/**
	 * 每行适用的策略：策略的任一适用条件成立即适用；条件没有行条件时适用于全部行，条件不适用于该单据时（旧模式）不适用
	 */
	private static Map<String, List<Object>> matchStrateges(List<DynamicObject> bills, String type,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo, Map<String, Object> param) {
		// 行条件涉及的字段
		Set<String> conditionFields = new LinkedHashSet<>();
		for (DynamicObject quoteStratege : quoteStrategeColl.getQuoteStrateges()) {
			for (QuoteConditonInfo conditonInfo : getConditonInfos(quoteStrategeColl, quoteStratege)) {
				// Only conditions that match add fields, because a null filter adds nothing.
				collectProperties(conditonInfo.isMatch() ? conditonInfo.getConditionFilter() : null, conditionFields);
			}
		}
		List<String> fields = new ArrayList<>(conditionFields);
		List<String> alias = new ArrayList<>(fields.size());
		// Each field gets the alias that PriceHelper.getLeftName gives, at the same position in
		// alias.
		fields.forEach(f -> alias.add(PriceHelper.getLeftName(f)));

		Map<String, List<Object>> rowStrateges = new HashMap<>();
		// The condition set is closed after all strategies are matched. Each condition filters its
		// own copy, so the original stays whole for the next condition.
		try (DataSet conditionDataSet = buildConditionDataSet(bills, type, fields, alias, qccInfo, param)) {
			for (DynamicObject quoteStratege : quoteStrategeColl.getQuoteStrateges()) {
				Set<String> rowKeys = new LinkedHashSet<>();
				for (QuoteConditonInfo conditonInfo : getConditonInfos(quoteStrategeColl, quoteStratege)) {
					if (!conditonInfo.isMatch()) {
						continue;
					}
					String expr = QuoteBillPreFilterStep.toDataSetExpr(conditonInfo.getConditionFilter());
					try (DataSet matched = conditionDataSet.copy().filter(expr)) {
						for (Row row : matched) {
							rowKeys.add(PriceHelper.generateRowKey(qccInfo, row));
						}
					}
				}
				// rowKeys is a set, so a row matched by two conditions of one strategy lists that
				// strategy once. Only different strategies can make a row multi-matched: strategy
				// A with conditions c1 and c2 both matching row r gives r -> [A].
				rowKeys.forEach(k -> rowStrateges.computeIfAbsent(k, key -> new ArrayList<>()).add(quoteStratege.getPkValue()));
			}
		}
		return rowStrateges;
	}

	private static List<QuoteConditonInfo> getConditonInfos(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		// A strategy with no mapping gets a new one-element list, so the mapping itself is never
		// changed.
		List<QuoteConditonInfo> conditonInfos = quoteStrategeColl.getMapping().get(quoteStratege.getPkValue());
		if (conditonInfos == null) {
			conditonInfos = new ArrayList<>(1);
			conditonInfos.add(new QuoteConditonInfo(true));
		}
		return conditonInfos;
	}

	private static DataSet buildConditionDataSet(List<DynamicObject> bills, String type, List<String> fields,
			List<String> alias, PriceEntityKeyInfo qccInfo, Map<String, Object> param) {
		if (QuoteParamKeyConst.FILTER_MODEL_ID.equals(param.get(QuoteParamKeyConst.FILTER_MODEL)) && qccInfo.isHasTable()) {
			List<String> selectors = new ArrayList<>();
			// Each condition field is selected under its alias as "field alias".
			for (int i = 0; i < fields.size(); i++) {
				selectors.add(new StringBuilder(fields.get(i)).append(" ").append(alias.get(i)).toString());
			}
			// The id fields are added under their LEFTIDFIELDS aliases, pair by position. The rows
			// are limited to the bills' ids and ordered by id.
			for (int i = 0; i < qccInfo.getIDFIELDS().size(); i++) {
				selectors.add(new StringBuilder(qccInfo.getIDFIELDS().get(i)).append(" ").append(qccInfo.getLEFTIDFIELDS().get(i)).toString());
			}
			return QueryServiceHelper.queryDataSet(FetchPriceHelper.class.getName(), type,
					String.join(",", selectors), new QFilter[] { new QFilter("id", "in", getBillIDs(bills)) }, "id");
		}
		return DataSetHelper.toDataSet(bills.toArray(new DynamicObject[0]), type, fields.toArray(new String[0]),
				alias.toArray(new String[0]), qccInfo);
	}

	private static void collectProperties(QFilter filter, Set<String> properties) {
		if (filter == null) {
			return;
		}
		// Express-value filters and filters with an empty property add no field, but their nested
		// filters are still searched.
		if (!filter.isExpressValue() && StringUtils.isNotEmpty(filter.getProperty())) {
			properties.add(filter.getProperty());
		}
		for (QFilter.QFilterNest nest : filter.getNests(false)) {
			collectProperties(nest.getFilter(), properties);
		}
	}

	/**
	 * 把一个价格位置的价格写回单据：分录位置按分录主键，单据头位置按单据主键取“主键$$字段”的价格
	 */
	private static void writeBack(List<DynamicObject> bills, Map<String, Object> priceMap) {
		// A null or head position writes to the bill itself, and an entry position writes to every
		// row of the entry with that name.
		String pricePosition = (String) priceMap.get("priceposition");
		for (DynamicObject bill : bills) {
			if (isEntryPosition(pricePosition)) {
				DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(pricePosition);
				for (DynamicObject entryRow : entryRows) {
					writeBackRow(entryRow, priceMap);
				}
			} else {
				writeBackRow(bill, priceMap);
			}
		}
	}

	private static void writeBackRow(DynamicObject row, Map<String, Object> priceMap) {
		// The prefix ends in "$$", so row 10 matches "10$$price" but not "100$$price". For row
		// 1001, "1001$$price" sets price, and "1001$$iscover" is the rule, which is skipped.
		String prefix = new StringBuilder(String.valueOf(row.getPkValue())).append("$$").toString();
		Object coverRule = priceMap.get(prefix + ISCOVER);
		for (Map.Entry<String, Object> price : priceMap.entrySet()) {
			String key = price.getKey();
			if (!key.startsWith(prefix) || key.equals(prefix + ISCOVER)) {
				continue;
			}
			String field = key.substring(prefix.length());
			IDataEntityProperty property = ((EntityType) row.getDataEntityType()).getFields().get(field);
			// Keys naming a field the row's entity does not have are skipped.
			if (property == null) {
				continue;
			}
			// Under EMPTY_ONLY, a field that already holds a value is kept; any other rule, or
			// none, overwrites it.
			if (PriceCoverEnum.EMPTY_ONLY.getValue().equals(coverRule) && !isEmptyValue(row.get(field))) {
				continue;
			}
			Object value = price.getValue();
			if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
				// A reference field given a bare value uses it as a primary key, loading the
				// record from cache in the field's base entity.
				value = BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) property).getBaseEntityId());
			}
			row.set(field, value);
		}
	}

	private static boolean isEmptyValue(Object value) {
		// BigDecimal zero at any scale, such as 0.00, counts as empty. Other number types, even
		// when zero, do not.
		return value == null || (value instanceof BigDecimal && ((BigDecimal) value).signum() == 0)
				|| (value instanceof String && StringUtils.isEmpty((String) value));
	}

	private static void writeExceptionLog(Long org, String type, String message, Throwable e) {
		try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, org, type)) {
			expLogProxy.setCancle(false);
			expLogProxy.setLogResult(message);
			StringWriter trace = new StringWriter();
			// The whole stack trace is captured as text for the log's detail.
			e.printStackTrace(new PrintWriter(trace));
			expLogProxy.setDetailStackTrace(trace.toString());
		}
	}

	private static Map<String, Object> failure(String message) {
		Map<String, Object> result = new HashMap<>();
		// A failure map holds no priceposition or prices, and updateBillPriceInfo skips it because
		// success is false.
		result.put("success", Boolean.FALSE);
		result.put("message", message);
		return result;
	}
}
