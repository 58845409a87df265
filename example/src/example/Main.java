/*
 * Reads a JSON file named by the first argument and copies its optional settings into system
 * properties. It resets Host once and then runs each entry of its steps array in order through
 * run, printing a numbered header before each. A step is sent to one handler by the first key it
 * holds, in the order store, operation, print, declare, service, call, sql, priceAdjust, form, so
 * a step holding several of these keys only runs the earliest. Host is not reset between steps, so
 * all steps run as one sequence against it. Whole numbers that reach services, helpers or reports
 * pass through id and arrive as Long.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.OpResult;
import kd.bos.standin.Reports;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;

/**
 * The start: plays the host. Reads one input file (see README), runs its steps through the module's real
 * plug-ins on the host stand-in, and prints what each step showed or returned.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // args[0] must name the input file, and the file is read as UTF-8.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        JSONObject settings = input.getJSONObject("settings");
        if (settings != null) {
            // Each setting becomes a JVM system property in its string form, and
            // MsbdDbParamServiceHelper.getBoolean reads its switches from there; a JSON true
            // becomes "true".
            settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        // Host is reset here only, before the first step.
        Host.reset();
        JSONArray steps = input.getJSONArray("steps");
        // The input must hold a steps array, because a missing key gives null and the loop fails
        // on it.
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Headers count from 1, and a step without a title is shown as its whole JSON text.
            System.out.println("== " + (i + 1) + ". " + (step.containsKey("title") ? step.getString("title") : step.toJSONString()));
            run(step);
        }
    }

    private static void run(JSONObject step) throws Exception {
        if (step.containsKey("store")) {
            // A store step needs rows, and each row must be a JSON object because castMap only
            // casts it.
            for (Object row : step.getJSONArray("rows")) {
                Host.store(step.getString("store"), castMap(row));
            }
            System.out.println("stored " + step.getJSONArray("rows").size() + " " + step.getString("store"));
        } else if (step.containsKey("operation")) {
            String entity = step.getString("entity");
            List<DynamicObject> objs = new ArrayList<>();
            // Rows and numbers are both optional, and a missing array counts as empty. New records
            // come first in the array passed to the operation, then the found ones, each group in
            // input order.
            for (Object row : step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows")) {
                objs.add(Host.create(entity, castMap(row)));
            }
            for (Object number : step.getJSONArray("numbers") == null ? new JSONArray() : step.getJSONArray("numbers")) {
                DynamicObject found = Host.find(entity, (String) number);
                // An unknown number is reported and skipped, and the step goes on with the records
                // it did find.
                if (found == null) {
                    System.out.println("no " + entity + " numbered " + number);
                } else {
                    objs.add(found);
                }
            }
            // With no records at all, the operation is not run and nothing more is printed.
            if (objs.isEmpty()) {
                return;
            }
            OpResult result = Host.runOperation(entity, step.getString("operation"), objs.toArray(new DynamicObject[0]));
            System.out.println(step.getString("operation") + " " + result);
        } else if (step.containsKey("print")) {
            for (DynamicObject obj : Host.load(step.getString("print"))) {
                Map<String, Object> dump = Host.dump(obj);
                if (step.containsKey("fields")) {
                    // Fields whose names are not in the list are dropped from the dump, matched by
                    // exact string. Listed names that the dump lacks have no effect.
                    dump.keySet().retainAll(step.getJSONArray("fields"));
                }
                System.out.println(Host.json(dump));
            }
        } else if (step.containsKey("declare")) {
            Meta.define(step.getJSONObject("declare"));
            System.out.println("declared " + step.getJSONObject("declare").getString("key"));
        } else if (step.containsKey("service")) {
            callService(step);
        } else if (step.containsKey("call")) {
            String call = step.getString("call");
            // The text is split at its last dot into class and method, so "a.b.C.run" calls C.run.
            // The method must be public, static and take no parameters, since it is found with
            // getMethod and invoked on null.
            Class.forName(call.substring(0, call.lastIndexOf('.'))).getMethod(call.substring(call.lastIndexOf('.') + 1)).invoke(null);
            System.out.println("called " + call);
        } else if (step.containsKey("sql")) {
            Rows rows = Store.get().sql(step.getString("sql"));
            // Column values are paired with rows.names by position, so the names list must be at
            // least as long as each row.
            for (Object[] row : rows.rows) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int c = 0; c < row.length; c++) {
                    values.put(rows.names.get(c), row[c]);
                }
                System.out.println(Host.json(values));
            }
        } else if (step.containsKey("priceAdjust")) {
            priceAdjust(step);
        } else if (step.containsKey("form")) {
            form(step);
        } else {
            // An unknown step throws out of main, so the steps after it never run.
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * Calls a method of a service with (orgs or org -> bills, entity, param) and prints what it returned, then the
     * bills as they are after the call.
     */
    private static void callService(JSONObject step) throws Exception {
        String entity = step.getString("entity");
        JSONObject bills = step.getJSONObject("bills");
        Object orgArg;
        List<DynamicObject> all = new ArrayList<>();
        // With bills, the org argument is a Map from org id to that org's bills, the shape
        // FetchPriceHelper.integrationFetchPrice and updateBillPriceInfo take. Without bills it is
        // a Set of org ids built from orgs, the shape fetchPriceConditonKey takes.
        if (bills != null) {
            Map<Long, List<DynamicObject>> orgRows = new LinkedHashMap<>();
            for (String org : bills.keySet()) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object number : bills.getJSONArray(org)) {
                    // Bill numbers are looked up in the step's entity, and orgs are looked up by
                    // number in bos_org.
                    rows.add(Host.find(entity, (String) number));
                }
                // The org's primary key must be a Long, and an org number that is not found ends
                // the step with a NullPointerException.
                orgRows.put((Long) Host.find("bos_org", org).getPkValue(), rows);
                // all keeps every bill in org order and then list order, so they can be printed
                // after the call.
                all.addAll(rows);
            }
            orgArg = orgRows;
        } else {
            Set<Long> orgs = new LinkedHashSet<>();
            for (Object org : step.getJSONArray("orgs")) {
                orgs.add((Long) Host.find("bos_org", (String) org).getPkValue());
            }
            orgArg = orgs;
        }
        Map<String, Object> param = new HashMap<>();
        if (step.getJSONObject("param") != null) {
            step.getJSONObject("param").forEach((k, v) -> param.put(k, id(v)));
        }
        Object service = Host.instance(step.getString("service"));
        // Every public method with the given name is invoked with the same three arguments (orgs,
        // entity, param).
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(step.getString("method"))) {
                // The result goes through sorted so map keys print in string order. For example,
                // keys 10 and 2 print as "10" before "2", whatever order the returned map holds
                // them in.
                System.out.println(step.getString("method") + " returned " + Host.json(sorted(method.invoke(service, orgArg, entity, param))));
            }
        }
        for (DynamicObject bill : all) {
            // Bills are printed after the call, so they show any values the service wrote into
            // them, such as the prices updateBillPriceInfo writes back.
            System.out.println(Host.json(Host.dump(bill)));
        }
    }

    /**
     * Calls PriceAdjustHelper's "priceAdjust" method (batchGenAdjustBill or priceWriteBack) with "params" (name
     * lists as String[]) and the "bills" ({entity, numbers}); a batch runs from the batch-adjust form "batchForm"
     * filled with "rule" and prints what it showed; the price lists written back are saved and printed.
     */
    private static void priceAdjust(JSONObject step) {
        Map<String, Object> cusMap = new HashMap<>();
        // Arrays become String[] and other values pass through id. For example,
        // {"a":["x","y"],"n":5} gives a = String[]{"x","y"} and n = 5L.
        step.getJSONObject("params").forEach((k, v) -> cusMap.put(k, v instanceof JSONArray ? ((JSONArray) v).toArray(new String[0]) : id(v)));
        List<DynamicObject> bills = new ArrayList<>();
        for (Object number : step.getJSONObject("bills").getJSONArray("numbers")) {
            bills.add(Host.find(step.getJSONObject("bills").getString("entity"), (String) number));
        }
        // bills is put after params, so it replaces any bills entry given in params.
        cusMap.put("bills", bills.toArray(new DynamicObject[0]));
        // Any value other than batchGenAdjustBill goes to priceWriteBack.
        if ("batchGenAdjustBill".equals(step.getString("priceAdjust"))) {
            // The batch form opens as a new bill with no primary key, and the rule's fields are
            // set on it in JSON order before its data entity and view are handed to the helper.
            FormView view = Forms.openBill(step.getString("batchForm"), null, new HashMap<>());
            step.getJSONObject("rule").forEach((k, v) -> Forms.setValue(view, k, v));
            PriceAdjustHelper.batchGenAdjustBill(cusMap, view.getModel().getDataEntity(), view);
            System.out.print(Forms.print(view));
            // Prints whatever the helper left in cusMap under adjustresult, or null if it left
            // nothing.
            System.out.println("adjustresult " + cusMap.get("adjustresult"));
        } else {
            List<DynamicObject> lists = PriceAdjustHelper.priceWriteBack(cusMap);
            // The returned price lists are saved before they are printed, so the output shows them
            // as saved.
            SaveServiceHelper.save(lists.toArray(new DynamicObject[0]));
            lists.forEach(list -> System.out.println(Host.json(Host.dump(list))));
        }
    }

    /**
     * Opens a form (new, or the stored record numbered "number"; with "list": true the entity's list) and takes its
     * "actions" in order: set (field, value, row), addRow, clickRow (entry, row), click, clickItem (with its toolbar),
     * f7 (field, row), answer (yes/no to the last confirm), close (closes the page opened last with this data),
     * operate, node (clicks a tree node by id or text), select (list rows by id or number), child (acts on the page
     * opened last from here on), back (closes the page acted on with this data and returns to its opener), orgs
     * (picks the list's main orgs by number), import (rows into an entry); with "app" a list opened from that app;
     * with "report": true a report form, opened with the "filter" its caller passes, with the actions query and
     * reportRow (clicks row n of the report); prints what the pages showed after each, then the form's data.
     */
    private static void form(JSONObject step) {
        String key = step.getString("form");
        // list takes priority over report, and report takes priority over a bill. A bill opens new
        // when no number is given; a number that is not found ends the step with a
        // NullPointerException.
        FormView root = step.getBooleanValue("list") ? Forms.openList(key, step.getString("app"), new HashMap<>())
                : step.getBooleanValue("report") ? Reports.open(key, filter(key, step.getJSONObject("filter")))
                : Forms.openBill(key, step.containsKey("number") ? Host.find(key, step.getString("number")).getPkValue() : null, new HashMap<>());
        // root is always the page printed after each action, while view is the page that actions
        // work on, and only child and back move it.
        FormView view = root;
        System.out.print(Forms.print(root));
        for (Object o : step.getJSONArray("actions")) {
            JSONObject a = (JSONObject) o;
            System.out.println("-> " + a.toJSONString());
            // row is -1 when absent. set then uses the overload without a row, and f7 uses row 0
            // because of Math.max.
            int row = a.containsKey("row") ? a.getIntValue("row") : -1;
            // Each action has its own catch, so a RuntimeException is printed and the next action
            // still runs, with the pages printed as usual.
            try {
                // An action with none of the known keys does nothing, and only the pages are
                // printed after it.
                if (a.containsKey("set")) {
                    if (row < 0) {
                        Forms.setValue(view, a.getString("set"), a.get("value"));
                    } else {
                        Forms.setValue(view, a.getString("set"), a.get("value"), row);
                    }
                } else if (a.containsKey("addRow")) {
                    Forms.addRow(view, a.getString("addRow"));
                } else if (a.containsKey("clickRow")) {
                    Forms.clickRow(view, a.getString("clickRow"), row);
                } else if (a.containsKey("click")) {
                    Forms.click(view, a.getString("click"));
                } else if (a.containsKey("clickItem")) {
                    Forms.clickItem(view, a.getString("toolbar"), a.getString("clickItem"));
                } else if (a.containsKey("f7")) {
                    Forms.f7(view, a.getString("f7"), Math.max(row, 0));
                } else if (a.containsKey("answer")) {
                    Forms.answer(view, a.getBooleanValue("answer"));
                } else if (a.containsKey("close") || a.containsKey("child")) {
                    // close and child both look up the page opened last from view, and report when
                    // there is none.
                    FormView child = Forms.child(view);
                    if (child == null) {
                        System.out.println("  no page is open");
                    } else if (a.containsKey("close")) {
                        // The close value is passed to Forms.close as the data for the page being
                        // closed.
                        Forms.close(child, a.get("close"));
                    } else {
                        view = child;
                    }
                } else if (a.containsKey("operate")) {
                    Forms.operate(view, a.getString("operate"));
                } else if (a.containsKey("node")) {
                    Forms.clickNode(view, a.getString("node"));
                } else if (a.containsKey("select")) {
                    // select takes the JSON array as an Object[] of ids or numbers, unchanged.
                    Forms.select(view, a.getJSONArray("select").toArray());
                } else if (a.containsKey("orgs")) {
                    // orgs must be a JSON array of strings, because it is converted to String[].
                    Forms.selectOrgs(view, a.getObject("orgs", String[].class));
                } else if (a.containsKey("import")) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    a.getJSONArray("rows").forEach(r -> rows.add(castMap(r)));
                    Forms.importRows(view, a.getString("import"), rows);
                } else if (a.containsKey("query")) {
                    Reports.query(view);
                } else if (a.containsKey("reportRow")) {
                    Reports.clickRow(view, a.getIntValue("reportRow"));
                } else if (a.containsKey("back")) {
                    // The acted-on page's data is printed and its opener is read, both before the
                    // page is closed.
                    System.out.println("  data of " + view + ": " + Host.json(Forms.dump(view)));
                    FormView opener = Forms.parent(view);
                    Forms.close(view, a.get("back"));
                    // From here on, actions work on the opener again.
                    view = opener;
                }
            } catch (RuntimeException e) {
                System.out.println("  thrown: " + e.getMessage());
            }
            System.out.print(Forms.print(root));
        }
        if (step.getBooleanValue("list")) {
            // List steps end here, without a final dump.
            return;
        }
        // Dumps view, which is the page acted on last and not always root.
        Map<String, Object> dump = Forms.dump(view);
        if (step.containsKey("fields")) {
            dump.keySet().retainAll(step.getJSONArray("fields"));
        }
        System.out.println(Host.json(dump));
    }

    /** The filter values a report's caller passes: references as records (from their numbers), ids as Long. */
    private static Map<String, Object> filter(String report, JSONObject given) {
        Map<String, Object> filter = new HashMap<>();
        if (given != null) {
            given.forEach((k, v) -> {
                IDataEntityProperty prop = Meta.get(report).findProperty(k);
                // A reference field given as a string is replaced by the record with that number
                // in the field's base entity; other values go through id. For example, "org":"100"
                // becomes the org record numbered 100, and "days":7 becomes 7L.
                filter.put(k, prop instanceof BasedataProp && v instanceof String ? Host.find(((BasedataProp) prop).getBaseEntityId(), (String) v) : id(v));
            });
        }
        return filter;
    }

    /** A JSON whole number as the host passes ids: a Long. */
    private static Object id(Object value) {
        // fastjson parses whole numbers that fit in an int as Integer, so 7 becomes 7L. Longs and
        // all other values are returned unchanged.
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /**
     * Maps, nested maps included, are copied into TreeMaps with string keys so that printed output
     * has a fixed order. Lists and other values are returned as they are.
     */
    private static Object sorted(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> out.put(String.valueOf(k), sorted(v)));
            return out;
        }
        return value;
    }

    /**
     * The cast is unchecked, so a non-object JSON value only fails when its entries are used as a
     * Map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
