/*
 * Builds the result set by inner-joining the bill's quote data set to the price source data set on
 * every dimension whose operator is EQUALS, keeping all fields of both sides.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 取价单据与价格来源数据按全部等值维度关联（旧版本）
 */
public class JoinStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        DataSet quoteSourceDataSet = quotePolicyParam.getQuoteSourceDataSet();
        // The join is inner, so a bill row with no source row matching on every equality dimension
        // drops out of the result set here.
        JoinDataSet joinDataSet = quoteDataSet.join(quoteSourceDataSet, JoinType.INNER);
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
            if (OperatorEnum.EQUALS.getValue().equals(quoteSchemeInfo.getOperators().get(i))) {
                try {
                    joinDataSet = joinDataSet.on(quoteSchemeInfo.getQuoteAlias().get(i), quoteSchemeInfo.getQuoteSourceAlias().get(i));
                } catch (AlgoException e) {
                    String message = ResManager.loadKDString("取价方案“%1$s”的取价条件字段类型不匹配，错误的取价条件字段是“%2$s”。",
                            "JoinStep_0", "mpscmm-msbd-pricemodel");
                    message = String.format(message, quoteSchemeInfo.getName(), quoteSchemeInfo.getQuoteDimensionsDes().get(i));
                    throw new KDBizException(message);
                }
            }
        }
        // Both sides keep all their field names, so later steps can compare source and bill
        // aliases side by side.
        DataSet resultSet = joinDataSet.select(quoteDataSet.getRowMeta().getFieldNames(),
                quoteSourceDataSet.getRowMeta().getFieldNames()).finish();
        quotePolicyParam.setResultSet(resultSet);
    }

}
