/*
 * Checks StairPriceHelper.getCheckStairPrice on stair tables built through Host, with the floor
 * and ceiling prices passed as whole numbers. A result of 0 means the table passed, any other code
 * names one broken rule, and getDetailMsg turns a code into its message, an empty string for 0.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;

class StairPriceHelperTest {

    /** Stair rows of an adjustment price row, each {from, to, price}. */
    private static DynamicObjectCollection stairs(long[]... rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long[] r : rows) {
            list.add(Map.of("stairqtystart_a", r[0], "stairqtyend_a", r[1], "stairprice_a", r[2]));
        }
        // Builds a pm_purpriceadjust bill with one price row and returns that row's
        // subentryentity_a collection, which is where the helper expects stair rows.
        return Host.create("pm_purpriceadjust", Map.of("priceentryentity", List.of(Map.of("subentryentity_a", list))))
                .getDynamicObjectCollection("priceentryentity").get(0).getDynamicObjectCollection("subentryentity_a");
    }

    private static int check(long floor, long ceiling, DynamicObjectCollection rows) {
        return StairPriceHelper.getCheckStairPrice(BigDecimal.valueOf(floor), BigDecimal.valueOf(ceiling), rows);
    }

    @Test
    void checksAndSortsStairTable() {
        DynamicObjectCollection rows = stairs(new long[] {10, 0, 8}, new long[] {0, 10, 9});
        // The check also sorts the rows in place by start quantity, so the row starting at 10 with
        // price 8 moves to second place.
        assertEquals(0, check(5, 20, rows));
        assertEquals(List.of("0", "10"), List.of(rows.get(0).getString("stairqtystart_a"), rows.get(1).getString("stairqtystart_a")));
        assertEquals("8", rows.get(1).getString("stairprice_a"));
        assertEquals("", StairPriceHelper.getDetailMsg(0));
    }

    @Test
    void refusesEachBrokenRule() {
        assertEquals(-1, check(0, 0, stairs()));
        assertEquals("阶梯价格分录需要至少有1行数据。", StairPriceHelper.getDetailMsg(-1));
        // Each case breaks one rule: a zero price gives 100, a price under the floor gives 200, a
        // price over the ceiling gives 300, and an end equal to its start gives 400.
        assertEquals(100, check(0, 0, stairs(new long[] {0, 10, 0})));
        assertEquals(200, check(5, 0, stairs(new long[] {0, 10, 4})));
        // The same row passes with floor 0, and ceiling 0 refuses nothing, so 200 above came from
        // the floor alone.
        assertEquals(0, check(0, 0, stairs(new long[] {0, 10, 4})));
        assertEquals(300, check(0, 20, stairs(new long[] {0, 10, 21})));
        assertEquals(400, check(0, 0, stairs(new long[] {10, 10, 1})));
        // A start as large as 9999999999999 gives 800 even though the first row is valid.
        assertEquals(800, check(0, 0, stairs(new long[] {0, 10, 1}, new long[] {9999999999999L, 0, 1})));
        // After sorting, the row from 0 to 0 comes first and is followed by another row, which
        // gives 600.
        assertEquals(600, check(0, 0, stairs(new long[] {10, 20, 1}, new long[] {0, 0, 1})));
        DynamicObjectCollection gap = stairs(new long[] {0, 10, 1}, new long[] {12, 20, 1});
        // A start of 12 after an end of 10 leaves a gap and gives 700, and the rows keep their
        // values.
        assertEquals(700, check(0, 0, gap));
        assertEquals("12", gap.get(1).getString("stairqtystart_a"));
        assertEquals("阶梯价格行的“阶梯数量(从)”必须等于上一行的“阶梯数量(至)”。", StairPriceHelper.getDetailMsg(700));
    }
}
