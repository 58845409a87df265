// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.dataentity.resource;

/** Returns the default text; with arguments, formatted with them. */
public class ResManager {
    public static String loadKDString(String text, String key, String group, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
