/*
 * Turns price lists into price-list adjustment bills, applies batch changes to the adjustment
 * bills' price entries, and writes finished adjustments back onto the price lists. genAdjustBill
 * copies head, customer-entry and price-entry fields from each price list into a new adjustment
 * bill; each matched extension field is stored twice, with the suffixes _src and _adj.
 * batchGenAdjustBill applies the settings of a batch bill through caclAdjustResult, and saves and
 * opens the bills only when no row fails. priceWriteBack goes the other way: it loads every
 * referenced price list once, copies _adj values back where the _src value still matches, appends
 * new rows and removes cancelled customer rows. The static adjustPriceMapping pairs
 * adjustment-entry price fields with price-list entry fields for both directions, and caclPrice
 * and caclPrice4Bill keep the price and price-with-tax pair consistent according to the istax
 * flag.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustFlagEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustModelEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.PriceAdjustModelEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.ValidEnum;

/**
 * All members are static and hold no per-call state; the only shared state is adjustPriceMapping,
 * which the static initializer fills once and which is only read afterwards.
 */
public class PriceAdjustHelper {
    /**
     * Scale used when dividing prices if the bill has no currency; caclPrice always uses it.
     */
    private static final int PRECISION = 10;//默认10位小数
    /**
     * Key of the entry flag that marks stair pricing; writing this field back also replaces the
     * stair sub-entry rows of the price-list entry.
     */
    private static final String ISSTAIRPRICE = "isstairprice";
    /**
     * Key is the adjustment-entry field and value is the price-list entry field.
     * setEntryAdjustFiledValue reads the value side and writes the key side. priceEntryWriteBack
     * does the reverse and also uses the key set to keep price fields out of the default-field
     * copy, so a pair added here changes both directions.
     */
    private static Map<String, String> adjustPriceMapping = new HashMap<>();

    static {
        adjustPriceMapping.putIfAbsent("adjprice", "price");
        adjustPriceMapping.putIfAbsent("adjpriceandtax", "priceandtax");
        adjustPriceMapping.putIfAbsent("adjtaxrateid", "taxrateid");
        // Tax rate has the same field name on both sides, so it is copied as is in each direction.
        adjustPriceMapping.putIfAbsent("taxrate", "taxrate");
        adjustPriceMapping.putIfAbsent("adjpricefloor", "pricefloor");
        adjustPriceMapping.putIfAbsent("adjpriceceiling", "priceceiling");
        adjustPriceMapping.putIfAbsent("adjpriceeffectdate", "priceeffectdate");
        adjustPriceMapping.putIfAbsent("adjpriceexpirydate", "priceexpirydate");
    }


    /**
     * 根据选中的单据批量生成调整单据，并校验是否可以保存，可以则保存并打开
     *
     * @param cusMap
     * @param bill
     * @param view
     */
    public static void batchGenAdjustBill(Map cusMap, DynamicObject bill, IFormView view) {
        // With no settings or no batch bill nothing is generated and adjustresult is not written
        // to cusMap, so the caller sees no result key at all.
        if (cusMap == null || cusMap.isEmpty() || bill == null) {
            return;
        }
        //提取单据
        List<DynamicObject> adjustBillList = genAdjustBill(cusMap);
        // An empty list comes back when the bills array is empty; no message is shown and
        // adjustresult stays unset.
        if (adjustBillList == null || adjustBillList.isEmpty()) {
            return;
        }

        //校验错误信息
        List<PriceBatchAdjustInfo> adjustInfoList = getAdjustInfoList(bill);
        List<String> errorMsg = new ArrayList<>(8);

        // One timestamp serves as the batch number for every bill in this call, for the adjustment
        // log and for the list filter that opens the result.
        Long batchAdjNO = System.currentTimeMillis();
        int errorCount = 0;
        int totalCount = 0;
        // totalCount counts every price entry and errorCount counts messages. caclAdjustResult
        // adds at most one message per row, so errorCount is the number of failed rows; for
        // example 3 bills with 4 entries each and 2 failing rows give 12 and 2.
        for (DynamicObject adjustBill : adjustBillList) {
            DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("priceentryentity");
            totalCount += entrys.size();
            adjustBill.set("batchadjnumber", batchAdjNO);
            // Passing null for the selected rows makes caclAdjustResult adjust every price entry
            // of the bill.
            List<String> returnMsg = caclAdjustResult(adjustInfoList, adjustBill, null);
            if (returnMsg.size() > 0) {
                errorMsg.addAll(returnMsg);
                errorCount += returnMsg.size();
            }
        }
        // A single failed row stops the whole batch: no bill is saved even though rows may already
        // be changed in memory, and the message lists each error on its own line through toString.
        if (errorCount > 0) {
            cusMap.put("adjustresult", Boolean.FALSE);
            view.showMessage(String.format(ResManager.loadKDString("共%1$d条数据，存在错误数据%2$d条，批量调整执行失败。", "PriceAdjustHelper_4", "scmc-plat-business", new Object[0]), totalCount, errorCount), PriceAdjustHelper.toString(errorMsg), MessageTypes.Default);
        } else {
            // Every bill in the list was built from the same entityId, so the first bill's entity
            // name holds for all of them.
            String entityId = adjustBillList.get(0).getDataEntityType().getName();
            // The bills are saved before the log, and the log is keyed by the same batch number
            // that the list filter below uses.
            SaveServiceHelper.save(adjustBillList.toArray(new DynamicObject[0]));//保存单据
            PriceAdjustLogAssemble priceAdjustLogAssemble = new PriceAdjustLogAssemble();
            DynamicObject adjustLog = priceAdjustLogAssemble.saveAdjustmentLog(bill, String.valueOf(batchAdjNO), entityId);
            SaveServiceHelper.save(new DynamicObject[]{adjustLog});

            // 打开并显示
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(entityId);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilter = new ListFilterParameter();
            // The batch bill must carry an org; its key is passed to the list page as a custom
            // parameter.
            lsp.setCustomParam("org", bill.getDynamicObject("org").getPkValue());
            // The list shows only the bills of this batch; the batch number is compared as a
            // string.
            listFilter.getQFilters().add(new QFilter("batchadjnumber", "=", String.valueOf(batchAdjNO)));
            lsp.setListFilterParameter(listFilter);//设置查询界面的条件
            view.showForm(lsp);
            cusMap.put("adjustresult", Boolean.TRUE);
        }
    }

    /**
     * 根据过滤条件生成调整对象，一个调整对象对应一个原价目表
     *
     * @param cusMap
     * @return
     */
    public static List<DynamicObject> genAdjustBill(Map cusMap) {
        // Expected keys are entityid, changemode, bills, headfield, cusfield, pricefield,
        // selectrows and material. entityid, bills and headfield are used without null checks,
        // while cusfield, pricefield, selectrows, changemode and material may be absent.
        String entityId = (String) cusMap.get("entityid");
        String changeMode = (String) cusMap.get("changemode");
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        String[] headFieldArr = (String[]) cusMap.get("headfield");
        String[] cusFieldArr = (String[]) cusMap.get("cusfield");
        String[] priceFieldArr = (String[]) cusMap.get("pricefield");
        String selectRows = (String) cusMap.get("selectrows");
        Long materialId = (Long) cusMap.get("material");
        List<DynamicObject> adjustBillList = new ArrayList<>(8);

        //处理扩展字段
        Set<String> excludeFields = getExtWritebackExcludeFields(headFieldArr, cusFieldArr, priceFieldArr);
        // Groups extension fields by parent name: the adjustment entity name for head fields,
        // customerentryentity, priceentryentity, and errorField for type mismatches. For any other
        // entityId the map stays empty and only preset fields are copied.
        Map<String, List<String>> map = new HashMap<>(8);
        if (entityId.equals("pm_purpriceadjust")) {
            map = getExtFiledGroupByFieldPropertyParent("pm_purpriceadjust", "pm_purpricelist", excludeFields);
        } else if (entityId.equals("sm_salepriceadjust")) {
            map = getExtFiledGroupByFieldPropertyParent("sm_salepriceadjust", "sm_salepricelist", excludeFields);
        }

        // A type mismatch between a price-list field and its _src field aborts before any bill is
        // built; the message lists the field names joined by commas.
        List<String> errorFields = map.get("errorField");
        if (null != errorFields && !errorFields.isEmpty()) {
            String errorFieldString = String.join(",", errorFields);

            // 以下字段符合后缀匹配原则，但价目表和调整单对应的字段类型不一致，请检查元数据字段类型：“%1$s”。
            String message = ResManager.loadKDString("以下字段符合后缀匹配原则，但价目表和调整单对应的字段类型不一致，请检查元数据字段类型：“%1$s”。", "PMP-E-560318", "mpscmm-msbd-pricemodel", new Object[0]);
            message = String.format(message, errorFieldString);
            throw new KDBizException(message);
        }

        // The current user is loaded once and becomes both creator and modifier of every generated
        // bill.
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        MainEntityType adjustBillDt = MetadataServiceHelper.getDataEntityType(entityId);
        // Each selected price list yields exactly one adjustment bill, in the order of the bills
        // array.
        for (DynamicObject bill : bills) {
            //价目表字段
            DynamicObject adjustBill = new DynamicObject(adjustBillDt);
            // Preset head fields are copied key for key, so each name in headfield must exist on
            // both entities.
            for (int i = 0; i < headFieldArr.length; i++) {
                adjustBill.set(headFieldArr[i], bill.get(headFieldArr[i]));
            }

            List<String> extHeadFields = Collections.emptyList();
            if (entityId.equals("pm_purpriceadjust")) {
                extHeadFields = map.get("pm_purpriceadjust");
            } else if (entityId.equals("sm_salepriceadjust")) {
                extHeadFields = map.get("sm_salepriceadjust");
            }

            //扩展附加字段
            if (extHeadFields != null && !extHeadFields.isEmpty()) {
                // Each head extension field is copied only when both its _src and _adj variants
                // exist on the adjustment entity, which getExtFiledGroupByFieldPropertyParent has
                // already checked.
                String[] extHeadFieldArray = extHeadFields.toArray(new String[0]);
                for (String extHeadField : extHeadFieldArray) {
                    // Both copies start with the price-list value: _src keeps the original for the
                    // conflict check in priceWriteBack, while _adj is the value users edit.
                    adjustBill.set(extHeadField + "_src", bill.get(extHeadField));
                    adjustBill.set(extHeadField + "_adj", bill.get(extHeadField));
                }
            }

            // The stair flag is copied for both adjustment types even when headfield does not list
            // it.
            if (entityId.equals("pm_purpriceadjust") || entityId.equals("sm_salepriceadjust")) {
                adjustBill.set("isstair", bill.get("isstair"));
            }
            // Defaults are set after the head copy, so fields such as billstatus, billno and the
            // creator fields replace any same-named value copied from the price list.
            setAdjustBillDefaultValue(bill, adjustBill, currentUser, entityId, changeMode);
            //客户字段
            List<String> extCustomFields = Collections.emptyList();
            // Customer-entry extension fields apply only to sales adjustments; purchase
            // adjustments copy only the preset customer fields.
            if (entityId.equals("sm_salepriceadjust")) {
                extCustomFields = map.get("customerentryentity");
            }
            String[] extCustomFieldArray = new String[0];
            if (extCustomFields != null && !extCustomFields.isEmpty()) {
                extCustomFieldArray = extCustomFields.toArray(new String[0]);
            }
            // && binds tighter than ||, so customer rows are copied when preset customer fields
            // exist or when extension fields exist.
            boolean isHasCustomEntryField = cusFieldArr != null && cusFieldArr.length > 0 || extCustomFieldArray.length > 0;
            if (isHasCustomEntryField) {
                setAdjustCustomEntryValue(bill, adjustBill, cusFieldArr, extCustomFieldArray);
            }

            //最后设置价格信息
            List<String> extEntryFields = map.get("priceentryentity");
            String[] extEntryFieldArray = new String[0];
            if (extEntryFields != null && !extEntryFields.isEmpty()) {
                extEntryFieldArray = extEntryFields.toArray(new String[0]);
            }
            boolean isHasPriceEntryField = priceFieldArr != null && priceFieldArr.length > 0 || extEntryFieldArray.length > 0;
            if (isHasPriceEntryField) {
                // An explicit selectrows value wins; only when it is absent is the selection built
                // from the material filter, as zero-based indexes such as "0,2,".
                String rows = selectRows;
                if (rows == null) {
                    rows = setSelectRows(bill, materialId);
                }
                // If there are no price-entry fields at all this call is skipped, so the bill gets
                // neither copied rows nor the default new row.
                setAdjustPriceEntryValue(bill, adjustBill, priceFieldArr, rows, extEntryFieldArray);
            }
            adjustBillList.add(adjustBill);
        }
        return adjustBillList;
    }

    /**
     * 汇总预设的表头、客户分录和价格分录字段，作为扩展字段的排除项
     */
    public static Set<String> getExtWritebackExcludeFields(String[] headFieldArr, String[] cusFieldArr, String[] priceFieldArr) {
        // Preset field names are collected so that extension-field detection never copies a field
        // twice. Null arrays add nothing, and a name listed in several arrays is kept once.
        Set<String> excludeFields = new HashSet<>();
        if (null != headFieldArr) {
            Collections.addAll(excludeFields, headFieldArr);
        }
        if (null != cusFieldArr) {
            Collections.addAll(excludeFields, cusFieldArr);
        }
        if (null != priceFieldArr) {
            Collections.addAll(excludeFields, priceFieldArr);
        }
        return excludeFields;
    }
    /**
     * 校验拓展字段
     * 获取价目表和调整单没有明确匹配的扩展字段
     */
    public static Map<String, List<String>> getExtFiledGroupByFieldPropertyParent(String adjEntityId, String priceEntityId, Set<String> excludeFields) {
        // The result maps a parent name to the price-list field keys whose _src and _adj pair is
        // usable, plus errorField for keys whose types differ.
        Map<String, List<String>> map = new HashMap<>();
        // 原价目表
        MainEntityType billDt = MetadataServiceHelper.getDataEntityType(priceEntityId);
        // 价目表字段
        Map<String, IDataEntityProperty> priceOriginField = billDt.getAllFields();
        // 调整单
        MainEntityType adjustBillDt = MetadataServiceHelper.getDataEntityType(adjEntityId);
        // 调整单字段
        Map<String, IDataEntityProperty> priceAdjustField = adjustBillDt.getAllFields();
        // A price-list field qualifies only when it is not a preset field and the adjustment
        // entity has both key_src and key_adj; for example, remark needs remark_src and
        // remark_adj.
        for (Map.Entry<String, IDataEntityProperty> originEntry : priceOriginField.entrySet()) {
            // 过滤预设字段、判断调整单是否存在_src和_adj字段
            if (!excludeFields.contains(originEntry.getKey())
                    && null != priceAdjustField.get(originEntry.getKey() + "_src") && null != priceAdjustField.get(originEntry.getKey() + "_adj")) {
                // 价目表字段及调整单对应字段
                IDataEntityProperty originalProperty = priceOriginField.get(originEntry.getKey());
                IDataEntityProperty sourceProperty = priceAdjustField.get(originEntry.getKey() + "_src");
                IDataEntityProperty adjustProperty = priceAdjustField.get(originEntry.getKey() + "_adj");

                // When _src and _adj differ in property type, property class or parent, the field
                // is skipped without an error.
                if (sourceProperty.getPropertyType().equals(adjustProperty.getPropertyType()) && sourceProperty.getClass().equals(adjustProperty.getClass())
                        && sourceProperty.getParent().equals(adjustProperty.getParent())
                ) {
                    // Head fields sit under different main entities, so they match when the
                    // parents are the price-list and adjustment entities by name; otherwise the
                    // parents must be equal. A parent mismatch skips the field silently.
                    boolean isFieldSameParent = (originalProperty.getParent().getName().equals(priceEntityId) && sourceProperty.getParent().getName().equals(adjEntityId))
                            || originalProperty.getParent().equals(sourceProperty.getParent());
                    if (isFieldSameParent) {
                        // Only a type or class difference between the price-list field and its
                        // _src field is reported, under errorField, and such a field is never
                        // grouped for copying.
                        if (originalProperty.getPropertyType().equals(sourceProperty.getPropertyType())
                                && originalProperty.getClass().equals(sourceProperty.getClass())) {
                            // Fields are grouped under the parent name of the _src field, for
                            // example priceentryentity for price-entry extension fields.
                            String parentName = sourceProperty.getParent().getName();
                            if (map.get(parentName) == null) {
                                List<String> fields = new ArrayList<>();
                                fields.add(originEntry.getKey());
                                map.put(parentName, fields);
                            } else {
                                List<String> fields = map.get(parentName);
                                fields.add(originEntry.getKey());
                            }
                        } else {
                            if (map.get("errorField") == null) {
                                List<String> fields = new ArrayList<>();
                                fields.add(originEntry.getKey());
                                map.put("errorField", fields);
                            } else {
                                List<String> fields = map.get("errorField");
                                fields.add(originEntry.getKey());
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 设置选中行字符串
     *
     * @param bill
     * @param materialId
     * @return
     */
    private static String setSelectRows(DynamicObject bill, Long materialId) {
        // Builds comma-separated zero-based row indexes (seq minus one) with a trailing comma;
        // setAdjustPriceEntryValue drops the blank piece left after the last comma.
        StringBuilder rows = new StringBuilder();
        DynamicObjectCollection priceEntrys = bill.getDynamicObjectCollection("priceentryentity");
        // Without a material filter every row is selected; for seq 1, 2 and 3 the result is
        // "0,1,2,".
        if (materialId == null) {
            for (DynamicObject entry : priceEntrys) {
                rows.append(entry.getInt("seq") - 1).append(',');
            }
        } else {
            for (int i = 0; i < priceEntrys.size(); i++) {
                DynamicObject entry = priceEntrys.get(i);
                DynamicObject material = entry.getDynamicObject("material");
                // The match uses equals on the primary key, so it succeeds only when that key is a
                // Long equal to materialId.
                if (material != null && material.getPkValue().equals(materialId)) {
                    rows.append(entry.getInt("seq") - 1).append(',');
                }
                // Sales price lists also match the material group key; a row whose material and
                // group both match gets its index twice, which the later set removes.
                if ("sm_salepricelist".equals(bill.getDataEntityType().getName())) {
                    DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                    if (materialGroup != null && materialGroup.getPkValue().equals(materialId)) {
                        rows.append(entry.getInt("seq") - 1).append(',');
                    }
                }
            }
        }
        return rows.toString();
    }

    /**
     * 组装调整单中的字段到价目表，字段分别为：表头字段，分录字段（不包含行），分录行
     *
     * @param cusMap
     * @return
     */
    public static List<DynamicObject> priceWriteBack(Map cusMap) {
        // Here entityid names the price-list entity and bills are adjustment bills; the field
        // arrays have the same meaning as in genAdjustBill.
        String entityId = (String) cusMap.get("entityid");
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        String[] cusFieldArr = (String[]) cusMap.get("cusfield");
        String[] priceFieldArr = (String[]) cusMap.get("pricefield");
        String[] headFieldArr = (String[]) cusMap.get("headfield");

        // 处理扩展字段
        Set<String> excludeFields = getExtWritebackExcludeFields(headFieldArr, cusFieldArr, priceFieldArr);
        Map<String, List<String>> map = new HashMap<>();
        if (entityId.equals("pm_purpricelist")) {
            map = getExtFiledGroupByFieldPropertyParent("pm_purpriceadjust", "pm_purpricelist", excludeFields);
        } else if (entityId.equals("sm_salepricelist")) {
            map = getExtFiledGroupByFieldPropertyParent("sm_salepriceadjust", "sm_salepricelist", excludeFields);
        }

        // A blank entity id or an empty bills array returns an empty list and writes nothing back.
        if (!StringUtils.isBlank(entityId) && bills != null && bills.length != 0) {
            List<DynamicObject> srcBillList = new ArrayList<>(8);
            List<DynamicObject> adjustBillList = Arrays.asList(bills);
            // 原单据映射
            Map<Object, DynamicObject> srcBillMap = getSrcBillMap(adjustBillList, entityId);
            for (DynamicObject bill : bills) {
                // 取出被调整的价目表
                DynamicObject srcBill = bill.getDynamicObject(getPriceListField(entityId));

                // The price-list reference held by the adjustment bill is replaced by the freshly
                // loaded object, so changes land on current data.
                srcBill = srcBillMap.get(srcBill.getPkValue());

                // A missing price list throws and stops the whole write-back, so the changes
                // already made to other lists in memory are not returned.
                if (srcBill == null) {
                    throw new KDBizException(ResManager.loadKDString("无法找到原价目表，可能原价目表已经被删除。", "SalePriceAdjustActiveOp_0", "scmc-pms-opplugin", new Object[0]));
                }

                // 表头扩展字段
                List<String> extHeadFields = Collections.emptyList();
                // Head extension fields are grouped under the adjustment entity name, which is
                // derived from the price-list entity here.
                if (entityId.equals("pm_purpricelist")) {
                    extHeadFields = map.get("pm_purpriceadjust");
                } else if (entityId.equals("sm_salepricelist")) {
                    extHeadFields = map.get("sm_salepriceadjust");
                }
                if (extHeadFields != null && !extHeadFields.isEmpty()) {
                    String[] extHeadFieldArray = extHeadFields.toArray(new String[0]);
                    for (String field : extHeadFieldArray) {
                        // A head extension field is written only when the price list still holds
                        // the value captured in _src; for example, _src "A" with the list now at
                        // "B" keeps "B" and drops the adjustment.
                        if (Objects.equals(srcBill.get(field), bill.get(field + "_src"))) {
                            srcBill.set(field, bill.get(field + "_adj"));
                        }
                    }
                }

                // 处理客户目录表
                List<String> extCustomFields = Collections.emptyList();
                if (entityId.equals("sm_salepricelist")) {
                    extCustomFields = map.get("customerentryentity");
                }
                String[] extCustomFieldArray = new String[0];
                if (extCustomFields != null && !extCustomFields.isEmpty()) {
                    extCustomFieldArray = extCustomFields.toArray(new String[0]);
                }
                // As in genAdjustBill, && binds tighter than ||, so customer write-back runs when
                // preset customer fields or extension fields exist.
                boolean isHasCustomEntryField = cusFieldArr != null && cusFieldArr.length > 0 || extCustomFieldArray.length > 0;

                if (isHasCustomEntryField) {
                    customeEntryWriteBack(bill, srcBill, cusFieldArr, extCustomFieldArray);
                }
                // 处理价目表行
                List<String> extEntryFields = map.get("priceentryentity");
                String[] extEntryFieldArray = new String[0];
                if (extEntryFields != null && !extEntryFields.isEmpty()) {
                    extEntryFieldArray = extEntryFields.toArray(new String[0]);
                }

                // Price-entry write-back runs when preset price fields or extension fields exist;
                // mapped price fields are written inside it either way.
                boolean isHasPriceEntryField = priceFieldArr != null && priceFieldArr.length > 0 || extEntryFieldArray.length > 0;
                if (isHasPriceEntryField) {
                    priceEntryWriteBack(bill, srcBill, priceFieldArr, extEntryFieldArray);
                }

                // Puts back the same object, so the map already holds it; the returned list is
                // built from the map values.
                srcBillMap.put(srcBill.getPkValue(), srcBill);
            }
            // Each distinct price list appears once, in HashMap order rather than bill order; the
            // caller is left to save them.
            srcBillList.addAll(srcBillMap.values());
            return srcBillList;
        }
        return new ArrayList<>(4);
    }

    /**
     * 计算调整结果，返回错误信息
     *
     * @param adjustInfoList
     * @param bill
     */
    public static List<String> caclAdjustResult(List<PriceBatchAdjustInfo> adjustInfoList, DynamicObject bill, int[] selectedRows) {
        // Null when the bill has no price-list reference, in which case the error text contains
        // the word null.
        String priceListNumber = getPriceListNumber(bill);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("priceentryentity");
        // Without a selection every row index is used; otherwise the values index into
        // priceentryentity.
        if (selectedRows == null) {
            selectedRows = new int[entrys.size()];
            for (int i = 0; i < entrys.size(); i++) {
                selectedRows[i] = i;
            }
        }
        List<String> returnErrMsg = new ArrayList<>(8);
        String errorMsg = ResManager.loadKDString("计算后结果小于等于【0】或超过数值上限【9999999999999】。", "PriceAdjustHelper_2", "scmc-plat-business", new Object[0]);
        for (int i = 0; i < selectedRows.length; i++) {
            // Settings run in the order getAdjustInfoList builds them: tax rate, both dates, then
            // price, price with tax, ceiling and floor.
            DynamicObject entry = entrys.get(selectedRows[i]);
            Boolean isError = Boolean.FALSE;
            for (PriceBatchAdjustInfo adjustInfo : adjustInfoList) {
                String field = adjustInfo.getField();
                // A setting with no chosen value is skipped, so it leaves the row unchanged.
                if (adjustInfo.isValueNull()) { //所选变动数值为空，则跳过
                    continue;
                }
                switch (field) {
                    case "adjprice":
                    case "adjpriceandtax":
                    case "adjpricefloor":
                    case "adjpriceceiling":
                        // adjustPrice reports an out-of-range result without writing the field;
                        // the break below then skips the remaining settings for this row, while
                        // settings already applied stay on the entry.
                        isError = PriceAdjustHelper.adjustPrice(field, adjustInfo.getChangeMode(), adjustInfo.getPriceValue(), entry);
                        break;
                    case "adjtaxrateid":
                        // Tax rate and dates are set directly, with no range check.
                        entry.set(field, adjustInfo.getBaseDataValue());
                        break;
                    case "adjpriceeffectdate":
                    case "adjpriceexpirydate":
                        entry.set(field, adjustInfo.getDateValue());
                        break;
                    default:
                        break;
                }
                if (isError) {
                    break;
                }
            }
            // The material text is built for every row; it is used only in an error message.
            String materialNumber = getMaterialNumber(bill, entry);
            if (isError) {
                returnErrMsg.add(ResManager.loadKDString("价目表", "PriceAdjustHelper_3", "scmc-plat-business", new Object[0]) + " " + priceListNumber + " " + materialNumber + " " + errorMsg);
            } else {
                // A row that passed the price settings is also checked by deriving the price with
                // tax; for example, adjprice 9,000,000,000,000 at rate 13 gives
                // 10,170,000,000,000, which exceeds the cap and is reported.
                DynamicObject taxRateId = entry.getDynamicObject("adjtaxrateid");
                if (taxRateId != null) {
                    BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
                    BigDecimal price = entry.getBigDecimal("adjprice");
                    BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100))));
                    if (priceAndTax.compareTo(new BigDecimal(9999999999999L)) > 0) {
                        returnErrMsg.add(ResManager.loadKDString("价目表", "PriceAdjustHelper_3", "scmc-plat-business", new Object[0]) + " " + priceListNumber + " " + materialNumber + " " + errorMsg);
                    }
                }
            }
        }
        // Both prices are recomputed for every entry of the bill, including unselected and failed
        // rows, before the errors are returned.
        caclPrice4Bill(bill);
        return returnErrMsg;
    }


    /**
     * 价目表分录回写
     */
    private static void priceEntryWriteBack(DynamicObject bill, DynamicObject srcBill, String[] priceFieldArr, String[] extEntryFieldArray) {
        // Stair sub-entry names exist only for the two price-list entities; any other source
        // entity returns without writing anything.
        String subEntryName = null;
        if ("pm_purpricelist".equals(srcBill.getDataEntityType().getName())) {
            subEntryName = "purstairprice";
        } else if ("sm_salepricelist".equals(srcBill.getDataEntityType().getName())) {
            subEntryName = "salstairprice";
        }
        if (StringUtils.isEmpty(subEntryName)) {
            return;
        }
        DynamicObjectCollection adjPriceentrys = bill.getDynamicObjectCollection("priceentryentity");
        //被调整的单
        DynamicObjectCollection srcPriceentrys = srcBill.getDynamicObjectCollection("priceentryentity");

        //被调整的列表实体不为空
        if (null != srcPriceentrys) {
            // RETAIN rows update their matching price-list row and NEW rows append one; rows with
            // any other flag are ignored here.
            for (DynamicObject entry : adjPriceentrys) {
                String priceadjustflag = entry.getString("adjustflag");
                if (AdjustFlagEnum.RETAIN.getValue().equals(priceadjustflag)) {
                    for (DynamicObject srcEntry : srcPriceentrys) {
                        //定位到对应行
                        if (srcEntry.getPkValue().equals(entry.getLong("srcpriceentryid"))) {
                            //保留行
                            srcEntry.set("adjustbillid", bill.getPkValue());
                            // The price-list row records which adjustment bill last changed it.
                            srcEntry.set("adjustbillno", bill.getString("billno"));
                            //调整字段
                            for (Iterator<Map.Entry<String, String>> iterator = PriceAdjustHelper.adjustPriceMapping.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<String, String> next = iterator.next();
                                srcEntry.set(next.getValue(), entry.get(next.getKey()));
                            }

                            if (extEntryFieldArray != null && extEntryFieldArray.length > 0) {
                                for (String field : extEntryFieldArray) {
                                    String srcFieldKey = field + "_src";

                                    // For base-data references the comparison uses primary keys,
                                    // so the _adj value is applied when both sides point to the
                                    // same record even though the objects differ.
                                    boolean dataObjectSame = srcEntry.get(field) != null && srcEntry.get(field) instanceof DynamicObject &&
                                            entry.get(srcFieldKey) != null && entry.get(srcFieldKey) instanceof DynamicObject && ((DynamicObject) srcEntry.get(field)).getPkValue().equals(((DynamicObject) entry.get(srcFieldKey)).getPkValue());

                                    // 判断原值与调整单原值是否为同一数据对象
                                    if (dataObjectSame) {
                                        // The _adj value is taken from the adjustment row even
                                        // when it is identical to _src.
                                        srcEntry.set(field, entry.get(field + "_adj"));
                                    } else {
                                        // 原始值没有被其他人更改
                                        if (Objects.equals(srcEntry.get(field), entry.get(srcFieldKey))) {
                                            // The stair flag is compared again as strings before
                                            // it is written; when it changes, the stair rows are
                                            // replaced to match the new flag.
                                            if (ISSTAIRPRICE.equals(field)) {//如果是“是否阶梯报价”
                                                String adjustBillSrcIsStairPrice = entry.getString("isstairprice_src");
                                                String billSrcIsStairPrice = srcEntry.getString(ISSTAIRPRICE);
                                                if (adjustBillSrcIsStairPrice.equals(billSrcIsStairPrice)) {
                                                    srcEntry.set(field, entry.get(field + "_adj"));
                                                    copyStairPriceSubentry(subEntryName, entry, srcEntry);
                                                }
                                            } else {
                                                srcEntry.set(field, entry.get(field + "_adj"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (AdjustFlagEnum.NEW.getValue().equals(priceadjustflag)) { //对于新增行,需要将调整行的相应字段值赋予新增行

                    // The new row is numbered after addNew, so with 5 existing rows it gets seq 6.
                    DynamicObject newEntry = srcPriceentrys.addNew();
                    newEntry.set("seq", srcPriceentrys.size());
                    newEntry.set("adjustbillid", bill.getPkValue());
                    newEntry.set("adjustbillno", bill.getString("billno"));
                    // 分录默认字段
                    if (priceFieldArr != null && priceFieldArr.length > 0) {
                        for (int i = 0; i < priceFieldArr.length; i++) {
                            //分录的默认字段，不包含价格信息
                            if (!adjustPriceMapping.containsKey(priceFieldArr[i])) {
                                // Price fields are skipped here because the mapping loop below
                                // writes them from the adjustment columns.
                                newEntry.set(priceFieldArr[i], entry.get(priceFieldArr[i]));
                            }
                        }
                    }
                    // 扩展字段
                    if (extEntryFieldArray != null && extEntryFieldArray.length > 0) {
                        for (String field : extEntryFieldArray) {
                            // New rows take the _adj value directly; there is no earlier value to
                            // compare against.
                            newEntry.set(field, entry.get(field + "_adj"));
                        }
                    }
                    // 价格信息
                    for (Iterator<Map.Entry<String, String>> iterator = adjustPriceMapping.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, String> next = iterator.next();
                        newEntry.set(next.getValue(), entry.get(next.getKey()));
                    }
                    //阶梯价行
                    copyStairPriceSubentry(subEntryName, entry, newEntry);
                    // Stair rows are copied after the field loops, so a stair flag copied as an
                    // extension field is already set. The generated id is written back as
                    // srcpriceentryid so the adjustment row points to the new price-list row.
                    entry.set("srcpriceentryid", genPKValue(newEntry));
                }
            }
        }
    }

    /**
     * 复制阶梯价行（调整→价目）
     *
     * @param entry
     * @param srcEntry
     */
    private static void copyStairPriceSubentry(String subEntryName, DynamicObject entry, DynamicObject srcEntry) {
        // The target rows are cleared first, so a row whose flag is off ends with no stair rows.
        DynamicObjectCollection stairSubEntry = srcEntry.getDynamicObjectCollection(subEntryName);
        //清空原阶梯价行
        stairSubEntry.clear();
        //是否阶梯报价
        boolean isStairPrice = srcEntry.getBoolean(ISSTAIRPRICE);
        // The flag is read from the target row, which the caller has already updated, not from the
        // adjustment row.
        if (isStairPrice) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity_a");
            //按结束跨度排序
            subEntrys.sort(Comparator.comparing(sortEntry -> sortEntry.getBigDecimal("stairqtyend_a") == null ? BigDecimal.ZERO : sortEntry.getBigDecimal("stairqtyend_a")));
            // Rows are copied in order of their end quantity, with a missing end treated as zero;
            // for example, ends 100, null and 50 are copied as null, 50, 100. The sort reorders
            // the adjustment collection itself.
            for (DynamicObject subEntryRow : subEntrys) {
                DynamicObject srcBillSubEntryRow = stairSubEntry.addNew();
                srcBillSubEntryRow.set("stairqtystart", subEntryRow.get("stairqtystart_a"));
                srcBillSubEntryRow.set("stairqtyend", subEntryRow.get("stairqtyend_a"));
                srcBillSubEntryRow.set("unitid", subEntryRow.get("unitid_a"));
                srcBillSubEntryRow.set("stairprice", subEntryRow.get("stairprice_a"));
            }
        }
    }

    /**
     * 客户目录表回写
     *
     * @param srcBill
     * @param cusFieldArr
     */
    private static void customeEntryWriteBack(DynamicObject bill, DynamicObject srcBill, String[] cusFieldArr, String[] extCusFieldArr) {
        // Only CANCEL and NEW customer rows change the price list; RETAIN rows and their extension
        // values are not written back here.
        DynamicObjectCollection adjCustomerentrys = bill.getDynamicObjectCollection("customerentryentity");
        DynamicObjectCollection srcCustomerentrys = srcBill.getDynamicObjectCollection("customerentryentity");
        if (null != srcCustomerentrys) {
            for (DynamicObject entry : adjCustomerentrys) {
                String cusadjustflag = entry.getString("cusadjustflag");
                if (AdjustFlagEnum.CANCEL.getValue().equals(cusadjustflag)) {
                    for (Iterator<DynamicObject> iterator = srcCustomerentrys.iterator(); iterator.hasNext(); ) {
                        // CANCEL rows remove the price-list row whose key equals
                        // srccustomerentryid, before new rows are numbered.
                        if (iterator.next().getPkValue().equals(entry.getLong("srccustomerentryid"))) {
                            iterator.remove();
                        }
                    }
                }
            }
            // New rows continue from the seq of the last remaining row, for example after seq 5
            // they get 6 and 7; with no row left they start at 1.
            int seq = 0;
            if (srcCustomerentrys.size() > 0) {
                seq = srcCustomerentrys.get(srcCustomerentrys.size() - 1).getInt("seq");
            }
            // NEW rows are appended in adjustment-row order, each with the next seq.
            for (DynamicObject entry : adjCustomerentrys) {
                String cusadjustflag = entry.getString("cusadjustflag");
                if (AdjustFlagEnum.NEW.getValue().equals(cusadjustflag)) {
                    seq++;
                    DynamicObject newEntry = srcCustomerentrys.addNew();
                    newEntry.set("seq", seq);
                    if (cusFieldArr != null && cusFieldArr.length > 0) {
                        for (int i = 0; i < cusFieldArr.length; i++) {
                            newEntry.set(cusFieldArr[i], entry.get(cusFieldArr[i]));
                        }
                    }
                    if (extCusFieldArr != null && extCusFieldArr.length > 0) {
                        for (int i = 0; i < extCusFieldArr.length; i++) {
                            // New customer rows take the _adj value of each extension field.
                            newEntry.set(extCusFieldArr[i], entry.get(extCusFieldArr[i] + "_adj"));
                        }
                    }
                    // Links the adjustment row to the new price-list row, assigning an id first if
                    // it has none.
                    entry.set("srccustomerentryid", genPKValue(newEntry));
                }
            }

        }
    }

    /**
     * 修改价目表调整字段后需要计算含税单价和不含税单价对应的价格,保留10位小数
     *
     * @param rowIndex
     * @param model
     */
    public static void caclPrice(int rowIndex, IDataModel model) {
        // Works on one row of the open form model instead of a DynamicObject, using the fixed
        // scale of 10.
        BigDecimal price = (BigDecimal) model.getValue("adjprice", rowIndex);
        BigDecimal priceAndTax = (BigDecimal) model.getValue("adjpriceandtax", rowIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        // With no tax rate on the row, neither price is recalculated.
        if (taxRate == null) {
            return;
        }
        // The percentage becomes a fraction, for example 13 becomes 0.13; dividing by 100 is
        // exact, so no scale is needed.
        taxRate = taxRate.divide(new BigDecimal(100));
        Boolean istax = (Boolean) model.getValue("istax");
        if (istax) {
            if (priceAndTax != null) {
                // With tax, the price with tax is the input: 113 at rate 13 gives 113 / 1.13 =
                // 100.0000000000 at ten places.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), PRECISION, BigDecimal.ROUND_HALF_UP);
                model.setValue("adjprice", price, rowIndex);
            }
        } else {
            if (price != null) {
                // Without tax, the price is the input: 100 at rate 13 gives 113.00, which is not
                // rounded on this path.
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                model.setValue("adjpriceandtax", priceAndTax, rowIndex);
            }
        }
    }

    /**
     * 根据含税选项，重新计算含税单价和不含税单价的金额，增加价格精度定义
     *
     * @param bill
     */
    public static void caclPrice4Bill(DynamicObject bill) {
        // The currency's price precision is used when the bill has a currency; otherwise the scale
        // is 10.
        int precision = PRECISION;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            precision = currency.getInt("priceprecision");
        }
        boolean istax = bill.getBoolean("istax");
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("priceentryentity");
        for (DynamicObject entry : entryCol) {
            BigDecimal price = entry.getBigDecimal("adjprice");
            BigDecimal priceAndTax = entry.getBigDecimal("adjpriceandtax");
            DynamicObject taxRateId = entry.getDynamicObject("adjtaxrateid");
            // A row with no tax-rate reference uses rate zero and keeps its taxrate field, so both
            // prices come out equal after rounding.
            BigDecimal taxRate = BigDecimal.ZERO;
            if (taxRateId != null) {
                taxRate = taxRateId.getBigDecimal("taxrate");
                entry.set("taxrate", taxRate);// 同步税率
            }
            taxRate = taxRate.divide(new BigDecimal(100));
            if (istax) {
                if (priceAndTax != null) {
                    // Example at precision 2 and rate 13: 113.456 is stored as 113.46, and the
                    // price is derived from the unrounded value, 113.456 / 1.13 = 100.40.
                    entry.set("adjpriceandtax", priceAndTax.setScale(precision, BigDecimal.ROUND_HALF_UP));
                    price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), precision, BigDecimal.ROUND_HALF_UP);
                    entry.set("adjprice", price);
                }
            } else {
                if (price != null) {
                    // The price is rounded for storage, while the price with tax is computed from
                    // the unrounded price and then rounded.
                    entry.set("adjprice", price.setScale(precision, BigDecimal.ROUND_HALF_UP));
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    entry.set("adjpriceandtax", priceAndTax);
                }
            }
        }
    }

    //初始化客户分录数据
    private static void setAdjustCustomEntryValue(DynamicObject bill, DynamicObject adjustBill, String[] cusFieldArr, String[] extCustomFieldArray) {
        // Every customer row of the price list is copied as a RETAIN row that points back to its
        // source key.
        DynamicObjectCollection cutomeEntrys = bill.getDynamicObjectCollection("customerentryentity");
        DynamicObjectCollection adjCutomeEntrys = adjustBill.getDynamicObjectCollection("customerentryentity");
        for (DynamicObject entry : cutomeEntrys) {
            DynamicObject adjEntry = adjCutomeEntrys.addNew();
            adjEntry.set("srccustomerentryid", entry.getPkValue());
            adjEntry.set("cusadjustflag", AdjustFlagEnum.RETAIN.getValue());
            if (cusFieldArr != null && cusFieldArr.length > 0) {
                for (int i = 0; i < cusFieldArr.length; i++) {
                    adjEntry.set(cusFieldArr[i], entry.get(cusFieldArr[i]));
                }
            }
            if (extCustomFieldArray != null && extCustomFieldArray.length > 0) {
                for (int i = 0; i < extCustomFieldArray.length; i++) {
                    adjEntry.set(extCustomFieldArray[i] + "_src", entry.get(extCustomFieldArray[i]));
                    adjEntry.set(extCustomFieldArray[i] + "_adj", entry.get(extCustomFieldArray[i]));
                }
            }
        }
    }

    //初始化分录数据
    private static void setAdjustPriceEntryValue(DynamicObject bill, DynamicObject adjustBill, String[] priceFieldArr, String selectRow, String[] extFieldArr) {
        // Only rows whose zero-based index (seq minus one) appears in selectRow are copied, in
        // price-list order rather than selection order.
        DynamicObjectCollection priceEntrys = bill.getDynamicObjectCollection("priceentryentity");
        DynamicObjectCollection adjPriceEntrys = adjustBill.getDynamicObjectCollection("priceentryentity");
        if (selectRow != null) {
            // Blank pieces are dropped, so a trailing comma is harmless; indexes are compared as
            // strings, so "01" would not match row 1.
            String[] rows = selectRow.split(",");
            Set<String> rowSet = new HashSet<>();
            for (String row : rows) {
                if (StringUtils.isNotBlank(row)) {
                    rowSet.add(row);
                }
            }
            for (DynamicObject entry : priceEntrys) {
                if (rowSet != null && rowSet.contains(String.valueOf(entry.getInt("seq") - 1))) {
                    DynamicObject adjEntry = adjPriceEntrys.addNew();
                    // Link fields and mapped price fields are set first, so a preset field sharing
                    // a mapped name overwrites the mapped value.
                    setEntryAdjustFiledValue(adjEntry, entry, bill.getPkValue());

                    // 分录默认字段
                    if (priceFieldArr != null && priceFieldArr.length > 0) {
                        for (int i = 0; i < priceFieldArr.length; i++) {
                            adjEntry.set(priceFieldArr[i], entry.get(priceFieldArr[i]));
                        }
                    }

                    // 分录扩展字段
                    if (extFieldArr != null && extFieldArr.length > 0) {
                        for (int i = 0; i < extFieldArr.length; i++) {
                            // Both copies start from the price-list value, as for head fields:
                            // _src for the conflict check and _adj for editing.
                            adjEntry.set(extFieldArr[i] + "_src", entry.get(extFieldArr[i]));
                            adjEntry.set(extFieldArr[i] + "_adj", entry.get(extFieldArr[i]));
                        }
                    }

                    // Stair rows are copied after the field copies into both the original and
                    // editable sub-entries.
                    setSubEntryAdjustFiledValue(adjEntry, entry, bill.getDataEntityType().getName());
                }
            }
        }
        // Adjustment rows are renumbered 1..n no matter which price-list rows they came from.
        AtomicInteger seq = new AtomicInteger(1);
        adjPriceEntrys.forEach(item -> item.set("seq", seq.getAndIncrement()));
        // When nothing was selected, one NEW row is added that takes effect today and expires on a
        // fixed far-future date.
        if (adjPriceEntrys.size() == 0) {//如果没有选中的行，则默认添加一个新增行，并设置生效日期和失效日期
            //先新建一行
            DynamicObject entryInfo = adjPriceEntrys.addNew();
            //再设置默认值
            entryInfo.set("adjustflag", AdjustFlagEnum.NEW.getValue());
            entryInfo.set("adjpriceeffectdate", Date.valueOf(LocalDate.now()));
            LocalDate maxExpiryDate = LocalDate.of(2099, 12, 31);
            entryInfo.set("adjpriceexpirydate", Date.valueOf(maxExpiryDate));
        }
    }

    /**
     * 阶梯价设置
     *
     * @param adjEntry
     * @param entry
     * @param entityName
     */
    private static void setSubEntryAdjustFiledValue(DynamicObject adjEntry, DynamicObject entry, String entityName) {
        // Only the two price-list entities have stair sub-entries; any other entity name copies
        // none.
        String subEntryName = null;
        if ("pm_purpricelist".equals(entityName)) {
            subEntryName = "purstairprice";
        } else if ("sm_salepricelist".equals(entityName)) {
            subEntryName = "salstairprice";
        }
        if (StringUtils.isEmpty(subEntryName)) {
            return;
        }
        DynamicObjectCollection srcSubEntrys = entry.getDynamicObjectCollection(subEntryName);

        // The _s rows keep the original stair data and the _a rows are the editable copy;
        // copyStairPriceSubentry writes back from the _a rows.
        DynamicObjectCollection srcStairRows = adjEntry.getDynamicObjectCollection("subentryentity_s");//缓存原数据
        DynamicObjectCollection adjStairRows = adjEntry.getDynamicObjectCollection("subentryentity_a");//待调整
        for (DynamicObject subEntryRow : srcSubEntrys) {
            DynamicObject adjStairRow = adjStairRows.addNew();
            adjStairRow.set("stairqtystart_a", subEntryRow.get("stairqtystart"));
            adjStairRow.set("stairqtyend_a", subEntryRow.get("stairqtyend"));
            adjStairRow.set("unitid_a", subEntryRow.get("unitid"));
            adjStairRow.set("stairprice_a", subEntryRow.get("stairprice"));

            DynamicObject srcStairRow = srcStairRows.addNew();
            srcStairRow.set("stairqtystart_s", subEntryRow.get("stairqtystart"));
            srcStairRow.set("stairqtyend_s", subEntryRow.get("stairqtyend"));
            srcStairRow.set("unitid_s", subEntryRow.get("unitid"));
            srcStairRow.set("stairprice_s", subEntryRow.get("stairprice"));
        }
    }


    /**
     * 初始化默认字段数据
     *
     * @param bill
     * @param adjustBill
     * @param currentUser
     */
    private static void setAdjustBillDefaultValue(DynamicObject bill, DynamicObject adjustBill, DynamicObject currentUser, String entityId, String changeMode) {
        // The link field name comes from the price-list entity name, and the price list itself is
        // stored in it.
        String billType = bill.getDataEntityType().getName();
        adjustBill.set(getPriceListField(billType), bill);
        adjustBill.set("billstatus", StatusEnum.SAVE.getValue());
        // Without a change mode the bill is marked as a single adjustment.
        adjustBill.set("adjustmode", changeMode == null ? AdjustModelEnum.SINGLE.getValue() : changeMode);
        // The number is taken from the coding rule with the bill as it stands, after its head
        // fields have been copied.
        adjustBill.set("billno", CodeRuleServiceHelper.getNumber(entityId, adjustBill, null));
        adjustBill.set("creator", currentUser);
        adjustBill.set("createtime", TimeServiceHelper.now());
        adjustBill.set("modifier", currentUser);
        adjustBill.set("modifytime", TimeServiceHelper.now());
        // New adjustment bills start as not valid.
        adjustBill.set("validstatus", ValidEnum.UNVALID.getValue());//无效
        caclPrice4Bill(adjustBill);
    }


    /**
     * 设置分录需要调整的字段
     *
     * @param adjustEntry
     * @param entry
     * @param pkValue
     */
    private static void setEntryAdjustFiledValue(DynamicObject adjustEntry, DynamicObject entry, Object pkValue) {
        // Links the row to its source row and price list and marks it RETAIN, so
        // priceEntryWriteBack updates that row instead of adding one.
        adjustEntry.set("srcpriceentryid", entry.getPkValue());
        adjustEntry.set("srcpricelist", pkValue);
        adjustEntry.set("adjustflag", AdjustFlagEnum.RETAIN.getValue());
        //先直接映射
        for (Iterator<Map.Entry<String, String>> iterator = adjustPriceMapping.entrySet().iterator(); iterator.hasNext(); ) {
            // Reads the price-list side of each pair into the adjustment side, for example price
            // into adjprice.
            Map.Entry<String, String> next = iterator.next();
            adjustEntry.set(next.getKey(), entry.get(next.getValue()));
        }
    }

    /**
     * Loads every price list referenced by the adjustment bills in one call and keys them by
     * primary key, so a list referenced twice appears once.
     */
    private static Map<Object, DynamicObject> getSrcBillMap(List<DynamicObject> adjustBillList, String entityId) {
        Map<Object, DynamicObject> srcBillMap = new HashMap<>(8);
        if (adjustBillList == null) {
            return srcBillMap;
        }
        List srcids = new ArrayList<>(8);
        MainEntityType priceListDt = MetadataServiceHelper.getDataEntityType(entityId);
        // Every adjustment bill must reference a price list through the field chosen by
        // getPriceListField.
        adjustBillList.forEach(bill -> srcids.add(bill.getDynamicObject(getPriceListField(entityId)).getPkValue()));
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcids.toArray(), priceListDt);
        for (DynamicObject srcBill : srcBills) {
            srcBillMap.put(srcBill.getPkValue(), srcBill);
        }
        return srcBillMap;
    }

    /**
     * 价目表类型主键
     *
     * @param entityId
     * @return
     */
    private static String getPriceListField(String entityId) {
        // Returns the empty string for any entity other than the two price lists.
        if ("sm_salepricelist".equals(entityId)) {
            return "salepricelist";
        } else if ("pm_purpricelist".equals(entityId)) {
            return "purpricelist";
        }
        return "";
    }


    /**
     * 描述：根据调整方式和调整值，对调整字段进行调整
     * 计算后结果越界（小于等于0或超过数值上限9999999999999）时返回错误标志，不修改字段
     */
    private static Boolean adjustPrice(String adjustFiled, String changemode, BigDecimal adjustValue, DynamicObject entry) {
        // Returns true when the result is out of range, and then leaves the field unchanged.
        BigDecimal price = entry.getBigDecimal(adjustFiled);
        Boolean isError = Boolean.FALSE;
        // A missing price, value or mode changes nothing and is not reported as an error.
        if (price != null && adjustValue != null && !StringUtils.isBlank(changemode)) {
            // The mode is upper-cased and matched to an enum constant name; Enum.valueOf throws
            // for an unknown name.
            PriceAdjustModelEnum changeModeEnum = PriceAdjustModelEnum.valueOf(changemode.toUpperCase());
            switch (changeModeEnum) {
                // Adding checks only the upper bound; for example, 100 plus 20 stores 120.
                case UP:
                    BigDecimal result = price.add(adjustValue);
                    if (result.compareTo(new BigDecimal(9999999999999L)) > 0) {
                        isError = Boolean.TRUE;
                        break;
                    }
                    entry.set(adjustFiled, result);
                    break;
                // Subtracting checks only the lower bound; for example, 100 minus 120 gives -20,
                // which is an error.
                case DOWN:
                    result = price.subtract(adjustValue);
                    if (result.compareTo(BigDecimal.ZERO) <= 0) {
                        isError = Boolean.TRUE;
                        break;
                    }
                    entry.set(adjustFiled, result);
                    break;
                // The value is a percentage; for example, 100 raised by 10 gives 100 × 1.10 = 110.
                case UPPERCENT:
                    result = price.multiply(BigDecimal.ONE.add(adjustValue.divide(new BigDecimal(100))));
                    if (result.compareTo(new BigDecimal(9999999999999L)) > 0) {
                        isError = Boolean.TRUE;
                        break;
                    }
                    entry.set(adjustFiled, result);
                    break;
                // Lowering by 100 percent or more gives zero or less and is reported as an error.
                case DOWNPERCENT:
                    result = price.multiply(BigDecimal.ONE.subtract(adjustValue.divide(new BigDecimal(100))));
                    if (result.compareTo(BigDecimal.ZERO) <= 0) {
                        isError = Boolean.TRUE;
                        break;
                    }
                    entry.set(adjustFiled, result);
                    break;
                // Sets the value as given, with no range check.
                case EQUALS:
                    entry.set(adjustFiled, adjustValue);
                    break;
                default:
                    break;
            }
            return isError;
        }
        return isError;
    }

    /**
     * 根据单据类型取得价目表编码
     *
     * @param bill
     * @return
     */
    private static String getPriceListNumber(DynamicObject bill) {
        // Returns null when the reference is missing and the empty string for other bill types.
        String billType = bill.getDataEntityType().getName();
        String priceListNumber = "";
        if ("sm_salepriceadjust".equals(billType)) {
            DynamicObject priceList = bill.getDynamicObject("salepricelist");
            if (priceList == null) {
                return null;
            }
            priceListNumber = priceList.getString("number");
        }
        if ("pm_purpriceadjust".equals(billType)) {
            DynamicObject priceList = bill.getDynamicObject("purpricelist");
            if (priceList == null) {
                return null;
            }
            priceListNumber = priceList.getString("number");
        }
        return priceListNumber;
    }

    /**
     * 取得物料行的数据
     *
     * @param bill
     * @param entry
     * @return
     */
    private static String getMaterialNumber(DynamicObject bill, DynamicObject entry) {
        // Sales bills use the material when applymaterial is A and the material group when it is
        // B; purchase bills always use the material. The result is empty when no match is found.
        String billType = bill.getDataEntityType().getName();
        String materialNumber = "";
        if ("sm_salepriceadjust".equals(billType)) {
            String applyMaterial = bill.getString("applymaterial");
            if ("A".equals(applyMaterial)) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    materialNumber = ResManager.loadKDString("物料", "PriceAdjustHelper_0", "scmc-plat-business", new Object[0]) + " " + material.getDynamicObject("masterid").getString("number");
                }
            }
            if ("B".equals(applyMaterial)) {
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                if (materialGroup != null) {
                    materialNumber = ResManager.loadKDString("物料分类", "PriceAdjustHelper_1", "scmc-plat-business", new Object[0]) + " " + materialGroup.getString("number");
                }
            }
        }

        if ("pm_purpriceadjust".equals(billType)) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                materialNumber = ResManager.loadKDString("物料", "PriceAdjustHelper_0", "scmc-plat-business", new Object[0]) + " " + material.getDynamicObject("masterid").getString("number");
            }
        }
        return materialNumber;
    }

    /**
     * 根据批量调整单据组装各字段的调整信息
     *
     * @param bill
     * @return
     */
    public static List<PriceBatchAdjustInfo> getAdjustInfoList(DynamicObject bill) {
        // Seven settings in a fixed order. Because caclAdjustResult stops a row at the first
        // failing price setting, the tax rate and dates, placed first, are applied even when a
        // price setting fails.
        List<PriceBatchAdjustInfo> adjustInfoList = new ArrayList<>(16);
        PriceBatchAdjustInfo taxRate = new PriceBatchAdjustInfo();
        taxRate.setField("adjtaxrateid");
        taxRate.setBaseDataValue(bill.getDynamicObject("taxrate"));
        adjustInfoList.add(taxRate);

        PriceBatchAdjustInfo effectDate = new PriceBatchAdjustInfo();
        effectDate.setField("adjpriceeffectdate");
        effectDate.setDateValue(bill.getDate("priceeffectdate"));
        adjustInfoList.add(effectDate);

        PriceBatchAdjustInfo expiryDate = new PriceBatchAdjustInfo();
        expiryDate.setField("adjpriceexpirydate");
        expiryDate.setDateValue(bill.getDate("priceexpirydate"));
        adjustInfoList.add(expiryDate);

        PriceBatchAdjustInfo price = new PriceBatchAdjustInfo();
        price.setField("adjprice");
        // Each price kind has its own change-mode field on the batch bill.
        price.setChangeMode(bill.getString("priceadjmode"));
        price.setPriceValue(getPriceValue("adjprice", bill));
        adjustInfoList.add(price);

        PriceBatchAdjustInfo priceAndTax = new PriceBatchAdjustInfo();
        priceAndTax.setField("adjpriceandtax");
        priceAndTax.setChangeMode(bill.getString("priceandtaxadjmode"));
        priceAndTax.setPriceValue(getPriceValue("adjpriceandtax", bill));
        adjustInfoList.add(priceAndTax);

        PriceBatchAdjustInfo maxPrice = new PriceBatchAdjustInfo();
        maxPrice.setField("adjpriceceiling");
        maxPrice.setChangeMode(bill.getString("priceceilingadjmode"));
        maxPrice.setPriceValue(getPriceValue("adjpriceceiling", bill));
        adjustInfoList.add(maxPrice);

        PriceBatchAdjustInfo minPrice = new PriceBatchAdjustInfo();
        minPrice.setField("adjpricefloor");
        minPrice.setChangeMode(bill.getString("priceflooradjmode"));
        minPrice.setPriceValue(getPriceValue("adjpricefloor", bill));
        adjustInfoList.add(minPrice);

        return adjustInfoList;
    }

    /**
     * 调整字段对应的实际价格字段
     *
     * @param field
     * @param bill
     * @return
     */
    public static BigDecimal getPriceValue(String field, DynamicObject bill) {
        // Each price kind has three head fields, and getNotZeroValue picks one; any other field
        // name gives zero.
        switch (field) {
            case "adjprice":
                return getNotZeroValue(bill.getBigDecimal("price"), bill.getBigDecimal("priceupper"), bill.getBigDecimal("pricedownper"));
            case "adjpriceandtax":
                return getNotZeroValue(bill.getBigDecimal("priceandtax"), bill.getBigDecimal("priceandtaxupper"), bill.getBigDecimal("priceandtaxdownper"));
            case "adjpriceceiling":
                return getNotZeroValue(bill.getBigDecimal("priceceiling"), bill.getBigDecimal("priceceilingupper"), bill.getBigDecimal("priceceilingdownper"));
            case "adjpricefloor":
                return getNotZeroValue(bill.getBigDecimal("pricefloor"), bill.getBigDecimal("pricefloorupper"), bill.getBigDecimal("pricefloordownper"));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the first non-zero of value and upper, otherwise downPer; for example, 0, 5 and 3
     * give 5, and 0, 0 and 3 give 3.
     */
    private static BigDecimal getNotZeroValue(BigDecimal value, BigDecimal upper, BigDecimal downPer) {
        if (BigDecimal.ZERO.compareTo(value) != 0) {
            return value;
        } else if (BigDecimal.ZERO.compareTo(upper) != 0) {
            return upper;
        } else {
            return downPer;
        }
    }

    /**
     * 根据过滤字段匹配出当前调整单对应的源单
     *
     * @param bill
     * @param qfilterFields
     * @return
     */
    public static QFilter getQFilter(DynamicObject bill, String[] qfilterFields) {
        // Starts from an always-true filter and ANDs an equality for each field whose reference on
        // the bill is set; fields left empty add no condition.
        QFilter filter = QFilter.of("1=1");
        for (String field : qfilterFields) {
            DynamicObject dym;
            // The pricelisttypeid filter is read from the pricelisttype reference.
            if ("pricelisttypeid".equals(field)) {
                dym = bill.getDynamicObject("pricelisttype");
            } else {
                // Entry paths such as priceentryentity.material are read from the same-named head
                // field, here material.
                dym = bill.getDynamicObject(field.contains(".") ? field.replace("customerentryentity.", "").replace("priceentryentity.", "") : field);
            }
            if (dym != null) {
                filter.and(new QFilter(field, "=", dym.getPkValue()));
            }
        }
        // Matches also require the same tax flag, an audited status and the enabled flag.
        Boolean isTax = bill.getBoolean("istax");
        filter.and(new QFilter("istax", "=", isTax));
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        return filter;
    }

    /**
     * Joins the messages with a newline after each one, including the last.
     */
    private static String toString(List<String> errorMsg) {
        StringBuilder msg = new StringBuilder();
        for (String m : errorMsg) {
            msg.append(m).append('\n');
        }
        return msg.toString();
    }

    /**
     * Assigns a new global id when the key is null or zero and returns it; otherwise the existing
     * key is returned. This lets adjustment rows point to price-list rows that have not been saved
     * yet.
     */
    private static Long genPKValue(DynamicObject curObj) {
        if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            return (Long) curObj.getPkValue();
        }
        return (Long) curObj.get("id");
    }

    /**
     * 调整单阶梯价子分录的字段
     *
     * @param entity
     * @return
     */
    public static Set<String> getOnPreparePropertyFields(String entity) {
        // The four stair fields of the adjustment sub-entry are returned for either adjustment
        // entity; any other entity gets an empty set.
        Set<String> fields = new HashSet<>(4);
        if ("pm_purpriceadjust".equals(entity) || "sm_salepriceadjust".equals(entity)) {
            fields.add("stairprice_a");
            fields.add("stairqtystart_a");
            fields.add("stairqtyend_a");
            fields.add("unitid_a");
        }
        return fields;
    }
}
