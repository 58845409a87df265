package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 取价字段别名等公共方法
 */
public class PriceHelper {

    /**
     * 取价单据字段别名：a.b.c 的别名为 LEFT + "a__b__c"；空字段返回空串
     */
    public static String getLeftName(String field) {
        if (StringUtils.isEmpty(field)) {
            return "";
        }
        return PriceConst.LEFT + field.replaceAll("\\.", "__");
    }

    /**
     * 价格来源字段别名：a.b 的别名为 RIGHT + "a__b"；空字段返回空串
     */
    public static String getRightName(String field) {
        if (StringUtils.isEmpty(field)) {
            return "";
        }
        return PriceConst.RIGHT + field.replaceAll("\\.", "__");
    }

    /**
     * 由价格来源字段别名还原字段：RIGHT + "a__b" 还原为 a.b；空字段的别名还原为空串
     */
    public static String backRightName(String alias) {
        if (StringUtils.isEmpty(alias)) {
            return "";
        }
        String field = alias.startsWith(PriceConst.RIGHT) ? alias.substring(PriceConst.RIGHT.length()) : alias;
        return field.replaceAll("__", ".");
    }

    /**
     * 由单个过滤条件重建过滤条件列表（嵌套条件由使用方递归展开）
     */
    public static List<QFilter> transferToQFilters(QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }
}
