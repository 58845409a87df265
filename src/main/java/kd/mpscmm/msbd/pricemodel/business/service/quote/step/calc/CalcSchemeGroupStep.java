/*
 * Fills each active scheme group of a calculation strategy with one value per quote row, keyed by
 * PriceHelper.generateRowKey. A group sourced from schemes runs a QuoteSchemeGroupEngine over a
 * copy of the quote rows with its own inner log proxy, then reads feature values back from that
 * proxy's shoot-source cache. A group sourced from a bill field copies one column of the quote
 * rows into its group result. Results accumulate in each QuoteSchemeGroupInfo, and the quote
 * dataset of QuotePolicyParam is never replaced here.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteRowInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteSchemeGroupEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteSchemeGrpLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 取价方案组取值：价格来源为取价方案的方案组由方案组内的取价方案依次取价，价格来源为单据字段的方案组取取价单据的字段值。
 * 取到的值按行主键记入方案组结果，可配置方案另记特征值
 */
public class CalcSchemeGroupStep extends CalcStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        for (QuoteSchemeGroupInfo group : quoteCalcInfo.getSchemeGroupInfos()) {
            // 未启用或未审核的方案组不取值
            if (!group.isTodo()) {
                continue;
            }
            // Price source A goes to the schemes and B to the bill field; any other source, such
            // as C, gets no value in this step and its group result is left as it was.
            if (PriceSourceEnum.SCHEME.getValue().equals(group.getPriceSource())) {
                quoteBySchemes(quotePolicyParam, quoteCalcInfo, group, logProxy);
            } else if (PriceSourceEnum.BILLFIELD.getValue().equals(group.getPriceSource())) {
                quoteByBillField(quotePolicyParam, quoteCalcInfo, group, logProxy);
            }
        }
    }

    /**
     * 方案组内的取价方案按取价引擎依次取价，方案组作为该取价策略的方案集合，日志按方案组记录
     */
    private void quoteBySchemes(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteSchemeGroupInfo group,
            QuoteLogProxy logProxy) {
        DynamicObject quoteStratege = quoteCalcInfo.getQuoteStratege();
        String entityType = quotePolicyParam.getEntityType();
        PriceEntityKeyInfo qccInfo = quotePolicyParam.getQccInfo();
        // A fresh strategy collection whose only mapping sends the strategy's primary key to this
        // group, so the engine treats the group as that strategy's scheme set.
        QuoteStrategeColl innerColl = new QuoteStrategeColl(entityType, quoteCalcInfo.getPricePosition());
        innerColl.getSchemeCollMapping().put(quoteStratege.getPkValue(), group);
        // The engine works on a copy of the quote rows, which leaves the policy's own dataset for
        // the next group and for later steps.
        QuoteParam quoteParam = new QuoteParam(quotePolicyParam.getQuoteDataSet().copy(), qccInfo, entityType,
                quotePolicyParam.getOtherParam());
        quoteParam.getOtherParam().put("SCHEMEGROUP", group);
        // Both resources close when the block ends, the engine first and then the inner log proxy,
        // because try-with-resources closes in reverse order.
        try (QuoteInnerLogProxy innerLogProxy = new QuoteInnerLogProxy(logProxy.isOpen(), logProxy.getQuoteOrgID(), entityType,
                qccInfo, innerColl, quoteStratege, quoteCalcInfo, group);
                QuoteSchemeGroupEngine engine = new QuoteSchemeGroupEngine(innerLogProxy)) {
            innerLogProxy.setAuto(logProxy.isAuto());
            engine.startQuote(innerColl, quoteStratege, quoteParam);
            // 特征值要在方案组日志输出之前记录
            fillFeatureValue(group, innerLogProxy, qccInfo);
        }
    }

    /**
     * 可配置方案取到价格的行：记录特征值、取到的价格及其价格来源
     */
    private void fillFeatureValue(QuoteSchemeGroupInfo group, QuoteLogProxy innerLogProxy, PriceEntityKeyInfo qccInfo) {
        // Only rows in the shoot-source cache are read, so a row for which the group found no
        // price never gets a feature value.
        for (QuoteRowInfo rowInfo : innerLogProxy.getShootSourceCache()) {
            // A cached row set without a featurevalue column holds no configurable result and is
            // skipped whole.
            if (rowInfo.getRowMeta().getFieldIndex("featurevalue") < 0) {
                continue;
            }
            for (Row row : rowInfo.getRows()) {
                // The first configurable scheme whose result column exists and is non-null on the
                // row supplies the value, and the break keeps later schemes from overwriting it;
                // with S1 not configurable and S2 and S3 both configurable and priced, S2 wins.
                for (QuoteSchemeInfo schemeInfo : group.getQuoteSchemeInfos()) {
                    String resultAlias = PriceHelper.getLeftName(schemeInfo.getTerminationSignX());
                    if (schemeInfo.isConfigure() && rowInfo.getRowMeta().getFieldIndex(resultAlias) >= 0
                            && row.get(resultAlias) != null) {
                        // The result is parsed with new BigDecimal from its string form, so a
                        // non-numeric string throws NumberFormatException and ends the step.
                        FeatureValueInfo featureValue = new FeatureValueInfo(schemeInfo.getTerminationSignX(),
                                new BigDecimal(row.getString(resultAlias)), row.getString("quotesrcno"),
                                row.getString("quotesrcbill"), row.getString("quotesrcseq"), row.getString("featurevalue"));
                        group.updateFeatureResult(featureValue, PriceHelper.generateRowKey(qccInfo, row));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 方案组的值取自取价单据的字段
     */
    private void quoteByBillField(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteSchemeGroupInfo group,
            QuoteLogProxy logProxy) {
        try (QuoteSchemeGrpLogProxy grpLogProxy = new QuoteSchemeGrpLogProxy(logProxy.isOpen(), logProxy.getQuoteOrgID(),
                quotePolicyParam.getEntityType(), quoteCalcInfo, group);
                DataSet rows = quotePolicyParam.getQuoteDataSet().copy()) {
            grpLogProxy.setAuto(logProxy.isAuto());
            String alias = group.getQuoteFieldSignAlias();
            // If the group names no quote field, or the alias column is absent from the quote
            // rows, every row still gets a key in the group result, mapped to null.
            boolean hasField = StringUtils.isNotEmpty(group.getQuoteFieldSign()) && DataSetHelper.isIncludeField(alias, rows);
            // One entry per quote row; when two rows yield the same row key, only the later row's
            // value remains.
            for (Row row : rows) {
                group.getGroupResult().put(PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), row),
                        hasField ? row.get(alias) : null);
            }
        }
    }
}
