// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

/** References to several records of another entity; a form's value is the collection of the records. */
public class MulBasedataProp extends BasedataProp {
}
