// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/** Fetches a page of a list's rows through its query builder. */
public class ListDataProvider {
    private ListQueryBuilder queryBuilder;

    public ListQueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(ListQueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        ListQueryBuilder b = queryBuilder;
        DynamicObjectCollection all = QueryServiceHelper.query(b.getEntityName(), b.getSelectFields(), b.getFilters(),
                b.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
