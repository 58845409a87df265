/*
 * Maps each adjustment flag to its one-letter code through getValue. No lookup from a code back to
 * a constant is provided.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * Adjustment flag of a price row (adjustflag) or customer row (cusadjustflag) on an adjustment bill.
 */
public enum AdjustFlagEnum {

	/** 保留：价目表已有的行，保留或调整 */
	RETAIN("A"),

	/** 新增：调整单新增的行 */
	NEW("B"),

	/** 删除：从价目表移除的客户行 */
	CANCEL("C");

	private String value;

	AdjustFlagEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
