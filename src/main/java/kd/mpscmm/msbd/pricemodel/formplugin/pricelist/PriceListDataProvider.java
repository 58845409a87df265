/*
 * List data provider that sets a filter given at construction on its query builder before each
 * page fetch, so only matching rows are returned.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * @description 按自定义过滤条件查询列表数据
 **/
public class PriceListDataProvider extends ListDataProvider {

    private QFilter customizedQfilter;

    public PriceListDataProvider(QFilter qFilter) {
        this.customizedQfilter =qFilter;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Replaces the builder's filters with the stored filter on each call.
        getQueryBuilder().setFilters(customizedQfilter.toArray());
        return super.getData(start,limit);
    }

    protected boolean isRegisterProperty() {
        return true;
    }

}
