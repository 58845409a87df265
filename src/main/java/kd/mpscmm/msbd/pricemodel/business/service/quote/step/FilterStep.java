/*
 * Narrows the joined result set by the scheme's non-equality dimensions. It builds one expression
 * from the operator, source-alias and bill-alias lists, which are read in parallel at the same
 * index.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 按非等值维度过滤关联结果（旧版本）：价格来源字段与取价单据字段按运算符比较，如大于等于为“来源字段 >= 单据字段”
 */
public class FilterStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        // Starting from 1=1 lets every condition be appended with " and ". A scheme whose
        // operators are all equality or configured therefore filters nothing out.
        StringBuilder filter = new StringBuilder("1=1");
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (OperatorEnum.EQUALS.getValue().equals(operator) || OperatorEnum.CONFIGURED.getValue().equals(operator)) {
                continue;
            }
            filter.append(" and ").append(quoteSchemeInfo.getQuoteSourceAlias().get(i)).append(' ')
                    .append(OperatorEnum.getProptery(operator)).append(' ').append(quoteSchemeInfo.getQuoteAlias().get(i));
        }
        DataSet resultSet = quotePolicyParam.getResultSet().filter(filter.toString());
        quotePolicyParam.setResultSet(resultSet);
    }

}
