/*
 * Holds the key field names of a price-source entity: the bill number field, the source entry id
 * and seq fields, the entry count and the entry name. Every value is set by callers through
 * setters; entryCount starts at 0 and the strings start null.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

/**
 * 价格来源实体的主键信息：单据编号字段、来源分录的主键和序号字段
 */
public class PriceSourceKeyInfo {

    /** 单据编号字段：基础资料为 number，单据为 billno，没有时为 null */
    private String BILLNO;

    /** 分录主键字段 */
    private String BILLENTRY_ID;

    /** 分录序号字段 */
    private String BILLENTRY_SEQ;

    /** 取价结果涉及的分录数 */
    private int entryCount = 0;

    /** 来源分录标识 */
    private String entryName;

    public String getBILLNO() {
        return BILLNO;
    }

    public void setBILLNO(String BILLNO) {
        this.BILLNO = BILLNO;
    }

    public void setBILLENTRY_ID(String BILLENTRY_ID) {
        this.BILLENTRY_ID = BILLENTRY_ID;
    }

    public String getBILLENTRY_SEQ() {
        return BILLENTRY_SEQ;
    }

    public void setBILLENTRY_SEQ(String BILLENTRY_SEQ) {
        this.BILLENTRY_SEQ = BILLENTRY_SEQ;
    }

    public int getEntryCount() {
        return entryCount;
    }

    /**
     * Until this is set, entryCount stays 0 for callers reading it.
     */
    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }
}
