/*
 * Collects the schemes of one strategy. applyScheme appends each scheme, and the merge methods
 * walk the schemes in list order, appending to a caller-supplied list with duplicate checks.
 * Calling them on several collections into one list therefore builds an ordered union without
 * repeats. mergeDimension and mergeAlias walk the same sources in the same order: quote
 * dimensions, configured dimensions, then every field named in the pre-filter trees.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

/**
 * Holds the quote schemes applied under one quote strategy. They are kept in application order in
 * a list, which is the order they run in, and indexed by scheme info id ("pk__seq") in a map.
 */
public class QuoteSchemeColl {

    //取价策略
    private DynamicObject quoteStratege;

    //按id索引的取价方案信息
    private Map<String, QuoteSchemeInfo> mapping = new HashMap<>();

    //应用的取价方案信息
    private List<QuoteSchemeInfo> quoteSchemeInfos = new ArrayList<>();

    /**
     * The strategy object is only kept for getQuoteStratege.
     */
    public QuoteSchemeColl(DynamicObject quoteStratege) {
        this.quoteStratege = quoteStratege;
    }

    /**
     * Each call appends one scheme info built from the scheme and its strategy row.
     */
    public void applyScheme(DynamicObject quoteScheme, QuoteStrategySeqInfo quoteStrategySeqInfo) {
        // A second scheme info with the same id replaces the map entry, but both stay in the list
        // and are merged.
        QuoteSchemeInfo quoteSchemeInfo = new QuoteSchemeInfo().generateSchemeInfo(quoteScheme, quoteStrategySeqInfo);
        mapping.put(quoteSchemeInfo.getId(), quoteSchemeInfo);
        quoteSchemeInfos.add(quoteSchemeInfo);
    }

    /**
     * Appends to the caller's list without duplicates and returns that same list: each scheme's
     * quote dimensions, configured dimensions, then its pre-filter fields. mergeAlias gives the
     * aliases in the same order.
     */
    public List<String> mergeDimension(List<String> dimensionSet) {
        // Membership is checked against the whole list, so a field added by an earlier scheme or
        // collection is not repeated. Example: scheme A with [material, unit] and scheme B with
        // [unit, customer], merged into an empty list, give [material, unit, customer].
        quoteSchemeInfos.forEach(q -> {
            q.getQuoteDimensions().forEach(d -> addDimension(dimensionSet, d));
            q.getConfigureDimension().forEach(d -> addDimension(dimensionSet, d));
            q.getQuotePreFilters().forEach(f -> generateDimension(dimensionSet, f));
        });
        return dimensionSet;
    }

    public List<String> mergeAlias(List<String> aliasSet) {
        // Duplicates are tested on the alias, while emptiness is tested on the raw dimension.
        quoteSchemeInfos.forEach(q -> {
            q.getQuoteDimensions().forEach(d -> addAlias(aliasSet, d));
            q.getConfigureDimension().forEach(d -> addAlias(aliasSet, d));
            q.getQuotePreFilters().forEach(f -> generateAlias(aliasSet, f));
        });
        return aliasSet;
    }

    /**
     * Adds each scheme's result fields, skipping ones already present.
     */
    public List<String> mergeQuoteResult(List<String> quoteResultSet) {
        // There is no emptiness check here, so a null or empty result field is added once like any
        // other.
        quoteSchemeInfos.forEach(q -> q.getQuoteResults().forEach(d -> {
            if (!quoteResultSet.contains(d)) {
                quoteResultSet.add(d);
            }
        }));
        return quoteResultSet;
    }

    /**
     * Adds one termination sign per scheme, null included, skipping signs already present.
     */
    public List<String> mergeTerminateSign(List<String> terminateSignSet) {
        // A scheme without a termination sign contributes null, and that null is added only once.
        quoteSchemeInfos.forEach(q -> {
            if (!terminateSignSet.contains(q.getTerminationSignX())) {
                terminateSignSet.add(q.getTerminationSignX());
            }
        });
        return terminateSignSet;
    }

    public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet) {
        // As in mergeQuoteResult, entries are compared exactly and empty ones are not filtered.
        quoteSchemeInfos.forEach(q -> q.getQuoteResultsAlias().forEach(d -> {
            if (!quoteResultAliasSet.contains(d)) {
                quoteResultAliasSet.add(d);
            }
        }));
        return quoteResultAliasSet;
    }

    /**
     * Returns null for an id that was never applied.
     */
    public QuoteSchemeInfo getQuoteSchemes(String schemeId) {
        return mapping.get(schemeId);
    }

    public List<QuoteSchemeInfo> getQuoteSchemeInfos() {
        return quoteSchemeInfos;
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    private static void addDimension(List<String> dimensionSet, String dimension) {
        // Null or empty names are skipped, and so are names already present.
        if (StringUtils.isNotEmpty(dimension) && !dimensionSet.contains(dimension)) {
            dimensionSet.add(dimension);
        }
    }

    private static void addAlias(List<String> aliasSet, String dimension) {
        // The alias is computed before the emptiness check, but it is only used when the dimension
        // is non-empty.
        String alias = PriceHelper.getLeftName(dimension);
        if (StringUtils.isNotEmpty(dimension) && !aliasSet.contains(alias)) {
            aliasSet.add(alias);
        }
    }

    /**
     * Adds the filter property and, when the value is an expression, the value text, then the
     * nested filters.
     */
    private static void generateDimension(List<String> dimensionSet, QFilter f) {
        addDimension(dimensionSet, f.getProperty());
        // For an expression-valued filter, the value text is treated as a field name. Example: an
        // expression filter on qty whose value is baseqty adds both qty and baseqty.
        if (f.isExpressValue() && f.getValue() != null) {
            addDimension(dimensionSet, f.getValue().toString());
        }
        // Recurses through nested filters, so fields at every depth of the filter tree are
        // collected.
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            generateDimension(dimensionSet, nest.getFilter());
        }
    }

    private static void generateAlias(List<String> aliasSet, QFilter f) {
        // Mirrors generateDimension step for step, so aliases come from the same fields in the
        // same order.
        addAlias(aliasSet, f.getProperty());
        if (f.isExpressValue() && f.getValue() != null) {
            addAlias(aliasSet, f.getValue().toString());
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            generateAlias(aliasSet, nest.getFilter());
        }
    }
}
