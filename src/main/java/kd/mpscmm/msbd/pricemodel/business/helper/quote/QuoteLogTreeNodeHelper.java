/*
 * Turns the outcome of a pricing run into Markdown diagnostic reports and saves them as
 * plat_quotelog records. buildSchemeNode and buildStrategeNode make one TreeNode per price scheme
 * or calculation strategy. Each node holds the finished report text, the cached price results as
 * data, the scheme type and the row seq as longNumber. The create*Log methods take root nodes
 * keyed by bill row and build a header for each one. They append the child sections, build a log
 * key, and in a new transaction delete superseded logs and save the new ones. bizMetricsRecord
 * then reports any run slower than three seconds. Descriptions derived while building nodes are
 * written back onto the scheme and strategy objects, so later rows reuse them.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import ch.qos.logback.core.spi.AyncAppenderImpl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.builder.QuoteCalLogBuilder;
import kd.mpscmm.msbd.pricemodel.business.builder.QuoteLogBuilder;
import kd.mpscmm.msbd.pricemodel.business.builder.SchemeLogBuilderFactory;
import kd.mpscmm.msbd.pricemodel.business.builder.StrategyLogBuilderFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.DimensionMatchInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogBillGroupNode;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteSchemeGrpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorOpEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.OrderEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceCoverEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * description: 定价树形日志生成
 **/
public class QuoteLogTreeNodeHelper {
    /**
     * Used only by bizMetricsRecord, to log a failed metrics call instead of throwing it.
     */
    private static final Log log = LogFactory.getLog(QuoteLogTreeNodeHelper.class);
    private static DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 构建方案节点
     * @param key
     * @param schemesPks
     * @param quoteSchemeColl
     * @param sceneType
     * @return
     */
    public static List<TreeNode> buildSchemeNode(String key, List<String> schemesPks, QuoteSchemeColl quoteSchemeColl, SceneTypeEnum sceneType, Map<String, Map<String, List<String>>> matchAllPriceCache, Map<String, Map<String, List<DimensionMatchInfo>>> missDimensionCache){
        // The result follows the order of schemesPks, one node per pk. A null or empty pk list
        // returns an empty list, never null.
        List<TreeNode> schemesNodes = new ArrayList<>();
        if(schemesPks == null || schemesPks.size()==0){
            return schemesNodes;
        }
        // These labels are loaded once, outside the per-scheme loop. actualPartInit is used only
        // by the fallback block for a missing scheme, where every dimension is shown as a
        // terminated match.
        String actualPartInit = ResManager.loadKDString("【终止匹配】", "QuoteLogTreeNodeHelper_36", "mpscmm-msbd-pricemodel");
        String need = ResManager.loadKDString("需：", "QuoteLogTreeNodeHelper_37", "mpscmm-msbd-pricemodel");
        String actual = ResManager.loadKDString("实：", "QuoteLogTreeNodeHelper_38", "mpscmm-msbd-pricemodel");
        //唯一价格
        String multiMsg = ResManager.loadKDString("获取唯一价格：", "QuoteLogTreeNodeHelper_25", "mpscmm-msbd-pricemodel");
        String successMsg = ResManager.loadKDString("成功", "QuoteLogTreeNodeHelper_26", "mpscmm-msbd-pricemodel");
        String failMsg = ResManager.loadKDString("失败", "QuoteLogTreeNodeHelper_31", "mpscmm-msbd-pricemodel");
        //终止条件
        String terminateMsg = ResManager.loadKDString("终止条件：", "QuoteLogTreeNodeHelper_27", "mpscmm-msbd-pricemodel");
        // Each pk must resolve to a scheme in quoteSchemeColl, because the scheme is dereferenced
        // with no null check. matchAllPriceCache must also be non-null, but missDimensionCache may
        // be null.
        schemesPks.forEach(s -> {
            TreeNode schemeNode = new TreeNode();
            QuoteSchemeInfo scheme = quoteSchemeColl.getQuoteSchemes(s);
            // matchAllPriceCache is keyed first by scheme pk and then by row key. If the scheme
            // has no entry, results is null, and the result section later prints the "no matching
            // price" line.
            List<String> results = matchAllPriceCache.get(s) != null ? matchAllPriceCache.get(s).get(key) : null;
            schemeNode.setId(scheme.getId());
            schemeNode.setType(sceneType.getValue());
            // Storing the results as node data lets the create*Log methods hand them to a log
            // builder when a node has no prebuilt text.
            schemeNode.setData(results);
            // 使用 seq 作为 longNumber
            schemeNode.setLongNumber(String.valueOf(scheme.getSeq()));

            // These four lists run in parallel by dimension index. The same index picks the user
            // value, the price-model row value, the source field and the operator of one
            // dimension.
            List<String> dimensionsDes = scheme.getQuoteDimensionsDes(); // 取价方案值（用户维度）
            List<String> dimensionsDes_pricemodel = scheme.getQuoteDimensionsDes_pricemodel(); // 取价方案值（价格方案的行维度）
            List<String> sourceDimensionsDes = scheme.getQuoteSourceDimensionsDes();//价格单据字段
            List<String> operators = scheme.getOperators();
            StringBuilder schemeText = new StringBuilder();

            // 方案标题
            int seq = scheme.getSeq();
            String schemeName = String.format(ResManager.loadKDString("第%s行取价方案：", "QuoteLogBuilder_0", "mpscmm-msbd-pricemodel"), seq);
            // The regex replacement puts a backslash before each underscore, so Markdown does not
            // read it as emphasis. A name "a_b" is rendered as "a\_b".
            String schemeName_t = scheme.getName().replaceAll("_", "\\\\_");
            schemeText.append(MarkDownHelper.getFourLevel(new StringBuilder(schemeName).append(schemeName_t)));
            schemeText.append("\n\n");

            // 1. 前置条件
            boolean preConditonResult = sceneType != SceneTypeEnum.TYPE_MISSSCHEMES;
            String preEmoji = preConditonResult ? "✅ " : "❌ ";
            String ok = ResManager.loadKDString("通过", "QuoteLogTreeNodeHelper_17", "mpscmm-msbd-pricemodel");
            String ng = ResManager.loadKDString("未通过", "QuoteLogTreeNodeHelper_18", "mpscmm-msbd-pricemodel");
            String prePassText = preConditonResult ? ok : ng;
            String preConditonDesc = scheme.getQuotePreConditonDesc();
            String noSettingCondition = ResManager.loadKDString("未设置条件", "QuoteLogTreeNodeHelper_22", "mpscmm-msbd-pricemodel");
            String preDescText = StringUtils.isNotEmpty(preConditonDesc) ? preConditonDesc : noSettingCondition;
            // Removes each literal "and null" fragment from the stored description. For example,
            // "x=1 and null" becomes "x=1 ".
            preDescText = preDescText.replaceAll("and null", "");
            String preCondition = ResManager.loadKDString("前置条件：", "QuoteLogTreeNodeHelper_23", "mpscmm-msbd-pricemodel");
            schemeText.append(MarkDownHelper.putTwoSpace(new StringBuilder(preCondition)
                    .append(preEmoji).append(prePassText).append("（").append(preDescText).append("）")));
            schemeText.append("\n\n");

            // 2. 价格来源
            MainEntityType quoteSrcBillType = scheme.getQuoteSrcEntityType();
            // When the source entity type cannot be resolved, the raw quoteSrcType string is shown
            // instead. The price-source line is skipped when the name is empty.
            String quoteSrcBillName = quoteSrcBillType != null ? quoteSrcBillType.getDisplayName().getLocaleValue() : scheme.getQuoteSrcType();
            if(StringUtils.isNotEmpty(quoteSrcBillName)){
                schemeText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(ResManager.loadKDString("价格来源：", "QuoteLogTreeNodeHelper_24", "mpscmm-msbd-pricemodel")).append(quoteSrcBillName)
                ));
                schemeText.append("\n\n");
            }

            // 3. 按策略组织隔离价格
            String orgDivideLabel = ResManager.loadKDString("按策略组织隔离价格：", "QuoteLogTreeNodeHelper_34", "mpscmm-msbd-pricemodel");
            QFilter orgFilter = scheme.getQuoteSrcMainOrgDivideFilter();
            StringBuilder orgDivideLine = new StringBuilder(orgDivideLabel)
                    .append(scheme.isOrgDivide() ?
                            ResManager.loadKDString("是", "QuoteLogTreeNodeHelper_32", "mpscmm-msbd-pricemodel") :
                            ResManager.loadKDString("否", "QuoteLogTreeNodeHelper_33", "mpscmm-msbd-pricemodel"));

            // An empty stored description is rebuilt from the org filter and written back to the
            // scheme. Later rows for the same scheme then skip the rebuild.
            String orgFilterText = scheme.getQuoteSrcMainOrgDivideFilterDes();
            // 描述为空时重新构建并回写到方案
            if(StringUtils.isEmpty(orgFilterText) && orgFilter != null){
                orgFilterText = buildMainQFilterDesc(orgFilter, quoteSrcBillType, quoteSchemeColl);
                scheme.setQuoteSrcMainOrgDivideFilterDes(orgFilterText);
            }
            if(StringUtils.isNotEmpty(orgFilterText)){
                orgDivideLine.append("（").append(orgFilterText).append("）");
            }
            schemeText.append(MarkDownHelper.putTwoSpace(orgDivideLine));
            schemeText.append("\n\n");

            // 4. 价格来源条件检查（整合用户过滤条件和隐藏过滤条件）
            StringBuilder srcFilterDesc = null;
            if(StringUtils.isNotEmpty(scheme.getQuoteSrcFilterDes())){
                srcFilterDesc = new StringBuilder(scheme.getQuoteSrcFilterDes());
            }

            // 获取并追加隐藏过滤条件描述
            String limitFilterText = scheme.getImplicitLimitFilterDes();
            QFilter limitFilter = scheme.getImplicitLimitFilter();
            // This uses the same lazy-cache pattern as the org filter. buildQFilterDescChangeLine
            // splits the filter into one line per condition.
            if (StringUtils.isEmpty(limitFilterText) && limitFilter != null) {
                limitFilterText = buildQFilterDescChangeLine(limitFilter, quoteSrcBillType, scheme);
                scheme.setImplicitLimitFilterDes(limitFilterText);
            }
            if (StringUtils.isNotEmpty(limitFilterText)) {
                if (StringUtils.isNotEmpty(srcFilterDesc)) {
                    // The separator is a blank line plus a blockquote padded with eleven &emsp;.
                    // It is the same separator buildQFilterDescChangeLine uses, so the hidden
                    // conditions line up under the user filter text.
                    srcFilterDesc.append("\n\n>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;").append(limitFilterText);
                }else{
                    srcFilterDesc = new StringBuilder(limitFilterText);
                }
            }

            // StringUtils.isNotEmpty is given the StringBuilder here, so a null or empty builder
            // falls back to the "not set" label.
            String srcFilterDescStr = StringUtils.isNotEmpty(srcFilterDesc) ? srcFilterDesc.toString() : noSettingCondition;
            String priceSrcCkMsg = ResManager.loadKDString("价格来源条件检查：", "QuoteLogTreeNodeHelper_28", "mpscmm-msbd-pricemodel");
            StringBuilder srcFilterLine = new StringBuilder(priceSrcCkMsg).append(srcFilterDescStr);
            schemeText.append(MarkDownHelper.putTwoSpace(srcFilterLine));
            schemeText.append("\n\n");

            // 5. 提示字段匹配基于价格来源条件过滤后的数据
            String priceSrcDisMsg = ResManager.loadKDString("系统基于价格来源条件过滤后的数据再进行字段匹配，故请结合按策略组织隔离价格、价格来源条件、字段匹配一起排查原因。", "QuoteLogTreeNodeHelper_52", "mpscmm-msbd-pricemodel");
            schemeText.append(MarkDownHelper.putTwoSpace(
                MarkDownHelper.thicker(new StringBuilder("❗ ").append(priceSrcDisMsg))
            ));
            schemeText.append("\n\n");

            // 7. 取价方案是否肯定命中
            boolean isShoot = (sceneType == SceneTypeEnum.TYPE_SHOOTPRICE);
            String statusEmoji = isShoot ? "✅ " : "❌ ";
            String statusValue = isShoot ? ResManager.loadKDString("匹配成功", "QuoteLogTreeNodeHelper_20", "mpscmm-msbd-pricemodel") : ResManager.loadKDString("匹配失败", "QuoteLogTreeNodeHelper_21", "mpscmm-msbd-pricemodel");
            schemeText.append(MarkDownHelper.putTwoSpace(
                MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("状态：", "QuoteLogTreeNodeHelper_19", "mpscmm-msbd-pricemodel")).append(statusEmoji).append(statusValue))
            ));
            schemeText.append("\n\n");

            // 8. 逐字段匹配
            MainEntityType quoteBillType = scheme.getQuoteEntityType();
            String quoteBillName = quoteBillType != null ? quoteBillType.getDisplayName().getLocaleValue() : scheme.getQuoteType();
            // The header reads "source=target" using the two bill display names. The target name
            // falls back to the raw quoteType when its metadata is not resolved.
            String matchDiscript = new StringBuilder(quoteSrcBillName).append("=").append(quoteBillName).toString();
            String dimDetailTitle = ResManager.loadKDString("字段匹配详情（%1$s）", "QuoteLogTreeNodeHelper_35", "mpscmm-msbd-pricemodel");
            dimDetailTitle = String.format(dimDetailTitle, matchDiscript);
            schemeText.append(MarkDownHelper.putFourSpace(
                    MarkDownHelper.thicker(new StringBuilder("🔍 ").append(dimDetailTitle))
            ));
            schemeText.append("\n\n");
            StringBuilder dimMatchText = new StringBuilder();

            // 优先从 missDimensionCache 获取所有维度（包括终止维度）的评估结果
            if(missDimensionCache != null) {
                Map<String, java.util.List<DimensionMatchInfo>> rowKeyMap = missDimensionCache.get(key);
                if(rowKeyMap != null) {
                    List<DimensionMatchInfo> missInfoList = rowKeyMap.get(s);
                    if(missInfoList != null && !missInfoList.isEmpty()) {
                        // 遍历所有维度（包括终止维度）
                        for ( DimensionMatchInfo missInfo : missInfoList) {
                            // The dimension index links an evaluation back to the parallel
                            // description lists.
                            int idx = missInfo.getDimensionIndex();
                            // An evaluation whose index lies outside dimensionsDes is dropped
                            // silently, and no line is written for it.
                            if(idx < 0 || idx >= dimensionsDes.size()) continue;
                            
                            // 根据匹配状态选择图标
                            String marker = missInfo.isTerminated() ? "⭕ " // 终止维度：⭕
                                          : (missInfo.isMatched() ? "✅ " : "❌ "); // 匹配/未匹配
                            
                            String dimDes;
                            // In dimension mode the label is the price-model row dimension.
                            // Otherwise it is "source field/operator name/user value", for example
                            // "Material/equals/M01".
                            if(QuoteHelper.isDimensionMode(scheme.getQuoteScheme())) {
                                dimDes = dimensionsDes_pricemodel.get(idx);
                            }else {
                                dimDes = sourceDimensionsDes.get(idx) + "/" + OperatorEnum.getName(operators.get(idx)) + "/" + dimensionsDes.get(idx);
                            }

                            // 构建条件文本
                            String conditionText = "";
                            // The condition text is filled only when both the source-field list
                            // and the operator list reach this index. Otherwise the "need" part is
                            // left empty.
                            if(idx < sourceDimensionsDes.size() && idx < operators.size()) {
                                conditionText = sourceDimensionsDes.get(idx) + " " + OperatorEnum.getName(operators.get(idx)) + " " + dimensionsDes.get(idx);
                            }
                            
                            // 获取实际值和条件值
                            //终止维度时的文字描述
                            String actualPart = ResManager.loadKDString("【终止匹配】", "QuoteLogTreeNodeHelper_36", "mpscmm-msbd-pricemodel");
                            if(!missInfo.isTerminated()) {
                                // A missing condition value or actual value is printed as the text
                                // "null", never omitted.
                                String leftValue = missInfo.getConditionValue() != null ? missInfo.getConditionValue() : "null";
                                String rightValue = missInfo.getActualValue() != null ? missInfo.getActualValue() : "null";
                                
                                // 获取操作符开展拼接
                                String opSymbol;
                                // A match shows the operator's own symbol, and a mismatch shows
                                // the symbol OperatorOpEnum gives for the same operator code. Past
                                // the end of the operator list the defaults are "=" and "≠". For
                                // example, actual "A", condition "B", unmatched with no operator
                                // gives "A ≠ B".
                                if(missInfo.isMatched()) {
                                    // 匹配成功，显示操作符
                                    opSymbol = (idx < operators.size()) ? OperatorEnum.getSymbol(operators.get(idx)) : "=";
                                } else {
                                    // 匹配失败，显示相反操作符
                                    opSymbol = (idx < operators.size()) ? OperatorOpEnum.getSymbol(operators.get(idx)) : "≠";
                                }
                                
                                // The actual value goes on the left and the required condition
                                // value on the right.
                                actualPart = rightValue + " " + opSymbol + " " + leftValue;
                            }
                            
                            // 构建展示行
                            if(!missInfo.isMatched() && !missInfo.isTerminated()) {
                                dimMatchText.append(MarkDownHelper.putSixSpace(
                                    new StringBuilder(marker).append(dimDes).append(" | ")
                                        .append(need).append(conditionText)
                                        .append(" | ").append(actual).append("**").append(actualPart).append("**")
                                ));
                            } else {
                                // 匹配成功或终止维度
                                dimMatchText.append(MarkDownHelper.putSixSpace(
                                    new StringBuilder(marker).append(dimDes).append(" | ")
                                        .append(need).append(conditionText)
                                        .append(" | ").append(actual).append(actualPart)
                                ));
                            }
                            dimMatchText.append("\n\n");
                        }
                    }
                }
            }

            // 如果没有获取到维度评估结果，且为取价失败状态，基于方案定义构建日志
            if(dimMatchText.length() == 0 && sceneType == SceneTypeEnum.TYPE_MISSSCHEMES) {
                 for(int i = 0; i < dimensionsDes.size(); i++){
                    String dimDes;
                    if(QuoteHelper.isDimensionMode(scheme.getQuoteScheme())){
                        // The label is built as in the cache branch, but indexed by loop position
                        // over dimensionsDes.
                        dimDes = dimensionsDes_pricemodel.get(i);
                    }else {
                        dimDes = sourceDimensionsDes.get(i) + "/" + OperatorEnum.getName(operators.get(i)) + "/"  + dimensionsDes.get(i);
                    }
                    
                    String conditionText = "";
                    if(i < sourceDimensionsDes.size() && i < operators.size()) {
                        conditionText = sourceDimensionsDes.get(i) + " " + OperatorEnum.getName(operators.get(i)) + " " + dimensionsDes.get(i);
                    }
                    
                    dimMatchText.append(MarkDownHelper.putSixSpace(
                        new StringBuilder("⭕ ").append(dimDes).append(" | ").append(need).append(conditionText).append(" | ").append(actual).append(actualPartInit)
                    ));
                    dimMatchText.append("\n\n");
                }
            }

            schemeText.append(dimMatchText);

            // 9. 排序规则
                String sortRule = ResManager.loadKDString("排序规则：", "QuoteLogTreeNodeHelper_39", "mpscmm-msbd-pricemodel");
                schemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder("📋 ").append(sortRule))));
                if(scheme.getSortSignsDes().size() > 0){
                    for(int i = 0; i < scheme.getSortSignsDes().size(); i++){
                        schemeText.append("\n\n");
                        StringBuilder sortField = new StringBuilder();
                        sortField.append(scheme.getSortSignsDes().get(i)).append("/").append(OrderEnum.getName(scheme.getSortOrders().get(i)));
                        schemeText.append(MarkDownHelper.putSixSpace(sortField));
                    }
                } else {
                    schemeText.append("\n\n");
                    // With no sort fields, a single "no sort set" line is written under the
                    // heading.
                    schemeText.append(MarkDownHelper.putSixSpace(new StringBuilder(ResManager.loadKDString("未设置排序", "QuoteLogBuilder_6", "mpscmm-msbd-pricemodel"))));
                }

            // 10. 取价结果
            schemeText.append("\n\n");
            schemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder("📊 ").append(ResManager.loadKDString("取价结果：", "QuoteLogBuilder_7", "mpscmm-msbd-pricemodel")))));
            // Each cached price result becomes its own bold line. A null or empty list prints the
            // "no matching price" line.
            if(results != null && !results.isEmpty()) {
                for(String result : results){
                    schemeText.append("\n\n");
                    schemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(result))));
                }
            }else{
                schemeText.append("\n\n");
                schemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel")))));
            }
            // The unique-price status uses the same rule as the hit status: success only for
            // TYPE_SHOOTPRICE.
            boolean isMultiValue = (sceneType == SceneTypeEnum.TYPE_SHOOTPRICE);
            String multiValueText = isMultiValue ? new StringBuilder(multiMsg).append("✅ ").append(successMsg).toString() : new StringBuilder(multiMsg).append("❌ ").append(failMsg).toString();
            // On a hit with prices in the cache, the first one is shown as the unique price.
            if(isMultiValue && results != null && !results.isEmpty()) {
                multiValueText = new StringBuilder(multiValueText).append(" ").append(results.get(0)).toString();
            }
            schemeText.append("\n\n");
            schemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(multiValueText))));

            // 11. 终止条件
            schemeText.append("\n\n");
            // The termination line mirrors the hit status. A hit reports the termination field as
            // not empty, and any other scene reports it as empty.
            String terminateStatus = isMultiValue ? new StringBuilder(terminateMsg).append("✅ ").append(successMsg).toString() : new StringBuilder(terminateMsg).append("❌ ").append(failMsg).toString();
            String terminateNotNull = isMultiValue ? ResManager.loadKDString("不为空", "QuoteLogTreeNodeHelper_29", "mpscmm-msbd-pricemodel") : ResManager.loadKDString("为空", "QuoteLogTreeNodeHelper_30", "mpscmm-msbd-pricemodel");

            // 优先从方案缓存获取终止条件字段名
            String terminationSignName = scheme.getTerminationSignName();
            // This checks for null, not for empty, so a computed empty name stays cached on the
            // scheme and is not looked up again.
            if(terminationSignName == null) {
                // 优先使用之前获取的实体类型
                MainEntityType quoteBillTypeForTerminate = quoteBillType != null ? quoteBillType : EntityMetadataCache.getDataEntityType(scheme.getQuoteType());
                terminationSignName = QuoteLogHelper.getTerminateFieldDisplayName(quoteBillTypeForTerminate, scheme.getTerminationSignX());
                scheme.setTerminationSignName(terminationSignName);
            }

            schemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(terminateStatus)
                    .append("（").append(terminationSignName).append(" ").append(terminateNotNull).append("）"))));
            // The node text holds the whole scheme section. createQuoteLog appends it as is and
            // does not call a log builder.
            schemeNode.setText(schemeText.toString());
            schemesNodes.add(schemeNode);
        });
        return schemesNodes;
    }

    /**
     * 构建计算策略节点
     * @param key
     * @param strategePks
     * @param quoteCalcColl
     * @param sceneType
     * @return
     */
    public static List<TreeNode> buildStrategeNode(String key, List<String> strategePks, QuoteCalcColl quoteCalcColl, SceneTypeEnum sceneType, Map<String, Map<String, List<String>>> matchAllPriceCache){
        // This has the same contract as buildSchemeNode. Null or empty pks give an empty list, and
        // each pk must resolve in quoteCalcColl.
        List<TreeNode> strategeNodes = new ArrayList<>();
        if(strategePks == null || strategePks.size()==0){
            return strategeNodes;
        }
        // 缓存实体类型，避免重复获取
        Map<String, MainEntityType> entityTypeCache = new HashMap<>();

        strategePks.forEach(s -> {
            TreeNode strategeNode = new TreeNode();
            QuoteCalcInfo calcInfo = quoteCalcColl.getQuoteCalcInfo(s);
            // The cache shape is the same as in buildSchemeNode: strategy pk first, row key
            // second.
            List<String> results = matchAllPriceCache.get(s) != null ? matchAllPriceCache.get(s).get(key) : null;
            strategeNode.setId(calcInfo.getId());
            strategeNode.setType(sceneType.getValue());
            strategeNode.setData(results);
            // 使用 seq 作为 longNumber
            strategeNode.setLongNumber(String.valueOf(calcInfo.getSeq()));

            int seq = calcInfo.getSeq();
            StringBuilder strategeText = new StringBuilder();
            // 标题
            String calcStrategyName = String.format(ResManager.loadKDString("第%s行计算策略：", "QuoteCalLogBuilder_0", "mpscmm-msbd-pricemodel"), seq);
            // Strategy names are escaped with escapeMarkdown, rather than the underscore-only
            // replacement used for scheme names.
            String calcStrategyName_t = MarkDownHelper.escapeMarkdown(calcInfo.getName());
            strategeText.append(MarkDownHelper.getFourLevel(new StringBuilder(calcStrategyName).append(calcStrategyName_t)));
            strategeText.append("\n\n");
            // 1. 前置条件
            boolean preResult = sceneType != SceneTypeEnum.TYPE_MISSSTRATEGE;
            String preEmoji = preResult ? "✅ " : "❌ ";
            String prePassText = preResult ? ResManager.loadKDString("通过", "QuoteLogTreeNodeHelper_17", "mpscmm-msbd-pricemodel") : ResManager.loadKDString("未通过", "QuoteLogTreeNodeHelper_18", "mpscmm-msbd-pricemodel");
            String preConditionDesc = calcInfo.getQuotePreConditonDesc();
            String noSettingCondition = ResManager.loadKDString("未设置条件", "QuoteLogTreeNodeHelper_22", "mpscmm-msbd-pricemodel");
            String preDescText = StringUtils.isNotEmpty(preConditionDesc) ? preConditionDesc : noSettingCondition;
            String preCondition = ResManager.loadKDString("前置条件：", "QuoteLogTreeNodeHelper_23", "mpscmm-msbd-pricemodel");
            strategeText.append(MarkDownHelper.putTwoSpace(
                    new StringBuilder(preCondition)
                    .append(preEmoji).append(prePassText).append("（").append(preDescText).append("）")));
            //2。如果前置未通过，则不用继续往下走
            if(preResult){
                strategeText.append("\n\n");
                // No per-dimension detail is produced for a strategy. The text refers the reader
                // to the pricing process.
                strategeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("计算策略的具体取价过程请查看定价过程。", "QuoteCalLogBuilder_1", "mpscmm-msbd-pricemodel")))));
                // 7. 取价结果
                strategeText.append("\n\n");
                strategeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder("📊 ").append(ResManager.loadKDString("取价结果：", "QuoteLogBuilder_7", "mpscmm-msbd-pricemodel")))));
                if(results != null && !results.isEmpty()) {
                    for(String result : results){
                        strategeText.append("\n\n");
                        strategeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(result))));
                    }
                }else{
                    strategeText.append("\n\n");
                    strategeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel")))));
                }
                // 8. 终止条件
                strategeText.append("\n\n");
                String successMsg = ResManager.loadKDString("成功", "QuoteLogTreeNodeHelper_26", "mpscmm-msbd-pricemodel");
                String failMsg = ResManager.loadKDString("失败", "QuoteLogTreeNodeHelper_31", "mpscmm-msbd-pricemodel");
                //终止条件
                String terminateMsg = ResManager.loadKDString("终止条件：", "QuoteLogTreeNodeHelper_27", "mpscmm-msbd-pricemodel");
                // Only TYPE_SHOOTCALPRICE reports the termination condition as met.
                boolean isShootCalPrice = (sceneType == SceneTypeEnum.TYPE_SHOOTCALPRICE);
                String terminateStatus = isShootCalPrice ? new StringBuilder(terminateMsg).append("✅ ").append(successMsg).toString() : new StringBuilder(terminateMsg).append("❌ ").append(failMsg).toString();
                String terminateNotNull = isShootCalPrice ? ResManager.loadKDString("不为空", "QuoteLogTreeNodeHelper_29", "mpscmm-msbd-pricemodel") : ResManager.loadKDString("为空", "QuoteLogTreeNodeHelper_30", "mpscmm-msbd-pricemodel");

                // 优先从缓存获取终止条件字段名
                String terminationSignName = calcInfo.getTerminationSignName();
                // The display name is cached on the QuoteCalcInfo after the first lookup. As in
                // buildSchemeNode, only null triggers a recomputation.
                if(terminationSignName == null) {
                    // computeIfAbsent fetches each quote type's metadata once per call. Strategies
                    // sharing a quote type reuse the entry.
                    MainEntityType quoteBillTypeForTerminate = entityTypeCache.computeIfAbsent(calcInfo.getQuoteType(), k -> EntityMetadataCache.getDataEntityType(k));
                    terminationSignName = QuoteLogHelper.getTerminateFieldDisplayName(quoteBillTypeForTerminate, calcInfo.getTerminationSignX());
                    calcInfo.setTerminationSignName(terminationSignName);
                }

                strategeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(terminateStatus)
                        .append("（").append(terminationSignName).append(" ").append(terminateNotNull).append("）"))));
            }
            strategeNode.setText(strategeText.toString());
            strategeNodes.add(strategeNode);
        });
        return strategeNodes;
    }

    /**
     * Builds one plat_quotelog record per root node for a strategy-based run. A record gets the
     * full report only when the proxy has a strategy; otherwise logjson_tag is a single space. It
     * then replaces older logs in a new transaction and records metrics.
     */
    public static void createQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteLogProxy quoteLogProxy){
        // Both arrays are filled at the same index as totalLogTreeNodes. logKeys drives the delete
        // of older logs.
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");

        String quoteDetailInfo = ResManager.loadKDString("取价结果诊断报告", "QuoteLogTreeNodeHelper_51", "mpscmm-msbd-pricemodel");
        String finalResultLabel = ResManager.loadKDString("【最终结果】", "QuoteLogTreeNodeHelper_40", "mpscmm-msbd-pricemodel");
        String finalResult = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel");
        String quoteTimeLabel = ResManager.loadKDString("【取价时间】", "QuoteLogTreeNodeHelper_41", "mpscmm-msbd-pricemodel");
        String triggerModeLabel = ResManager.loadKDString("【触发方式】", "QuoteLogTreeNodeHelper_42", "mpscmm-msbd-pricemodel");
        String strategeLabel = ResManager.loadKDString("【取价策略】", "QuoteLogTreeNodeHelper_43", "mpscmm-msbd-pricemodel");
        String quoteCoverParam = ResManager.loadKDString("【覆盖规则】", "QuoteLogTreeNodeHelper_44", "mpscmm-msbd-pricemodel");
        String troubleshootingLabel = ResManager.loadKDString("【排查思路】", "QuoteLogTreeNodeHelper_53", "mpscmm-msbd-pricemodel");
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6", "mpscmm-msbd-pricemodel");
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7", "mpscmm-msbd-pricemodel");
        // Both Dates are converted to LocalDateTime in the system zone and formatted with
        // AyncAppenderImpl.FORMATTER. A null start or end time throws before any record is built.
        String startTime = quoteLogProxy.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String endTime =  quoteLogProxy.getEndTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String timeRange = new StringBuilder(startTime).append(" ~ ").append(endTime).toString();
        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            quoteLog.set("priceposition", quoteLogProxy.getQuoteStrategeColl().getPricePosition());
            // Root node data must be a QuoteLogNode, or the cast throws ClassCastException.
            QuoteLogNode node = (QuoteLogNode)rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            // The source seq is stored as text and parsed to an Integer. A non-numeric value
            // throws NumberFormatException, and an empty one leaves the field unset.
            if(StringUtils.isNotEmpty(node.getQuoteSrcSeq())){
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // The single-space default is kept when the proxy has no strategy, so such records
            // carry no report.
            StringBuilder logText = new StringBuilder(" ");
            DynamicObject stratege = quoteLogProxy.getQuoteStratege();
            if(stratege != null){
                logText = new StringBuilder();
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                //最终结果
                if(node.getRecord() != null){
                    String finalResultText = MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))).toString();
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(finalResultLabel).append("✅ ").append(finalResultText)
                    ));
                }else {
                    String finalResultText = MarkDownHelper.thicker(new StringBuilder(finalResult)).toString();
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(finalResultLabel).append("❌ ").append(finalResultText)
                    ));
                }
                logText.append("\n\n");
                //取价时间
                logText.append(MarkDownHelper.putTwoSpace(
                    new StringBuilder(quoteTimeLabel).append(timeRange)
                ));
                logText.append("\n\n");
                //触发方式
                if(quoteLogProxy.isAuto()){
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(triggerModeLabel).append(quoteAuto)
                    ));
                }else {
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(triggerModeLabel).append(quoteManu)
                    ));
                }
                logText.append("\n\n");
                //取价策略
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(strategeLabel)));
                // Strategy number and name are appended after the label without escaping,
                // separated by two &emsp;.
                logText.append(stratege.getString("number")).append("&emsp;&emsp;").append(stratege.getString("name"));
                logText.append("\n\n");
                // 覆盖规则
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteCoverParam)));
                // The stored cover-rule code is mapped to its display name through PriceCoverEnum.
                logText.append(PriceCoverEnum.getName(stratege.getString("pricecoverrule")));
                logText.append("\n\n");
                //排查思路--默认链接
                if(node.getRecord() == null){
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(troubleshootingLabel).append("https://support.example/knowledge/100000000000000000")
                    ));
                    logText.append("\n\n");
                }
                List<TreeNode> schemeNodes = rootNode.getChildren();
                for (TreeNode schemeNode : schemeNodes){
                    //id 含 "__" 时，序号取其后的值
                    String[] idSeq = schemeNode.getId().split("__");
                    int seq = Integer.parseInt(schemeNode.getLongNumber());
                    if(idSeq.length > 1){
                        seq = Integer.parseInt(idSeq[1]);
                    }
                    String sceneType = schemeNode.getType();
                    // Text prebuilt by buildSchemeNode or buildStrategeNode is used unchanged.
                    // Without it, a builder is picked by scene type: the scheme factory first, and
                    // the strategy factory when that returns null.
                    if(StringUtils.isNotEmpty(schemeNode.getText())){
                        logText.append(schemeNode.getText());
                    }else {
                        QuoteLogBuilder schemeBuilder = SchemeLogBuilderFactory.getBuilder(sceneType);
                        if(schemeBuilder != null){
                            // A null data value is passed to the builder as a null result list.
                            // Otherwise the data is cast unchecked to List<String>.
                            if(schemeNode.getData() == null){
                                logText.append(schemeBuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, null));
                            }else {
                                logText.append(schemeBuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                            }
                        }else {
                            // There is no null check on this builder, so a scene type unknown to
                            // both factories throws NullPointerException.
                            QuoteCalLogBuilder calLogbuilder = StrategyLogBuilderFactory.getBuilder(sceneType);
                            if(schemeNode.getData() == null){
                                logText.append(calLogbuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteCalcColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, null));
                            }else {
                                logText.append(calLogbuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteCalcColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                            }
                        }
                    }
                    logText.append("\n\n");
                }
            }
            quoteLog.set("logjson_tag", logText.toString());
            // The root type is the row key. Three "__" parts, for example "1001__2002__3", give
            // bill id 1001 and, for an entry price position only, entry id 2002 and seq 3. One
            // part sets only the bill id, and any other count sets nothing.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                if(FetchPriceHelper.isEntryPosition(quoteLogProxy.getQuoteStrategeColl().getPricePosition())){
                    quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                    quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
                }
            }else if(subKeys.length == 1){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }
            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            // The key is built from bill id and entry id. It is stored on the record and collected
            // for the delete filter below.
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            // The current request user is recorded as the quoting user of every record.
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
            logArray[i] = quoteLog;
        }

        // Deletes and save run in a transaction from TX.requiresNew. Any exception marks it for
        // rollback and is rethrown, so a failed save also undoes both deletes.
        try(TXHandle h = TX.requiresNew("QuoteLogTreeNodeHelper");) {
            try {
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());
                QFilter logKeyFilter = new QFilter("logkey", "in", logKeys);
                QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());
                // Only normal logs that started before this run are removed, and only those with
                // the same org, bill and log keys. Logs of the current run are kept.
                QFilter startDataFilter = new QFilter("quotestarttime", "<", quoteLogProxy.getStartTime());
                //先删除历史数据
                DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {orgFilter, quoteBillFilter, logKeyFilter, logTypeFilter, startDataFilter});
                // Exception-type logs for the same org and bill are also cleared, limited to those
                // whose log key equals the empty string.
                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                //删除异常类型日志
                DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {logDelKeyFilter,logTypeFilter, orgFilter, quoteBillFilter });
                //保存取价日志
                SaveServiceHelper.save(headType, logArray);
            }catch (KDBizException kde){
                h.markRollback();
                throw kde;
            }catch (Exception e){
                h.markRollback();
                throw e;
            }
        }

        // Metrics are recorded only after the transaction succeeds, because a rethrown exception
        // skips this call.
        bizMetricsRecord(quoteLogProxy, totalLogTreeNodes);
    }

    /**
     * Builds records for a run through a calculation strategy and its scheme group. It works like
     * createQuoteLog, but the header shows the scheme group, and each record also stores the calc
     * strategy id, group id and feature value. Before saving, only exception-type logs are
     * deleted.
     */
    public static void createInnerQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteInnerLogProxy quoteLogProxy){
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");

        String quoteDetailInfo = ResManager.loadKDString("取价结果诊断报告", "QuoteLogTreeNodeHelper_51", "mpscmm-msbd-pricemodel");
        String finalResultLabel = ResManager.loadKDString("【最终结果】", "QuoteLogTreeNodeHelper_40", "mpscmm-msbd-pricemodel");
        String finalResult = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel");
        String quoteTimeLabel = ResManager.loadKDString("【取价时间】", "QuoteLogTreeNodeHelper_41", "mpscmm-msbd-pricemodel");
        String triggerModeLabel = ResManager.loadKDString("【触发方式】", "QuoteLogTreeNodeHelper_42", "mpscmm-msbd-pricemodel");
        String schemeGroupLabel = ResManager.loadKDString("【取价方案组】", "QuoteLogTreeNodeHelper_45", "mpscmm-msbd-pricemodel");
        String troubleshootingLabel = ResManager.loadKDString("【排查思路】", "QuoteLogTreeNodeHelper_53", "mpscmm-msbd-pricemodel");
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6", "mpscmm-msbd-pricemodel");
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7", "mpscmm-msbd-pricemodel");
        String startTime = quoteLogProxy.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String endTime =  quoteLogProxy.getEndTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String timeRange = new StringBuilder(startTime).append(" ~ ").append(endTime).toString();
        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            quoteLog.set("priceposition", quoteLogProxy.getQuoteStrategeColl().getPricePosition());
            QuoteLogNode node = (QuoteLogNode)rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            if(StringUtils.isNotEmpty(node.getQuoteSrcSeq())){
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // The single space stays as logjson_tag when there is no group info or the root has no
            // children.
            StringBuilder logText = new StringBuilder(" ");
            List<TreeNode> schemeNodes = rootNode.getChildren();
            QuoteSchemeGroupInfo schemeGroupInfo = quoteLogProxy.getQuoteSchemeGroupInfo();
            // A null children list is tolerated here, unlike in createQuoteLog, which iterates the
            // children directly.
            if(schemeGroupInfo != null && schemeNodes != null && schemeNodes.size() > 0){
                logText = new StringBuilder();
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                //最终结果
                if(node.getRecord() != null){
                    String finalResultText = MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))).toString();
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(finalResultLabel).append("✅ ").append(finalResultText)
                    ));
                }else {
                    String finalResultText = MarkDownHelper.thicker(new StringBuilder(finalResult)).toString();
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(finalResultLabel).append("❌ ").append(finalResultText)
                    ));
                }
                logText.append("\n\n");
                //取价时间
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteTimeLabel).append(timeRange)));
                logText.append("\n\n");
                //触发方式
                if(quoteLogProxy.isAuto()){
                    logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(triggerModeLabel).append(quoteAuto)));
                }else {
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(triggerModeLabel).append(quoteManu)
                    ));
                }
                logText.append("\n\n");
                //取价方案组
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(schemeGroupLabel)));
                // Group number and name are appended after the label, separated by two &emsp;.
                logText.append(schemeGroupInfo.getNumber()).append("&emsp;&emsp;").append(schemeGroupInfo.getName());
                logText.append("\n\n");
                //排查思路--默认链接
                if(node.getRecord() == null){
                    logText.append(MarkDownHelper.putTwoSpace(
                        new StringBuilder(troubleshootingLabel).append("https://support.example/knowledge/100000000000000000")
                    ));
                    logText.append("\n\n");
                }
                for (TreeNode schemeNode : schemeNodes){
                    //id 含 "__" 时，序号取其后的值
                    String[] idSeq = schemeNode.getId().split("__");
                    int seq = Integer.parseInt(schemeNode.getLongNumber());
                    if(idSeq.length > 1){
                        seq = Integer.parseInt(idSeq[1]);
                    }
                    String sceneType = schemeNode.getType();
                    // The builder lookup comes first here. Prebuilt node text is used only when a
                    // scheme builder exists. On the strategy path the builder is always called and
                    // any node text is ignored.
                    QuoteLogBuilder schemeBuilder = SchemeLogBuilderFactory.getBuilder(sceneType);
                    if(schemeBuilder != null){
                        // 节点已有文本时直接使用
                        if(StringUtils.isNotEmpty(schemeNode.getText())){
                            logText.append(schemeNode.getText());
                        }else if(schemeNode.getData() == null){
                            logText.append(schemeBuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, null));
                        }else {
                            logText.append(schemeBuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteSchemeColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    }else {
                        // As in createQuoteLog, this builder is not null-checked.
                        QuoteCalLogBuilder calLogbuilder = StrategyLogBuilderFactory.getBuilder(sceneType);
                        if(schemeNode.getData() == null){
                            logText.append(calLogbuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteCalcColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, null));
                        }else {
                            logText.append(calLogbuilder.build(quoteLogProxy.getQuoteStrategeColl().getQuoteCalcColl(quoteLogProxy.getQuoteStratege()), schemeNode.getId(), seq, (List<String>) schemeNode.getData()));
                        }
                    }
                    logText.append("\n\n");
                }
            }
            quoteLog.set("logjson_tag", logText.toString());

            // Row-key parsing follows the same rule as createQuoteLog: three parts set bill, entry
            // and seq for entry positions, and one part sets only the bill.
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                if(FetchPriceHelper.isEntryPosition(quoteLogProxy.getQuoteStrategeColl().getPricePosition())){
                    quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                    quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
                }
            }else if(subKeys.length == 1){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }
            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
            // Only the part of the calc id before "__" is stored. "123__2" becomes 123, and a
            // non-numeric prefix throws NumberFormatException.
            String calcID = quoteLogProxy.getQuoteCalcInfo().getId();
            calcID = calcID.split("__")[0];
            quoteLog.set("calstrategy", Long.valueOf(calcID));
            // Group info is dereferenced here without a check, so it must be non-null even when
            // the report block was skipped.
            Long groupID = quoteLogProxy.getQuoteSchemeGroupInfo().getId();
            quoteLog.set("quoteschemegroup", groupID);
            //字段特征值记录
            quoteLog.set("featurevalue",node.getFeatureValue());
            logArray[i] = quoteLog;
        }

        // This uses the same new-transaction and rollback pattern as createQuoteLog, but there is
        // no delete of older normal logs by key.
        try(TXHandle h = TX.requiresNew("QuoteLogTreeNodeHelper");) {
            try {
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());
                //删除异常类型日志
                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {logDelKeyFilter,logTypeFilter, orgFilter, quoteBillFilter});
                //保存取价日志
                SaveServiceHelper.save(headType, logArray);
            }catch (KDBizException kde){
                h.markRollback();
                throw kde;
            }catch (Exception e){
                h.markRollback();
                throw e;
            }
        }
        bizMetricsRecord(quoteLogProxy, totalLogTreeNodes);
    }

    /**
     * Builds records for a scheme-group run. Each root's data is a QuoteLogBillGroupNode, and its
     * own text names the bill field the group price came from. The report is a header plus that
     * line, saved after exception-type logs are cleared.
     */
    public static void createSchemeGrpQuoteLog(List<TreeNode> totalLogTreeNodes, QuoteSchemeGrpLogProxy quoteLogProxy){
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");

        String quoteDetailInfo = ResManager.loadKDString("取价结果诊断报告", "QuoteLogTreeNodeHelper_51", "mpscmm-msbd-pricemodel");
        String finalResultLabel = ResManager.loadKDString("【最终结果】", "QuoteLogTreeNodeHelper_40", "mpscmm-msbd-pricemodel");
        String quoteTimeLabel = ResManager.loadKDString("【取价时间】", "QuoteLogTreeNodeHelper_41", "mpscmm-msbd-pricemodel");
        String finalResult = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel");
        String triggerModeLabel = ResManager.loadKDString("【触发方式】", "QuoteLogTreeNodeHelper_42", "mpscmm-msbd-pricemodel");
        String schemeGroupLabel = ResManager.loadKDString("【取价方案组】", "QuoteLogTreeNodeHelper_45", "mpscmm-msbd-pricemodel");
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6", "mpscmm-msbd-pricemodel");
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7", "mpscmm-msbd-pricemodel");
        String quoteSchemeGroupInfo = ResManager.loadKDString("方案组价格结果来自取价单据字段：", "QuoteLogTreeNodeHelper_16", "mpscmm-msbd-pricemodel");

        String startTime = quoteLogProxy.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String endTime =  quoteLogProxy.getEndTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String timeRange = new StringBuilder(startTime).append(" ~ ").append(endTime).toString();
        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", quoteLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", quoteLogProxy.getStartTime());
            quoteLog.set("quoteendtime", quoteLogProxy.getEndTime());
            quoteLog.set("quotebill", quoteLogProxy.getQuoteBill());
            // The price position comes from the calc info, not the strategy collection as in the
            // other create methods. The entry-position check below uses the same source.
            quoteLog.set("priceposition", quoteLogProxy.getQuoteCalcInfo().getPricePosition());
            QuoteLogBillGroupNode node = (QuoteLogBillGroupNode)rootNode.getData();
            quoteLog.set("quotesrcbill", node.getQuoteSrcBill());
            quoteLog.set("quotesrcno", node.getQuoteSrcNo());
            if(StringUtils.isNotEmpty(node.getQuoteSrcSeq())){
                quoteLog.set("quotesrcseq", Integer.valueOf(node.getQuoteSrcSeq()));
            }
            quoteLog.set("logresult", node.getResultDesc());

            // The builder starts empty, so without group info logjson_tag is an empty string, not
            // a single space.
            StringBuilder logText = new StringBuilder();
            QuoteSchemeGroupInfo schemeGroupInfo = quoteLogProxy.getQuoteSchemeGroupInfo();
            if(schemeGroupInfo != null){
                logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
                logText.append("\n\n");
                //最终结果
                boolean isSuccess = (node.getResult() != null);
                String serviceEmoji = isSuccess ? "✅ " : "❌ ";
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(finalResultLabel).append(serviceEmoji)));
                if(StringUtils.isNotEmpty(quoteLog.getString("logresult"))){
                    logText.append(MarkDownHelper.thicker(new StringBuilder(quoteLog.getString("logresult"))));
                }
                logText.append("\n\n");
                //取价时间
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(quoteTimeLabel).append(timeRange)));
                logText.append("\n\n");
                //触发方式
                String triggerMode = quoteLogProxy.isAuto() ? quoteAuto : quoteManu;
                logText.append(MarkDownHelper.putTwoSpace(
                    new StringBuilder(triggerModeLabel).append(triggerMode)
                ));
                logText.append("\n\n");
                //取价方案组
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder(schemeGroupLabel)
                    .append(schemeGroupInfo.getNumber()).append("&emsp;&emsp;").append(schemeGroupInfo.getName())));
                logText.append("\n\n");
                //方案组结果
                logText.append(MarkDownHelper.putFourSpace(new StringBuilder(quoteSchemeGroupInfo).append(rootNode.getText())));
                logText.append("\n\n");
            }
            quoteLog.set("logjson_tag", logText.toString());
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                if(FetchPriceHelper.isEntryPosition(quoteLogProxy.getQuoteCalcInfo().getPricePosition())){
                    quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                    quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
                }
            }else if(subKeys.length == 1){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }
            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
            // The calc id has its "__" suffix stripped before it is parsed to a Long, as in
            // createInnerQuoteLog.
            String calcID = quoteLogProxy.getQuoteCalcInfo().getId();
            calcID = calcID.split("__")[0];
            quoteLog.set("calstrategy", Long.valueOf(calcID));
            // Group info must be non-null here, even though the report block above checks it.
            Long groupID = quoteLogProxy.getQuoteSchemeGroupInfo().getId();
            quoteLog.set("quoteschemegroup", groupID);
            logArray[i] = quoteLog;
        }

        // This uses the same transaction pattern. Only exception-type logs with an empty key for
        // this org and bill are deleted before saving.
        try(TXHandle h = TX.requiresNew("QuoteLogTreeNodeHelper");) {
            try {
                QFilter orgFilter = new QFilter("quoteorg", "=", quoteLogProxy.getQuoteOrgID());
                QFilter quoteBillFilter = new QFilter("quotebill", "=", quoteLogProxy.getQuoteBill());
                //删除异常类型日志
                QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {logDelKeyFilter,logTypeFilter, orgFilter, quoteBillFilter});
                //保存取价日志
                SaveServiceHelper.save(headType, logArray);
            }catch (KDBizException kde){
                h.markRollback();
                throw kde;
            }catch (Exception e){
                h.markRollback();
                throw e;
            }
        }
        bizMetricsRecord(quoteLogProxy, totalLogTreeNodes);
    }

    /**
     * 性能埋点
     * @param quoteLogProxy 取价日志代理
     * @param totalLogTreeNodes 总日志树节点
     */
    private static void bizMetricsRecord(Object quoteLogProxy, List<TreeNode> totalLogTreeNodes) {
        // The whole body is guarded, so any failure in metrics reporting is only logged and never
        // reaches the caller.
        try{
            String quoteOrgID = "";
            String quoteBill = "";
            Date startTime = null;
            Date endTime = null;
            // Four proxy types are recognised. For any other object all values stay empty, and no
            // metric is sent.
            if(quoteLogProxy instanceof QuoteLogProxy){
                // A null org id becomes an empty string, which blocks the metric below.
                quoteOrgID = ((QuoteLogProxy) quoteLogProxy).getQuoteOrgID() != null ? String.valueOf(((QuoteLogProxy) quoteLogProxy).getQuoteOrgID()) : "";
                quoteBill = ((QuoteLogProxy) quoteLogProxy).getQuoteBill();
                startTime = ((QuoteLogProxy) quoteLogProxy).getStartTime();
                endTime = ((QuoteLogProxy) quoteLogProxy).getEndTime();
            }else if(quoteLogProxy instanceof QuoteSchemeGrpLogProxy){
                quoteOrgID = ((QuoteSchemeGrpLogProxy) quoteLogProxy).getQuoteOrgID() != null ? String.valueOf(((QuoteSchemeGrpLogProxy) quoteLogProxy).getQuoteOrgID()) : "";
                quoteBill = ((QuoteSchemeGrpLogProxy) quoteLogProxy).getQuoteBill();
                startTime = ((QuoteSchemeGrpLogProxy) quoteLogProxy).getStartTime();
                endTime = ((QuoteSchemeGrpLogProxy) quoteLogProxy).getEndTime();
            }else if(quoteLogProxy instanceof QuoteInnerLogProxy){
                quoteOrgID = ((QuoteInnerLogProxy) quoteLogProxy).getQuoteOrgID() != null ? String.valueOf(((QuoteInnerLogProxy) quoteLogProxy).getQuoteOrgID()) : "";
                quoteBill = ((QuoteInnerLogProxy) quoteLogProxy).getQuoteBill();
                startTime = ((QuoteInnerLogProxy) quoteLogProxy).getStartTime();
                endTime = ((QuoteInnerLogProxy) quoteLogProxy).getEndTime();
            }else if(quoteLogProxy instanceof QuoteStrategeLogProxy){
                quoteOrgID = ((QuoteStrategeLogProxy) quoteLogProxy).getQuoteOrgID() != null ? String.valueOf(((QuoteStrategeLogProxy) quoteLogProxy).getQuoteOrgID()) : "";
                quoteBill = ((QuoteStrategeLogProxy) quoteLogProxy).getQuoteBill();
                startTime = ((QuoteStrategeLogProxy) quoteLogProxy).getStartTime();
                endTime = ((QuoteStrategeLogProxy) quoteLogProxy).getEndTime();
            }
            // Org, bill and both times must all be present. Otherwise the run is not reported.
            if(StringUtils.isNotEmpty(quoteOrgID) && StringUtils.isNotEmpty(quoteBill) && startTime != null && endTime != null){
                // The cost is the run time in milliseconds. A run from 10:00:00.000 to
                // 10:00:04.500 costs 4500 and is reported, while exactly 3000 is not.
                long cost = endTime.getTime() - startTime.getTime();
                if(cost > 3000){
                    Map<String, String> values = new HashMap<>();
                    values.put("quoteorg", quoteOrgID);
                    values.put("quotebill", quoteBill);
                    // dataCount is the number of root nodes, which is one per bill row logged.
                    values.put("dataCount", String.valueOf(totalLogTreeNodes.size()));
                    values.put("cost", String.valueOf(cost));
                    // A single metric event is sent under msbd_priceservice, stamped with the
                    // server's current time and carrying the four values.
                    BizMetricsServiceHelper.bizMetrics("msbd_priceservice", TimeServiceHelper.now(), values, 1);
                }
            }
        }catch (Exception e){
            log.error("可观测性埋点报错：", e);
        }
    }

    /**
     * Writes failure records when no single pricing strategy could be chosen. reasonType "MULTI"
     * lists the strategies that were hit for the row, and "NONE" gives the unmet pre-condition
     * reason. Any other value leaves a header-only report with the node's own result description.
     */
    public static void createQuoteStrategeLog(List<TreeNode> totalLogTreeNodes, QuoteStrategeLogProxy strategeLogProxy, String reasonType){
        DynamicObject[] logArray = new DynamicObject[totalLogTreeNodes.size()];
        String[] logKeys = new String[totalLogTreeNodes.size()];
        MainEntityType headType = EntityMetadataCache.getDataEntityType("plat_quotelog");

        String quoteDetailInfo = ResManager.loadKDString("取价结果诊断报告", "QuoteLogTreeNodeHelper_51", "mpscmm-msbd-pricemodel");
        String quoteFailed = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel");
        String quoteAuto = ResManager.loadKDString("自动取价", "QuoteLogTreeNodeHelper_6", "mpscmm-msbd-pricemodel");
        String quoteManu = ResManager.loadKDString("手工取价", "QuoteLogTreeNodeHelper_7", "mpscmm-msbd-pricemodel");
        String finalResultLabel = ResManager.loadKDString("【最终结果】", "QuoteLogTreeNodeHelper_40", "mpscmm-msbd-pricemodel");
        String quoteTimeLabel = ResManager.loadKDString("【取价时间】", "QuoteLogTreeNodeHelper_41", "mpscmm-msbd-pricemodel");
        String triggerModeLabel = ResManager.loadKDString("【触发方式】", "QuoteLogTreeNodeHelper_42", "mpscmm-msbd-pricemodel");

        List<DynamicObject> allStrateges = strategeLogProxy.getQuoteStrategeColl().getQuoteStrateges();
        // This maps strategy pk to name in collection order. If two strategies share a pk, the
        // later name wins.
        Map<String, String> strategeIdToName = new LinkedHashMap<>(allStrateges.size());
        for (DynamicObject stratege : allStrateges) {
            String strategeId = String.valueOf(stratege.getPkValue());
            String strategeName = stratege.getString("name");
            strategeIdToName.put(strategeId, strategeName);
        }
        String startTime = strategeLogProxy.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String endTime =  strategeLogProxy.getEndTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(AyncAppenderImpl.FORMATTER);
        String timeRange = new StringBuilder(startTime).append(" ~ ").append(endTime).toString();

        // 原因文本
        String multiStrategeHit = ResManager.loadKDString("获取唯一取价策略失败，命中多条取价策略。", "QuoteLogTreeNodeHelper_10", "mpscmm-msbd-pricemodel");
        String noStrategeHit = ResManager.loadKDString("获取唯一取价策略失败，未满足策略前置条件。", "QuoteLogTreeNodeHelper_11", "mpscmm-msbd-pricemodel");
        for (int i = 0; i < totalLogTreeNodes.size(); i++) {
            TreeNode rootNode = totalLogTreeNodes.get(i);
            DynamicObject quoteLog = new DynamicObject(headType);
            quoteLog.set("quoteorg", strategeLogProxy.getQuoteOrgID());
            quoteLog.set("quotestarttime", strategeLogProxy.getStartTime());
            quoteLog.set("quoteendtime", strategeLogProxy.getEndTime());
            quoteLog.set("quotebill", strategeLogProxy.getQuoteBill());
            quoteLog.set("priceposition", strategeLogProxy.getQuoteStrategeColl().getPricePosition());
            // Unlike createQuoteLog, no source bill fields are copied. Only the result description
            // comes from the node.
            QuoteLogNode node = (QuoteLogNode)rootNode.getData();
            quoteLog.set("logresult", node.getResultDesc());

            StringBuilder logText = new StringBuilder();
            logText.append(MarkDownHelper.getFourLevel(new StringBuilder(quoteDetailInfo)));
            logText.append("\n\n");
            //最终结果
            logText.append(MarkDownHelper.putTwoSpace(
                new StringBuilder(finalResultLabel).append("❌ ").append(quoteFailed)
            ));
            logText.append("\n\n");
            //取价时间
            logText.append(MarkDownHelper.putTwoSpace(
                new StringBuilder(quoteTimeLabel).append(timeRange)
            ));
            logText.append("\n\n");
            //触发方式
            if(strategeLogProxy.isAuto()){
                logText.append(MarkDownHelper.putTwoSpace(
                    new StringBuilder(triggerModeLabel).append(quoteAuto)
                ));
            }else {
                logText.append(MarkDownHelper.putTwoSpace(
                    new StringBuilder(triggerModeLabel).append(quoteManu)
                ));
            }
            logText.append("\n\n");
            // 取价策略
            String strategeTitle = ResManager.loadKDString("【取价策略】", "QuoteLogTreeNodeHelper_43", "mpscmm-msbd-pricemodel");
            logText.append(MarkDownHelper.getFourLevel(new StringBuilder(strategeTitle)));
            logText.append("\n\n");

            // The reason checks compare exact strings, so any other casing matches neither branch.
            if("MULTI".equals(reasonType)){
                // 原因行作为第一级子节点，前缀❌
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder("❌ ")));
                logText.append(multiStrategeHit);
                logText.append("\n\n");
                // 命中的策略清单：按行键取
                String rowKey = rootNode.getType();
                // The multi-strategy map is keyed by the row key stored in the root type. A row
                // with no entry gets the reason line but no list.
                List<String> matchedStrategeIds = strategeLogProxy.getMultiStrategeMap().get(rowKey);
                if(matchedStrategeIds != null){
                    int idx = 1;
                    for(String strategeId : matchedStrategeIds){
                        // Strategies are numbered from 1 in list order. An id missing from the
                        // collection is shown as the raw id.
                        String strategeName = strategeIdToName.getOrDefault(strategeId, strategeId);
                        String strategeText = String.format(ResManager.loadKDString("策略%s：", "QuoteLogTreeNodeHelper_50", "mpscmm-msbd-pricemodel"), idx);
                        logText.append(MarkDownHelper.putTwoSpace(new StringBuilder("▶ ").append(strategeText)));
                        logText.append(strategeName);
                        logText.append("\n\n");
                        idx++;
                    }
                }
                // logresult is overwritten with the reason text, replacing the node's own
                // description.
                quoteLog.set("logresult", multiStrategeHit);
            }else if("NONE".equals(reasonType)){
                // 原因行作为第一级子节点，前缀❌
                logText.append(MarkDownHelper.putTwoSpace(new StringBuilder("❌ ")));
                logText.append(noStrategeHit);
                logText.append("\n\n");
                quoteLog.set("logresult", noStrategeHit);
            }

            quoteLog.set("logjson_tag", logText.toString());
            String key = rootNode.getType();
            String[] subKeys = key.split("__");
            if (subKeys.length == 3){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
                if(FetchPriceHelper.isEntryPosition(strategeLogProxy.getQuoteStrategeColl().getPricePosition())){
                    quoteLog.set("quotebillentryid", Long.valueOf(subKeys[1]));
                    quoteLog.set("quotebillseq", Integer.parseInt(subKeys[2]));
                }
            }else if(subKeys.length == 1){
                quoteLog.set("quotebillid", Long.valueOf(subKeys[0]));
            }
            Long billID = quoteLog.getLong("quotebillid");
            Long billEntryID = quoteLog.getLong("quotebillentryid");
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            logKeys[i] = logKey;
            quoteLog.set("logkey", logKey);
            quoteLog.set("logtype", LogTypeEnum.NORMAL.getValue());
            quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));

            logArray[i] = quoteLog;
        }
        // The transaction is skipped when there are no nodes, but metrics are still attempted
        // below.
        if(logArray.length > 0){
            try(TXHandle h = TX.requiresNew("QuoteLogTreeNodeHelper");) {
                try {
                    QFilter orgFilter = new QFilter("quoteorg", "=", strategeLogProxy.getQuoteOrgID());
                    QFilter quoteBillFilter = new QFilter("quotebill", "=", strategeLogProxy.getQuoteBill());
                    QFilter logKeyFilter = new QFilter("logkey", "in", logKeys);
                    // Normal logs with these keys are deleted without the start-time bound used in
                    // createQuoteLog, so every earlier normal log for these rows is removed.
                    QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());
                    //先删除历史数据
                    DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {orgFilter, quoteBillFilter, logKeyFilter, logTypeFilter });
                    QFilter logDelKeyFilter = new QFilter("logkey", "=", "");
                    // Exception-type logs with an empty key for this org and bill are cleared in
                    // the same transaction.
                    logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
                    //删除异常类型日志
                    DeleteServiceHelper.delete("plat_quotelog", new QFilter[] {logDelKeyFilter,logTypeFilter, orgFilter, quoteBillFilter });
                    //保存取价日志
                    SaveServiceHelper.save(headType, logArray);
                }catch (KDBizException kde){
                    h.markRollback();
                    throw kde;
                }catch (Exception e){
                    h.markRollback();
                    throw e;
                }
            }
        }
        bizMetricsRecord(strategeLogProxy, totalLogTreeNodes);
    }

    /**
     * 构建主单据过滤条件描述（是否按策略组织隔离价格使用）
     */
    private static String buildMainQFilterDesc(QFilter filter, MainEntityType srcType, QuoteSchemeColl quoteSchemeColl) {
        if (filter == null) {
            return "";
        }
        // The strategy's createorg name is shown as the compared value, not the filter's own
        // value. With no createorg the description is empty, and buildSchemeNode then shows no
        // bracketed text.
        DynamicObject createOrg = quoteSchemeColl.getQuoteStratege().getDynamicObject("createorg");
        if(createOrg != null){
            // The field is shown by its full caption when the source type and property are known,
            // and otherwise by the raw property. An example output is "caption=OrgName", using the
            // filter's compare operator.
            String fieldName = (srcType != null && StringUtils.isNotEmpty(filter.getProperty())) ? QuoteOtherHelper.getFullCaption(srcType, filter.getProperty()) : filter.getProperty();
            return new StringBuilder(fieldName).append(filter.getCP()).append(createOrg.getString("name")).toString();
        }
        return "";
    }

    /**
     * 将 QFilter 的各条件拆分后换行展示
     */
    private static String buildQFilterDescChangeLine(QFilter filter, MainEntityType srcType, QuoteSchemeInfo quoteSchemeInfo) {
        if (filter == null) {
            return "";
        }
        // The filter tree is flattened depth-first into one text per condition. The parts are then
        // joined with the blockquote separator used in buildSchemeNode.
        List<String> parts = new ArrayList<>();
        collectQFilterParts(filter, srcType, parts, quoteSchemeInfo);
        return String.join("\n\n>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;", parts);
    }

    private static void collectQFilterParts(QFilter filter, MainEntityType srcType, List<String> parts, QuoteSchemeInfo quoteSchemeInfo) {
        if (filter == null) {
            return;
        }

        // A node whose property is "1" contributes no text, but its nested filters are still
        // visited below.
        if (!"1".equals(filter.getProperty())) {
            String fieldKey = filter.getProperty();
            String fieldName = (srcType != null && StringUtils.isNotEmpty(fieldKey)) ? QuoteOtherHelper.getFullCaption(srcType, fieldKey) : fieldKey;
            // A null filter value is printed as the text "null".
            String valueStr = filter.getValue() != null ? filter.getValue().toString() : "null";

            // The comparison is on the raw field key. On a match, the value shown is the scheme's
            // price dimension name when one is set, otherwise the raw filter value.
            if("rowdimension".equals(fieldKey)){
                DynamicObject priceDimension = quoteSchemeInfo.getQuoteScheme().getDynamicObject("pricedimension");
                if(priceDimension != null){
                    parts.add(new StringBuilder(fieldName).append(filter.getCP()).append(priceDimension.getString("name")).toString());
                }else {
                    parts.add(new StringBuilder(fieldName).append(filter.getCP()).append(valueStr).toString());
                }
            }else {
                parts.add(new StringBuilder(fieldName).append(filter.getCP()).append(valueStr).toString());
            }
        }

        // Nested filters are visited in their stored order, each adding its own parts after its
        // parent.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            collectQFilterParts(nest.getFilter(), srcType, parts, quoteSchemeInfo);
        }
    }

}
