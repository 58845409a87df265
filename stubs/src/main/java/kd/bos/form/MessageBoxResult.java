// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

/** The answer to a confirm: Yes for OK or Yes, No for Cancel or No. */
public enum MessageBoxResult {
    Yes, No
}
