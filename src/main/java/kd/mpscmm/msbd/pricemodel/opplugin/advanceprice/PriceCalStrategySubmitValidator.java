/*
 * Submit-time checks for a price calculation strategy bill, run bill by bill, with each failure
 * added as an Error message on that bill. It first rejects repeated scheme groups, quote fields
 * and process factors. It then requires each formula row to have a quote field or process factor,
 * and any quote field to resolve to a BigDecimal field of the quote entity. Finally it requires at
 * least one quote field, maps formula fields and factor fields (from scheme groups and their
 * schemes) to the quote entity's entries, and reports when either set, or both together, spans
 * several entries.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

public class PriceCalStrategySubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // These sets are reused across bills as buffers; each is cleared before it is filled for
        // the current bill, so no keys carry over.
        Set<String> factorEntryDuplicate = new HashSet<>(16);
        Set<String> calEntryFields = new HashSet<>(16);
        Set<Long> schemeGroupPKs = new HashSet<>(16);
        for (ExtendedDataEntity strategy : dataEntities) {
            DynamicObject bill = strategy.getDataEntity();
            // 因子分录
            validator("factor", "quoteschemegroup", strategy);
            // 计算公式
            validator("calformula", "quotesign", strategy);
            // Quote fields and process factors are checked for repeats separately, so a row that
            // shares its quote field with one row and its process factor with another is reported
            // twice.
            validator("calformula", "processfactor", strategy);
            DynamicObjectCollection calFormulaList = bill.getDynamicObjectCollection("calformula");
            for (int i = 0; i < calFormulaList.size(); i++) {
                DynamicObject calFormula = calFormulaList.get(i);
                //计算公式中的取价单据字段和过程因子不能都为空
                DynamicObject processFactor = calFormula.getDynamicObject("processfactor");
                String quoteSign = calFormula.getString("quotesign");
                // A row fails only when both are missing. An empty quote sign counts as missing,
                // but a whitespace-only one does not and is then skipped by the isNotBlank test
                // below.
                if (processFactor == null && (quoteSign == null || "".equals(quoteSign))) {
                    String tipMsg = String.format(
                            ResManager.loadKDString("“计算公式”第%s行，请至少录入“取价单据字段”或“过程因子”。",
                                    "PriceCalStrategySubmitValidator_0", "mpscmm-msbd-pricemodel"),
                            i + 1);
                    this.addMessage(strategy, tipMsg, ErrorLevel.Error);
                }
                if (StringUtils.isNotBlank(quoteSign)) {
                    // The quote entity's number is the metadata key whose fields the quote sign is
                    // resolved against.
                    String quoteSignEntity = bill.getDynamicObject("quoteentity").getString("number");
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(quoteSignEntity);
                    quoteSign = AdvancedPricingHelper.subEntryField(quoteSign, entityType);
                    // Three cases end in the same message: subEntryField returns nothing, the key
                    // is not among the entity's fields, or the field's property type is not
                    // BigDecimal.
                    if (StringUtils.isEmpty(quoteSign)) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                        "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"),
                                i + 1);
                        this.addMessage(strategy, tipMsg, ErrorLevel.Error);
                    } else {
                        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
                        IDataEntityProperty iDataEntityProperty;
                        if ((iDataEntityProperty = allFields.get(quoteSign)) == null) {
                            String tipMsg = String.format(
                                    ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                            "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"),
                                    i + 1);
                            this.addMessage(strategy, tipMsg, ErrorLevel.Error);
                        } else {
                            Class<?> type = iDataEntityProperty.getPropertyType();
                            // Only properties whose Java type is BigDecimal or a subclass pass, so
                            // for example an Integer-typed field is rejected.
                            if (type == null || !(BigDecimal.class.isAssignableFrom(type))) {
                                String tipMsg = String.format(
                                        ResManager.loadKDString("“计算公式”第%s行，请选择数值类型的“取价单据字段”。",
                                                "PriceCalStrategySubmitValidator_4", "mpscmm-msbd-pricemodel"),
                                        i + 1);
                                this.addMessage(strategy, tipMsg, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }

            // 计算值不能为空
            DynamicObjectCollection calFormulas = bill.getDynamicObjectCollection("calformula");
            // This runs even if rows were already flagged above, so a bill with no formula row
            // carrying a non-empty quote sign gets this message as well.
            boolean resultFieldExists = false;
            for (DynamicObject calFormula : calFormulas) {
                if (StringUtils.isNotEmpty(calFormula.getString("quotesign"))) {
                    resultFieldExists = true;
                    break;
                }
            }
            if (!resultFieldExists) {
                String tipMsg = ResManager.loadKDString("请维护”计算公式“分录的“取价单据字段”。",
                        "PriceCalStrategySubmitValidator_5", "mpscmm-msbd-pricemodel");
                this.addMessage(strategy, tipMsg, ErrorLevel.Error);
            }

            // 计算公式重复性校验
            calEntryFields.clear();
            // Duplicate quote signs collapse in the set, which does not matter here because only
            // the entries they point into are used.
            for (DynamicObject calFormula : calFormulas) {
                if (StringUtils.isNotEmpty(calFormula.getString("quotesign"))) {
                    calEntryFields.add(calFormula.getString("quotesign"));
                }
            }
            boolean isDuplicateCheck = false;
            Set<String> calEntryDuplicate = new HashSet<>();
            DynamicObject quoteEntity = bill.getDynamicObject("quoteentity");
            // A path segment counts as an entry name only if it is a key in this map of the quote
            // entity's entries.
            Map<String, EntityType> entryMap = EntityMetadataCache.getDataEntityType(quoteEntity.getString("number")).getAllEntities();
            if (calEntryFields.size() > 0) {
                for (String entryField : calEntryFields) {
                    // Only the first two segments of each dotted path are tested, and a
                    // single-segment path adds nothing. For example, 'billentry.qty' adds
                    // billentry, while 'billentry.subentry.qty' adds billentry and subentry, which
                    // on its own already makes two names.
                    String[] entryFieldStr = entryField.split("\\.");
                    if (entryFieldStr != null && entryFieldStr.length > 1) {
                        if (entryMap.containsKey(entryFieldStr[0])) {
                            calEntryDuplicate.add(entryFieldStr[0]);
                        }
                        if (entryMap.containsKey(entryFieldStr[1])) {
                            calEntryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }
                // Two or more distinct entry names mean the formula fields span several entries.
                // isDuplicateCheck then stops the combined check at the end from reporting the
                // same bill again.
                if (calEntryDuplicate.size() > 1) {
                    this.addMessage(strategy,
                            ResManager.loadKDString("“取价单据字段”必须是同一分录，请维护。", "PriceCalStrategySubmitValidator_6",
                                    "mpscmm-msbd-pricemodel"),
                            ErrorLevel.Error);
                    isDuplicateCheck = true;
                }
            }

            // 计算因子重复性校验
            DynamicObjectCollection factorEntry = bill.getDynamicObjectCollection("factor");
            schemeGroupPKs.clear();
            // Rows without a scheme group are skipped. The collected pks drive the group lookup
            // below, so a group that getActiveGroupFullInfo does not return contributes no fields.
            for (DynamicObject factor : factorEntry) {
                if (factor.getDynamicObject("quoteschemegroup") != null) {
                    schemeGroupPKs.add(factor.getDynamicObject("quoteschemegroup").getLong("id"));
                }
            }
            Map<Object, DynamicObject> schemeGroupsMap = QuoteHelper.getActiveGroupFullInfo(schemeGroupPKs, false);
            List<DynamicObject> schemeGroupList = new ArrayList<>(schemeGroupsMap.size());
            // The group values are copied into a list, the form that getAllSchemeMapBySchemeGroups
            // and the pricesource loop below both take.
            schemeGroupsMap.forEach((k, v) -> schemeGroupList.add(v));
            Map<Object, DynamicObject> schemeMap = QuoteHelper.getAllSchemeMapBySchemeGroups(schemeGroupList);
            Set<String> factorEntryFields = new HashSet<>();
            String quoteType = quoteEntity.getString("number");
            // Built on the first scheme for which isDimensionMode is true and reused for the rest
            // of this bill, so bills without such schemes never build it.
            Map<String, Map<String, String>> billMapping = null;
            for (DynamicObject quoteScheme : schemeMap.values()) {
                if (QuoteHelper.isDimensionMode(quoteScheme)) {
                    if (billMapping == null) {
                        Set<String> mustMappingBills = new HashSet<>();
                        mustMappingBills.add(quoteType);
                        billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
                    }
                    // When the built mapping has no key for the quote entity, that scheme adds no
                    // fields at all.
                    if (billMapping.containsKey(quoteType)) {
                        Map<String, String> billFieldMapping = billMapping.get(quoteType);
                        factorEntryFields.addAll(QuoteHelper.collectSchemeEntryFields(quoteScheme, billFieldMapping));
                    }
                } else {
                    factorEntryFields.addAll(QuoteHelper.collectSchemeEntryFields(quoteScheme));
                }
            }
            factorEntryDuplicate.clear();
            // 筛选出来源单据字段取价的取价方案
            for (DynamicObject quoteSchemeGroup : schemeGroupList) {
                // Groups whose price source equals the BILLFIELD value add their own non-blank
                // quote sign as one more field path to test.
                if (PriceSourceEnum.BILLFIELD.getValue().equals(quoteSchemeGroup.getString("pricesource"))) {
                    String quoteSign = quoteSchemeGroup.getString("quotesign");
                    if (!StringUtils.isBlank(quoteSign)) {
                        factorEntryFields.add(quoteSign);

                    }
                }
            }
            // Same entry-name collection as for the formula fields, here filling
            // factorEntryDuplicate from scheme and group fields.
            if (factorEntryFields.size() > 0) {
                for (String entryField : factorEntryFields) {
                    String[] entryFieldStr = entryField.split("\\.");
                    if (entryFieldStr != null && entryFieldStr.length > 1) {
                        if (entryMap.containsKey(entryFieldStr[0])) {
                            factorEntryDuplicate.add(entryFieldStr[0]);
                        }
                        if (entryMap.containsKey(entryFieldStr[1])) {
                            factorEntryDuplicate.add(entryFieldStr[1]);
                        }
                    }
                }
                if (factorEntryDuplicate.size() > 1) {
                    this.addMessage(strategy,
                            ResManager.loadKDString("计算因子必须是同一分录，请维护。", "PriceCalStrategySubmitValidator_7",
                                    "mpscmm-msbd-pricemodel"),
                            ErrorLevel.Error);
                    isDuplicateCheck = true;
                }
            }
            // 计算公式和计算因子分录的取值字段是同一分录校验
            if (!isDuplicateCheck) {
                factorEntryDuplicate.addAll(calEntryDuplicate);
                if (factorEntryDuplicate.size() > 1) {
                    this.addMessage(strategy,
                            ResManager.loadKDString("计算因子和“取价单据字段”必须是同一分录，请维护。",
                                    "PriceCalStrategySubmitValidator_8", "mpscmm-msbd-pricemodel"),
                            ErrorLevel.Error);
                }
            }
        }

    }

    /**
     * Reports rows whose value in fieldSymbol repeats an earlier row's value in the same entry.
     * The key is the string itself or the referenced object's pk as text. Blank rows are skipped
     * but still counted, so the reported numbers are the entry's row numbers.
     */
    private void validator(String entrySymbol, String fieldSymbol, ExtendedDataEntity strategy) {
        // Each key maps to the row number where it first appeared, so every later repeat is
        // reported against that first row, not against the previous repeat.
        Map<String, Integer> firstRowByKey = new HashMap<>(16);
        DynamicObject bill = strategy.getDataEntity();
        int rowFormulaIndex = 1;
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entrySymbol);
        for (DynamicObject row : entryRows) {
            String fieldSymbolKey = null;
            Object fieldSymbolObj = row.get(fieldSymbol);
            if (fieldSymbolObj == null || "".equals(fieldSymbolObj)) {
                rowFormulaIndex++;
                continue;
            }
            if (fieldSymbolObj instanceof String) {
                fieldSymbolKey = ((String) fieldSymbolObj);
            } else if (fieldSymbolObj instanceof DynamicObject) {
                // Reference values are keyed by primary key as text; for example, a referenced
                // record with pk 42 gives the key '42'.
                Long pkValue = (Long) ((DynamicObject) fieldSymbolObj).getPkValue();
                fieldSymbolKey = String.valueOf(pkValue);
            }

            Integer firstRowIndex = firstRowByKey.get(fieldSymbolKey);
            if (firstRowIndex != null) {
                String tipMsg = null;
                // Each field symbol that validate passes has its own message. The current row
                // number is printed first and the row where the key first appeared second.
                if ("quotesign".equals(fieldSymbol)) {
                    tipMsg = String.format(
                            ResManager.loadKDString("计算公式分录取价单据字段第%1$d行与%2$d行重复，不允许存在相同的取价单据字段。",
                                    "PriceCalStrategySubmitValidator_1", "mpscmm-msbd-pricemodel"),
                            rowFormulaIndex, firstRowIndex);
                } else if ("quoteschemegroup".equals(fieldSymbol)) {
                    tipMsg = String.format(
                            ResManager.loadKDString("计算因子分录取价方案组第%1$d行与%2$d行重复，不允许存在相同的取价方案组。",
                                    "PriceCalStrategySubmitValidator_2", "mpscmm-msbd-pricemodel"),
                            rowFormulaIndex, firstRowIndex);
                } else if ("processfactor".equals(fieldSymbol)) {
                    tipMsg = String.format(
                            ResManager.loadKDString("计算公式分录过程因子第%1$d行与%2$d行重复，不允许存在相同的过程因子。",
                                    "PriceCalStrategySubmitValidator_3", "mpscmm-msbd-pricemodel"),
                            rowFormulaIndex, firstRowIndex);
                }
                this.addMessage(strategy, tipMsg, ErrorLevel.Error);
            } else {
                firstRowByKey.put(fieldSymbolKey, rowFormulaIndex);
            }
            rowFormulaIndex++;

        }


    }

}
