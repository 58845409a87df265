/*
 * Renders the Markdown log text for one quote scheme row, shaped by the scene given at
 * construction. After the escaped title it always writes the precondition, the match status, the
 * sort rules and the result section, each as an indented quote line with blank lines between them.
 * appendResults is shared with CalcStrategyLogBuilder, so both builders print results in the same
 * form.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.OrderEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * 一个场景（未通过前置条件、未取到价格、取到价格、多个价格）的取价方案日志：标题、前置条件、状态、排序规则和取价结果
 */
public class SchemeLogBuilder implements QuoteLogBuilder {

    private final SceneTypeEnum sceneType;

    public SchemeLogBuilder(SceneTypeEnum sceneType) {
        this.sceneType = sceneType;
    }

    @Override
    public String build(QuoteSchemeColl quoteSchemeColl, String schemeNodeId, int seq, List<String> results) {
        // The node id selects the scheme within the collection; its name, sort descriptions and
        // sort orders drive the text below.
        QuoteSchemeInfo scheme = quoteSchemeColl.getQuoteSchemes(schemeNodeId);
        StringBuilder text = new StringBuilder();
        String title = String.format(ResManager.loadKDString("第%s行取价方案：", "QuoteLogBuilder_0", "mpscmm-msbd-pricemodel"), seq);
        text.append(MarkDownHelper.getFourLevel(new StringBuilder(title).append(MarkDownHelper.escapeMarkdown(scheme.getName()))));
        text.append("\n\n");
        // Only TYPE_MISSSCHEMES fails the precondition; every other scene passes it.
        boolean prePass = sceneType != SceneTypeEnum.TYPE_MISSSCHEMES;
        String preText = prePass ? ResManager.loadKDString("通过", "QuoteLogTreeNodeHelper_17", "mpscmm-msbd-pricemodel")
                : ResManager.loadKDString("未通过", "QuoteLogTreeNodeHelper_18", "mpscmm-msbd-pricemodel");
        text.append(MarkDownHelper.putTwoSpace(new StringBuilder(ResManager.loadKDString("前置条件：", "QuoteLogTreeNodeHelper_23", "mpscmm-msbd-pricemodel"))
                .append(prePass ? "✅ " : "❌ ").append(preText)));
        text.append("\n\n");
        // Status is decided apart from the precondition: a scene that passed the precondition but
        // is not TYPE_SHOOTPRICE still shows the failed mark here.
        boolean isShoot = sceneType == SceneTypeEnum.TYPE_SHOOTPRICE;
        String status = isShoot ? ResManager.loadKDString("匹配成功", "QuoteLogTreeNodeHelper_20", "mpscmm-msbd-pricemodel")
                : ResManager.loadKDString("匹配失败", "QuoteLogTreeNodeHelper_21", "mpscmm-msbd-pricemodel");
        text.append(MarkDownHelper.putTwoSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("状态：", "QuoteLogTreeNodeHelper_19", "mpscmm-msbd-pricemodel"))
                .append(isShoot ? "✅ " : "❌ ").append(status))));
        text.append("\n\n");
        text.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("排序规则：", "QuoteLogTreeNodeHelper_39", "mpscmm-msbd-pricemodel")))));
        // With no sort descriptions, a single placeholder line is written and the loop below adds
        // nothing.
        if (scheme.getSortSignsDes().isEmpty()) {
            text.append("\n\n").append(MarkDownHelper.putSixSpace(new StringBuilder(ResManager.loadKDString("未设置排序", "QuoteLogBuilder_6", "mpscmm-msbd-pricemodel"))));
        }
        for (int i = 0; i < scheme.getSortSignsDes().size(); i++) {
            // Descriptions and orders are paired by index, so getSortOrders must hold at least as
            // many entries. Each rule gives one line: the description, a slash and the OrderEnum
            // name.
            text.append("\n\n").append(MarkDownHelper.putSixSpace(new StringBuilder(scheme.getSortSignsDes().get(i)).append("/")
                    .append(OrderEnum.getName(scheme.getSortOrders().get(i)))));
        }
        text.append("\n\n");
        text.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("取价结果：", "QuoteLogBuilder_7", "mpscmm-msbd-pricemodel")))));
        appendResults(text, results);
        return text.toString();
    }

    /**
     * Appends one bold line, indented six spaces, for each result in list order. A null list and
     * an empty list are treated alike and give a single not-found line instead.
     */
    static void appendResults(StringBuilder text, List<String> results) {
        if (results == null || results.isEmpty()) {
            text.append("\n\n").append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(
                    new StringBuilder(ResManager.loadKDString("未找到匹配的价格。", "QuoteLogBuilder_8", "mpscmm-msbd-pricemodel")))));
            // Returning here keeps the loop below from running on a null list.
            return;
        }
        for (String result : results) {
            text.append("\n\n").append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(result))));
        }
    }
}
