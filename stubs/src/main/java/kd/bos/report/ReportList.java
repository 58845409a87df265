// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid of a report: the query it ran last and the rows that query gave. */
public class ReportList extends Control implements IReportListModel {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private ReportQueryParam queryParam;
    private List<String> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public IReportListModel getReportModel() {
        return this;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Starts a query: its parameter, no rows yet. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
        rows.clear();
    }

    /** Reads the rows of the data set (null: none). */
    public void setData(DataSet data) {
        rows.clear();
        if (data == null) {
            return;
        }
        columns = new ArrayList<>(List.of(data.getRowMeta().getFieldNames()));
        for (Row row : data) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValue(int row, String field) {
        return rows.get(row - 1)[columns.indexOf(field)];
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
    }
}
