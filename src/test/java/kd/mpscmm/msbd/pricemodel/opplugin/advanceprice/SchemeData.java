/*
 * Shared fixture for the advanced-pricing and quote tests. store resets Host and fills it with
 * entity objects and three audited, enabled schemes; the other methods build records on top of
 * that. group returns a plain value map, which tests either store directly or pass to submit.
 * submit creates the object and runs the submit operation on it alone. mapping adds the general
 * field mappings that QSX needs before its fields resolve, so tests call it after store, since
 * store calls Host.reset first.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.OpResult;

/**
 * Data the advanced-pricing tests share: quote bill demo_pricebill; schemes QS1 (on its billentry), QS2 (on its
 * payentry), QSX (an expense scheme priced from the sales price list), all giving a group price.
 */
public final class SchemeData {
    private SchemeData() {
    }

    public static void store() {
        Host.reset();
        // Registers the quote bill, the sales price list and the expense entity as entity objects,
        // each using the same id and number.
        for (String key : new String[] {"demo_pricebill", "sm_salepricelist", "msbd_pricetax_expenses"}) {
            Host.store("bos_entityobject", Map.of("id", key, "number", key));
        }
        scheme("QS1", "demo_pricebill", "billentry.material", "billentry.price");
        // QS2 has no condition row, because a null condition leaves entryentity empty.
        scheme("QS2", "demo_pricebill", null, "payentry.payamount");
        scheme("QSX", "msbd_pricetax_expenses", "material", "price");
    }

    private static void scheme(String number, String bill, String condition, String result) {
        // Each condition row maps the same sign on the bill side and the source side, and the
        // single result row is marked as the group price.
        Host.store("plat_quotescheme", Map.of("number", number, "name", "方案" + number, "status", "C", "enable", "1",
            "quoteentity", bill, "pricesourceentity", "sm_salepricelist",
            "entryentity", condition == null ? List.of() : List.of(Map.of("quotesign", condition, "sourcesign", condition)),
            "entryresult", List.of(Map.of("quotesignr", result, "sourcesignr", result, "schemegroupprice", true))));
    }

    /** An enabled mapping of the bill's fields to the price model's: model field, bill field, ... */
    public static void mapping(String bill, String... cols) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        // Columns come in pairs, so cols must have even length; an odd count makes cols[i + 1] run
        // past the end of the array.
        for (int i = 0; i < cols.length; i += 2) {
            rows.add(Map.of("targetobjcol", cols[i], "sourcebillcol", cols[i + 1]));
        }
        // The mapping always targets msbd_pricetax_expenses and is numbered from the bill, for
        // example M-demo_pricebill.
        Host.store("sbs_billfieldmapping", Map.of("number", "M-" + bill, "targetobj", "msbd_pricetax_expenses",
            "sourcebill", bill, "isenable", true, "colsmap", rows));
    }

    public static OpResult submit(String entity, Map<String, Object> values) {
        return Host.runOperation(entity, "submit", new DynamicObject[] {Host.create(entity, values)});
    }

    /** A scheme group on demo_pricebill: number, mulprice, pricesource, then quotesign or the schemes' numbers. */
    public static Map<String, Object> group(String number, String mulprice, String source, String quotesign, String... schemes) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (String s : schemes) {
            // A null scheme still adds a row with no fields, so tests can check blank rows.
            rows.add(s == null ? Map.of() : Map.of("quotescheme", s));
        }
        // The map is copied into a HashMap because Map.of rejects null values and cannot be
        // changed; quotesign is added only when it is given.
        Map<String, Object> g = new java.util.HashMap<>(Map.of("number", number, "name", number, "quoteentity", "demo_pricebill",
            "mulprice", mulprice, "pricesource", source, "entry", rows));
        if (quotesign != null) {
            g.put("quotesign", quotesign);
        }
        return g;
    }
}
