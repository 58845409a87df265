/*
 * Wraps one price formula that assigns its result to a target field: create parses the expression
 * text and rejects it with the parser's error message, and calculate evaluates it against a map of
 * variable values. Before evaluation, every formula variable typed as BigDecimal in the type map
 * must have a non-null value, or the result is null; Integer results are returned as BigDecimal.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 价格公式引擎
 */
public class PriceFormulaCalculateExpr implements IPriceFormulaCalculate {

    private static final Log log = LogFactory.getLog(PriceFormulaCalculateExpr.class);

    private String targetField;
    private final String expressionStr;
    private BOSExpression expression;

    /**
     * Parsing happens in the constructor, and a non-empty error message from the parsed expression
     * aborts creation, so every returned instance holds an expression that parsed without error.
     */
    public static PriceFormulaCalculateExpr create(String targetField, String expression) {
        PriceFormulaCalculateExpr calExpr = new PriceFormulaCalculateExpr(targetField, expression);
        String errMessage = calExpr.expression.getErrMessage();
        if (StringUtils.isNotEmpty(errMessage)) {
            throw new KDBizException(errMessage);
        }
        return calExpr;
    }

    /**
     * @return 被赋值字段
     */
    @Override
    public String getTargetField() {
        return targetField;
    }

    /**
     * @param expression 公式表达式
     */
    private PriceFormulaCalculateExpr(String targetField, String expression) {
        this.targetField = targetField;
        this.expressionStr = expression;
        this.expression = new BOSExpression(expressionStr);
    }

    /**
     * 返回涉及的因子
     *
     */
    public Set<String> getCalFactors() {
        return this.expression.getVars();
    }

    /**
     * 执行运算
     *
     */
    @Override
    public Object calculate(Map<String, Object> paramInfo, Map<String, DataType> valueTypeMap) {
        Object calculateResult = null;
        try {
            // 判断参与运算的数值变量有没有值，有一个没有值则不计算
            Set<String> calFactors = this.getCalFactors();
            boolean flag = false;
            for (String factor : calFactors) {
                // Only factors typed as BigDecimal are checked; a factor with another type, or one
                // missing from the type map, may have no value and still reach the engine.
                if (DataType.BigDecimalType != valueTypeMap.get(factor)) {
                    continue;
                }
                Object value = paramInfo.get(factor);
                if (value == null) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                // Example: for a*b with both typed BigDecimal and b absent from paramInfo, flag is
                // set and null is returned without evaluation.
                calculateResult = FormulaEngine.execExcelFormula(expression.getExpr(), paramInfo);
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the engine, is logged and rethrown as a
            // business exception carrying only the original message.
            log.info(new StringBuilder("calculation oucur exception")
                    .append(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "").toString());
            throw new KDBizException(e.getMessage());
        }
        // An Integer result such as 3 becomes BigDecimal 3; all other result types pass through
        // unchanged.
        if (calculateResult instanceof Integer) {
            calculateResult = BigDecimal.valueOf((Integer) calculateResult);
        }
        return calculateResult;
    }

    @Override
    public String toString() {
        return String.format("%s = %s", this.getTargetField(), this.expressionStr);
    }
}
