/*
 * Runs once per group of joined quote and source rows, checking each row against the scheme's
 * dimensions in order. For each dimension, the quote-side alias column is compared with the
 * source-side alias column. A row is emitted unchanged only when every dimension matches. For each
 * row key it also keeps the per-dimension details of the best-matching row, that is, the one that
 * got furthest before its first miss. After the group is read, and only if the log proxy is open,
 * those details are cached in the proxy under the row key and scheme id.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.DimensionMatchInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

public class QuoteJoinFilterFunction extends ReduceGroupFunctionWithCollector {

    private final QuoteSchemeInfo quoteSchemeInfo;
    private final QuoteLogProxy logProxy;
    private final PriceEntityKeyInfo qccInfo;
    private final List<Integer> equalsIndexList;
    private final List<Integer> nonEqualsIndexList;

    /**
     * 单个维度匹配详情（每个维度产出 1 条记录）
     */
    private static class DimMatchDetail {
        final int dimensionIndex;
        final boolean matched;
        final String expectedValue;
        final String actualValue;
        /**
         * True only for placeholder entries after the first failed dimension; those entries have
         * matched false and null expected and actual values.
         */
        final boolean terminated;

        /**
         * Used for evaluated dimensions, so terminated defaults to false.
         */
        DimMatchDetail(int dimensionIndex, boolean matched, String expectedValue, String actualValue) {
            this(dimensionIndex, matched, expectedValue, actualValue, false);
        }

        DimMatchDetail(int dimensionIndex, boolean matched, String expectedValue, String actualValue,
                       boolean terminated) {
            this.dimensionIndex = dimensionIndex;
            this.matched = matched;
            this.expectedValue = expectedValue;
            this.actualValue = actualValue;
            this.terminated = terminated;
        }
    }

    public QuoteJoinFilterFunction(RowMeta rowMeta, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy, PriceEntityKeyInfo qccInfo) {
        this.quoteSchemeInfo = quoteSchemeInfo;
        this.logProxy = logProxy;
        this.qccInfo = qccInfo;
        this.equalsIndexList = new ArrayList<>();
        this.nonEqualsIndexList = new ArrayList<>();
        for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
            String operator = quoteSchemeInfo.getOperators().get(i);
            if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                this.equalsIndexList.add(i);
            } else {
                this.nonEqualsIndexList.add(i);
            }
        }
        // getResultRowMeta returns this same meta, so collected rows must keep the joined row's
        // full column layout, which RowUtil.toArray(row) does.
        super.setSourceRowMeta(rowMeta);
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        // 每个 rowKey 保留匹配程度最高的记录及其维度详情（-1 表示全部维度均匹配）
        Map<String, Integer> rowKeyToBestFirstMissDim = new LinkedHashMap<>();
        Map<String, List<DimMatchDetail>> rowKeyToBestDimMatch = new LinkedHashMap<>();

        while (iter.hasNext()) {
            Row row = iter.next();
            // Several rows in one group can share a row key; only the best of them is kept for
            // logging.
            String rowKey = PriceHelper.generateRowKey(qccInfo, row);

            // 收集每个维度的详细匹配结果（first_miss_dim 之后的维度标记为截断）
            List<DimMatchDetail> dimMatchDetails = new ArrayList<>(quoteSchemeInfo.getOperators().size());
            // first_miss_dim = 第一个条件不满足的维度索引；-1 表示全部满足
            int firstMissDim = -1;
            // 一旦某个维度条件不满足，后续维度截断不再逐一展开
            boolean terminated = false;

            // Example with three dimensions where dimension 1 fails: details are [0 matched, 1
            // unmatched with both values, 2 terminated placeholder], and firstMissDim is 1.
            for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
                if (terminated) {
                    dimMatchDetails.add(new DimMatchDetail(i, false, null, null, true));
                    continue;
                }
                String operator = quoteSchemeInfo.getOperators().get(i);
                String leftAlias = quoteSchemeInfo.getQuoteAlias().get(i);
                String rightAlias = quoteSchemeInfo.getQuoteSourceAlias().get(i);
                Object leftValue = row.get(leftAlias);
                Object rightValue = row.get(rightAlias);
                boolean matched;
                if (OperatorEnum.EQUALS.getValue().equals(operator)) {
                    matched = isEqualsMatch(leftValue, rightValue);
                } else {
                    matched = isConditionMatch(leftValue, rightValue, operator);
                }
                String expected = formatValue(leftValue);
                String actual = formatValue(rightValue);
                dimMatchDetails.add(new DimMatchDetail(i, matched, expected, actual));
                if (!matched && firstMissDim == -1) {
                    firstMissDim = i;
                    terminated = true;
                }
            }

            // Partial matches are never emitted; they only feed the miss log.
            if (firstMissDim == -1) {
                collector.collect(RowUtil.toArray(row));
            }

            // 选 rowKey 下匹配程度最高的记录：
            // firstMissDim == -1 始终替换；否则仅在当前最优不是 -1 且 firstMissDim 更大时替换
            int currentBest = rowKeyToBestFirstMissDim.getOrDefault(rowKey, -2);
            // An unseen key reads as -2, so any result beats it. A full match always replaces the
            // stored entry, so the last full match wins. A partial match needs a strictly later
            // miss and never replaces a stored -1. Example: misses at 0 then 2 store 2, and a
            // later miss at 2 keeps the first one.
            boolean isBetter = firstMissDim == -1
                    || (currentBest != -1 && firstMissDim > currentBest);
            if (isBetter) {
                rowKeyToBestFirstMissDim.put(rowKey, firstMissDim);
                rowKeyToBestDimMatch.put(rowKey, dimMatchDetails);
            }
        }

        // 将最优记录的维度信息写入 logProxy
        if (logProxy.isOpen()) {
            // LinkedHashMap iteration gives row keys in the order they first appeared in the
            // group.
            String schemeID = quoteSchemeInfo.getId();
            for (Map.Entry<String, Integer> entry : rowKeyToBestFirstMissDim.entrySet()) {
                String rowKey = entry.getKey();
                int bestFirstMissDim = entry.getValue();
                List<DimMatchDetail> bestDimMatch = rowKeyToBestDimMatch.get(rowKey);
                List<DimensionMatchInfo> missInfoList = new ArrayList<>(quoteSchemeInfo.getOperators().size());
                // When every dimension matched, each detail already has matched true and
                // terminated false.
                if (bestFirstMissDim == -1) {
                    // 全部维度均满足：全部标记为匹配
                    for (DimMatchDetail detail : bestDimMatch) {
                        missInfoList.add(new DimensionMatchInfo(detail.dimensionIndex, true,
                                detail.expectedValue, detail.actualValue, detail.terminated));
                    }
                } else {
                    // 遇到不满足的维度即终止：写入各维度实际匹配结果，后续维度为截断占位
                    for (DimMatchDetail detail : bestDimMatch) {
                        missInfoList.add(new DimensionMatchInfo(detail.dimensionIndex, detail.matched,
                                detail.expectedValue, detail.actualValue, detail.terminated));
                    }
                }
                // Exactly one detail list per row key and scheme is handed to the proxy.
                logProxy.addMissDimensionCache(rowKey, schemeID, missInfoList);
            }
        }

        // 释放内存
        rowKeyToBestFirstMissDim.clear();
        // Both maps are local to this call and are emptied before it returns.
        rowKeyToBestDimMatch.clear();
    }

    /**
     * Null is rendered as the text "null" so log values are never missing.
     */
    private String formatValue(Object value) {
        if (value == null) {
            return "null";
        }
        return String.valueOf(value);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return super.getSourceRowMeta();
    }

    /**
     * 等值比较，null安全、跨类型比较
     */
    private boolean isEqualsMatch(Object leftValue, Object rightValue) {
        if (leftValue == null && rightValue == null) {
            return true;
        }
        // Both null counts as equal. A single null becomes Integer 0, so null matches 0, 0.00 or
        // the string "0" through the numeric path below.
        Object left = (leftValue == null) ? Integer.valueOf(0) : leftValue;
        Object right = (rightValue == null) ? Integer.valueOf(0) : rightValue;
        // 类型相同直接equals（数值按大小比较，不比较精度）
        if (left.getClass() == right.getClass() && !(left instanceof BigDecimal)) {
            // BigDecimal is excluded because its equals also compares scale, so 1.0 and 1.00 would
            // differ; it goes to compareTo instead. Two Strings still compare as text here, so "5"
            // and "5.0" do not match.
            return left.equals(right);
        }
        // 数值跨类型比较
        Integer cmp = tryNumericCompare(left, right);
        // Mixed types such as "5" and Integer 5 both convert to BigDecimal and compare as equal.
        if (cmp != null) {
            return cmp == 0;
        }
        // 日期跨类型比较
        cmp = tryTemporalCompare(left, right);
        // Mixed date types such as Date and LocalDate are compared by epoch milliseconds.
        if (cmp != null) {
            return cmp == 0;
        }
        // 降级：字符串比较
        return String.valueOf(left).equals(String.valueOf(right));
    }

    /**
     * 条件比较，null安全、跨类型比较
     */
    private boolean isConditionMatch(Object leftValue, Object rightValue, String operator) {
        // Null becomes Integer 0 with no both-null shortcut, so null against null compares 0 with
        // 0.
        Object left = (leftValue == null) ? Integer.valueOf(0) : leftValue;
        Object right = (rightValue == null) ? Integer.valueOf(0) : rightValue;
        // 先尝试数值比较，再尝试日期比较
        Integer cmp = tryNumericCompare(right, left);
        if (cmp == null) {
            cmp = tryTemporalCompare(right, left);
        }
        if (cmp == null) {
            // The last fallback is lexicographic, so any two non-numeric, non-date values still
            // get an order.
            cmp = String.valueOf(right).compareTo(String.valueOf(left));
        }
        return evaluateOperator(cmp, operator);
    }

    /**
     * 尝试数值比较，返回null表示任一方不是数值类型
     */
    private Integer tryNumericCompare(Object left, Object right) {
        // Returns null if either side cannot be converted, including strings that do not parse as
        // a number.
        BigDecimal leftDec = toBigDecimal(left);
        if (leftDec == null) {
            return null;
        }
        BigDecimal rightDec = toBigDecimal(right);
        if (rightDec == null) {
            return null;
        }
        return leftDec.compareTo(rightDec);
    }

    /**
     * 尝试日期比较，返回null表示任一方不是日期类型
     */
    private Integer tryTemporalCompare(Object left, Object right) {
        Long leftTs = toTimestamp(left);
        if (leftTs == null) {
            return null;
        }
        Long rightTs = toTimestamp(right);
        if (rightTs == null) {
            return null;
        }
        return Long.compare(leftTs, rightTs);
    }

    /**
     * 根据比较结果和运算符判断条件是否满足
     */
    private boolean evaluateOperator(int compareResult, String operator) {
        // "A" means equal, "B" at least, "C" greater, "D" at most, "E" less. "F" and any unknown
        // code always match.
        switch (operator) {
            case "A": return compareResult == 0;
            case "B": return compareResult >= 0;
            case "C": return compareResult > 0;
            case "D": return compareResult <= 0;
            case "E": return compareResult < 0;
            case "F": return true;
            default: return true;
        }
    }

    /**
     * Float and Double go through BigDecimal.valueOf(double), which uses the double's shortest
     * string form, so 0.1 becomes 0.1 rather than its binary expansion. Types not listed here,
     * such as Boolean, give null.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Float || value instanceof Double) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * LocalDateTime and LocalDate are converted in the JVM default time zone, and a LocalDate
     * counts as its midnight. Any other type gives null.
     */
    private static Long toTimestamp(Object value) {
        if (value instanceof Timestamp) {
            return ((Timestamp) value).getTime();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof Instant) {
            return ((Instant) value).toEpochMilli();
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value).getTime();
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value).getTime();
        }
        return null;
    }

}
