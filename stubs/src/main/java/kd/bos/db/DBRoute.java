// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.db;

/** A database route; every route points at the stand-in's one database. */
public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
