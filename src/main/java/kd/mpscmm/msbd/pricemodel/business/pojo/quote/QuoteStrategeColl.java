/*
 * Gathers everything applicable to one bill type at one price position, keyed by strategy primary
 * key: condition infos, scheme collections and calculation collections. LinkedHashMaps keep
 * strategy registration order, so every merge follows that order. The merge methods run over the
 * scheme collections first and the calculation collections second, into one de-duplicated list.
 * divideHeadAndEntryResultsAlias reads the bill's metadata to split result aliases into header and
 * entry groups.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;

/**
 * Everything applicable to one bill type at one price position: the strategies with their
 * condition infos, scheme collections and calc collections. The collections of further price
 * positions are chained: each one is the next of the one built before it, so all are reachable
 * from the collection of the default position.
 */
public class QuoteStrategeColl {

    //取价单据类型
    private String type;

    //取价位置
    private String pricePosition;

    //下一个取价位置的集合
    private QuoteStrategeColl nextStrategeColl;

    //取价策略主键 => 适用条件
    private Map<Object, List<QuoteConditonInfo>> mapping = new LinkedHashMap<>();

    //取价策略主键 => 取价方案集合
    private Map<Object, QuoteSchemeColl> schemeCollMapping = new LinkedHashMap<>();

    //取价策略主键 => 计算策略集合
    private Map<Object, QuoteCalcColl> calcCollMapping = new LinkedHashMap<>();

    //提供了取价方案或计算策略的取价策略
    private List<DynamicObject> quoteStrateges = new ArrayList<>();

    /**
     * Starts with empty maps and list and no next collection.
     */
    public QuoteStrategeColl(String type, String pricePosition) {
        this.type = type;
        this.pricePosition = pricePosition;
    }

    /**
     * Makes this collection the next one of the given collection.
     */
    public void setBeforeStrategeColl(QuoteStrategeColl beforeStrategeColl) {
        // With a null predecessor nothing is linked; otherwise the predecessor's existing next
        // collection is replaced by this one.
        if (beforeStrategeColl != null) {
            beforeStrategeColl.nextStrategeColl = this;
        }
    }

    public QuoteSchemeColl getQuoteSchemeColl(DynamicObject quoteStratege) {
        // Keyed by primary key value; returns null when the strategy has no schemes at this
        // position.
        return schemeCollMapping.get(quoteStratege.getPkValue());
    }

    public QuoteCalcColl getQuoteCalcColl(DynamicObject quoteStratege) {
        return calcCollMapping.get(quoteStratege.getPkValue());
    }

    /**
     * Dimensions of every scheme collection, then of every calc collection, without duplicates.
     * mergeAlias gives the aliases in the same order.
     */
    public List<String> mergeDimension() {
        // A new list is built on each call; a dimension shared by several strategies appears once,
        // at its first position.
        List<String> dimensionSet = new ArrayList<>();
        schemeCollMapping.values().forEach(c -> c.mergeDimension(dimensionSet));
        calcCollMapping.values().forEach(c -> c.mergeDimension(dimensionSet));
        return dimensionSet;
    }

    public List<String> mergeAlias() {
        // Walks the same collections in the same order as mergeDimension.
        List<String> aliasSet = new ArrayList<>();
        schemeCollMapping.values().forEach(c -> c.mergeAlias(aliasSet));
        calcCollMapping.values().forEach(c -> c.mergeAlias(aliasSet));
        return aliasSet;
    }

    /**
     * Takes the caller's list, so results can be accumulated across several position collections.
     */
    public List<String> mergeQuoteResult(List<String> quoteResultSet) {
        schemeCollMapping.values().forEach(c -> c.mergeQuoteResult(quoteResultSet));
        calcCollMapping.values().forEach(c -> c.mergeQuoteResult(quoteResultSet));
        return quoteResultSet;
    }

    public List<String> mergeTerminateSign() {
        // A null sign from any scheme or calculation is kept once in the returned list.
        List<String> terminateSignSet = new ArrayList<>();
        schemeCollMapping.values().forEach(c -> c.mergeTerminateSign(terminateSignSet));
        calcCollMapping.values().forEach(c -> c.mergeTerminateSign(terminateSignSet));
        return terminateSignSet;
    }

    public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet) {
        schemeCollMapping.values().forEach(c -> c.mergeQuoteResultAlias(quoteResultAliasSet));
        calcCollMapping.values().forEach(c -> c.mergeQuoteResultAlias(quoteResultAliasSet));
        return quoteResultAliasSet;
    }

    /**
     * Result aliases split by where the result field lies: index 0 the header, index 1 the entries
     * of the bill type (same name test as QuoteOtherHelper.isEntryPriceField).
     */
    @SuppressWarnings("unchecked")
    public List<String>[] divideHeadAndEntryResultsAlias() {
        List<String> entryNames = new ArrayList<>();
        // Only entry entities of the bill's metadata are collected; the header and any other
        // entity types are skipped.
        for (EntityType entityType : EntityMetadataCache.getDataEntityType(type).getAllEntities().values()) {
            if (entityType instanceof EntryType) {
                entryNames.add(entityType.getName());
            }
        }
        List<String> headAlias = new ArrayList<>();
        List<String> entryAlias = new ArrayList<>();
        // A fresh list is passed, so only this position's results are split, not those of the next
        // collection.
        for (String result : mergeQuoteResult(new ArrayList<>())) {
            // Any result that the entry test rejects falls into the header group.
            if (QuoteOtherHelper.isEntryPriceField(result, entryNames)) {
                entryAlias.add(PriceHelper.getLeftName(result));
            } else {
                headAlias.add(PriceHelper.getLeftName(result));
            }
        }
        // Java forbids creating generic arrays, so a raw List array is returned and the unchecked
        // warning is suppressed.
        return new List[] {headAlias, entryAlias};
    }

    public String getPricePosition() {
        return pricePosition;
    }

    /**
     * Null at the last position of the chain.
     */
    public QuoteStrategeColl getNextStrategeColl() {
        return nextStrategeColl;
    }

    public Map<Object, List<QuoteConditonInfo>> getMapping() {
        return mapping;
    }

    public Map<Object, QuoteSchemeColl> getSchemeCollMapping() {
        return schemeCollMapping;
    }

    public Map<Object, QuoteCalcColl> getCalcCollMapping() {
        return calcCollMapping;
    }

    public List<DynamicObject> getQuoteStrateges() {
        return quoteStrateges;
    }
}
