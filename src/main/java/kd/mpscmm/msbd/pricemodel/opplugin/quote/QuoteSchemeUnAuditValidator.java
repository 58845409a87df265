/*
 * Checks which other bills still reference a quote scheme record when it is being un-audited, and
 * attaches one message per referencing bill type. validate picks the severity once for the whole
 * batch. check then queries the references of each data entity, filters them by the inherited
 * entityKey and the referencing entity key, and reports each distinct display name once.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 反审核时的校验器
 */

public class QuoteSchemeUnAuditValidator extends AbstractValidator {

    /**
     * The severity depends on the shared validate context. If an earlier validator already
     * recorded an error, plain messages are added. Otherwise, including when there is no context
     * or no results, warnings asking whether to continue are added.
     */
    public void validate() {
        // 已有校验错误时按错误提示，否则按警告提示
        if (getValidateContext() != null && getValidateContext().getValidateResults() != null
                && getValidateContext().getValidateResults().errorSize() > 0) {
            for (ExtendedDataEntity data : dataEntities) {
                check(data, false);
            }
        }
        else {
            for (ExtendedDataEntity data : dataEntities) {
                check(data, true);
            }
        }
    }

    /**
     * isWarning chooses between addWarningMessage and addMessage. The bill's entity type is cast
     * to BasedataEntityType because that is what getAllRefs takes.
     */
    private void check(ExtendedDataEntity data, boolean isWarning) {
        DynamicObject bill = data.getDataEntity();
        // 是否被单据引用
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // 获得该对象已被引用的单据
        List<BaseDataRefenceKey> allRefList = checker
                .getAllRefs((BasedataEntityType) bill.getDataEntityType(), bill.getPkValue());
        // Used as a set of display names already reported for this one data entity, so several
        // references from bills of the same type give a single message.
        Map<String, String> uniqueName = new HashMap<>(16);
        // 根据策略和取价方案的关系来展示不同的提示信息
        for (BaseDataRefenceKey baseData : allRefList) {
            String refEntityKey = baseData.getRefEntityKey();
            // 如果引用的是取价策略单据，则无需提示
            if ("plat_quotestrategy".equals(refEntityKey)
                    || ("pca_quotescheme".equals(entityKey) && !"pca_quotestrategy".equals(refEntityKey) && !"pca_quoteschemegroup".equals(refEntityKey))
                    // 在取价方案中调用取价方案组和取价策略，需要弹提示
                    || (!"pca_quotescheme".equals(entityKey) && (("pca_quotestrategy".equals(refEntityKey)) || ("pca_quoteschemegroup".equals(refEntityKey))))) {
                // For a pca_quotescheme record, only references from pca_quotestrategy or
                // pca_quoteschemegroup pass this filter. For any other entityKey, those two are
                // skipped instead, and plat_quotestrategy is skipped in every case.
                continue;
            }
            // 获得引用实体的元数据
            MainEntityType refMainType = EntityMetadataCache
                    .getDataEntityType(refEntityKey);
            // 单据名称列表中无该单据，则显示被引用信息
            String billName = refMainType.getDisplayName().toString();
            String check = uniqueName.get(billName);
            if (check == null) {
                uniqueName.put(billName, billName);
                if (isWarning) {
                    addWarningMessage(data, String.format(
                            ResManager.loadKDString("该取价方案已被“%s”引用，是否继续修改？", "QuoteSchemeUnAuditValidator_0", "mpscmm-msbd-pricemodel", new Object[0]), billName));
                }
                else {
                    addMessage(data, String.format(
                            ResManager.loadKDString("该取价方案已被“%s”引用。", "QuoteSchemeUnAuditValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), billName));
                }
            }
        }
    }

}
