// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
