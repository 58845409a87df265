/*
 * Checks on submit that every dimension-mode quote scheme on a new-mode record can resolve its
 * field mappings against the bills it takes prices from. A first pass over the data entities
 * gathers scheme primary keys and the bill identifiers that need mappings. A second pass runs only
 * when both are non-empty and loads the bill mappings and active scheme details in one call each.
 * For each scheme and condition bill, it maps every condition and result field of the price model
 * onto the bill, reports unresolved or malformed mappings as errors, and requires the mapped entry
 * fields to sit in one entry. The scheme's price source bill is checked the same way, without that
 * entry rule.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * 提交时的数据校验
 */

public class QuoteStrategyMappingSubmitValidator extends AbstractValidator {

    /**
     * The two passes share mustMappingBills and schemePKs, so the batch's lookups are made once
     * rather than per record. The second pass repeats the filters of the first so that it visits
     * the same schemes.
     */
    @Override
    public void validate() {
        Set<String> mustMappingBills = new HashSet<>();
        List<Long> schemePKs = new ArrayList<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Records not in new mode are skipped in both passes and receive no messages.
            if (!QuoteOtherHelper.isNewMode(bill)) {
                continue;
            }
            DynamicObjectCollection conditonColl = bill
                    .getDynamicObjectCollection("conditionentryentity");
            DynamicObjectCollection schemeColl = bill
                    .getDynamicObjectCollection("entryentity");
            if (conditonColl.size() > 0) {
                boolean hasNewModeScheme = false;
                // 是否含有新模式方案
                if (schemeColl.size() > 0) {
                    for (DynamicObject s : schemeColl) {
                        DynamicObject quoteScheme = s
                                .getDynamicObject("quotescheme");
                        // Empty scheme rows and schemes not in dimension mode are not validated
                        // and add nothing to the lookups.
                        if (quoteScheme == null || !QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                            continue;
                        }
                        hasNewModeScheme = true;
                        schemePKs.add((Long) quoteScheme.getPkValue());
                        if (quoteScheme
                                .getDynamicObject("pricesourceentity") != null) {
                            // The price source is recorded by its id value, while condition bills
                            // below are recorded by their number.
                            mustMappingBills.add(quoteScheme
                                    .getDynamicObject("pricesourceentity")
                                    .getString("id"));
                        }
                    }
                }
                // Condition bills are only collected for records with at least one dimension-mode
                // scheme. For example, a record with two condition rows but only non-dimension
                // schemes contributes nothing.
                if (hasNewModeScheme) {
                    conditonColl.forEach(c -> {
                        if (c.getDynamicObject("quotebill") != null) {
                            mustMappingBills.add(c.getDynamicObject("quotebill")
                                    .getString("number"));
                        }
                    });
                }
            }
        }

        // If no record had a dimension-mode scheme, or no bill identifier was collected, no
        // mapping is checked and the batch passes this validator.
        if (mustMappingBills.size() > 0 && schemePKs.size() > 0) {
            // As the comments below state, each value maps a price model field to the field on
            // that bill.
            Map<String, Map<String, String>> billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
            Map<Object, DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(schemePKs, false);
            // The price model entity's metadata is used only to turn a field key into the readable
            // description quoted in messages.
            MainEntityType priceModelType = EntityMetadataCache.getDataEntityType("msbd_pricetax_expenses");
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();
                if (!QuoteOtherHelper.isNewMode(bill)) {
                    continue;
                }
                DynamicObjectCollection conditonColl = bill
                        .getDynamicObjectCollection("conditionentryentity");
                DynamicObjectCollection schemeColl = bill
                        .getDynamicObjectCollection("entryentity");
                if (conditonColl.size() > 0 && schemeColl.size() > 0) {
                    for (DynamicObject s : schemeColl) {
                        DynamicObject quoteScheme = s
                                .getDynamicObject("quotescheme");
                        if (quoteScheme == null || !QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                            continue;
                        }
                        // Full scheme details come from the batch lookup keyed by primary key,
                        // including the condition rows (entryentity) and result rows
                        // (entryresult).
                        DynamicObject quoteSchemeFull = schemeMap.get(quoteScheme.getPkValue());
                        // Each condition row with a quote bill is checked on its own with a fresh
                        // entryFields set, so the same-entry rule applies to each bill and scheme
                        // pair.
                        conditonColl.forEach(c -> {
                            if (c.getDynamicObject("quotebill") != null) {
                                // 解析到分录上的目标实体字段
                                Set<String> entryFields = new HashSet<>();
                                // 从映射关系中取配置
                                String quoteBill = (String) c.getDynamicObject("quotebill")
                                        .getPkValue();
                                // The quote bill's primary key is used as the entity key both for
                                // its metadata and for its entry in billMapping.
                                MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(quoteBill);
                                // <价格模型字段，取价单据字段>.
                                Map<String, String> quoteFieldMapping = billMapping.get(quoteBill);
                                // 检查取价条件
                                DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
                                for (Iterator mappingIterator = mappingEntry.iterator(); mappingIterator.hasNext(); ) {
                                    DynamicObject mappingInfo = (DynamicObject) mappingIterator.next();
                                    String quoteSign = mappingInfo.getString("quotesign");
                                    String quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType, quoteSign);
                                    // The scheme row names a price model field. After this lookup,
                                    // quoteSign holds the matching field on the quote bill. If it
                                    // is empty, no general mapping exists, so an error is reported
                                    // and the row is skipped.
                                    quoteSign = quoteFieldMapping.get(quoteSign);
                                    if (StringUtils.isEmpty(quoteSign)) {
                                        // %1$s 取价方案名称   %2$s 取价单据名称    %3$s 价格模型字段
                                        String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_1","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                        addMessage(data, message, ErrorLevel.Error);
                                        continue;
                                    }

                                    String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
                                    // A mapping is rejected if subEntryField resolves nothing for
                                    // it on the bill, or if it names a whole entry rather than a
                                    // field. Only accepted paths join entryFields.
                                    if (StringUtils.isEmpty(propName) || quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                        String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_0","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                        addMessage(data, message, ErrorLevel.Error);
                                    }else{
                                        entryFields.add(quoteSign);
                                    }
                                }

                                // 检查取价结果
                                DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
                                for (Iterator resultIterator = resultEntry.iterator(); resultIterator.hasNext(); ) {
                                    DynamicObject resultInfo = (DynamicObject) resultIterator.next();
                                    String quoteSign = resultInfo.getString("quotesignr");
                                    String quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType, quoteSign);
                                    // Result rows use the quotesignr column but go through the
                                    // same mapping, rejection and collection steps as condition
                                    // rows.
                                    quoteSign = quoteFieldMapping.get(quoteSign);
                                    if (StringUtils.isEmpty(quoteSign)) {
                                        // %1$s 取价方案名称   %2$s 取价单据名称    %3$s 价格模型字段
                                        String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_3","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                        addMessage(data, message, ErrorLevel.Error);
                                        continue;
                                    }

                                    String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
                                    if (StringUtils.isEmpty(propName) || quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                        String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_1","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                        addMessage(data, message, ErrorLevel.Error);
                                    }else{
                                        entryFields.add(quoteSign);
                                    }
                                }
                                // Worked case: fields entryentity.material and subentry.price,
                                // with both prefixes being entities of the bill, give two entries,
                                // so an error is added. entryentity.material with billno gives
                                // only entryentity. A path without a dot, or whose first part is
                                // not an entity of the bill, counts toward no entry.
                                if (entryFields.size() > 0) {
                                    Set<String> entryDuplicate = new HashSet<>();
                                    Map<String, EntityType> entryMap = quoteBillType.getAllEntities();
                                    for (String entryField : entryFields) {
                                        String[] entryFieldStr = entryField.split("\\.");
                                        if (entryFieldStr != null && entryFieldStr.length > 1 && entryMap.containsKey(entryFieldStr[0])) {
                                            entryDuplicate.add(entryFieldStr[0]);
                                        }
                                    }
                                    if (entryDuplicate.size() > 1) {
                                        String message = String.format(ResManager.loadKDString("取价单据“%1$s”的取价方案“%2$s”配置有误，“目标实体字段”必须是同一分录，请维护。", "QuoteStrategyMappingSubmitValidator_4", "mpscmm-msbd-pricemodel", new Object[0]), quoteBillType.getDisplayName(), quoteSchemeFull.getString("name"));
                                        addMessage(data, message, ErrorLevel.Error);
                                    }
                                }
                            }
                        });
                        // 取价来源价格解析
                        if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
                            // The price source bill is checked once per scheme, outside the
                            // condition-row loop, and its primary key selects its metadata and
                            // mapping.
                            String sourceBill = (String) quoteScheme.getDynamicObject("pricesourceentity")
                                    .getPkValue();
                            MainEntityType sourceBillType = EntityMetadataCache.getDataEntityType(sourceBill);
                            // <价格模型字段，取价单据字段>.
                            Map<String, String> sourceFieldMapping = billMapping.get(sourceBill);

                            // 检查取价条件
                            DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
                            // Condition rows use sourcesign here, and the same two errors apply.
                            // Accepted paths are not collected, so the price source has no
                            // single-entry rule.
                            for (DynamicObject mappingInfo : mappingEntry) {
                                String sourceSign = mappingInfo.getString("sourcesign");
                                String sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType, sourceSign);
                                sourceSign = sourceFieldMapping.get(sourceSign);
                                if (StringUtils.isEmpty(sourceSign)) {
                                    // %1$s 取价方案名称   %2$s 价格来源名称    %3$s 价格模型字段
                                    String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_2","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                    addMessage(data, message, ErrorLevel.Error);
                                    continue;
                                }
                                String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
                                if (StringUtils.isEmpty(propName) || sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                    String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_2","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                    addMessage(data, message, ErrorLevel.Error);
                                }
                            }

                            // 检查取价结果
                            DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
                            // Result rows use sourcesignr and follow the same rules as the price
                            // source condition rows above.
                            for (DynamicObject resultInfo : resultEntry) {
                                String sourceSign = resultInfo.getString("sourcesignr");
                                String sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType, sourceSign);
                                sourceSign = sourceFieldMapping.get(sourceSign);
                                if (StringUtils.isEmpty(sourceSign)) {
                                    // %1$s 取价方案名称   %2$s 价格来源名称    %3$s 价格模型字段
                                    String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_4","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                    addMessage(data, message, ErrorLevel.Error);
                                    continue;
                                }
                                String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
                                if (StringUtils.isEmpty(propName) || sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                    String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_3","mpscmm-msbd-pricemodel", new Object[0]), quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                    addMessage(data, message, ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
