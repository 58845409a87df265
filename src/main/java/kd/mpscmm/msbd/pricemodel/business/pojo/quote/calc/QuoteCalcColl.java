/*
 * Builds the calculation plan for one quote strategy. Each applied calc strategy becomes a
 * QuoteCalcInfo that is kept in a list and indexed by the id it reports. load() then fills those
 * infos' scheme groups with the active schemes that each group references. The expected order is
 * applyStratege for every calc strategy, then load, then the merge methods. Each merge method
 * appends, into a caller-supplied list, the dimensions, aliases, termination signs or result
 * fields that the infos and their groups need, skipping values already present.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

public class QuoteCalcColl {

    //报价策略
    private DynamicObject quoteStratege;

    //报价应用策略
    private List<DynamicObject> calcStrateges = new ArrayList<>();

    //按id索引的报价计算信息
    private Map<String, QuoteCalcInfo> mapping = new HashMap<>();

    //应用报价计算类实体
    private List<QuoteCalcInfo> quoteCalcInfos = new ArrayList<>();

    public QuoteCalcColl(DynamicObject quoteStratege){
        this.quoteStratege = quoteStratege;
    }

    /**
     * Keeps calcStrateges, quoteCalcInfos and mapping in step, and the info list follows call
     * order. If two infos report the same id, the later one replaces the earlier in mapping, but
     * both stay in the list.
     */
    public void applyStratege(DynamicObject calcStratege, QuoteStrategySeqInfo quoteStrategySeqInfo){
        calcStrateges.add(calcStratege);
        QuoteCalcInfo quoteCalcInfo = new QuoteCalcInfo();
        quoteCalcInfo.generateStrategeInfo(calcStratege, quoteStrategySeqInfo, quoteStratege);
        mapping.put(quoteCalcInfo.getId(), quoteCalcInfo);
        quoteCalcInfos.add(quoteCalcInfo);
    }

    /**
     * Returns without changes when nothing has been applied, or when the first info's calc
     * strategy has no "quoteentity". Only that first quote entity is used, and its number joins
     * the bill-mapping request.
     */
    public void load(){
        if(quoteCalcInfos.size() == 0){
            return;
        }
        DynamicObject quoteEntity = quoteCalcInfos.get(0).getCalcStratege().getDynamicObject("quoteentity");
        if(quoteEntity == null){
            return;
        }
        List<Long> schemePks = new ArrayList<Long>(16);
        Set<Long> groupPks = new HashSet<Long>(16);
        Map<Object, DynamicObject> groupMap = new HashMap<>();
        // Collects the ids of groups whose price source equals the SCHEME value; other groups get
        // no schemes from this method.
        quoteCalcInfos.forEach(c -> {
            List<QuoteSchemeGroupInfo> schemeGroups = c.getSchemeGroupInfos();
            schemeGroups.forEach(g -> {
                if(PriceSourceEnum.SCHEME.getValue().equals(g.getPriceSource())){
                    groupPks.add(g.getId());
                }
            });
        });
        if(groupPks.size() > 0){
            // The map returned here replaces the empty default. A group whose id is not returned
            // is skipped later, because groupMap.get gives null for it.
            groupMap = QuoteHelper.getActiveGroupInfo(groupPks);
            groupMap.forEach((k, v) -> {
                DynamicObjectCollection entries = v.getDynamicObjectCollection("entry");
                entries.forEach(ge -> {
                    DynamicObject quoteScheme = ge.getDynamicObject("quotescheme");
                    if(quoteScheme != null) {
                        // Scheme ids go into a list, so an id used by several group entries
                        // appears more than once.
                        schemePks.add(quoteScheme.getLong("id"));
                    }
                });
            });
        }
        if(schemePks.size() > 0){
            // Only schemes returned here are applied; entries pointing to any other scheme are
            // skipped at the second null check below.
            Map<Object, DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(schemePks, true);
            Set<String> mustMappingBills = new HashSet<>();
            schemeMap.forEach((k, v) -> {
                // Only dimension-mode schemes with a price source entity need a field mapping, and
                // that mapping is requested under the source entity's id.
                if(QuoteHelper.isDimensionMode(v) && v.getDynamicObject("pricesourceentity") != null){
                    String billId = v.getDynamicObject("pricesourceentity").getString("id");
                    if(StringUtils.isNotEmpty(billId))
                        mustMappingBills.add(billId);
                }
            });
            if(mustMappingBills.size() > 0) {
                // The quote entity number is added only when some source bill was found, so
                // billMapping stays null when no scheme needs mapping.
                mustMappingBills.add(quoteEntity.getString("number"));
            }
            Map<String,Map<String,String>> billMapping = null;
            if(mustMappingBills.size() > 0) {
                billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
            }
            //处理方案考核组，根据方案考核组从报价策略把方案考核组对应取到的方案替换进去
            for (int i=0; i < quoteCalcInfos.size(); i++) {
                // For each group that has an active record, every entry with an active scheme can
                // add one scheme. Entries are taken in entry order.
                List<QuoteSchemeGroupInfo> groups = quoteCalcInfos.get(i).getSchemeGroupInfos();
                for(QuoteSchemeGroupInfo group : groups){

                    if(groupMap.get(group.getId()) != null) {
                        DynamicObject groupOb = groupMap.get(group.getId());
                        DynamicObjectCollection groupEntry = groupOb.getDynamicObjectCollection("entry");
                        for(int j=0; j < groupEntry.size(); ++j) {
                            DynamicObject scheme = groupEntry.get(j).getDynamicObject("quotescheme");
                            if (scheme != null) {
                                //取有效方案的完整信息
                                scheme = schemeMap.get(scheme.getPkValue());
                                if (scheme != null) {
                                    String sourceCondition = groupEntry.get(j).getString("pricesourceprecon_tag");
                                    String sourceConditionDesc = groupEntry.get(j).getString("pricesourceprecondesc");
                                    String preCondition = groupEntry.get(j).getString("precondition_tag");
                                    String preConditionDesc = groupEntry.get(j).getString("qu_preconditiondesc");
                                    DynamicObjectCollection resultCollection = scheme.getDynamicObjectCollection("entryresult");
                                    DynamicObject sourceEntity = scheme.getDynamicObject("pricesourceentity");
                                    String terminationSign = "";
                                    String sourceSign = "";
                                    // Uses only the first result entry flagged schemegroupprice
                                    // and then stops. In dimension mode, its sourcesignr is
                                    // translated through the mapping looked up by the source
                                    // entity number. Otherwise sourcesignr is used directly.
                                    for(DynamicObject resultEntry : resultCollection) {
                                        if(!resultEntry.getBoolean("schemegroupprice")) {
                                            continue;
                                        }
                                        if(QuoteOtherHelper.isDimensionMode(scheme)) {
                                            if(sourceEntity != null) {
                                                sourceSign = resultEntry.getString("sourcesignr");
                                                Map<String, String> fieldMapping = billMapping.get(sourceEntity.getString("number"));
                                                terminationSign = fieldMapping.get(sourceSign);
                                            }
                                        }else{
                                            terminationSign = resultEntry.getString("sourcesignr");
                                        }
                                        break;
                                    }
                                    // When no result entry is flagged, or the mapping yields
                                    // nothing, terminationSign stays empty and the entry adds no
                                    // scheme.
                                    if(StringUtils.isNotEmpty(terminationSign)) {
                                        //生成一个报价策略单对象
                                        QuoteStrategySeqInfo quoteStrategySeqInfo = new QuoteStrategySeqInfo(j + 1, //顺序
                                                terminationSign, //方案的正向生成实体的终止标识
                                                preCondition, //方案考核组分录的前置条件
                                                preConditionDesc, //执行条件描述
                                                sourceCondition, //方案考核分录的价格来源前置条件
                                                sourceConditionDesc); //执行条件描述
                                        // The sequence passed above is the entry's 1-based
                                        // position in the group; for example, the third entry gets
                                        // 3. The price position and original quote type are copied
                                        // from the owning calc info.
                                        quoteStrategySeqInfo.setPricePosition(quoteCalcInfos.get(i).getPricePosition());//设置价格位置
                                        quoteStrategySeqInfo.setOrigialQuoteType(quoteCalcInfos.get(i).getQuoteType());//设置原始的报价实体
                                        // Field mappings are attached only to dimension-mode
                                        // schemes, and only when billMapping was built. The quote
                                        // mapping is keyed by the info's quote type, and the
                                        // source mapping by the source bill id.
                                        if (QuoteHelper.isDimensionMode(scheme) && billMapping != null) {
                                            String quoteType = quoteCalcInfos.get(i).getQuoteType();
                                            if (StringUtils.isNotEmpty(quoteType)) {
                                                quoteStrategySeqInfo.setQuoteFieldMapping(billMapping.get(quoteType));//设置报价字段映射
                                            }
                                            if(scheme.getDynamicObject("pricesourceentity") != null) {
                                                String sourceBill = scheme.getDynamicObject("pricesourceentity").getString("id");
                                                if (StringUtils.isNotEmpty(sourceBill)) {
                                                    quoteStrategySeqInfo.setSourceFieldMapping(billMapping.get(sourceBill));//设置来源字段映射
                                                }
                                            }
                                        }
                                        // Hands the full scheme and its sequence info to the
                                        // group, which collects them for calculation.
                                        group.applyScheme(scheme, quoteStrategySeqInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mutates and returns the given list. For each info, it adds each group's dimensions first,
     * then walks each pre-filter recursively.
     */
    public List<String> mergeDimension(List<String> dimensionSet){
        quoteCalcInfos.forEach(q ->{
            q.getSchemeGroupInfos().forEach(d -> {d.mergeDimension(dimensionSet);});
            q.getQuotePreFilters().forEach( f -> {
                generateDimension(dimensionSet, f);
            });
        });
        return dimensionSet;
    }

    /**
     * Same walk as mergeDimension, but adds the alias form of each group field and filter field
     * instead of raw names.
     */
    public List<String> mergeAlias(List<String> aliasSet){
        quoteCalcInfos.forEach(q ->{
            q.getSchemeGroupInfos().forEach(d -> {d.mergeAlias(aliasSet);});
            q.getQuotePreFilters().forEach(f -> {
                generateAlias(aliasSet, f);
            });
        });
        return aliasSet;
    }

    /**
     * Adds each info's current terminationSignX once, keeping the order in which signs first
     * appear.
     */
    public List<String> mergeTerminateSign(List<String> terminateSignSet){
        quoteCalcInfos.forEach(qs ->{
            String terminationSign = qs.getTerminationSignX();
            if(!terminateSignSet.contains(terminationSign)){
                terminateSignSet.add(terminationSign);
            }
        });
        return terminateSignSet;
    }

    /**
     * Adds each calc info's results, then its groups' results, skipping ones already present.
     */
    public List<String> mergeQuoteResult(List<String> quoteResultSet){
        quoteCalcInfos.forEach(q -> {
            q.getQuoteResults().forEach(d -> {
                if(!quoteResultSet.contains(d)){
                    quoteResultSet.add(d);
                }
            });
            // Group results are appended after the info's own results, so a field already listed
            // by the info keeps its earlier position.
            List<QuoteSchemeGroupInfo> schemeGroupInfos = q.getSchemeGroupInfos();
            for(QuoteSchemeGroupInfo schemeGroupInfo : schemeGroupInfos){
                schemeGroupInfo.mergeQuoteResult(quoteResultSet);
            }
        });
        return quoteResultSet;
    }

    /**
     * Reads only each calc info's own result aliases; the groups are not consulted here.
     */
    public List<String> mergeQuoteResultAlias(List<String> quoteResultAliasSet){
        quoteCalcInfos.forEach(q -> {
            q.getQuoteResultsAlias().forEach(d -> {
                if(!quoteResultAliasSet.contains(d)){
                    quoteResultAliasSet.add(d);
                }
            });
        });
        return quoteResultAliasSet;
    }

    /**
     * Returns the live list, so changes made by callers affect this collection.
     */
    public List<DynamicObject> getCalcStrateges() {
        return calcStrateges;
    }

    /**
     * Returns null for an id that no applied info reported.
     */
    public QuoteCalcInfo getQuoteCalcInfo(String qcID){
        return mapping.get(qcID);
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    public void setQuoteStratege(DynamicObject quoteStratege) {
        this.quoteStratege = quoteStratege;
    }

    public List<QuoteCalcInfo> getQuoteCalcInfos() {
        return quoteCalcInfos;
    }

    /**
     * Adds the filter's property name. When the filter compares against an expression rather than
     * a constant, it also adds the value's text.
     */
    private void generateDimension(List<String> dimensionSet, QFilter f){
        if(!dimensionSet.contains(f.getProperty())){
            dimensionSet.add(f.getProperty());
        }
        if(f.isExpressValue()
                && !dimensionSet.contains(f.getValue())){
            dimensionSet.add(f.getValue().toString());
        }

        // Recurses into every nested filter, so conditions at any depth contribute their fields.
        List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
        for (QFilter.QFilterNest nest : listFilterNest){
            QFilter nestFilter = nest.getFilter();
            generateDimension(dimensionSet, nestFilter);
        }
    }

    private void generateAlias(List<String> aliasSet, QFilter f){
        // The alias is PriceConst.LEFT followed by the property with each dot replaced by two
        // underscores; for example, "material.number" becomes LEFT + "material__number".
        String alias = new StringBuffer(PriceConst.LEFT).append(f.getProperty().replaceAll("\\.", "__")).toString();
        if(!aliasSet.contains(alias)){
            aliasSet.add(alias);
        }
        // Expression values get the same prefix-and-underscore treatment as property names.
        if(f.isExpressValue()){
            String valueAlias = new StringBuffer(PriceConst.LEFT).append(f.getValue().toString().replaceAll("\\.", "__")).toString();
            if(!aliasSet.contains(valueAlias)){
                aliasSet.add(valueAlias);
            }
        }
        List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
        for (QFilter.QFilterNest nest : listFilterNest){
            QFilter nestFilter = nest.getFilter();
            generateAlias(aliasSet, nestFilter);
        }
    }
}
