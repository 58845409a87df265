/*
 * Rejects dimension price adjustment bills whose entry rows point at price-list entries that
 * another record of the same entity already references with validstatus A. It first collects the
 * batch's bill ids and the non-zero price-list entry ids from their rows. It then queries the
 * validated entity for other records that reference any of those entries. Each bill with at least
 * one matching row gets a single message.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.adjust.DimensionPriceAdjustConst;

/**
 * @Description : 根据维度调价表相同的价目表分录，查询是否有调价中的单据
 */
public class DimensionPriceAdjustDuplicateValidator extends AbstractValidator{
    @Override
    public void validate() {
        // Ids of the bills being validated, used to keep them out of the lookup so a bill never
        // conflicts with itself.
        Set<Long> adjustBillids = new HashSet<>();
        // Distinct price-list entry ids referenced by any row in the batch; duplicates across
        // bills collapse here.
        Set<Long> adjustPriceListids = new HashSet<>();
        Long emptyPK = Long.parseLong("0");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // A primary key equal to 0 is not collected, so such bills add no exclusion.
            if(!emptyPK.equals(bill.getPkValue())){
                adjustBillids.add((Long)bill.getPkValue());
            }
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
            for(int i=0; i < billEntry.size(); i++) {
                DynamicObject entry = billEntry.get(i);
                // Rows with a null or zero pricelistentryid are skipped and can never trigger the
                // message.
                if(entry.get("pricelistentryid") != null && !emptyPK.equals(entry.getLong("pricelistentryid"))){
                    adjustPriceListids.add(entry.getLong("pricelistentryid"));
                }
            }
        }


        // With no referenced entries there is nothing to look up and every bill passes.
        if(adjustPriceListids.size() > 0){
            QFilter existFilter = new QFilter(DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID, "in", adjustPriceListids);
            existFilter.and("validstatus", "=", "A");
            // The exclusion is added only when at least one id was collected, which avoids a "not
            // in" over an empty set.
            if(adjustBillids.size() > 0){
                existFilter.and(new QFilter("id", "not in",adjustBillids));
            }

            Set<Long> existRecords = new HashSet<>();
            // Searches the entity under validation via getEntityKey and reads back only the
            // price-list entry id column; try-with-resources closes the DataSet.
            try(DataSet existDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.getEntityKey(),
                    DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID,existFilter.toArray(), null)){
                for (Row row : existDataSet) {
                    existRecords.add(row.getLong(DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID));
                }
            }

            if(existRecords.size() > 0){
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    if(!emptyPK.equals(bill.getPkValue())){
                        adjustBillids.add((Long)bill.getPkValue());
                    }
                    String msg = ResManager.loadKDString("只有数据状态为“已审核”且不正在调价的价目表允许进行调价。",
                            "PMP-W-863662", "mpscmm-msbd-pricemodel", new Object[0]);
                    DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
                    for (int i = 0; i < billEntry.size(); i++) {
                        DynamicObject entry = billEntry.get(i);
                        Long priceListEntryid = entry.getLong("pricelistentryid");
                        // The set holds only ids returned by the lookup, which are all non-zero,
                        // so a row whose id is 0 cannot match.
                        if (existRecords.stream().anyMatch(x -> x.equals(priceListEntryid))){
                            addMessage(extendedDataEntity, msg);
                            // Stopping at the first matching row limits each bill to one message,
                            // even when several rows conflict.
                            break;
                        }
                    }
                }
            }
        }
    }
}
