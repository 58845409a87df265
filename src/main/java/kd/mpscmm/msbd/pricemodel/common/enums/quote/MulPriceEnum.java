/*
 * Maps the three multiply-price modes of a scheme group to the codes A, B and C of its mulprice
 * combo.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价方案组的乘单价方式（msbd_quoteschemegroup.mulprice 的下拉值）
 */
public enum MulPriceEnum {

	/** 完全手工 */
	MANUAL("A"),

	/** 手工可改 */
	CAN_MANUAL("B"),

	/** 不可手工 */
	CANT_MANUAL("C");

	private final String value;

	MulPriceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
