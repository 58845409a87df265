/*
 * Working state of one scheme or calculation strategy run. The quote dataset, org id, key info and
 * bill type are given at construction. The source and result datasets are set later and stay null
 * until their setters run. otherParam starts empty and is filled only through the map that
 * getOtherParam returns.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 一个方案（或计算策略）执行时的工作数据：取价数据集、价格来源数据集和结果集
 */
public class QuotePolicyParam {

	/**
	 * 取价单据数据集
	 */
	private DataSet quoteDataSet;

	/**
	 * 价格来源数据集
	 */
	private DataSet quoteSourceDataSet;

	/**
	 * 取价结果集
	 */
	private DataSet resultSet;

	/**
	 * 取价组织：取价策略的创建组织
	 */
	private Long quoteOrgID;

	private PriceEntityKeyInfo qccInfo;

	private String entityType;

	private Map<String, Object> otherParam = new HashMap<>();

	/**
	 * Unlike QuoteParam, no extra-parameter map is accepted here; the map starts empty.
	 */
	public QuotePolicyParam(DataSet quoteDataSet, Long quoteOrgID, PriceEntityKeyInfo qccInfo, String entityType) {
		this.quoteDataSet = quoteDataSet;
		this.quoteOrgID = quoteOrgID;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
	}

	public DataSet getQuoteDataSet() {
		return quoteDataSet;
	}

	public void setQuoteDataSet(DataSet quoteDataSet) {
		this.quoteDataSet = quoteDataSet;
	}

	public DataSet getQuoteSourceDataSet() {
		return quoteSourceDataSet;
	}

	/**
	 * Setters only replace the reference; the dataset held before is not closed.
	 */
	public void setQuoteSourceDataSet(DataSet quoteSourceDataSet) {
		this.quoteSourceDataSet = quoteSourceDataSet;
	}

	public DataSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(DataSet resultSet) {
		this.resultSet = resultSet;
	}

	public Long getQuoteOrgID() {
		return quoteOrgID;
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
