/*
 * Checks how QuoteHelper loads the pricing strategy for a bill and prepares input for the quote
 * engine. data() stores two orgs, entity records for the order and the price list, scheme QS1, and
 * strategy ST1 created by O1 that uses QS1 under a customer precondition; QS1 matches on material,
 * returns price and sorts by effect date in descending order. fetchQuoteSchemeFromST gathers an
 * org's strategies for a bill, settles the default price position and stores it in
 * msbd_priceinfoinit. getQuoteCommonConst, getHeaderAndEntryKeysWithFlag and buildQuoteDataSet
 * then build on the returned collection in that order.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

class QuoteHelperTest {

    /**
     * The primary key of O1, the org that created ST1; O2 has no strategy.
     */
    private long org;

    @BeforeEach
    void data() {
        Host.reset();
        org = (Long) Host.store("bos_org", Map.of("number", "O1", "name", "华东")).getPkValue();
        Host.store("bos_org", Map.of("number", "O2", "name", "华南"));
        for (String key : new String[] {"demo_salorder", "sm_salepricelist"}) {
            Host.store("bos_entityobject", Map.of("id", key, "number", key));
        }
        // Each entryentity row pairs a bill field with a price-list field to match on; the
        // "billentry." prefix of the result field is what later fixes the price position.
        Host.store("plat_quotescheme", Map.of("number", "QS1", "name", "销售价目表取价", "status", "C", "enable", "1",
            "use", "sal", "quoteentity", "demo_salorder", "pricesourceentity", "sm_salepricelist",
            "entryentity", List.of(Map.of("matchflag", "A", "quotesign", "billentry.material",
                "sourcesign", "priceentryentity.material")),
            "entryresult", List.of(Map.of("quotesignr", "billentry.price", "sourcesignr", "priceentryentity.price")),
            "pricesortentity", List.of(Map.of("sortsign", "priceentryentity.priceeffectdate", "order", "desc"))));
        Host.store("plat_quotestrategy", Map.of("number", "ST1", "name", "销售取价", "status", "C", "enable", "1",
            "createorg", "O1", "ctrlstrategy", "7",
            "conditionentryentity", List.of(Map.of("quotebill", "demo_salorder")),
            "entryentity", List.of(Map.of("quotescheme", "QS1", "terminationsign", "priceentryentity.price",
                "preconditionjson_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"customer\","
                    + "\"compareType\":\"105\",\"value\":[{\"value\":\"1\"}],\"logic\":\"0\"}]}}"))));
    }

    @Test
    void fetchesStrategyCollectionAndStoresDefaultPosition() {
        Map<String, Object> param = new HashMap<>();
        // A mutable param map lets the helper write back the position it derived, here billentry
        // from QS1's result field.
        QuoteStrategeColl coll = QuoteHelper.fetchQuoteSchemeFromST(org, "demo_salorder", param);

        assertEquals("billentry", coll.getPricePosition());
        assertEquals("billentry", param.get("appoint_default_priceposition"));
        DynamicObject strategy = coll.getQuoteStrateges().get(0);
        assertEquals("ST1", strategy.getString("number"));
        QuoteSchemeInfo scheme = coll.getQuoteSchemeColl(strategy).getQuoteSchemeInfos().get(0);
        assertEquals("QS1", scheme.getNumber());
        assertEquals(List.of("desc"), scheme.getSortOrders());
        // the pre-condition's field is read from the bill as well
        assertEquals(List.of("billentry.material", "customer"), coll.mergeDimension());
        assertEquals(List.of("left__billentry__material", "left__customer"), coll.mergeAlias());
        assertEquals(List.of("billentry.price"), coll.mergeTerminateSign());
        DynamicObject init = Host.load("msbd_priceinfoinit").get(0);
        assertEquals("demo_salorder|billentry", init.getString("billmodel") + "|" + init.getString("priceposition"));

        // the engine's next steps: key info, field lists and the quote data set of a stored bill
        PriceEntityKeyInfo qcc = QuoteHelper.getQuoteCommonConst("demo_salorder", coll);
        Map<String, Object> keys = QuoteHelper.getHeaderAndEntryKeysWithFlag(coll, qcc);
        // Header keys are id plus the header dimensions. Entry keys are the entry's id and seq
        // plus the entry dimensions, each with the entry prefix.
        assertEquals(List.of("id", "customer"), keys.get("header"));
        assertEquals(List.of("billentry.id", "billentry.seq", "billentry.material"), keys.get("entry"));
        Host.store("bd_material", Map.of("number", "M1", "name", "螺丝"));
        DynamicObject bill = Host.store("demo_salorder", Map.of("billno", "SO1", "billentry",
            List.of(Map.of("material", "M1"), Map.of("material", "M1"))));
        List<String> rowKeys = new ArrayList<>();
        // The data set is closed by try-with-resources and yields one row per bill entry.
        try (DataSet ds = QuoteHelper.buildQuoteDataSet(new DynamicObject[] {bill}, "demo_salorder", coll, qcc)) {
            for (Row row : ds) {
                rowKeys.add(PriceHelper.generateRowKey(qcc, row) + "/" + row.get("left__billentry__material"));
            }
        }
        Object entry = bill.getDynamicObjectCollection("billentry").get(1).getPkValue();
        // The row key joins bill id, entry id and seq with "__", so the second entry ends in
        // "__2", and the material column holds the material's primary key.
        assertEquals(bill.getPkValue() + "__" + entry + "__2/" + Host.find("bd_material", "M1").getPkValue(), rowKeys.get(1));

        // the second call reads the stored position instead of storing another one
        QuoteHelper.fetchQuoteSchemeFromST(org, "demo_salorder", null);
        assertEquals(1, Host.load("msbd_priceinfoinit").size());
    }

    @Test
    void refusesUnknownPositionAndMissingStrategy() {
        // A position that names no entry of the bill is refused, and the message quotes it.
        Map<String, Object> param = new HashMap<>(Map.of("appoint_default_priceposition", "nosuchentry"));
        KDBizException unknown = assertThrows(KDBizException.class,
            () -> QuoteHelper.fetchQuoteSchemeFromST(org, "demo_salorder", param));
        assertEquals("传递的默认价格位置标识nosuchentry不存在。", unknown.getMessage());

        long otherOrg = (Long) Host.find("bos_org", "O2").getPkValue();
        KDBizException none = assertThrows(KDBizException.class,
            () -> QuoteHelper.fetchQuoteSchemeFromST(otherOrg, "demo_salorder", null));
        assertEquals("获取取价策略失败，未找到销售订单的已审核且启用的取价策略。", none.getMessage());

        // a strategy whose scheme gives prices on another position offers nothing at the header
        KDBizException position = assertThrows(KDBizException.class, () -> QuoteHelper.fetchQuoteSchemeFromST(org,
            "demo_salorder", new HashMap<>(Map.of("appoint_default_priceposition", "headposition"))));
        assertEquals("取价组织的取价策略中未找到销售订单的单据头的有效取价方案和计算策略。", position.getMessage());

        // a bill without schemes whose strategy starts with an empty scheme row has no default position
        Host.store("bos_entityobject", Map.of("id", "demo_pricebill", "number", "demo_pricebill"));
        Host.store("plat_quotestrategy", Map.of("number", "ST2", "name", "计价", "status", "C", "enable", "1", "createorg", "O1",
            "conditionentryentity", List.of(Map.of("quotebill", "demo_pricebill")), "entryentity", List.of(Map.of())));
        // An empty entry row gives no scheme, so the default position is an empty string rather
        // than an error.
        assertEquals("", QuoteHelper.getDefaultPricePosition("demo_pricebill", false));
    }
}
