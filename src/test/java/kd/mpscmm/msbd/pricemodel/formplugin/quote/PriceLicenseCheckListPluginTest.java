/*
 * Checks that the quote scheme and quote strategy lists refuse to open without a licence. After
 * Host.reset, each list is marked refused, records a refusal text that carries the licence notice
 * form's parameters, and shows no rows. Opening from another app checks that app's licence
 * instead. A list that Meta.define gives PriceLicenseCheckListPlugin is checked under a combined
 * app and form name.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;

class PriceLicenseCheckListPluginTest {

    @Test
    void pricingListsStayClosedWithoutALicence() {
        Host.reset();
        for (String entity : new String[] {"plat_quotescheme", "plat_quotestrategy"}) {
            FormView list = Forms.openList(entity, Map.of());
            // Host.reset leaves no licence stored, so both lists are refused.
            assertTrue(Forms.refused(list));
            assertEquals(List.of("没有“msbd”的有效许可，无法使用该功能。\n      notice {\"formId\":\"lic_licchecknotice\",\"showType\":"
                + "\"Modal\",\"customParams\":{\"messages\":[],\"cancelmessage\":\"没有“msbd”的有效许可，无法使用该功能。\"}}"),
                Forms.texts(list, "refused"));
            // The refused list loads no rows at all.
            assertEquals(List.of(), Forms.rows(list));
        }
        // opened from another app, a module list is checked under that app
        assertTrue(Forms.texts(Forms.openList("plat_quotescheme", "sm", Map.of()), "refused").get(0).startsWith("没有“sm”的有效许可"));
        // product versions 1.0 to 4.0 check the sales strategy list under the shared strategy form (an org-owned list
        // here, that later tests' strategy lookups pass over)
        Meta.define(JSON.parseObject("{\"key\":\"sm_quotestrategy\",\"app\":\"sm\",\"kind\":\"basedata\",\"fields\":{\"createorg\":\"org\"},"
            + "\"list\":{\"plugins\":[\"" + PriceLicenseCheckListPlugin.class.getName() + "\"]}}"));
        // 3.0 lies in the range the comment above names; the property is cleared in finally so
        // later tests see no version.
        System.setProperty("standin.productversion", "3.0");
        try {
            FormView list = Forms.openList("sm_quotestrategy", Map.of());
            assertTrue(Forms.texts(list, "refused").get(0).startsWith("没有“sm/plat_quotestrategy”的有效许可"));
        } finally {
            System.clearProperty("standin.productversion");
        }
    }
}
