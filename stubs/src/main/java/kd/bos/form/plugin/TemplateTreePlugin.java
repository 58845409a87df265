// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

/** Tree list plug-in whose tree the host builds from the list's group property. */
public class TemplateTreePlugin extends StandardTreeListPlugin {
}
