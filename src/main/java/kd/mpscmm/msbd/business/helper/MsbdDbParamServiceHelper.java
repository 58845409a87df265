/*
 * Reads Boolean switches from JVM system properties.
 */
package kd.mpscmm.msbd.business.helper;

/**
 * 价格模型的系统参数
 */
public class MsbdDbParamServiceHelper {

	/**
	 * 布尔型参数；未设置时返回null
	 *
	 * @param key 参数标识，如 QUOTE_JOIN_FILTER_V4
	 */
	public static Boolean getBoolean(String key) {
		String value = System.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		// A missing or blank value gives null, and any trimmed value other than "true" (case
		// ignored) gives false.
		return Boolean.valueOf(value.trim());
	}
}
