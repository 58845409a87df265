/*
 * Tests FetchPriceHelperService through FetchPriceHelperServiceImpl on the shared sale data plus a
 * second org, O2, that has no strategy. integrationFetchPrice only reports prices,
 * updateBillPriceInfo writes them into the bill's rows, and fetchPriceConditonKey lists the fields
 * a strategy needs. Setup stores strategy ST1 with scheme QS1 and an order of three rows: M1
 * already priced at 8, M2 with no list price, and M1 unpriced. Tests change stored strategies,
 * schemes or price lists, save them and fetch again. They then check the result map and the quote
 * logs, which logs() filters by type: "A" for per-row logs and "B" for a strategy refusal.
 */
package kd.mpscmm.msbd.pricemodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.sdk.mpscmm.msbd.algorithm.service.FetchPriceHelperService;

class FetchPriceHelperServiceImplTest {

    /**
     * Declared as the interface type, so the tests call only what FetchPriceHelperService offers.
     */
    private final FetchPriceHelperService service = new FetchPriceHelperServiceImpl();
    private long org;
    private DynamicObject bill;

    @BeforeEach
    void data() {
        org = SaleData.store();
        // O2 gets no strategy, so fetching for it shows the refusal path.
        Host.store("bos_org", Map.of("number", "O2", "name", "华南"));
        // Cover rule "B" lets updateBillPriceInfo keep row 1's existing 8 while filling row 3;
        // rule "A" overwrites it, as the update test shows.
        strategy("ST1", "B", null);
        bill = Host.store("demo_salorder", Map.of("billno", "SO1", "org", "O1", "billentry", List.of(
            Map.of("material", "M1", "price", "8"), Map.of("material", "M2"), Map.of("material", "M1"))));
    }

    /**
     * Uses priceentryentity.price as the termination field, which is QS1's price result.
     */
    private void strategy(String number, String coverRule, String condition) {
        strategy(number, coverRule, condition, "priceentryentity.price");
    }

    private void strategy(String number, String coverRule, String condition, String terminationSign) {
        // Mutable copy, so that condition_tag is added only when a condition is given.
        Map<String, Object> row = new HashMap<>(Map.of("quotebill", "demo_salorder"));
        if (condition != null) {
            row.put("condition_tag", condition);
        }
        Host.store("plat_quotestrategy", Map.of("number", number, "name", "策略" + number, "status", "C", "enable", "1",
            "createorg", "O1", "pricecoverrule", coverRule, "conditionentryentity", List.of(row),
            "entryentity", List.of(Map.of("quotescheme", "QS1", "terminationsign", terminationSign))));
    }

    private Object entry(int i) {
        return bill.getDynamicObjectCollection("billentry").get(i).getPkValue();
    }

    private Map<String, Object> fetch(boolean update) {
        Map<Long, List<DynamicObject>> rows = Map.of(org, List.of(bill));
        // Both methods take and return maps keyed by org; only the org from setup is read back.
        return (update ? service.updateBillPriceInfo(rows, "demo_salorder", null)
            : service.integrationFetchPrice(rows, "demo_salorder", null)).get(org);
    }

    /** logkey -> logresult of the stored logs of the type. */
    private static Map<String, String> logs(String logType) {
        // A TreeMap, so mismatches print in key order. Objects.toString turns a null logkey into
        // "", which is how the refusal log appears in fetchPriceConditonKeyAndRefusals.
        Map<String, String> logs = new TreeMap<>();
        for (DynamicObject log : Host.load("plat_quotelog")) {
            if (logType.equals(log.getString("logtype"))) {
                logs.put(Objects.toString(log.getString("logkey"), ""), log.getString("logresult"));
            }
        }
        return logs;
    }

    @Test
    void integrationFetchPricePricesMatchingRowsAndLogsEachRow() {
        Map<String, Object> prices = fetch(false);
        // integrationFetchPrice reports 10 for row 1 even though the row holds 8; the cover rule
        // matters only when writing.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) prices.get(entry(0) + "$$price")));
        assertEquals("B", prices.get(entry(0) + "$$iscover"));
        // Row 2 has no key, because M2 has no list row. priceposition names the entry holding the
        // priced rows.
        assertEquals(Set.of(entry(0) + "$$price", entry(0) + "$$iscover", entry(2) + "$$price", entry(2) + "$$iscover",
            "success", "priceposition"), prices.keySet());
        assertEquals("billentry", prices.get("priceposition"));

        // Per-row log keys are the bill id, "__" and the row id.
        String key = bill.getPkValue() + "__";
        assertEquals(Map.of(key + entry(0), "单价:10", key + entry(1), "未找到匹配的价格。", key + entry(2), "单价:10"), logs("A"));
        DynamicObject log = Host.load("plat_quotelog").get(0);
        assertEquals("PL1", log.getString("quotesrcno"));
        assertTrue(log.getString("logjson_tag").contains("【取价策略】ST1&emsp;&emsp;策略ST1"));
    }

    @Test
    void twoDifferentPricesOfEqualRankGiveNoPrice() {
        // A second list in the same org prices M1S at 12. The two prices conflict, so no row is
        // priced and the log records the failed unique-price step.
        Host.store("sm_salepricelist", Map.of("number", "PL2", "name", "价目表2", "org", "O1", "priceentryentity", List.of(
            Map.of("material", "M1S", "price", "12"))));
        assertEquals(Set.of("success", "priceposition"), fetch(false).keySet());
        assertTrue(Host.load("plat_quotelog").get(0).getString("logjson_tag").contains("获取唯一价格：❌ 失败"));
    }

    @Test
    void aSchemeDividedByOrgReadsOnlyTheQuoteOrgsPriceLists() {
        // This list belongs to O2. With orgdivide set, QS1 reads only O1's lists, so 10 stays the
        // only price.
        Host.store("sm_salepricelist", Map.of("number", "PL2", "name", "价目表2", "org", "O2", "priceentryentity", List.of(
            Map.of("material", "M1S", "price", "12"))));
        DynamicObject scheme = Host.find("plat_quotescheme", "QS1");
        scheme.set("orgdivide", true);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) fetch(false).get(entry(0) + "$$price")));
    }

    @Test
    void aDecimalDimensionMatchesTheSameNumberAtAnotherScale() {
        DynamicObject scheme = Host.find("plat_quotescheme", "QS1");
        DynamicObject taxRate = scheme.getDynamicObjectCollection("entryentity").addNew();
        taxRate.set("matchflag", "A");
        taxRate.set("quotesign", "billentry.taxrate");
        taxRate.set("sourcesign", "priceentryentity.taxrate");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        DynamicObject list = Host.find("sm_salepricelist", "PL1");
        // The list stores 13 while the bill row holds 13.00, so the added tax-rate dimension
        // compares values at different scales; the match still gives 10.
        list.getDynamicObjectCollection("priceentryentity").get(0).set("taxrate", 13);
        SaveServiceHelper.save(new DynamicObject[] {list});
        bill.getDynamicObjectCollection("billentry").get(0).set("taxrate", new BigDecimal("13.00"));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) fetch(false).get(entry(0) + "$$price")));
    }

    @Test
    void updateBillPriceInfoWritesPricesAsTheCoverRuleAllows() {
        fetch(true);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // stripTrailingZeros makes the check independent of the scale in which the price was
        // stored.
        assertEquals("8", row.getBigDecimal("price").stripTrailingZeros().toPlainString());
        assertEquals("10", bill.getDynamicObjectCollection("billentry").get(2).getBigDecimal("price").stripTrailingZeros().toPlainString());

        DynamicObject strategy = Host.find("plat_quotestrategy", "ST1");
        strategy.set("pricecoverrule", "A");
        SaveServiceHelper.save(new DynamicObject[] {strategy});
        // Same row object as before; under rule "A" the fetched 10 replaces the 8.
        fetch(true);
        assertEquals("10", row.getBigDecimal("price").stripTrailingZeros().toPlainString());
    }

    @Test
    void fetchPriceConditonKeyAndRefusals() {
        Map<String, Object> keys = service.fetchPriceConditonKey(Set.of(org), "demo_salorder", null).get(org);
        // The row fields the strategy needs: id, seq and QS1's match field. result lists the field
        // to be priced.
        assertEquals(List.of("billentry.id", "billentry.seq", "billentry.material"), keys.get("entry"));
        assertEquals(List.of("billentry.price"), keys.get("result"));

        long other = (Long) Host.find("bos_org", "O2").getPkValue();
        String refusal = "获取取价策略失败，未找到销售订单的已审核且启用的取价策略。";
        assertEquals(Map.of("success", false, "message", refusal),
            service.fetchPriceConditonKey(Set.of(other), "demo_salorder", null).get(other));
        assertEquals(Map.of("success", false, "message", refusal),
            service.integrationFetchPrice(Map.of(other, List.of(bill)), "demo_salorder", null).get(other));
        // A single entry with an empty key, since the refusal logs carry no logkey. Any repeat of
        // the same message lands on the same key.
        assertEquals(Map.of("", refusal), logs("B"));

        // a termination field that is no result of the scheme
        DeleteServiceHelper.delete("plat_quotestrategy", new QFilter[] {QFilter.of("1=1")});
        // QS1's only result is priceentryentity.price, so this termination field matches none, and
        // the whole call fails.
        strategy("ST1", "A", null, "priceentryentity.priceceiling");
        assertEquals(Map.of("success", false, "message", "当前取价策略中的取价终止字段在取价方案或者计算策略中已经被删除。"), fetch(false));
    }

    @Test
    void rowsWithoutOrWithSeveralStrategiesAreLoggedAndNotPriced() {
        // A condition that, judging by the outcome below, admits only rows whose material is M1.
        String onlyM1 = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billentry.material\",\"compareType\":\"105\","
            + "\"value\":[{\"value\":\"" + Host.find("bd_material", "M1").getPkValue() + "\"}]}]}}";
        DeleteServiceHelper.delete("plat_quotestrategy", new QFilter[] {QFilter.of("1=1")});
        strategy("ST1", "A", onlyM1);
        // Two strategies with the same condition: the M1 rows hit both, and the M2 row hits
        // neither.
        strategy("ST2", "A", onlyM1);

        // No row gets a price, in either case.
        assertEquals(Set.of("success", "priceposition"), fetch(false).keySet());
        String key = bill.getPkValue() + "__";
        String multi = "获取唯一取价策略失败，命中多条取价策略。";
        assertEquals(Map.of(key + entry(0), multi, key + entry(1), "获取唯一取价策略失败，未满足策略前置条件。", key + entry(2), multi),
            logs("A"));
        // At least one log's JSON lists the hit strategies, and the second entry carries a name
        // built by strategy().
        assertTrue(Host.load("plat_quotelog").stream().anyMatch(l -> l.getString("logjson_tag").contains("策略2：策略ST")));
    }
}
