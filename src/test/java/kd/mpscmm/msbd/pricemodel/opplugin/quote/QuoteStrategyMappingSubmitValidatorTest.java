/*
 * Checks the submit of a plat_quotestrategy that prices demo_pricebill with the expense scheme QSX
 * and with QS1. In new mode, QSX's condition and result fields must resolve through the general
 * mappings of the bill and of the sales price list, all onto one entry. In old mode none of this
 * is checked. Messages come back in order: the bill mapping, then the condition mapping, then the
 * result mapping.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.OpResult;
import kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData;

class QuoteStrategyMappingSubmitValidatorTest {

    @BeforeEach
    void data() {
        SchemeData.store();
    }

    private static OpResult submit(boolean newMode) {
        // QSX comes first in the scheme rows and is the only scheme named in the messages.
        return SchemeData.submit("plat_quotestrategy", Map.of("number", "ST1", "name", "费用取价", "isnewmode", newMode,
            "conditionentryentity", List.of(Map.of("quotebill", "demo_pricebill")),
            "entryentity", List.of(Map.of("quotescheme", "QSX"), Map.of("quotescheme", "QS1"))));
    }

    @Test
    void submitsNewModeStrategyWhoseFieldsMap() {
        // Both mappings cover material and price, and the bill's fields sit on billentry alone, so
        // the strategy passes.
        SchemeData.mapping("demo_pricebill", "material", "billentry.material", "price", "billentry.price");
        SchemeData.mapping("sm_salepricelist", "material", "priceentryentity.material", "price", "priceentryentity.price");
        OpResult result = submit(true);
        assertEquals(List.of(), result.texts());
        assertEquals(true, result.success);
    }

    @Test
    void refusesUnmappedOrBadFieldsInNewModeOnly() {
        assertEquals(List.of("未维护报价单与价格模型的通用映射配置。"), submit(true).texts());
        // Material maps to billentry and price to payentry, which breaks the one-entry rule. The
        // price list mapping lacks material and maps price to priceentryentity with no field part.
        SchemeData.mapping("demo_pricebill", "material", "billentry.material", "price", "payentry.payamount");
        SchemeData.mapping("sm_salepricelist", "price", "priceentryentity");
        OpResult result = submit(true);
        assertEquals(List.of("取价单据“报价单”的取价方案“方案QSX”配置有误，“目标实体字段”必须是同一分录，请维护。",
            "取价方案“方案QSX”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“销售价目表”与价格模型字段“物料”的通用映射配置。",
            "取价方案“方案QSX”的“取价结果映射分录”来源实体字段解析失败，价格来源“销售价目表”与价格模型字段“单价”的通用映射配置有误。"),
            result.texts());
        assertEquals(false, result.success);
        // the old mode is not checked
        assertEquals(List.of(), submit(false).texts());
    }
}
