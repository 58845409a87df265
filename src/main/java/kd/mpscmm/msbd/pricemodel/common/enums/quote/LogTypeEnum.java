/*
 * Maps normal and exception quote logs to the codes A and B kept in the logtype field.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价日志类型：正常取价日志、取价异常日志
 */
public enum LogTypeEnum {

	/** 正常 */
	NORMAL("A"),

	/** 异常 */
	EXCEPTION("B");

	private final String value;

	LogTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
