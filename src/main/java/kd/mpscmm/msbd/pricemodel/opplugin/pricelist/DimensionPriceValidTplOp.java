/*
 * Operation plug-in for dimension price bills. Before data loads, it adds to the loaded field keys
 * every entry field that carries an alias, plus createtime when that field is aliased. When the
 * operation's transaction ends, it passes the bill entities and entity type to
 * DimensionPriceAdjustHelper.syncAdjustToPriceList.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;

/**
 * <p>
 * 维度价目表操作插件：加载分录别名字段，并将调整数据同步到价目表
 */
public class DimensionPriceValidTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //加载分录中配置了别名的字段
        List<String> fieldKeys = e.getFieldKeys();
        // Only fields whose parent is the entryentity entry and whose alias is non-empty are
        // added. Every other field keeps its default loading.
        billEntityType.getAllFields().values().forEach(field -> {
            if (field.getParent() != null && "entryentity".equals(field.getParent().getName())
                    && StringUtils.isNotEmpty(field.getAlias())) {
                fieldKeys.add(field.getName());
            }
        });
        //创建时间
        IDataEntityProperty createTimeProp = billEntityType.getAllFields().get("createtime");
        if (createTimeProp != null && StringUtils.isNotEmpty(createTimeProp.getAlias())) {
            fieldKeys.add(createTimeProp.getName());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty entity array returns before any sync to the price list.
        if (CommonUtils.isNull(dataEntities)) {
            return;
        }
        super.endOperationTransaction(e);
        DimensionPriceAdjustHelper.syncAdjustToPriceList(dataEntities, billEntityType);
    }



}
