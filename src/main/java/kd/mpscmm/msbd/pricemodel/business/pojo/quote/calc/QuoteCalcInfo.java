/*
 * Turns one applied calc strategy into calculation state. generateStrategeInfo first fills the
 * inherited process info and resets terminationSignX to its initial value. It then builds a
 * QuoteSchemeGroupInfo from each "factor" entry, typed by the quote field's property in the quote
 * bill metadata, and formula infos from "calformula" entries. Last, it lets the extension point
 * replace the source and pre-filters. The resulting groups and formulas are read by the collection
 * that loads schemes and merges fields.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

public class QuoteCalcInfo extends QuoteProcessInfo{

    //报价策略的单据实体
    private DynamicObject quoteStratege;

    //报价应用策略单据实体
    private DynamicObject calcStratege;

    //考核组维度
    private List<QuoteSchemeGroupInfo> schemeGroupInfos = new ArrayList<>(16);
    //计算公式维度
    private List<QuoteCalcFormulaInfo> formulaInfos = new ArrayList<>(16);

    /**
     * Maps group id to group. A repeated id replaces the earlier entry here, while both groups
     * stay in schemeGroupInfos.
     */
    private Map<Long, QuoteSchemeGroupInfo> groupMapping = new HashMap<>(16);
    //新加结果
    private Map<String, Object> addResult = new HashMap<>();

    /**
     * Returns this for chaining. The getters for groups, formulas and strategies hold nothing
     * useful until this has run.
     */
    public QuoteCalcInfo generateStrategeInfo(DynamicObject calcStratege, QuoteStrategySeqInfo quoteStrategySeqInfo, DynamicObject quoteStratege){
        super.generateProcessInfo(calcStratege, quoteStrategySeqInfo);

        this.quoteStratege = quoteStratege;
        this.calcStratege = calcStratege;
        //此处初始化值
        super.terminationSignX = super.terminationSignInit;
        DynamicObjectCollection groupEntrys = calcStratege.getDynamicObjectCollection("factor");
        // The quote bill's metadata comes from the quote type that the base call above has already
        // set.
        MainEntityType quotebillType = EntityMetadataCache.getDataEntityType(super.getQuoteType());
        for(DynamicObject groupEntry : groupEntrys){
            DynamicObject quoteSchemeGroup = groupEntry.getDynamicObject("quoteschemegroup");
            Long id = (Long)quoteSchemeGroup.getPkValue();
            String number = quoteSchemeGroup.getString("number");
            String name = quoteSchemeGroup.getString("name");
            String mulPrice = quoteSchemeGroup.getString("mulprice");
            String quoteSign = quoteSchemeGroup.getString("quotesign");
            String priceSource = quoteSchemeGroup.getString("pricesource");
            boolean require = groupEntry.getBoolean("required");
            String enabled = quoteSchemeGroup.getString("enable");
            String status = quoteSchemeGroup.getString("status");
            // A group counts as to-do only when enable is "1" and status is "C"; every other
            // combination sets it false.
            boolean isTodo = "1".equals(enabled) && "C".equals(status);

            // A group whose quote field cannot be mapped to a DataType is dropped entirely and
            // never reaches the list or the mapping.
            if(StringUtils.isNotEmpty(quoteSign)){
                IDataEntityProperty property = DataSetHelper.findPropertys(quotebillType, quoteSign);
                DataType dataType = DataSetHelper.transferDataType(property);
                if(dataType != null) {
                    QuoteSchemeGroupInfo groupInfo = new QuoteSchemeGroupInfo(quoteStratege, id, number, name, mulPrice, quoteSign, priceSource, require, dataType);
                    if(dataType == DataType.StringType){
                        groupInfo.setResultType(DataType.StringType);
                    }
                    groupInfo.setTodo(isTodo);
                    groupMapping.put(id, groupInfo);
                    schemeGroupInfos.add(groupInfo);
                }
            }else{
                // Groups without a quote field keep the default BigDecimal result type.
                QuoteSchemeGroupInfo groupInfo = new QuoteSchemeGroupInfo(quoteStratege, id, number, name, mulPrice, quoteSign, priceSource, require);
                groupMapping.put(id, groupInfo);
                schemeGroupInfos.add(groupInfo);
                groupInfo.setTodo(isTodo);
            }
        }

        // Formulas are read only when an initial termination sign exists; otherwise formulaInfos
        // stays empty.
        if(StringUtils.isNotEmpty(terminationSignInit)) {
            DynamicObjectCollection formulaEntrys = calcStratege.getDynamicObjectCollection("calformula");

            for (DynamicObject formulaEntry : formulaEntrys) {
                String formula = formulaEntry.getString("formula");
                String quoteSign = formulaEntry.getString("quotesign");
                DynamicObject processFactor = formulaEntry.getDynamicObject("processfactor");
                QuoteCalcFormulaInfo formulaInfo = new QuoteCalcFormulaInfo(quoteSign, formula, processFactor, formulaEntry);
                // A formula that writes a quote field adds that field to the results, and adds its
                // left-name form to the result aliases.
                if (StringUtils.isNotEmpty(quoteSign)) {
                    super.quoteResults.add(quoteSign);
                    super.quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
                }
                formulaInfos.add(formulaInfo);
            }
        }
        //替换过滤条件、来源单对象等参数
        QuoteFilterParam extParam = new QuoteFilterParam(this.getPricePosition(), this.getQuotePreFilter(), this.getQuoteSrcFilter(), null, this.getCalcStratege());
        List<Boolean> extResult = QuoteExtHelper.callResetFilter(extParam);
        //若扩展执行成功，则把返回的条件数据重置到当前对象中
        if(extResult != null && extResult.size() > 0){
            this.setQuoteSrcFilter(extParam.getSourceFilter());
            this.setQuotePreFilter(extParam.getQuotePreFilter());
            if(StringUtils.isEmpty(quotePreConditonDesc)) {
                quotePreConditonDesc = extParam.getQuotePreFilterDesc();
            }else{
                // The extension's description is appended with " and "; for example, "A" and "B"
                // give "A and B".
                quotePreConditonDesc = new StringBuilder(quotePreConditonDesc).append(" ").append("and").append(" ").append(extParam.getQuotePreFilterDesc()).toString();
            }
            //重新生成一下报价的过滤条件
            this.quotePreFilters = PriceHelper.transferToQFilters(extParam.getQuotePreFilter());
        }
        return this;
    }

    public List<QuoteSchemeGroupInfo> getSchemeGroupInfos() {
        return schemeGroupInfos;
    }

    public List<QuoteCalcFormulaInfo> getFormulaInfos() {
        return formulaInfos;
    }

    public Map<Long, QuoteSchemeGroupInfo> getGroupMapping() {
        return groupMapping;
    }

    /**
     * Returns the inherited list that generateStrategeInfo appends to.
     */
    @Override
    public List<String> getQuoteResults() {
        return quoteResults;
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    public Map<String, Object> getAddResult() {
        return addResult;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }
}
