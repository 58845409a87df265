/*
 * Checks AdvancedPricingHelper's static helpers. Default filter JSONs are rendered to condition
 * descriptions, and the rest resolve entry fields against demo_pricebill metadata, validate codes
 * and test numeric ranges.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

class AdvancedPricingHelperTest {

    @Test
    void defaultConditionsCarryTheirDescriptions() {
        // Conditions are joined by " and " padded with spaces. The dimension price list and
        // contract filters render to exactly the text of their matching char getters.
        assertEquals("数据状态 等于 审核   and    使用状态 等于 可用",
            AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getPriceListFilterJson()));
        assertEquals(AdvancedPricingHelper.getPriceListChineseChar(),
            AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getDimensionPriceListFilterJson()));
        assertEquals(AdvancedPricingHelper.getContractChineseChar(),
            AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getContractFilterJson()));
        assertEquals("使用状态 等于 可用", AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getBaseDataFilterJson()));
        assertEquals("单据状态 等于 已审核", AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getBillFilterJson()));
    }

    @Test
    void resolvesFieldsAndChecksValues() {
        MainEntityType bill = Meta.get("demo_pricebill");
        // subEntryField strips the entry prefix and gives null for an unknown field, while
        // getEntryFullField adds the prefix back.
        assertEquals("price", AdvancedPricingHelper.subEntryField("billentry.price", bill));
        assertNull(AdvancedPricingHelper.subEntryField("billentry.nosuch", bill));
        assertEquals("billentry.price", AdvancedPricingHelper.getEntryFullField(bill, "price", "demo_pricebill", "billentry"));
        // Letters, digits and underscore pass but a hyphen fails.
        assertTrue(AdvancedPricingHelper.checkEngLetter("G_01"));
        assertFalse(AdvancedPricingHelper.checkEngLetter("G-01"));
        // The range text uses closed brackets. checkRange includes the upper bound, so 10 passes
        // and 10.5 fails, and null bounds accept any value.
        assertEquals("[0,100]", AdvancedPricingHelper.getRange(BigDecimal.ZERO, new BigDecimal(100)));
        assertTrue(AdvancedPricingHelper.checkRange(BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN));
        assertFalse(AdvancedPricingHelper.checkRange(BigDecimal.ONE, BigDecimal.TEN, new BigDecimal("10.5")));
        assertTrue(AdvancedPricingHelper.checkRange(null, null, BigDecimal.ONE));
        // A non-price property yields zero, while a price property yields its own PriceProp
        // maximum.
        assertEquals(BigDecimal.ZERO, AdvancedPricingHelper.getFieldPropertyMax(bill.findProperty("remark")));
        assertEquals(((kd.bos.entity.property.PriceProp) bill.findProperty("price")).getMax(),
            AdvancedPricingHelper.getFieldPropertyMax(bill.findProperty("price")));
    }
}
