/*
 * On audit, copies each bill's auditor, audit date and bill status onto every row of its
 * entryentity at the start of the operation transaction. onPreparePropertys requests those header
 * and row fields so the loaded entities carry them when beginOperationTransaction runs.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @Description 维度调价单审核插件
 */
public class DimensionPriceTplAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Requests both the header fields that are read and the row fields that are written, so the
     * loaded entities carry them for synHeaderCommonInfo.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("rowstatus");
        fieldKeys.add("rowauditor");
        fieldKeys.add("rowaudittime");
    }

    /**
     * Calls the base hook first, then skips a null or empty batch before copying header values to
     * rows.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (CommonUtils.isNull(dataEntities)) {
            return;
        }
        synHeaderCommonInfo(dataEntities);
    }

    // 同步单据头信息至分录行
    private void synHeaderCommonInfo(DynamicObject[] dataEntities) {
        // Only the first entity is checked; if it or its entity type is null, the whole batch is
        // left untouched.
        DynamicObject dataEntity = dataEntities[0];
        if (CommonUtils.isNull(dataEntity) || CommonUtils.isNull(dataEntity.getDataEntityType())) {
            return;
        }
        // Every row of a bill receives the header values as they stand when this hook runs,
        // overwriting any row-level values.
        for (DynamicObject bill : dataEntities) {
            DynamicObject auditor = bill.getDynamicObject("auditor");
            Date auditDate = bill.getDate("auditdate");
            String billStatus = bill.getString("billstatus");

            DynamicObjectCollection dimensionEntrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dimensionEntry : dimensionEntrys) {
                dimensionEntry.set("rowauditor", auditor);
                dimensionEntry.set("rowaudittime", auditDate);
                dimensionEntry.set("rowstatus", billStatus);
            }
        }
    }

}
