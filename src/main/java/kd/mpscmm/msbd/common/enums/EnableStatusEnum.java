/*
 * Maps the disabled and enabled states to their stored string codes, read back through getValue.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * Enable status: disabled or enabled.
 */
public enum EnableStatusEnum {

	DISABLE("0"),

	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
