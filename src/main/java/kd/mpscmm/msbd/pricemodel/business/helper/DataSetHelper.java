/*
 * Turns pricing bills, or row maps, into in-memory data sets whose columns are named by alias, and
 * resolves dotted field paths against entity metadata and data. Both builders copy the dimension
 * lists, append the key columns through addIdFields, fill one Object[] per row and hand the rows
 * to the private toDataSet, which infers each column's type. getValue walks paths in bill data and
 * is reused by the map builder for values nested inside base data.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 取价数据集公共方法
 */
public class DataSetHelper {

    /**
     * 按字段全路径（如 entryentity.material.masterid）逐级查找属性，经过分录和基础资料；找不到返回null
     */
    public static IDataEntityProperty findPropertys(MainEntityType entityType, String fullPath) {
        if (entityType == null || StringUtils.isEmpty(fullPath)) {
            return null;
        }
        String[] paths = fullPath.split("\\.");
        // mainType is the entity whose entries can be reached at the current step, and levelType
        // the one whose properties are looked up; the two differ once an entry has been entered.
        MainEntityType mainType = entityType;
        EntityType levelType = entityType;
        for (int i = 0; i < paths.length; i++) {
            if (levelType == null) {
                return null;
            }
            IDataEntityProperty property = levelType.findProperty(paths[i]);
            // The last segment is returned whatever its kind, so a path may end on an entry or
            // base data field.
            if (property == null || i == paths.length - 1) {
                return property;
            }
            // Example for entryentity.material.masterid: entryentity is an entry, so material is
            // looked up in that entry; material is base data, so masterid is looked up in the
            // material entity and returned.
            if (property instanceof EntryProp) {
                levelType = mainType.getAllEntities().get(property.getName());
            } else if (property instanceof BasedataProp) {
                mainType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                levelType = mainType;
            } else {
                // A plain field cannot be walked through, so the next step returns null.
                levelType = null;
            }
        }
        return null;
    }

    /**
     * 属性对应的数据集类型：数值为BigDecimalType，文本为StringType，其他返回null
     */
    public static DataType transferDataType(IDataEntityProperty property) {
        if (property == null || property.getPropertyType() == null) {
            return null;
        }
        if (BigDecimal.class.isAssignableFrom(property.getPropertyType())) {
            return DataType.BigDecimalType;
        }
        if (String.class.isAssignableFrom(property.getPropertyType())) {
            return DataType.StringType;
        }
        // Any other type, dates included, gives null.
        return null;
    }

    /**
     * 沿字段路径从index段开始逐级取值，基础资料取其主键，按dataType转换；中途为空返回null
     */
    public static Object getValue(String[] paths, int index, DynamicObject obj, DataType dataType) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(paths[index]);
        if (index < paths.length - 1) {
            // A segment that is null or a plain value before the end stops the walk with null.
            return value instanceof DynamicObject ? getValue(paths, index + 1, (DynamicObject) value, dataType) : null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Without StringType, including the null dataType that both builders pass, the raw value
        // or primary key is returned unconverted.
        if (value == null || !(dataType instanceof StringType)) {
            return value;
        }
        // 数值去掉末尾的0，使1.50与1.5得到相同的键
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    /**
     * 数据集是否包含字段
     */
    public static boolean isIncludeField(String field, DataSet dataSet) {
        // Exact, case-sensitive match against the row meta field names.
        return Arrays.asList(dataSet.getRowMeta().getFieldNames()).contains(field);
    }

    /**
     * 数据集中存在的字段，保持原顺序
     */
    public static List<String> getIncludeFields(List<String> fields, DataSet dataSet) {
        List<String> fieldNames = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        // Input order and duplicates in fields are kept; only absent names are dropped.
        List<String> includeFields = new ArrayList<>(fields.size());
        for (String field : fields) {
            if (fieldNames.contains(field)) {
                includeFields.add(field);
            }
        }
        return includeFields;
    }

    /**
     * 常量值的数据集表达式：'value'，null 为 null
     */
    public static String getDataSetValue(String value) {
        if (value == null) {
            return "null";
        }
        // Single quotes are doubled so the value stays one literal, as in O'Neil becoming
        // 'O''Neil'; null yields the bare word null, not a quoted string.
        return new StringBuilder("'").append(value.replace("'", "''")).append("'").toString();
    }

    /**
     * 由行数据创建数据集
     */
    public static DataSet createDataSet(String algoKey, RowMeta rowMeta, List<Object[]> rows) {
        // Each row must hold one value per field of rowMeta, in the same order.
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * 由取价单据构建取价数据集：列 alias[i] 取 dimensions[i] 的值，并追加主键列；
     * 有取价分录时每个分录行一行（分录字段以分录标识开头），否则每张单据一行
     */
    public static DataSet toDataSet(DynamicObject[] bills, String entityType, String[] dimensions, String[] alias,
        PriceEntityKeyInfo qccInfo) {
        // Copied so that addIdFields does not grow the caller's arrays. Fields and names stay
        // index-aligned, so alias[i] must name dimensions[i].
        List<String> fields = new ArrayList<>(Arrays.asList(dimensions));
        List<String> names = new ArrayList<>(Arrays.asList(alias));
        addIdFields(fields, names, qccInfo);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // In this branch, a bill whose entry collection is empty adds no row at all.
            if (qccInfo.getEntryCount() > 0) {
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(qccInfo.getEntryName())) {
                    rows.add(billRow(bill, entryRow, qccInfo.getEntryName(), fields));
                }
            } else {
                rows.add(billRow(bill, null, null, fields));
            }
        }
        return toDataSet(names, rows);
    }

    /**
     * 由取价行构建取价数据集：每个Map一行，键为字段全路径（如 billentry.material），基础资料取其主键；
     * 列与 toDataSet 相同
     */
    public static DataSet toDataSetByMap(List<Map<String, Object>> entryMapList, String entityType,
        List<String> dimensions, List<String> alias, PriceEntityKeyInfo qccInfo) {
        List<String> fields = new ArrayList<>(dimensions);
        List<String> names = new ArrayList<>(alias);
        addIdFields(fields, names, qccInfo);
        List<Object[]> rows = new ArrayList<>(entryMapList.size());
        for (Map<String, Object> entryMap : entryMapList) {
            // Values are read by full field path, not by alias, so map keys must match the
            // dimension and key field paths.
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.get(i);
                Object value = entryMap.get(field);
                int index = field.indexOf('.');
                // 未直接给出时，沿路径从前段的基础资料取值
                while (value == null && index > 0) {
                    Object head = entryMap.get(field.substring(0, index));
                    if (head instanceof DynamicObject) {
                        String[] paths = field.substring(index + 1).split("\\.");
                        value = getValue(paths, 0, (DynamicObject) head, null);
                    }
                    index = field.indexOf('.', index + 1);
                }
                // A value that still holds base data is reduced to its primary key, as getValue
                // does.
                row[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            rows.add(row);
        }
        return toDataSet(names, rows);
    }

    /**
     * 追加主键字段及其别名（已存在的别名不重复追加）
     */
    private static void addIdFields(List<String> fields, List<String> names, PriceEntityKeyInfo qccInfo) {
        // The two lists are paired by index, so LEFTIDFIELDS must be at least as long as IDFIELDS.
        List<String> idFields = qccInfo.getIDFIELDS();
        List<String> idAlias = qccInfo.getLEFTIDFIELDS();
        for (int i = 0; i < idFields.size(); i++) {
            // Skipping an alias that is already present avoids a duplicate column name; the key
            // field itself is then not added either.
            if (!names.contains(idAlias.get(i))) {
                fields.add(idFields.get(i));
                names.add(idAlias.get(i));
            }
        }
    }

    /**
     * 单据（及其分录行）上各字段的值
     */
    private static Object[] billRow(DynamicObject bill, DynamicObject entryRow, String entryName, List<String> fields) {
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            String[] paths = fields.get(i).split("\\.");
            // Only paths that start with the entry name and have a further segment are read from
            // the entry row, starting past the entry name. Example with entry billentry:
            // billentry.material comes from the entry row's material, and org comes from the bill.
            if (entryRow != null && paths.length > 1 && entryName.equals(paths[0])) {
                row[i] = getValue(paths, 1, entryRow, null);
            } else {
                row[i] = getValue(paths, 0, bill, null);
            }
        }
        return row;
    }

    /**
     * 行数据建数据集，列类型取各列第一个非空值的类型
     */
    private static DataSet toDataSet(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            // A column with no non-null value, or a set with no rows, stays StringType.
            DataType dataType = DataType.StringType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    // Only the first non-null value decides; later rows are not checked.
                    dataType = row[i] instanceof BigDecimal ? DataType.BigDecimalType
                        : row[i] instanceof Long ? DataType.LongType
                        : row[i] instanceof Integer ? DataType.IntegerType
                        : row[i] instanceof Boolean ? DataType.BooleanType
                        : row[i] instanceof Date ? DataType.DateType : DataType.StringType;
                    break;
                }
            }
            fields[i] = new Field(names.get(i), dataType);
        }
        return createDataSet("DataSetHelper", new RowMeta(fields), rows);
    }
}
