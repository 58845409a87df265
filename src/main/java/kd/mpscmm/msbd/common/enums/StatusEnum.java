/*
 * Maps the saved, submitted and audited states to their stored string codes, read back through
 * getValue.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * Data status: saved, submitted, audited.
 */
public enum StatusEnum {

	SAVE("A"),

	SUBMIT("B"),

	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
