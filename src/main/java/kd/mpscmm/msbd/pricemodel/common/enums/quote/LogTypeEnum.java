package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价日志类型：正常取价日志、取价异常日志
 */
public enum LogTypeEnum {

	NORMAL(new MultiLangEnumBridge("正常", "LogTypeEnum_0", "mpscmm-msbd-pricemodel"), "A"),

	EXCEPTION(new MultiLangEnumBridge("异常", "LogTypeEnum_1", "mpscmm-msbd-pricemodel"), "B");

	private final MultiLangEnumBridge bridge;
	private final String value;

	LogTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}
}
