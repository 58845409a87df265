/*
 * Left-joins the quote dataset to the source dataset on the scheme's first equality dimension
 * only, then selects every field from both sides. The joined rows are grouped by the qcc info's
 * left id fields and reduced with QuoteJoinFilterFunction, which checks all dimensions and records
 * miss details. The resulting dataset is stored back into the QuotePolicyParam. A scheme with no
 * equality dimension, or with a join key type mismatch, fails with a KDBizException.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 基于源数据JOIN订单的取价处理，并记录日志
 */
public class QuoteJoinFilterWithLogStep extends QuoteStep {
    private static final Log logger = LogFactory.getLog(QuoteJoinFilterWithLogStep.class);

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        // 首查第一个等值维度
        int firstEqualsDimIdx = this.findFirstEqualsDimIdx(quoteSchemeInfo);

        // 取价字段与源单字段进行LEFT JOIN
        JoinDataSet joinDataSet = quotePolicyParam.getQuoteDataSet()
                .join(quotePolicyParam.getQuoteSourceDataSet(), JoinType.LEFT);

        JoinHint hint = new JoinHint();
        // The hint is set with null-as-zero enabled, the same rule QuoteJoinFilterFunction applies
        // to null values.
        hint.setNullAsZero(true);

        try {
            joinDataSet = joinDataSet.on(quoteSchemeInfo.getQuoteAlias().get(firstEqualsDimIdx),
                    quoteSchemeInfo.getQuoteSourceAlias().get(firstEqualsDimIdx)).hint(hint);
        } catch (AlgoException e) {
            // An AlgoException from binding the join key is reported as a field type mismatch,
            // naming the scheme and the description of that dimension.
            String message = ResManager.loadKDString("取价方案“%1$s”的取价条件字段类型不匹配，错误的取价条件字段是“%2$s”。",
                    "JoinStep_0", "mpscmm-msbd-pricemodel");
            message = String.format(message, quoteSchemeInfo.getName(), quoteSchemeInfo.getQuoteDimensionsDes().get(firstEqualsDimIdx));
            throw new KDBizException(message);
        }

        // 字段选择(报价单字段 + 源单字段)
        Field[] quoteFields = quotePolicyParam.getQuoteDataSet().getRowMeta().getFields();
        // Field names are taken in row-meta order from each side, so the selected rows hold every
        // quote column followed by every source column.
        List<String> leftSelectorList = new ArrayList<>(quoteFields.length);
        for (Field f : quoteFields) {
            leftSelectorList.add(f.getName());
        }
        Field[] quoteSourceFields = quotePolicyParam.getQuoteSourceDataSet().getRowMeta().getFields();
        List<String> rightSelectorList = new ArrayList<>(quoteSourceFields.length);
        for (Field f : quoteSourceFields) {
            rightSelectorList.add(f.getName());
        }

        DataSet bigDataSet = joinDataSet.select(leftSelectorList.toArray(new String[]{}),
                rightSelectorList.toArray(new String[]{})).finish();

        String[] leftIdFields = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().toArray(new String[]{});
        // The function is built from the selected dataset's meta, so its output rows keep exactly
        // these columns.
        QuoteJoinFilterFunction function = new QuoteJoinFilterFunction(bigDataSet.getRowMeta(), quoteSchemeInfo,
                logProxy, quotePolicyParam.getQccInfo());

        DataSet resultDataSet;
        try {
            // 按左侧ID字段分组，逐组过滤匹配的取价数据
            resultDataSet = bigDataSet.groupBy(leftIdFields).reduceGroup(function);
        } catch (Exception e) {
            // Failures are logged with the scheme id and rethrown unchanged.
            logger.error("JoinFilterWithLogStep reduceGroup异常，schemeId={}", quoteSchemeInfo.getId(), e);
            throw e;
        }
        quotePolicyParam.setResultSet(resultDataSet);
    }

    /**
     * 找到第一个EQUALS运算符的维度索引
     *
     * @param quoteSchemeInfo 取价方案信息
     * @return 第一个EQUALS运算符的维度索引
     */
    private int findFirstEqualsDimIdx(QuoteSchemeInfo quoteSchemeInfo) {
        // Returns the lowest index whose operator is EQUALS. Example: if only index 2 uses EQUALS,
        // the join uses the aliases at index 2.
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
            if (OperatorEnum.EQUALS.getValue().equals(quoteSchemeInfo.getOperators().get(i))) {
                return i;
            }
        }
        String message = ResManager.loadKDString("取价方案%1$s未配置等值维度，无法执行取价。",
                "JoinFilterWithLogStep_0", "mpscmm-msbd-pricemodel");
        throw new KDBizException(String.format(message, quoteSchemeInfo.getName()));
    }
}
