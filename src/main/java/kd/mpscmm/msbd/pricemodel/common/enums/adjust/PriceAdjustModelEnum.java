package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * Change mode of a batch price adjustment. The combo values of priceadjmode, priceandtaxadjmode,
 * priceceilingadjmode and priceflooradjmode are these names in lower case ("up", "uppercent", ...),
 * resolved with valueOf(mode.toUpperCase()).
 */
public enum PriceAdjustModelEnum {

	/** 上调金额 */
	UP,

	/** 下调金额 */
	DOWN,

	/** 上调百分比 */
	UPPERCENT,

	/** 下调百分比 */
	DOWNPERCENT,

	/** 等于 */
	EQUALS
}
