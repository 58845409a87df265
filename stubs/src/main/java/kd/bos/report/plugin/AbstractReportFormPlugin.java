// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

/** Base of a report form's plug-ins: checks a query before it runs and hears when it has run. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** The query running or run last. */
    public ReportQueryParam getQueryParam() {
        return ((ReportList) getControl("reportlistap")).getQueryParam();
    }
}
