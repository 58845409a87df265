/*
 * Drives the sale price adjustment bill form through the Forms helpers to check how stair price
 * rows behave under a price row. setUp stores two units and one adjustment bill, then opens it as
 * the view both tests share. That bill has two price rows and a header isstair flag set to true.
 * The tests edit the form with clicks and setValue calls, then compare the texts the form recorded
 * by kind (enable, error, success, tip, confirm) and the stair rows left in the model.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;

class AdjustPriceCommonPluginTest {

    private static final String DT = "sm_salepriceadjust";
    private FormView view;

    @BeforeEach
    void setUp() {
        // Clears every stored record, so each test sees only the units and the bill stored below.
        Host.reset();
        Host.store("bd_measureunits", Map.of("number", "PCS", "name", "个"));
        Host.store("bd_measureunits", Map.of("number", "BOX", "name", "盒"));
        // The bill is stored with isstair true, which the second test relies on when the form
        // refuses to switch it to false; the second price row has no adjpricefloor.
        Object pk = Host.store(DT, Map.of("billno", "ADJ-1", "billstatus", "A", "isstair", true, "priceentryentity", List.of(
                Map.of("unit", "PCS", "adjprice", 10, "adjpricefloor", 5), Map.of("unit", "PCS", "adjprice", 20)))).getPkValue();
        view = Forms.openBill(DT, pk, Map.of());
    }

    /**
     * Reads subentryentity_a from the model on every call, so it reflects rows added or cleared
     * since the last call.
     */
    private DynamicObjectCollection stairs() {
        return view.getModel().getEntryEntity("subentryentity_a");
    }

    /**
     * Joins the start, end, price and unit number of one stair row into a list string such as "[0,
     * 10, 9, BOX]", so two rows can be compared in one assertion.
     */
    private String stairRow(int row) {
        return List.of(stairs().get(row).getString("stairqtystart_a"), stairs().get(row).getString("stairqtyend_a"),
                stairs().get(row).getString("stairprice_a"), stairs().get(row).getDynamicObject("unitid_a").getString("number")).toString();
    }

    @Test
    void editsAndChecksStairPrices() {
        Forms.clickRow(view, "priceentryentity", 0);
        Forms.setValue(view, "isstairprice_adj", true);
        Forms.setValue(view, "stairqtyend_a", 10, 0);
        Forms.setValue(view, "stairprice_a", 9, 0);
        Forms.addRow(view, "subentryentity_a");
        // Row 1 starts at 12 while row 0 ends at 10, so the first check records the gap error;
        // after the start is set to 10, the second check records success.
        Forms.setValue(view, "stairqtystart_a", 12, 1);
        Forms.setValue(view, "stairprice_a", 8, 1);
        Forms.clickItem(view, "advcontoolbarap1", "staircheck");
        Forms.setValue(view, "stairqtystart_a", 10, 1);
        Forms.clickItem(view, "advcontoolbarap1", "staircheck");
        // Only the last entry enables the stair toolbar items, after isstairprice_adj was turned
        // on; every earlier entry records a disable.
        assertEquals(List.of("false staircheck, stairaddrow, stairinsertrow, stairdeletrow", "false remark_src",
                "false row -1 isstairprice_src", "false staircheck, stairaddrow, stairinsertrow, stairdeletrow",
                "true staircheck, stairaddrow, stairinsertrow, stairdeletrow"), Forms.texts(view, "enable"));
        assertEquals(List.of("阶梯价格行的“阶梯数量(从)”必须等于上一行的“阶梯数量(至)”。"), Forms.texts(view, "error"));
        assertEquals(List.of("未发现错误。"), Forms.texts(view, "success"));
        // Changing the price row's unit to BOX rewrites the unit on both stair rows and keeps
        // start, end and price; row 1's end reads 0 because it was never set.
        Forms.setValue(view, "unit", "BOX");
        assertEquals("[0, 10, 9, BOX][10, 0, 8, BOX]", stairRow(0) + stairRow(1));
    }

    @Test
    void refusesHeaderNoAndAsksBeforeClearingStairs() {
        Forms.setValue(view, "isstairprice_adj", true);
        // The header is refused with a tip while a row still keeps stair prices, and isstair stays
        // true.
        Forms.setValue(view, "isstair", false);
        assertEquals(List.of("仅当所有行均不维护阶梯价格时，允许修改为“否”。"), Forms.texts(view, "tip"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isstair"));
        // Turning the row flag off asks a YesNo confirm keyed by isstairprice_adj: No keeps true
        // and the one stair row that exists without any addRow call, while Yes clears the flag and
        // leaves 0 rows.
        Forms.setValue(view, "isstairprice_adj", false);
        assertEquals(List.of("切换将清空阶梯价格数据，是否继续？ [YesNo, isstairprice_adj]"), Forms.texts(view, "confirm"));
        Forms.answer(view, false);
        assertEquals(List.of(Boolean.TRUE, 1), List.of(view.getModel().getValue("isstairprice_adj"), stairs().size()));
        Forms.setValue(view, "isstairprice_adj", false);
        Forms.answer(view, true);
        assertEquals(List.of(Boolean.FALSE, 0), List.of(view.getModel().getValue("isstairprice_adj"), stairs().size()));
        Forms.clickItem(view, "advcontoolbarap1", "staircheck");
        // Index 1 because the first tip is the isstair refusal from earlier in this test.
        assertEquals("阶梯价格分录需要至少有1行数据。", Forms.texts(view, "tip").get(1));
    }
}
