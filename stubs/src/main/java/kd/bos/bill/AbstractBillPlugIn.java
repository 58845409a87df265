// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
