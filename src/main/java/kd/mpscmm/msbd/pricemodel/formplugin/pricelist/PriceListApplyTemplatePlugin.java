/*
 * Backs a price-list application bill: it keeps entry rows tied to the header price dimension and
 * organization, limits the organization, dimension and unit pick lists, shows or hides entry
 * columns by the chosen dimension, and keeps price and tax-inclusive price in step. Changes to
 * organization or dimension go through propertyChanged, which caches the old id in the page cache
 * and may open a confirm dialog. confirmCallBack then either resets the entries or restores that
 * cached value. An entry import sets a page-cache flag in beforeImportEntry, and the next
 * afterBindData reads it to recompute prices for new rows. Values the code sets itself are written
 * between PropertyChangeHelper.stopChange and release so propertyChanged ignores them.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * @description: 价格表基础插件
 */
public class PriceListApplyTemplatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Used when the material field's property lookup fails, both in the unit pick-list filter and
     * in the material change handler.
     */
    private static final Log log = LogFactory.getLog(PriceListApplyTemplatePlugin.class);
    /**
     * Page-cache key that beforeImportEntry sets to "true" and afterBindData reads and then
     * removes, so price recalculation runs only on the bind that follows an entry import.
     */
    private static final String EXCUTEIMPORTENTRY = "excuteimportentry";

    /**
     * Marks as mandatory each import column whose key equals the sign of a member of the selected
     * price dimension. The column keys come from the "pricedimmem.sign" of each dimension entry.
     * For example, a dimension whose members have signs material and customer makes those two
     * import columns required in every import batch.
     */
    @Override
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
        // 页面缓存标记不校验维度必录时直接返回
        String notCheckDimMustinput = this.getPageCache().get("notcheckdimmustinput");
        // When the page cache holds "notcheckdimmustinput" = "true", nothing is marked and the
        // import flag is not set either, so afterBindData will not recompute prices.
        if ("true".equals(notCheckDimMustinput)) {
            return;
        }
        // 将价格维度对应的导入列设置为必录
        Map source = (Map) e.getSource();
        Object sourceObject = source.get("entryentity");
        // The event source must carry a list of ImportEntryData under "entryentity"; any other
        // shape leaves the import untouched.
        if (sourceObject == null || !(sourceObject instanceof List)) {
            return;
        }
        // A set, so dimension members that share a sign produce one column key.
        Set<String> mustInputCols = new HashSet<>(4);

        //获取当前选择的价格维度
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        // 未选择价格维度时不处理
        if (dimension == null) {
            // With no dimension chosen, no column is made mandatory and the recalculation flag is
            // not set.
            return;
        }
        DynamicObjectCollection dimensionEntrys = dimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject dimensionEntry : dimensionEntrys) {
            mustInputCols.add(dimensionEntry.getString("pricedimmem.sign"));
        }

        List<ImportEntryData> entryEntityImportDataList = (List<ImportEntryData>) sourceObject;
        for (int i = 0; i < entryEntityImportDataList.size(); i++) {
            ImportEntryData importEntryData = entryEntityImportDataList.get(i);
            ImportEntryEntityMapping entryEntityMapping = importEntryData.getEntryEntityMapping();
            // 系统匹配出来的字段映射map, 只处理必录项
            Map<String, ImportEntryEntityMapping.ColInfo> cols = entryEntityMapping.getCols();
            for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> colEntry : cols.entrySet()) {
                String colKey = colEntry.getKey();

                // Only exact key matches are changed; every other mapped column keeps its own
                // must-input setting.
                if (mustInputCols.contains(colKey)) {
                    ImportEntryEntityMapping.ColInfo colInfo = colEntry.getValue();
                    colInfo.setMustInput(true);
                }
            }
        }
        // Reached only after the mapping lists were processed; afterBindData uses this flag to
        // recompute prices for the imported rows.
        this.getPageCache().put(EXCUTEIMPORTENTRY, "true");
    }

    /**
     * 更新价格维度、申请组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Applies the launch parameters: a preselected dimension, and in "apply" mode an
        // organization limited to those the user may use. It then aligns the existing rows with
        // the header.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // SELECT_DIMENSION is expected as a decimal id string because it is passed to
        // Long.parseLong.
        String select_dimensionID = (String) formShowParameter.getCustomParam("SELECT_DIMENSION");
        if (StringUtils.isNotEmpty(select_dimensionID)) {
            this.getModel().setValue("dimension", Long.parseLong(select_dimensionID));
        }
        // Only in "apply" mode is the header organization checked against the user's permitted
        // organizations.
        if ("apply".equals(formShowParameter.getCustomParam("ADJUST_MODEL"))) {
            HasPermOrgResult hasPermOrgResult = getHasPermOrgResult();
            // A user with permission on all organizations keeps whatever organization the form
            // already holds.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                if (hasPermOrgResult.getHasPermOrgs() != null && hasPermOrgResult.getHasPermOrgs().size() > 0) {
                    // 传入的组织无权限或未传入时，默认第一个有权限的组织
                    String orgID = (String) this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID");
                    // If SELECT_ORG_ID is present and among the permitted ids, the current org
                    // value is left as it is. Otherwise the first permitted organization is set.
                    // This method never reads the org from the parameter itself.
                    if (StringUtils.isEmpty(orgID) || !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgID))) {
                        this.getModel().setValue("org", hasPermOrgResult.getHasPermOrgs().get(0));
                    }
                } else {
                    // No permitted organization leaves org empty, which makes the check below
                    // delete all entry rows.
                    this.getModel().setValue("org", null);
                }
            }
        }

        // Rows are kept only when both header values exist. Otherwise the entry is emptied,
        // because rows need both a dimension and an organization.
        if (this.getModel().getValue("dimension") != null && this.getModel().getValue("org") != null) {

            // 更新分录行上面的价格维度、申请组织、价格生效时间需要联动更新
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                // Each row copies the header dimension and organization into its own fields, so
                // row values match the header.
                this.getModel().setValue("rowdimension", this.getModel().getValue("dimension"), i);
                this.getModel().setValue("roworg", this.getModel().getValue("org"), i);
            }
            // A second pass stamps each row's effective time with today's date from
            // QuoteOtherHelper.
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                /*
                 * 设置默认价格生效时间， priceeffecttime
                 */
                this.getModel().setValue("priceeffecttime", QuoteOtherHelper.today(), i);
            }

        } else {
            // 价格维度或组织为空时清空分录
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After data is bound, this recomputes prices for rows added by an import. It then sets
        // column visibility for the current dimension.
        super.afterBindData(e);

        // 导入后，对新增行计算含税价和原价
        if ("true".equals(this.getPageCache().get(EXCUTEIMPORTENTRY))) {
            // The recalculation runs between beginInit and endInit, so the values set by
            // calculatePrice are written in init mode rather than as ordinary edits.
            this.getModel().beginInit();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            List<Integer> updateRecord = new ArrayList<>();
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // A row with a null or zero primary key has not been saved yet, which after an
                // import means an imported row. Saved rows keep their stored prices.
                if (null == entry.getPkValue() || Long.valueOf(0).equals(entry.getPkValue())) {
                    calculatePrice(i);
                    updateRecord.add(i);
                }
            }
            this.getModel().endInit();

            if (updateRecord.size() > 0) {
                // Refresh cost is bounded: more than 10 changed rows refresh the whole grid once,
                // fewer refresh two cells per row. For example, 4 rows give 8 cell refreshes and
                // 11 rows give one grid refresh.
                if (updateRecord.size() > 10) {
                    this.getView().updateView("entryentity");
                } else {
                    for (Integer index : updateRecord) {
                        this.getView().updateView("price", index);
                        this.getView().updateView("priceandtax", index);
                    }
                }
                // Marks the model as unchanged, so the recalculation alone does not count as a
                // user modification.
                this.getModel().setDataChanged(false);
            }
        }
        // Removed on every bind, whether or not it was set, so only the first bind after an import
        // recalculates.
        this.getPageCache().remove(EXCUTEIMPORTENTRY);

        // 根据价格维度动态显示
        dynamicsDisplayDimension();
    }

    /**
     * 注册组织、价格维度、计量单位F7过滤事件监听
     */
    @SuppressWarnings("hiding")
    @Override
    public void registerListener(EventObject e) {
        // Routes F7 pick-list opening for org, dimension and unit to this plugin's beforeF7Select,
        // which tells them apart by property name.
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit dimensionEdit = this.getControl("dimension");
        dimensionEdit.addBeforeF7SelectListener(this);
        BasedataEdit unitEdit = this.getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Each case narrows or cancels the list about to open for that field; any other field
        // opens unchanged.
        switch (key) {
            case "org":
                //获取当前用户有权限的组织
                HasPermOrgResult hasPermOrgResult = getHasPermOrgResult();
                //非全部组织权限时，按有权限的组织过滤
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    if (hasPermOrgResult.getHasPermOrgs() != null && hasPermOrgResult.getHasPermOrgs().size() > 0) {
                        // A user without all-org permission sees only the permitted organization
                        // ids. When none are permitted, the always-false filter shows an empty
                        // list.
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
                    } else {
                        showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    }
                }

                break;
            case "dimension":
                // The dimension list is limited to the ids passed in the ALL_DIMENSION launch
                // parameter. getDimensionFilter returns an always-false filter when that parameter
                // is absent.
                QFilter dimensionFilter = getDimensionFilter();

                // 按传递的价格维度参数过滤
                if (dimensionFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(dimensionFilter);
                }

                break;
            case "unit":
                // 获取物料
                int rowIndex = e.getRow();
                // The unit list depends on the material of the same row, taken from the row index
                // of the event.
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                if (material == null) {
                    String msg = ResManager.loadKDString("请选择物料。", "PurResourceAnalyzeRptPlugin_1", "scmc-pm-report",
                            new Object[0]);
                    this.getView().showTipNotification(msg);
                    // Without a material the list is not opened and a tip asks the user to pick
                    // one first.
                    e.setCancel(true);

                    break;
                }
                DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);

                // 根据物料字段的基础资料类型获取物料主档
                DynamicObject masterMaterial = null;

                try {

                    // The property path "entryentity.material" is used to learn which base entity
                    // the material field points to.
                    String fullPath = new StringBuilder("entryentity").append('.').append("material")
                            .toString();
                    IDataEntityProperty property = DataSetHelper.findPropertys(this.getModel().getDataEntityType(),
                            fullPath);
                    // For a bd_material field the selected object is already the master. For the
                    // inventory, sales, purchase and manufacturing info entities, the master is
                    // their "masterid". Any other entity leaves it null.
                    if (property instanceof MaterielProp) {
                        String baseEntityId = ((MaterielProp) property).getBaseEntityId();
                        if ("bd_material".equals(baseEntityId)) {
                            masterMaterial = material;
                        } else if ("bd_materialinventoryinfo".equals(baseEntityId)
                                || "bd_materialsalinfo".equals(baseEntityId)
                                || "bd_materialpurchaseinfo".equals(baseEntityId)
                                || "bd_materialmftinfo".equals(baseEntityId)) {
                            masterMaterial = material.getDynamicObject("masterid");
                        }
                    }

                } catch (Exception ex) {
                    // Any lookup failure is only logged. masterMaterial stays null, so the unit
                    // list opens without a filter.
                    log.info("materialProp fileds setting not enough");
                }

                // 如果已经选择了基本计量单位，根据条件过滤出相应的计量单位
                if (masterMaterial != null && baseUnit != null) {
                    Long srcmuId = (Long) baseUnit.getPkValue();
                    Long masterMaterialId = (Long) masterMaterial.getPkValue();
                    // Asks BaseDataServiceHelper for the unit ids usable with this master material
                    // and base unit. The resulting ids become the only selectable units.
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");

                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    // setFilter replaces the list's main filter instead of adding to its QFilters,
                    // unlike the org and dimension cases.
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 抬头价格维度、申请组织及分录物料、价格、税率变更处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // 程序内部联动赋值期间不触发变更处理
        if (PropertyChangeHelper.isStopChange(this.getPageCache())) {
            // While PropertyChangeHelper reports a stop in the page cache, this handler does
            // nothing. That lets the code restore old values or fill units without prompting again
            // or recursing.
            return;
        }
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (ChangeData changeData : valueSet) {
            // Only entries that CommonUtils reports as real changes are handled; the field name
            // applies to every entry of the change set.
            if (CommonUtils.isRealChanged(changeData)) {
                Object newValue = changeData.getNewValue();
                switch (fieldName) {
                    case "org":
                        // The old organization id is cached under "org", or "0" when there was
                        // none, so confirmCallBack can put it back if the user declines.
                        this.getPageCache().put("org",
                                changeData.getOldValue() == null ? "0"
                                        : ((DynamicObject) changeData.getOldValue()).getPkValue().toString());
                        // confirmOrgChange returns true when it opened a dialog; the reset then
                        // waits for confirmCallBack. With no entry rows it returns false and the
                        // entries are reset at once.
                        if (!confirmOrgChange()) {
                            initEntryInfo();
                        }
                        break;

                    case "dimension":
                        if (newValue != null) {
                            // The new dimension is validated against the field mapping of the
                            // price-list entity that belongs to this bill, built by QuoteHelper
                            // for that one entity.
                            String billFormID = this.getModel().getDataEntityType().getName();
                            // 获取报价单类型
                            String dimensionPriceListEntity = DimensionPriceAdjustHelper.getPriceListEntity(billFormID);
                            DynamicObject currentDimension = (DynamicObject) newValue;
                            Set<String> mustMappingBills = new HashSet<>();
                            mustMappingBills.add(dimensionPriceListEntity);
                            Map<String, Map<String, String>> mappingResult = QuoteHelper.buildBillMapping(mustMappingBills);


                            // 校验当前选择的价格维度
                            if (!DimensionPriceAdjustHelper.checkDimension(mappingResult.get(dimensionPriceListEntity), currentDimension, this.getView())) {
                                // stopChange 阻止下次进入重复弹框
                                PropertyChangeHelper.stopChange(this.getPageCache());
                                // 执行取消修改，回到上一版本数据
                                this.getModel().setValue(fieldName, changeData.getOldValue());

                                // 释放事件
                                PropertyChangeHelper.release(this.getPageCache());
                                // This break leaves only the switch: after a revert the old value
                                // is not cached and no confirm dialog is shown.
                                break;
                            }
                        }

                        // Same caching as for org: the old dimension id, or "0", is stored for a
                        // possible restore in confirmCallBack.
                        this.getPageCache().put("dimension", changeData.getOldValue() == null ? "0"
                                : ((DynamicObject) changeData.getOldValue()).getPkValue().toString());
                        if (!confirmDimensionChange()) {
                            initEntryInfo();
                        }
                        break;

                    case "material":
                        // The guard covers clearing and refilling unit, base unit and auxiliary
                        // property, so those sets do not trigger this handler.
                        PropertyChangeHelper.stopChange(this.getPageCache());
                        //物料变更，先清空单位和辅助属性
                        this.getModel().setValue("unit", null, changeData.getRowIndex());
                        this.getModel().setValue("baseunit", null, changeData.getRowIndex());
                        this.getModel().setValue("auxpty", null, changeData.getRowIndex());
                        // The unit defaults depend on the field's base entity. A bd_material field
                        // uses its base unit for both unit and baseunit. The inventory, sales,
                        // purchase and manufacturing info entities use their own unit as unit and
                        // the master's base unit as baseunit.
                        if (newValue != null) {
                            try {

                                DynamicObject material = (DynamicObject) newValue;
                                String fullPath = new StringBuilder("entryentity").append('.').append("material").toString();
                                IDataEntityProperty property =
                                        DataSetHelper.findPropertys(this.getModel().getDataEntityType(), fullPath);
                                if (property instanceof MaterielProp) {
                                    String baseEntityId = ((MaterielProp)property).getBaseEntityId();
                                    if ("bd_material".equals(baseEntityId)) {
                                        this.getModel().setValue("unit", material.getDynamicObject("baseunit"),  changeData.getRowIndex());
                                        this.getModel().setValue("baseunit", material.getDynamicObject("baseunit"),  changeData.getRowIndex());
                                    } else if ("bd_materialinventoryinfo".equals(baseEntityId)) {
                                        this.getModel().setValue("unit", material.getDynamicObject("inventoryunit"),  changeData.getRowIndex());
                                        this.getModel().setValue("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"),  changeData.getRowIndex());
                                    } else if ("bd_materialsalinfo".equals(baseEntityId)) {
                                        this.getModel().setValue("unit", material.getDynamicObject("salesunit"),  changeData.getRowIndex());
                                        this.getModel().setValue("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"),  changeData.getRowIndex());
                                    } else if ("bd_materialpurchaseinfo".equals(baseEntityId)) {
                                        this.getModel().setValue("unit", material.getDynamicObject("purchaseunit"), changeData.getRowIndex());
                                        this.getModel().setValue("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"), changeData.getRowIndex());
                                    } else if ("bd_materialmftinfo".equals(baseEntityId)) {
                                        this.getModel().setValue("unit", material.getDynamicObject("mftunit"),  changeData.getRowIndex());
                                        this.getModel().setValue("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"), changeData.getRowIndex());
                                    }
                                }
                            } catch (Exception ex) {
                                // A failure is logged and leaves unit and base unit cleared; the
                                // guard is still released below.
                                log.error(ex);
                            }
                        }
                        // Always reached, because exceptions are caught above; a missed release
                        // would stop all later change handling on this page.
                        PropertyChangeHelper.release(this.getPageCache());
                        break;
                    case "price":
                    // Editing either price recomputes the row through calculatePrice. The "istax"
                    // flag of the row decides which of the two is the source.
                    case "priceandtax": {
                        int rowIndex = changeData.getRowIndex();
                        calculatePrice(rowIndex);
                        break;
                    }
                    // A new tax rate record first copies its rate into "taxrate", then the prices
                    // are recomputed with that rate.
                    case "taxrateid": {
                        int taxRateRowIndex = changeData.getRowIndex();
                        changeTaxRateID(newValue, taxRateRowIndex);
                        calculatePrice(taxRateRowIndex);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 单据体添加行，设置价格维度、申请组织、价格生效时间
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New rows in "entryentity" receive the header dimension, the header organization and
        // today's date as effective time.
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    // 设置开始生效时间默认值当前时间
                    Date today = QuoteOtherHelper.today();
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        // Values are written straight to the row data entity rather than through
                        // the model, so the view is refreshed explicitly below.
                        rowDataEntity.getDataEntity().set("rowdimension", this.getModel().getValue("dimension"));
                        rowDataEntity.getDataEntity().set("roworg", this.getModel().getValue("org"));
                        rowDataEntity.getDataEntity().set("priceeffecttime", today);
                        // Fewer than 10 new rows refresh three cells each; 10 or more refresh the
                        // whole grid once after the loop. For example, 3 rows give 9 cell
                        // refreshes.
                        if (rowDataEntities.length < 10) {
                            this.getView().updateView("rowdimension", rowDataEntity.getRowIndex());
                            this.getView().updateView("roworg", rowDataEntity.getRowIndex());
                            this.getView().updateView("priceeffecttime", rowDataEntity.getRowIndex());
                        }
                    }
                    if (rowDataEntities.length >= 10) {
                        this.getView().updateView("entryentity");
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Adding, inserting or importing entry rows needs both a header dimension and an
        // organization.
        if ("newentry".equals(operate.getOperateKey()) || "insertentry".equals(operate.getOperateKey())
                || "importentry".equals(operate.getOperateKey())) {
            DynamicObject currentDimension = (DynamicObject) this.getModel().getValue("dimension");
            // 当价格维度为空时，不执行新增操作
            if (currentDimension == null) {
                String msg = ResManager.loadKDString("请先选择价格维度。", "QuoteSchemePlugin_16",
                        "mpscmm-msbd-pricemodel", new Object[0]);
                this.getView().showMessage(msg);

                // A missing dimension cancels with a message; a missing organization below cancels
                // without one.
                args.setCancel(true);
            }

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 当组织为空时，不执行新增操作
            if (org == null) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 通过价格维度选择的列，进行动态显示
     */
    private void dynamicsDisplayDimension() {
        // 获取单据标识
        String billFormID = this.getModel().getDataEntityType().getName();
        // 获取报价单类型
        String dimensionPriceListEntity = DimensionPriceAdjustHelper.getPriceListEntity(billFormID);

        // 获取当前选择的价格维度
        DynamicObject currentDimension = (DynamicObject) this.getModel().getValue("dimension");
        // 价格维度为空则直接返回
        if (currentDimension == null) {
            // Without a dimension, column visibility and must-input flags stay as they were.
            return;
        }

        // 动态设置表格显示隐藏
        Map<String, String> fieldMapping = DimensionPriceAdjustHelper.getFieldMapping(dimensionPriceListEntity);

        // If no field mapping exists for the price-list entity, no column is changed, including
        // "model".
        if (fieldMapping != null) {

            // 所有价格维度字段
            List<String> allDimension_Adjust_fields = DimensionPriceAdjustHelper.getAllDimensionFields(fieldMapping, this.getModel().getDataEntityType());
            // 当前价格维度字段
            Set<String> currentDimension_Adjust_fields = DimensionPriceAdjustHelper.getAccurateDimensionFields(billFormID, currentDimension);

            // 计量单位也参与动态显示隐藏
            allDimension_Adjust_fields.add("unit");

            // Both passes below go over every control in the entry grid.
            EntryGrid entryGrid = this.getControl("entryentity");


            // The first pass hides each column that matches any dimension field or "unit" and
            // clears its must-input flag. The second pass shows and requires only the columns of
            // the current dimension. The order matters, because the current fields are also in the
            // full list. For example, with all = material, customer, unit and current = material,
            // customer and unit end hidden and material ends visible and required.
            entryGrid.getItems().forEach((control) -> {
                for (String field : allDimension_Adjust_fields) {
                    if (DimensionPriceAdjustHelper.matchDimension(control.getKey(), field)) {
                        this.getView().setVisible(false, control.getKey());
                        // 隐藏字段必须将是否必录相关属性改为否，不然在执行编辑保存相关需求时校验不通过
                        if (control instanceof TextEdit) {
                            ((TextEdit) control).setMustInput(false);
                        } else if (control instanceof ComboEdit) {
                            ((ComboEdit) control).setMustInput(false);
                        } else if (control instanceof BasedataEdit) {
                            ((BasedataEdit) control).setMustInput(false);
                        }

                        // One match is enough to decide a column, so the inner loop stops at the
                        // first matching field.
                        break;
                    }
                }
            });

            // Runs after the hiding pass so that current-dimension columns end up visible and
            // mandatory.
            entryGrid.getItems().forEach((control) -> {
                for (String field : currentDimension_Adjust_fields) {
                    if (DimensionPriceAdjustHelper.matchDimension(control.getKey(), field)) {
                        this.getView().setVisible(true, control.getKey());
                        // 显示字段必须将是否必录相关属性改为是，不然在执行提交单据时校验不通过
                        if (control instanceof TextEdit) {
                            ((TextEdit) control).setMustInput(true);
                        } else if (control instanceof ComboEdit) {
                            ((ComboEdit) control).setMustInput(true);
                        } else if (control instanceof BasedataEdit) {
                            ((BasedataEdit) control).setMustInput(true);
                        }

                        break;
                    }
                }
            });

            // "model" is shown only when the current dimension includes the material dimension.
            // rowcurrency, pricelisttype and istax are then always shown.
            if (!DimensionPriceAdjustHelper.isIncludeMaterialDim(currentDimension)) {
                this.getView().setVisible(false, "model");
            } else {
                this.getView().setVisible(true, "model");
            }

            // 默认字段显示
            this.getView().setVisible(true, "rowcurrency","pricelisttype","istax");


        }
    }

    /**
     * 切换价格维度组织清空单据体信息
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles the answer to the confirm dialogs opened by confirmDimensionChange and
        // confirmOrgChange, whose callback ids equal the field names.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "dimension":
            case "org":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    // Yes resets the entries for the new value through initEntryInfo.
                    initEntryInfo();
                } else {
                    // No restores the old id that propertyChanged cached under the same key. A
                    // cached "0" stands for no previous value.
                    String oldValue = this.getPageCache().get(key);

                    // stopChange 阻止下次进入重复弹框
                    PropertyChangeHelper.stopChange(this.getPageCache());
                    // The restore runs under stopChange, so it does not raise another
                    // confirmation.
                    this.getModel().setValue(key, oldValue);

                    // 释放事件
                    PropertyChangeHelper.release(this.getPageCache());
                }
                break;
            default:
                break;
        }
    }

    private HasPermOrgResult getHasPermOrgResult() {
        // Queries the organizations the current user may use. It passes the org function of the
        // "org" property, or "15" when none is set, the app of the form, the price-list entity of
        // this bill and a fixed permission item id.
        String billFormID = this.getModel().getDataEntityType().getName();
        String priceListFormID = DimensionPriceAdjustHelper.getPriceListEntity(billFormID);
        String orgFunc = ((OrgProp) this.getModel().getDataEntityType().getProperty("org")).getOrgFunc();
        if (StringUtils.isEmpty(orgFunc)) {
            orgFunc = "15";
        }
        long userID = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userID, orgFunc,
                this.getView().getFormShowParameter().getAppId(), priceListFormID,
                "47156aff000000ac");
    }

    private QFilter getDimensionFilter() {
        QFilter dimensionFilter;
        String select_dimensionList = (String) this.getView().getFormShowParameter().getCustomParam("ALL_DIMENSION");
        // 价格维度通过过滤条件指定范围
        if (StringUtils.isNotEmpty(select_dimensionList)) {
            // The ALL_DIMENSION parameter is a comma-separated id list. For example, "101,102"
            // becomes id in [101, 102]. Each piece goes to Long.parseLong, so it must be bare
            // digits.
            String[] dimensionList = select_dimensionList.split(",");
            Long[] longDimensionList = new Long[dimensionList.length];
            for (int i = 0; i < dimensionList.length; i++) {
                longDimensionList[i] = Long.parseLong(dimensionList[i]);
            }
            dimensionFilter = new QFilter("id", "in", longDimensionList);
        } else {
            // Without the parameter the filter matches nothing, so the dimension pick list is
            // empty.
            dimensionFilter = QFilter.of("1!=1");
        }
        return dimensionFilter;
    }

    /**
     * 切换价格维度/申请组织时清空单据体
     */
    private void initEntryInfo() {
        // 根据价格维度动态显示
        dynamicsDisplayDimension();
        // Entries are always cleared after visibility is refreshed. One blank row is added only
        // when a dimension is set, and afterAddRow fills in its header values.
        this.getModel().deleteEntryData("entryentity");
        if (this.getModel().getValue("dimension") != null) {
            this.getModel().createNewEntryRow("entryentity");
        }
    }

    /**
     * 切换价格维度提示
     */
    private boolean confirmDimensionChange() {
        // Returns true after opening the confirm dialog; the outcome then arrives in
        // confirmCallBack under "dimension". It returns false when the entry has no rows.
        DynamicObjectCollection priceListEntry = this.getModel().getEntryEntity("entryentity");
        // 当明细有数据，提示
        if (priceListEntry.size() > 0) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("dimension", this);
            this.getView().showConfirm(ResManager.loadKDString("切换/清空价格维度会影响已录入的价格维度的数据，请确认是否处理？",
                            "PMP-C-654842", "mpscmm-msbd-pricemodel", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBack);
            return true;
        }
        return false;
    }

    /**
     * 切换组织信息
     */
    private boolean confirmOrgChange() {
        // Returns true after opening the confirm dialog, handled in confirmCallBack under "org".
        // It returns false when there are no rows to lose.
        DynamicObjectCollection priceListEntry = this.getModel().getEntryEntity("entryentity");
        // 当明细有数据，提示
        if (priceListEntry.size() > 0) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("org", this);
            this.getView().showConfirm(ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "PMP-C-315416",
                            "mpscmm-msbd-pricemodel", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBack);
            return true;
        }
        return false;
    }

    /**
     * 根据原价和含税价互相计算
     */
    private void calculatePrice(int rowIndex) {
        // 小数点精确位数
        int precision = 10;
        // 当前行的原价
        BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
        // 当前行的含税价
        BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
        // 当前行的税率
        BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
        // A missing tax rate is treated as zero, which makes price and tax-inclusive price equal.
        if (taxRate == null)
            taxRate = BigDecimal.ZERO;
        // The stored rate is a percentage, so 13 becomes 0.13 here.
        taxRate = taxRate.divide(new BigDecimal(100));
        // 当前行的是否含税
        Boolean istax = (Boolean) this.getModel().getValue("istax", rowIndex);

        // For a tax-inclusive row the tax-inclusive price is the source and price is derived.
        // Otherwise price is the source. On a tax-inclusive row, an edit to price is therefore
        // overwritten from priceandtax.
        if (istax) {
            // Example: priceandtax 113 at rate 13 gives 113 / 1.13 = 100.0000000000. The scale is
            // fixed at 10.
            if (priceAndTax != null) {
                // 原价 = (含税价 / ( 1 + 税率)),精确10,四舍五入
                price = priceAndTax.divide((BigDecimal.ONE.add(taxRate)), precision, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("price", price, rowIndex);
            }
        } else {
            // Example: price 100 at rate 13 gives 100 × 1.13 = 113.00. No rounding is applied, and
            // the scale is the sum of the operands' scales.
            if (price != null) {
                // 含税价 = (原价 * ( 1 +税率))
                priceAndTax = price.multiply((BigDecimal.ONE.add(taxRate)));
                // 设置含税价
                this.getModel().setValue("priceandtax", priceAndTax, rowIndex);
            }
        }
    }

    /**
     * 根据税率ID变更税率
     */
    private void changeTaxRateID(Object newValue, int rowIndex) {
        // Copies "taxrate" from the selected tax rate record. A cleared or non-record value sets
        // the rate to 0.
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRate = (DynamicObject) newValue;
            model.setValue("taxrate", taxRate.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }
    }


}
