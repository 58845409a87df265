/*
 * Collects state for a strategy-level quote log over the span of a try-with-resources block.
 * Construction stamps the start time. Close stamps the end time and, when logging is open, submits
 * a QuoteStrategeLogRunnable built on this proxy to the SCMC quotation thread pool. Row keys for
 * rows missing strategies at the first level, or matching several strategies there, are read from
 * DataSets into lists. The runnable reads those lists later, so they must be filled before close.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteStrategeLogProxy implements AutoCloseable {

	private static final Log log = LogFactory.getLog(QuoteStrategeLogProxy.class);

	/**
	 * Only stored and read here; nothing in this class acts on it.
	 */
	private boolean auto = false;

	private PriceEntityKeyInfo qccInfo;

	/**
	 * 是否开启日志采集
	 */
	private boolean open;

	/**
	 * 取价组织
	 */
	private Long quoteOrgID;

	/**
	 * 开始时间
	 */
	private Date startTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 取价单据
	 */
	private String quoteBill;

	private String logResult;

	/**
	 * 未命中策略第一层的行KEY
	 */
	private List<String> missedStrategeKeys = new ArrayList<String>();

	QuoteStrategeColl quoteStrategeColl;

	/**
	 * 多策略Key与对应key值集合的映射
	 */
	private Map<String, List<String>> multiStrategeMap = new HashMap<String, List<String>>();

	/**
	 * 多策略命中第一层的行KEY
	 */
	private List<String> multiStrategeKeys = new ArrayList<String>();

	/**
	 * This constructor leaves quoteStrategeColl null, so getQuoteStrategeColl returns null for
	 * such a proxy.
	 */
	public QuoteStrategeLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo) {
		this.open = open;
		this.quoteOrgID = quoteOrgID;
		this.quoteBill = entityType;
		this.qccInfo = qccInfo;
		this.start();
	}

	public QuoteStrategeLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo,
			QuoteStrategeColl quoteStrategeColl) {
		this.open = open;
		this.quoteOrgID = quoteOrgID;
		this.quoteBill = entityType;
		this.qccInfo = qccInfo;
		this.quoteStrategeColl = quoteStrategeColl;
		this.start();
	}

	/**
	 * Each call with open set submits a new task. The task runs asynchronously and sees whatever
	 * state the proxy holds when it runs; close calls this once.
	 */
	public void output() {
		if (this.open) {
			QuoteStrategeLogRunnable logRunnable = new QuoteStrategeLogRunnable(this);
			SCMCThread quotationThread = SCMCThread.get(SCMCTaskType.SCMC_QUOTATION);
			quotationThread.execute(logRunnable);
		}
	}

	@Override
	public void close() {
		// end runs before output so the end time is set before the task is submitted.
		this.end();
		this.output();
	}

	public Date getEndTime() {
		return this.endTime;
	}

	private final void start() {
		this.startTime = TimeServiceHelper.now();
		log.info("开始采集日志：" + this.startTime);
	}

	public void end() {
		this.endTime = TimeServiceHelper.now();
		log.info("结束采集日志：" + this.endTime);
	}

	public Long getQuoteOrgID() {
		return this.quoteOrgID;
	}

	public Date getStartTime() {
		return this.startTime;
	}

	public String getQuoteBill() {
		return quoteBill;
	}

	/**
	 * 未命中策略第一层
	 */
	public void setMissedStrategeDataSet(DataSet missedStrategeDataSet) {
		readDataSetFirst(missedStrategeDataSet, missedStrategeKeys);
	}
	
	/**
	 * 多策略命中第一层
	 */
	public void setMultiStrategeDataSet(DataSet multiStrategeDataSet) {
		readDataSetFirst(multiStrategeDataSet, multiStrategeKeys);
	}

	/**
	 * Consumes the DataSet and closes it via try-with-resources, so a DataSet passed to either
	 * setter cannot be iterated again. Each row's key is appended, keeping duplicates and existing
	 * entries, and a null DataSet is ignored.
	 */
	private void readDataSetFirst(DataSet strategeDataSet, List<String> strategeKeys) {
		if (strategeDataSet != null) {
			try (DataSet msDataSet = strategeDataSet){
				for (Row row : msDataSet) {
					String key = PriceHelper.generateRowKey(this.getQccInfo(), row);
					strategeKeys.add(key);
				}
			}
		}
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public List<String> getMissedStrategeKeys() {
		return missedStrategeKeys;
	}

	public List<String> getMultiStrategeKeys() {
		return multiStrategeKeys;
	}

	public Map<String, List<String>> getMultiStrategeMap() {
		return multiStrategeMap;
	}

	public void setMultiStrategeMap(Map<String, List<String>> multiStrategeMap) {
		this.multiStrategeMap = multiStrategeMap;
	}

	/**
	 * Replaces the list outright, unlike setMissedStrategeDataSet, which appends to the current
	 * one.
	 */
	public void setMissedStrategeKeys(List<String> missedStrategeKeys) {
		this.missedStrategeKeys = missedStrategeKeys;
	}

	public QuoteStrategeColl getQuoteStrategeColl() {
		return quoteStrategeColl;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

}
