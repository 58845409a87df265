/*
 * Checks the unaudit of plat_quotescheme records from the shared scheme data. When any
 * msbd_quoteschemegroup lists the scheme, unaudit still succeeds and returns the scheme to status
 * A, but yields one warning. References from plat_quotestrategy records give no message, and
 * neither do unused schemes.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import static kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;
import kd.mpscmm.msbd.pricemodel.opplugin.advanceprice.SchemeData;

class QuoteSchemeUnAuditValidatorTest {

    @BeforeEach
    void data() {
        SchemeData.store();
    }

    private static OpResult unaudit(String number) {
        return Host.runOperation("plat_quotescheme", "unaudit", new DynamicObject[] {Host.find("plat_quotescheme", number)});
    }

    @Test
    void warnsOnceWhenGroupsUseTheScheme() {
        // QS1 is used by both G1 and G2, yet only one message appears, at level Warning.
        Host.store("msbd_quoteschemegroup", group("G1", "C", "A", null, "QS1", "QS2"));
        Host.store("msbd_quoteschemegroup", group("G2", "C", "A", null, "QS1"));
        OpResult result = unaudit("QS1");
        assertTrue(result.success);
        assertEquals(List.of("该取价方案已被“取价方案组”引用，是否继续修改？"), result.texts());
        assertEquals(ErrorLevel.Warning, result.messages.get(0).level);
        assertEquals("A", Host.find("plat_quotescheme", "QS1").getString("status"));
    }

    @Test
    void strategiesAndUnusedSchemesGiveNoMessage() {
        Host.store("plat_quotestrategy", Map.of("number", "ST1", "entryentity", List.of(Map.of("quotescheme", "QS1"))));
        assertEquals(List.of(), unaudit("QS1").texts());
        // QS2 is in no stored group here, since this case stores only a strategy.
        assertEquals(List.of(), unaudit("QS2").texts());
    }
}
