// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.report;

/** The rows a report shows; rows are numbered from 1. */
public interface IReportListModel {
    int getRowCount();

    Object getValue(int row, String field);
}
