// Stand-in for the Kingdee Cosmic platform class of this name: a filter and an order for a list's query.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final QFilter filter;
    private final String orderBy;

    public FilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public QFilter getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
