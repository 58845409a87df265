/*
 * Moves a date to the last second of its day, keeping the calendar date.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * The same day at 23:59:59; null stays null.
	 */
	public static Date getEndOfDay(Date date) {
		if (date == null) {
			return null;
		}
		// Uses the default time zone, so the day boundary is the JVM's own.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
