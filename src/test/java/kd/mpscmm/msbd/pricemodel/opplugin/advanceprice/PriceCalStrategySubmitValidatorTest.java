/*
 * Checks the submit validation of msbd_calculationstrategy records against the shared scheme data.
 * Setup stores group G1 (scheme QS1, whose fields sit on billentry), group G2 (price source B
 * reading payentry.payamount) and process factor PF1. Each case builds factor rows from group
 * numbers and formula rows from short strings, submits, and compares the message texts in order.
 * An empty list means the strategy was accepted and stored with status B.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import static kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData.group;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

class PriceCalStrategySubmitValidatorTest {

    @BeforeEach
    void data() {
        SchemeData.store();
        Host.store("msbd_quoteschemegroup", group("G1", "C", "A", null, "QS1"));
        Host.store("msbd_quoteschemegroup", group("G2", "C", "B", "payentry.payamount"));
        Host.store("plat_quotefactor", Map.of("number", "PF1", "name", "运费"));
    }

    /** Submits a strategy with these factor groups and formula rows (a quote sign, "#PF1" a process factor, "" none). */
    private static List<String> submit(List<String> groups, String... formulas) {
        List<Map<String, Object>> factor = new ArrayList<>();
        groups.forEach(g -> factor.add(Map.of("quoteschemegroup", g)));
        List<Map<String, Object>> calformula = new ArrayList<>();
        for (String f : formulas) {
            // Map.of() gives a formula row with neither field, which is the case the empty-row
            // rule reports.
            calformula.add(f.isEmpty() ? Map.of() : f.startsWith("#") ? Map.of("processfactor", f.substring(1)) : Map.of("quotesign", f));
        }
        OpResult result = SchemeData.submit("msbd_calculationstrategy", Map.of("number", "CS1", "name", "计价",
            "quoteentity", "demo_pricebill", "factor", factor, "calformula", calformula));
        // Holds in every case: success must be true exactly when there are no messages, so nothing
        // passes with a warning.
        assertEquals(result.messages.isEmpty(), result.success);
        return result.texts();
    }

    @Test
    void submitsStrategy() {
        assertEquals(List.of(), submit(List.of("G1"), "billentry.price", "#PF1"));
        assertEquals("B", Host.find("msbd_calculationstrategy", "CS1").getString("status"));
    }

    @Test
    void refusesDuplicatesAndEmptyRows() {
        // Each duplicate names the later row and the first row it repeats: groups 2 vs 1, bill
        // fields 2 vs 1, process factors 4 vs 3. Row 5, which is empty, is reported on its own.
        assertEquals(List.of("计算因子分录取价方案组第2行与1行重复，不允许存在相同的取价方案组。",
            "计算公式分录取价单据字段第2行与1行重复，不允许存在相同的取价单据字段。",
            "计算公式分录过程因子第4行与3行重复，不允许存在相同的过程因子。",
            "“计算公式”第5行，请至少录入“取价单据字段”或“过程因子”。"),
            submit(List.of("G1", "G1"), "billentry.price", "billentry.price", "#PF1", "#PF1", ""));
        // A text field and an unknown field path get the same non-numeric message, one per row.
        assertEquals(List.of("“计算公式”第1行，请选择数值类型的“取价单据字段”。", "“计算公式”第2行，请选择数值类型的“取价单据字段”。"),
            submit(List.of(), "billentry.remark", "billentry.nosuch"));
        // With only a process factor, the strategy is refused for having no bill field at all.
        assertEquals(List.of("请维护”计算公式“分录的“取价单据字段”。"), submit(List.of(), "#PF1"));
    }

    @Test
    void fieldsMustShareOneEntry() {
        // Three checks of the one-entry rule: bill fields on billentry and payentry; groups G1
        // (billentry via QS1) and G2 (payentry); and G1 against a payentry field.
        assertEquals(List.of("“取价单据字段”必须是同一分录，请维护。"), submit(List.of(), "billentry.price", "payentry.payamount"));
        assertEquals(List.of("计算因子必须是同一分录，请维护。"), submit(List.of("G1", "G2"), "billentry.price"));
        assertEquals(List.of("计算因子和“取价单据字段”必须是同一分录，请维护。"), submit(List.of("G1"), "payentry.payamount"));
    }
}
