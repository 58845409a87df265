/*
 * Checks price scheme groups on submit in two passes over the same batch, adding errors per record
 * without stopping. The first pass looks at each group alone: the format of its number and, unless
 * mulprice is MANUAL, either its scheme-sort rows or its bill field. The second pass loads every
 * referenced scheme in one call, then, for groups that have a quote entity and are not in
 * dimension mode, gathers the entry fields their schemes use. It reports an error when those
 * fields span more than one entry of the quote entity.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * @description 提交校验器
 */
public class PriceSchemeGroupSubmitValidator extends AbstractValidator {
    public PriceSchemeGroupSubmitValidator() {
    }

    /**
     * Every check runs independently, so one record can collect several messages. Example: number
     * "1a-b" fails both the format check and the leading-digit check.
     */
    public void validate() {

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject quoteSchemeGroup = data.getDataEntity();
            String number = quoteSchemeGroup.getString("number");

            if (StringUtils.isNotBlank(number)) {
                // The error message asks for English letters, digits and underscores. Blank
                // numbers skip both number checks.
                boolean isValidCode = AdvancedPricingHelper.checkEngLetter(number);

                if (!isValidCode) {
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，请采用英文字母、数字和下划线进行命名。", "PriceSchemeGroupSubmitValidator_0", "mpscmm-msbd-pricemodel", new Object[0])
                            , number);
                    addErrorMessage(data, errorMsg);

                }

                // Safe to index because isNotBlank already ruled out an empty string. A leading
                // space is not a digit, so it passes this check.
                boolean isNum = Character.isDigit(number.charAt(0));
                if(isNum){
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，禁止取价方案组编码使用数字开头。", "PriceSchemeGroupSubmitValidator_4", "mpscmm-msbd-pricemodel", new Object[0])
                            , number);
                    addErrorMessage(data, errorMsg);
                }
            }

            // MANUAL groups skip all scheme-sort and bill-field checks.
            if(!MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) {
                String priceSource = quoteSchemeGroup.getString("pricesource");

                // 排序方式为方案排序
                if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                    DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");

                    // 方案不能为空
                    if (entry.size() <= 0) {
                        // A scheme-sorted group needs at least one row; the per-row check below
                        // runs only when rows exist.
                        this.addErrorMessage(data,
                                ResManager.loadKDString("“方案排序”分录没有录入数据不允许提交。", "PriceSchemeGroupSubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]));
                    } else {
                        // 取价方案不能为空
                        for (int i = 0; i < entry.size(); i++) {
                            DynamicObject scheme =  entry.get(i).getDynamicObject("quotescheme");

                            if (scheme == null) {
                                // The row number is 1-based: the third row (i = 2) is reported as
                                // row 3.
                                String msg = String.format(ResManager.loadKDString("“方案排序”分录中第%1$s行的取价方案为空，不允许提交。",
                                        "PriceSchemeGroupSubmitValidator_5", "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }
                }

                // 排序方式为单据字段
                if(PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)) {
                    String quoteSign = quoteSchemeGroup.getString("quotesign");

                    if(StringUtils.isBlank(quoteSign)) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("“取价单据字段”不能为空。 ", "PriceSchemeGroupSubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]));
                    } else {
                        // Resolves the metadata of the quote entity so quotesign can be looked up
                        // as one of its properties.
                        String quoteSignEntity = quoteSchemeGroup.getDynamicObject("quoteentity").getString("number");
                        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(quoteSignEntity);

                        IDataEntityProperty quoteSignType = DataSetHelper.findPropertys(entityType, quoteSign);

                        // 数值类型或字符类型 则符合要求
                        if(quoteSignType == null) {
                            this.addMessage(data, ResManager.loadKDString("请选择数值类型或字符类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                        } else {
                            Class<?> type = quoteSignType.getPropertyType();
                            // Only BigDecimal or String (or subtypes) pass. A Long or Date field,
                            // or an unknown type, is rejected.
                            if (type == null || !BigDecimal.class.isAssignableFrom(type) && !String.class.isAssignableFrom(type)) {
                                this.addMessage(data, ResManager.loadKDString("请选择数值类型或字符类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                            }
                            // A String field passes the type check above but is still rejected
                            // when mulprice is CAN_MANUAL. So only a BigDecimal field suits that
                            // mode.
                            if (type != null && String.class.isAssignableFrom(type)
                                    && MulPriceEnum.CAN_MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) {
                                this.addMessage(data, ResManager.loadKDString("手工可改时请选择数值类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_7", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }

        // All groups are collected first so QuoteHelper can load their schemes in one batch
        // instead of once per group.
        List<DynamicObject> quoteSchemeGroups = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            quoteSchemeGroups.add(data.getDataEntity());
        }

        // Keyed by scheme id. Rows whose scheme id is absent from this map are skipped below.
        Map<Object, DynamicObject> schemeMap = QuoteHelper.getAllSchemeMapBySchemeGroups(quoteSchemeGroups);

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject quoteSchemeGroup = data.getDataEntity();
            DynamicObject quoteEntity = quoteSchemeGroup.getDynamicObject("quoteentity");
            String quoteType = quoteEntity != null ? quoteEntity.getString("number") : null;

            // 仅处理明细模式的分录表唯一一个单据
            if (quoteEntity == null || QuoteHelper.isDimensionModeBySchemeGroup(quoteSchemeGroup)) {
                continue;
            }

            Set<String> entryFields = new HashSet<>();

            // Only non-MANUAL, scheme-sorted groups add fields. Any other group leaves entryFields
            // empty and skips the check at the end.
            if(!MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) {
                // 当组内含有多条取价方案时，所有方案的分录必须是唯一单据
                String priceSource = quoteSchemeGroup.getString("pricesource");
                // 按照方案排序
                if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                    DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
                    // 如果没有录入方案 前面已经指出了，这里忽略即可
                    if (entry.size() > 0) {
                        // Built lazily, at most once per group and only for quoteType. It is built
                        // only when a dimension-mode scheme actually appears.
                        Map<String, Map<String,String>> billMapping = null;
                        for (int i = 0; i < entry.size(); i++) {
                            DynamicObject scheme =  entry.get(i).getDynamicObject("quotescheme");
                            // 如果有空的方案 前面已经指出了，这里忽略即可
                            if (scheme != null && schemeMap.get(scheme.getLong("id")) != null) {
                                DynamicObject quoteScheme = schemeMap.get(scheme.getLong("id"));
                                if (QuoteHelper.isDimensionMode(quoteScheme)) {
                                    if(billMapping == null) {
                                        // 查询映射关系
                                        Set<String> mustMappingBills = new HashSet<>();
                                        mustMappingBills.add(quoteType);
                                        billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
                                    }
                                    // A dimension-mode scheme contributes no fields when no
                                    // mapping exists for the quote entity.
                                    if (billMapping != null && billMapping.containsKey(quoteType)) {
                                        Map<String, String> billFieldMapping = billMapping.get(quoteType);
                                        entryFields.addAll(QuoteHelper.collectSchemeEntryFields(quoteScheme, billFieldMapping));
                                    }
                                } else {
                                    // Detail-mode schemes yield their entry fields directly,
                                    // without a bill mapping.
                                    entryFields.addAll(QuoteHelper.collectSchemeEntryFields(quoteScheme));
                                }
                            }
                        }
                    }
                }
            }

            if(entryFields.size() > 0) {
                Set<String> entryDuplicate = new HashSet<>();
                // Maps each entity key of the quote entity, entries included, to its type, for
                // matching field path segments.
                Map<String, EntityType> entryMap = EntityMetadataCache.getDataEntityType(quoteEntity.getString("number")).getAllEntities();
                for(String entryField : entryFields) {
                    // Each field path is split on dots, and whichever of its first two segments
                    // names an entity is counted. Example: "entryentity.material" adds
                    // "entryentity". A field without a dot adds nothing.
                    String[] entryFieldStr = entryField.split("\\.");
                    if(entryFieldStr != null && entryFieldStr.length > 1) {
                        if(entryMap.containsKey(entryFieldStr[0])) {
                            entryDuplicate.add(entryFieldStr[0]);
                        }
                        if(entryMap.containsKey(entryFieldStr[1])) {
                            entryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }

                // Two or more distinct entries mean the schemes target different entries. Example:
                // "entryentity.material" and "subentry.qty" yield two keys.
                if(entryDuplicate.size() > 1) {
                    this.addMessage(data, ResManager.loadKDString("同一个取价方案组下的取价方案必须是同一分录，请维护。", "PriceSchemeGroupSubmitValidator_6", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                }
            }
        }

    }
}
