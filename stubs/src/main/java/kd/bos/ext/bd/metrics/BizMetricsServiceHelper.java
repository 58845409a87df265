// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Business metrics: the stand-in only logs them. */
public class BizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String metric, Date time, Map<String, String> values, int count) {
        LOG.info("metric " + metric + " " + values + " x" + count);
    }
}
