// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Before a tree list queries its rows: the filters that follow from the tree. */
public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> filters;

    public BuildTreeListFilterEvent(Object source, List<QFilter> filters) {
        super(source);
        this.filters = filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
