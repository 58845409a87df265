/*
 * Validates price list, price list application and price list maintenance bills before an
 * operation runs, and only when the validation context holds no earlier errors. For each bill that
 * has a dimension, the entry rows go through three checks in order: empty dimension fields,
 * effective date against expiry date, and price floor, ceiling and tax-inclusive price relations.
 * Only when all three pass is a unique price key built for each row. The keys are first checked
 * for duplicates inside the bill, then queried against stored price lists and, if nothing clashes
 * there, against maintenance bills that are not yet valid. Instance fields carry the resolved
 * entity ids and the per-bill key, id and row-number collections between these steps.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.pricelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.ValidEnum;

/**
 * <p>
 *
 * @Description : 价目表/价目表申请单/价目表维护申请单的后台校验逻辑：必填维度、价格日期、限价以及价格唯一性
 * </p>
 * <p>
 */
public class DimensionPriceUniqueValidator extends AbstractValidator {

    /**
     * 价目表实体标识
     */
    private String priceListEntityId;
    /**
     * 价目表维护申请实体标识
     */
    private String priceListAdjustEntityId;
    /**
     * 用于存储单据体所有价格key
     */
    private Set<String> priceKeySet = new HashSet<>(16);
    /**
     * 相同key的id去重集合, 存在则说明是同一单据数据
     */
    private Set<Long> priceListIdSet = new HashSet<>(16);
    /**
     * key与行的映射，用于提示消息
     */
    private Map<String, Integer> priceKeyRowMap = new HashMap<>(16);
    /**
     * 根据priceKey 批量判断是否存在，priceKeySet.size > MAX_PRICE_KEY_SIZE 时，分批执行.
     */
    private int MAX_PRICE_KEY_SIZE = 10000;
    /**
     * 分批判断时，单批次的数量
     */
    private int BATCH_SIZE = 10;
    /**
     * 执行校验
     */
    @Override
    public void validate() {
        //额外唯一键字段
        Set<String> extraKeyFieldList = DimensionPriceAdjustHelper.getExtraFieldList(this.getOption(), this.entityKey);
        // 在还有错误信息时，不进行校验
        ValidateResultCollection validateResults = this.validateContext == null ? null : this.validateContext.getValidateResults();
        // A missing context counts as having no errors. Any error already in the shared result
        // collection skips every check below for the whole batch.
        if (validateResults == null || validateResults.getValidateErrors().size() == 0) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityKey);
            // Must run before any key lookup, because it sets priceListEntityId and
            // priceListAdjustEntityId, which the two query methods read from.
            initPriceListAdjustRel(dataEntityType);
            // 根据实体标识和维度缓存对应的维度字段，减少重复查询
            Map<String, Set<String>> dimensionCache = new HashMap<>();
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();
                DynamicObject dimension = bill.getDynamicObject("dimension");
                //维度不为空时才进行校验
                if (dimension != null) {
                    DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
                    // The cache key joins the entity key and the dimension id, so an entity key
                    // with dimension 1001 becomes "<entityKey>_1001". Bills in one batch that
                    // share a dimension resolve their fields once.
                    String cacheKey = new StringBuilder(entityKey).append("_").append(dimension.getLong("id")).toString();
                    //获取上下文准确维度字段
                    Set<String> dimensionFields = dimensionCache.computeIfAbsent(cacheKey,
                            k -> DimensionPriceAdjustHelper.getAccurateDimensionFields(entityKey, dimension));
                    // 先判断不能为空的字段是否为空
                    boolean isValid = checkValueIsNull(dataEntityType, data, dimensionFields, billEntry)
                            // 验证价格生效日期是否小于等于失效日期
                            && checkPriceDate(dataEntityType, billEntry, data)
                            // 校验价格的最高限价、最低限价以及含税单价逻辑
                            && checkPriceLimit(dataEntityType, billEntry, data);
                    // The && chain short-circuits: date checks run only when no required field is
                    // empty, and limit checks only when the dates pass. A bill therefore reports
                    // messages from its first failing stage only, and uniqueness is checked only
                    // when all three pass.
                    if (isValid) {
                        // Returns null when two rows of this bill share a key, and then no
                        // database lookup is done.
                        Set<String> priceKeySet = checkPriceKeyUnique(dataEntityType, bill, dimensionFields, data,extraKeyFieldList);
                        if (!CommonUtils.isNull(priceKeySet)) {
                            // 价目表中不存在重复时，再校验价目表维护申请单
                            boolean isExist = checkDimensionPriceListExist(priceKeySet, data);
                            // The maintenance-bill lookup runs only when no stored price list row
                            // clashed.
                            if (!isExist) {
                                checkDimensionPriceAdjustExist(priceKeySet, data);
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * 检查不能为空的字段是否为空
     *
     * @param dataEntityType  数据实体类型
     * @param data            数据实体
     * @param dimensionFields 维度字段
     * @param billEntry       单据分录
     * @return 是否通过校验
     */
    private boolean checkValueIsNull(MainEntityType dataEntityType, ExtendedDataEntity data, Set<String> dimensionFields, DynamicObjectCollection billEntry) {
        // Every entry row is checked against every dimension field, so one bill can collect
        // several messages. An empty entry list passes.
        boolean resultOK = true;
        if (billEntry.size() > 0) {
            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entry = billEntry.get(i);
                for (String field : dimensionFields) {
                    // 取字段路径的首段作为分录字段标识
                    String[] listFieldParts = field.split("\\.");
                    String actualSign = listFieldParts[0];
                    Object dimMemValue = entry.get(actualSign);
                    // Only the first segment of the field path is described. A path like
                    // "material.number" is looked up and named as "material".
                    String actualSignName = QuoteOtherHelper.getFieldDes(dataEntityType, actualSign);
                    // Row numbers in the message are 1-based, so the first entry is reported as
                    // row 1.
                    if (CommonUtils.isNull(dimMemValue)) {
                        addMessage(data,
                                ResManager.loadKDString("第%1$s行%2$s不能为空，请检查。", "PMP-D-080886", "mpscmm-msbd-pricemodel",
                                        i + 1 , actualSignName));
                        resultOK = false;
                    }
                }
            }
        }
        return resultOK;
    }
    /**
     * 初始化使用哪个实体进行校验，价目表和价目表维护申请单都需要校验，只是取的单据实体不同
     *
     * @param dataEntityType 数据实体类型
     */
    private void initPriceListAdjustRel(MainEntityType dataEntityType) {
        // Resolves the pair of entities the lookups read: the price list entity and its
        // maintenance-application entity. The branch is chosen by the current entity's inherit
        // path, and any helper lookup that returns empty aborts the validation with this message.
        String msg = ResManager.loadKDString("未初始化维度价目表和价目表申请单之间的实体关系。", "PMP-W-632685", "mpscmm-msbd-pricemodel");
        if (dataEntityType.getInheritPath().contains("5238PFCNV0QN")) {
            // 当前是价目表维护申请单调用的逻辑
            priceListEntityId = DimensionPriceAdjustHelper.getPriceListEntityByAdjustEntity(entityKey);
            priceListAdjustEntityId = entityKey;
            if (StringUtils.isEmpty(priceListEntityId)) {
                throw new KDBizException(msg);
            }
        } else if (dataEntityType.getInheritPath().contains("50ST+2NBS5S1")) {
            // 当前是价目表申请单调用的逻辑
            priceListEntityId = DimensionPriceAdjustHelper.getPriceListEntityByApplyEntity(entityKey);
            if (StringUtils.isEmpty(priceListEntityId)) {
                throw new KDBizException(msg);
            }
            // In this branch both ids come from helper lookups, chained: first the price list from
            // the application entity, then the adjust entity from that price list.
            priceListAdjustEntityId = DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity(priceListEntityId);
            if (StringUtils.isEmpty(priceListAdjustEntityId)) {
                throw new KDBizException(msg);
            }
        } else {
            //传递的是价目表实体
            priceListAdjustEntityId = DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity(entityKey);
            if (StringUtils.isEmpty(priceListAdjustEntityId)) {
                throw new KDBizException(msg);
            }
            priceListEntityId = entityKey;
        }
    }
    /**
     * 校验是否唯一
     * @param dataEntityType  数据实体类型
     * @param bill            当前单据
     * @param dimensionFields 维度字段
     * @param data            数据实体
     * @param extraKeyFieldList 额外唯一键字段
     * @return 单据体所有价格key，存在重复时返回null
     */
    private Set<String> checkPriceKeyUnique(MainEntityType dataEntityType, DynamicObject bill,
                                            Set<String> dimensionFields, ExtendedDataEntity data,
                                            Set<String> extraKeyFieldList) {
        // Org and dimension are read without null checks. The validate loop only calls this for
        // bills whose dimension is non-null.
        Long orgId = bill.getDynamicObject("org").getLong("id");
        Long rowDimensionId = bill.getDynamicObject("dimension").getLong("id");
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
        // Cleared for each bill, so that keys and ids from a previous bill in the batch neither
        // flag nor exempt this bill's rows.
        priceKeySet.clear();
        priceListIdSet.clear();
        int rowNum = 1;
        DataType dataType = new StringType();
        //额外维度key
        StringBuilder extraKeyBuilder = DimensionPriceAdjustHelper.genDimensionKey(extraKeyFieldList, dataType, bill);
        for (DynamicObject entry : billEntry) {
            // 校验重复
            Long pricelistentryid = dataEntityType.getInheritPath().contains("5238PFCNV0QN") ? entry.getLong("pricelistentryid") : entry.getLong("id");
            Long priceListTypeId = entry.getDynamicObject("pricelisttype").getLong("id");
            // A missing row currency contributes 0 to the key.
            Long currencyId = entry.getDynamicObject("rowcurrency") == null ? 0L : entry.getDynamicObject("rowcurrency").getLong("id");
            // 行维度key
            StringBuilder dimensionKeyBuilder = DimensionPriceAdjustHelper.genDimensionKey(dimensionFields, dataType, entry);
            Long priceEffectTime;
            Long priceExpiryTime;
            if (dataEntityType.getInheritPath().contains("5238PFCNV0QN")) {
                // Dates become whole seconds since the epoch, and an empty date becomes 0. For
                // example, 86400500 ms becomes 86400, so two dates within the same second give the
                // same key part.
                priceEffectTime = CommonUtils.isNull(entry.getDate("priceeffecttime_adj")) ? 0L
                        : entry.getDate("priceeffecttime_adj").getTime() / 1000L;
                priceExpiryTime = CommonUtils.isNull(entry.getDate("priceexpirytime_adj")) ? 0L
                        : entry.getDate("priceexpirytime_adj").getTime() / 1000L;
            } else {
                priceEffectTime = CommonUtils.isNull(entry.getDate("priceeffecttime")) ? 0L
                        : entry.getDate("priceeffecttime").getTime() / 1000L;
                priceExpiryTime = CommonUtils.isNull(entry.getDate("priceexpirytime")) ? 0L
                        : entry.getDate("priceexpirytime").getTime() / 1000L;
            }
            // 价格唯一键
            String priceKey;
            // The two genUniqueKey overloads differ only in whether the extra header fragment is
            // included.
            if (extraKeyBuilder.length() > 0) {
                //存在额外唯一键字段时，将其一并拼入唯一键
                priceKey = DimensionPriceAdjustHelper.genUniqueKey(orgId, extraKeyBuilder, priceListTypeId, rowDimensionId, dimensionKeyBuilder, currencyId, priceEffectTime, priceExpiryTime);
            } else {
                priceKey = DimensionPriceAdjustHelper.genUniqueKey(orgId, priceListTypeId, rowDimensionId, dimensionKeyBuilder, currencyId, priceEffectTime, priceExpiryTime);
            }
            //set的add默认不允许重复元素，返回false
            if (!priceKeySet.add(priceKey)) {
                addMessage(data, ResManager.loadKDString("第%1$s行在同一组织+价格类型+价格维度+价格维度对应的值+计量单位+币种+价格生效时间+价格失效时间存在重复的价格，请修改！",
                        "PMP-W-087148", "mpscmm-msbd-pricemodel", rowNum));
                return null;
            }
            priceListIdSet.add(pricelistentryid);
            // 记录key对应的行号，用于提示信息
            priceKeyRowMap.put(priceKey, rowNum);
            rowNum++;
        }
        return priceKeySet;
    }
    /**
     * 根据key值判断价目表是否存在
     *
     * @param priceKeySet 价格关键字集合
     * @param data        数据实体
     */
    private boolean checkDimensionPriceListExist(Set<String> priceKeySet, ExtendedDataEntity data) {
        // Builds one ORM input per key batch and reads all of them as a single dataset from the
        // price list entity, selecting only id and the unique key.
        List<Input> inputs = new ArrayList<>(4);
        String selectFields = "id,priceuniquekey";
        String priceUniqueKey = "priceuniquekey";
        // Above MAX_PRICE_KEY_SIZE keys, the key list is split with CommonUtils.partition into
        // lists of BATCH_SIZE, with one IN filter per list. Up to the limit, a single IN filter
        // covers every key.
        if (priceKeySet.size() > MAX_PRICE_KEY_SIZE) {
            List<List<String>> partition = CommonUtils.partition(new ArrayList<>(priceKeySet), BATCH_SIZE);
            for (List<String> priceKeyList : partition) {
                QFilter filter = new QFilter(priceUniqueKey, "in", priceKeyList);
                OrmInput input = new OrmInput("DimensionPriceUniqueValidator_checkDimensionPriceListExist", priceListEntityId, selectFields, filter.toArray());
                inputs.add(input);
            }
        } else {
            QFilter filter = new QFilter(priceUniqueKey, "in", priceKeySet);
            OrmInput input = new OrmInput("DimensionPriceUniqueValidator_checkDimensionPriceListExist", priceListEntityId, selectFields, filter.toArray());
            inputs.add(input);
        }
        boolean isExist = false;
        // Try-with-resources closes the dataset even when reading a row throws.
        try (DataSet dataSet = Algo.create(priceListEntityId).createDataSet(inputs.toArray(new Input[0]))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String priceUniqueKeyValue = row.getString(priceUniqueKey);
                Long priceId = row.getLong("id");
                // A stored row whose id is one of this bill's own entry ids is the same data being
                // saved again, not a clash.
                if (priceListIdSet.contains(priceId)) {
                    continue;
                }
                Integer rowNum = priceKeyRowMap.get(priceUniqueKeyValue);
                addMessage(data, ResManager.loadKDString("第%1$s行在同一组织+价格类型+价格维度+价格维度对应的值+计量单位+币种+价格生效时间+价格失效时间存在重复的价格，请修改！",
                        "PMP-W-087148", "mpscmm-msbd-pricemodel", rowNum));
                // Each clashing stored row adds its own message. The result turns true once any
                // clash is found.
                isExist = true;
            }
        }
        return isExist;
    }
    /**
     * 根据key值判断价目表维护申请单中是否存在未生效的数据
     *
     * @param priceKeySet 价格关键字集合
     * @param data        数据实体
     */
    private boolean checkDimensionPriceAdjustExist(Set<String> priceKeySet, ExtendedDataEntity data) {
        // Batches keys like the price list check, but reads entry rows of the
        // maintenance-application entity. Both filters are applied, so only bills whose
        // validstatus equals the UNVALID value match.
        List<Input> inputs = new ArrayList<>(4);
        String selectFields = "entryentity.id,entryentity.priceuniquekey,entryentity.pricelistentryid";
        QFilter statusFilter = new QFilter("validstatus", "=", ValidEnum.UNVALID.getValue());
        if (priceKeySet.size() > MAX_PRICE_KEY_SIZE) {
            List<List<String>> partition = CommonUtils.partition(new ArrayList<>(priceKeySet), BATCH_SIZE);
            for (List<String> priceKeyList : partition) {
                QFilter keyFilter = new QFilter("entryentity.priceuniquekey", "in", priceKeyList);
                OrmInput input = new OrmInput("DimensionPriceUniqueValidator_checkDimensionPriceAdjustExist", priceListAdjustEntityId, selectFields, new QFilter[]{keyFilter, statusFilter});
                inputs.add(input);
            }
        } else {
            QFilter keyFilter = new QFilter("entryentity.priceuniquekey", "in", priceKeySet);
            OrmInput input = new OrmInput("DimensionPriceUniqueValidator_checkDimensionPriceAdjustExist", priceListAdjustEntityId, selectFields, new QFilter[]{keyFilter, statusFilter});
            inputs.add(input);
        }
        boolean isExist = false;
        try (DataSet dataSet = Algo.create(priceListAdjustEntityId).createDataSet(inputs.toArray(new Input[0]))) {
            // Set from whether the query returned any row at all, before rows of this bill are
            // skipped.
            isExist = dataSet.hasNext();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String priceUniqueKey = row.getString("entryentity.priceuniquekey");
                // Here the exempting id is the entry's pricelistentryid, so maintenance rows that
                // point at an entry of this bill are skipped.
                Long priceListId = row.getLong("entryentity.pricelistentryid");
                if (priceListIdSet.contains(priceListId)) {
                    continue;
                }
                Integer rowNum = priceKeyRowMap.get(priceUniqueKey);
                addMessage(data, ResManager.loadKDString("第%1$s行在同一组织+价格类型+价格维度+价格维度对应的值+计量单位+币种+价格生效时间+价格失效时间存在重复的价格，请修改！",
                        "PMP-W-087148", "mpscmm-msbd-pricemodel", rowNum));
            }
        }
        return isExist;
    }
    /**
     * 验证生效日期是否小于等于失效日期
     * 并给出提示文案
     *
     * @param dataEntityType   数据类型
     * @param billEntry        单据分录
     * @param extendedDataEntity 扩展数据实体
     * @return 是否通过校验
     */
    private boolean checkPriceDate(MainEntityType dataEntityType, DynamicObjectCollection billEntry, ExtendedDataEntity extendedDataEntity) {
        // Every row is checked, with one message for each row whose expiry date falls before its
        // effective date. Equal dates pass.
        boolean isValid = true;
        int rowNum = 1;
        for (DynamicObject entry : billEntry) {
            Date priceEffectTime;
            Date priceExpiryTime;
            // Entities on the adjust inherit path keep their dates in the _adj fields. Other
            // entities use the plain fields.
            if (dataEntityType.getInheritPath().contains("5238PFCNV0QN")) {
                priceEffectTime = entry.getDate("priceeffecttime_adj");
                priceExpiryTime = entry.getDate("priceexpirytime_adj");
            } else {
                priceEffectTime = entry.getDate("priceeffecttime");
                priceExpiryTime = entry.getDate("priceexpirytime");
            }
            if (priceExpiryTime.before(priceEffectTime)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("分录第“%s”行价格生效日期需小于等于价格失效日期。",
                        "MSBD-W-057262", "mpscmm-msbd-pricemodel", rowNum));
                isValid = false;
            }
            rowNum++;
        }
        return isValid;
    }
    /**
     * 验证最高限价、最低限价、含税单价逻辑关系
     * 并给出提示文案
     *
     * @param dataEntityType   数据类型
     * @param billEntry        单据分录
     * @param extendedDataEntity 扩展数据实体
     * @return 是否通过校验
     */
    private boolean checkPriceLimit(MainEntityType dataEntityType, DynamicObjectCollection billEntry, ExtendedDataEntity extendedDataEntity) {
        // Each amount becomes 0 when reading it throws or returns null. A zero ceiling or floor
        // switches off the rules that use it as a limit.
        boolean isValid = true;
        int rowNum = 1;
        for (DynamicObject entry : billEntry) {
            BigDecimal pricefloor;
            BigDecimal priceceiling;
            BigDecimal priceandtax;
            if (dataEntityType.getInheritPath().contains("5238PFCNV0QN")) {
                try {
                    pricefloor = entry.getBigDecimal("pricefloor_adj");
                } catch (Exception e) {
                    pricefloor = BigDecimal.ZERO;
                }
                try {
                    priceceiling = entry.getBigDecimal("priceceiling_adj");
                } catch (Exception e) {
                    priceceiling = BigDecimal.ZERO;
                }
                try {
                    priceandtax = entry.getBigDecimal("priceandtax_adj");
                } catch (Exception e) {
                    priceandtax = BigDecimal.ZERO;
                }
            } else {
                try {
                    pricefloor = entry.getBigDecimal("pricefloor");
                } catch (Exception e) {
                    pricefloor = BigDecimal.ZERO;
                }
                try {
                    priceceiling = entry.getBigDecimal("priceceiling");
                } catch (Exception e) {
                    priceceiling = BigDecimal.ZERO;
                }
                try {
                    priceandtax = entry.getBigDecimal("priceandtax");
                } catch (Exception e) {
                    priceandtax = BigDecimal.ZERO;
                }
            }
            if (null == priceceiling) {
                priceceiling = BigDecimal.ZERO;
            }
            if (null == pricefloor) {
                pricefloor = BigDecimal.ZERO;
            }
            if (null == priceandtax) {
                priceandtax = BigDecimal.ZERO;
            }
            // A floor above a positive ceiling fails the row. For example, floor 12 with ceiling
            // 10 fails, while ceiling 0 means no ceiling and any floor passes.
            if (priceceiling != null && pricefloor != null && priceceiling.compareTo(BigDecimal.ZERO) > 0&& pricefloor.compareTo(priceceiling) > 0) {
                addMessage(extendedDataEntity, ResManager.loadKDString("分录第“%s”行最高限价应大于等于最低限价。",
                        "MSBD-W-601474", "mpscmm-msbd-pricemodel", rowNum));
                isValid = false;
            }
            // A tax-inclusive price above a positive ceiling adds a message, for example price 11
            // with ceiling 10.
            if (priceceiling != null && priceandtax != null && priceceiling.compareTo(BigDecimal.ZERO) > 0&& priceandtax.compareTo(priceceiling) > 0) {
                addMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("分录第“%s”行含税单价应小于等于最高限价。",
                                "MSBD-W-353458", "mpscmm-msbd-pricemodel"), rowNum));
            }
            // A tax-inclusive price below a positive floor adds a message. For example, price 8
            // with floor 9 is reported, while floor 0 reports nothing.
            if (pricefloor != null && priceandtax != null&& pricefloor.compareTo(BigDecimal.ZERO) > 0&& priceandtax.compareTo(pricefloor) < 0) {
                addMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("分录第“%s”行含税单价应大于或等于最低限价。",
                                "MSBD-W-667102", "mpscmm-msbd-pricemodel"), rowNum));
            }
            rowNum++;
        }
        return isValid;
    }

}
