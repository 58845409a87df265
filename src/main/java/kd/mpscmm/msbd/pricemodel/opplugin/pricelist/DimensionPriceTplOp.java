/*
 * Save-time plugin for dimension price bills. Before the transaction it writes onto each entry row
 * a price unique key and a dimension key. The price unique key is built from org, optional extra
 * header fields, price list type, dimension, the row's dimension field values, currency, and
 * effective and expiry seconds. At transaction start it copies the header org, dimension and
 * status onto the rows, plus profit center for two entity names. It then nulls row fields that
 * belong to dimensions other than the bill's own. It registers DimensionPriceUniqueValidator and
 * loads the dimension members and aliased entry fields these steps read.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.basedata.PriceDimensionMemberSign;

/**
 * @Description : 维度调价单 保存时插件
 */
public class DimensionPriceTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("dimension");
        fieldKeys.add("dimension.entryentity.pricedimmem");
        // 加载带别名的分录字段
        this.billEntityType.getAllFields().values().forEach((field) -> {
            // Besides the fixed keys, every field whose parent entity is entryentity and which has
            // a non-empty alias is requested.
            if (field.getParent() != null) {
                String parentFieldName = field.getParent().getName();
                String alias = field.getAlias();
                if ("entryentity".equals(parentFieldName)) {
                    if (StringUtils.isNotEmpty(alias)) {
                        fieldKeys.add(field.getName());
                    }
                }
            }

        });
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimensionPriceUniqueValidator());
    }

    /**
     * Runs before the operation transaction and fills priceuniquekey and dimensionkey on every
     * row; a null or empty batch is skipped.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (CommonUtils.isNull(dataEntities)) {
            return;
        }
        buildPriceKeyAndDimensionKey(dataEntities);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (CommonUtils.isNull(dataEntities)) {
            return;
        }
        synHeaderCommonInfo(dataEntities);
    }

    /**
     * 构建唯一键、规则强匹配键.
     * 
     * @param dataEntities
     */
    private void buildPriceKeyAndDimensionKey(DynamicObject[] dataEntities) {
        // The extra key fields are resolved from the operation options and entity name; their
        // header values form an optional prefix of every row's unique key.
        Set<String> extraKeyFieldList = DimensionPriceAdjustHelper.getExtraFieldList(getOption(), billEntityType.getName());
        String inheritPath = this.billEntityType.getInheritPath();
        // The first entity alone is null-checked, and its entity name is used for all bills in the
        // batch.
        DynamicObject dataEntity = dataEntities[0];
        if (CommonUtils.isNull(dataEntity) || CommonUtils.isNull(dataEntity.getDataEntityType())) {
            return;
        }
        String entityKey = dataEntity.getDataEntityType().getName();
        for (DynamicObject bill : dataEntities) {
            DynamicObject dimension = bill.getDynamicObject("dimension");
            if (CommonUtils.isNull(dimension)) {
                continue;
            }
            // The key has the form entityName_dimensionId, for example "x_1001". The map is
            // created anew for each bill, so the helper runs once per bill.
            Map<String, Set<String>> dimensionCache = new HashMap<>();
            final String cacheKey = new StringBuilder(entityKey).append("_").append(dimension.getLong("id")).toString();
            Set<String> dimensionFields = dimensionCache.computeIfAbsent(cacheKey,
                    k -> DimensionPriceAdjustHelper.getAccurateDimensionFields(entityKey, dimension));
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
            if (CommonUtils.isNull(billEntry)) {
                continue;
            }
            Long orgId = bill.getDynamicObject("org").getLong("id");
            // This is the same dimension already read above; its id goes into every row's unique
            // key.
            Long dimensionId = bill.getDynamicObject("dimension").getLong("id");// 维度ID
            // Field values are rendered as strings when building both the header prefix and the
            // row's dimension value string.
            DataType dataType = new StringType();
            StringBuilder extraKeyBuilder = DimensionPriceAdjustHelper.genDimensionKey(extraKeyFieldList, dataType, bill);
            for (DynamicObject entry : billEntry) {
                Long priceListTypeId = entry.getDynamicObject("pricelisttype").getLong("id");
                // A row without a currency contributes 0 to the key.
                Long currencyId = entry.getDynamicObject("rowcurrency") == null ? 0L : entry.getDynamicObject("rowcurrency").getLong("id");
                StringBuilder dimensionKeyBuilder = DimensionPriceAdjustHelper.genDimensionKey(dimensionFields, dataType, entry);
                // 秒
                Long priceEffectTime;
                Long priceExpiryTime;
                // When the entity's inherit path contains this fixed id, the _adj date fields are
                // read; otherwise the plain ones are. Dates become whole seconds, for example
                // 1,700,000,000,123 ms gives 1,700,000,000, and a missing date gives 0.
                if (inheritPath.contains("5238PFCNV0QN")) {
                    priceEffectTime = CommonUtils.isNull(entry.getDate("priceeffecttime_adj")) ? 0L
                            : entry.getDate("priceeffecttime_adj").getTime() / 1000;
                    priceExpiryTime = CommonUtils.isNull(entry.getDate("priceexpirytime_adj")) ? 0L
                            : entry.getDate("priceexpirytime_adj").getTime() / 1000;
                } else {
                    priceEffectTime = CommonUtils.isNull(entry.getDate("priceeffecttime")) ? 0L : entry.getDate("priceeffecttime").getTime() / 1000;
                    priceExpiryTime = CommonUtils.isNull(entry.getDate("priceexpirytime")) ? 0L : entry.getDate("priceexpirytime").getTime() / 1000;
                }
                // 构建价格唯一键
                if (extraKeyBuilder.length() > 0) {
                    // A non-empty extra prefix selects the overload that includes it; otherwise
                    // the key is built from the same values minus the prefix.
                    String priceUniqueKey = DimensionPriceAdjustHelper.genUniqueKey(orgId, extraKeyBuilder, priceListTypeId, dimensionId, dimensionKeyBuilder,
                            currencyId, priceEffectTime, priceExpiryTime);
                    entry.set("priceuniquekey", priceUniqueKey); // 维度价格表分录价格唯一键
                } else {
                    String priceUniqueKey = DimensionPriceAdjustHelper.genUniqueKey(orgId, priceListTypeId, dimensionId, dimensionKeyBuilder, currencyId,
                            priceEffectTime, priceExpiryTime);
                    entry.set("priceuniquekey", priceUniqueKey); // 维度价格表分录价格唯一键
                }

                // The stored dimensionkey is the output of getSHA256Base64Str over the row's
                // dimension value string, not the raw string itself.
                String dimensionKey = CommonUtils.getSHA256Base64Str(dimensionKeyBuilder.toString());
                entry.set("dimensionkey", dimensionKey);// 维度Key
            }
        }
    }

    // 同步单据头信息至分录行
    private void synHeaderCommonInfo(DynamicObject[] dataEntities) {
        // The first entity's type is cast to MainEntityType and used for every bill in safetyData.
        DynamicObject dataEntity = dataEntities[0];
        MainEntityType adjustBillType = (MainEntityType)dataEntity.getDataEntityType();
        if (CommonUtils.isNull(dataEntity) || CommonUtils.isNull(dataEntity.getDataEntityType())) {
            return;
        }

        for (DynamicObject bill : dataEntities) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject dimension = bill.getDynamicObject("dimension");
            String billStatus = bill.getString("billstatus");

            DynamicObjectCollection dimensionEntrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dimensionEntry : dimensionEntrys) {
                // Rows take the header org, dimension and status, overwriting whatever they held.
                dimensionEntry.set("roworg", org);
                dimensionEntry.set("rowdimension", dimension);
                dimensionEntry.set("rowstatus", billStatus);

                // 申请单、调价单同步利润中心
                if ("pca_dimpricelist_apply".equals(billEntityType.getName())
                        || "pca_dimpricelist_adjust".equals(billEntityType.getName())) {
                    // Only for these two entity names is the header profit center copied to the
                    // row's profitcenter.
                    dimensionEntry.set("profitcenter", bill.get("headprofitcenter"));
                }
            }
        }

        // 清洗数据
        safetyData(dataEntities, adjustBillType);
    }

    /**
     * Nulls, on every row, the dimension fields of this bill type that the bill's own dimension
     * does not use. This runs after the header values were copied onto the rows.
     */
    private void safetyData(DynamicObject[] dataEntities, MainEntityType adjustBillType) {
        // 获取关联实体key
        String dimensionPriceListEntity = DimensionPriceAdjustHelper.getPriceListEntity(adjustBillType.getName());
        // 获取继承价目表字段
        Map<String, String> fieldMapping = DimensionPriceAdjustHelper.getFieldMapping(dimensionPriceListEntity);
        // Without a field mapping for the linked price-list entity, nothing is cleared.
        if (fieldMapping == null) {
            return;
        }
        // This is the full list of dimension fields for the bill type; each bill works on a copy,
        // so later removals never alter it.
        List<String> allDimension_Adjust_fields_origin = DimensionPriceAdjustHelper.getAllDimensionFields(fieldMapping, adjustBillType);

        for (DynamicObject bill : dataEntities) {
            DynamicObject dimension = bill.getDynamicObject("dimension");

            if (CommonUtils.isNull(dimension)) {
                continue;
            }
            // 根据维度 自动过滤查询 维度字段 非维度字段 (按照单据类型所含的所有维度字段 分离出当前单据维度字段 ==》动态获取)
            List<String> dimensionKeys = new ArrayList<>();
            // The signs of the dimension's members are used only to decide whether unit is
            // cleared.
            DynamicObjectCollection dimensionEntry = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject dimensionentryInfo : dimensionEntry) {
                if (dimensionentryInfo.getDynamicObject("pricedimmem") != null) {
                    String sign = dimensionentryInfo.getDynamicObject("pricedimmem").getString("sign");
                    dimensionKeys.add(sign);
                }
            }

            Map<String, List<String>> dimensionCache = new HashMap<>();
            final String cacheKey =
                    new StringBuilder(adjustBillType.getName()).append("_").append(dimension.getLong("id")).toString();
            List<String> cleanDimensionFields = dimensionCache.computeIfAbsent(cacheKey,
                    k -> {
                        List<String> allDimension_Adjust_fields = new ArrayList<>(allDimension_Adjust_fields_origin);
                        Set<String> currentDimension_Adjust_fields =
                                DimensionPriceAdjustHelper.getAccurateDimensionFields(adjustBillType.getName(), dimension);
                        // Fields used by the current dimension are taken out of the list, so their
                        // row values are kept.
                        allDimension_Adjust_fields.removeIf(field -> currentDimension_Adjust_fields.contains(field));

                        // 物料维度Key没含有,则添单位字段，用于清空
                        if (!dimensionKeys.contains(PriceDimensionMemberSign.MATERIAL)) {
                            // If MATERIAL is not among the member signs, unit is added to the list
                            // and therefore cleared.
                            allDimension_Adjust_fields.add("unit");
                        }
                        // 移除不需要清空的字段
                        allDimension_Adjust_fields.remove("roworg");
                        // roworg, rowdimension, pricelisttype and profitcenter are never cleared,
                        // so the values copied in synHeaderCommonInfo survive.
                        allDimension_Adjust_fields.remove("rowdimension");
                        allDimension_Adjust_fields.remove("pricelisttype");
                        allDimension_Adjust_fields.remove("profitcenter");

                        // The loop runs backwards so that removing by index does not skip any
                        // element. A dotted path keeps only its first segment, so "a.b" becomes
                        // "a", and a name with an empty first segment, such as ".b", is dropped.
                        for (int i = allDimension_Adjust_fields.size() - 1; i >= 0; i--) {
                            String[] listFieldParts = allDimension_Adjust_fields.get(i).split("\\.");
                            if (listFieldParts.length > 0 && StringUtils.isNotEmpty(listFieldParts[0])) {
                                allDimension_Adjust_fields.set(i, listFieldParts[0]);// 分录属性的时候 拿到分录键值
                            } else {
                                allDimension_Adjust_fields.remove(i);
                            }
                        }
                        // Names that are not fields of the bill entity are dropped before any set
                        // call is made.
                        allDimension_Adjust_fields.removeIf(field -> adjustBillType.getAllFields().get(field) == null);// 清理掉实体不存在的字段

                        return allDimension_Adjust_fields;
                    });
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
            if (CommonUtils.isNull(billEntry)) {
                continue;
            }
            for (DynamicObject billEntryInfo : billEntry) {
                // Each listed field is set to null on every row, discarding any value entered for
                // it.
                cleanDimensionFields.stream().forEach(field -> billEntryInfo.set(field, null));
            }
        }
    }
}
