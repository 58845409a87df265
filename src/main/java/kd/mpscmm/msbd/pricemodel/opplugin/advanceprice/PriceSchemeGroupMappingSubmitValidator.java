/*
 * Checks, when a pricing scheme group is submitted, that every multi-dimension pricing scheme it
 * uses can resolve each of its condition and result signs. Each sign must resolve through the
 * general field mapping, both on the quote bill and on the scheme's price source entity. The work
 * runs in two passes over the same data entities. The first pass only gathers scheme primary keys
 * and the entity keys that need mappings. The mapping configuration and the full scheme records
 * are then loaded once for the whole batch. The second pass checks each sign and attaches
 * Error-level messages to the offending bill, so one bill can collect several messages.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * Holds no state of its own; everything is derived per call from this.dataEntities and the helper
 * lookups.
 */
public class PriceSchemeGroupMappingSubmitValidator extends AbstractValidator {

    /**
     * Gathering before checking lets buildBillMapping and getActiveSchemeInfo run once for all
     * bills instead of once per scheme row.
     */
    @Override
    public void validate() {
        // Collects two kinds of keys: the price source entity's id string from each dimension
        // scheme and the quote entity's number.
        Set<String> mustMappingBills = new HashSet<>();
        // May hold the same key more than once when a scheme appears in several rows or bills.
        List<Long> schemePKs = new ArrayList<>(16);
        for(ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quoteEntity = bill.getDynamicObject("quoteentity");
            String priceSource = bill.getString("pricesource");
            DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entry");
            // 取价来源是取价方案，多维方案才需要判断
            if (quoteEntity != null && PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                // Set only by a scheme row that is in dimension mode; other scheme kinds add
                // nothing to either collection.
                boolean hasDimensionScheme = false;
                if (schemeColl != null && schemeColl.size() > 0) {
                    for (DynamicObject s : schemeColl) {
                        DynamicObject quoteScheme = s
                            .getDynamicObject("quotescheme");
                        if (quoteScheme != null && QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                            hasDimensionScheme = true;
                            // The cast requires the scheme primary key to be a Long.
                            schemePKs.add((Long)quoteScheme.getPkValue());
                            if(quoteScheme.getDynamicObject("pricesourceentity") != null) {
                                mustMappingBills.add(quoteScheme.getDynamicObject("pricesourceentity").getString("id"));
                            }
                        }
                    }
                }
                // The quote entity number is needed only when at least one dimension scheme was
                // found for this bill.
                if(hasDimensionScheme) {
                    mustMappingBills.add(quoteEntity.getString("number"));
                }
            }
        }

        // When no bill in the batch uses a dimension scheme, the whole second pass is skipped and
        // no lookups are made.
        if(mustMappingBills.size() > 0 && schemePKs.size() > 0) {
            // 通用映射配置
            Map<String, Map<String, String>> billMapping =
                    QuoteHelper.buildBillMapping(mustMappingBills);
            // 取价方案
            Map<Object, DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(
                    schemePKs,false);
            // The price model entity is used only to turn price model field keys into readable
            // descriptions for the messages.
            MainEntityType priceModelType = EntityMetadataCache
                    .getDataEntityType("msbd_pricetax_expenses");
            // Repeats the first pass's filter, so the schemes reached here are exactly those whose
            // keys went into schemePKs.
            for (ExtendedDataEntity data : this.dataEntities) {
                DynamicObject bill = data.getDataEntity();
                DynamicObject quoteEntity = bill.getDynamicObject("quoteentity");
                String priceSource = bill.getString("pricesource");
                DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entry");
                // 取价来源是取价方案，多维方案才需要判断
                if (quoteEntity != null && PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                    if(schemeColl != null && schemeColl.size() > 0) {
                        for(DynamicObject s : schemeColl) {
                            DynamicObject quoteScheme = s.getDynamicObject("quotescheme");
                            if(quoteScheme != null && QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                                // The full record from schemeMap carries the entryentity and
                                // entryresult rows; the bill's own reference to the scheme is used
                                // only to find it.
                                DynamicObject quoteSchemeFull = schemeMap.get(quoteScheme.getPkValue());
                                if(quoteEntity != null) {
                                    // Collects the accepted entry-level target fields from both
                                    // the condition and result rows of this one scheme, for the
                                    // same-entry check below.
                                    Set<String> entryFields = new HashSet<>();
                                    String quoteBill = (String)quoteEntity.getPkValue();
                                    MainEntityType quoteBillType =
                                            EntityMetadataCache.getDataEntityType(quoteBill);
                                    // Maps price model field keys to field keys of the quote bill.
                                    Map<String, String> quoteFieldMapping = billMapping.get(quoteBill);
                                    // 取价条件分录
                                    DynamicObjectCollection mappingEntry = quoteSchemeFull
                                        .getDynamicObjectCollection("entryentity");
                                    for (DynamicObject mappingInfo : mappingEntry) {
                                        String quoteSign = mappingInfo.getString("quotesign");
                                        // The description is taken before quoteSign is replaced,
                                        // so messages name the price model field rather than the
                                        // mapped bill field.
                                        String quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType,quoteSign);
                                        quoteSign = quoteFieldMapping.get(quoteSign);
                                        // No mapping exists for this price model field; the error
                                        // is recorded and checking moves on to the next row.
                                        if (StringUtils.isEmpty(quoteSign)) {
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，"
                                                            + "未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。",
                                                    "QuoteSchemeInfo_1",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), quoteBillType.getDisplayName(),quoteSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        } else {
                                            // A mapped key is accepted only when subEntryField
                                            // yields a non-empty name and the key is not itself an
                                            // entity of the quote bill.
                                            String propName = AdvancedPricingHelper
                                                    .subEntryField(quoteSign, quoteBillType);
                                            if (!StringUtils.isEmpty(propName)) {
                                                if (!quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                                    // 分录字段，记录下来校验是否属于同一分录
                                                    entryFields.add(quoteSign);
                                                    // Skips the error below; every other outcome of the
                                                    // mapped key falls through to the misconfiguration
                                                    // message.
                                                    continue;
                                                }
                                            }
                                            // Reached when subEntryField yields nothing or the
                                            // mapped key names an entity of the quote bill rather
                                            // than a field.
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，"
                                                            + "取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。",
                                                    "QuoteStrategyMappingSubmitValidator_0",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), quoteBillType.getDisplayName(),quoteSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        }
                                    }
                                    // 取价结果分录
                                    DynamicObjectCollection resultEntry = quoteSchemeFull
                                        .getDynamicObjectCollection("entryresult");
                                    // Result rows get the same checks as condition rows, reading
                                    // quotesignr and using their own message keys.
                                    for (DynamicObject resultInfo : resultEntry) {
                                        String quoteSign = resultInfo.getString("quotesignr");
                                        String quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType,quoteSign);
                                        quoteSign = quoteFieldMapping.get(quoteSign);
                                        if (StringUtils.isEmpty(quoteSign)) {
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，"
                                                            + "未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。",
                                                    "QuoteSchemeInfo_3",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), quoteBillType.getDisplayName(),quoteSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        } else {
                                            String propName = AdvancedPricingHelper
                                                    .subEntryField(quoteSign, quoteBillType);
                                            if (!StringUtils.isEmpty(propName)) {
                                                if (!quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                                    // 分录字段，记录下来校验是否属于同一分录
                                                    entryFields.add(quoteSign);
                                                    // Accepted result fields join the same entryFields
                                                    // set, so condition and result fields are checked
                                                    // together for a single entry.
                                                    continue;
                                                }
                                            }
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，"
                                                            + "取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。",
                                                    "QuoteStrategyMappingSubmitValidator_1",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), quoteBillType.getDisplayName(),quoteSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        }
                                    }
                                    // Example: mapped fields billentry.material and billentry.qty
                                    // leave one entry prefix and pass; adding subentry.price gives
                                    // two prefixes and one error for the scheme.
                                    if(entryFields.size() > 0) {
                                        // 目标实体字段中的分录字段必须属于同一分录
                                        Set<String> entryDuplicate = new HashSet<>();
                                        Map<String, EntityType> entryMap = quoteBillType.getAllEntities();
                                        for(String entryField : entryFields) {
                                            // The dot is escaped because split takes a regular
                                            // expression.
                                            String[] entryFieldStr = entryField.split("\\.");
                                            // Keys with no dot, or whose first segment is not an
                                            // entity of the quote bill, are not counted.
                                            if(entryFieldStr != null && entryFieldStr.length > 1
                                                    && entryMap.containsKey(entryFieldStr[0])) {
                                                entryDuplicate.add(entryFieldStr[0]);
                                            }
                                        }
                                        if(entryDuplicate.size() > 1) {
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价单据“%1$s”的取价方案“%2$s”配置有误，“目标实体字段”必须是同一分录，请维护。",
                                                    "QuoteStrategyMappingSubmitValidator_4",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteBillType.getDisplayName(),
                                                    quoteSchemeFull.getString("name"));
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        }
                                    }
                                }
                                // 取价方案映射配置，获取取价来源实体字段映射关系
                                if(quoteScheme.getDynamicObject("pricesourceentity") != null) {
                                    // The cast requires the price source entity's primary key to
                                    // be a String.
                                    String sourceBill = (String)quoteScheme.getDynamicObject(
                                            "pricesourceentity").getPkValue();
                                    MainEntityType sourceBillType =
                                            EntityMetadataCache.getDataEntityType(sourceBill);
                                    // Maps price model field keys to field keys of the price
                                    // source entity.
                                    Map<String, String> sourceFieldMapping = billMapping.get(sourceBill);
                                    // 取价条件分录
                                    DynamicObjectCollection mappingEntry = quoteSchemeFull
                                        .getDynamicObjectCollection("entryentity");
                                    for (DynamicObject mappingInfo : mappingEntry) {
                                        String sourceSign = mappingInfo.getString("sourcesign");
                                        // As on the quote side, the description is taken from the
                                        // unmapped price model key.
                                        String sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType,sourceSign);
                                        sourceSign = sourceFieldMapping.get(sourceSign);
                                        if (StringUtils.isEmpty(sourceSign)) {
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，"
                                                            + "未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。",
                                                    "QuoteSchemeInfo_2",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), sourceBillType.getDisplayName(),sourceSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        } else {
                                            String propName = AdvancedPricingHelper
                                                    .subEntryField(sourceSign, sourceBillType);
                                            // The same acceptance rule as on the quote side,
                                            // written as one condition; source fields are not
                                            // gathered for a same-entry check.
                                            if (!StringUtils.isEmpty(propName) &&
                                                    !sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                                continue;
                                            }
                                            // Reached when subEntryField yields nothing for the
                                            // mapped source key or that key names an entity of the
                                            // source type.
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，"
                                                            + "价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。",
                                                    "QuoteStrategyMappingSubmitValidator_2",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), sourceBillType.getDisplayName(),sourceSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        }
                                    }
                                    // 取价结果分录
                                    DynamicObjectCollection resultEntry = quoteSchemeFull
                                        .getDynamicObjectCollection("entryresult");
                                    // Result rows on the source side read sourcesignr but
                                    // otherwise follow the condition-row rules above.
                                    for (DynamicObject resultInfo : resultEntry) {
                                        String sourceSign = resultInfo.getString("sourcesignr");
                                        String sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType,sourceSign);
                                        sourceSign = sourceFieldMapping.get(sourceSign);
                                        // A missing source mapping for the result field is
                                        // reported, and the loop continues with the next result
                                        // row.
                                        if (StringUtils.isEmpty(sourceSign)) {
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，"
                                                            + "未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。",
                                                    "QuoteSchemeInfo_4",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"),sourceBillType.getDisplayName(), sourceSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        } else {
                                            String propName = AdvancedPricingHelper
                                                    .subEntryField(sourceSign, sourceBillType);
                                            // Passing rows skip the error; failing ones report a
                                            // misconfigured source mapping rather than a missing
                                            // one.
                                            if (!StringUtils.isEmpty(propName) &&
                                                    !sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                                continue;
                                            }
                                            String message = String.format(ResManager.loadKDString(
                                                    "取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，"
                                                            + "价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。",
                                                    "QuoteStrategyMappingSubmitValidator_3",
                                                    "mpscmm-msbd-pricemodel",
                                                    new Object[0]), quoteSchemeFull.getString(
                                                    "name"), sourceBillType.getDisplayName(),sourceSignDes);
                                            this.addMessage(data,message, ErrorLevel.Error);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
