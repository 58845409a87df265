/*
 * String and key helpers for the pricing process. They build and reverse the column aliases that
 * tell bill fields (LEFT) from price source fields (RIGHT), build row and entry keys from data set
 * rows, and parse saved condition JSON into a filter builder.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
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
        // replaceAll takes a regex, hence the escaped dot, and every dot is replaced. Example:
        // org.number gives LEFT + org__number.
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
        // An alias without the RIGHT prefix is still converted. The round trip holds only for
        // field names with no double underscore of their own, since every __ becomes a dot.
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

    /**
     * 取价行的键：主键别名列的值以 "__" 连接，即 单据主键 或 单据主键__分录主键__分录序号
     */
    public static String generateRowKey(PriceEntityKeyInfo quoteKeyInfo, Row row) {
        List<String> values = new ArrayList<>(3);
        for (String field : quoteKeyInfo.getLEFTIDFIELDS()) {
            // String.valueOf turns a missing or null column into the text null, and the order
            // follows LEFTIDFIELDS. Example: bill 100, entry 200 and seq 1 give 100__200__1.
            values.add(String.valueOf(row.get(field)));
        }
        return String.join("__", values);
    }

    /**
     * 生成主键信息：分录主键$$价格字段；没有取价分录或分录主键为空时返回null
     *
     * @param quoteKeyInfo 分录主键信息
     */
    public static String generateKey(PriceEntityKeyInfo quoteKeyInfo, Row row, String priceField) {
        // A zero entry count or no entry id alias means no entry-level key exists. Example: entry
        // id 200 and priceField price give 200$$price.
        if (quoteKeyInfo.getEntryCount() == 0 || StringUtils.isEmpty(quoteKeyInfo.getLEFT_BILLENTRY_ID())) {
            return null;
        }
        Object entryId = row.get(quoteKeyInfo.getLEFT_BILLENTRY_ID());
        if (entryId == null) {
            return null;
        }
        return new StringBuilder(entryId.toString()).append("$$").append(priceField).toString();
    }

    /**
     * 把保存的条件（条件JSON）按实体解析为过滤条件；条件为空或没有条件行时返回null
     */
    public static FilterBuilder convertFullStringToQFilter(String conditionJson, String entityType) {
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityType), condition);
        // buildFilter must run before getQFilter, which is read to detect a condition with no
        // rows.
        builder.buildFilter();
        if (builder.getQFilter() == null) {
            return null;
        }
        return builder;
    }
}
