// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.util;

/** The same string helpers as kd.bos.dataentity.utils.StringUtils (isEmpty, isNotEmpty, equals are called here). */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
