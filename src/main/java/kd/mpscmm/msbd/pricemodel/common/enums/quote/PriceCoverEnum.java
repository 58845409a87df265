/*
 * Pairs each price cover rule with a localized label and its combo code. The static getName loops
 * over all constants and returns the label of the first one whose code equals the argument, so B
 * yields the label loaded for PriceCoverEnum_1.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价策略的价格覆盖规则（plat_quotestrategy.pricecoverrule 的下拉值）
 */
public enum PriceCoverEnum {

	COVER(new MultiLangEnumBridge("覆盖原有价格", "PriceCoverEnum_0", "mpscmm-msbd-pricemodel"), "A"),

	EMPTY_ONLY(new MultiLangEnumBridge("仅原有价格为空时赋值", "PriceCoverEnum_1", "mpscmm-msbd-pricemodel"), "B");

	private MultiLangEnumBridge bridge = null;
	private String value;

	PriceCoverEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns null when no value matches, including a null argument.
	 */
	public static String getName(String value) {
		for (PriceCoverEnum e : PriceCoverEnum.values()) {
			if (e.getValue().equals(value)) {
				return e.getName();
			}
		}
		return null;
	}
}
