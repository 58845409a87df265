/*
 * Times one scheme group whose prices come from a bill field and, when logging is on, hands itself
 * to a QuoteSchemeGrpLogRunnable on the quotation thread pool. Use it with try-with-resources: the
 * constructor stamps the start time, and close stamps the end time and then submits the task. The
 * task is therefore given this object with both times already set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;

/**
 * 价格来自取价单据字段的方案组的取价日志采集proxy。close时记录结束时间，开启采集时在取价线程池写日志
 */
public class QuoteSchemeGrpLogProxy implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteSchemeGrpLogProxy.class);

    /**
     * Only gates the submit in close; start and end times and the info lines are recorded even
     * when it is false.
     */
    private boolean open;

    /**
     * Defaults to false and changes only through setAuto; nothing in this class reads it besides
     * isAuto.
     */
    private boolean auto = false;

    private Long quoteOrgID;

    private String quoteBill;

    private Date startTime;

    private Date endTime;

    private QuoteCalcInfo quoteCalcInfo;

    private QuoteSchemeGroupInfo quoteSchemeGroupInfo;

    public QuoteSchemeGrpLogProxy(boolean open, Long quoteOrgID, String entityType, QuoteCalcInfo quoteCalcInfo,
            QuoteSchemeGroupInfo quoteSchemeGroupInfo) {
        this.open = open;
        this.quoteOrgID = quoteOrgID;
        // The entity type passed in is kept as quoteBill and returned by getQuoteBill.
        this.quoteBill = entityType;
        this.quoteCalcInfo = quoteCalcInfo;
        this.quoteSchemeGroupInfo = quoteSchemeGroupInfo;
        this.startTime = TimeServiceHelper.now();
        log.info("开始采集日志：" + this.startTime);
    }

    @Override
    public void close() {
        this.endTime = TimeServiceHelper.now();
        log.info("结束采集日志：" + this.endTime);
        if (this.open) {
            SCMCThread.get(SCMCTaskType.SCMC_QUOTATION).execute(new QuoteSchemeGrpLogRunnable(this));
        }
    }

    /**
     * 方案组的价格结果：行主键 -> 价格
     */
    public Map<String, Object> getGroupResult() {
        return quoteSchemeGroupInfo.getGroupResult();
    }

    public Long getQuoteOrgID() {
        return quoteOrgID;
    }

    public String getQuoteBill() {
        return quoteBill;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public QuoteCalcInfo getQuoteCalcInfo() {
        return quoteCalcInfo;
    }

    public QuoteSchemeGroupInfo getQuoteSchemeGroupInfo() {
        return quoteSchemeGroupInfo;
    }
}
