/*
 * Turns the joined matches into one price row per bill row. It orders the matches by the scheme's
 * sort aliases and groups them by row key in that order. It then takes each group's first row and
 * routes the group to the result, the shot log or the multi-price log. Only the result builder's
 * data set replaces the result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 收集取价结果：匹配到的价格按排序规则排序，每行取排在最前的价格；排在最前的价格不唯一（排序值相同而价格不同）时不取价，记为多个价格。
 * 结果集为取价单据主键字段、取价结果字段（价格来源结果字段改为取价单据结果别名）和价格来源信息
 */
public class QuoteCollectStep extends QuoteStep {

    /**
     * These source columns are copied into the result only when present on the matches;
     * featurevalue, for example, comes from QuoteConfigureFilterStep.
     */
    private static final String[] SOURCE_FIELDS = new String[] { "quotesrcbill", "quotesrcno", "quotesrcseq", "featurevalue" };

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        PriceEntityKeyInfo qccInfo = quotePolicyParam.getQccInfo();
        String schemeID = quoteSchemeInfo.getId();
        DataSet matchDataSet = quotePolicyParam.getResultSet();
        // 记录全部匹配到的价格
        logProxy.addMatchAllPriceCache(schemeID, matchDataSet, true, LogClassEnum.QUOTESCHEME);

        List<String> sortAlias = quoteSchemeInfo.getSortSignAlias();
        // Without sort aliases the matches keep their incoming order, and isMultiPrice then
        // compares every match of a row against the first one.
        if (sortAlias.size() > 0) {
            String[] orders = new String[sortAlias.size()];
            for (int i = 0; i < sortAlias.size(); i++) {
                String order = quoteSchemeInfo.getSortOrders().get(i);
                // Any order text other than desc (ignoring case), null included, sorts ascending.
                orders[i] = new StringBuilder(sortAlias.get(i)).append("desc".equalsIgnoreCase(order) ? " desc" : " asc").toString();
            }
            matchDataSet = matchDataSet.orderBy(orders);
        }

        // 按行分组，保持排序后的顺序
        Map<String, List<Row>> rowMapping = new LinkedHashMap<>();
        for (Row row : matchDataSet) {
            // LinkedHashMap keeps row keys in first-seen order and each list keeps the sorted
            // order, so rows.get(0) is always the top-ranked match.
            rowMapping.computeIfAbsent(PriceHelper.generateRowKey(qccInfo, row), k -> new ArrayList<>()).add(row);
        }

        // 结果字段：取价单据主键、取价结果别名（去重）、价格来源信息
        RowMeta matchMeta = matchDataSet.getRowMeta();
        List<Field> fields = new ArrayList<>();
        List<String> sourceFields = new ArrayList<>();
        // fields and sourceFields grow in step: fields holds the result column's name and type,
        // and sourceFields holds the match column read for it, so index i in each refers to the
        // same column.
        for (String idField : qccInfo.getLEFTIDFIELDS()) {
            fields.add(new Field(idField, matchMeta.getField(idField).getDataType()));
            sourceFields.add(idField);
        }
        List<String> resultAlias = quoteSchemeInfo.getQuoteResultsAlias();
        List<String> sourceResultAlias = quoteSchemeInfo.getQuoteSourceResultAlias();
        for (int i = 0; i < resultAlias.size(); i++) {
            // A result alias is added once, compared ignoring case, and only when its source
            // column exists; for example, two results both aliased price keep only the first
            // source column.
            if (!containsField(fields, resultAlias.get(i)) && DataSetHelper.isIncludeField(sourceResultAlias.get(i), matchDataSet)) {
                fields.add(new Field(resultAlias.get(i), matchMeta.getField(sourceResultAlias.get(i)).getDataType()));
                sourceFields.add(sourceResultAlias.get(i));
            }
        }
        for (String sourceField : SOURCE_FIELDS) {
            if (DataSetHelper.isIncludeField(sourceField, matchDataSet)) {
                fields.add(new Field(sourceField, matchMeta.getField(sourceField).getDataType()));
                sourceFields.add(sourceField);
            }
        }
        RowMeta resultMeta = new RowMeta(fields.toArray(new Field[0]));
        String terminationAlias = PriceHelper.getLeftName(quoteSchemeInfo.getTerminationSignX());

        DataSetBuilder resultBuilder = Algo.create(getClass().getName()).createDataSetBuilder(resultMeta);
        DataSetBuilder shootBuilder = Algo.create(getClass().getName()).createDataSetBuilder(resultMeta);
        DataSetBuilder multiBuilder = Algo.create(getClass().getName()).createDataSetBuilder(resultMeta);
        for (List<Row> rows : rowMapping.values()) {
            Object[] values = toResultValues(rows.get(0), sourceFields);
            // A row with conflicting top prices goes only to the multi-price log and is left out
            // of the result set entirely.
            if (isMultiPrice(rows, sortAlias, sourceResultAlias)) {
                multiBuilder.append(values);
                continue;
            }
            resultBuilder.append(values);
            // 取价终止字段有值才算取到价格
            int terminationIndex = resultMeta.getFieldIndex(terminationAlias);
            if (terminationIndex < 0 || values[terminationIndex] != null) {
                shootBuilder.append(values);
            }
        }
        // Both log data sets are closed right after logging; only the result data set is handed
        // on.
        try (DataSet shootDataSet = shootBuilder.build(); DataSet multiDataSet = multiBuilder.build()) {
            logProxy.shootPriceCache(shootDataSet, schemeID, qccInfo, LogClassEnum.QUOTESCHEME);
            logProxy.multiPriceSchemeCache(multiDataSet, schemeID, qccInfo);
            logProxy.addShootSourceCache(shootDataSet);
        }
        quotePolicyParam.setResultSet(resultBuilder.build());
    }

    private boolean containsField(List<Field> fields, String name) {
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private Object[] toResultValues(Row row, List<String> sourceFields) {
        Object[] values = new Object[sourceFields.size()];
        for (int i = 0; i < sourceFields.size(); i++) {
            values[i] = row.get(sourceFields.get(i));
        }
        return values;
    }

    /**
     * 与排在最前的价格排序值相同的价格中，存在不同的价格结果
     */
    private boolean isMultiPrice(List<Row> rows, List<String> sortAlias, List<String> sourceResultAlias) {
        // Walks the matches after the first while their sort values equal the first's. For
        // example, (sort 2, price 10), (2, 12), (1, 9) is multi at the second row, while (2, 10),
        // (2, 10), (1, 9) stops at the third row and is not multi.
        Row first = rows.get(0);
        for (int i = 1; i < rows.size(); i++) {
            Row row = rows.get(i);
            boolean sameSort = true;
            for (String alias : sortAlias) {
                sameSort = sameSort && isSame(first.get(alias), row.get(alias));
            }
            if (!sameSort) {
                break;
            }
            for (String alias : sourceResultAlias) {
                if (!isSame(first.get(alias), row.get(alias))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSame(Object a, Object b) {
        // BigDecimal is compared by value, so 10.0 and 10.00 count as the same price or sort
        // value.
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

}
