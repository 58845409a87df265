// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

/** String values a page keeps across its requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
