/*
 * Runs the quote log view report over logs written by a real pricing call. setUp stores sale data
 * and a strategy for demo_salorder, plus two sale orders with three lines between them, and prices
 * them all through FetchPriceHelperServiceImpl.integrationFetchPrice, which writes plat_quotelog
 * rows. It then opens the report. standin.org carries the org key returned by SaleData.store and
 * is cleared after each test. filter sets fields and then queries, so each call reruns the report
 * with the filters built up so far. The tests check the rows, the markdown details bound to the
 * focused row, and the tips and report texts of refused queries.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Markdown;
import kd.bos.report.ReportList;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.bos.standin.Reports;
import kd.mpscmm.msbd.pricemodel.service.FetchPriceHelperServiceImpl;
import kd.mpscmm.msbd.pricemodel.service.SaleData;

class QuoteLogViewPluginTest {

    private FormView report;

    @BeforeEach
    void data() {
        long org = SaleData.store();
        System.setProperty("standin.org", String.valueOf(org));
        // The strategy covers demo_salorder with scheme QS1 and stops at priceentryentity.price.
        Host.store("plat_quotestrategy", Map.of("number", "ST1", "name", "策略", "status", "C", "enable", "1",
            "createorg", "O1", "pricecoverrule", "A", "conditionentryentity", List.of(Map.of("quotebill", "demo_salorder")),
            "entryentity", List.of(Map.of("quotescheme", "QS1", "terminationsign", "priceentryentity.price"))));
        DynamicObject so1 = Host.store("demo_salorder", Map.of("billno", "SO1", "org", "O1", "bizdate", "2024-06-01",
            "billentry", List.of(Map.of("material", "M1"), Map.of("material", "M2"))));
        DynamicObject so2 = Host.store("demo_salorder", Map.of("billno", "SO2", "org", "O1", "bizdate", "2024-06-03",
            "billentry", List.of(Map.of("material", "M1"))));
        // Both orders of the one org are priced in a single call, giving one log per line.
        new FetchPriceHelperServiceImpl().integrationFetchPrice(Map.of(org, List.of(so1, so2)), "demo_salorder", null);
        report = Reports.open("plat_quotelogview", null);
    }

    @AfterEach
    void settings() {
        System.clearProperty("standin.org");
    }

    /**
     * Takes key and value pairs; an odd count throws on the missing value, and no arguments
     * queries with the current filters.
     */
    private void filter(Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            Forms.setValue(report, (String) keyValues[i], keyValues[i + 1]);
        }
        Reports.query(report);
    }

    /**
     * Returns null when no tip was recorded.
     */
    private String lastTip() {
        List<String> tips = Forms.texts(report, "tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    @Test
    void queryByBillTypeAndMaterialShowsTheLogRowsAndTheirDetails() {
        assertEquals("O1", Forms.dump(report).get("quoteorgfield"));
        assertEquals(Boolean.FALSE, Forms.visible(report, "splitcontainerap"));

        filter("quotebillfield", List.of("demo_salorder"), "materialfield", List.of("M1"),
            "quotedatefield_startdate", "2024-06-01", "quotedatefield_enddate", "2024-06-30");
        ReportList list = Reports.list(report);
        assertEquals(2, list.getRowCount());
        // Rows are 1-based and the later bill comes first; row 2 is SO1's M1 line, priced at 10.
        assertEquals(List.of("SO2", "SO1"), List.of(list.getValue(1, "quotebillno"), list.getValue(2, "quotebillno")));
        assertEquals("单价:10", list.getValue(2, "logresult"));
        Markdown details = report.getControl("logdetails");
        // Right after a query the details show row 1's logjson_tag, and clicking row 2 switches
        // them to that row's log.
        assertEquals(log(list.getValue(1, "id")), details.getText());
        Reports.clickRow(report, 2);
        assertEquals(log(list.getValue(2, "id")), details.getText());

        // Clearing the material and starting after SO1's bill date leaves only SO2's line; moving
        // the start back brings three rows, and row 3, SO1's M2 line, found no price without
        // raising a tip.
        filter("materialfield", null, "quotedatefield_startdate", "2024-06-02");
        assertEquals(1, list.getRowCount());
        filter("quotedatefield_startdate", "2024-06-01");
        assertEquals("未找到匹配的价格。", list.getValue(3, "logresult"));
        assertNull(lastTip());
    }

    @Test
    void openedFromABillsPricingItShowsThatRowsLogOnly() {
        DynamicObject so1 = Host.find("demo_salorder", "SO1");
        // Passing org, bill, bill id and the id of SO1's second line fills the bill number and end
        // date from SO1 and hides the filter panel; the query then shows only that M2 line's log.
        report = Reports.open("plat_quotelogview", Map.of("quoteorgfield", Host.find("bos_org", "O1"),
            "quotebillfield", Host.find("bos_entityobject", "demo_salorder"), "quotebillidfield", so1.getPkValue(),
            "quotebillentryidfield", so1.getDynamicObjectCollection("billentry").get(1).getPkValue()));
        assertEquals("SO1", Forms.dump(report).get("quotebillnofieldx"));
        assertEquals("2024-06-01", Forms.dump(report).get("quotedatefield_enddate"));
        assertEquals(Boolean.FALSE, Forms.visible(report, "reportfilterap"));
        Reports.query(report);
        ReportList list = Reports.list(report);
        assertEquals(1, list.getRowCount());
        assertEquals("未找到匹配的价格。", list.getValue(1, "logresult"));
    }

    private static String log(Object id) {
        // Finds the stored log with that key and returns its logjson_tag; get throws if none
        // matches.
        return Host.load("plat_quotelog").stream().filter(l -> l.getPkValue().equals(id)).findFirst().get().getString("logjson_tag");
    }

    @Test
    void queriesWithoutOrgOrBillOrWithABadDateRangeAreRefused() {
        // With no bill chosen, the query is refused asking for one.
        filter();
        assertEquals("请选择取价单据。", lastTip());
        // an org removed takes the bill with it
        filter("quotebillfield", List.of("demo_salorder"), "quoteorgfield", null);
        assertEquals("请选择取价组织。", lastTip());
        filter("quoteorgfield", "O1");
        // Putting the org back does not restore the bill it took away.
        assertEquals("请选择取价单据。", lastTip());

        filter("quotebillfield", List.of("demo_salorder"), "quotestarttimefield_start", "2024-06-02 00:00:00",
            "quotestarttimefield_end", "2024-06-01 00:00:00");
        // A start time later than the end time is refused.
        assertEquals("“取价开始时间从”不能晚于“取价开始时间至”。", lastTip());
        filter("quotestarttimefield_end", null, "quotedatefield_enddate", null);
        // Clearing the end date asks for a bill date range.
        assertEquals("请选择取价单据日期范围。", lastTip());
        // Each of the five refused queries recorded the same report text.
        assertEquals(List.of("query refused", "query refused", "query refused", "query refused", "query refused"),
            Forms.texts(report, "report"));
    }
}
