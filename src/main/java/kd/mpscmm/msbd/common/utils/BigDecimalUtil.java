/*
 * Zero test for decimals that tolerates null; signum ignores scale, so 0.00 counts as blank too.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

	/**
	 * True for null or zero: a decimal field left empty holds zero.
	 */
	public static boolean isBlank(BigDecimal value) {
		return value == null || value.signum() == 0;
	}
}
