/*
 * Resolves which quote strategies, quote schemes and calculation strategies apply to a bill type
 * at each price position, and derives from them the field lists, entry layout and DataSets used to
 * fetch prices. fetchQuoteSchemeFromST validates the requested positions and loads audited,
 * enabled strategies visible to the organisation. It keeps those validStrategy accepts and has
 * buildQuoteStrategeColl build one collection per position, linking each extra position to the one
 * before it. A position is found by matching dotted result or termination fields against the
 * bill's entry names, with headposition as the fallback, and a bill's default position is stored
 * in msbd_priceinfoinit on first use. Dimension-mode schemes name dimension keys rather than bill
 * fields, so they need the field mappings from buildBillMapping, and configuration problems are
 * reported by throwing KDBizException with localized messages.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceCalStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceSchemeGroupConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeREntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeSortEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyCalEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyEntryConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * Stateless helper: every method is static and the only field is the logger.
 */
public class QuoteHelper {

    private static final Log LOGGER = LogFactory.getLog(QuoteHelper.class);

    /**
     * 指定元数据类型，获取可用的取价策略、取价方案、计算策略信息。
     * 
     * @param type 单据
     * @return QuoteStrategeColl 取价策略集合
     */
    public static QuoteStrategeColl fetchQuoteSchemeFromST(Long orgID, String type, Map<String, Object> param) {

        // A null param becomes a fresh local map so the later get calls cannot fail; the resolved
        // default position written further down then stays in that local map, while a
        // caller-supplied map receives it.
        if (param == null) {
            param = new HashMap<>();
        }

        // 升级转换取价策略
        UpgradeQuoteSchemeHelper.updateQuoteStrategy();

        // 指定取价策略主键
        Long appoint_strategy_id = null;
        // Only a Long value selects a single strategy; an Integer or String id fails the
        // instanceof check and leaves every visible strategy in play.
        if (param.get("appoint_strategy") != null
            && param.get("appoint_strategy") instanceof Long) {
            appoint_strategy_id = (Long)param.get("appoint_strategy");
        }

        // 额外的取价位置
        Set<String> otherQuotePositions = new HashSet<>(1);
        // Entity names of the bill keyed by name; together with the pseudo-name headposition they
        // are the only accepted price positions, for both the default and the extra positions.
        Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
        // 默认取价位置
        String pricePosition = "";
        // An explicit default position must name one of the bill's entities or be headposition,
        // otherwise the call stops with a KDBizException naming the unknown key.
        if (param.get("appoint_default_priceposition") instanceof String
            && StringUtils.isNotEmpty((String)param.get("appoint_default_priceposition"))) {
            String defaultPricePosition = (String)param.get("appoint_default_priceposition");
            if (entryTypeMap.containsKey(defaultPricePosition) || "headposition".equals(defaultPricePosition)) {
                pricePosition = defaultPricePosition;
            } else {
                String message = String.format(ResManager.loadKDString("传递的默认价格位置标识%s不存在。", "QuoteHelper_9",
                    "mpscmm-msbd-pricemodel", new Object[0]), defaultPricePosition);
                throw new KDBizException(message);
            }
        }
        // 没有传递默认的取价位置，就获取默认的取价位置
        else {
            // With no explicit default, the position comes from getDefaultPricePosition counting
            // only audited and enabled schemes and strategies, and it is written back into param
            // so later steps see the same value.
            pricePosition = getDefaultPricePosition(type, true);
            param.put("appoint_default_priceposition", pricePosition);
        }

        LOGGER.info(new StringBuilder("quote type ==").append(type).append(" position ===").append(pricePosition)
            .toString());

        // 其他取价位置
        if (param != null && param.get("appoint_other_priceposition") instanceof String
            && StringUtils.isNotEmpty((String)param.get("appoint_other_priceposition"))) {
            String otherPricePositionStr = (String)param.get("appoint_other_priceposition");
            if (StringUtils.isNotEmpty(otherPricePositionStr)) {
                // Extra positions arrive as one comma-separated string; e.g.
                // ",entryA,,headposition" yields entryA and headposition, because empty tokens are
                // skipped.
                String[] otherPricePositionStrs = otherPricePositionStr.split(",");
                for (String otherPricePosition : otherPricePositionStrs) {
                    if (StringUtils.isNotEmpty(otherPricePosition)) {
                        // Each extra position is checked with the same rule as the default one,
                        // and the first unknown key aborts the call before any strategy is loaded.
                        if (!(entryTypeMap.containsKey(otherPricePosition)
                            || "headposition".equals(otherPricePosition))) {
                            String message = String.format(ResManager.loadKDString("传递的额外价格位置标识%s不存在。",
                                "QuoteHelper_10", "mpscmm-msbd-pricemodel", new Object[0]),
                                otherPricePosition);
                            throw new KDBizException(message);
                        }
                        // 过滤掉与默认取价位置相同的位置
                        if (!otherPricePosition.equals(pricePosition)) {
                            // The HashSet collapses duplicates and the default position is left
                            // out, so each extra position is built once; HashSet iteration order,
                            // not input order, decides the order in which they are chained below.
                            otherQuotePositions.add(otherPricePosition);
                        }
                    }
                }
            }
        }

        // 已审核 且启用的
        QFilter statusFilter = new QFilter("status", "=",
            StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=",
            EnableStatusEnum.ENABLE.getValue());
        // This filter matches every row and stays in force when orgID is null or 0, so no
        // organisation restriction applies in that case.
        QFilter orgIdFilter = QFilter.of("1=1");
        if (orgID != null && !orgID.equals(Long.valueOf(0L))) {
            // 组织主键
            orgIdFilter = BaseDataServiceHelper.getBaseDataFilter("plat_quotestrategy", orgID);
            orgIdFilter.or(BaseDataServiceHelper.getBaseDataFilter("pm_quotestrategy", orgID));
            orgIdFilter.or(BaseDataServiceHelper.getBaseDataFilter("sm_quotestrategy", orgID));
            orgIdFilter.or(BaseDataServiceHelper.getBaseDataFilter("cad_quotestrategy", orgID));
            orgIdFilter.or(BaseDataServiceHelper.getBaseDataFilter("pca_quotestrategy", orgID));
        }
        // 指定了取价策略
        if (appoint_strategy_id != null) {
            // The appointed id is ANDed onto the organisation filter, so it only narrows the
            // result; with no orgID the id becomes the sole restriction besides status and enable.
            orgIdFilter.and(new QFilter("id", "=", appoint_strategy_id));
        }
        // 选择字段
        StringBuilder selectFields =
            new StringBuilder("id,number,")
                .append(new StringBuilder(
                    String.join(",", QuoteStrategyConst.getSelectorList()))
                        .append(",")
                        .append(new StringBuilder(
                            String.join(",", QuoteStrategyEntryConst.getSelectorList()))));
        // Calculation-row fields are appended to the strategy and scheme-row fields so the loaded
        // strategies carry the rows that validStrategy and buildQuoteStrategeColl read without
        // another query.
        selectFields.append(',')
            .append(String.join(",", QuoteStrategyCalEntryConst.getSelectorList()));
        // Strategies are loaded ordered by number; all filters in the array must hold, so a row
        // has to pass the organisation, audit and enable filters together.
        DynamicObject[] quoteStrategys =
            BusinessDataServiceHelper.load("plat_quotestrategy", selectFields.toString(),
                new QFilter[] {orgIdFilter, statusFilter, enableFilter}, "number");
        // 过滤不适用于当前单据和取价场景的取价策略
        List<DynamicObject> validQuoteStrategys = new ArrayList<>(quoteStrategys.length);
        for (DynamicObject quoteStrategy : quoteStrategys) {
            // validStrategy keeps a strategy only if at least one scheme row or calculation row is
            // usable for this bill in the requested scene, pca or otherwise.
            if (validStrategy(type, quoteStrategy, param)) {
                validQuoteStrategys.add(quoteStrategy);
            }
        }
        // The filtered array is shared by every position built below, so the strategies are loaded
        // and filtered once per call rather than once per position.
        quoteStrategys = validQuoteStrategys.toArray(new DynamicObject[validQuoteStrategys.size()]);

        // The default-position collection is built first and is the object returned; it throws
        // when no usable scheme or calculation strategy exists for that position.
        QuoteStrategeColl quoteStrategeColl =
            buildQuoteStrategeColl(type, quoteStrategys, pricePosition, param);

        // 处理其他取价位置，逐个链接到前一个节点
        if (otherQuotePositions.size() > 0) {
            QuoteStrategeColl beforeNode = quoteStrategeColl;
            for (String otherQuotePosition : otherQuotePositions) {
                // Each extra position gets its own collection from the same strategies; because
                // buildQuoteStrategeColl throws when a position has nothing usable, one
                // unconfigured extra position aborts the whole call.
                QuoteStrategeColl otherQuoteStrategeColl =
                    buildQuoteStrategeColl(type, quoteStrategys, otherQuotePosition, param);
                // Each new collection is handed the previous node, e.g. default D with extras A
                // then B gives A.before = D and B.before = A, while the returned value stays D.
                otherQuoteStrategeColl.setBeforeStrategeColl(beforeNode);
                beforeNode = otherQuoteStrategeColl;
            }
        }

        return quoteStrategeColl;
    }

    /**
     * Builds the collection for one price position in two passes over the same strategies: quote
     * schemes first, then calculation strategies. A local map from primary key to strategy is
     * filled in the first pass, loses new-mode strategies whose conditions never name the bill,
     * and then gates the second pass and the final strategy list. Throws a KDBizException when the
     * array is empty or when neither pass registers anything for the position.
     */
    private static QuoteStrategeColl buildQuoteStrategeColl(String type, DynamicObject[] quoteStrategys,
        String pricePosition, Map<String, Object> param) {
        // 取价策略
        Map<Object, DynamicObject> quoteStrategyMap = new HashMap<>(16);

        // 定义QuoteStrategeColl对象
        QuoteStrategeColl quoteStrategeColl = new QuoteStrategeColl(type, pricePosition);

        // An empty strategy array goes straight to the final else branch, which reports that no
        // audited and enabled strategy exists for the bill.
        if (quoteStrategys.length != 0) {
            // These working lists are reused for every strategy and cleared before each use, so
            // nothing carries over from one strategy to the next.
            List<DynamicObject> conditonMatch = new ArrayList<>(16);
            // 定义校验取价方案entity
            List<DynamicObject> quoteSchemes = new ArrayList<>(16);
            // 定义检查seq对象的list
            List<QuoteStrategySeqInfo> quoteSeqInfoCheckList = new ArrayList<>(16);
            List<QuoteStrategySeqInfo> quoteSeqInfoList = new ArrayList<>(16);
            List<Long> schemePKs = new ArrayList<>(16);

            for (int t = 0; t < quoteStrategys.length; t++) {

                // 取价策略
                DynamicObject quoteStrategy = quoteStrategys[t];

                // 取价策略的模式
                boolean isNewMode = quoteStrategy.getBoolean("isnewmode");

                // Registered before the condition check so that the new-mode branch below can
                // remove it again; the map is read by the calculation pass and when the final
                // strategy list is assembled.
                quoteStrategyMap.put(quoteStrategy.getPkValue(), quoteStrategy);

                // 条件分录
                DynamicObjectCollection conditionEntry =
                    quoteStrategy.getDynamicObjectCollection("conditionentryentity");
                conditonMatch.clear();
                // 条件分录空开关
                if (conditionEntry.size() == 0) {
                    // A strategy with no condition rows gets one QuoteConditonInfo built with true
                    // under its key in the mapping, the same flag a matched condition gets.
                    QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
                    List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
                        .computeIfAbsent(quoteStrategy.getPkValue(), key -> new ArrayList<QuoteConditonInfo>());
                    quoteConditonInfos.add(quoteConditonInfo);
                } else {
                    for (int i = 0; i < conditionEntry.size(); i++) {
                        DynamicObject condition = conditionEntry.get(i);
                        String quoteBillType = "";
                        // A row without a quotebill keeps the empty string and so never equals the
                        // bill type.
                        if (condition.getDynamicObject("quotebill") != null) {
                            quoteBillType =
                                condition.getDynamicObject("quotebill").getString("number");
                        }
                        if (quoteBillType.equals(type)) {
                            conditonMatch.add(condition);
                        }
                    }
                    // QuoteConditonInfo
                    if (conditonMatch.size() > 0) {
                        // Each matching row becomes its own QuoteConditonInfo filled from that
                        // row, e.g. two rows naming the same bill put two entries in the list
                        // stored under this strategy's key.
                        conditonMatch.forEach(e -> {
                            QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
                            quoteConditonInfo.generateQuoteConditonInfo(e, type);
                            List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
                                .computeIfAbsent(quoteStrategy.getPkValue(), key -> new ArrayList<QuoteConditonInfo>());
                            quoteConditonInfos.add(quoteConditonInfo);
                        });
                    } else {
                        // 新模式下没有匹配条件的策略跳过取价
                        if (isNewMode) {
                            // In new mode, a strategy whose conditions name other bills only is
                            // dropped from the scheme loop. Its entry is also taken out of
                            // quoteStrategyMap, so the calculation loop skips it as well.
                            quoteStrategyMap.remove(quoteStrategy.getPkValue());
                            continue;
                        }
                        // In old mode a strategy whose conditions name only other bills still goes
                        // on to its schemes, but its mapping entry is a single QuoteConditonInfo
                        // built with false.
                        QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(false);
                        List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
                            .computeIfAbsent(quoteStrategy.getPkValue(), key -> new ArrayList<QuoteConditonInfo>());
                        quoteConditonInfos.add(quoteConditonInfo);
                    }
                }

                // 初始化QuoteSchemeColl对象
                QuoteSchemeColl quoteSchemeColl = new QuoteSchemeColl(quoteStrategy);

                DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("entryentity");

                // schemePKs first gathers every scheme that targets this bill or is in dimension
                // mode so their full data comes back in one query; it is refilled further down
                // with the position-filtered subset.
                schemePKs.clear();

                // 取价支持分摊取价方案
                Map<Object, DynamicObject> preSchemeMap = new HashMap<>();

                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject quoteScheme =
                        entrys.get(i).getDynamicObject("quotescheme");
                    // 空取价方案直接跳过
                    if (quoteScheme == null || quoteScheme.getDynamicObject("quoteentity") == null) {
                        // Rows with no scheme, or whose scheme has no quoteentity, cannot be
                        // matched to a bill and are ignored in both scans of the rows.
                        continue;
                    }
                    // 当前取价方案适用于输入的取价单据，或者 是分摊取价方案
                    if (type.equals(quoteScheme.getDynamicObject("quoteentity").getPkValue())
                        || isDimensionMode(quoteScheme)) {
                        // The primary key of quoteentity is compared with the bill type string, so
                        // the target is identified by entity key; dimension-mode schemes are
                        // collected whatever their target.
                        schemePKs.add((Long)quoteScheme.getPkValue());
                    }
                }

                // 获取所有的取价方案数据
                if (schemePKs.size() > 0) {
                    // With isAllActive true only audited and enabled schemes return, further
                    // narrowed by the pca scene and appoint_pricesource in param; any scheme
                    // filtered out is simply absent from preSchemeMap.
                    preSchemeMap = getActiveSchemeInfo(new ArrayList<>(schemePKs), true, param);
                }

                // 映射信息
                Map<String, Map<String, String>> quoteBillMapping = new HashMap<>();
                // 是否包含分摊取价方案
                if (hasDimensionScheme(preSchemeMap)) {
                    // When any loaded scheme is in dimension mode the current bill's field mapping
                    // is built once here; buildBillMapping throws if the bill has no enabled
                    // mapping, so such a strategy fails before its rows are matched.
                    Set<String> mustMappingBills = new HashSet<String>();
                    mustMappingBills.add(type);
                    quoteBillMapping = buildBillMapping(mustMappingBills);
                }

                // Both lists are rebuilt for the position-filtered scan; schemePKs and
                // quoteSeqInfoList grow together and stay index-aligned.
                schemePKs.clear();
                quoteSeqInfoList.clear();

                // A row passes when its scheme targets the bill or is in dimension mode and its
                // result fields resolve to this price position; a scheme missing from preSchemeMap
                // resolves to null, pricePosition.equals(null) is false, and the row is dropped.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject quoteScheme =
                        entrys.get(i).getDynamicObject("quotescheme");
                    // 空取价方案直接跳过
                    if (quoteScheme == null || quoteScheme.getDynamicObject("quoteentity") == null) {
                        continue;
                    }
                    // 当前取价方案适用于输入的取价单据，或者 是分摊取价方案
                    if ((type.equals(quoteScheme.getDynamicObject("quoteentity").getPkValue())
                        || isDimensionMode(quoteScheme))
                        && pricePosition
                            .equals(positionPriceByQuoteScheme(type, preSchemeMap.get(quoteScheme.getPkValue()),
                                quoteBillMapping.get(type)))) {
                        schemePKs.add((Long)quoteScheme.getPkValue());
                        // 预置条件
                        String preCondition = entrys.get(i)
                            .getString("preconditionjson_tag");
                        // 预置条件为空时使用旧的预置条件字段
                        String preConditionOld = entrys.get(i).getString("qu_precondition");
                        // The tag field wins when it has text; the older qu_precondition is used
                        // only when the tag is blank, e.g. a blank tag and a filled old field
                        // yield the old field's text.
                        if (StringUtils.isBlank(preCondition) && StringUtils.isNotBlank(preConditionOld)) {
                            preCondition = preConditionOld;
                        }
                        // 公式条件描述
                        String preConditionDesc =
                            entrys.get(i).getString("qu_preconditiondesc");
                        String sourceCondition = entrys.get(i)
                            .getString("pricesourceprecon_tag");
                        String sourceConditionDesc =
                            entrys.get(i).getString("pricesourceprecondesc");
                        // The sequence number is the 1-based row number among the strategy's
                        // scheme rows, kept even when earlier rows were skipped; e.g. if only rows
                        // 1 and 3 pass, they carry 1 and 3.
                        quoteSeqInfoList.add(new QuoteStrategySeqInfo(i + 1,
                            entrys.get(i).getString("terminationsign"), preCondition,
                            preConditionDesc, sourceCondition, sourceConditionDesc));
                    }
                }

                // 清空临时集合
                quoteSchemes.clear();
                quoteSeqInfoCheckList.clear();

                // 有相应的取价方案数据
                if (schemePKs.size() > 0) {
                    // 封装通用映射
                    Set<String> mustMappingBills = new HashSet<String>();
                    // preSchemeMap holds every loaded scheme of this strategy, including those
                    // resolved to other positions, so the price source bills of all its dimension
                    // schemes must have mappings.
                    preSchemeMap.forEach((k, v) -> {
                        // 收集分摊取价方案的取价来源实体类型
                        if (isDimensionMode(v)) {
                            mustMappingBills.add(v.getDynamicObject("pricesourceentity").getString("id"));
                        }
                    });
                    // The bill itself is added only when some dimension scheme exists; with an
                    // empty set buildBillMapping requires no bill and so raises no missing-mapping
                    // error.
                    if (mustMappingBills.size() > 0) {
                        mustMappingBills.add(type);
                    }
                    Map<String, Map<String, String>> billMapping = buildBillMapping(mustMappingBills);
                    // 校验取价方案是否可用
                    for (int s = 0; s < schemePKs.size(); s++) {
                        // Schemes and their sequence infos are copied together by index, so
                        // quoteSchemes.get(s) always pairs with quoteSeqInfoCheckList.get(s).
                        Object pk = schemePKs.get(s);
                        if (preSchemeMap.get(pk) != null) {
                            quoteSchemes.add(preSchemeMap.get(pk));
                            quoteSeqInfoCheckList.add(quoteSeqInfoList.get(s));
                        }
                    }

                    // 存在有效的取价方案
                    if (quoteSchemes.size() > 0) {
                        // 逐条追加
                        for (int s = 0; s < quoteSchemes.size(); s++) {

                            DynamicObject scheme = quoteSchemes.get(s);
                            // For a dimension-mode scheme the sequence info receives two mappings:
                            // the current bill's mapping as quote field mapping and the mapping of
                            // the scheme's price source entity as source field mapping.
                            QuoteStrategySeqInfo seqInfo = quoteSeqInfoCheckList.get(s);
                            // 分摊取价方案追加映射信息
                            if (isDimensionMode(scheme)) {
                                // 维度到单据字段
                                seqInfo.setQuoteFieldMapping(billMapping.get(type));
                                // 取价单据字段
                                seqInfo.setSourceFieldMapping(
                                    billMapping.get(scheme.getDynamicObject("pricesourceentity")
                                        .getString("id")));
                            }
                            // Every sequence info is stamped with the bill type and this position
                            // before applyScheme, so each applied scheme carries the context it
                            // was resolved under.
                            seqInfo.setOrigialQuoteType(type);
                            seqInfo.setPricePosition(pricePosition);
                            // Schemes are applied in the strategy's row order; the scheme
                            // collection is registered for the strategy only after at least one
                            // scheme was applied.
                            quoteSchemeColl.applyScheme(scheme, seqInfo);
                        }
                        // 接纳当前取价策略
                        quoteStrategeColl.getSchemeCollMapping().put(quoteStrategy.getPkValue(), quoteSchemeColl);
                    }
                }
                // 先执行取价方案，然后再执行计算策略判断
            }

            // 定义检查计算策略对象
            List<DynamicObject> calstrategys = new ArrayList<>(16);
            // Calculation pass, following the same reuse-and-clear pattern, with calstrategyPKs
            // and calSeqInfoList kept index-aligned.
            List<QuoteStrategySeqInfo> calSeqInfoCheckList = new ArrayList<>(16);
            List<QuoteStrategySeqInfo> calSeqInfoList = new ArrayList<>(16);
            List<Object> calstrategyPKs = new ArrayList<>(16);

            for (int t = 0; t < quoteStrategys.length; t++) {
                // 取价策略
                DynamicObject quoteStrategy = quoteStrategys[t];
                // 新模式下没有匹配条件的策略同样跳过计算策略
                if (!quoteStrategyMap.containsKey(quoteStrategy.getPkValue())) {
                    // Strategies removed in the scheme pass are skipped here too, so their
                    // calculation rows are never read.
                    continue;
                }
                calstrategyPKs.clear();
                calSeqInfoList.clear();

                // 初始化QuoteCalcColl
                QuoteCalcColl quoteCalcColl = new QuoteCalcColl(quoteStrategy);
                // 计算策略分录
                DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("calentry");
                // 追加筛选后的计算策略到quoteCal
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject calStrategy =
                        entrys.get(i).getDynamicObject("calstrategy");
                    // quotetermsign is the row's termination field; its position decides whether
                    // the calculation strategy belongs to this price position.
                    String quoteTermSign = entrys.get(i).getString("quotetermsign");
                    // A calculation strategy is taken when it targets this bill or the expense
                    // entity and its termination field lies in this position; e.g. billentry.price
                    // with billentry an entry of the bill resolves to billentry, while a field
                    // without a dot resolves to headposition.
                    if (calStrategy != null
                        && (type.equals(calStrategy.getDynamicObject("quoteentity").getPkValue())
                            || isDimensionMode4calStrategy(calStrategy))
                        && pricePosition.equals(positionPriceByQuoteField(type, quoteTermSign))) {
                        calstrategyPKs.add(calStrategy.getPkValue());
                        // 计算策略预置条件
                        String preCondition =
                            entrys.get(i).getString("calprecondition_tag");
                        // 公式条件描述
                        String preConditionDesc = entrys.get(i).getString("calpreconditiondesc");
                        // Calculation rows have no price source condition, so those two arguments
                        // are null.
                        calSeqInfoList.add(new QuoteStrategySeqInfo(i + 1, quoteTermSign, preCondition,
                            preConditionDesc, null, null));
                    }
                }

                // 清空临时集合
                calstrategys.clear();
                calSeqInfoCheckList.clear();

                // 获取计算策略可用列表
                if (calstrategyPKs.size() > 0) {
                    // Only audited and enabled calculation strategies of the matching scene
                    // return; a key missing from the map drops its row and its sequence info
                    // together.
                    Map<Object, DynamicObject> calstrategyMap = getActiveCalcstrategyInfo(calstrategyPKs, param);
                    for (int s = 0; s < calstrategyPKs.size(); s++) {
                        Object pk = calstrategyPKs.get(s);
                        if (calstrategyMap.get(pk) != null) {
                            calstrategys.add(calstrategyMap.get(pk));
                            calSeqInfoCheckList.add(calSeqInfoList.get(s));
                        }
                    }

                    // 存在有效的计算策略
                    if (calstrategys.size() > 0) {
                        // 逐条追加
                        for (int s = 0; s < calstrategys.size(); s++) {
                            // Each sequence info is stamped with bill type and position, and
                            // applyStratege receives that same object.
                            QuoteStrategySeqInfo seqInfo = calSeqInfoCheckList.get(s);
                            seqInfo.setOrigialQuoteType(type);
                            seqInfo.setPricePosition(pricePosition);
                            quoteCalcColl.applyStratege(calstrategys.get(s), calSeqInfoCheckList.get(s));
                        }
                        // 装载数据
                        quoteCalcColl.load();
                        // load has run on the filled collection before it is registered under the
                        // strategy's primary key, so registered collections are always loaded.
                        quoteStrategeColl.getCalcCollMapping().put(quoteStrategy.getPkValue(), quoteCalcColl);
                    }
                }
            }

            // 判断取价策略是否合法
            if (quoteStrategeColl.getSchemeCollMapping().size() == 0
                && quoteStrategeColl.getCalcCollMapping().size() == 0) {
                // 提示异常
                Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
                // Reached only when neither pass registered anything; the position label is a
                // fixed text for the header, the entity's localized name for an entry, and empty
                // for any other key.
                String pricePositionName = "";
                // 取价位置是单据头
                if ("headposition".equals(pricePosition)) {
                    pricePositionName = ResManager.loadKDString("单据头", "QuoteHelper_11", "mpscmm-msbd-pricemodel",
                        new Object[0]);
                } else {
                    if (entryTypeMap.get(pricePosition) != null) {
                        pricePositionName = entryTypeMap.get(pricePosition).getDisplayName().getLocaleValue();
                    }

                }
                MainEntityType headType = EntityMetadataCache.getDataEntityType(type);
                String message =
                    String.format(
                        ResManager.loadKDString("取价组织的取价策略中未找到%1$s的%2$s的有效取价方案和计算策略。", "QuoteHelper_1",
                            "mpscmm-msbd-pricemodel", new Object[0]),
                        headType.getDisplayName().getLocaleValue(), pricePositionName);
                throw new KDBizException(message);
            }
            // Union of the strategy keys from both maps, so a strategy with both schemes and
            // calculation strategies is listed once; HashSet iteration means the list does not
            // follow the number order of the load.
            Set<Object> keySet = new HashSet<>();
            quoteStrategeColl.getSchemeCollMapping().forEach((k, v) -> {
                keySet.add(k);
            });
            quoteStrategeColl.getCalcCollMapping().forEach((k, v) -> {
                keySet.add(k);
            });
            keySet.forEach(key -> {
                // Every registered key is still in quoteStrategyMap, because only strategies
                // skipped in both passes were removed from it.
                quoteStrategeColl.getQuoteStrateges().add(quoteStrategyMap.get(key));
            });

            // 返回对象
            return quoteStrategeColl;
        } else {
            // No strategy survived loading and validStrategy, so the bill's display name is
            // reported instead of a position.
            MainEntityType headType = EntityMetadataCache.getDataEntityType(type);
            String message =
                String.format(ResManager.loadKDString("获取取价策略失败，未找到%s的已审核且启用的取价策略。", "QuoteHelper_0",
                    "mpscmm-msbd-pricemodel", new Object[0]), headType.getDisplayName().getLocaleValue());
            throw new KDBizException(message);
        }
    }

    /**
     * 从QuoteStrategeColl 中获取头、分录、过滤、和结果字段
     * 
     * @param quoteStrategeColl
     * @return PriceEntityKeyInfo 取价单据的字段信息
     */
    public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, QuoteStrategeColl quoteStrategeColl) {
        // Derives the bill's entry layout from the collection's merged dimension and result
        // fields. Each entity is compared with every field's first and second dotted segment, and
        // the first field naming it records its id and seq fields, aliases and name and adds 1 to
        // the entry count. E.g. billentry.material and billentry.subentry.qty count billentry and
        // subentry, giving 2 and the exception below.
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, EntityType> entryTypeMap = headType.getAllEntities();
        // 获取维度
        List<String> dimensions = quoteStrategeColl.mergeDimension();
        // 取价结果字段
        List<String> quoteResultSet = new ArrayList<>();
        quoteStrategeColl.mergeQuoteResult(quoteResultSet);
        // Result fields are appended to the dimension list so that an entry used only by result
        // fields still counts.
        dimensions.addAll(quoteResultSet);
        // 初始化对象
        PriceEntityKeyInfo qccInfo = new PriceEntityKeyInfo(entityType);
        List<String> entryNames = new ArrayList<>();
        entryTypeMap.forEach((k, v) -> {
            for (String dimension : dimensions) {
                // split takes a regex, so the dot is escaped; a.b.c gives three segments, of which
                // only the first two are compared, and a field without a dot is never counted.
                String[] dimensionStr = dimension.split("\\.");
                if (dimensionStr != null && dimensionStr.length > 1) {
                    // The first segment covers entry.field paths and the second covers paths whose
                    // entity sits in second place; break stops after the first hit, so one entity
                    // adds at most 1 to the count.
                    if (v.getName().equals(dimensionStr[0])) {
                        qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
                        qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
                        qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
                        qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
                        qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
                        qccInfo.setEntryName(v.getName());
                        break;
                    } else if (v.getName().equals(dimensionStr[1])) {
                        qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
                        qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
                        qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
                        qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
                        qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
                        qccInfo.setEntryName(v.getName());
                        break;
                    }
                }
            }
            // Every entity name returned by getAllEntities is collected for the head-result test
            // below.
            entryNames.add(v.getName());
        });
        // 仅支持一个分录的取价，分录过多直接提示
        if (qccInfo.getEntryCount() > 1) {
            // More than one counted entity means the schemes price on several entries, which is
            // rejected; a count of 0 is later treated as header-only pricing.
            String message = ResManager.loadKDString("取价策略中的取价方案配置了超过1个取价分录，目前不支持多分录取价。", "QuoteHelper_3",
                "mpscmm-msbd-pricemodel", new Object[0]);
            throw new KDBizException(message);
        }
        // 是否存在单据头的数据
        boolean hasHeadPriceFiled = hasHeadPriceField(quoteResultSet, entryNames);
        // True unless every result field contains some collected entity name, as worked out in
        // hasHeadPriceField.
        qccInfo.setHeadPriceField(hasHeadPriceFiled);
        // 单据的表名是否存在
        qccInfo.setHasTable(StringUtils.isNotEmpty(headType.getAlias()));
        return qccInfo;
    }

    /**
     * 返回头字段、结果字段等信息
     * 
     * @param quoteStrategeColl 取价策略集合
     * @return Map<String, Object> success 成功 false 失败
     */
    public static Map<String, Object> getHeaderAndEntryKeysWithFlag(QuoteStrategeColl quoteStrategeColl,
        PriceEntityKeyInfo qccInfo) {
        // Splits the merged dimensions into header and entry select fields and returns a map with
        // the keys header, entry, result, allresult, priceposition and success; success is true
        // whenever the method returns, since failures are thrown instead.
        Map<String, Object> map = new HashMap<>(3);
        // 获取维度
        List<String> dimensions = quoteStrategeColl.mergeDimension();
        // 分录字段和头字段
        List<String> entryProperties = new ArrayList<>();
        List<String> headerProperties = new ArrayList<>();

        // 终止标识
        List<String> terminationSignList = quoteStrategeColl.mergeTerminateSign();

        // 取价结果字段
        List<String> allResultFieldList = new ArrayList<>();
        quoteStrategeColl.mergeQuoteResult(allResultFieldList);

        // 检测取价策略的取价结果字段是否存在
        boolean isResultFieldDelete = false;

        // An empty termination list, or any empty element in it, stops the call with the message
        // below.
        if (terminationSignList.size() != 0) {
            for (String field : terminationSignList) {
                // 存在为空的取价终止字段
                if (StringUtils.isEmpty(field)) {
                    isResultFieldDelete = true;
                    break;
                }
            }
        } else {
            isResultFieldDelete = true;
        }

        if (isResultFieldDelete) {
            // 结果字段在取价方案中被删除
            String message = ResManager.loadKDString("当前取价策略中的取价终止字段在取价方案或者计算策略中已经被删除。", "QuoteHelper_4",
                "mpscmm-msbd-pricemodel", new Object[0]);
            throw new KDBizException(message);
        }

        if (qccInfo.getEntryCount() == 0) {
            // Header-only pricing: the head id field and every dimension go to the header list,
            // empty strings included, and the entry list stays empty.
            headerProperties.add(qccInfo.getHeadIDField());
            headerProperties.addAll(dimensions);
            // 补全masterid
            complete(headerProperties);
            // complete has already appended the base field for each .masterid field, e.g.
            // material.masterid adds material unless it is present.
            map.put("header", headerProperties);
            map.put("entry", entryProperties);
        } else {
            headerProperties.add(qccInfo.getHeadIDField());
            // Entry pricing: the entry id fields lead the entry list and the head id field leads
            // the header list.
            entryProperties.addAll(qccInfo.getEntryIDField());
            for (int i = 0; i < dimensions.size(); i++) {
                String dimension = dimensions.get(i);
                // Empty dimensions are dropped here; the rest are split by a substring test on the
                // entry name, e.g. with entry name billentry, billentry.material goes to the entry
                // list and org to the header list.
                if (StringUtils.isNotEmpty(dimension)) {
                    // 分录字段
                    if (dimensions.get(i).contains(qccInfo.getEntryName())) {
                        entryProperties.add(dimension);
                    }
                    // 单据头字段
                    else {
                        headerProperties.add(dimension);
                    }
                }
            }
            // 补全masterid
            complete(headerProperties);
            complete(entryProperties);
            map.put("header", headerProperties);
            map.put("entry", entryProperties);
        }
        // result holds only the termination fields, while allresult holds every result field of
        // the collection.
        map.put("result", terminationSignList);
        map.put("allresult", allResultFieldList);
        // 取价位置
        map.put("priceposition", quoteStrategeColl.getPricePosition());
        map.put("success", true);
        return map;
    }

    /**
     * 从QuoteSchemeInfo获取头、分录、过滤、和结果字段
     * 
     * @param quoteSchemeInfo
     * @return PriceSourceKeyInfo 取价来源的字段信息
     */
    public static PriceSourceKeyInfo getQuoteSrcCommonConst(String entityType, QuoteSchemeInfo quoteSchemeInfo) {
        // Collects the price source's bill number field and the entry its result fields use. The
        // number field is number for basedata and billno for bills, set only when that field has a
        // column alias and null otherwise, including for any other entity kind.
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, EntityType> entryTypeMap = headType.getAllEntities();
        // 取价来源结果字段
        List<String> results = quoteSchemeInfo.getQuoteSourceResult();
        // Results are joined into one string so each entity can be tested with a single substring
        // search.
        String allStr = String.join(",", results);
        // 初始化对象
        PriceSourceKeyInfo qccInfo = new PriceSourceKeyInfo();
        // 单据编号字段
        if (headType instanceof BasedataEntityType) {
            if (headType.getAllFields().containsKey("number")) {
                if (StringUtils
                    .isNotEmpty(headType.getAllFields().get("number").getAlias())) {
                    qccInfo.setBILLNO("number");
                } else {
                    qccInfo.setBILLNO(null);
                }
            } else {
                qccInfo.setBILLNO(null);
            }
        } else if (headType instanceof BillEntityType) {
            if (headType.getAllFields().containsKey("billno")) {
                if (StringUtils
                    .isNotEmpty(headType.getAllFields().get("billno").getAlias())) {
                    qccInfo.setBILLNO("billno");
                } else {
                    qccInfo.setBILLNO(null);
                }
            } else {
                qccInfo.setBILLNO(null);
            }
        } else {
            // 其他类型默认没有单据编号
            qccInfo.setBILLNO(null);
        }

        List<String> entryNames = new ArrayList<>();
        entryTypeMap.forEach((k, v) -> {
            // An entity counts when its name occurs anywhere in the joined result text; each hit
            // overwrites the id, seq and name values, so with several hits the last entity visited
            // wins while entryCount keeps the total.
            if (allStr.contains(v.getName())) {
                qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
                qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
                qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
                qccInfo.setEntryName(v.getName());
            }
            entryNames.add(v.getName());
        });
        return qccInfo;
    }

    /**
     * 根据取价单据数据构建DataSet
     * 
     * @param entryMapList
     * @param entityType
     * @param quoteStrategeColl
     * @param qccInfo
     * @return DataSet 构建的DataSet
     */
    public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> entryMapList, String entityType,
        QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
        // Null or empty input is rejected with a message that no bill data was passed to the quote
        // service.
        if (entryMapList == null || entryMapList.size() == 0) {
            String message = ResManager.loadKDString("未向取价服务接口传递取价单据信息。", "QuoteHelper_5", "mpscmm-msbd-pricemodel",
                new Object[0]);
            throw new KDBizException(message);
        }
        // 获取取价字段列表
        List<String> dimensions = quoteStrategeColl.mergeDimension();
        // The collection's dimensions and their aliases are passed to DataSetHelper together with
        // qccInfo, which builds the DataSet from the maps.
        List<String> alias = quoteStrategeColl.mergeAlias();
        // 重新构建结果集
        return DataSetHelper.toDataSetByMap(entryMapList, entityType, dimensions, alias, qccInfo);
    }

    /**
     * 根据取价单据构建DataSet
     * 
     * @param bills
     * @param entityType
     * @param quoteStrategeColl
     * @param qccInfo
     * @return DataSet 构建的DataSet
     */
    public static DataSet buildQuoteDataSet(DynamicObject[] bills, String entityType,
        QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
        // The zero-length arrays only supply the element type; toArray allocates arrays of the
        // right size.
        String[] dimensions = new String[0];
        String[] alias = new String[0];
        dimensions = quoteStrategeColl.mergeDimension().toArray(dimensions);
        alias = quoteStrategeColl.mergeAlias().toArray(alias);
        return DataSetHelper.toDataSet(bills, entityType, dimensions, alias, qccInfo);
    }

    /**
     * 根据ids 查询取价字段构建DataSet
     * 
     * @param ids
     * @param entityType
     * @param quoteStrategeColl
     * @param qccInfo
     * @return DataSet 构建的DataSet
     */
    public static DataSet buildQuoteDataSetByIDs(Long[] ids, String entityType, QuoteStrategeColl quoteStrategeColl,
        PriceEntityKeyInfo qccInfo) {
        List<String> dimensions = quoteStrategeColl.mergeDimension();
        List<String> alias = quoteStrategeColl.mergeAlias();
        // Key fields and their aliases are appended in the same order, so dimensions and alias
        // stay index-aligned; each field then becomes "field alias", e.g. billentry.material with
        // alias m gives "billentry.material m".
        qccInfo.getIDFIELDS().forEach(f -> dimensions.add(f));
        qccInfo.getLEFTIDFIELDS().forEach(f -> alias.add(f));
        for (int i = 0; i < dimensions.size(); i++) {
            dimensions.set(i,
                new StringBuffer(dimensions.get(i)).append(" ")
                    .append(alias.get(i)).toString());
        }
        // Queries the bill rows whose id is in ids, ordered by id, selecting the comma-joined
        // aliased fields.
        return QueryServiceHelper.queryDataSet("QuoteHelper", entityType, String.join(",", dimensions),
            new QFilter[] {new QFilter("id", "in", ids)}, "id");
    }

    /**
     * 判断是否有头字段的取价结果
     * 
     * @param results 取价结果字段集合
     * @param entryNames 分录名称列表
     * @return boolean true 有头字段的取价 false 无头字段的取价结果
     */
    private static boolean hasHeadPriceField(List<String> results, List<String> entryNames) {
        // Counts result fields whose text contains any entity name; only when all do is there no
        // header result. E.g. results billentry.price and amount with entity name billentry give a
        // count of 1 of 2, so true; an empty list gives 0 == 0 and so false.
        int countEntryPrice = 0;
        for (String resultField : results) {
            for (String entryName : entryNames) {
                if (resultField.contains(entryName)) {
                    countEntryPrice++;
                    break;
                }
            }
        }
        // 分录价格是分录结果数 则表示没有头取价结果
        if (countEntryPrice == results.size()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 取出有效的取价方案
     * 
     * @param schemePKs 方案PK
     * @param isAllActive 是否全部有效
     * @return Map 有效的取价方案
     */
    public static Map<Object, DynamicObject> getActiveSchemeInfo(List<Long> schemePKs, boolean isAllActive) {
        // 取价方案
        StringBuilder props =
            new StringBuilder(String.join(",", QuoteSchemeConst.getSelectorList()));
        // 分录
        StringBuilder entryProps =
            new StringBuilder(String.join(",", QuoteSchemeEntryConst.getSelectorList()));
        // 结果分录
        StringBuilder entryRProps =
            new StringBuilder(String.join(",", QuoteSchemeREntryConst.getSelectorList()));
        // 自定义排序分录
        StringBuilder sortEntryProps = new StringBuilder(
            String.join(",", QuoteSchemeSortEntryConst.getSelectorList()));
        // 方案所有字段
        String selector = props.append(',').append(entryProps)
            .append(',').append(entryRProps).append(',')
            .append(sortEntryProps).toString();
        // 方案范围
        QFilter schemeIDFilter = new QFilter("id", "in", schemePKs);
        // The selector joins header, condition-entry, result-entry and sort-entry fields;
        // isAllActive adds audit status C and enable 1, otherwise schemes are loaded by id alone,
        // and loadFromCache returns a map keyed by primary key from which failing schemes are
        // simply absent.
        if (isAllActive) {
            QFilter schemeStatusFilter = new QFilter("status", "=", "C");
            QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
            return BusinessDataServiceHelper.loadFromCache("plat_quotescheme",
                selector, new QFilter[] {schemeStatusFilter, schemeEnableFilter, schemeIDFilter});
        } else {
            return BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector,
                new QFilter[] {schemeIDFilter});
        }
    }

    /**
     * 取出有效的取价方案
     * 
     * @param schemePKs 方案PK
     * @param isAllActive 是否全部有效
     * @return Map 有效的取价方案
     */
    public static Map<Object, DynamicObject> getActiveSchemeInfo(List<Long> schemePKs, boolean isAllActive,
        Map<String, Object> param) {
        // 取价方案
        StringBuilder props =
            new StringBuilder(String.join(",", QuoteSchemeConst.getSelectorList()));
        // 分录
        StringBuilder entryProps =
            new StringBuilder(String.join(",", QuoteSchemeEntryConst.getSelectorList()));
        // 结果分录
        StringBuilder entryRProps =
            new StringBuilder(String.join(",", QuoteSchemeREntryConst.getSelectorList()));
        // 自定义排序分录
        StringBuilder sortEntryProps = new StringBuilder(
            String.join(",", QuoteSchemeSortEntryConst.getSelectorList()));
        // 方案所有字段
        String selector = props.append(',').append(entryProps)
            .append(',').append(entryRProps).append(',')
            .append(sortEntryProps).toString();
        // 方案范围
        QFilter schemeIDFilter = new QFilter("id", "in", schemePKs);
        // 取价场景为pca时只取pca用途的方案，否则排除pca用途的方案
        if ("pca".equals(param.get("appoint_quotescene"))) {
            // A pca scene keeps only schemes whose use is pca; any other or missing scene excludes
            // them, so one call never mixes both kinds.
            QFilter schemeSceneFilter = new QFilter("use", "=", "pca");
            schemeIDFilter.and(schemeSceneFilter);
        } else {
            QFilter schemeSceneFilter = new QFilter("use", "!=", "pca");
            schemeIDFilter.and(schemeSceneFilter);
        }

        // 指定取价来源的过滤，指定取价来源为空的时候不需要过滤
        if (param.get("appoint_pricesource") != null
            && param.get("appoint_pricesource") instanceof String) {
            Set<Object> priceSourceSet = new HashSet<>(1);
            String priceSourceStr = (String)param.get("appoint_pricesource");
            // appoint_pricesource is a comma-separated list of price source keys; empty tokens are
            // skipped, and if none remain no source filter is added, e.g. "," leaves the schemes
            // unfiltered by source.
            String[] priceSourceArray = priceSourceStr.split(",");
            for (String priceSource : priceSourceArray) {
                if (StringUtils.isNotEmpty(priceSource)) {
                    priceSourceSet.add(priceSource);
                }
            }
            if (priceSourceSet.size() > 0) {
                // 取价来源过滤
                QFilter schemePriceSourceFilter =
                    new QFilter("pricesourceentity", "in", priceSourceSet);
                schemeIDFilter.and(schemePriceSourceFilter);
            }
        }
        // As in the overload above, isAllActive decides whether audit and enable filters apply on
        // top of the id, scene and source filters.
        if (isAllActive) {
            QFilter schemeStatusFilter = new QFilter("status", "=", "C");
            QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
            return BusinessDataServiceHelper.loadFromCache("plat_quotescheme",
                selector, new QFilter[] {schemeStatusFilter, schemeEnableFilter, schemeIDFilter});
        } else {
            return BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector,
                new QFilter[] {schemeIDFilter});
        }
    }

    /**
     * 取出有效的计算策略
     * 
     * @param strategyPKs 计算策略PK
     * @return Map 有效的计算策略
     */
    public static Map<Object, DynamicObject> getActiveCalcstrategyInfo(List<Object> strategyPKs) {
        // The selector joins header, group and formula entry fields; only audited and enabled
        // strategies among strategyPKs return, keyed by primary key.
        StringBuilder props =
            new StringBuilder(String.join(",", PriceCalStrategyConst.getSelectorList()));
        StringBuilder entryProps = new StringBuilder(
            String.join(",", PriceCalStrategyConst.getGroupSelectorList()));
        StringBuilder formulaEntryProps = new StringBuilder(
            String.join(",", PriceCalStrategyConst.getFormulaSelectorList()));
        // 计算策略所有字段
        String selector = props.append(',').append(entryProps)
            .append(',').append(formulaEntryProps).toString();
        QFilter strategyStatusFilter = new QFilter("status", "=", "C");
        QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
        QFilter strategyIDFilter = new QFilter("id", "in", strategyPKs);
        return BusinessDataServiceHelper.loadFromCache(
            "msbd_calculationstrategy", selector,
            new QFilter[] {strategyStatusFilter, strategyEnableFilter, strategyIDFilter});
    }

    /**
     * 取出有效的计算策略
     * 
     * @param strategyPKs 计算策略PK
     * @return Map 有效的计算策略
     */
    public static Map<Object, DynamicObject> getActiveCalcstrategyInfo(List<Object> strategyPKs,
        Map<String, Object> param) {
        // Same load as the overload above, with the pca scene filter from param narrowing the id
        // filter as in getActiveSchemeInfo.
        StringBuilder props =
            new StringBuilder(String.join(",", PriceCalStrategyConst.getSelectorList()));
        StringBuilder entryProps = new StringBuilder(
            String.join(",", PriceCalStrategyConst.getGroupSelectorList()));
        StringBuilder formulaEntryProps = new StringBuilder(
            String.join(",", PriceCalStrategyConst.getFormulaSelectorList()));
        // 计算策略所有字段
        String selector = props.append(',').append(entryProps)
            .append(',').append(formulaEntryProps).toString();
        QFilter strategyStatusFilter = new QFilter("status", "=", "C");
        QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
        QFilter strategyIDFilter = new QFilter("id", "in", strategyPKs);
        // 取价场景为pca时只取pca用途的计算策略，否则排除pca用途的计算策略
        if ("pca".equals(param.get("appoint_quotescene"))) {
            QFilter schemeSceneFilter = new QFilter("use", "=", "pca");
            strategyIDFilter.and(schemeSceneFilter);
        } else {
            QFilter schemeSceneFilter = new QFilter("use", "!=", "pca");
            strategyIDFilter.and(schemeSceneFilter);
        }

        if ("pca".equals(param.get("appoint_quotescene"))) {
            QFilter schemeSceneFilter = new QFilter("use", "=", "pca");
            strategyIDFilter.and(schemeSceneFilter);
        } else {
            QFilter schemeSceneFilter = new QFilter("use", "!=", "pca");
            strategyIDFilter.and(schemeSceneFilter);
        }

        return BusinessDataServiceHelper.loadFromCache(
            "msbd_calculationstrategy", selector,
            new QFilter[] {strategyStatusFilter, strategyEnableFilter, strategyIDFilter});
    }

    /**
     * 取出计算策略
     * 
     * @param strategyPK 计算策略PK
     * @return DynamicObject 计算策略
     */
    public static DynamicObject getSimpleCalcstrategyInfo(Object strategyPK) {
        // Loads one audited and enabled calculation strategy without the formula entry and prunes
        // its factor rows in place; null is returned when no such strategy exists.
        StringBuilder props =
            new StringBuilder(String.join(",", PriceCalStrategyConst.getSelectorList()));
        StringBuilder entryProps = new StringBuilder(
            String.join(",", PriceCalStrategyConst.getGroupSelectorList()));
        // 计算策略所有字段
        String selector = props.append(',').append(entryProps).toString();
        // 已审核且启用的
        QFilter strategyStatusFilter = new QFilter("status", "=", "C");
        QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
        QFilter strategyIDFilter = new QFilter("id", "=", strategyPK);
        DynamicObject calcstrategy = BusinessDataServiceHelper.loadSingleFromCache(
            "msbd_calculationstrategy", selector,
            new QFilter[] {strategyStatusFilter, strategyEnableFilter, strategyIDFilter});
        if (calcstrategy != null) {
            // 移除不满足条件的取价方案组分录
            DynamicObjectCollection groupEntrys = calcstrategy.getDynamicObjectCollection("factor");
            // The loop runs backwards so that removing row i leaves the indexes of rows not yet
            // visited unchanged.
            for (int i = groupEntrys.size() - 1; i >= 0; i--) {
                DynamicObject quoteSchemeGroup = groupEntrys.get(i)
                    .getDynamicObject("quoteschemegroup");
                String mulPrice = quoteSchemeGroup.getString("mulprice");
                String priceSource = quoteSchemeGroup.getString("pricesource");
                // A factor row survives only if its scheme group has mulprice CANT_MANUAL and a
                // price source of SCHEME or BILLFIELD; e.g. a manual group, or one with any other
                // source, is removed.
                if (!(MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)
                    && (PriceSourceEnum.SCHEME.getValue().equals(priceSource)
                        || PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)))) {
                    groupEntrys.remove(i);
                }
            }
        }
        return calcstrategy;
    }

    /**
     * 取出取价方案组
     * 
     * @param groupPKs 方案组PK
     * @return Map 方案组
     */
    public static Map<Object, DynamicObject> getActiveGroupInfo(Set<Long> groupPKs) {
        // Only entry fields are selected; audited and enabled groups among groupPKs return, keyed
        // by primary key.
        StringBuilder entryProps = new StringBuilder(
            String.join(",", PriceSchemeGroupConst.getEntrySelectorList()));
        // 取价方案组分录字段
        String selector = entryProps.toString();
        QFilter groupStatusFilter = new QFilter("status", "=", "C");
        QFilter groupEnableFilter = new QFilter("enable", "=", "1");
        QFilter groupIDFilter = new QFilter("id", "in", groupPKs);
        return BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup",
            selector, new QFilter[] {groupStatusFilter, groupEnableFilter, groupIDFilter});
    }

    /**
     * 取出取价方案组
     * 
     * @param groupPKs 方案组PK
     * @return Map 方案组
     */
    public static Map<Object, DynamicObject> getActiveGroupFullInfo(Set<Long> groupPKs, boolean isActive) {
        // Loads header and entry fields; isActive adds the audit and enable filters, otherwise
        // groups are loaded by id alone.
        StringBuilder entryProps = new StringBuilder(
            String.join(",", PriceSchemeGroupConst.getEntrySelectorList()));
        StringBuilder headProps = new StringBuilder(
            String.join(",", PriceSchemeGroupConst.getSelectorList()));
        // 取价方案组所有字段
        String selector = headProps.append(',').append(entryProps).toString();
        QFilter groupIDFilter = new QFilter("id", "in", groupPKs);
        // 需要过滤下未审核或者禁用的
        if (isActive) {
            QFilter groupStatusFilter = new QFilter("status", "=", "C");
            QFilter groupEnableFilter = new QFilter("enable", "=", "1");
            return BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup",
                selector, new QFilter[] {groupIDFilter, groupStatusFilter, groupEnableFilter});
        } else {
            return BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup",
                selector, new QFilter[] {groupIDFilter});
        }
    }

    /**
     * 取价单据F7参照监听过滤
     * 
     * @param e
     * @param appID
     * @param isQuotelog
     */
    public static void registerQuoteBill(BeforeF7SelectEvent e, String appID, boolean isQuotelog) {
        // Restricts an F7 bill list to bills used as quote entities of schemes, and for the quote
        // log also of strategy conditions. appID pmp or pm limits schemes to use pur, pms or sm to
        // sal; any other non-empty appID returns without touching the list, and an empty appID
        // keeps all schemes.
        QFilter useFilter = QFilter.of("1=1");
        if (StringUtils.isNotEmpty(appID)) {
            if ("pmp".equals(appID) || "pm".equals(appID)) {
                useFilter = new QFilter("use", "=", "pur");
            } else if ("pms".equals(appID) || "sm".equals(appID)) {
                useFilter = new QFilter("use", "=", "sal");
            } else {
                return;
            }
        }
        DynamicObjectCollection schemes =
            QueryServiceHelper.query("plat_quotescheme", "quoteentity", new QFilter[] {useFilter});
        // 已配置过的取价方案的过滤结果
        Set<String> quoteBills = new HashSet<>();
        for (DynamicObject scheme : schemes) {
            String quoteBill = scheme.getString("quoteentity");
            if (StringUtils.isNotEmpty(quoteBill)) {
                try {
                    // A bill whose metadata cannot be loaded throws here and is skipped by the
                    // empty catch, so one broken entry does not stop the list.
                    MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBill);

                    // For the normal list a bill must have a table alias; for the quote log the
                    // alias is not checked but the expense entity is left out.
                    if (!isQuotelog) {
                        // 过滤掉没有物理表的单据类型
                        if (StringUtils.isNotEmpty(headType.getAlias())) {
                            quoteBills.add(quoteBill);
                        }
                    } else {
                        // 取价日志不展示费用单据
                        if (!"msbd_pricetax_expenses".equals(quoteBill)) {
                            quoteBills.add(quoteBill);
                        }
                    }
                } catch (Exception ex) {
                    // 静默跳过
                }
            }
        }
        // 取价日志列出取价策略条件中的取价单据
        if (isQuotelog) {
            // 取价策略-单据
            DynamicObject[] strategys =
                BusinessDataServiceHelper.load("plat_quotestrategy", "quotebill", new QFilter[] {});
            // For the quote log every strategy is loaded with an empty filter array, and each
            // condition row's bill number is added whether or not a scheme exists for it.
            for (DynamicObject strategy : strategys) {
                // 条件分录
                DynamicObjectCollection conditons =
                    strategy.getDynamicObjectCollection("conditionentryentity");
                for (DynamicObject conditon : conditons) {
                    DynamicObject quoteEntity = conditon.getDynamicObject("quotebill");
                    if (quoteEntity != null) {
                        quoteBills.add(quoteEntity.getString("number"));
                    }
                }
            }
        }
        // 只显示收集到的取价单据
        if (quoteBills.size() > 0) {
            // The number filter is ORed onto the first existing list filter, widening it, or
            // becomes the filter when there is none; with no bill collected the list is left as it
            // was.
            QFilter addFilter = new QFilter("number", "in", quoteBills);
            ListShowParameter listParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
            if (filters.size() > 0) {
                listParameter.getListFilterParameter()
                    .setFilter(listParameter.getListFilterParameter().getQFilters().get(0).or(addFilter));
            } else {
                listParameter.getListFilterParameter().setFilter(addFilter);
            }
        }
    }

    /**
     * 判断是否为分摊模式
     * 
     * @param quoteScheme 取价方案
     * @return boolean true 是 false 否
     */
    public static boolean isDimensionMode(DynamicObject quoteScheme) {
        // 判断取价方案类型是否为费用
        if (quoteScheme.getDynamicObject("quoteentity") != null
            && "msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity")
                .getString("id"))) {
            // A scheme is in dimension mode when its quoteentity id is the expense entity or its
            // isnewmode flag is set; quoteentity is compared by id here, whereas the scheme-group
            // variant compares by number.
            return true;
        }
        // 是否启用多维度取价方案
        else if (Boolean.TRUE.equals(quoteScheme.getBoolean("isnewmode"))) {
            return true;
        }
        return false;
    }

    /**
     * Only the expense quote entity, compared by number, marks a scheme group as dimension mode;
     * groups have no new-mode check.
     */
    public static boolean isDimensionModeBySchemeGroup(DynamicObject quoteSchemeGroup) {
        // 判断取价方案类型是否为费用
        if (quoteSchemeGroup.getDynamicObject("quoteentity") != null
            && "msbd_pricetax_expenses".equals(quoteSchemeGroup.getDynamicObject("quoteentity")
                .getString("number"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断计算策略是否为费用分摊模式
     * @param calStrategy
     * @return
     */
    private static boolean isDimensionMode4calStrategy(DynamicObject calStrategy) {
        // Calculation strategies count as dimension mode only through the expense quote entity;
        // isnewmode is not consulted.
        if (calStrategy.getDynamicObject("quoteentity") != null
            && "msbd_pricetax_expenses".equals(
                calStrategy.getDynamicObject("quoteentity").getString("id"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据取价单据类型获取与 价格模型 的单据存在的通用映射信息
     * 
     * @param mustMappingBills 取价单据类型
     * @return Map<Map> 与 价格模型 的单据存在的通用映射信息 (目标单据字段标识,源单据字段标识)
     */
    public static Map<String, Map<String, String>> buildBillMapping(Set<String> mustMappingBills) {
        // 构建过滤器
        QFilter mappingTargetFilter =
            new QFilter("targetobj", "=", "msbd_pricetax_expenses");
        // Loads enabled mappings from each requested source bill to the expense entity and
        // returns, per source bill, a map from target field to source field or formula expression.
        // It throws when a bill has two mappings, when a formula cannot be parsed, or when a
        // requested bill has none.
        QFilter mappingSourceFilter =
            new QFilter("sourcebill", "in", mustMappingBills);
        QFilter mappingEnableFilter = new QFilter("isenable", "=", Boolean.TRUE);
        // 选择字段
        List<String> mappingSelector = new ArrayList<>();
        mappingSelector.add("targetobj");
        mappingSelector.add("sourcebill");
        mappingSelector.add("targetobjcol");
        mappingSelector.add("sourcebillcol");
        // targetobjcol, sourcebillcol and formula_tag are read below from the colsmap rows of each
        // mapping.
        mappingSelector.add("formula_tag");

        // 获取与 价格模型 的通用字段映射
        Map<Object, DynamicObject> mappingInfos = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
            String.join(",", mappingSelector),
            new QFilter[] {mappingTargetFilter, mappingSourceFilter, mappingEnableFilter});
        // 映射信息
        Map<String, Map<String, String>> billMapping = new HashMap<>();
        mappingInfos.forEach((k, v) -> {
            DynamicObject sourceBill = v.getDynamicObject("sourcebill");
            if (sourceBill != null) {
                String sourceBillType = sourceBill.getString("id");
                MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(sourceBillType);

                // A second mapping for the same source bill is an error, so each bill ends with
                // exactly one field map.
                if (billMapping.containsKey(sourceBillType)) {
                    String message = String.format(ResManager.loadKDString("存在多个%1$s与价格模型的通用映射配置。",
                        "QuoteHelper_6", "mpscmm-msbd-pricemodel", new Object[0]),
                        quoteBillType.getDisplayName());
                    throw new KDBizException(message);
                }
                // 映射信息
                Map<String, String> fieldMapping = new HashMap<>();
                billMapping.put(sourceBillType, fieldMapping);
                DynamicObjectCollection mappingEntry = v.getDynamicObjectCollection("colsmap");
                for (DynamicObject mappingInfo : mappingEntry) {
                    String targetobjcol = mappingInfo.getString("targetobjcol");
                    String sourcebillcol = mappingInfo.getString("sourcebillcol");
                    String formula = mappingInfo.getString("formula_tag");
                    // Rows without a target field are skipped.
                    if (StringUtils.isNotEmpty(targetobjcol)) {
                        // A column mapping wins; the formula is used only when sourcebillcol is
                        // empty, and the expression string of its JSON becomes the mapped value,
                        // e.g. {"expression":"a*b"} maps the target field to a*b.
                        if (StringUtils.isNotEmpty(sourcebillcol)) {
                            fieldMapping.put(targetobjcol, sourcebillcol);
                        } else if (StringUtils.isNotEmpty(formula)) {
                            // Any failure while parsing the formula JSON becomes a KDBizException
                            // naming the bill and target field; a JSON without a string expression
                            // adds nothing.
                            try {
                                Map<String, Object> parameters =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(formula, Map.class);
                                if (parameters.get("expression") != null
                                    && parameters.get("expression") instanceof String) {
                                    // 使用公式表达式作为映射
                                    fieldMapping.put(targetobjcol,
                                        (String)parameters.get("expression"));
                                }
                            } catch (Exception e) {
                                String message = String.format(
                                    ResManager.loadKDString("%1$s与价格模型字段标识“%2$s”的通用映射配置有误。", "QuoteHelper_8",
                                        "mpscmm-msbd-pricemodel", new Object[0]),
                                    quoteBillType.getDisplayName(), targetobjcol);
                                throw new KDBizException(message);
                            }
                        }
                    }
                }
            }
        });
        // Every requested bill must have received a map; an empty set requires nothing and never
        // throws here.
        mustMappingBills.forEach(bill -> {
            if (!billMapping.containsKey(bill)) {
                MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(bill);
                String message = String.format(ResManager.loadKDString("未维护%1$s与价格模型的通用映射配置。",
                    "QuoteHelper_7", "mpscmm-msbd-pricemodel", new Object[0]),
                    quoteBillType.getDisplayName());
                throw new KDBizException(message);
            }
        });
        return billMapping;
    }

    /**
     * 取价单据默认的取价位置
     * 
     * @param type 取价单据元数据类型
     * @param isByActiveScheme 是否只按照有效的取价方案和取价策略初始化取价位置
     * @return String 取价位置
     */
    public static String getDefaultPricePosition(String type, boolean isByActiveScheme) {
        // 查看是否已初始化
        DynamicObject init = BusinessDataServiceHelper.loadSingle("msbd_priceinfoinit",
            new QFilter[] {new QFilter("billmodel", "=", type)});
        // Returns the stored position from msbd_priceinfoinit when a row exists for the bill;
        // otherwise derives it and, when a non-empty one was found, inserts it so later calls
        // reuse it. With neither a matching scheme nor a usable strategy the empty string is
        // returned.
        String pricePosition = "";
        if (init == null) {

            // Only what the position lookup needs is loaded: quoteentity and isnewmode for
            // isDimensionMode, and quotesignr from the result entry.
            StringBuilder entryRProps = new StringBuilder("quoteentity")
                .append(",")
                .append("isnewmode").append(",")
                .append("quotesignr");
            // 单据下查找存在的取价方案列表
            QFilter schemeTypeFilter = new QFilter("quoteentity", "=", type);
            // isByActiveScheme narrows both the scheme and the strategy lookup to audited and
            // enabled rows.
            if (isByActiveScheme) {
                QFilter schemeStatusFilter = new QFilter("status", "=", "C");
                QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
                schemeTypeFilter.and(schemeStatusFilter).and(schemeEnableFilter);
            }
            DynamicObject[] schemes =
                BusinessDataServiceHelper.load("plat_quotescheme", entryRProps.toString(),
                    new QFilter[] {schemeTypeFilter}, "createtime");
            boolean isInsert = false;
            // 方案中获取
            if (schemes != null && schemes.length > 0) {
                // 取第一条
                pricePosition = positionPriceByQuoteScheme(type, schemes[0], null);
                // The oldest scheme by createtime for the bill decides; since
                // positionPriceByQuoteScheme falls back to headposition, a loaded scheme always
                // yields a non-empty position and an insert.
                if (StringUtils.isNotEmpty(pricePosition)) {
                    isInsert = true;
                }
            }
            // 策略中获取
            else {
                // Used only when no scheme targets the bill directly: strategies in createtime
                // order are scanned for a condition row naming the bill.
                StringBuilder selectFields =
                    new StringBuilder("id,number,")
                        .append(new StringBuilder(
                            String.join(",", QuoteStrategyConst.getSelectorList())).append(
                                ",").append(new StringBuilder(String.join(
                                    ",", QuoteStrategyEntryConst.getSelectorList()))));
                QFilter strategyFilter = QFilter.of("1=1");
                if (isByActiveScheme) {
                    QFilter strategyStatusFilter = new QFilter("status", "=", "C");
                    QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
                    strategyFilter.and(strategyStatusFilter).and(strategyEnableFilter);
                }
                // 取价策略信息
                DynamicObject[] quoteStrategys = BusinessDataServiceHelper.load(
                    "plat_quotestrategy", selectFields.toString(), new QFilter[] {strategyFilter},
                    "createtime");

                for (DynamicObject quoteStrategy : quoteStrategys) {
                    DynamicObjectCollection conditonEntry =
                        quoteStrategy.getDynamicObjectCollection("conditionentryentity");

                    boolean isMatch = false;
                    for (DynamicObject condition : conditonEntry) {
                        if (condition.getDynamicObject("quotebill") == null) {
                            continue;
                        } else {
                            String quoteBillType =
                                condition.getDynamicObject("quotebill").getString("number");
                            // The first condition row naming the bill marks the strategy as
                            // matching; rows without a bill are skipped.
                            if (quoteBillType.equals(type)) {
                                isMatch = true;
                                break;
                            }
                        }
                    }

                    // 条件匹配当前单据时，取第一个取价方案
                    if (isMatch) {
                        // 分录不为空的方案
                        DynamicObjectCollection schemeEntry =
                            quoteStrategy.getDynamicObjectCollection("entryentity");
                        if (schemeEntry != null && schemeEntry.size() > 0) {

                            // Only the first scheme row of a matching strategy is examined. If
                            // that row has no scheme, or its scheme is not in dimension mode, the
                            // scan moves on to the next strategy.
                            DynamicObject quoteScheme =
                                schemeEntry.get(0).getDynamicObject("quotescheme");
                            // 判断是否是分摊取价方案
                            if (quoteScheme != null && isDimensionMode(quoteScheme)) {
                                // 获取完整的分摊取价方案
                                Map<Object, DynamicObject> schemeMap =
                                    getActiveSchemeInfo(Collections.singletonList(quoteScheme.getLong("id")), false);
                                // The scheme is reloaded in full by id, without status filters, so
                                // its result entry is available; if the reload finds nothing the
                                // scheme becomes null and the position stays null, so nothing is
                                // inserted.
                                quoteScheme = schemeMap.get(quoteScheme.getLong("id"));
                                pricePosition = positionPriceByQuoteScheme(type, quoteScheme, null);
                                if (StringUtils.isNotEmpty(pricePosition)) {
                                    isInsert = true;
                                }
                                // The first dimension-mode scheme found ends the scan, whether or
                                // not it produced a position.
                                break;
                            }
                        }
                    }
                }
            }
            if (isInsert) {
                // The insert runs in its own new transaction, committing or rolling back apart
                // from the caller's; on failure it is rolled back and only logged, and the derived
                // position is still returned.
                try (TXHandle h = TX.requiresNew("initDefaultPricePosition")) {
                    try {
                        StringBuilder insertSQL = new StringBuilder(
                            "INSERT INTO T_MSBD_PRICEINFOINIT(FID,FBILLMODEL,FPRICEPOSITION) VALUES (?,?,?)");
                        // The row gets a fresh global id and stores bill type and position, which
                        // later calls read back through the priceposition field.
                        DB.execute(DBRoute.of("scm"), insertSQL.toString(),
                            new Object[] {DB.genGlobalLongId(), type, pricePosition});
                    } catch (Exception e) {
                        h.markRollback();
                        LOGGER.info("initDefaultPricePosition occur exception.");
                    }
                }
            }
        } else {
            pricePosition = init.getString("priceposition");
        }
        return pricePosition;
    }

    /**
     * 指定元数据类型，以及取价方案，返回取价方案对应的取价位置
     * 
     * @param type 单据类型
     * @param scheme 取价方案
     * @return String 取价位置
     */
    private static String positionPriceByQuoteScheme(String type, DynamicObject scheme,
        Map<String, String> priceFieldMapping) {
        // 返回结果对象
        String pricePosition = null;
        // Finds the first entry of the bill named by one of the scheme's result fields, trying
        // entities in map order and, for each, the result rows in order; it falls back to
        // headposition and returns null only for a null scheme. Dimension-scheme result fields are
        // dimension keys, first translated through the bill's field mapping.
        if (scheme != null) {
            Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
            // 取价结果分录
            DynamicObjectCollection resultEntry = scheme.getDynamicObjectCollection("entryresult");

            // 分摊取价方案，需要先获取当前取价单据的字段映射
            if (isDimensionMode(scheme) && priceFieldMapping == null) {
                // The mapping is built here only when the caller passed none; buildBillMapping
                // throws if the bill has no mapping.
                Set<String> mustMappingBills = new HashSet<String>();
                mustMappingBills.add(type);
                Map<String, Map<String, String>> billMapping = buildBillMapping(mustMappingBills);
                priceFieldMapping = billMapping.get(type);
            }

            // 根据信息，判断取价位置
            Set<Map.Entry<String, EntityType>> entries = entryTypeMap.entrySet();
            Iterator<Map.Entry<String, EntityType>> entriesIt = entries.iterator();
            while (entriesIt.hasNext()) {
                EntityType entityType = entriesIt.next().getValue();
                // Only EntryType entities are candidates, so the header is reached only through
                // the headposition fallback.
                if (entityType instanceof EntryType) {
                    String dimensionCompare = entityType.getName();
                    for (DynamicObject resultInfo : resultEntry) {
                        // 结果字段
                        String quoteSign = resultInfo.getString("quotesignr");
                        // 是分摊取价方案
                        if (isDimensionMode(scheme)) {
                            // 维度字段转换为单据字段
                            quoteSign = priceFieldMapping.get(quoteSign);
                        }

                        // A dimension key without a mapping becomes null and is skipped; e.g.
                        // billentry.price gives billentry, x.subentry.qty gives subentry when
                        // subentry is an entry, and qty alone leads to headposition.
                        if (StringUtils.isNotEmpty(quoteSign)) {
                            String[] dimensionStr = quoteSign.split("\\.");
                            if (dimensionStr != null && dimensionStr.length > 1) {
                                // 分录
                                if (dimensionCompare.equals(dimensionStr[0])) {
                                    pricePosition = dimensionStr[0];
                                    break;
                                }
                                // 子分录
                                else if (dimensionCompare.equals(dimensionStr[1])) {
                                    pricePosition = dimensionStr[1];
                                    break;
                                }
                            }
                        }
                    }
                }
                // 找到取价位置就结束
                if (StringUtils.isNotEmpty(pricePosition)) {
                    // The first entity with a matching result field ends the search.
                    break;
                }
            }
            // 未找到分录位置时使用单据头
            if (StringUtils.isEmpty(pricePosition)) {
                pricePosition = "headposition";
            }
            // 返回结果
            return pricePosition;
        } else {
            // 返回空
            return pricePosition;
        }
    }

    /**
     * 指定单据类型，以及结果字段，返回有效的取价位置
     * 
     * @param type 单据类型
     * @param quoteSign 结果字段
     * @return String 取价位置
     */
    public static String positionPriceByQuoteField(String type, String quoteSign) {
        // 获取单据的所有实体
        Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
        // 返回结果对象
        String pricePosition = null;
        // 根据信息，判断取价位置
        Set<Map.Entry<String, EntityType>> entries = entryTypeMap.entrySet();
        // Same resolution as positionPriceByQuoteScheme for a single field: the first entry whose
        // name equals the field's first or second dotted segment, with null, empty or undotted
        // fields giving headposition.
        Iterator<Map.Entry<String, EntityType>> entriesIt = entries.iterator();
        while (entriesIt.hasNext()) {
            EntityType entityType = entriesIt.next().getValue();
            if (entityType instanceof EntryType) {
                String dimensionCompare = entityType.getName();
                if (StringUtils.isNotEmpty(quoteSign)) {
                    String[] dimensionStr = quoteSign.split("\\.");
                    if (dimensionStr != null && dimensionStr.length > 1) {
                        // 分录
                        if (dimensionCompare.equals(dimensionStr[0])) {
                            pricePosition = dimensionStr[0];
                            break;
                        }
                        // 子分录
                        else if (dimensionCompare.equals(dimensionStr[1])) {
                            pricePosition = dimensionStr[1];
                            break;
                        }
                    }
                }
            }
        }
        // 未找到分录位置时使用单据头
        if (StringUtils.isEmpty(pricePosition)) {
            pricePosition = "headposition";
        }
        // 返回结果
        return pricePosition;
    }

    /**
     * 是否具备分摊取价方案
     * 
     * @param preSchemeMap 取价方案主键=》取价方案
     * @return boolean true 是
     */
    private static boolean hasDimensionScheme(Map<Object, DynamicObject> preSchemeMap) {
        // A null map yields false; otherwise true when any scheme in it is in dimension mode, with
        // the AtomicBoolean serving as a holder the lambda can set.
        if (preSchemeMap == null) {
            return false;
        }
        AtomicBoolean hasDimensionScheme = new AtomicBoolean(Boolean.FALSE);
        preSchemeMap.forEach((k, v) -> {
            if (isDimensionMode(v)) {
                hasDimensionScheme.set(Boolean.TRUE);
            }
        });
        return hasDimensionScheme.get();
    }

    /**
     * 取出指定取价位置的取价结果
     * 
     * @param priceMapObj 取价结果
     * @param quotePosition 取价位置
     * @return 指定取价位置的取价结果
     */
    public static Map<Long, Map<String, Object>> getQuoteResult(Map<Long, Map<String, Object>> priceMapObj,
        String quotePosition) {
        // Starts from a copy of all entries, then replaces each value that holds quotePosition
        // with that nested map, keeping others unchanged; e.g. {1:{entry:{price:5}}, 2:{price:3}}
        // with entry gives {1:{price:5}, 2:{price:3}}.
        Map<Long, Map<String, Object>> afterQuoteResult = new HashMap<>();
        afterQuoteResult.putAll(priceMapObj);
        priceMapObj.forEach((key, value) -> {
            if (value.containsKey(quotePosition)) {
                afterQuoteResult.put(key, (Map<String, Object>)value.get(quotePosition));
            }
        });
        return afterQuoteResult;
    }

    /**
     * 收集取价方案中的分录字段以及结果字段
     * 
     * @param quotescheme 取价方案
     * @param billFieldMapping 字段映射
     * @return 分录字段列表
     */
    public static Set<String> collectSchemeEntryFields(DynamicObject quotescheme,
        Map<String, String> billFieldMapping) {
        // Condition and result field keys are translated through billFieldMapping and only
        // non-empty bill fields are kept, so keys without a mapping are dropped; billFieldMapping
        // must not be null because get is called on it.
        Set<String> entryFields = new HashSet<String>();
        DynamicObjectCollection conditionEntries = quotescheme.getDynamicObjectCollection("entryentity");
        if (conditionEntries != null && conditionEntries.size() > 0) {
            for (DynamicObject conditionEntry : conditionEntries) {
                String quoteSign = conditionEntry.getString("quotesign");
                quoteSign = billFieldMapping.get(quoteSign);
                if (StringUtils.isNotEmpty(quoteSign)) {
                    entryFields.add(quoteSign);
                }
            }
        }
        DynamicObjectCollection resultEntries = quotescheme.getDynamicObjectCollection("entryresult");
        if (resultEntries != null && resultEntries.size() > 0) {
            for (DynamicObject resultEntry : resultEntries) {
                String quoteSignr = resultEntry.getString("quotesignr");
                quoteSignr = billFieldMapping.get(quoteSignr);
                if (StringUtils.isNotEmpty(quoteSignr)) {
                    entryFields.add(quoteSignr);
                }
            }
        }
        return entryFields;
    }

    /**
     * 收集取价方案中的分录字段以及结果字段
     * 
     * @param quotescheme 取价方案
     * @return 分录字段列表
     */
    public static Set<String> collectSchemeEntryFields(DynamicObject quotescheme) {
        // Condition and result field keys are added as they are, with no translation and no
        // emptiness check, so a blank key can enter the set.
        Set<String> entryFields = new HashSet<String>();
        DynamicObjectCollection conditionEntries = quotescheme.getDynamicObjectCollection("entryentity");
        if (conditionEntries != null && conditionEntries.size() > 0) {
            for (DynamicObject conditionEntry : conditionEntries) {
                String quoteSign = conditionEntry.getString("quotesign");
                entryFields.add(quoteSign);
            }
        }
        DynamicObjectCollection resultEntries = quotescheme.getDynamicObjectCollection("entryresult");
        if (resultEntries != null && resultEntries.size() > 0) {
            for (DynamicObject resultEntry : resultEntries) {
                String quoteSignr = resultEntry.getString("quotesignr");
                entryFields.add(quoteSignr);
            }
        }
        return entryFields;
    }

    /**
     * 通过取价方案组获取所有的取价方案
     * 
     * @param quoteSchemeGroups 取价方案组
     * @return 取价方案列表
     */
    public static Map<Object, DynamicObject> getAllSchemeMapBySchemeGroups(List<DynamicObject> quoteSchemeGroups) {
        // 取价方案
        List<Long> schemePks = new ArrayList<>(16);
        // 取出取价方案
        for (DynamicObject quoteSchemeGroup : quoteSchemeGroups) {
            // 不是手工输入的才需要
            if (!MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) {
                // 取价来源
                String priceSource = quoteSchemeGroup.getString("pricesource");
                // 是从取价方案取价
                if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
                    // Only groups whose mulprice is not MANUAL and whose price source is SCHEME
                    // reach here; each of their rows holding a scheme contributes its id.
                    DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
                    if (entry.size() > 0) {
                        for (int row = 0; row < entry.size(); row++) {
                            // 取价方案
                            DynamicObject scheme = entry.get(row).getDynamicObject("quotescheme");
                            if (scheme == null) {
                                continue;
                            }
                            // The check depends only on the group, so a group whose quote entity
                            // is the expense entity contributes none of its rows.
                            if (isDimensionModeBySchemeGroup(quoteSchemeGroup)) {
                                continue;
                            }
                            schemePks.add(scheme.getLong("id"));
                        }
                    }
                }
            }
        }

        // 不按状态过滤
        Map<Object, DynamicObject> schemeMap = new HashMap<>();
        // Schemes are loaded without status filters; with no id collected no query runs and an
        // empty map is returned.
        if (schemePks.size() > 0) {
            // 取出方案
            schemeMap = QuoteHelper.getActiveSchemeInfo(schemePks, false);
        }
        return schemeMap;
    }

    /**
     * 为以.masterid结尾的字段补全对应的字段
     * @param headerProperties
     * @return 补充的字段
     */
    public static List<String> complete(List<String> headerProperties) {
        // Adds the base field for each .masterid field not already present, e.g.
        // [material.masterid, org] gets material appended. Additions are gathered first and
        // appended after the loop, since adding during the for-each would break its iterator. The
        // input list is changed in place and only the added fields are returned.
        List<String> addPropertys=new ArrayList<>();
        for(String headerProperty:headerProperties){
            if(headerProperty.endsWith(".masterid")){
                String addProperty = headerProperty.replace(".masterid", "");
                if(!headerProperties.contains(addProperty)){
                    addPropertys.add(addProperty);
                }
            }
        }

        for(String addProperty:addPropertys){
            headerProperties.add(addProperty);
        }
        return addPropertys;
    }

    /**
     * Loads the sign of every msbd_pricedimmem row and returns the non-empty ones as a set,
     * collapsing duplicates.
     */
    public static Set<String> getAllDimensionMembers(){
        DynamicObject[] priceDimensionMembers =
            BusinessDataServiceHelper.load("msbd_pricedimmem", "sign", new QFilter[]{QFilter.of("1=1")}, null);
        return
            Arrays.stream(priceDimensionMembers).filter(e -> StringUtils.isNotEmpty(e.getString("sign")))
                .map(e -> e.getString("sign")).collect(Collectors.toSet());
    }

    /**
     * 取价位置为entry时转换为entry_pos
     * 
     * @param pricePosition
     * @return
     */
    public static String confirmPricePosition(String pricePosition) {
        // Only the exact value entry is renamed, to entry_pos; every other position, null
        // included, is returned unchanged.
        if ("entry".equals(pricePosition)) {
            return new StringBuilder(pricePosition).append("_").append("pos").toString();
        }
        return pricePosition;
    }
    
    
    /**
     * Decides whether a strategy can serve this bill in the requested scene. hasCondition is true
     * when a condition row names the bill by number. The first qualifying scheme row returns true,
     * then the first qualifying calculation row; otherwise false.
     */
    private static boolean validStrategy(String type, DynamicObject quoteStrategy, Map<String, Object> param) {
        //是否适用于单据
        DynamicObjectCollection conditionentryentity = quoteStrategy.getDynamicObjectCollection("conditionentryentity");
        boolean hasCondition = false;
        if(conditionentryentity.size() > 0) {
            for(int i = 0;i < conditionentryentity.size();i++) {
                if(conditionentryentity.get(i).getDynamicObject("quotebill") != null && type.equals(conditionentryentity.get(i).getDynamicObject("quotebill").getString("number"))) {
                    // Rows without a quotebill are ignored, and the first row naming the bill ends
                    // the scan.
                    hasCondition = true;
                    break;
                }
            }
        }
        //适用于取价方案
        DynamicObjectCollection entryentity = quoteStrategy.getDynamicObjectCollection("entryentity");
        if(entryentity.size() > 0) {
            for(int i = 0;i < entryentity.size();i++) {
                DynamicObject quoteScheme = entryentity.get(i).getDynamicObject("quotescheme");
                if(quoteScheme != null && quoteScheme.getDynamicObject("quoteentity") != null) {
                    //是否适用于pca
                    String use = quoteScheme.getString("use");
                    DynamicObject quotebill = quoteScheme.getDynamicObject("quoteentity");
                    //指定在pca取价
                    if("pca".equals(param.get("appoint_quotescene"))) {
                        //分摊或pca
                        if(hasCondition && "pca".equals(use) && isDimensionMode(quoteScheme) || "pca".equals(use) && type.equals(quotebill.getString("number"))) {
                            return true;
                        }
                    }
                    //pca以外
                    else {
                        // Outside pca the same two alternatives apply to schemes whose use is not
                        // pca; e.g. a non-pca expense scheme counts only when a condition names
                        // the bill.
                        if(hasCondition && (!"pca".equals(use)) && isDimensionMode(quoteScheme) || !"pca".equals(use) && type.equals(quotebill.getString("number"))) {
                            return true;
                        }
                    }
                }
            }
        }
        //计算策略
        DynamicObjectCollection calcEntity = quoteStrategy.getDynamicObjectCollection("calentry");
        if(calcEntity.size() > 0) {
            for(int i = 0;i < calcEntity.size();i++) {
                DynamicObject calStrategy = calcEntity.get(i).getDynamicObject("calstrategy");
                if(calStrategy != null && calStrategy.getDynamicObject("quoteentity") != null) {
                    //是否适用于pca
                    String use = calStrategy.getString("use");
                    DynamicObject quotebill = calStrategy.getDynamicObject("quoteentity");
                    //指定在pca取价
                    if("pca".equals(param.get("appoint_quotescene"))) {
                        // A calculation row needs the matching use and a quote entity whose number
                        // is this bill; dimension mode and conditions play no part here.
                        if("pca".equals(use) && type.equals(quotebill.getString("number"))) {
                            return true;
                        }
                    }
                    //pca以外
                    else {
                        if(!"pca".equals(use) && type.equals(quotebill.getString("number"))) {
                            return true;
                        }
                    }
                }
            }
        }
        // With no qualifying scheme or calculation row the strategy is dropped for this call.
        return false;
    }
}
