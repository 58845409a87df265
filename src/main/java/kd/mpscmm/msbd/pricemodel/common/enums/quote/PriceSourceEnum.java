/*
 * Maps a scheme group's price sources to the codes A, B and C; CalcSchemeGroupStep acts only on A
 * and B.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价方案组的价格来源（msbd_quoteschemegroup.pricesource 的下拉值）
 */
public enum PriceSourceEnum {

	/** 取价方案 */
	SCHEME("A"),

	/** 单据字段 */
	BILLFIELD("B"),

	/** 计算公式 */
	FORMULA("C");

	private final String value;

	PriceSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
