/*
 * Decides whether a price-related list form may open, based on the product license. Before the
 * list opens, it works out an app id and an optional form id from the product version, the list's
 * bill form and the app the list was opened with. It then passes them to
 * LicenseHelper.checkLicense. If that check asks to cancel, the opening is stopped and a modal
 * notice form carrying the returned message is shown instead.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

/**
 * @Description 取价授权校验插件
 */
public class PriceLicenseCheckListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (e.getFormShowParameter() == null){
            return;
        }
        ListShowParameter listShowParameter = (kd.bos.list.ListShowParameter) e.getSource();
        String formId = listShowParameter.getBillFormId();
        String fromIdParam = null;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        String version = LicenseServiceHelper.getProductVersion();
        String appID = mainEntityType.getAppId();
        if ("pca_quotestrategy".equals(formId) || "cad_quotestrategy".equals(formId)) {
            // 这两个表单不做授权校验
            return;
        }
        // With product version "1.0" to "4.0", the scheme and strategy forms are checked under a
        // shared form id. For example, "pm_quotescheme" becomes "plat_quotescheme". Any other form
        // keeps fromIdParam as null.
        if ("1.0".equals(version) || "2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version)) {
            if ("sm_quotescheme".equals(formId) || "pm_quotescheme".equals(formId)) {
                fromIdParam = "plat_quotescheme";
            } else if ("sm_quotestrategy".equals(formId) || "pm_quotestrategy".equals(formId)) {
                fromIdParam = "plat_quotestrategy";
            }
        } else {
            // From other versions, a bill form belonging to app "msbd" is checked under the app
            // the list was opened from, when that app id is not empty.
            if ("msbd".equals(appID) && !StringUtils.isEmpty(listShowParameter.getAppId())) {
                appID = listShowParameter.getAppId();
            }
        }
        // 授权校验
        Map<String, Object> result = LicenseHelper.checkLicense(appID, fromIdParam);
        // Boolean.TRUE.equals treats a missing or null "isCancel" entry as not cancelled.
        if (Boolean.TRUE.equals(result.get("isCancel"))) {
            e.setCancelMessage((String) result.get("cancelMessage"));
            e.setCancel(true);
            // The cancel form is handed over as the string form of its show parameter.
            e.setCancelFormShowParameter(buildCancelFormShowParameter((String) result.get("cancelMessage")));
        }

    }

    /**
     * 授权出错界面打开
     */
    private String buildCancelFormShowParameter(String msg) {
        // Builds the modal "lic_licchecknotice" form with an empty "messages" list and the cancel
        // text under "cancelmessage".
        FormShowParameter licCheckLogShowParam = new FormShowParameter();
        licCheckLogShowParam.setFormId("lic_licchecknotice");
        licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
        List<String> messages = new ArrayList<>();
        licCheckLogShowParam.setCustomParam("messages", messages);
        licCheckLogShowParam.setCustomParam("cancelmessage", msg);
        return licCheckLogShowParam.toString();
    }
}
