/*
 * Classifies a quote log entry by its source; CalcPreFilterStep, for example, logs under
 * CALCSTRATEGE.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价日志的记录类别：取价方案或计算策略
 */
public enum LogClassEnum {

	QUOTESCHEME("quotescheme"),

	CALCSTRATEGE("calcstratege");

	private final String value;

	LogClassEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
