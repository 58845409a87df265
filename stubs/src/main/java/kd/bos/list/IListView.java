// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list;

import java.util.List;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The main orgs chosen in the list's org filter. */
    List<Long> getSelectedMainOrgIds();
}
