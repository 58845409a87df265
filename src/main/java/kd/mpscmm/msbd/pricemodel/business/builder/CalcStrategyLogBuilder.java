/*
 * Renders the Markdown log text for one calculation strategy row in a quote strategy, shaped by
 * the scene given at construction. The strategy is looked up by node id in the collection, and the
 * title and precondition are always written. The result section is added only when the
 * precondition passed, and its lines go through SchemeLogBuilder.appendResults, so both builders
 * print results alike.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * 一个场景（未通过前置条件、未取到价格、取到价格）的计算策略日志：标题、前置条件，通过时再给出取价结果
 */
public class CalcStrategyLogBuilder implements QuoteCalLogBuilder {

    /**
     * StrategyLogBuilderFactory only hands in scenes that are not scheme scenes.
     */
    private final SceneTypeEnum sceneType;

    public CalcStrategyLogBuilder(SceneTypeEnum sceneType) {
        this.sceneType = sceneType;
    }

    @Override
    public String build(QuoteCalcColl quoteCalcColl, String calcNodeId, int seq, List<String> results) {
        QuoteCalcInfo calcInfo = quoteCalcColl.getQuoteCalcInfo(calcNodeId);
        StringBuilder text = new StringBuilder();
        String title = String.format(ResManager.loadKDString("第%s行计算策略：", "QuoteCalLogBuilder_0", "mpscmm-msbd-pricemodel"), seq);
        // The name is escaped so that underscores or asterisks in it do not turn into Markdown
        // emphasis.
        text.append(MarkDownHelper.getFourLevel(new StringBuilder(title).append(MarkDownHelper.escapeMarkdown(calcInfo.getName()))));
        text.append("\n\n");
        // Only TYPE_MISSSTRATEGE fails the precondition; every other scene passes it.
        boolean prePass = sceneType != SceneTypeEnum.TYPE_MISSSTRATEGE;
        String preText = prePass ? ResManager.loadKDString("通过", "QuoteLogTreeNodeHelper_17", "mpscmm-msbd-pricemodel")
                : ResManager.loadKDString("未通过", "QuoteLogTreeNodeHelper_18", "mpscmm-msbd-pricemodel");
        // An empty description falls back to the not-set text, so the brackets are never left
        // empty.
        String preDesc = StringUtils.isNotEmpty(calcInfo.getQuotePreConditonDesc()) ? calcInfo.getQuotePreConditonDesc()
                : ResManager.loadKDString("未设置条件", "QuoteLogTreeNodeHelper_22", "mpscmm-msbd-pricemodel");
        text.append(MarkDownHelper.putTwoSpace(new StringBuilder(ResManager.loadKDString("前置条件：", "QuoteLogTreeNodeHelper_23", "mpscmm-msbd-pricemodel"))
                .append(prePass ? "✅ " : "❌ ").append(preText).append("（").append(preDesc).append("）")));
        // A failed precondition ends the text here, with no pricing process hint and no result
        // section.
        if (prePass) {
            text.append("\n\n");
            text.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(
                    ResManager.loadKDString("计算策略的具体取价过程请查看定价过程。", "QuoteCalLogBuilder_1", "mpscmm-msbd-pricemodel")))));
            text.append("\n\n");
            text.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("取价结果：", "QuoteLogBuilder_7", "mpscmm-msbd-pricemodel")))));
            SchemeLogBuilder.appendResults(text, results);
        }
        return text.toString();
    }
}
