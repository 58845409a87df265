/*
 * Maps one-letter operator codes A to F to a localized display name, loaded through
 * MultiLangEnumBridge on each call, and to a comparison symbol. The static lookups scan values()
 * in declaration order and stop at the first code that matches. getSymbol repeats the symbol
 * column in a hard-coded switch.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;


public enum OperatorEnum {

	EQUALS(new MultiLangEnumBridge("等于", "OperatorEnum_0", "mpscmm-msbd-pricemodel"), "A", "="),

	LARGE_EQUALS(new MultiLangEnumBridge("大于等于", "OperatorEnum_1", "mpscmm-msbd-pricemodel"), "B", ">="),

	LARGE_THAN(new MultiLangEnumBridge("大于", "OperatorEnum_2", "mpscmm-msbd-pricemodel"), "C", ">"),

	LESS_EQUALS(new MultiLangEnumBridge("小于等于", "OperatorEnum_3", "mpscmm-msbd-pricemodel"), "D", "<="),

	LESS_THAN(new MultiLangEnumBridge("小于", "OperatorEnum_4", "mpscmm-msbd-pricemodel"), "E", "<"),
	/**
	 * Shares the "=" symbol with EQUALS, so the symbol alone cannot tell the two apart; only the
	 * code "F" can.
	 */
	CONFIGURED(new MultiLangEnumBridge("选配映射", "OperatorEnum_5", "mpscmm-msbd-pricemodel"), "F", "=");

	private MultiLangEnumBridge bridge = null;
	private String value;
	private String proptery;

	OperatorEnum(MultiLangEnumBridge bridge, String value, String proptery) {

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
	 * Compares each constant's code to the argument, so a null or unknown code returns null rather
	 * than throwing; for example "D" gives "<=".
	 */
	public static String getProptery(String value) {

		String property = null;
		for (OperatorEnum operator : OperatorEnum.values()) {
			if (operator.getValue().equals(value)) {
				property = operator.getProptery();
				break;
			}
		}

		return property;
	}

	/**
	 * Follows the same scan as getProptery; the name comes from the bridge, so its text depends on
	 * the current language.
	 */
	public static String getName(String value) {

		String name = null;
		for (OperatorEnum operator : OperatorEnum.values()) {
			if (operator.getValue().equals(value)) {
				name = operator.getName();
				break;
			}
		}

		return name;
	}

	/**
	 * Unlike the scanning lookups, an unknown code falls to "=" instead of null, and a null code
	 * throws NullPointerException because Java cannot switch on a null string.
	 */
	public static String getSymbol(String value) {
		switch (value) {
		case "A":
			return "=";


		case "B":
			return ">=";

		case "C":
			return ">";

		case "D":
			return "<=";

		case "E":
			return "<";
		case "F":
			return "=";

		default:
			return "=";

		}

	}

}
