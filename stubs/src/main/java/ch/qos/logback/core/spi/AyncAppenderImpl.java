// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package ch.qos.logback.core.spi;

import java.time.format.DateTimeFormatter;

/** Supplied by the host platform: the date-time format of its logs. */
public class AyncAppenderImpl {
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
