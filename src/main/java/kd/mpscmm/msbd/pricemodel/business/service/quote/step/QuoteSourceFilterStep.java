/*
 * Queries the price-source bill named by one quote scheme and hands the resulting DataSet to the
 * policy parameter for later steps. excute builds an aliased projection from the scheme's source
 * fields, completed properties and the source bill-number and entry-seq keys. getLimitFilter
 * narrows the query by scanning a copy of the quote data set: equality dimensions become
 * in-filters and, for sale or purchase price lists, date dimensions become range bounds. Limit
 * filters it adds are also passed to the scheme's setImplicitLimitFilter. Query failures become
 * business exceptions, and a data set that was already created is closed first.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 取价源单过滤
 */
public class QuoteSourceFilterStep extends QuoteStep {
    private static final Log logger = LogFactory.getLog(QuoteSourceFilterStep.class);
    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        logger.info("quote into this QuoteSourceFilterStep "+" "+" path:");
        //1、构建价格维度投影字段列表（含取价方案价格字段、主单据字段、价格来源单据标识字段）
        List<String> allSourceSelectFields = quoteSchemeInfo.mergeQuoteSourceFields();
        List<String> allAliasSelectFields = quoteSchemeInfo.mergeQuoteSourceAlias();

        List<String> addPropertys = QuoteHelper.complete(allSourceSelectFields);
        addPropertys.forEach(property -> allAliasSelectFields.add(PriceHelper.getRightName(property)));
        for(int i=0;i<allSourceSelectFields.size();i++){
            // Each select field is paired with the alias at the same index, so the two lists must
            // be the same length here; field "a" with alias "b" becomes "a b", the
            // select-with-alias form the query below takes.
            allSourceSelectFields.set(i, new StringBuffer(allSourceSelectFields.get(i)).append(" ").append(allAliasSelectFields.get(i)).toString());
        }
        //构建价格维度投影字段列表（含价格来源单据、分录标识字段）
        PriceSourceKeyInfo quoteSrcKeyInfo = quoteSchemeInfo.getPriceSourceKeyInfo();
        List<String> allSrcSelectFields = new ArrayList<>();
        // The source keys always surface under the fixed names quotesrcno and quotesrcseq; when a
        // key is empty, a null column with that name is added after the query, so every result has
        // both columns.
        if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLNO())){
            allSrcSelectFields.add(new StringBuilder(quoteSrcKeyInfo.getBILLNO()).append(" ").append("quotesrcno").toString());
        }
        if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())){
            allSrcSelectFields.add(new StringBuilder(quoteSrcKeyInfo.getBILLENTRY_SEQ()).append(" ").append("quotesrcseq").toString());
        }
        allSourceSelectFields.addAll(allSrcSelectFields);

        //2、从价格来源单据内查询价格维度列和其他价格字段数据
        DataSet quoteSrcDataSet = null;
        try {
            if (quoteSchemeInfo.getQuoteSrcFilter() != null && logger.isInfoEnabled()){
                logger.info(new StringBuilder("quotesrcfilter=======").append(quoteSchemeInfo.getQuoteSrcFilter()).toString());
            }
            // The limit filter is built first so the dimension condition below can be and-ed onto
            // it.
            QFilter qConditionFilter = getLimitFilter(quotePolicyParam, quoteSchemeInfo);
            logger.info(new StringBuilder("quote into this qConditionFilter=").append(qConditionFilter).toString());
            DynamicObject quoteScheme = quoteSchemeInfo.getQuoteScheme();
            String srcType = quoteSchemeInfo.getQuoteSrcType();
            String inheritPath = EntityMetadataCache.getDataEntityType(srcType).getInheritPath();
            // Only for source entities whose inherit path contains this marker and schemes in
            // dimension mode: rows are limited to the scheme's pricedimension by primary key.
            if (inheritPath.contains("4915A=YTGX84") && QuoteHelper.isDimensionMode(quoteScheme)) {
                DynamicObject dimension = quoteScheme.getDynamicObject("pricedimension");
                if (null != dimension) {
                    QFilter dimensionFilter = new QFilter("rowdimension", "=", dimension.getPkValue());
                    qConditionFilter.and(dimensionFilter);
                    quoteSchemeInfo.setImplicitLimitFilter(dimensionFilter);
                }
            }
            // Both the computed limit filter and the scheme's own source filter are passed, and
            // the query is combined from both.
            quoteSrcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteSchemeInfo.getQuoteSrcType(), String.join(",", allSourceSelectFields), new QFilter[]{qConditionFilter,quoteSchemeInfo.getQuoteSrcFilter()}, null);

            // Adds a constant column quotesrcbill holding the source entity name as a quoted
            // literal, e.g. 'sm_salepricelist', so each row records which bill type it came from.
            quoteSrcDataSet = quoteSrcDataSet.addField(new StringBuilder("'").append(quoteSchemeInfo.getQuoteSrcType()).append("'").toString(),"quotesrcbill");
            if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLNO())){
                quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcno");
            }
            if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())){
                quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcseq");
            }
        } catch(Throwable e) {
            // With no data set yet, the failure happened while building or running the query, so
            // the message names the scheme and points at mismatched field types in its mapping or
            // changed source metadata.
            if (quoteSrcDataSet == null) {
                logger.info("quote into this QuoteSourceFilterStep "+" "+" exception x");
                String message = ResManager.loadKDString("取价异常：查询取价来源单据时出错，取价方案“%1$s”的字段映射分录的价格来源字段和取价单据字段可能存在字段类型不匹配或价格来源单据的元数据字段可能发生了变更。", "QuoteSourceFilterStep_0", "mpscmm-msbd-pricemodel", new Object[0]);
                message = String.format(message, quoteSchemeInfo.getName());
                throw QuoteLogHelper.initialKDBizException(e, message);
            }
            // Once a data set exists, it is closed and a generic business exception is thrown. If
            // closing fails, the close error is attached to the original error as suppressed.
            String message = ResManager.loadKDString("取价异常：查询取价来源单据时出错。", "QuoteSourceFilterStep_1", "mpscmm-msbd-pricemodel", new Object[0]);
            try {
                quoteSrcDataSet.close();
            } catch (Throwable closeException) {
                logger.info("quote into this QuoteSourceFilterStep "+" "+" exception y");
                e.addSuppressed(closeException);
                throw QuoteLogHelper.initialKDBizException(closeException, message);
            }
            throw QuoteLogHelper.initialKDBizException(e, message);
        }
        logger.info("quote output this QuoteSourceFilterStep "+" "+" path:");
        // The data set is handed over still open; from here the policy parameter and later steps
        // hold it.
        quotePolicyParam.setQuoteSourceDataSet(quoteSrcDataSet);
    }

    /**
     * 获取作为查询限制条件的字段，比如：组织、单据编号、物料、客户、供应商
     * @return 限制字段列表
     */
    protected List<String> getLimitFields(){
        // Names are matched by substring against the scheme aliases, so "org" also matches an
        // alias such as "saleorg".
        return Arrays.asList("org","billno","material","customer","supplier","cpnn","profitcenter");
    }

    /**
     * 尽量将限制条件放在来源单据上进行过滤，缩小来源单据的查询范围
     * 在取价方案里出现的限制字段维度或 id 维度若是等于运算符，就将取价单据上的取值下放为 in 过滤条件，
     * 价目表来源时，对日期维度取取价单据上的最大值、最小值，构建日期范围过滤条件
     */
    private QFilter getLimitFilter(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
        List<String> limitFields = getLimitFields();
        // valueFields and conditonFields stay parallel: the quote-side alias whose values are
        // collected, and the source dimension that receives the in-filter.
        List<String> valueFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        List<String> conditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        // Operators, quote aliases, source aliases, quote dimensions and source dimensions are all
        // read at the same index i, so they must have matching lengths.
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                for (String limitField : limitFields) {
                    // A pair is added once for each limit field its alias contains, and only when
                    // it has a source dimension to filter on.
                    if ((quoteSchemeInfo.getQuoteAlias().get(i).contains(limitField)
                            || quoteSchemeInfo.getQuoteSourceAlias().get(i).contains(limitField))
                            && StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))){
                        valueFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
                        conditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
                    }
                }

                // An id dimension on either side is also turned into an in-filter.
                if (("id".equals(quoteSchemeInfo.getQuoteDimensions().get(i)) || "id".equals(quoteSchemeInfo.getQuoteSourceDimensions().get(i)))
                        && StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))){
                    valueFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
                    conditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
                }
            }
        }

        List<String> lessConditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        List<String> valueMaxFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        List<String> largeConditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
        List<String> valueMinFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());

        // Date range bounds are built only when the source is a sale or purchase price list.
        if ("sm_salepricelist".equals(quoteSchemeInfo.getQuoteSrcType())
                || "pm_purpricelist".equals(quoteSchemeInfo.getQuoteSrcType())){
            for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
                String operator = quoteSchemeInfo.getOperators().get(i);
                // For a < or <= condition on a source date, no source date above the largest quote
                // date can match, so the maximum is collected; because "contains" is used,
                // priceeffectdate is already covered by effectdate.
                if ((OperatorEnum.LESS_EQUALS.getValue().equals(operator)
                        || OperatorEnum.LESS_THAN.getValue().equals(operator))
                        && StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))
                        && (quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("effectdate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("expirydate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceeffectdate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceexpirydate")
                        )){
                    valueMaxFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
                    lessConditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));

                }

                // For a > or >= condition on a source date, the minimum quote date gives the lower
                // bound.
                if ((OperatorEnum.LARGE_EQUALS.getValue().equals(operator)
                        || OperatorEnum.LARGE_THAN.getValue().equals(operator))
                        && StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))
                        && (quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("effectdate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("expirydate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceeffectdate")
                        || quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceexpirydate")
                        )){
                    valueMinFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
                    largeConditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
                }
            }
        }




        // One set per value field, so repeated quote values collapse into a single in-list entry.
        List<Set<Object>> valuesSet = new ArrayList<>(valueFields.size());
        valueFields.forEach(valueField -> {
            valuesSet.add(new HashSet<Object>());
        });

        // Null placeholders keep maxValues and minValues index-aligned with their field lists;
        // null means no value seen yet.
        ArrayList<Object> maxValues = IntStream.range(0, valueMaxFields.size())
                .mapToObj(index -> null)
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayList<Object> minValues = IntStream.range(0, valueMinFields.size())
                .mapToObj(index -> null)
                .collect(Collectors.toCollection(ArrayList::new));

        // Iterates a copy, closed when the block ends, instead of the quote data set itself.
        try(DataSet conditionSet = quotePolicyParam.getQuoteDataSet().copy()){
            RowMeta rowMeta = conditionSet.getRowMeta();
            // Removal runs backwards so indices of the three parallel lists stay valid; non-date
            // fields are dropped because their values are later cast to Date.
            for (int i = valueMaxFields.size()-1; i >= 0; i--) {
                if (!DataType.DateType.equals(rowMeta.getField(valueMaxFields.get(i)).getDataType())
                 && !DataType.TimestampType.equals(rowMeta.getField(valueMaxFields.get(i)).getDataType())) {
                    valueMaxFields.remove(i);
                    maxValues.remove(i);
                    lessConditonFields.remove(i);
                }
            }
            for (int i = valueMinFields.size()-1; i >= 0; i--) {
                if (!DataType.DateType.equals(rowMeta.getField(valueMinFields.get(i)).getDataType())
                 && !DataType.TimestampType.equals(rowMeta.getField(valueMinFields.get(i)).getDataType())) {
                    valueMinFields.remove(i);
                    minValues.remove(i);
                    largeConditonFields.remove(i);
                }
            }
            for (Row conditonRow : conditionSet) {
                for (int i = 0; i < valueFields.size(); i++) {
                    Object value = conditonRow.get(valueFields.get(i));
                        valuesSet.get(i).add(value);
                }
                for (int i = 0; i < valueMaxFields.size(); i++) {
                    Object value = conditonRow.get(valueMaxFields.get(i));
                    // Null values are skipped; with values d1, null, d2 where d1 is before d2, the
                    // max ends as d2 and the min as d1.
                    if (maxValues.get(i) == null){
                        if (value != null) {
                            maxValues.set(i, value);
                        }
                    }else{
                        if (value != null && ((Date) value).after((Date) maxValues.get(i))){
                            maxValues.set(i, value);
                        }
                    }
                }
                for (int i = 0; i < valueMinFields.size(); i++) {
                    Object value = conditonRow.get(valueMinFields.get(i));
                    if (minValues.get(i) == null){
                        if (value != null) {
                            minValues.set(i, value);
                        }
                    }else{
                        if (value != null && ((Date) value).before((Date) minValues.get(i))){
                            minValues.set(i, value);
                        }
                    }
                }
            }
        }
        // Starts from an always-true condition so each condition below can simply be and-ed on.
        QFilter qConditionFilter = QFilter.of("1=1");
        for (int i = 0; i < conditonFields.size(); i++) {
            // A dimension with more than 20000 distinct values gets no in-filter here; 20000
            // values still get one, 20001 do not.
            if (valuesSet.get(i).size() <= 20000) {
                qConditionFilter.and(new QFilter(conditonFields.get(i), "in", valuesSet.get(i)));
            }
        }
        for (int i = 0; i < lessConditonFields.size(); i++) {
            // A max that stayed null means every row had a null date, so no bound is added.
            if (maxValues.get(i) != null) {
                // The bound is inclusive for both < and <= scheme operators, so it only narrows
                // the source rows; the filter is also passed to setImplicitLimitFilter.
                QFilter lessFilter = new QFilter(lessConditonFields.get(i), "<=", maxValues.get(i));
                qConditionFilter.and(lessFilter);
                quoteSchemeInfo.setImplicitLimitFilter(lessFilter);

            }
        }
        for (int i = 0; i < largeConditonFields.size(); i++) {
            if (minValues.get(i) != null) {
                // Likewise inclusive for both > and >=, with the filter also passed to
                // setImplicitLimitFilter.
                QFilter largeFilter = new QFilter(largeConditonFields.get(i), ">=", minValues.get(i));
                qConditionFilter.and(largeFilter);
                quoteSchemeInfo.setImplicitLimitFilter(largeFilter);
            }
        }

        return qConditionFilter;
    }

}
