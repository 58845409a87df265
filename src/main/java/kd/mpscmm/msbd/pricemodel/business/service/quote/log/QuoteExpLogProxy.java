/*
 * Gathers timing and result details for one quote run and, on close, writes them as an
 * exception-type record of entity "plat_quotelog". The constructor records the start time, and
 * close() records the end time before calling output(). Nothing is written unless open is true and
 * setCancle(false) has been called, since isCancle starts as true. Writing happens in a new
 * transaction that first deletes matching earlier exception logs for the same org and bill, then
 * saves the new one. Any Exception there marks rollback and is not rethrown, so the class can sit
 * in try-with-resources without persistence failures escaping close().
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

public class QuoteExpLogProxy
    implements AutoCloseable {
  private static final Log log = LogFactory.getLog(QuoteExpLogProxy.class);

  private boolean open;
  private Long quoteOrgID;
  private Date startTime;
  private Date endTime;
  private String quoteBill;
  private String logResult;
  private String detailStackTrace;
  /**
   * Defaults to true, so output() does nothing until a caller calls setCancle(false).
   */
  private boolean isCancle = true;

  /**
   * The entity type is stored as the quote bill, and the start time is taken at construction.
   */
  public QuoteExpLogProxy(boolean open, Long quoteOrgID, String entityType) {
    this.open = open;
    this.quoteOrgID = quoteOrgID;
    this.quoteBill = entityType;
    start();
  }

  /**
   * Builds the log record from the current field values, so end() must have set the end time
   * first; close() ensures this.
   */
  public void output() {
    if (!this.open || this.isCancle) {
      return;
    }

    MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");

    DynamicObject quoteLog = new DynamicObject(headType);
    quoteLog.set("quoteorg", getQuoteOrgID());
    quoteLog.set("quotebill", getQuoteBill());
    quoteLog.set("logresult", getLogResult());
    quoteLog.set("quotestarttime", getStartTime());
    quoteLog.set("quoteendtime", getEndTime());
    quoteLog.set("logtype", LogTypeEnum.EXCEPTION.getValue());

    // The user is taken from the current request context, so a request context must be present.
    quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
    quoteLog.set("logjson_tag", getDetailStackTrace());
    // replace the previous exception log of this org and bill in a separate transaction
    TXHandle h = TX.requiresNew(getClass().getName());
    try {
      try {
        log.info("quote Occur exception 1" + getQuoteBill());
        QFilter orgFilter = new QFilter("quoteorg", "=", getQuoteOrgID());


        QFilter quoteBillFilter = new QFilter("quotebill", "=", getQuoteBill());
        QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
        QFilter logDelKeyFilter = new QFilter("logkey", "=", "");

        // The delete runs before the save in the same transaction, so the new record is never hit
        // by its own delete.
        DeleteServiceHelper.delete("plat_quotelog", new QFilter[] { logDelKeyFilter, logTypeFilter, orgFilter, quoteBillFilter });
        SaveServiceHelper.save(headType, new DynamicObject[] { quoteLog });
        log.info("quote Occur exception 2" + getQuoteBill());
      } catch (KDBizException kde) {

        // Business and other exceptions both roll back the delete and the save together and are
        // swallowed; only non-Exception throwables propagate.
        h.markRollback();
      } catch (Exception e) {


        h.markRollback();
      }
    } catch (Throwable throwable) {
      // The transaction handle is closed on every exit path, with any close failure attached as
      // suppressed.
      if (h != null) try { h.close(); } catch (Throwable throwable1) { throwable.addSuppressed(throwable1); }  throw throwable;
    }  if (h != null) h.close();
  }

  public boolean isOpen() {
    return this.open;
  }


  @Override
  public void close() {
    end();
    output();
  }

  public Date getEndTime() {
    return this.endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  private final void start() {
    this.startTime = TimeServiceHelper.now();
    log.info("\u5f00\u59cb\u91c7\u96c6\u65e5\u5fd7\uff1a" + this.startTime);
  }

  public void end() {
    this.endTime = TimeServiceHelper.now();
    log.info("\u7ed3\u675f\u91c7\u96c6\u65e5\u5fd7\uff1a" + this.endTime);
  }

  public Long getQuoteOrgID() {
    return this.quoteOrgID;
  }

  public Date getStartTime() {
    return this.startTime;
  }

  public String getQuoteBill() {
    return this.quoteBill;
  }

  public String getLogResult() {
    return this.logResult;
  }

  /**
   * Values longer than 100 characters keep only their first 100, so a 150-character message is cut
   * to 100; a null argument throws NullPointerException.
   */
  public void setLogResult(String logresult) {
    if (logresult.length() > 100) {
      this.logResult = logresult.substring(0, 100);
    } else {
      this.logResult = logresult;
    }
  }

  public boolean isCancle() {
    return this.isCancle;
  }

  public void setCancle(boolean cancle) {
    this.isCancle = cancle;
  }

  public void setDetailStackTrace(String detailStackTrace) {
    this.detailStackTrace = detailStackTrace;
  }

  public String getDetailStackTrace() {
    return this.detailStackTrace;
  }
}
