package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价方案组的乘单价方式（msbd_quoteschemegroup.mulprice 的下拉值）
 */
public enum MulPriceEnum {

	MANUAL(new MultiLangEnumBridge("完全手工", "MulPriceEnum_0", "mpscmm-msbd-pricemodel"), "A"),

	CAN_MANUAL(new MultiLangEnumBridge("手工可改", "MulPriceEnum_1", "mpscmm-msbd-pricemodel"), "B"),

	CANT_MANUAL(new MultiLangEnumBridge("不可手工", "MulPriceEnum_2", "mpscmm-msbd-pricemodel"), "C");

	private MultiLangEnumBridge bridge = null;
	private String value;

	MulPriceEnum(MultiLangEnumBridge bridge, String value) {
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
		for (MulPriceEnum e : MulPriceEnum.values()) {
			if (e.getValue().equals(value)) {
				return e.getName();
			}
		}
		return null;
	}
}
