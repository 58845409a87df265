/*
 * Seeds the Host store with the records every price-service test builds on; callers run store() in
 * @BeforeEach and then add their own strategies and bills.
 */
package kd.mpscmm.msbd.pricemodel.service;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Host;

/**
 * Data the price-service tests share: org O1, user 1, materials M1 and M2 (sales info M1S, M2S), the sales order
 * demo_salorder, price list PL1 pricing M1S at 10, and scheme QS1 pricing the order's rows from it by material.
 */
public final class SaleData {
    private SaleData() {
    }

    /** Resets the store, stores the data and returns O1's id. */
    public static long store() {
        // Clears records left by earlier tests, so finds by number such as "QS1" or "PL1" return
        // this data.
        Host.reset();
        long org = (Long) Host.store("bos_org", Map.of("number", "O1", "name", "华东")).getPkValue();
        Host.store("bos_user", Map.of("id", 1L, "number", "u1", "name", "张三"));
        for (String m : new String[] {"M1", "M2"}) {
            Host.store("bd_material", Map.of("number", m, "name", m));
            // The price list keys rows by this sales-info record. Its masterid points back to the
            // material, which lets QS1 match a bill row's material through
            // priceentryentity.material.masterid.
            Host.store("bd_materialsalinfo", Map.of("number", m + "S", "masterid", m));
        }
        for (String key : new String[] {"demo_salorder", "sm_salepricelist"}) {
            // Entity records whose id equals the entity key, so the order and list entities can be
            // referenced by key, as quotebill and pricesourceentity do.
            Host.store("bos_entityobject", Map.of("id", key, "number", key));
        }
        Host.store("sm_salepricelist", Map.of("number", "PL1", "name", "价目表", "org", "O1", "priceentryentity", List.of(
            Map.of("material", "M1S", "price", "10"))));
        // Matches each order row to a list row by material and copies the list row's price into
        // billentry.price. M1 thus gets 10 and M2 nothing.
        Host.store("plat_quotescheme", Map.of("number", "QS1", "name", "价目表取价", "status", "C", "enable", "1",
            "use", "sal", "quoteentity", "demo_salorder", "pricesourceentity", "sm_salepricelist",
            "entryentity", List.of(Map.of("matchflag", "A", "quotesign", "billentry.material",
                "sourcesign", "priceentryentity.material.masterid")),
            "entryresult", List.of(Map.of("quotesignr", "billentry.price", "sourcesignr", "priceentryentity.price",
                "schemegroupprice", true))));
        return org;
    }
}
