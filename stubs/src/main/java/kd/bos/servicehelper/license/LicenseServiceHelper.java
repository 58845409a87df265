// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.license;

/**
 * The licence service. No licence exists here: every check is refused, whatever the app, form, setting or date.
 * The product version comes from the setting standin.productversion (unset: none).
 */
public class LicenseServiceHelper {
    public static String getProductVersion() {
        return System.getProperty("standin.productversion");
    }

    /** Checks the licence of the app (and form, where given): always refused. */
    public static LicenseCheckResult checkLicense(String appId, String formId) {
        String what = formId == null ? appId : appId + "/" + formId;
        return new LicenseCheckResult(false, "没有“" + what + "”的有效许可，无法使用该功能。");
    }
}
