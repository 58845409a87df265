/*
 * Wraps the license service check into a two-entry map keyed by the constants below.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 授权校验
 */
public class LicenseHelper {

    private static final String ISCANCEL = "isCancel";

    private static final String CANCELMESSAGE = "cancelMessage";

    /**
     * 校验应用（及表单）的许可：无许可时 isCancel 为 true，cancelMessage 为许可服务的提示
     *
     * @param appId  应用id
     * @param formId 表单id，可为空（只按应用校验）
     * @return isCancel、cancelMessage
     */
    public static Map<String, Object> checkLicense(String appId, String formId) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkLicense(appId, formId);
        Map<String, Object> result = new HashMap<>(2);
        // isCancel is the negation of hasLicense, so a licensed app yields false; the service
        // message is copied whether or not a license exists.
        result.put(ISCANCEL, !checkResult.getHasLicense());
        result.put(CANCELMESSAGE, checkResult.getMsg());
        return result;
    }
}
