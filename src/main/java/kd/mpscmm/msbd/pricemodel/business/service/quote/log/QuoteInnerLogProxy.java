/*
 * Quote log proxy used while a calculation strategy's scheme group runs its schemes. All logging
 * state goes to the parent QuoteLogProxy unchanged, and the calculation entry and group are only
 * carried along for readers through the getters.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;

/**
 * 计算策略中取价方案组的取价日志采集proxy：方案组内的方案取价按取价日志记录，并带出计算策略和方案组
 */
public class QuoteInnerLogProxy extends QuoteLogProxy {

    /**
     * Set once in the constructor; with no setter, both references stay fixed for the proxy's
     * life.
     */
    private QuoteCalcInfo quoteCalcInfo;

    private QuoteSchemeGroupInfo quoteSchemeGroupInfo;

    /**
     * quoteStrategeColl 中该策略的方案集合为方案组
     */
    public QuoteInnerLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo,
            QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege, QuoteCalcInfo quoteCalcInfo,
            QuoteSchemeGroupInfo quoteSchemeGroupInfo) {
        super(open, quoteOrgID, entityType, qccInfo, quoteStrategeColl, quoteStratege);
        this.quoteCalcInfo = quoteCalcInfo;
        this.quoteSchemeGroupInfo = quoteSchemeGroupInfo;
    }

    public QuoteCalcInfo getQuoteCalcInfo() {
        return quoteCalcInfo;
    }

    public QuoteSchemeGroupInfo getQuoteSchemeGroupInfo() {
        return quoteSchemeGroupInfo;
    }
}
