/*
 * Runs the dimension price list operations end to end through Host. Apply bills write rows into
 * msbd_dimensionpricelist on save and move their row status on submit and audit. Adjust bills
 * change or add price list rows only on valid. Setup stores one org, an ADMIN user, materials, a
 * customer, a unit, a price type, members MAT and CUS, field mappings and three dimensions, of
 * which D-OFF is disabled. priceRow finds rows again by material number. The cases cover row keys,
 * header copying, clearing by dimension, date and limit checks, duplicate keys, profit centers,
 * audit stamps and open adjustments.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class DimensionPriceListOpTest {

    private static final String PL = "msbd_dimensionpricelist";
    private static final String APPLY = "msbd_dimensionpricelist_apply";
    private static final String ADJUST = "msbd_dimensionpricelist_adjust";
    /**
     * Filled with the 1-based number of the clashing row in the bill being saved.
     */
    private static final String DUPLICATE = "第%s行在同一组织+价格类型+价格维度+价格维度对应的值+计量单位+币种+价格生效时间+价格失效时间存在重复的价格，请修改！";
    private static final String ADJUSTING = "只有数据状态为“已审核”且不正在调价的价目表允许进行调价。";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.store("bos_org", Map.of("number", "ORG"));
        // This user is later asserted as the auditor and creator of price list rows.
        Host.store("bos_user", Map.of("id", 1L, "number", "ADMIN"));
        Host.store("bd_material", Map.of("number", "M1"));
        Host.store("bd_material", Map.of("number", "M2"));
        Host.store("bd_customer", Map.of("number", "C1"));
        Host.store("bd_measureunits", Map.of("number", "PCS"));
        Host.store("msbd_pricelisttype", Map.of("number", "PLT"));
        Host.store("msbd_pricedimmem", Map.of("number", "MAT", "sign", "material", "signname", "物料"));
        Host.store("msbd_pricedimmem", Map.of("number", "CUS", "sign", "customer", "signname", "客户"));
        // Maps the price model's material and customer to price list fields of the same name; the
        // pca list gets a mapping with no columns.
        mapping("msbd_dimensionpricelist", "material", "material", "customer", "customer");
        mapping("pca_dimensionpricelist");
        Host.store("msbd_pricedimension", Map.of("number", "D-MAT", "enable", "1", "entryentity", List.of(Map.of("pricedimmem", "MAT"))));
        Host.store("msbd_pricedimension", Map.of("number", "D-CUS", "enable", "1", "entryentity", List.of(Map.of("pricedimmem", "CUS"))));
        Host.store("msbd_pricedimension", Map.of("number", "D-OFF", "enable", "0", "entryentity", List.of(Map.of("pricedimmem", "MAT"))));
    }

    /** An enabled field mapping of the price list to the price model: price model field, price list field, ... */
    public static void mapping(String priceList, String... cols) {
        // Registers the expense entity and the price list as entity objects, then one enabled
        // mapping whose columns come in pairs: model field, then list field.
        Host.store("bos_entityobject", Map.of("id", "msbd_pricetax_expenses"));
        Host.store("bos_entityobject", Map.of("id", priceList));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < cols.length; i += 2) {
            rows.add(Map.of("targetobjcol", cols[i], "sourcebillcol", cols[i + 1]));
        }
        Host.store("sbs_billfieldmapping", Map.of("targetobj", "msbd_pricetax_expenses", "sourcebill", priceList, "isenable", true, "colsmap", rows));
    }

    private static Map<String, Object> row(String material, Object price, String effect, String expiry) {
        // Every row carries a unit and customer C1 whatever the dimension, so save must clear the
        // fields the dimension lacks. A HashMap is returned so tests can remove or add fields.
        // price and priceandtax are always equal here.
        Map<String, Object> row = new HashMap<>(Map.of("material", material, "unit", "PCS", "customer", "C1", "pricelisttype", "PLT",
                "price", price, "priceandtax", price, "priceeffecttime", effect, "priceexpirytime", expiry));
        return row;
    }

    private static DynamicObject bill(String entity, String dimension, List<Map<String, Object>> rows) {
        return Host.create(entity, Map.of("org", "ORG", "dimension", dimension, "entryentity", rows));
    }

    private static OpResult run(String entity, String op, DynamicObject bill) {
        return Host.runOperation(entity, op, new DynamicObject[] {bill});
    }

    private static DynamicObject priceRow(String material) {
        // Scans all stored price list rows and returns the first whose material number matches.
        // Rows without a material are skipped, and null means no match.
        for (DynamicObject row : Host.load(PL)) {
            if (row.getDynamicObject("material") != null && material.equals(row.getDynamicObject("material").getString("number"))) {
                return row;
            }
        }
        return null;
    }

    /** An adjust bill of the price row: its fields, with the adjusted price and dates. */
    private static DynamicObject adjustOf(DynamicObject priceRow, Object newPrice) {
        Map<String, Object> entry = new HashMap<>(row(priceRow.getDynamicObject("material").getString("number"), newPrice, "2026-01-01", "2026-12-31"));
        // The adjust entry points at the price row by its primary key. The adjusted price, tax
        // price and dates are set next to the copied fields, with the dates unchanged.
        entry.put("pricelistentryid", priceRow.getPkValue());
        entry.put("price_adj", newPrice);
        entry.put("priceandtax_adj", newPrice);
        entry.put("priceeffecttime_adj", "2026-01-01");
        entry.put("priceexpirytime_adj", "2026-12-31");
        return bill(ADJUST, "D-MAT", List.of(entry));
    }

    private static DynamicObject auditedApply() {
        DynamicObject apply = bill(APPLY, "D-MAT", List.of(row("M1", 10, "2026-01-01", "2026-12-31")));
        // Runs save, submit, then audit, and each must succeed.
        assertTrue(run(APPLY, "save", apply).success);
        assertTrue(run(APPLY, "submit", apply).success);
        assertTrue(run(APPLY, "audit", apply).success);
        return apply;
    }

    @Test
    void saveBuildsKeysSyncsHeaderAndClearsOtherDimensions() {
        DynamicObject apply = bill(APPLY, "D-MAT", List.of(row("M1", 10, "2026-01-01", "2026-12-31"), row("M2", 20, "2026-01-01", "2026-12-31")));
        assertTrue(run(APPLY, "save", apply).success);
        DynamicObject first = priceRow("M1");
        // Save copies org and dimension from the header into each row, sets rowstatus A and links
        // the row back to the bill through applyid.
        assertEquals("ORG", first.getDynamicObject("roworg").getString("number"));
        assertEquals("D-MAT", first.getDynamicObject("rowdimension").getString("number"));
        assertEquals("A", first.getString("rowstatus"));
        assertEquals(apply.getPkValue(), first.getLong("applyid"));
        // D-MAT has material only, so customer is cleared, while unit stays and feeds the key.
        assertNull(first.getDynamicObject("customer"));
        assertNotNull(first.getDynamicObject("unit"));
        String dimensionKey = first.getString("dimensionkey");
        // The dimension key is the SHA-256 Base64 of the material and unit primary keys joined by
        // "_"; either order is accepted.
        assertTrue(dimensionKey.equals(CommonUtils.getSHA256Base64Str(first.getDynamicObject("material").getPkValue() + "_" + first.getDynamicObject("unit").getPkValue()))
                || dimensionKey.equals(CommonUtils.getSHA256Base64Str(first.getDynamicObject("unit").getPkValue() + "_" + first.getDynamicObject("material").getPkValue())));
        assertFalse(first.getString("priceuniquekey").equals(priceRow("M2").getString("priceuniquekey")));
        assertTrue(run(APPLY, "submit", apply).success);
        assertEquals("B", priceRow("M1").getString("rowstatus"));

        // Under D-CUS the customer is kept and material and unit are cleared; this is the third
        // row loaded.
        DynamicObject byCustomer = bill(APPLY, "D-CUS", List.of(row("M2", 5, "2026-01-01", "2026-12-31")));
        assertTrue(run(APPLY, "save", byCustomer).success);
        DynamicObject customerRow = Host.load(PL).get(2);
        assertEquals("C1", customerRow.getDynamicObject("customer").getString("number"));
        assertNull(customerRow.getDynamicObject("material"));
        assertNull(customerRow.getDynamicObject("unit"));
    }

    @Test
    void refusesEmptyDimensionFieldWrongDatesAndLimits() {
        Map<String, Object> noUnit = row("M1", 10, "2026-01-01", "2026-12-31");
        noUnit.remove("unit");
        assertEquals(List.of("第1行计量单位不能为空，请检查。"), run(APPLY, "save", bill(APPLY, "D-MAT", List.of(noUnit))).texts());
        // Row 2 takes effect on 06-01 but expires on 05-31, one day earlier.
        OpResult dates = run(APPLY, "save", bill(APPLY, "D-MAT", List.of(row("M1", 10, "2026-01-01", "2026-12-31"), row("M2", 10, "2026-06-01", "2026-05-31"))));
        assertEquals(List.of("分录第“2”行价格生效日期需小于等于价格失效日期。"), dates.texts());
        // Floor 150 is over ceiling 100, and price 200 is over the ceiling, so row 1 gets both
        // messages, limits first.
        Map<String, Object> limits = row("M1", 200, "2026-01-01", "2026-12-31");
        limits.put("pricefloor", 150);
        limits.put("priceceiling", 100);
        OpResult limit = run(APPLY, "save", bill(APPLY, "D-MAT", List.of(limits)));
        assertEquals(List.of("分录第“1”行最高限价应大于等于最低限价。", "分录第“1”行含税单价应小于等于最高限价。"), limit.texts());
        // The same key appears twice in one bill, so the later row, 2, is flagged.
        OpResult twice = run(APPLY, "save", bill(APPLY, "D-MAT", List.of(row("M1", 10, "2026-01-01", "2026-12-31"), row("M1", 11, "2026-01-01", "2026-12-31"))));
        assertEquals(List.of(String.format(DUPLICATE, 2)), twice.texts());
        // None of the refused saves left a row in the price list.
        assertTrue(Host.load(PL).isEmpty());
    }

    @Test
    void refusesKeysInPriceListOrOpenAdjustment() {
        DynamicObject apply = auditedApply();
        assertTrue(run(APPLY, "save", apply).success, "the bill's own rows are no clash");
        // Row 2 (M1) repeats the stored row of the audited bill, so it is flagged; row 1 (M2) is
        // new.
        OpResult clash = run(APPLY, "save", bill(APPLY, "D-MAT", List.of(row("M2", 1, "2026-01-01", "2026-12-31"), row("M1", 12, "2026-01-01", "2026-12-31"))));
        assertEquals(List.of(String.format(DUPLICATE, 2)), clash.texts());
        DynamicObject adjust = adjustOf(priceRow("M1"), 12);
        // The adjustment moves M1 to 2027 and is saved but not made valid. A new apply for M1 in
        // 2027 then clashes with it, as row 1.
        adjust.getDynamicObjectCollection("entryentity").get(0).set("priceeffecttime_adj", Host.parseDate("2027-01-01"));
        adjust.getDynamicObjectCollection("entryentity").get(0).set("priceexpirytime_adj", Host.parseDate("2027-12-31"));
        assertTrue(run(ADJUST, "save", adjust).success);
        OpResult open = run(APPLY, "save", bill(APPLY, "D-MAT", List.of(row("M1", 13, "2027-01-01", "2027-12-31"))));
        assertEquals(List.of(String.format(DUPLICATE, 1)), open.texts());
    }

    @Test
    void pcaBillsCarryTheProfitCenterIntoRowsAndKeys() {
        Host.store("msbd_pricelistadjust_rel", Map.of("dimensionprice", "pca_dimensionpricelist",
                "dimensionpriceapply", "pca_dimpricelist_apply", "dimensionpriceadjust", "pca_dimpricelist_adjust"));
        Host.store("bos_org", Map.of("number", "PC1"));
        Host.store("bos_org", Map.of("number", "PC2"));
        String pca = "pca_dimpricelist_apply";
        // The same M1 row saved under PC1 and under PC2 both pass, so the profit center is part of
        // the key.
        for (String center : new String[] {"PC1", "PC2"}) {
            DynamicObject apply = Host.create(pca, Map.of("org", "ORG", "dimension", "D-MAT", "headprofitcenter", center,
                    "entryentity", List.of(row("M1", 10, "2026-01-01", "2026-12-31"))));
            assertTrue(run(pca, "save", apply).success, center);
        }
        // The second bill's row carries PC2, taken from headprofitcenter.
        assertEquals("PC2", Host.load("pca_dimensionpricelist").get(1).getDynamicObject("profitcenter").getString("number"));
        DynamicObject again = Host.create(pca, Map.of("org", "ORG", "dimension", "D-MAT", "headprofitcenter", "PC1",
                "entryentity", List.of(row("M1", 10, "2026-01-01", "2026-12-31"))));
        assertEquals(List.of(String.format(DUPLICATE, 1)), run(pca, "save", again).texts());
    }

    @Test
    void auditStampsAuditDataOnRows() {
        DynamicObject apply = auditedApply();
        DynamicObject stored = priceRow("M1");
        // Audit sets rowstatus C, the auditor, and an audit time equal to the bill's audit date.
        assertEquals("C", stored.getString("rowstatus"));
        assertEquals("ADMIN", stored.getDynamicObject("rowauditor").getString("number"));
        assertEquals(apply.getDate("auditdate"), stored.getDate("rowaudittime"));
    }

    @Test
    void validWritesAdjustedRowsIntoPriceList() {
        auditedApply();
        DynamicObject priceRow = priceRow("M1");
        DynamicObject adjust = adjustOf(priceRow, 15);
        // A second adjust entry at 30 with no pricelistentryid is built through another adjust
        // bill and moved into this one; it adds a new row.
        Map<String, Object> added = row("M2", 30, "2026-01-01", "2026-12-31");
        added.put("price_adj", 30);
        added.put("priceeffecttime_adj", "2026-02-01");
        added.put("priceexpirytime_adj", "2026-12-31");
        adjust.getDynamicObjectCollection("entryentity").add(Host.create(ADJUST, Map.of("entryentity", List.of(added))).getDynamicObjectCollection("entryentity").get(0));
        for (String op : new String[] {"save", "submit", "audit"}) {
            assertTrue(run(ADJUST, op, adjust).success, op);
        }
        // Audit leaves the price list unchanged. Only valid writes 15 into the existing row, which
        // keeps its primary key.
        assertEquals(new BigDecimal("10"), priceRow("M1").getBigDecimal("price"));
        assertTrue(run(ADJUST, "valid", adjust).success);
        assertEquals(new BigDecimal("15"), priceRow("M1").getBigDecimal("price"));
        assertEquals(priceRow.getPkValue(), priceRow("M1").getPkValue());
        DynamicObject newRow = priceRow("M2");
        // The new price list row takes the primary key of its adjust entry and is written at
        // status C with a creator and create time.
        assertEquals(adjust.getDynamicObjectCollection("entryentity").get(1).getPkValue(), newRow.getPkValue());
        assertEquals(new BigDecimal("30"), newRow.getBigDecimal("price"));
        assertEquals("C", newRow.getString("rowstatus"));
        assertEquals("ADMIN", newRow.getDynamicObject("rowcreator").getString("number"));
        assertNotNull(newRow.getDate("rowcreatetime"));
        assertEquals(2, Host.load(PL).size());
    }

    @Test
    void refusesSubmitWithDisabledDimension() {
        DynamicObject apply = bill(APPLY, "D-OFF", List.of(row("M1", 10, "2026-01-01", "2026-12-31")));
        // Saving works with a disabled dimension, but submit refuses it and leaves the row at
        // status A.
        assertTrue(run(APPLY, "save", apply).success);
        OpResult submit = run(APPLY, "submit", apply);
        assertEquals(List.of("价格维度为禁用状态，不允许提交。"), submit.texts());
        assertEquals("A", priceRow("M1").getString("rowstatus"));
    }

    @Test
    void refusesSecondOpenAdjustmentOfARow() {
        auditedApply();
        DynamicObject adjust = adjustOf(priceRow("M1"), 15);
        assertTrue(run(ADJUST, "save", adjust).success);
        // While the first adjustment is open, a second one for the same row is refused on save.
        // Once the first is made valid, a new one saves.
        assertEquals(List.of(ADJUSTING), run(ADJUST, "save", adjustOf(priceRow("M1"), 16)).texts());
        assertTrue(run(ADJUST, "valid", adjust).success);
        DynamicObject next = adjustOf(priceRow("M1"), 16);
        assertTrue(run(ADJUST, "save", next).success);
        // a saved bill is checked again on submit, here against an open adjustment of the row stored since
        Host.store(ADJUST, Map.of("billno", "ADJ-X", "org", "ORG", "dimension", "D-MAT", "validstatus", "A",
                "entryentity", List.of(Map.of("pricelistentryid", priceRow("M1").getPkValue()))));
        assertEquals(List.of(ADJUSTING), run(ADJUST, "submit", next).texts());
    }
}
