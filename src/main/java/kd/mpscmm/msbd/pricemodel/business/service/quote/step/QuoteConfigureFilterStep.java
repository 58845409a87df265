/*
 * Filters the joined result set on each configure-alias pair at the same index. If featurevalue is
 * missing, it also adds that column, built from the source side of every pair.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 选配映射过滤：取价单据的选配字段与价格来源字段相等的数据才算匹配，价格来源的选配值拼成特征值featurevalue
 */
public class QuoteConfigureFilterStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        StringBuilder filter = new StringBuilder("1=1");
        List<String> featureParts = new ArrayList<>();
        for (int i = 0; i < quoteSchemeInfo.getConfigureAlias().size(); i++) {
            String left = quoteSchemeInfo.getConfigureAlias().get(i);
            String right = quoteSchemeInfo.getConfigureSourceAlias().get(i);
            // Two nulls are matched explicitly by the first branch; for a pair L, R this appends "
            // and ((L is null and R is null) or L = R)".
            filter.append(" and ((").append(left).append(" is null and ").append(right).append(" is null) or ")
                    .append(left).append(" = ").append(right).append(')');
            featureParts.add(new StringBuilder("case when ").append(right).append(" is null then '' else cast(")
                    .append(right).append(" as string) end").toString());
        }
        DataSet resultSet = quotePolicyParam.getResultSet().filter(filter.toString());
        if (!DataSetHelper.isIncludeField("featurevalue", resultSet)) {
            // Parts are joined with commas, so source values A and null give "A,". With no pairs
            // the filter is 1=1 and featurevalue is an empty string.
            String featureExpr = featureParts.isEmpty() ? "''" : String.join(" + ',' + ", featureParts);
            resultSet = resultSet.addField(featureExpr, "featurevalue");
        }
        quotePolicyParam.setResultSet(resultSet);
    }

}
