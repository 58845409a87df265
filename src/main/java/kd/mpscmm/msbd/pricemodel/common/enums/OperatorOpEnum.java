/*
 * Pairs each code A to E with the opposite comparison, the negation of OperatorEnum's symbol for
 * the same code; B, "greater or equal", maps to "<". No constant exists for "F". The lookups scan
 * values() in order and stop at the first match.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;


public enum OperatorOpEnum {

	/**
	 * The stored symbol is the ASCII "!=", while getSymbol returns "≠" for "A", so the two lookups
	 * give different text for the same code.
	 */
	EQUALS_OP(new MultiLangEnumBridge("等于", "OperatorOpEnum_0", "mpscmm-msbd-pricemodel"), "A", "!="),

	LARGE_EQUALS_OP(new MultiLangEnumBridge("大于等于", "OperatorOpEnum_1", "mpscmm-msbd-pricemodel"), "B", "<"),

	LARGE_THAN_OP(new MultiLangEnumBridge("大于", "OperatorOpEnum_2", "mpscmm-msbd-pricemodel"), "C", "<="),

	LESS_EQUALS_OP(new MultiLangEnumBridge("小于等于", "OperatorOpEnum_3", "mpscmm-msbd-pricemodel"), "D", ">"),

	LESS_THAN_OP(new MultiLangEnumBridge("小于", "OperatorOpEnum_4", "mpscmm-msbd-pricemodel"), "E", ">=");

	private MultiLangEnumBridge bridge = null;
	private String value;
	private String proptery;

	OperatorOpEnum(MultiLangEnumBridge bridge, String value, String proptery) {

		this.bridge = bridge;
		this.value = value;
		this.proptery = proptery;

	}

	public String getName() {

		return bridge.loadKDString();

	}


	public String getValue() {

		return value;
	}

	public String getProptery() {

		return proptery;
	}

	/**
	 * A null or unknown code returns null without throwing, since the comparison is made on the
	 * constant's own code.
	 */
	public static String getProptery(String value) {

		String property = null;
		for (OperatorOpEnum operator : OperatorOpEnum.values()) {
			if (operator.getValue().equals(value)) {
				property = operator.getProptery();
				break;
			}
		}

		return property;
	}

	public static String getName(String value) {

		String name = null;
		for (OperatorOpEnum operator : OperatorOpEnum.values()) {
			if (operator.getValue().equals(value)) {
				name = operator.getName();
				break;
			}
		}

		return name;
	}

	/**
	 * An unknown code falls to "≠" instead of null, and a null code throws NullPointerException
	 * from the string switch.
	 */
	public static String getSymbol(String value) {
		switch (value) {
		case "A":
			return "≠";


		case "B":
			return "<";

		case "C":
			return "<=";

		case "D":
			return ">";

		case "E":
			return ">=";

		default:
			return "≠";

		}

	}

}
