// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.mvc.list;

import kd.bos.orm.query.QFilter;

/** What a list queries: entity, fields, filters and order. */
public class ListQueryBuilder {
    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    public ListQueryBuilder(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
