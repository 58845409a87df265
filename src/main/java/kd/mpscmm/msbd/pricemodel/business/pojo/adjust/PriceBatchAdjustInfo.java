/*
 * Carries one adjusted field's change for a batch price adjustment: the field key, its change
 * mode, and a new value of whichever kind the field takes, whether a price number, a tax-rate base
 * data object or a date. isValueNull uses the field key to pick which of the three values counts,
 * so the others are ignored for that field.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.adjust;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量调价：一个调整字段的变动信息
 */
public class PriceBatchAdjustInfo {
    /** 调整单价格分录上的调整字段，如 adjprice、adjtaxrateid、adjpriceeffectdate */
    private String field;
    /** 变动方式，PriceAdjustModelEnum 名称的小写 */
    private String changeMode;
    /** 价格类字段的变动数值 */
    private BigDecimal priceValue;
    /** 税率字段的新值 */
    private DynamicObject baseDataValue;
    /** 日期字段的新值 */
    private Date dateValue;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getChangeMode() {
        return changeMode;
    }

    public void setChangeMode(String changeMode) {
        this.changeMode = changeMode;
    }

    public BigDecimal getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(BigDecimal priceValue) {
        this.priceValue = priceValue;
    }

    public DynamicObject getBaseDataValue() {
        return baseDataValue;
    }

    public void setBaseDataValue(DynamicObject baseDataValue) {
        this.baseDataValue = baseDataValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    /**
     * Whether the batch bill left this field's change value empty: the tax rate for adjtaxrateid,
     * the date for the two date fields, otherwise the price value (getPriceValue gives 0 when none
     * of the value, upper and down-percent fields was entered).
     */
    public boolean isValueNull() {
        // For the tax rate field only the base data object is tested; a price value set alongside
        // it has no effect.
        if ("adjtaxrateid".equals(field)) {
            return baseDataValue == null;
        }
        // Both date fields test only dateValue.
        if ("adjpriceeffectdate".equals(field) || "adjpriceexpirydate".equals(field)) {
            return dateValue == null;
        }
        // Every other field key counts zero as empty, as well as null. Because compareTo ignores
        // scale, a value of 0.00 also counts as empty.
        return priceValue == null || priceValue.compareTo(BigDecimal.ZERO) == 0;
    }
}
