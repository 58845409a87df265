/*
 * Runs UpgradeQuoteSchemeHelper's one-off data upgrades over stored strategies and factors. It
 * adds use-org rows for controlled strategies, gives preset strategies a default source create
 * org, and fills empty price positions on quote factors. data() stores a root org with the fixed
 * id 100000 and number root, org O1, and the entity record for demo_salorder.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

class UpgradeQuoteSchemeHelperTest {

    @BeforeEach
    void data() {
        Host.reset();
        Host.store("bos_org", Map.of("id", 100000L, "number", "root"));
        Host.store("bos_org", Map.of("number", "O1"));
        Host.store("bos_entityobject", Map.of("id", "demo_salorder", "number", "demo_salorder"));
    }

    /**
     * The use-org table is read by SQL rather than through the entity, and each row is rendered as
     * dataid/createorgid/useorgid, so the test sees exactly what the upgrade inserted.
     */
    private static List<String> useOrgRows() {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"),
            "select fdataid, fcreateorgid, fuseorgid from T_plat_QuoteStrategy_u")) {
            for (Row row : ds) {
                rows.add(row.getLong("fdataid") + "/" + row.getLong("fcreateorgid") + "/" + row.getLong("fuseorgid"));
            }
        }
        return rows;
    }

    @Test
    void assignsUseOrgOfControlledStrategiesOnce() {
        // Only A gets a row: B has no create org and C has another ctrlstrategy. A's create org is
        // also its use org, and the second run adds nothing.
        Object a = Host.store("plat_quotestrategy", Map.of("number", "A", "ctrlstrategy", "7", "createorg", "O1")).getPkValue();
        Host.store("plat_quotestrategy", Map.of("number", "B", "ctrlstrategy", "7"));
        Host.store("plat_quotestrategy", Map.of("number", "C", "ctrlstrategy", "1", "createorg", "O1"));
        Object o1 = Host.find("bos_org", "O1").getPkValue();
        UpgradeQuoteSchemeHelper.updateQuoteStrategy();
        UpgradeQuoteSchemeHelper.updateQuoteStrategy();
        assertEquals(List.of(a + "/" + o1 + "/" + o1), useOrgRows());
    }

    @Test
    void givesPresetStrategiesTheRootOrg() {
        // P, preset with no source create org, gets root; Q keeps O1; U, not preset, stays null.
        Host.store("plat_quotestrategy", Map.of("number", "P", "ispreset", true));
        Host.store("plat_quotestrategy", Map.of("number", "Q", "ispreset", true, "srccreateorg", "O1"));
        Host.store("plat_quotestrategy", Map.of("number", "U"));
        UpgradeQuoteSchemeHelper.updateQuoteStrategy_org();
        assertEquals("root", Host.find("plat_quotestrategy", "P").getDynamicObject("srccreateorg").getString("number"));
        assertEquals("O1", Host.find("plat_quotestrategy", "Q").getDynamicObject("srccreateorg").getString("number"));
        assertEquals(null, Host.find("plat_quotestrategy", "U").getDynamicObject("srccreateorg"));
    }

    @Test
    void fillsEmptyFactorPositions() {
        // F1, which has a material factor, gets billentry; F2, with only customer, gets
        // headposition; F3 keeps its existing value; F4, which has no factor rows, stays empty.
        Host.store("plat_quotefactor", Map.of("number", "F1", "quotebill", "demo_salorder",
            "entryentity", List.of(Map.of("quotefactornumber", "customer"), Map.of("quotefactornumber", "material"))));
        Host.store("plat_quotefactor", Map.of("number", "F2", "quotebill", "demo_salorder",
            "entryentity", List.of(Map.of("quotefactornumber", "customer"))));
        Host.store("plat_quotefactor", Map.of("number", "F3", "quotebill", "demo_salorder", "priceposition", "kept",
            "entryentity", List.of(Map.of("quotefactornumber", "material"))));
        Host.store("plat_quotefactor", Map.of("number", "F4", "quotebill", "demo_salorder"));
        UpgradeQuoteSchemeHelper.updateQuoteFactor();
        List<String> positions = new ArrayList<>();
        for (DynamicObject factor : Host.load("plat_quotefactor")) {
            positions.add(factor.getString("number") + ":" + factor.getString("priceposition"));
        }
        // The stored order of the factors is kept in the result list.
        assertEquals(List.of("F1:billentry", "F2:headposition", "F3:kept", "F4:"), positions);

        // a scheme of the bill decides the position before the factor's own fields
        Host.store("bos_entityobject", Map.of("id", "sm_salepricelist", "number", "sm_salepricelist"));
        Host.store("plat_quotescheme", Map.of("number", "QS", "quoteentity", "demo_salorder",
            "entryresult", List.of(Map.of("quotesignr", "price"))));
        Host.store("plat_quotefactor", Map.of("number", "F5", "quotebill", "demo_salorder",
            "entryentity", List.of(Map.of("quotefactornumber", "material"))));
        UpgradeQuoteSchemeHelper.updateQuoteFactor();
        assertEquals("headposition", Host.find("plat_quotefactor", "F5").getString("priceposition"));
    }
}
