/*
 * Holds the single valid status, UNVALID, stored as code A.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

/**
 * Valid status of an adjustment: not yet in effect.
 */
public enum ValidEnum {

	UNVALID("A");

	private final String value;

	ValidEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
