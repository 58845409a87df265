/*
 * Checks submit of msbd_quoteschemegroup records built with SchemeData.group. Each case goes
 * through refused, which returns the message texts; an empty list means the group passed. The
 * cases cover the number format and blank or missing scheme rows. They also cover the type of the
 * group's own bill field when the price source is B. Last, they check whether all schemes resolve
 * to one entry, including the expense scheme QSX, which is reached through general field mappings.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import static kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

class PriceSchemeGroupSubmitOpTest {

    private static final String GROUP = "msbd_quoteschemegroup";

    @BeforeEach
    void data() {
        SchemeData.store();
    }

    private static List<String> refused(java.util.Map<String, Object> values) {
        OpResult result = SchemeData.submit(GROUP, values);
        // Holds for every case: a result may not report success and also carry messages, so an
        // empty list from refused means the group was accepted.
        assertTrue(!result.success || result.messages.isEmpty(), result.toString());
        return result.texts();
    }

    @Test
    void submitsGroupOfSchemes() {
        // Mulprice C, source A and the single scheme QS1 make a complete group, stored with status
        // B.
        OpResult result = SchemeData.submit(GROUP, group("G_1", "C", "A", null, "QS1"));
        assertTrue(result.success, result.toString());
        assertEquals("B", Host.find(GROUP, "G_1").getString("status"));
    }

    @Test
    void refusesBadNumbersAndMissingSchemes() {
        // "1组" fails both number rules at once. With no scheme rows, the empty-entry rule adds a
        // third message, in that order.
        assertEquals(List.of("编码“1组”不符合规范，请采用英文字母、数字和下划线进行命名。", "编码“1组”不符合规范，禁止取价方案组编码使用数字开头。",
            "“方案排序”分录没有录入数据不允许提交。"), refused(group("1组", "C", "A", null)));
        // The null scheme becomes an empty second row, reported by its 1-based row number.
        assertEquals(List.of("“方案排序”分录中第2行的取价方案为空，不允许提交。"), refused(group("G_2", "C", "A", null, "QS1", null)));
        // a fully manual price needs no price source
        assertEquals(List.of(), refused(group("G_3", "A", "A", null)));
    }

    @Test
    void billFieldMustBeNumberOrText() {
        assertEquals(List.of("“取价单据字段”不能为空。 "), refused(group("G_1", "C", "B", null)));
        // A material field is neither number nor text. Mulprice B needs a number, so the text
        // field remark is refused there but accepted under C.
        assertEquals(List.of("请选择数值类型或字符类型的“取价单据字段”。"), refused(group("G_1", "C", "B", "billentry.material")));
        assertEquals(List.of("手工可改时请选择数值类型的“取价单据字段”。"), refused(group("G_1", "B", "B", "billentry.remark")));
        assertEquals(List.of(), refused(group("G_1", "C", "B", "billentry.remark")));
    }

    @Test
    void schemesMustUseOneEntryAndMapExpenseFields() {
        // QS1 puts its fields on billentry and QS2 on payentry, so the two cannot share a group.
        assertEquals(List.of("同一个取价方案组下的取价方案必须是同一分录，请维护。"), refused(group("G_1", "C", "A", null, "QS1", "QS2")));
        // an expense scheme's fields reach the bill and the price source through the general mapping
        assertEquals(List.of("未维护报价单与价格模型的通用映射配置。"), refused(group("G_1", "C", "A", null, "QSX")));
        // The bill mapping sends material to billentry and price to payentry, and the price-list
        // mapping has no entry for price. Each gap gives its own message, alongside the group's
        // one-entry message.
        SchemeData.mapping("demo_pricebill", "material", "billentry.material", "price", "payentry.payamount");
        SchemeData.mapping("sm_salepricelist", "material", "priceentryentity.material");
        assertEquals(List.of("同一个取价方案组下的取价方案必须是同一分录，请维护。",
            "取价单据“报价单”的取价方案“方案QSX”配置有误，“目标实体字段”必须是同一分录，请维护。",
            "取价方案“方案QSX”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“销售价目表”与价格模型字段“单价”的通用映射配置。"),
            refused(group("G_1", "C", "A", null, "QSX")));
    }
}
