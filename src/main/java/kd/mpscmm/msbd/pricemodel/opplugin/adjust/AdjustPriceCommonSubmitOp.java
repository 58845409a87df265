/*
 * Submit-operation plugin for price adjustment bills. It asks the framework to load the expiry,
 * floor, ceiling and stair fields, registers AdjustPriceCommonSubmitValidator, and then rewrites
 * each price detail row inside the operation transaction. Each row's expiry date is replaced by
 * DateUtils.getEndOfDay of that date. For a stair-priced row, a blank end quantity on the last
 * stair row is filled with a fixed value.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.adjust;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.DateUtils;

/**
 * @description：提交时的公共操作参数
 */
public class AdjustPriceCommonSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the floor, ceiling, expiry date and stair sub-entry fields that the validator and
        // beginOperationTransaction read; a key left out here is not loaded for the operation.
        List<String> keys = e.getFieldKeys();
        keys.add("adjpriceexpirydate");
        keys.add("adjpricefloor");
        keys.add("adjpriceceiling");
        keys.add("isstairprice_adj");
        keys.add("stairprice_a");
        keys.add("unitid_a");
        keys.add("stairqtyend_a");
        keys.add("stairqtystart_a");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AdjustPriceCommonSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The test depends only on the operation key, not on the bill, so when this plugin is
            // bound to any other operation the loop changes nothing.
            if ("submit".equals(e.getOperationKey())) {
                //价格明细分录
                DynamicObjectCollection priceEntryEntities = bill.getDynamicObjectCollection("priceentryentity");
                if (priceEntryEntities != null && priceEntryEntities.size() > 0) {
                    for (DynamicObject priceEntryEntity : priceEntryEntities) {
                        Date priceExpiryDate = priceEntryEntity.getDate("adjpriceexpirydate");
                        // Every detail row is rewritten, stair-priced or not, so the saved expiry
                        // date is always the getEndOfDay result rather than the value the user
                        // entered.
                        priceEntryEntity.set("adjpriceexpirydate", DateUtils.getEndOfDay(priceExpiryDate));
                        //处理明细阶梯价格
                        boolean isStairPrice = priceEntryEntity.getBoolean("isstairprice_adj");
                        if (isStairPrice){
                            DynamicObjectCollection purStairPrices = priceEntryEntity.getDynamicObjectCollection("subentryentity_a");
                            // Only the last stair row is inspected. If BigDecimalUtil.isBlank
                            // reports its end quantity blank, that row gets the fixed end quantity
                            // below, and earlier rows keep what was entered.
                            BigDecimal endQty = purStairPrices.get(purStairPrices.size() - 1).getBigDecimal("stairqtyend_a");
                            if (BigDecimalUtil.isBlank(endQty)) {
                                purStairPrices.get(purStairPrices.size() - 1).set("stairqtyend_a", new BigDecimal("9999999999999"));
                            }
                        }
                    }
                }
            }
        }
    }
}
