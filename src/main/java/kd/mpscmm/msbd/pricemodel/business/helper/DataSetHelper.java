package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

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
        MainEntityType mainType = entityType;
        EntityType levelType = entityType;
        for (int i = 0; i < paths.length; i++) {
            if (levelType == null) {
                return null;
            }
            IDataEntityProperty property = levelType.findProperty(paths[i]);
            if (property == null || i == paths.length - 1) {
                return property;
            }
            if (property instanceof EntryProp) {
                levelType = mainType.getAllEntities().get(property.getName());
            } else if (property instanceof BasedataProp) {
                mainType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                levelType = mainType;
            } else {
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
            return value instanceof DynamicObject ? getValue(paths, index + 1, (DynamicObject) value, dataType) : null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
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
        return Arrays.asList(dataSet.getRowMeta().getFieldNames()).contains(field);
    }

    /**
     * 数据集中存在的字段，保持原顺序
     */
    public static List<String> getIncludeFields(List<String> fields, DataSet dataSet) {
        List<String> fieldNames = Arrays.asList(dataSet.getRowMeta().getFieldNames());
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
        return new StringBuilder("'").append(value.replace("'", "''")).append("'").toString();
    }

    /**
     * 由行数据创建数据集
     */
    public static DataSet createDataSet(String algoKey, RowMeta rowMeta, List<Object[]> rows) {
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }
}
