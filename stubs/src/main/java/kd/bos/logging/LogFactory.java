// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
