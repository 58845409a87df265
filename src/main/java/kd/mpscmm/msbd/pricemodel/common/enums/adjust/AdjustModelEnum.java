/*
 * Holds the single adjust mode, SINGLE, whose getValue gives the code A.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * Adjust mode (adjustmode) of a generated adjustment bill.
 */
public enum AdjustModelEnum {

	/** 单个调整：没有传入变动方式时的默认值 */
	SINGLE("A");

	private String value;

	AdjustModelEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
