// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.get().newId();
    }
}
