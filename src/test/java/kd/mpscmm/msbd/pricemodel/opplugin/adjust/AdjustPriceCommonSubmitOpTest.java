/*
 * Drives the submit operation of pm_purpriceadjust bills through Host and checks what it stores or
 * refuses. Each test resets Host and builds a bill in status A from price rows. Each row has a
 * floor, a ceiling of 20, an expiry date and optional stair sub-rows. A passing bill is read back
 * with Host.dump to check its status, expiry times and stair order. A failing bill yields one
 * message per broken price row and nothing is stored.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

class AdjustPriceCommonSubmitOpTest {

    private static final String DT = "pm_purpriceadjust";

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    private static Map<String, Object> stair(int from, int to, int price) {
        return Map.of("stairqtystart_a", from, "stairqtyend_a", to, "stairprice_a", price);
    }

    private static Map<String, Object> row(int floor, Object... stairs) {
        // A row is flagged as stair-priced only when at least one stair is passed, so row(0) is a
        // plain price row; its expiry date has no time of day.
        return Map.of("adjpricefloor", floor, "adjpriceceiling", 20, "isstairprice_adj", stairs.length > 0,
                "adjpriceexpirydate", "2026-12-31", "subentryentity_a", List.of(stairs));
    }

    private static OpResult submit(String billno, Object... rows) {
        DynamicObject bill = Host.create(DT, Map.of("billno", billno, "billstatus", "A", "priceentryentity", List.of(rows)));
        return Host.runOperation(DT, "submit", new DynamicObject[] {bill});
    }

    @Test
    void submitClosesExpiryDayAndOpensLastTier() {
        // Worked case: the first row's stairs arrive as 10→0 at 8, then 0→10 at 9. After submit
        // the 0→10 tier comes first, and the other tier, whose end was 0, gets 9999999999999 as
        // its end. Both rows' expiry dates gain 23:59:59.
        OpResult result = submit("B1", row(5, stair(10, 0, 8), stair(0, 10, 9)), row(0));
        assertTrue(result.success, result.toString());
        Map<String, Object> stored = Host.dump(Host.find(DT, "B1"));
        assertEquals("B", stored.get("billstatus"));
        List<?> rows = (List<?>) stored.get("priceentryentity");
        Map<?, ?> first = (Map<?, ?>) rows.get(0);
        assertEquals("2026-12-31 23:59:59", first.get("adjpriceexpirydate"));
        assertEquals("2026-12-31 23:59:59", ((Map<?, ?>) rows.get(1)).get("adjpriceexpirydate"));
        List<?> stairs = (List<?>) first.get("subentryentity_a");
        assertEquals("[0, 10, 9]", List.of(((Map<?, ?>) stairs.get(0)).get("stairqtystart_a"), ((Map<?, ?>) stairs.get(0)).get("stairqtyend_a"), ((Map<?, ?>) stairs.get(0)).get("stairprice_a")).toString());
        assertEquals("9999999999999", ((Map<?, ?>) stairs.get(1)).get("stairqtyend_a"));
    }

    @Test
    void submitRefusesBrokenStairRowsOfEachEntry() {
        // Row 1 breaks continuity, since its second tier starts at 12 while the previous one ends
        // at 10. Row 2 has a stair price of 4, under its floor of 5. Both are reported in row
        // order, and the bill is never stored.
        OpResult result = submit("B2", row(0, stair(0, 10, 9), stair(12, 20, 8)), row(5, stair(0, 10, 4)));
        assertFalse(result.success);
        assertEquals(List.of("第1行价格明细的阶梯价格子分录维护有误：阶梯价格行的“阶梯数量(从)”必须等于上一行的“阶梯数量(至)”。",
                "第2行价格明细的阶梯价格子分录维护有误：阶梯价格不能小于最低限价。"), result.texts());
        assertNull(Host.find(DT, "B2"));
    }
}
