/*
 * Names each quote log scene by the string stored for it. isScheme splits the scenes into the four
 * quote-scheme ones, which give true, and the three calculation-strategy ones, which give false;
 * getEnum maps a stored string back to its constant.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价日志节点的场景：取价方案的未通过前置条件、未取到价格、取到价格、多个价格，计算策略的未通过前置条件、未取到价格、取到价格
 */
public enum SceneTypeEnum {

	TYPE_MISSSCHEMES("missschemes"),

	TYPE_MISSPRICE("missprice"),

	TYPE_SHOOTPRICE("shootprice"),

	TYPE_MULTIPRICE("multiprice"),

	TYPE_MISSSTRATEGE("missstratege"),

	TYPE_MISSCALPRICE("misscalprice"),

	TYPE_SHOOTCALPRICE("shootcalprice");

	private final String value;

	SceneTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 是否取价方案的场景
	 */
	public boolean isScheme() {
		return this == TYPE_MISSSCHEMES || this == TYPE_MISSPRICE || this == TYPE_SHOOTPRICE || this == TYPE_MULTIPRICE;
	}

	/**
	 * 按值查找，找不到返回null
	 */
	public static SceneTypeEnum getEnum(String value) {
		// The match is case-sensitive, and a null argument matches nothing because equals(null) is
		// false.
		for (SceneTypeEnum sceneType : SceneTypeEnum.values()) {
			if (sceneType.getValue().equals(value)) {
				return sceneType;
			}
		}
		return null;
	}
}
