/*
 * Describes how a pricing bill's rows are keyed: the header id field, optional entry id and seq
 * field paths, and their aliases in the quote dataset. getIDFIELDS and getLEFTIDFIELDS build
 * parallel lists, and both include the entry pair only when entryCount is positive and an entry id
 * field is set. The entry setters and the count must therefore be set before these lists are
 * requested. Entry aliases exist in two forms: getEntryIDAlias and getEntrySeqAlias derive them
 * from the field paths, while the LEFT_ fields hold whatever the caller set.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

/**
 * 取价单据的主键信息：单据头主键、取价分录的主键和序号字段及其在取价数据集中的别名
 */
public class PriceEntityKeyInfo {

    /** 取价数据集中单据主键的别名 */
    public static final String LEFT_ID = PriceHelper.getLeftName("id");

    /** 取价单据类型 */
    private String entityType;

    /** 单据头主键字段 */
    private String headIDField = "id";

    /** 分录主键字段，如 entry.id */
    private String BILLENTRY_ID;

    /** 分录序号字段，如 entry.seq */
    private String BILLENTRY_SEQ;

    /** 分录主键别名 */
    private String LEFT_BILLENTRY_ID;

    /** 分录序号别名 */
    private String LEFT_SEQ;

    /** 取价涉及的分录数 */
    private int entryCount = 0;

    /** 取价分录标识 */
    private String entryName;

    /** 是否存在单据头的数据 */
    private boolean headPriceField;

    /** 单据的表名是否存在 */
    private boolean hasTable;

    /**
     * Only the bill type is taken here; headIDField stays "id" and every entry field starts null
     * with entryCount 0.
     */
    public PriceEntityKeyInfo(String entityType) {
        this.entityType = entityType;
    }

    /**
     * 分录主键字段的别名
     */
    public String getEntryIDAlias() {
        // Derived from BILLENTRY_ID on each call, independent of the LEFT_BILLENTRY_ID value set
        // through its setter.
        return PriceHelper.getLeftName(BILLENTRY_ID);
    }

    /**
     * 分录序号字段的别名
     */
    public String getEntrySeqAlias() {
        return PriceHelper.getLeftName(BILLENTRY_SEQ);
    }

    /**
     * 分录主键和序号字段；没有取价分录时为空
     */
    public List<String> getEntryIDField() {
        List<String> fields = new ArrayList<>(2);
        // Both checks are required: with entryCount 0 the list stays empty even if an entry id
        // field was set.
        if (entryCount > 0 && StringUtils.isNotEmpty(BILLENTRY_ID)) {
            fields.add(BILLENTRY_ID);
            fields.add(BILLENTRY_SEQ);
        }
        return fields;
    }

    /**
     * 主键字段：单据头为 ["id"]，有取价分录时为 ["id", 分录主键, 分录序号]
     */
    public List<String> getIDFIELDS() {
        // Example: with entryCount 2, "entry.id" and "entry.seq" set, the result is ["id",
        // "entry.id", "entry.seq"]; with entryCount 0 it is just ["id"].
        List<String> fields = new ArrayList<>(3);
        fields.add(headIDField);
        fields.addAll(getEntryIDField());
        return fields;
    }

    /**
     * 与 getIDFIELDS 一一对应的别名
     */
    public List<String> getLEFTIDFIELDS() {
        List<String> fields = new ArrayList<>(3);
        fields.add(LEFT_ID);
        // Uses the same condition as getEntryIDField, so this list has the same length and index
        // order as getIDFIELDS.
        if (entryCount > 0 && StringUtils.isNotEmpty(BILLENTRY_ID)) {
            fields.add(LEFT_BILLENTRY_ID);
            fields.add(LEFT_SEQ);
        }
        return fields;
    }

    public String getHeadIDField() {
        return headIDField;
    }

    public void setBILLENTRY_ID(String BILLENTRY_ID) {
        this.BILLENTRY_ID = BILLENTRY_ID;
    }

    public void setBILLENTRY_SEQ(String BILLENTRY_SEQ) {
        this.BILLENTRY_SEQ = BILLENTRY_SEQ;
    }

    public String getLEFT_BILLENTRY_ID() {
        return LEFT_BILLENTRY_ID;
    }

    public void setLEFT_BILLENTRY_ID(String LEFT_BILLENTRY_ID) {
        this.LEFT_BILLENTRY_ID = LEFT_BILLENTRY_ID;
    }

    public void setLEFT_SEQ(String LEFT_SEQ) {
        this.LEFT_SEQ = LEFT_SEQ;
    }

    public int getEntryCount() {
        return entryCount;
    }

    /**
     * Changing the count switches whether the entry id and seq appear in both key lists.
     */
    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public void setHeadPriceField(boolean headPriceField) {
        this.headPriceField = headPriceField;
    }

    public boolean isHasTable() {
        return hasTable;
    }

    public void setHasTable(boolean hasTable) {
        this.hasTable = hasTable;
    }
}
