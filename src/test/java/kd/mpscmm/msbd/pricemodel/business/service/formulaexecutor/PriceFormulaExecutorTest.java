/*
 * Checks PriceFormulaExecutor. It runs one or more PriceFormulaCalculateExpr objects, each pairing
 * a target field with an expression. calculate evaluates every expression over a value map, using
 * a type map for the factors, and returns the results keyed by target. The tests cover rounding,
 * IF, missing factors, and errors when parsing or evaluating.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.exception.KDBizException;

class PriceFormulaExecutorTest {

    /**
     * calculate uses these types to tell decimal factors from others, and that decides how a
     * missing factor is handled below.
     */
    private static Map<String, DataType> types() {
        Map<String, DataType> types = new HashMap<>();
        types.put("price", DataType.BigDecimalType);
        types.put("taxrate", DataType.BigDecimalType);
        types.put("grade", DataType.StringType);
        return types;
    }

    @Test
    void computesEachFormulaIntoItsTargetField() {
        PriceFormulaExecutor executor = PriceFormulaExecutor.create(Arrays.asList(
                PriceFormulaCalculateExpr.create("taxprice", "ROUND(price * (1 + taxrate / 100), 2)"),
                PriceFormulaCalculateExpr.create("discount", "IF(grade = 'A', price * 0.1, 0)")));
        Map<String, Object> values = new HashMap<>();
        values.put("price", new BigDecimal("10.00"));
        values.put("taxrate", new BigDecimal("13"));
        values.put("grade", "A");

        // 10.00 × (1 + 13/100) = 11.3, rounded to two places as 11.30. Grade A gives 10 × 0.1 = 1,
        // which is checked with compareTo because the scale may differ.
        Map<String, Object> result = executor.calculate(values, types());

        assertEquals(new BigDecimal("11.30"), result.get("taxprice"));
        assertEquals(0, new BigDecimal("1").compareTo((BigDecimal) result.get("discount")));
    }

    @Test
    void onlyAMissingDecimalFactorSkipsTheFormula() {
        PriceFormulaExecutor executor = PriceFormulaExecutor.create(
                PriceFormulaCalculateExpr.create("taxprice", "price * (1 + taxrate / 100)"));
        Map<String, Object> values = new HashMap<>();
        values.put("price", new BigDecimal("10"));

        // taxrate is absent but typed as decimal, so the target key is present with a null value
        // and nothing is thrown.
        Map<String, Object> result = executor.calculate(values, types());

        assertTrue(result.containsKey("taxprice"));
        assertNull(result.get("taxprice"));

        // a null factor of another type does not block evaluation
        PriceFormulaExecutor grade = PriceFormulaExecutor.create(
                PriceFormulaCalculateExpr.create("discount", "IF(grade = 'A', 5, 2)"));
        // grade is a String and absent, so the comparison fails and IF yields 2.
        Object discount = grade.calculate(new HashMap<>(), types()).get("discount");
        assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(discount.toString())));
    }

    @Test
    void refusesFormulaThatDoesNotParseOrFailsToEvaluate() {
        // The unbalanced parenthesis is rejected when the expression is created, not when it is
        // calculated.
        KDBizException e = assertThrows(KDBizException.class,
                () -> PriceFormulaCalculateExpr.create("taxprice", "price * (1 + taxrate"));
        assertFalse(e.getMessage() == null || e.getMessage().isEmpty());

        PriceFormulaExecutor executor = PriceFormulaExecutor.create(
                PriceFormulaCalculateExpr.create("unitprice", "price / taxrate"));
        Map<String, Object> values = new HashMap<>();
        values.put("price", new BigDecimal("10"));
        values.put("taxrate", BigDecimal.ZERO);

        // Dividing by a zero taxrate surfaces from calculate as a KDBizException.
        assertThrows(KDBizException.class, () -> executor.calculate(values, types()));
    }
}
