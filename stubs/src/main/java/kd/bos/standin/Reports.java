// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The stand-in's report runtime API, beside {@link Forms}: open a report form (its metadata: filter fields as
 * header fields, "plugins", "dataplugin" and the controls, with "reportlistap" a "reportlist"), query it with the
 * filter values the form holds, click a row. The rows a query gave are read from the control reportlistap; its
 * "columns" show a referenced record's field, as {column: {ref, show}}.
 */
public final class Reports {
    private Reports() {
    }

    /** Opens the report; the filter values given (records, ids, dates) are those it starts from. */
    public static FormView open(String formId, Map<String, Object> filter) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(formId);
        if (filter != null && !filter.isEmpty()) {
            ReportQueryParam param = new ReportQueryParam();
            param.setFilter(new FilterInfo());
            param.getFilter().getValues().putAll(filter);
            p.setReportQueryParam(param);
        }
        return Forms.open(p);
    }

    /** On opening a report: its filter fields take the values it was opened with. */
    static void fill(FormView view) {
        if (view.parameter instanceof ReportShowParameter && ((ReportShowParameter) view.parameter).getReportQueryParam() != null) {
            FilterInfo filter = ((ReportShowParameter) view.parameter).getReportQueryParam().getFilter();
            filter.getValues().forEach((k, v) -> {
                if (view.type.getFields().containsKey(k)) {
                    view.getModel().setValue(k, v);
                }
            });
        }
    }

    /**
     * The user's query: the filter fields' values go to every report plug-in's verifyQuery; when all pass, the data
     * plug-in's rows fill the report list, then afterQuery is fired.
     */
    public static void query(FormView view) {
        view.request(() -> {
            ReportQueryParam param = new ReportQueryParam();
            param.setFilter(new FilterInfo());
            for (IDataEntityProperty p : view.type.getFields().values()) {
                if (!(p instanceof EntryProp)) {
                    param.getFilter().getValues().put(p.getName(), view.getModel().getValue(p.getName()));
                }
            }
            ReportList list = view.getControl("reportlistap");
            list.setQueryParam(param);
            boolean[] passed = {true};
            view.fire(p -> {
                if (passed[0] && p instanceof AbstractReportFormPlugin) {
                    passed[0] = ((AbstractReportFormPlugin) p).verifyQuery(param);
                }
            });
            if (!passed[0]) {
                view.record("report", "query refused", null);
                return;
            }
            AbstractReportListDataPlugin data = Host.instance(view.type.getSource().getString("dataplugin"));
            try (DataSet rows = data.query(param, null)) {
                list.setData(rows);
            }
            view.record("report", text(list, view.type.getSource().getJSONObject("columns")), list);
            view.fire(p -> {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).afterQuery(param);
                }
            });
        });
    }

    /** Clicks row n (from 1) of the report list; its row click listeners hear it. */
    public static void clickRow(FormView view, int row) {
        view.request(() -> {
            ReportList list = view.getControl("reportlistap");
            RowClickEvent e = new RowClickEvent(list, row);
            new ArrayList<>(list.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
        });
    }

    /** The report list of the view, with the rows the last query gave. */
    public static ReportList list(FormView view) {
        return view.getControl("reportlistap");
    }

    /** The rows as text; a column declared with a referenced entity ("ref") shows that record's field "show". */
    private static String text(ReportList list, JSONObject declared) {
        StringBuilder text = new StringBuilder(String.valueOf(list.getRowCount())).append(" rows, columns ")
                .append(String.join(" | ", list.getColumns()));
        for (int r = 1; r <= list.getRowCount(); r++) {
            List<String> values = new ArrayList<>();
            for (String c : list.getColumns()) {
                Object v = list.getValue(r, c);
                JSONObject column = declared == null ? null : declared.getJSONObject(c);
                DynamicObject ref = column == null || v == null ? null : Store.get().loadRef(column.getString("ref"), v);
                v = ref == null ? v : ref.get(column.getString("show"));
                values.add(v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "")
                        : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v));
            }
            text.append("\n      ").append(String.join(" | ", values));
        }
        return text.toString();
    }
}
