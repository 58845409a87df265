/*
 * Fills a new log object from a batch adjustment bill. The identifiers come from the arguments,
 * the listed fields are copied by name, the applied change values come through PriceAdjustHelper,
 * and the creator and creation time come from the current session.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 批量调价日志：记录一次批量调整的批号、调价单类型和变动规则，由调用方保存
 */
public class PriceAdjustLogAssemble {
    /**
     * Entity of the new log object; every copied field name must exist both on it and on the batch
     * bill.
     */
    private static final String LOG_ENTITY = "plat_priceadjustlog";

    /**
     * Fields copied by name from the batch-adjust bill.
     */
    private static final String[] COPY_FIELDS = {"org", "taxrate", "priceeffectdate", "priceexpirydate",
            "priceadjmode", "priceandtaxadjmode", "priceceilingadjmode", "priceflooradjmode"};

    /**
     * 组装批量调价日志（不保存）
     *
     * @param batchBill      批量调价单
     * @param batchAdjNo     批量调整号，与生成的调价单的 batchadjnumber 相同
     * @param adjustEntityId 生成的调价单类型
     */
    public DynamicObject saveAdjustmentLog(DynamicObject batchBill, String batchAdjNo, String adjustEntityId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("batchadjnumber", batchAdjNo);
        log.set("adjustentity", adjustEntityId);
        for (String field : COPY_FIELDS) {
            // Values are copied as they are, base data references included.
            log.set(field, batchBill.get(field));
        }
        // The change value actually applied: the first non-zero of value, upper and down-percent.
        log.set("pricevalue", PriceAdjustHelper.getPriceValue("adjprice", batchBill));
        log.set("priceandtaxvalue", PriceAdjustHelper.getPriceValue("adjpriceandtax", batchBill));
        log.set("priceceilingvalue", PriceAdjustHelper.getPriceValue("adjpriceceiling", batchBill));
        log.set("pricefloorvalue", PriceAdjustHelper.getPriceValue("adjpricefloor", batchBill));
        // Creator and creation time come from the current user and the server time at assembly,
        // not from the batch bill.
        log.set("creator", UserServiceHelper.getCurrentUserId());
        log.set("createtime", TimeServiceHelper.now());
        return log;
    }
}
