/*
 * Submit validator that walks every price detail row flagged as stair-priced and passes the row's
 * floor, ceiling and stair sub-entry to StairPriceHelper.getCheckStairPrice. A nonzero result
 * becomes an error message on the bill, naming the row's seq and the text getDetailMsg returns for
 * that result. A bill therefore collects one message per failing row, and rows without the stair
 * flag are never checked.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.pricemodel.business.helper.StairPriceHelper;

/**
 * @description：公共提交校验器
 */
public class AdjustPriceCommonSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
            if (entries != null && entries.size() > 0) {
                for (DynamicObject entry : entries) {
                    if (entry.getBoolean("isstairprice_adj")){
                        DynamicObjectCollection stairPrices = entry.getDynamicObjectCollection("subentryentity_a");
                        BigDecimal minPrice = entry.getBigDecimal("adjpricefloor");
                        BigDecimal maxPrice = entry.getBigDecimal("adjpriceceiling");
                        // Zero means the stair rows passed. Any other value is a code that only
                        // getDetailMsg interprets, so new failure kinds need no change here.
                        int count = StairPriceHelper.getCheckStairPrice(minPrice, maxPrice, stairPrices);
                        if (count != 0) {
                            String msgDetail = StairPriceHelper.getDetailMsg(count);
                            String msg = String.format(ResManager.loadKDString("第%1$s行价格明细的阶梯价格子分录维护有误：%2$s",
                                    "MSBD-W-152025", "mpscmm-msbd-pricemodel"),
                                    entry.getInt("seq"), msgDetail);
                            this.addMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        }
    }
}
