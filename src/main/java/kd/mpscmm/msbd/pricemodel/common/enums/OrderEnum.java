/*
 * Each order pairs a localized label, loaded through MultiLangEnumBridge each time getName is
 * called, with a code and a proptery that are the same string. The static lookups loop over
 * values() and compare codes case-sensitively, so "ASC" or an unknown code matches nothing.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * Sort order of a scheme's custom sort row. The combo value equals the sort direction in proptery,
 * so getName accepts either.
 */
public enum OrderEnum {

	ASC(new MultiLangEnumBridge("升序", "OrderEnum_0", "mpscmm-msbd-pricemodel"), "asc", "asc"),

	DESC(new MultiLangEnumBridge("降序", "OrderEnum_1", "mpscmm-msbd-pricemodel"), "desc", "desc");

	private MultiLangEnumBridge bridge = null;
	private String value;
	private String proptery;

	OrderEnum(MultiLangEnumBridge bridge, String value, String proptery) {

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
	 * Returns null when no code matches, including a null argument.
	 */
	public static String getProptery(String value) {

		String property = null;
		for (OrderEnum order : OrderEnum.values()) {
			if (order.getValue().equals(value)) {
				property = order.getProptery();
				break;
			}
		}

		return property;
	}

	/**
	 * Returns the localized label for a code; "desc" gives the label loaded for OrderEnum_1, and
	 * an unmatched code, including null, gives null.
	 */
	public static String getName(String value) {

		String name = null;
		for (OrderEnum order : OrderEnum.values()) {
			if (order.getValue().equals(value)) {
				name = order.getName();
				break;
			}
		}

		return name;
	}

}
