/*
 * Bundles the inputs for running one quote strategy: the dataset still to be priced, the bill's
 * key info, the bill type and extra parameters. Only the dataset can be replaced after
 * construction.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 一个取价策略的取价参数：待取价的数据集、取价单据的关键字段信息和其他参数
 */
public class QuoteParam {

	/**
	 * 待取价的原始数据集，每执行完一个方案就替换为剩余未取到价的数据
	 */
	private DataSet quoteOriginDataSet;

	private PriceEntityKeyInfo qccInfo;

	private String entityType;

	private Map<String, Object> otherParam = new HashMap<>();

	public QuoteParam(DataSet quoteOriginDataSet, PriceEntityKeyInfo qccInfo, String entityType,
			Map<String, Object> otherParam) {
		this.quoteOriginDataSet = quoteOriginDataSet;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
		// Entries are copied into this object's own map, so later changes to the caller's map do
		// not show here, and a null map gives an empty one. getOtherParam returns that internal
		// map, so changes made through it persist.
		if (otherParam != null) {
			this.otherParam.putAll(otherParam);
		}
	}

	public DataSet getQuoteOriginDataSet() {
		return quoteOriginDataSet;
	}

	/**
	 * The previous dataset is only overwritten here; it is not closed.
	 */
	public void setQuoteOriginDataSet(DataSet quoteOriginDataSet) {
		this.quoteOriginDataSet = quoteOriginDataSet;
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public String getEntityType() {
		return entityType;
	}

	public Map<String, Object> getOtherParam() {
		return otherParam;
	}
}
