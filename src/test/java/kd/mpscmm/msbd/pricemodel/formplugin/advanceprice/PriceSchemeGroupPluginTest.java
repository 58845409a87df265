/*
 * Exercises the quote scheme group form. The group header names a quote entity, a mulprice mode
 * and a price source, and its entry rows pick quote schemes that carry preconditions.
 * SchemeData.store seeds the schemes, one more scheme for another quote entity is added, and each
 * test opens a new group. fill sets the header, then adds and focuses one entry row, which most
 * steps need. The tests check what the scheme F7 offers, the default condition JSON for each price
 * source, confirm dialogs with their callback ids, and the child forms opened for conditions and
 * fields. They also check the values written back when those child forms close.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData;

class PriceSchemeGroupPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        SchemeData.store();
        // QS9 quotes sm_salepricelist, so it must not appear among the schemes offered for
        // demo_pricebill.
        Host.store("plat_quotescheme", Map.of("number", "QS9", "quoteentity", "sm_salepricelist"));
        view = Forms.openBill("msbd_quoteschemegroup", null, Map.of());
    }

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    private FormShowParameter lastForm() {
        List<FormShowParameter> forms = Forms.shownForms(view);
        // Returns the parameter of the most recently shown form; it throws if no form was shown
        // yet.
        return forms.get(forms.size() - 1);
    }

    /**
     * Sets quoteentity first, because clicks that come before a bill is chosen only produce tips,
     * as the first test shows.
     */
    private void fill() {
        Forms.setValue(view, "quoteentity", "demo_pricebill");
        Forms.setValue(view, "mulprice", "C");
        Forms.setValue(view, "pricesource", "A");
        Forms.addRow(view, "entry");
        Forms.clickRow(view, "entry", 0);
    }

    @Test
    void configuresSchemesAndTheirConditions() {
        // The null F7 and the quotesignname click each add the select-bill tip; after fill,
        // clicking the condition field with no scheme picked adds the select-scheme tip.
        assertNull(Forms.f7(view, "quotescheme", 0));
        Forms.click(view, "quotesignname");
        fill();
        Forms.click(view, "pricesourceprecondesc");
        assertEquals(List.of("请先选择取价单据。", "请先选择取价单据。", "请先选择“取价方案”。"), Forms.texts(view, "tip"));
        List<String> offered = new ArrayList<>();
        Forms.f7(view, "quotescheme", 0).forEach(s -> offered.add(s.getString("number")));
        assertEquals(List.of("QS1", "QS2", "QSX"), offered);

        // a price list as price source gets "audited and enabled" as default condition
        Forms.setValue(view, "quotescheme", "QS1", 0);
        assertEquals("数据状态 等于 审核   and    使用状态 等于 可用", value("pricesourceprecondesc"));
        Forms.click(view, "pricesourceprecondesc");
        // The price source condition editor opens on sm_salepricelist rather than the group's
        // bill, and its tree includes the priceentryentity entry.
        assertEquals("sm_salepricelist", lastForm().getCustomParams().get("entitynumber"));
        assertTrue(((String) lastForm().getCustomParams().get("treenodes")).contains("\"id\":\"priceentryentity\""));
        // Closing the child with JSON writes only its exprDesc into the description field.
        Forms.close(Forms.child(view), "{\"exprDesc\":\"单价 大于 0\"}");
        assertEquals("单价 大于 0", value("pricesourceprecondesc"));
        // The row precondition is edited against the group's own bill, and the whole returned JSON
        // is kept in precondition_tag.
        Forms.click(view, "qu_preconditiondesc");
        assertEquals("demo_pricebill", lastForm().getCustomParams().get("entitynumber"));
        Forms.close(Forms.child(view), "{\"exprDesc\":\"备注 等于 急\"}");
        assertEquals("{\"exprDesc\":\"备注 等于 急\"}", value("precondition_tag"));
    }

    @Test
    void defaultConditionFollowsPriceSource() {
        fill();
        // Maps each price source entity to the default condition JSON expected for it; a plain
        // bos_entityobject source expects an empty string.
        Map<String, String> expected = Map.of("msbd_dimensionpricelist", AdvancedPricingHelper.getDimensionPriceListFilterJson(),
            "msbd_pricedimension", AdvancedPricingHelper.getBaseDataFilterJson(), "demo_pricebill", AdvancedPricingHelper.getBillFilterJson(),
            "bos_entityobject", "");
        expected.forEach((source, json) -> {
            // Each source gets an entity object and a scheme "S-<source>" pointing at it, and that
            // scheme is then picked on row 0.
            Host.store("bos_entityobject", Map.of("id", source, "number", source));
            Host.store("plat_quotescheme", Map.of("number", "S-" + source, "quoteentity", "demo_pricebill", "pricesourceentity", source));
            Forms.setValue(view, "quotescheme", "S-" + source, 0);
            assertEquals(json, value("pricesourceprecon_tag"), source);
        });
        // a scheme without a price source only clears the row's conditions
        Host.store("plat_quotescheme", Map.of("number", "S-none", "quoteentity", "demo_pricebill"));
        // QS1 is picked first so the row has a condition that picking S-none must clear.
        Forms.setValue(view, "quotescheme", "QS1", 0);
        Forms.setValue(view, "quotescheme", "S-none", 0);
        assertTrue(StringUtils.isEmpty((String) value("pricesourceprecon_tag")));
    }

    @Test
    void switchesPriceSourceAfterConfirmAndPicksBillField() {
        fill();
        Forms.setValue(view, "quotescheme", "QS1", 0);
        Forms.setValue(view, "mulprice", "B");
        // A formula price source is refused while mulprice is B, so pricesource stays A, as the
        // cancel step below confirms.
        Forms.setValue(view, "pricesource", "C");
        assertEquals(List.of("“价格来源”为“计算公式”时不支持“手工可改”。"), Forms.texts(view, "tip"));
        // With a scheme row set, the switch asks an OKCancel confirm keyed
        // confirm_pricesource_flag; Cancel restores A, while OK keeps B and empties the entry.
        Forms.setValue(view, "pricesource", "B");
        Forms.answer(view, false);
        assertEquals("A", value("pricesource"));
        Forms.setValue(view, "pricesource", "B");
        Forms.answer(view, true);
        assertEquals(List.of("“价格来源”切换，将清空方案排序信息，是否确认切换？ [OKCancel, confirm_pricesource_flag]",
            "“价格来源”切换，将清空方案排序信息，是否确认切换？ [OKCancel, confirm_pricesource_flag]"), Forms.texts(view, "confirm"));
        assertEquals("B", value("pricesource"));
        assertEquals(0, view.getModel().getEntryRowCount("entry"));

        // The field picker returns the key "price", which is stored as billentry.price with a
        // display name built from the entry name and the field name.
        Forms.click(view, "quotesignname");
        assertEquals("msbd_fieldselect", lastForm().getFormId());
        Forms.close(Forms.child(view), "price");
        assertEquals("billentry.price|物料明细.单价", value("quotesign") + "|" + value("quotesignname"));
        Forms.click(view, "quotesignname");
        // This deeper field path is refused with a KDBizException when the picker closes.
        assertThrows(KDBizException.class, () -> Forms.close(Forms.child(view), "material.masterid.number.name"));
        Forms.setValue(view, "number", "G_1");
        Forms.operate(view, "submit");
        assertEquals(List.of("submit succeeded for [" + view.getModel().getDataEntity().getPkValue() + "]"), Forms.texts(view, "operation"));
    }

    @Test
    void switchingBillAfterConfirmResetsTheGroup() {
        fill();
        Forms.setValue(view, "quotescheme", "QS1", 0);
        // Until the confirm is answered, the old bill stays; OK sets the new bill, resets mulprice
        // and pricesource to A and removes all rows.
        Forms.setValue(view, "quoteentity", "sm_salepricelist");
        assertEquals("demo_pricebill", ((DynamicObject) value("quoteentity")).getString("number"));
        Forms.answer(view, true);
        assertEquals("sm_salepricelist|A|A|0", ((DynamicObject) value("quoteentity")).getString("number") + "|"
            + value("mulprice") + "|" + value("pricesource") + "|" + view.getModel().getEntryRowCount("entry"));
        // fully manual: nothing configured, so the price source is cleared at once and no longer required
        Forms.setValue(view, "mulprice", "C");
        // Going from C to A clears pricesource, and the last mustinput record marks pricesource as
        // not required.
        Forms.setValue(view, "mulprice", "A");
        assertTrue(StringUtils.isEmpty((String) value("pricesource")));
        List<String> must = Forms.texts(view, "mustinput");
        assertEquals("pricesource false", must.get(must.size() - 1));
    }
}
