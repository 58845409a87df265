/*
 * Tests how DimensionPriceAdjustHelper resolves the entities around a dimension price list and the
 * dimension fields of a bill, using records stored through Host. Entities named
 * msbd_dimensionpricelist follow a suffix rule, other entities need a row in
 * msbd_pricelistadjust_rel, and field mappings must be set up with
 * DimensionPriceListOpTest.mapping before they can be read.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;
import kd.mpscmm.msbd.pricemodel.opplugin.pricelist.DimensionPriceListOpTest;

class DimensionPriceAdjustHelperTest {

    @BeforeEach
    void setUp() {
        // Every test starts from an empty Host holding two dimension members, MAT with sign
        // material and CUS with sign customer, which the dimensions below refer to by number.
        Host.reset();
        Host.store("msbd_pricedimmem", Map.of("number", "MAT", "sign", "material"));
        Host.store("msbd_pricedimmem", Map.of("number", "CUS", "sign", "customer"));
    }

    @Test
    void resolvesEntitiesByNameThenByRelation() {
        // For msbd_dimensionpricelist the apply and adjust entities are its name plus _apply and
        // _adjust, and the price list is found back from either suffix.
        assertEquals("msbd_dimensionpricelist_apply", DimensionPriceAdjustHelper.getApplyEntityByPriceListEntity("msbd_dimensionpricelist"));
        assertEquals("msbd_dimensionpricelist_adjust", DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity("msbd_dimensionpricelist"));
        assertEquals("msbd_dimensionpricelist", DimensionPriceAdjustHelper.getPriceListEntity("msbd_dimensionpricelist_adjust"));
        // Without a relation row, pca_dimensionpricelist has no apply entity and the lookup
        // returns null, while getPriceListEntity throws with a message naming the adjust or the
        // apply relation, according to the suffix.
        assertNull(DimensionPriceAdjustHelper.getApplyEntityByPriceListEntity("pca_dimensionpricelist"));
        assertEquals("未初始化维度价目表和价目表调价单之间的实体关系。",
                assertThrows(KDBizException.class, () -> DimensionPriceAdjustHelper.getPriceListEntity("pca_dimpricelist_adjust")).getMessage());
        assertEquals("未初始化维度价目表和价目表申请单之间的实体关系。",
                assertThrows(KDBizException.class, () -> DimensionPriceAdjustHelper.getPriceListEntity("pca_dimpricelist_apply")).getMessage());

        // Once msbd_pricelistadjust_rel links the three pca entities, all four lookups resolve
        // through that row.
        Host.store("msbd_pricelistadjust_rel", Map.of("dimensionprice", "pca_dimensionpricelist",
                "dimensionpriceapply", "pca_dimpricelist_apply", "dimensionpriceadjust", "pca_dimpricelist_adjust"));
        assertEquals("pca_dimpricelist_apply", DimensionPriceAdjustHelper.getApplyEntityByPriceListEntity("pca_dimensionpricelist"));
        assertEquals("pca_dimpricelist_adjust", DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity("pca_dimensionpricelist"));
        assertEquals("pca_dimensionpricelist", DimensionPriceAdjustHelper.getPriceListEntity("pca_dimpricelist_adjust"));
        assertEquals("pca_dimensionpricelist", DimensionPriceAdjustHelper.getPriceListEntity("pca_dimpricelist_apply"));
        // extraKeyField a..b yields a and b, since the empty piece between the dots adds nothing,
        // plus headprofitcenter.
        assertEquals(Set.of("headprofitcenter", "a", "b"), DimensionPriceAdjustHelper.getExtraFieldList(extraKey("a..b"), "pca_dimpricelist_apply"));
    }

    /**
     * Passes the extra key fields as the operate variable extraKeyField.
     */
    private static OperateOption extraKey(String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("extraKeyField", value);
        return option;
    }

    @Test
    void findsTheDimensionFieldsOfABill() {
        // getFieldMapping throws until a mapping exists for the list.
        assertEquals("未维护维度价目表与价格模型的通用映射配置。",
                assertThrows(KDBizException.class, () -> DimensionPriceAdjustHelper.getFieldMapping("msbd_dimensionpricelist")).getMessage());
        DimensionPriceListOpTest.mapping("msbd_dimensionpricelist", "material", "material", "customer", "customer");
        DimensionPriceListOpTest.mapping("pca_dimensionpricelist", "customer", "profitcenter");
        // This relation row has no adjust entity; it only lets pca_dimpricelist_apply reach
        // pca_dimensionpricelist.
        Host.store("msbd_pricelistadjust_rel", Map.of("dimensionprice", "pca_dimensionpricelist", "dimensionpriceapply", "pca_dimpricelist_apply"));
        // Only customer to profitcenter was given for the pca list, yet material to material is
        // expected as well; that pair was given for msbd_dimensionpricelist.
        assertEquals(Map.of("material", "material", "customer", "profitcenter"), DimensionPriceAdjustHelper.getFieldMapping("pca_dimensionpricelist"));
        DynamicObject material = Host.store("msbd_pricedimension", Map.of("number", "D1", "entryentity", List.of(Map.of("pricedimmem", "MAT"))));
        DynamicObject customer = Host.store("msbd_pricedimension", Map.of("number", "D2", "entryentity", List.of(Map.of("pricedimmem", "CUS"))));
        // A dimension holding the material member gives material and unit on the msbd apply bill,
        // so unit comes along with material.
        assertEquals(Set.of("material", "unit"), DimensionPriceAdjustHelper.getAccurateDimensionFields("msbd_dimensionpricelist_apply", material));
        assertEquals(Set.of("customer"), DimensionPriceAdjustHelper.getAccurateDimensionFields("msbd_dimensionpricelist_adjust", customer));
        // On the pca apply bill the customer member maps, through the pca list, to profitcenter.
        assertEquals(Set.of("profitcenter"), DimensionPriceAdjustHelper.getAccurateDimensionFields("pca_dimpricelist_apply", customer));
        assertTrue(DimensionPriceAdjustHelper.isIncludeMaterialDim(material));
        // price_adj counts as an adjust entry field of the adjust bill but not as a field of the
        // price list.
        assertTrue(DimensionPriceAdjustHelper.isAdjustEntryField("price_adj", "msbd_dimensionpricelist_adjust"));
        assertFalse(DimensionPriceAdjustHelper.isPriceListField("price_adj", "msbd_dimensionpricelist"));
        // A dotted path whose first part is the dimension matches, while materialgroup, which only
        // begins with the same letters, does not.
        assertTrue(DimensionPriceAdjustHelper.matchDimension("material.number", "material"));
        assertFalse(DimensionPriceAdjustHelper.matchDimension("materialgroup", "material"));
    }
}
