/*
 * Runs a list of price formulas, or a single formula, over one shared map of input values and
 * collects each formula's result under its target field. The executor writes no results back into
 * the input map, so each formula is given the caller's inputs only.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;

/**
 * 价格方案计算引擎定义
 */
public class PriceFormulaExecutor {

    /**
     * Stays this empty list when the executor is built from a single expression or from a null
     * list; calculate then falls back to calExpr.
     */
    private List<IPriceFormulaCalculate> calExprs = new ArrayList<>(16);
    private IPriceFormulaCalculate calExpr;

    private PriceFormulaExecutor(List<IPriceFormulaCalculate> calExprs) {
        if (calExprs != null) {
            this.calExprs = calExprs;
        }
    }

    private PriceFormulaExecutor(IPriceFormulaCalculate calExpr) {
        this.calExpr = calExpr;
    }

    /**
     * 通过一组计算项 创建计算引擎
     */
    public static PriceFormulaExecutor create(List<IPriceFormulaCalculate> calExpr) {
        return new PriceFormulaExecutor(calExpr);
    }

    /**
     * 通过单个计算项 创建计算引擎
     */
    public static PriceFormulaExecutor create(IPriceFormulaCalculate calExpr) {
        return new PriceFormulaExecutor(calExpr);
    }

    private List<IPriceFormulaCalculate> getCalExprs() {
        return calExprs;
    }

    private IPriceFormulaCalculate getCalExpr() {
        return calExpr;
    }

    /**
     * 执行计算
     */
    public Map<String, Object> calculate(Map<String, Object> valueMap, Map<String, DataType> valueTypeMap) {
        // 获取到所有计算项
        List<IPriceFormulaCalculate> sortedCalExprs = getCalExprs();
        // The single expression is appended to the held list, so on later calls the list is no
        // longer empty and the expression is reused from it. A list-built executor with an empty
        // list appends null here, and calculateValue skips it.
        if (sortedCalExprs.size() <= 0){
            sortedCalExprs.add(getCalExpr());
        }
        // 执行计算
        return calculateValue(sortedCalExprs, valueMap, valueTypeMap);
    }


    /**
     * 执行计算
     */
    private Map<String, Object> calculateValue(List<IPriceFormulaCalculate> sortedCalExprs, Map<String, Object> valueMap, Map<String, DataType> valueTypeMap) {
        // key : 计算项对应的字段名，value：最终计算结果
        Map<String, Object> calculatedValueMap = new HashMap<>(16);

        for (IPriceFormulaCalculate expr : sortedCalExprs) {
            if (expr == null) {
                continue;
            }
            // 执行计算，将结果赋值到字段
            String targetField = expr.getTargetField();
            Object calculateValue = expr.calculate(valueMap, valueTypeMap);
            // When two expressions share a target field, only the later result is kept; a null
            // result is still stored under its field.
            calculatedValueMap.put(targetField, calculateValue);
        }
        return calculatedValueMap;
    }
}
