/*
 * Records the outcome of comparing one dimension of a pricing record against a condition: which
 * dimension it was, whether it matched, both compared values, and whether matching should stop
 * there. Instances cannot be changed once built, since the class has no setters.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

/**
 *@描述 定价记录关键字段匹配信息
 */
public class DimensionMatchInfo {
    /** 比较记录与维度阀值常量
     *  当为-1时，表示记录中某字段的值大于或小于设定阀值，已超出阀值范围
     * */
    public static final int OVER_THRESHOLD_INDEX = -1;

    /** 匹配维度序号 */
    private int dimensionIndex;
    /** 是否匹配 */
    private boolean matched;
    /** 条件维度字段值 */
    private String conditionValue;
    /** 定价记录字段值 */
    private String actualValue;
    /** 终止标记 */
    private boolean terminated;

    /**
     * Short form for a plain match or mismatch: both values stay null and terminated stays false.
     */
    public DimensionMatchInfo(int dimensionIndex, boolean matched) {
        this.dimensionIndex = dimensionIndex;
        this.matched = matched;
    }

    /**
     * Full form for when the compared values and the stop flag must be reported; values are stored
     * as given, null included.
     */
    public DimensionMatchInfo(int dimensionIndex, boolean matched, String conditionValue, String actualValue, boolean terminated) {
        this.dimensionIndex = dimensionIndex;
        this.matched = matched;
        this.conditionValue = conditionValue;
        this.actualValue = actualValue;
        this.terminated = terminated;
    }

    public boolean isTerminated()
    {
        return terminated;
    }

    public int getDimensionIndex()
    {
        return dimensionIndex;
    }

    public boolean isMatched()
    {
        return matched;
    }

    public String getConditionValue()
    {
        return conditionValue;
    }

    public String getActualValue()
    {
        return actualValue;
    }
}
