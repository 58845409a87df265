/*
 * Checks save and delete of msbd_pricedimension records. Setup registers member MAT (sign
 * material) and member CUS (sign customer). dimension builds an enabled dimension whose entry rows
 * reference members by number, and save runs the save operation on one. The cases show three
 * rules. Members may not repeat inside a dimension. No two dimensions may hold the same member set
 * in any order, within one batch too. A dimension referenced by a msbd_dimensionpricelist row can
 * be neither changed nor deleted.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

class PriceDimensionSaveOpTest {

    private static final String DT = "msbd_pricedimension";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.store("msbd_pricedimmem", Map.of("number", "MAT", "name", "物料", "sign", "material"));
        Host.store("msbd_pricedimmem", Map.of("number", "CUS", "name", "客户", "sign", "customer"));
    }

    private static DynamicObject dimension(String number, String... members) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (String m : members) {
            rows.add(Map.of("pricedimmem", m));
        }
        return Host.create(DT, Map.of("number", number, "name", number, "enable", "1", "entryentity", rows));
    }

    private static OpResult save(DynamicObject dim) {
        return Host.runOperation(DT, "save", new DynamicObject[] {dim});
    }

    @Test
    void savesDimensionWithItsMembers() {
        OpResult result = save(dimension("D1", "MAT", "CUS"));
        assertTrue(result.success, result.toString());
        DynamicObject stored = Host.find(DT, "D1");
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
        // Entry rows keep the order they were given in, and the member's sign is read through the
        // reference path pricedimmem.sign.
        assertEquals("customer", stored.getDynamicObjectCollection("entryentity").get(1).getString("pricedimmem.sign"));
    }

    @Test
    void refusesRepeatedMemberAndSameMemberSet() {
        assertTrue(save(dimension("D1", "MAT", "CUS")).success);
        OpResult repeated = save(dimension("D2", "MAT", "MAT"));
        assertFalse(repeated.success);
        assertEquals(List.of("维度成员不允许重复。"), repeated.texts());
        // D3 lists CUS, MAT where D1 has MAT, CUS. That is the same set in another order, so D3 is
        // refused and never stored.
        OpResult same = save(dimension("D3", "CUS", "MAT"));
        assertFalse(same.success);
        assertEquals(List.of("已存在维度成员相同的价格维度“D1”，不允许保存。"), same.texts());
        assertNull(Host.find(DT, "D3"));
        // D4 and D5 share one member set in the same batch. Only D4 is stored, and a single
        // message covers D5.
        OpResult batch = Host.runOperation(DT, "save", new DynamicObject[] {dimension("D4", "MAT"), dimension("D5", "MAT")});
        assertEquals(List.of("D4"), List.of(Host.find(DT, "D4").getString("number")));
        assertEquals(1, batch.messages.size());
    }

    @Test
    void deletesADimensionWhoseMembersAnotherHasToo() {
        for (String number : new String[] {"D1", "D2"}) {
            // These are stored straight through Host, so the save checks never see that D1 and D2
            // share MAT; delete does not apply the same-set rule.
            Host.store(DT, Map.of("number", number, "name", number, "entryentity", List.of(Map.of("pricedimmem", "MAT"))));
        }
        assertTrue(Host.runOperation(DT, "delete", new DynamicObject[] {Host.find(DT, "D2")}).success);
        assertNull(Host.find(DT, "D2"));
    }

    @Test
    void refusesSaveAndDeleteOfReferencedDimension() {
        assertTrue(save(dimension("D1", "MAT")).success);
        assertTrue(save(dimension("D2", "CUS")).success);
        // A price list row whose rowdimension is D1 blocks both saving and deleting D1. D2 is not
        // referenced and still deletes.
        Host.store("msbd_dimensionpricelist", Map.of("number", "PL1", "rowdimension", "D1"));
        OpResult saveAgain = save(Host.find(DT, "D1"));
        assertEquals(List.of("维度价目表的字段“价格维度”引用了此数据，不允许修改。"), saveAgain.texts());
        OpResult delete = Host.runOperation(DT, "delete", new DynamicObject[] {Host.find(DT, "D1")});
        assertEquals(List.of("维度价目表的字段“价格维度”引用了此数据，不允许删除。"), delete.texts());
        assertNotNull(Host.find(DT, "D1"));
        assertTrue(Host.runOperation(DT, "delete", new DynamicObject[] {Host.find(DT, "D2")}).success);
        assertNull(Host.find(DT, "D2"));
    }
}
