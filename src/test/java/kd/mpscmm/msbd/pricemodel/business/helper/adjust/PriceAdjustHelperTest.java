/*
 * Checks the round trip between a sale price list and its adjustment bills through
 * PriceAdjustHelper. setUp stores one list, SPL-1, with customer C1 and two price rows: M1 with
 * two stair bands and M2 with none. cusMap builds the parameter map every helper call reads,
 * naming the target entity, the source bills and the head, customer and price fields to copy.
 * genAdjustBill turns the list into unsaved adjustment bills, batchGenAdjustBill applies a form's
 * bulk rule and saves bills plus a log, and priceWriteBack folds an adjustment back into the list.
 * Host.reset runs before every test, so stored rows never leak between tests.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.bos.orm.query.QFilter;

class PriceAdjustHelperTest {

    /**
     * The entity key passed as cusMap's entityid sets the direction of a call: ADJUST builds
     * adjustment bills from the list, and LIST writes an adjustment back to the list.
     */
    private static final String LIST = "sm_salepricelist";
    private static final String ADJUST = "sm_salepriceadjust";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.store("bos_org", Map.of("number", "O1", "name", "销售组织"));
        Host.store("bd_currency", Map.of("number", "CNY", "name", "人民币", "priceprecision", 2));
        Host.store("bd_taxrate", Map.of("number", "T13", "name", "13%", "taxrate", 13));
        Host.store("bd_customer", Map.of("number", "C1", "name", "客户一"));
        Host.store("bd_customer", Map.of("number", "C2", "name", "客户二"));
        Host.store("bd_measureunits", Map.of("number", "PCS", "name", "个"));
        // Each material is stored both as base material and as sales info whose masterid points
        // back to it; the tests pass the sales-info primary key as the material filter.
        for (String m : new String[] {"M1", "M2"}) {
            Host.store("bd_material", Map.of("number", m, "name", m));
            Host.store("bd_materialsalinfo", Map.of("number", m, "name", m, "masterid", m));
        }
        // SPL-1 is the only stored list, so every bill built in these tests comes from it and
        // every write-back lands on it.
        Host.store(LIST, Map.of("number", "SPL-1", "org", "O1", "currency", "CNY", "isstair", true, "applymaterial", "A", "remark", "r1",
                "customerentryentity", List.of(Map.of("customer", "C1")),
                "priceentryentity", List.of(row("M1", 100, true), row("M2", 50, false))));
    }

    /**
     * Builds one price row in which priceandtax is price times 1.13, matching the 13 tax rate: 100
     * gives 113.0 and 50 gives 56.5. Only stair rows get two salstairprice bands, 0 to 10 at the
     * full price and 10 upward at price minus 5, so M1's second band is 95.
     */
    private static Map<String, Object> row(String material, int price, boolean stair) {
        // The Map.of result is copied into a HashMap because Map.of is immutable and the put below
        // would fail on it.
        Map<String, Object> row = new HashMap<>(Map.of("material", material, "unit", "PCS", "price", price, "priceandtax", price * 113 / 100.0, "taxrateid", "T13",
                "taxrate", 13, "pricefloor", 10, "priceeffectdate", "2026-01-01", "priceexpirydate", "2026-12-31", "isstairprice", stair));
        if (stair) {
            row.put("salstairprice", List.of(Map.of("stairqtystart", 0, "stairqtyend", 10, "unitid", "PCS", "stairprice", price),
                    Map.of("stairqtystart", 10, "stairqtyend", 9999999999999L, "unitid", "PCS", "stairprice", price - 5)));
        }
        return row;
    }

    /** The parameters a price-list caller passes for the sale list SPL-1. */
    private static Map<String, Object> cusMap(String entityId) {
        Map<String, Object> cusMap = new HashMap<>();
        cusMap.put("entityid", entityId);
        // The list is looked up again on every call, so each map sees what is stored at that
        // moment; the write-back tests replace bills with an adjustment bill.
        cusMap.put("bills", new DynamicObject[] {Host.find(LIST, "SPL-1")});
        cusMap.put("headfield", new String[] {"org", "currency", "istax", "applymaterial"});
        cusMap.put("cusfield", new String[] {"customer"});
        cusMap.put("pricefield", new String[] {"material", "unit", "price", "priceandtax", "taxrateid", "pricefloor", "priceceiling",
                "priceeffectdate", "priceexpirydate"});
        return cusMap;
    }

    /**
     * Reads row number row of a dumped entry; Host.dump yields plain lists and maps, hence the
     * casts.
     */
    private static Map<?, ?> at(Map<String, Object> bill, String entry, int row) {
        return (Map<?, ?>) ((List<?>) bill.get(entry)).get(row);
    }

    @Test
    void genAdjustBillCopiesChosenRows() {
        Map<String, Object> cusMap = cusMap(ADJUST);
        // selectrows "1," picks only row index 1, so the bill holds just M2, renumbered with seq
        // 1.
        cusMap.put("selectrows", "1,");
        Map<String, Object> bill = Host.dump(PriceAdjustHelper.genAdjustBill(cusMap).get(0));
        // Head values are copied from the list; billstatus, adjustmode and validstatus all start
        // as "A", and the list remark fills both remark_src and remark_adj.
        assertEquals(List.of("SPL-1", "O1", "CNY", "A", true, "A", "A", "r1", "r1"), List.of(bill.get("salepricelist"), bill.get("org"),
                bill.get("currency"), bill.get("billstatus"), bill.get("isstair"), bill.get("adjustmode"), bill.get("validstatus"),
                bill.get("remark_src"), bill.get("remark_adj")));
        // The bill number is the upper-cased adjustment entity key followed by a dash.
        assertTrue(((String) bill.get("billno")).startsWith("SM_SALEPRICEADJUST-"));
        assertEquals(List.of("C1", "A"), List.of(at(bill, "customerentryentity", 0).get("customer"), at(bill, "customerentryentity", 0).get("cusadjustflag")));
        Map<?, ?> row = at(bill, "priceentryentity", 0);
        assertEquals(1, ((List<?>) bill.get("priceentryentity")).size());
        // The copied row is flagged "A"; adjprice and adjpriceandtax take the list's 50 and 56.5,
        // and isstairprice_adj carries the row's false stair flag.
        assertEquals(List.of(1, "M2", "A", "50", "56.5", "T13", "13", false), List.of(row.get("seq"), row.get("material"), row.get("adjustflag"),
                row.get("adjprice"), row.get("adjpriceandtax"), row.get("adjtaxrateid"), row.get("taxrate"), row.get("isstairprice_adj")));

        // Without selectrows, a material id narrows the rows instead. M1's sales-info key keeps
        // only M1, whose bands are copied into both subentryentity_a and subentryentity_s, giving
        // a start of 0, an end of 10 and a second-band price of 95.
        cusMap.remove("selectrows");
        cusMap.put("material", Host.find("bd_materialsalinfo", "M1").getPkValue());
        DynamicObject m1 = PriceAdjustHelper.genAdjustBill(cusMap).get(0).getDynamicObjectCollection("priceentryentity").get(0);
        assertEquals(List.of("0", "10", "95"), List.of(m1.getDynamicObjectCollection("subentryentity_a").get(0).getString("stairqtystart_a"),
                m1.getDynamicObjectCollection("subentryentity_s").get(0).getString("stairqtyend_s"),
                m1.getDynamicObjectCollection("subentryentity_a").get(1).getString("stairprice_a")));

        // An id that matches no list row still yields a bill, with one new row flagged "B" and a
        // fixed default expiry date.
        cusMap.put("material", 1L);
        Map<?, ?> added = at(Host.dump(PriceAdjustHelper.genAdjustBill(cusMap).get(0)), "priceentryentity", 0);
        assertEquals(List.of("B", "2099-12-31"), List.of(added.get("adjustflag"), added.get("adjpriceexpirydate")));
    }

    /**
     * Opens the batch-adjust form for org O1 with an adjustment mode and the one value field that
     * mode reads, for example "uppercent" together with priceupper.
     */
    private static FormView batchForm(String mode, String field, int value) {
        FormView view = Forms.openBill("plat_pricebatchadjust", null, Map.of());
        Forms.setValue(view, "org", "O1");
        Forms.setValue(view, "priceadjmode", mode);
        Forms.setValue(view, field, value);
        return view;
    }

    @Test
    void batchGenAdjustBillSavesBillsLogAndOpensTheirList() {
        // Up by 10 percent: M1 goes from 100 to 110 and 110 × 1.13 = 124.3; M2 goes from 50 to 55
        // and 55 × 1.13 = 62.15.
        FormView view = batchForm("uppercent", "priceupper", 10);
        Map<String, Object> cusMap = cusMap(ADJUST);
        cusMap.put("changemode", "B");
        PriceAdjustHelper.batchGenAdjustBill(cusMap, view.getModel().getDataEntity(), view);
        // The helper writes its outcome into cusMap under adjustresult, so the caller learns
        // success without a return value.
        assertEquals(Boolean.TRUE, cusMap.get("adjustresult"));
        List<DynamicObject> bills = Host.load(ADJUST);
        assertEquals(1, bills.size());
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("priceentryentity");
        assertEquals(List.of("110", "124.3", "55", "62.15"), List.of(rows.get(0).getString("adjprice"), rows.get(0).getString("adjpriceandtax"),
                rows.get(1).getString("adjprice"), rows.get(1).getString("adjpriceandtax")));
        // batchadjnumber ties the saved bills to the log row, which keeps the mode and value as
        // strings.
        String batchNo = bills.get(0).getString("batchadjnumber");
        DynamicObject log = Host.load("plat_priceadjustlog").get(0);
        assertEquals(List.of(batchNo, ADJUST, "uppercent", "10"), List.of(log.getString("batchadjnumber"), log.getString("adjustentity"),
                log.getString("priceadjmode"), log.getString("pricevalue")));
        // On success the adjustment list opens in a new main tab, filtered to this batch number
        // and carrying the org's primary key as a parameter; its child view shows the one saved
        // bill.
        assertEquals(List.of("list sm_salepriceadjust (MainNewTabPage) {\"org\":" + Host.find("bos_org", "O1").getPkValue()
                + "} filter [batchadjnumber = " + batchNo + "]"), Forms.texts(view, "form"));
        assertEquals(1, Forms.rows(Forms.child(view)).size());
    }

    @Test
    void batchGenAdjustBillRefusesOutOfRangeResult() {
        // Down by a fixed 60: M1 becomes 40, but M2 becomes -10, so one of the two rows fails. The
        // message names the list and material, and neither bills nor a log are saved.
        FormView view = batchForm("down", "price", 60);
        Map<String, Object> cusMap = cusMap(ADJUST);
        PriceAdjustHelper.batchGenAdjustBill(cusMap, view.getModel().getDataEntity(), view);
        assertEquals(Boolean.FALSE, cusMap.get("adjustresult"));
        assertEquals(List.of("共2条数据，存在错误数据1条，批量调整执行失败。\n      价目表 SPL-1 物料 M2 计算后结果小于等于【0】或超过数值上限【9999999999999】。\n"),
                Forms.texts(view, "message"));
        assertTrue(Host.load(ADJUST).isEmpty() && Host.load("plat_priceadjustlog").isEmpty());

        // down by 100 percent leaves no price either
        FormView percent = batchForm("downpercent", "pricedownper", 100);
        // cusMap is reused, and adjustresult is rewritten by the second call.
        PriceAdjustHelper.batchGenAdjustBill(cusMap, percent.getModel().getDataEntity(), percent);
        assertEquals(Boolean.FALSE, cusMap.get("adjustresult"));
        assertTrue(Forms.texts(percent, "message").get(0).startsWith("共2条数据，存在错误数据2条，批量调整执行失败。"));
        assertTrue(Host.load(ADJUST).isEmpty());
    }

    @Test
    void priceWriteBackAppliesApprovedBill() {
        // Without selectrows or a material filter every row is copied. The edits below mark C1
        // "C", add C2 as "B", raise M1 to 120 with a second band of 90, and append a new M2 row
        // flagged "B" at 40 before saving.
        DynamicObject adjust = PriceAdjustHelper.genAdjustBill(cusMap(ADJUST)).get(0);
        adjust.set("remark_adj", "r2");
        DynamicObjectCollection customers = adjust.getDynamicObjectCollection("customerentryentity");
        customers.get(0).set("cusadjustflag", "C");
        DynamicObject c2 = customers.addNew();
        c2.set("customer", Host.find("bd_customer", "C2"));
        c2.set("cusadjustflag", "B");
        DynamicObjectCollection rows = adjust.getDynamicObjectCollection("priceentryentity");
        rows.get(0).set("adjprice", new java.math.BigDecimal(120));
        DynamicObjectCollection stairs = rows.get(0).getDynamicObjectCollection("subentryentity_a");
        stairs.get(1).set("stairprice_a", new java.math.BigDecimal(90));
        DynamicObject added = rows.addNew();
        added.set("adjustflag", "B");
        added.set("material", Host.find("bd_materialsalinfo", "M2"));
        added.set("adjprice", new java.math.BigDecimal(40));
        SaveServiceHelper.save(new DynamicObject[] {adjust});

        Map<String, Object> cusMap = cusMap(LIST);
        // The bill is read back after saving so that its rows carry stored ids. priceWriteBack
        // returns list objects without saving them, hence the save that follows.
        DynamicObject approved = Host.find(ADJUST, adjust.getString("billno"));
        cusMap.put("bills", new DynamicObject[] {approved});
        List<DynamicObject> lists = PriceAdjustHelper.priceWriteBack(cusMap);
        SaveServiceHelper.save(lists.toArray(new DynamicObject[0]));
        Map<String, Object> list = Host.dump(Host.find(LIST, "SPL-1"));
        // remark_adj becomes the list remark. The customer flagged "C" is gone and C2 remains with
        // seq 1. M1 takes the adjusted price, the bill number and the new band price. The "B" row
        // is appended as the third row, and its new list id is written back to the bill row's
        // srcpriceentryid.
        assertEquals("r2", list.get("remark"));
        assertEquals(List.of(1, "C2"), List.of(at(list, "customerentryentity", 0).get("seq"), at(list, "customerentryentity", 0).get("customer")));
        assertEquals(1, ((List<?>) list.get("customerentryentity")).size());
        Map<?, ?> first = at(list, "priceentryentity", 0);
        assertEquals(List.of("120", adjust.getString("billno"), "90"), List.of(first.get("price"), first.get("adjustbillno"),
                ((Map<?, ?>) ((List<?>) first.get("salstairprice")).get(1)).get("stairprice")));
        Map<?, ?> third = at(list, "priceentryentity", 2);
        assertEquals(List.of(3, "M2", "40"), List.of(third.get("seq"), third.get("material"), third.get("price")));
        assertEquals(third.get("id"), approved.getDynamicObjectCollection("priceentryentity").get(2).getLong("srcpriceentryid"));
    }

    @Test
    void priceWriteBackKeepsChangedListValueAndRefusesDeletedList() {
        // This adjustment bill is built and passed in without being saved, while the stored list's
        // remark is changed in between.
        DynamicObject adjust = PriceAdjustHelper.genAdjustBill(cusMap(ADJUST)).get(0);
        adjust.set("remark_adj", "r2");
        DynamicObject stored = Host.find(LIST, "SPL-1");
        stored.set("remark", "changed");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        Map<String, Object> cusMap = cusMap(LIST);
        cusMap.put("bills", new DynamicObject[] {adjust});
        // The remark changed on the list wins over the bill's r2.
        assertEquals("changed", PriceAdjustHelper.priceWriteBack(cusMap).get(0).getString("remark"));

        // Once the list is deleted, write-back stops with a KDBizException instead of returning
        // nothing.
        DeleteServiceHelper.delete(LIST, new QFilter[] {new QFilter("number", "=", "SPL-1")});
        KDBizException e = assertThrows(KDBizException.class, () -> PriceAdjustHelper.priceWriteBack(cusMap));
        assertEquals("无法找到原价目表，可能原价目表已经被删除。", e.getMessage());
    }
}
