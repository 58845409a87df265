/*
 * Covers the dimension price list screens. The msbd_dimensionpricelist list is grouped by a tree
 * of price dimensions, and from it open the apply bill for new prices, the adjust bill for
 * selected rows and the adjustment history. setUp stores orgs, a unit, materials, a customer, a
 * tax rate and two dimension members, and maps the list's material and customer fields through
 * DimensionPriceListOpTest.mapping. It then builds four dimensions that differ in members, enable
 * flag and use, plus three price rows. The tests act through Forms on list and bill views and
 * compare the row ids, the custom params of shown forms, and the tips and messages recorded.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.mpscmm.msbd.pricemodel.opplugin.pricelist.DimensionPriceListOpTest;

class PriceListScreensTest {

    private static final String PL = "msbd_dimensionpricelist";
    private static final String APPLY = "msbd_dimensionpricelist_apply";
    private static final String ADJUST = "msbd_dimensionpricelist_adjust";
    /**
     * dMat and dMc hold the primary keys of the enabled msbd dimensions; r1 and r2 are D-MAT rows
     * for M1 and M2, and r3 is a D-MC row, all in ORG.
     */
    private Object dMat;
    private Object dMc;
    private Object r1;
    private Object r2;
    private Object r3;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.store("bos_org", Map.of("number", "ORG"));
        Host.store("bos_org", Map.of("number", "ORG2"));
        Host.store("bd_measureunits", Map.of("number", "PCS"));
        Host.store("bd_material", Map.of("number", "M1", "baseunit", "PCS"));
        Host.store("bd_material", Map.of("number", "M2", "baseunit", "PCS"));
        Host.store("bd_customer", Map.of("number", "C1"));
        Host.store("msbd_pricelisttype", Map.of("number", "PLT"));
        Host.store("bd_taxrate", Map.of("number", "T13", "taxrate", 13));
        Host.store("msbd_pricedimmem", Map.of("number", "MAT", "sign", "material", "signname", "物料"));
        Host.store("msbd_pricedimmem", Map.of("number", "CUS", "sign", "customer", "signname", "客户"));
        // Arguments after the entity come in pairs of field keys, here linking material and
        // customer.
        DimensionPriceListOpTest.mapping(PL, "material", "material", "customer", "customer");
        dMat = dimension("D-MAT", "物料", "1", "msbd", "MAT");
        dMc = dimension("D-MC", "物料客户", "1", "msbd", "MAT", "CUS");
        // D-OFF is disabled and D-SAL has use sal; the tree later shows D-OFF marked as disabled
        // and never shows D-SAL.
        dimension("D-OFF", "停用", "0", "msbd", "MAT");
        dimension("D-SAL", "销售", "1", "sal", "MAT");
        r1 = priceRow("ORG", "D-MAT", "M1");
        r2 = priceRow("ORG", "D-MAT", "M2");
        r3 = priceRow("ORG", "D-MC", "M1");
    }

    /**
     * Stores a msbd_pricedimension with one entry row per member number and returns its primary
     * key.
     */
    private static Object dimension(String number, String name, String enable, String use, String... members) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (String m : members) {
            rows.add(Map.of("pricedimmem", m));
        }
        return Host.store("msbd_pricedimension", Map.of("number", number, "name", name, "enable", enable, "use", use,
                "entryentity", rows)).getPkValue();
    }

    /**
     * Stores one price row with status C, price 100 and a fixed effect and expiry window, and
     * returns its primary key.
     */
    private static Object priceRow(String org, String dimension, String material) {
        return Host.store(PL, Map.of("roworg", org, "rowdimension", dimension, "material", material, "unit", "PCS",
                "customer", "C1", "pricelisttype", "PLT", "price", 100, "rowstatus", "C", "priceeffecttime", "2026-01-01", "priceexpirytime", "2026-12-31")).getPkValue();
    }

    private static FormShowParameter lastForm(FormView view) {
        List<FormShowParameter> forms = Forms.shownForms(view);
        return forms.get(forms.size() - 1);
    }

    @Test
    void browsesPriceListByDimension() {
        // D-SUP uses a supplier member that has no mapped field on this list, which leads to the
        // tip at the end of the test.
        Host.store("msbd_pricedimmem", Map.of("number", "SUP", "sign", "supplier", "signname", "供应商"));
        dimension("D-SUP", "物料供应商", "1", "msbd", "MAT", "SUP");
        FormView list = Forms.openList(PL, new HashMap<>());
        List<String> nodes = new java.util.ArrayList<>();
        list.getTreeModel().getRoot().getChildren().forEach(n -> nodes.add(n.getText()));
        // Nodes follow store order; before any click only the first dimension's rows show, without
        // the customer column and without btnnew.
        assertEquals(List.of("物料", "物料客户", "停用（已禁用）", "物料供应商"), nodes);
        assertEquals(List.of(r1, r2), column(list, "id"));
        assertFalse(Forms.columns(list).contains("customer.number"));
        assertEquals(Boolean.FALSE, Forms.visible(list, "btnnew"));

        // Nodes are clicked by the pk string or by the text; D-MC shows r3 and adds the customer
        // column, and root shows all three rows.
        Forms.clickNode(list, String.valueOf(dMc));
        assertEquals(List.of(r3), column(list, "id"));
        assertTrue(Forms.columns(list).contains("customer.number"));
        Forms.clickNode(list, "root");
        assertEquals(3, column(list, "id").size());
        Forms.clickNode(list, "物料供应商");
        assertEquals(List.of("请在当前价目表上增加维度成员“供应商”字段，并维护与价格模型的通用映射配置。"), Forms.texts(list, "tip"));
    }

    private static List<Object> column(FormView list, String key) {
        List<Object> out = new java.util.ArrayList<>();
        Forms.rows(list).forEach(r -> out.add(r.get(key)));
        return out;
    }

    @Test
    void startsApplyWithFocusedDimension() {
        FormView list = Forms.openList(PL, new HashMap<>());
        // New opens the apply form with the first dimension focused, and ALL_DIMENSION joins the
        // msbd dimension keys, D-OFF included and D-SAL left out, with commas.
        Forms.operate(list, "new");
        FormShowParameter p = lastForm(list);
        assertEquals(APPLY, p.getFormId());
        assertEquals(String.valueOf(dMat), p.getCustomParam("SELECT_DIMENSION"));
        assertEquals(dMat + "," + dMc + "," + Host.find("msbd_pricedimension", "D-OFF").getPkValue(), p.getCustomParam("ALL_DIMENSION"));
        assertEquals("apply", p.getCustomParam("ADJUST_MODEL"));
        FormView apply = Forms.child(list);
        assertEquals("D-MAT", ((DynamicObject) apply.getModel().getValue("dimension")).getString("number"));
    }

    @Test
    void anAppliesOrgIsTheOneOrgPickedInTheListWherePermitted() {
        // A second row in ORG2 is the only row left once the list is narrowed to ORG2.
        Object org2Row = priceRow("ORG2", "D-MAT", "M1");
        FormView list = Forms.openList(PL, new HashMap<>());
        Forms.selectOrgs(list, "ORG2");
        assertEquals(List.of(org2Row), column(list, "id"));
        // With standin.permorgs set to ORG's key, ORG2 still goes out as SELECT_ORG_ID while the
        // apply bill's org reads ORG; the property is cleared in finally so later tests do not see
        // it.
        System.setProperty("standin.permorgs", String.valueOf(Host.find("bos_org", "ORG").getPkValue()));
        try {
            Forms.operate(list, "new");
            assertEquals(String.valueOf(Host.find("bos_org", "ORG2").getPkValue()), lastForm(list).getCustomParam("SELECT_ORG_ID"));
            assertEquals("ORG", ((DynamicObject) Forms.child(list).getModel().getValue("org")).getString("number"));
        } finally {
            System.clearProperty("standin.permorgs");
        }
        // With two orgs picked, no single org is passed on.
        Forms.selectOrgs(list, "ORG", "ORG2");
        Forms.operate(list, "new");
        assertNull(lastForm(list).getCustomParam("SELECT_ORG_ID"));
    }

    @Test
    void fillsApplyBill() {
        FormView apply = Forms.openBill(APPLY, null, Map.of("SELECT_DIMENSION", String.valueOf(dMat), "ALL_DIMENSION", String.valueOf(dMc)));
        // The bill starts without rows; setting the org adds one row that takes the selected
        // dimension.
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));
        Forms.setValue(apply, "org", "ORG");
        assertEquals("D-MAT", ((DynamicObject) apply.getModel().getValue("rowdimension", 0)).getString("number"));
        // Picking M1 fills the unit from its base unit PCS.
        Forms.setValue(apply, "material", "M1", 0);
        assertEquals("PCS", ((DynamicObject) apply.getModel().getValue("unit", 0)).getString("number"));
        Forms.setValue(apply, "taxrateid", "T13", 0);
        // Price 100 at a 13 percent rate gives 113 with tax; with istax on, 226 with tax gives
        // back a price of 200 (226 / 1.13). compareTo ignores scale differences.
        Forms.setValue(apply, "price", 100, 0);
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) apply.getModel().getValue("priceandtax", 0)));
        Forms.setValue(apply, "istax", true, 0);
        Forms.setValue(apply, "priceandtax", 226, 0);
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) apply.getModel().getValue("price", 0)));
        // The dimension F7 offers only what ALL_DIMENSION lists, here D-MC.
        assertEquals(List.of("D-MC"), numbers(Forms.f7(apply, "dimension", 0)));

        // Changing the dimension with rows asks first; No puts the old dimension back without asking again.
        Forms.setValue(apply, "dimension", "D-MC");
        assertEquals(1, Forms.texts(apply, "confirm").size());
        Forms.answer(apply, false);
        assertEquals("D-MAT", ((DynamicObject) apply.getModel().getValue("dimension")).getString("number"));
        assertEquals(1, Forms.texts(apply, "confirm").size());
        // The existing row survives the refused change.
        assertEquals(1, apply.getModel().getEntryRowCount("entryentity"));

        // Imported rows must name the dimension's members; those added get the header's org and dimension and an effect date.
        Forms.importRows(apply, "entryentity", List.of(Map.of("material", "", "price", 5), Map.of("material", "M1", "price", 5)));
        // The first imported row, which has an empty material, is refused, and the second is
        // added, making two rows.
        assertEquals(List.of("row 1 refused: material must be filled"), Forms.texts(apply, "import"));
        assertEquals(2, apply.getModel().getEntryRowCount("entryentity"));
        assertEquals("ORG", ((DynamicObject) apply.getModel().getValue("roworg", 1)).getString("number"));
        assertEquals("D-MAT", ((DynamicObject) apply.getModel().getValue("rowdimension", 1)).getString("number"));
        assertNotNull(apply.getModel().getValue("priceeffecttime", 1));
    }

    private static List<String> numbers(List<DynamicObject> objs) {
        List<String> out = new java.util.ArrayList<>();
        objs.forEach(o -> out.add(o.getString("number")));
        return out;
    }

    @Test
    void applyRefusesRowsWithoutDimensionOrMaterial() {
        FormView apply = Forms.openBill(APPLY, null, new HashMap<>());
        // Without a dimension the new row is refused with a message, and the dimension F7 is empty
        // because no ALL_DIMENSION param was given.
        Forms.operate(apply, "newentry");
        assertEquals(List.of("请先选择价格维度。"), Forms.texts(apply, "message"));
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));
        assertTrue(Forms.f7(apply, "dimension", 0).isEmpty());
        Forms.setValue(apply, "dimension", "D-MAT");
        Forms.setValue(apply, "org", "ORG");
        // The unit F7 gives null with a tip while the row has no material.
        assertNull(Forms.f7(apply, "unit", 0));
        assertEquals(List.of("请选择物料。"), Forms.texts(apply, "tip"));
    }

    @Test
    void adjustsSelectedRows() {
        FormView list = Forms.openList(PL, new HashMap<>());
        // Adjusting r1 and r2 opens the adjust bill with rows in selection order, so row 1 links
        // to r2, and with price_adj copied as 100.
        Forms.select(list, r1, r2);
        Forms.operate(list, "adjust");
        assertEquals(ADJUST, lastForm(list).getFormId());
        FormView adjust = Forms.child(list);
        assertEquals(2, adjust.getModel().getEntryRowCount("entryentity"));
        assertEquals("ORG", ((DynamicObject) adjust.getModel().getValue("org")).getString("number"));
        assertEquals(r2, adjust.getModel().getValue("pricelistentryid", 1));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) adjust.getModel().getValue("price_adj", 0)));
        // Setting the tax rate on an adjust row computes 113 with tax, just as the apply bill
        // does.
        Forms.setValue(adjust, "taxrateid_adj", "T13", 0);
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) adjust.getModel().getValue("priceandtax_adj", 0)));
        // Deleting row 1 leaves only r1; after the save, closing the bill sends a refresh to the
        // list.
        Forms.deleteRows(adjust, "entryentity", 1);
        Forms.operate(adjust, "save");
        assertTrue(Forms.texts(adjust, "operation").get(0).startsWith("save succeeded"));
        Forms.close(adjust, null);
        assertEquals(List.of("refresh"), Forms.texts(list, "invoke"));

        // r1 is now being adjusted: alone it is refused, with r2 only r2 goes on once confirmed.
        Forms.select(list, r1);
        // Order of the four refusals: r1 alone, then r1 with r3 (two dimensions), then r2 with an
        // ORG2 row (two orgs), then an empty selection; r1 with r2 only asks, and Yes passes on r2
        // alone.
        Forms.operate(list, "adjust");
        Forms.select(list, r1, r2);
        Forms.operate(list, "adjust");
        Forms.answer(list, true);
        assertEquals(List.of(r2), lastForm(list).getCustomParam("ADJUST_PRIMARY_KEY"));
        Forms.select(list, r1, r3);
        Forms.operate(list, "adjust");
        Forms.select(list, r2, priceRow("ORG2", "D-MAT", "M1"));
        Forms.operate(list, "adjust");
        Forms.select(list);
        Forms.operate(list, "adjust");
        // An empty selection gets the same status tip as a row that is already being adjusted.
        assertEquals(List.of("只有数据状态为“已审核”且不正在调价的价目表允许进行调价。", "系统不支持多个维度调价，请选择一个维度进行调价。",
                "系统不支持多个组织调价，请选择一个组织进行调价。", "只有数据状态为“已审核”且不正在调价的价目表允许进行调价。"), Forms.texts(list, "tip"));
        // Only the first adjust bill and the confirmed one were shown; every refusal opened
        // nothing.
        assertEquals(2, Forms.shownForms(list).size());
    }

    @Test
    void viewsRowHistory() {
        // Each adjust bill links to one price row through pricelistentryid; ADJ-3 sits under D-MC.
        Host.store(ADJUST, Map.of("billno", "ADJ-1", "org", "ORG", "dimension", "D-MAT", "entryentity", List.of(Map.of("pricelistentryid", r1))));
        Host.store(ADJUST, Map.of("billno", "ADJ-2", "org", "ORG", "dimension", "D-MAT", "entryentity", List.of(Map.of("pricelistentryid", r2))));
        Host.store(ADJUST, Map.of("billno", "ADJ-3", "org", "ORG", "dimension", "D-MC", "entryentity", List.of(Map.of("pricelistentryid", r3))));
        FormView list = Forms.openList(PL, new HashMap<>());
        Forms.select(list, r1);
        // viewapply on r1 only gives a message pointing to the adjust records, while viewadjust
        // opens a history filtered by the row's dimension.
        Forms.operate(list, "viewapply");
        assertEquals(List.of("此价目由调整单新增生成，请查看调整记录。"), Forms.texts(list, "message"));
        Forms.operate(list, "viewadjust");
        FormView history = Forms.child(list);
        assertEquals(dMat, history.getFormShowParameter().getCustomParam("rowdimension"));
        assertEquals(List.of("ADJ-1"), column(history, "billno"));

        // The adjust bill list is also grouped by dimension: the first dimension shows ADJ-1 and
        // ADJ-2, and the D-MC node shows ADJ-3.
        FormView records = Forms.openList(ADJUST, new HashMap<>());
        assertEquals(List.of("ADJ-1", "ADJ-2"), column(records, "billno"));
        Forms.clickNode(records, "物料客户");
        assertEquals(List.of("ADJ-3"), column(records, "billno"));
    }

    @Test
    void refusesWithoutEntityRelation() {
        DimensionPriceListOpTest.mapping("pca_dimensionpricelist", "material", "material");
        dimension("D-PCA", "利润中心", "1", "pca", "MAT");
        // This list and its dimension have use pca; new is refused with a message about the
        // missing entity relation, and no form is shown.
        FormView list = Forms.openList("pca_dimensionpricelist", new HashMap<>());
        Forms.operate(list, "new");
        assertEquals(List.of("未初始化维度价目表和价目表申请单之间的实体关系。"), Forms.texts(list, "message"));
        assertTrue(Forms.shownForms(list).isEmpty());
    }
}
