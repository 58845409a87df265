// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Opens a report, optionally with the filter values it starts from. */
public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam reportQueryParam;

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
