/*
 * Plain holder for one stair price row with its entry sequence, quantity range and price; the
 * setters store values as given, with no range checks.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;

/**
 * 阶梯价格行：校验时按阶梯数量(从)排序的一行阶梯数据
 */
public class StairEntry {
    /** 录入顺序的行号，从1开始 */
    private int seq;
    /** 阶梯数量(从) */
    private BigDecimal stairqtystart;
    /** 阶梯数量(至) */
    private BigDecimal stairqtyend;
    /** 阶梯价格 */
    private BigDecimal stairprice;

    /**
     * seq keeps the entry order, so a row can still be reported by its original position after
     * sorting by start quantity.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getStairqtystart() {
        return stairqtystart;
    }

    public void setStairqtystart(BigDecimal stairqtystart) {
        this.stairqtystart = stairqtystart;
    }

    public BigDecimal getStairqtyend() {
        return stairqtyend;
    }

    public void setStairqtyend(BigDecimal stairqtyend) {
        this.stairqtyend = stairqtyend;
    }

    public BigDecimal getStairprice() {
        return stairprice;
    }

    public void setStairprice(BigDecimal stairprice) {
        this.stairprice = stairprice;
    }
}
