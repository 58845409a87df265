package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价方案组的价格来源（msbd_quoteschemegroup.pricesource 的下拉值）
 */
public enum PriceSourceEnum {

	SCHEME(new MultiLangEnumBridge("取价方案", "PriceSourceEnum_0", "mpscmm-msbd-pricemodel"), "A"),

	BILLFIELD(new MultiLangEnumBridge("单据字段", "PriceSourceEnum_1", "mpscmm-msbd-pricemodel"), "B"),

	FORMULA(new MultiLangEnumBridge("计算公式", "PriceSourceEnum_2", "mpscmm-msbd-pricemodel"), "C");

	private MultiLangEnumBridge bridge = null;
	private String value;

	PriceSourceEnum(MultiLangEnumBridge bridge, String value) {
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
		for (PriceSourceEnum e : PriceSourceEnum.values()) {
			if (e.getValue().equals(value)) {
				return e.getName();
			}
		}
		return null;
	}
}
