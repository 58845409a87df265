/*
 * Stops submission of any bill whose selected price dimension has enable set to false, adding one
 * message per such bill; bills with no dimension selected pass unchecked.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DimensionPriceDimensionValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject dimension = bill.getDynamicObject("dimension");
            if (dimension != null) {
                boolean enabled = dimension.getBoolean("enable");
                if (!enabled) {
                    // The message states that the price dimension is disabled and submission is
                    // not allowed.
                    String msg = ResManager.loadKDString("价格维度为禁用状态，不允许提交。", "MSBD-W-270553",
                            "mpscmm-msbd-pricemodel", new Object[0]);
                    addMessage(extendedDataEntity, msg);
                }
            }
        }
    }
}
