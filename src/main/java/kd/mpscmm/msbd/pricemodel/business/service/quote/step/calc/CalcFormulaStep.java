/*
 * Prices each remaining bill row for one calculation entry. Formula expressions and executors are
 * built once, in formula-entry order, and reused for every row. Each row's scheme group values
 * feed calcRow, and its results fill a fixed-layout row in the result builder; rows whose
 * termination column is set also go to the shot builder. The shot data set only feeds the logs and
 * is then closed, while the full result data set replaces the policy's result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcFormulaInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceEntityConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 计算公式：每行以方案组编码为变量取方案组的值，按公式分录顺序计算，过程因子的结果可供后续公式使用。
 * 必须的方案组没有值时该行不计算。结果集为取价单据主键字段、公式结果字段别名和价格来源（计算策略），
 * 取价终止字段有值的行算作取到价格；每行的定价过程记入日志proxy
 */
public class CalcFormulaStep extends CalcStep {

    private static final String MODULE = "mpscmm-msbd-pricemodel";

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        PriceEntityKeyInfo qccInfo = quotePolicyParam.getQccInfo();
        DataSet quoteDataSet = quotePolicyParam.getQuoteDataSet();
        List<QuoteCalcFormulaInfo> formulaInfos = quoteCalcInfo.getFormulaInfos();
        // exprs and executors stay index-aligned with formulaInfos, which calcRow relies on when
        // it reads formula i.
        List<PriceFormulaExecutor> executors = new ArrayList<>(formulaInfos.size());
        List<PriceFormulaCalculateExpr> exprs = new ArrayList<>(formulaInfos.size());
        for (QuoteCalcFormulaInfo formulaInfo : formulaInfos) {
            PriceFormulaCalculateExpr expr = PriceFormulaCalculateExpr.create(getTargetField(formulaInfo), formulaInfo.getFormula());
            exprs.add(expr);
            executors.add(PriceFormulaExecutor.create(expr));
        }

        // 结果字段：取价单据主键、公式结果别名、价格来源
        List<Field> fields = new ArrayList<>();
        for (String idField : qccInfo.getLEFTIDFIELDS()) {
            fields.add(new Field(idField, quoteDataSet.getRowMeta().getField(idField).getDataType()));
        }
        // Result columns are typed BigDecimal whatever the formula yields.
        for (String resultAlias : quoteCalcInfo.getQuoteResultsAlias()) {
            fields.add(new Field(resultAlias, DataType.BigDecimalType));
        }
        fields.add(new Field("quotesrcbill", DataType.StringType));
        fields.add(new Field("quotesrcno", DataType.StringType));
        fields.add(new Field("quotesrcseq", DataType.StringType));
        // Layout is key fields, then result aliases, then quotesrcbill, quotesrcno and
        // quotesrcseq. With one key and two results that gives six columns, with bill at index 3
        // and number at index 4.
        RowMeta resultMeta = new RowMeta(fields.toArray(new Field[0]));
        // A termination field missing from the result columns gives a negative index, and then no
        // row counts as shot.
        int terminationIndex = resultMeta.getFieldIndex(PriceHelper.getLeftName(quoteCalcInfo.getTerminationSignX()));

        DataSetBuilder resultBuilder = Algo.create(getClass().getName()).createDataSetBuilder(resultMeta);
        DataSetBuilder shootBuilder = Algo.create(getClass().getName()).createDataSetBuilder(resultMeta);
        // Iterates a copy, closed at the end of the block, leaving quotePolicyParam's quote data
        // set untouched.
        try (DataSet rows = quoteDataSet.copy()) {
            for (Row row : rows) {
                String rowKey = PriceHelper.generateRowKey(qccInfo, row);
                AdvancedPricingProInfo process = new AdvancedPricingProInfo(logProxy.getQuoteOrgID(), quotePolicyParam.getEntityType(),
                        rowKey, quoteCalcInfo.getQuoteStratege().getPkValue(), quoteCalcInfo.getCalcStratege().getPkValue(),
                        logProxy.getStartTime());
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < qccInfo.getLEFTIDFIELDS().size(); i++) {
                    values[i] = row.get(qccInfo.getLEFTIDFIELDS().get(i));
                }
                Map<String, Object> results = calcRow(rowKey, quoteCalcInfo, exprs, executors, process);
                for (int i = 0; i < quoteCalcInfo.getQuoteResults().size(); i++) {
                    // Column i after the keys takes the result keyed by the i-th quote result
                    // field, so getQuoteResults and getQuoteResultsAlias must line up by position.
                    // A field that no formula writes stays null.
                    values[qccInfo.getLEFTIDFIELDS().size() + i] = results.get(quoteCalcInfo.getQuoteResults().get(i));
                }
                // The source columns record the MSBD_CALCULATIONSTRATEGY constant and the entry's
                // number instead of a price bill.
                values[fields.size() - 3] = PriceEntityConst.MSBD_CALCULATIONSTRATEGY;
                values[fields.size() - 2] = quoteCalcInfo.getNumber();
                resultBuilder.append(values);
                // 取价终止字段有值才算取到价格
                boolean success = terminationIndex >= 0 && values[terminationIndex] != null;
                if (success) {
                    shootBuilder.append(values);
                }
                process.setSuccess(success);
                // Process entries are keyed by row key plus calculation id; for example, row key K
                // and id 7 give "K$$7", so the same row under another entry gets its own entry.
                logProxy.getPriceProcessMap().put(new StringBuilder(rowKey).append("$$").append(quoteCalcInfo.getId()).toString(), process);
            }
        }
        try (DataSet shootDataSet = shootBuilder.build()) {
            // Only shot rows reach the match-all log here, unlike QuoteCollectStep, which logs
            // every match.
            logProxy.shootPriceCache(shootDataSet, quoteCalcInfo.getId(), qccInfo, LogClassEnum.CALCSTRATEGE);
            logProxy.addMatchAllPriceCache(quoteCalcInfo.getId(), shootDataSet, false, LogClassEnum.CALCSTRATEGE);
            logProxy.addShootSourceCache(shootDataSet);
        }
        quotePolicyParam.setResultSet(resultBuilder.build());
    }

    /**
     * 一行的计算：方案组的值为变量，依次执行公式
     *
     * @return 取价单据字段 -> 计算结果
     */
    private Map<String, Object> calcRow(String rowKey, QuoteCalcInfo quoteCalcInfo, List<PriceFormulaCalculateExpr> exprs,
            List<PriceFormulaExecutor> executors, AdvancedPricingProInfo process) {
        // Every group value is put, null included, so formulas see the variable even without a
        // value. missRequired keeps only the first required group that is null, and all groups are
        // still logged before the row is abandoned.
        Map<String, Object> results = new HashMap<>();
        Map<String, Object> valueMap = new HashMap<>();
        Map<String, DataType> valueTypeMap = new HashMap<>();
        String missRequired = null;
        for (QuoteSchemeGroupInfo group : quoteCalcInfo.getSchemeGroupInfos()) {
            Object value = group.getGroupResult().get(rowKey);
            valueMap.put(group.getNumber(), value);
            valueTypeMap.put(group.getNumber(), group.getResultType());
            String valueDesc = value == null ? ResManager.loadKDString("未取到值", "CalcFormulaStep_0", MODULE) : String.valueOf(value);
            process.addStep(new StringBuilder(group.getNumber()).append("（").append(group.getName()).append("）= ").append(valueDesc).toString());
            if (value == null && group.isRequire() && missRequired == null) {
                missRequired = group.getName();
            }
        }
        if (missRequired != null) {
            process.addStep(String.format(ResManager.loadKDString("必须的取价方案组“%s”未取到值，不执行计算公式。", "CalcFormulaStep_1", MODULE), missRequired));
            // An empty map leaves all result columns null, so the row stays in the result but is
            // never counted as shot.
            return results;
        }
        for (int i = 0; i < exprs.size(); i++) {
            QuoteCalcFormulaInfo formulaInfo = quoteCalcInfo.getFormulaInfos().get(i);
            PriceFormulaCalculateExpr expr = exprs.get(i);
            // The executor gets the current variables, and the result is read under the formula's
            // target field: the quote field, or the process factor number from getTargetField.
            Object value = executors.get(i).calculate(valueMap, valueTypeMap).get(expr.getTargetField());
            if (value == null) {
                process.addStep(new StringBuilder(expr.toString()).append("：").append(ResManager.loadKDString("公式中有变量没有值，未计算。", "CalcFormulaStep_2", MODULE)).toString());
            } else {
                process.addStep(new StringBuilder(expr.toString()).append(" = ").append(value).toString());
            }
            // 过程因子的结果供后续公式使用
            if (formulaInfo.getProcessFactor() != null) {
                // Stored even when null, and always typed BigDecimal.
                valueMap.put(formulaInfo.getProcessFactor().getString("number"), value);
                valueTypeMap.put(formulaInfo.getProcessFactor().getString("number"), DataType.BigDecimalType);
            }
            if (StringUtils.isNotEmpty(formulaInfo.getQuoteSign())) {
                // Several formulas with the same quote field overwrite each other, so the last one
                // in entry order wins.
                results.put(formulaInfo.getQuoteSign(), value);
            }
        }
        return results;
    }

    /**
     * 公式的赋值字段：取价单据字段，没有时为过程因子
     */
    private String getTargetField(QuoteCalcFormulaInfo formulaInfo) {
        // A non-empty quote field wins. With neither a quote field nor a process factor, the empty
        // or null quote field is returned as the target.
        if (StringUtils.isNotEmpty(formulaInfo.getQuoteSign()) || formulaInfo.getProcessFactor() == null) {
            return formulaInfo.getQuoteSign();
        }
        return formulaInfo.getProcessFactor().getString("number");
    }
}
