/*
 * Checks that FetchPriceHelperServiceImpl.integrationFetchPrice prices sales-order rows through a
 * calculation strategy attached to the org's quote strategy. data() seeds the shared sale data and
 * adds two scheme groups, calculation strategy CS1 and quote strategy ST1. It then stores an order
 * whose M1 row has a list price and whose M2 row has none. Each test calls fetch(), reads the
 * returned map keyed "<row id>$$price" / "$$iscover", and checks the pricing-process and quote-log
 * records the call left in the Host store. Tests that change a stored record save it before
 * fetching again, because the store keeps its state between calls within one test.
 */
package kd.mpscmm.msbd.pricemodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** The price service with a calculation strategy: price = (a + b) * 0.5, a from a price list, b the row's qty. */
class CalcStrategyFetchPriceTest {

    /**
     * Id of org O1 from SaleData.store(); it is the key of both the input map and the result map
     * in fetch().
     */
    private long org;
    /**
     * The stored order; entry(i) reads its row ids, which prefix the result keys.
     */
    private DynamicObject bill;

    @BeforeEach
    void data() {
        // SaleData.store() resets the Host store first, so every test starts from exactly this
        // data.
        org = SaleData.store();
        // Group a draws its value through scheme QS1, so row 1 (M1) gets 10 from price list PL1
        // and row 2 (M2) gets nothing, as the log check below confirms.
        Host.store("msbd_quoteschemegroup", group("a", "价目表价格", "A", Map.of("entry", List.of(Map.of("quotescheme", "QS1")))));
        // Group b reads the row's own qty field: 2 for row 1 and 3 for row 2.
        Host.store("msbd_quoteschemegroup", group("b", "数量", "B", Map.of("quotesign", "billentry.qty")));
        // Only factor a is required, so a row without an a value skips the formula. For row 1 the
        // formula gives (10 + 2) * 0.5 = 6.
        Host.store("msbd_calculationstrategy", Map.of("number", "CS1", "name", "计算", "status", "C", "enable", "1",
            "use", "sal", "quoteentity", "demo_salorder",
            "factor", List.of(Map.of("quoteschemegroup", "a", "required", true), Map.of("quoteschemegroup", "b")),
            "calformula", List.of(Map.of("quotesign", "billentry.price", "formula", "(a + b) * 0.5"))));
        // ST1 has no scheme entries of its own at first, so only CS1 can price a row. Its cover
        // rule "A" comes back as the rows' $$iscover value.
        Host.store("plat_quotestrategy", Map.of("number", "ST1", "name", "策略", "status", "C", "enable", "1",
            "createorg", "O1", "pricecoverrule", "A", "conditionentryentity", List.of(Map.of("quotebill", "demo_salorder")),
            "calentry", List.of(Map.of("calstrategy", "CS1", "quotetermsign", "billentry.price"))));
        bill = Host.store("demo_salorder", Map.of("billno", "SO1", "org", "O1", "billentry", List.of(
            Map.of("material", "M1", "qty", "2"), Map.of("material", "M2", "qty", "3"))));
    }

    /**
     * Copies into a HashMap because Map.of is immutable and putAll needs a mutable map; keys in
     * more replace the common ones.
     */
    private static Map<String, Object> group(String number, String name, String priceSource, Map<String, Object> more) {
        Map<String, Object> group = new HashMap<>(Map.of("number", number, "name", name, "status", "C", "enable", "1",
            "mulprice", "C", "pricesource", priceSource, "quoteentity", "demo_salorder"));
        group.putAll(more);
        return group;
    }

    /**
     * Passes a single org with a single bill, and returns only that org's result map.
     */
    private Map<String, Object> fetch() {
        return new FetchPriceHelperServiceImpl().integrationFetchPrice(Map.of(org, List.of(bill)), "demo_salorder", null).get(org);
    }

    private Object entry(int i) {
        return bill.getDynamicObjectCollection("billentry").get(i).getPkValue();
    }

    /** seq -> the row's pricing process. */
    private static Map<Integer, String> processes() {
        // Keyed by quotebillseq, where 1 is the first row. When several fetches stored a process
        // for the same seq, HashMap.put keeps whichever record is loaded last.
        Map<Integer, String> processes = new HashMap<>();
        Host.load("msbd_pricingprocess").forEach(p -> processes.put(p.getInt("quotebillseq"), p.getString("processdesc")));
        return processes;
    }

    @Test
    void calculatedPriceThroughTheService() {
        Map<String, Object> prices = fetch();
        // compareTo ignores scale, so a result of 6.0 also passes.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) prices.get(entry(0) + "$$price")));
        assertEquals("A", prices.get(entry(0) + "$$iscover"));
        // Row 2 has no list price for the required group a, so it gets no price key at all.
        assertEquals(null, prices.get(entry(1) + "$$price"));
        assertTrue(processes().get(1).endsWith("billentry.price = (a + b) * 0.5 = 6.0"));

        Map<String, String> logs = new HashMap<>();
        for (DynamicObject log : Host.load("plat_quotelog")) {
            // A log without a scheme group yields "null" in the key; those are the per-row results
            // of the whole strategy, beside one log per group.
            logs.put(log.getInt("quotebillseq") + "/" + log.getString("quoteschemegroup.number"), log.getString("logresult"));
        }
        assertEquals(Map.of("1/null", "单价:6", "2/null", "未找到匹配的价格。", "1/a", "单价:10", "2/a", "未找到匹配的价格。",
            "1/b", "数量:2", "2/b", "数量:3"), logs);
    }

    @Test
    void requiredGroupWithoutPriceAndFormulaWithMissingValueGiveNoPrice() {
        fetch();
        // Right after setup, factor a is still required, so row 2 stops before the formula.
        assertTrue(processes().get(2).endsWith("必须的取价方案组“价目表价格”未取到值，不执行计算公式。"));

        DynamicObject calc = Host.find("msbd_calculationstrategy", "CS1");
        // With a optional, row 2 reaches the formula, but a has no value there, so there is still
        // no price and the process reports an unset variable.
        calc.getDynamicObjectCollection("factor").get(0).set("required", false);
        SaveServiceHelper.save(new DynamicObject[] {calc});
        assertEquals(null, fetch().get(entry(1) + "$$price"));
        assertTrue(processes().get(2).endsWith("billentry.price = (a + b) * 0.5：公式中有变量没有值，未计算。"));

        // the strategy's schemes run first: the calculation only takes the rows they leave
        DynamicObject strategy = Host.find("plat_quotestrategy", "ST1");
        strategy.getDynamicObjectCollection("entryentity").addNew().set("quotescheme", Host.find("plat_quotescheme", "QS1"));
        // With QS1 in the strategy, ending on priceentryentity.price, row 1 comes out at the list
        // price 10 rather than the calculated (10 + 2) * 0.5 = 6.
        strategy.getDynamicObjectCollection("entryentity").get(0).set("terminationsign", "priceentryentity.price");
        SaveServiceHelper.save(new DynamicObject[] {strategy});
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) fetch().get(entry(0) + "$$price")));
    }

    @Test
    void newModeStrategyForAnotherBillCalculatesNothing() {
        // Stored first so that Host.find can return the entity record for the condition row.
        Host.store("bos_entityobject", Map.of("id", "demo_pricebill", "number", "demo_pricebill"));
        DynamicObject strategy = Host.find("plat_quotestrategy", "ST1");
        strategy.set("isnewmode", true);
        strategy.getDynamicObjectCollection("conditionentryentity").get(0).set("quotebill", Host.find("bos_entityobject", "demo_pricebill"));
        SaveServiceHelper.save(new DynamicObject[] {strategy});
        // Map equality means the result holds only success and message, with no row prices. The
        // condition now names another bill, so ST1 offers nothing for demo_salorder's rows.
        assertEquals(Map.of("success", false, "message", "取价组织的取价策略中未找到销售订单的物料明细的有效取价方案和计算策略。"), fetch());
    }
}
