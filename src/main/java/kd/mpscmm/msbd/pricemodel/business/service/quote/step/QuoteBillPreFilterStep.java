/*
 * Applies a scheme's pre-filter to the bill rows and translates a QFilter into a DataSet filter
 * string. excute replaces the quote data set with the passing rows, so every later step of the
 * scheme works only on them. toDataSetExpr recurses through nested filters, and toExprValue
 * renders the literals.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 取价单据前置条件过滤：只保留满足方案前置条件的取价单据数据
 */
public class QuoteBillPreFilterStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        // 先记录全部行未通过前置条件，通过的行再转入未取到价格，顺序不能颠倒
        logProxy.missSchemeCache(quoteDataSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.QUOTESCHEME);
        // A null pre-filter becomes "1=1", so all rows pass.
        DataSet passDataSet = quoteDataSet.filter(toDataSetExpr(quoteSchemeInfo.getQuotePreFilter()));
        quotePolicyParam.setQuoteDataSet(passDataSet);
        logProxy.missPriceCache(passDataSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(), LogClassEnum.QUOTESCHEME);
    }

    /**
     * 把取价单据上的过滤条件转为取价数据集上的表达式，字段替换为取价单据字段别名
     */
    public static String toDataSetExpr(QFilter filter) {
        if (filter == null) {
            return "1=1";
        }
        StringBuilder expr = new StringBuilder("(");
        if (filter.isExpressValue()) {
            expr.append(filter.getProperty());
        } else {
            // Expression filters are copied as written. Otherwise the property's left name becomes
            // the alias and the compare operator is lower-cased. Operators ending in "null" then
            // take no value, and those ending in "in", such as "not in", get a parenthesised list.
            String alias = PriceHelper.getLeftName(filter.getProperty());
            String cp = filter.getCP().trim().toLowerCase();
            if (cp.endsWith("null")) {
                expr.append(alias).append(' ').append(cp);
            } else {
                expr.append(alias).append(' ').append(cp).append(' ').append(toExprValue(filter.getValue(), cp.endsWith("in")));
            }
        }
        expr.append(')');
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            // Each nest wraps what is built so far: with aliases a and b, "(a = 1)" nested with b
            // > 2 becomes "((a = 1) op (b > 2))", where op is the nest's operator, so nests apply
            // left to right.
            expr.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(toDataSetExpr(nest.getFilter())).append(')');
        }
        return expr.toString();
    }

    private static String toExprValue(Object value, boolean isIn) {
        if (isIn) {
            // A collection, an array or a single value all become a list; for example, [1, "x"]
            // renders as (1,'x').
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray()
                    : value instanceof Object[] ? (Object[]) value : new Object[] { value };
            StringBuilder list = new StringBuilder("(");
            for (int i = 0; i < values.length; i++) {
                list.append(i > 0 ? "," : "").append(toExprValue(values[i], false));
            }
            return list.append(')').toString();
        }
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            // Dates become quoted java.sql.Timestamp text. Other values are wrapped in single
            // quotes with any single quote doubled, so it's becomes 'it''s'.
            return new StringBuilder("'").append(new java.sql.Timestamp(((Date) value).getTime())).append("'").toString();
        }
        return new StringBuilder("'").append(value.toString().replace("'", "''")).append("'").toString();
    }

}
