/*
 * Backs the configuration page for a price scheme group. It limits the quote scheme and quote bill
 * lookups and opens modal dialogs for picking a bill field or editing a row condition, then writes
 * their results back in closedCallBack. It watches changes to price source, manual price mode,
 * quote bill, row quote scheme and the condition and field description fields. When a change would
 * discard existing configuration, it reverts the field, stores the requested value in the page
 * cache and asks the user to confirm; confirmCallBack then applies the value and clears the rows.
 * Programmatic writes are wrapped in a page-cache STOPCHANGE flag so propertyChanged ignores the
 * events they raise.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 综合价格取价策略——取价方案组配置页面插件
 */

public class PriceSchemeGroupPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Form id of the modal field picker opened by showSrcFieldForm; the picked field path comes
     * back in closedCallBack under CALLBACK_QUOTESIGN_FLAG.
     */
    private static final String FIELD_SELECT = "msbd_fieldselect";
    //节点参数
    private static final String TREENODES = "treenodes";

    //弹出单据选择界面的回调函数
    private static final String CALLBACK_QUOTESIGN_FLAG = "callback_quotesign_flag";

    /**
     * The page cache stores strings, so the STOPCHANGE flag is kept as the text "true" or "false";
     * propertyChanged returns early only on an exact "true", so an absent entry (null) lets
     * changes be handled.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Page-cache key for the re-entrancy guard; every block that sets it to TRUE resets it to
     * FALSE after its own setValue calls, so that only those writes skip propertyChanged.
     */
    private static final String STOPCHANGE = "stopChange";

    // 改变价格来源后的回调参数
    private static final String CONFIRM_PRICESOURCE_FLAG = "confirm_pricesource_flag";
    // 改变是否允许手工计算后的回调参数
    private static final String CONFIRM_MULPRICE_FLAG = "confirm_mulprice_flag";
    // 改变取价单据后的回调参数
    private static final String CONFIRM_QUOTEENTITY_FLAG = "confirm_quoteentity_flag";

    //缓存新价格来源
    private static final String NEW_PRICESOURCE_VALUE = "new_pricesource_value";
    // 缓存新是否允许手工计算
    private static final String NEW_MULPRICE_VALUE = "new_mulprice_value";
    // 缓存新取价单据
    private static final String NEW_QUOTEENTITY_VALUE = "new_quoteentity_value";

    //弹出取价条件设置界面的回调函数
    private static final String SCHEME_PRE_CON = "_scheme_pre_con_";

    //弹出取价条件设置界面的回调函数
    private static final String SCHEME_QUOTEPRE_CON = "_scheme_quotepre_con_";

    //取价条件设置单据
    private static final String MSBD_PRICECONDITION = "msbd_pricecondition";
    //销售价目表
    private static final String SM_SALEPRICELIST = "sm_salepricelist";
    //采购价目表
    private static final String PM_PURPRICELIST = "pm_purpricelist";
    //采购合同
    private static final String CONM_PURCONTRACT = "conm_purcontract";
    //销售合同
    private static final String CONM_SALCONTRACT = "conm_salcontract";

    /**
     * Binds the three clickable description controls to click and sends both lookup fields to
     * beforeF7Select, which tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("quotesignname");
        //价格来源条件、取价条件
        this.addClickListeners("pricesourceprecondesc");
        this.addClickListeners("qu_preconditiondesc");

        // The lookup listeners are attached only when the control exists on the current view, so a
        // layout without these fields does not fail here.
        BasedataEdit f7Entity = this.getView().getControl("quotescheme");
        if (f7Entity != null) {
            f7Entity.addBeforeF7SelectListener(this);
        }

        // 改变取价单据的条件
        BasedataEdit quoteEntity = this.getView().getControl("quoteentity");
        if (quoteEntity != null) {
            quoteEntity.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs before a lookup list opens and narrows or registers what it may offer, depending on
     * which of the two lookup fields raised it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // A quote scheme can only be filtered against a chosen quote bill; without one the lookup
        // is cancelled and the user is told to pick the bill first.
        if ("quotescheme".equals(key)) {
            DynamicObject quoteEntity = (DynamicObject) this.getModel().getValue("quoteentity");
            if (quoteEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。", "PriceSchemeGroupPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                e.setCancel((true));
                return;
            }
            //单据标识
            String number = quoteEntity.getString("number");
            // Builds the property path "quoteentity.number" on the scheme list, so the filters
            // below match the number of the bill each scheme is bound to.
            final String quoteEntityFilterSign = "quoteentity".concat(".").concat("number");
            //单据编号条件
            QFilter billNumberFilter = new QFilter(quoteEntityFilterSign, "=", number);
            //价税费条件
            QFilter priceTaxExpensesFilter = new QFilter(quoteEntityFilterSign, "=", "msbd_pricetax_expenses");

            //取价方案的单据等于选中的单据的标识，或者是价税费(msbd_pricetax_expenses)
            QFilter entityQFilter = billNumberFilter.or(priceTaxExpensesFilter);

            //分录取价结果（新）
            QFilter schemeGroupPriceQFilter = new QFilter("entryresult.schemegroupprice", "=", "1");
            entityQFilter.and(schemeGroupPriceQFilter);

            // The lookup's show parameter is cast to a list parameter; the combined filter is
            // added to its existing filters, and the custom parameter carries the value "1" to the
            // opened list.
            ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(entityQFilter);
            listParameter.getCustomParams().put("schemeList_isFrom_strategyF7", "1");
        }else if ("quoteentity".equals(key)) {
            //定义入参对象
            String appID = "";
            // appID stays an empty string when the model has no entity type; otherwise it is the
            // app id of this page's entity, and it is handed to QuoteHelper together with the
            // fixed flag false.
            IDataModel model = this.getModel();
            //判断当前模型是否存在，不为空的话，获取appid
            if (model.getDataEntityType() != null) {
                appID = model.getDataEntityType().getAppId();
            }
            //注册取价单据 并用根据开关过滤单据
            QuoteHelper.registerQuoteBill(e, appID, false);
        }
    }

    /**
     * Handles clicks on the three description controls; key matches at most one branch, so only
     * one dialog opens per click.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("quotesignname".equals(key)) {
            // The field picker builds its tree from the quote bill's metadata, so without a bill
            // the click only shows a tip and opens nothing.
            DynamicObject bill = (DynamicObject) this.getModel().getValue("quoteentity");
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。", "PriceSchemeGroupPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                return;
            }
            this.showQuoteEntity();
        }

        if ("pricesourceprecondesc".equals(key)) {
            // Each condition control passes its own tag field and callback key; closedCallBack
            // uses that key to decide which pair of description and tag fields receives the
            // result.
            this.setPreSourceConditon("pricesourceprecon_tag", SCHEME_PRE_CON);
        } else if("qu_preconditiondesc".equals(key)) {
            this.setPreConditon("precondition_tag", SCHEME_QUOTEPRE_CON);
        }
    }

    /**
     * 取价条件设置
     */
    private void setPreConditon(String conditonField, String closeCallBackKey) {
        // 当前分录行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection calEntryList = this.getModel().getEntryEntity("entry");
        DynamicObject calEntry = calEntryList.get(rowIndex);
        DynamicObject quoteScheme = calEntry.getDynamicObject("quotescheme");
        if (quoteScheme == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“取价方案”。", "PriceSchemeGroupPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));

        } else {
            // In dimension mode the condition is written against the header quote bill; otherwise
            // it is written against the bill bound to the row's quote scheme.
            DynamicObject entity = null;
            if (QuoteHelper.isDimensionMode(quoteScheme)) {
                entity = (DynamicObject) this.getModel().getValue("quoteentity");
            } else {
                entity = quoteScheme.getDynamicObject("quoteentity");
            }

            // Neither source yielded a bill, so there is no metadata to build a condition tree
            // from and the click is dropped without a message.
            if (entity == null) {
                return;
            }
            showForm(conditonField, closeCallBackKey, calEntry, entity);
        }
    }

    /**
     * 价格来源条件设置
     */
    private void setPreSourceConditon(String conditonField, String closeCallBackKey) {
        // 当前分录行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection calEntryList = this.getModel().getEntryEntity("entry");
        DynamicObject calEntry = calEntryList.get(rowIndex);
        DynamicObject quoteScheme = calEntry.getDynamicObject("quotescheme");
        if (quoteScheme == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“取价方案”。", "PriceSchemeGroupPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));

        } else {
            // A scheme without a price source bill has nothing to build conditions on, so no
            // dialog is shown.
            DynamicObject entity = quoteScheme.getDynamicObject("pricesourceentity");
            if (entity == null) {
                return;
            }

            showForm(conditonField, closeCallBackKey, calEntry, entity);
        }
    }

    /**
     * Opens the condition editor modally: the target bill's field tree is built from its metadata
     * and serialized to JSON, and the row's current tag value is passed as the starting formula.
     * For example, a click on the price source condition passes the text of pricesourceprecon_tag
     * and the key SCHEME_PRE_CON, and the edited condition JSON comes back in closedCallBack under
     * that key.
     */
    private void showForm(String conditonField, String closeCallBackKey, DynamicObject calEntry, DynamicObject entity) {
        String entityNumber = entity.getString("number");
        String calPreCondition = calEntry.getString(conditonField);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(MetadataServiceHelper.getDataEntityType(entityNumber));
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String treeNodeStr = SerializationUtils.toJsonString(treeNode);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSBD_PRICECONDITION);
        showParameter.getCustomParams().put("formula", calPreCondition);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put(TREENODES, treeNodeStr);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("条件", "PriceSchemeGroupPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开选择取价单据字段选项
     */
    private void showQuoteEntity() {
        // Reached only from click after the null check on quoteentity, so the bill is assumed
        // present here; the tree is built with the only-physics-field option switched off.
        DynamicObject quoteEntity = (DynamicObject) this.getModel().getValue("quoteentity");
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(quoteEntity.getString("number"));

        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        this.showSrcFieldForm(treeNode);
    }

    /**
     * 打开选择取价单据字段选项新增页面
     */
    private void showSrcFieldForm(TreeNode billNode) {
        // The field tree travels to the picker as JSON under the same TREENODES key the condition
        // editor uses; the result returns under CALLBACK_QUOTESIGN_FLAG.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT);

        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put(TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_QUOTESIGN_FLAG));
        showParameter.setCaption(ResManager.loadKDString("选择单据字段", "PriceSchemeGroupPlugin_3", "mpscmm-msbd-pricemodel", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Sets the required flag on price source once data is bound, so a loaded record shows the same
     * rule that propertyChanged applies when mulprice changes later.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //完全手工时价格来源非必录，否则必录
        String mulPrice = (String) this.getModel().getValue("mulprice");
        // Price source is required unless mulprice is exactly the MANUAL value; an empty mulprice
        // therefore also makes it required.
        if (!MulPriceEnum.MANUAL.getValue().equals(mulPrice)) {
            // The required flag is set only when the price source control is present on this view.
            if (this.getView().getControl("pricesource") != null) {
                ComboEdit control = (ComboEdit) (this.getView().getControl("pricesource"));
                control.setMustInput(true);
            }
        } else {
            if (this.getView().getControl("pricesource") != null) {
                ComboEdit control = (ComboEdit) this.getView().getControl("pricesource");
                control.setMustInput(false);
            }
        }
    }

    /**
     * Central change handler. It reads only the first entry of the change set to decide whether
     * anything really changed; the quote scheme case then walks the whole set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The guard is on while this plugin writes fields itself (reverts, resets, applying
        // confirmed values), so those writes do not start new checks or confirmations.
        if (TRUE.equals(this.getPageCache().get(STOPCHANGE))) {
            return;
        }
        String fieldName = e.getProperty().getName();
        // 仅处理值真正发生变化的情况
        if (CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            switch (fieldName) {
                // Old and new price source values arrive as strings; the old one is needed both to
                // revert and to pick the confirmation message.
                case "pricesource":
                    String priceSourceOld = (String) oldValue;
                    //价格来源为计算公式时不支持手工可改，恢复原值
                    if (PriceSourceEnum.FORMULA.getValue().equals(newValue)) {
                        if (MulPriceEnum.CAN_MANUAL.getValue().equals(this.getModel().getValue("mulprice"))) {
                            // 当前界面
                            IPageCache pageCache = this.getPageCache();
                            pageCache.put(STOPCHANGE, TRUE);
                            String msg = ResManager.loadKDString("“价格来源”为“计算公式”时不支持“手工可改”。", "PriceSchemeGroupPlugin_10", "mpscmm-msbd-pricemodel", new Object[0]);
                            this.getView().showTipNotification(msg);
                            this.getModel().setValue("pricesource", priceSourceOld);
                            pageCache.put(STOPCHANGE, FALSE);
                        }
                        break;
                    }

                    // 原价格来源为取价方案组或单据字段且已有配置时，提示用户确认，确认后清空相关信息
                    if (PriceSourceEnum.SCHEME.getValue().equals(priceSourceOld) ||
                            PriceSourceEnum.BILLFIELD.getValue().equals(priceSourceOld)) {
                        boolean flag = checkPriceSourceValue();
                        if (flag) {
                            MessageBoxOptions options = MessageBoxOptions.OKCancel;
                            ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                            // The answer arrives later in confirmCallBack under
                            // CONFIRM_PRICESOURCE_FLAG; each message names what will be lost for
                            // the old source: scheme ordering rows or the chosen bill field.
                            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_PRICESOURCE_FLAG, this);
                            if (PriceSourceEnum.SCHEME.getValue().equals(priceSourceOld)){
                                this.getView().showConfirm(ResManager.loadKDString("“价格来源”切换，将清空方案排序信息，是否确认切换？", "PriceSchemeGroupPlugin_4", "mpscmm-msbd-pricemodel", new Object[0]), options, confirmTypes, callBack);
                            }else if (PriceSourceEnum.BILLFIELD.getValue().equals(priceSourceOld)){
                                this.getView().showConfirm(ResManager.loadKDString("“价格来源”切换，将清空取价单据字段，是否确认切换？", "PriceSchemeGroupPlugin_9", "mpscmm-msbd-pricemodel", new Object[0]), options, confirmTypes, callBack);
                            }


                            // 当前界面
                            IPageCache pageCache = this.getPageCache();
                            // The field is put back to its old value at once under the guard, so
                            // the page keeps its old state until the user answers and the revert
                            // raises no new check.
                            pageCache.put(STOPCHANGE, TRUE);
                            // 将当前界面修改回去
                            this.getModel().setValue("pricesource", priceSourceOld);
                            pageCache.put(STOPCHANGE, FALSE);

                            // 缓存要修改的值
                            pageCache.put(NEW_PRICESOURCE_VALUE, (String) newValue);
                        }
                        break;
                    }
                    break;

                // MANUAL mode discards price source information: with existing configuration it
                // asks first, and without any it clears price source, bill field caption and bill
                // field directly.
                case "mulprice":
                    //完全手工时清空价格来源信息（已有配置时先确认），并设置价格来源是否必录
                    String mulPrice = (String) newValue;
                    if (MulPriceEnum.MANUAL.getValue().equals(mulPrice)) {
                        boolean flag = checkPriceSourceValue();
                        if (flag) {
                            MessageBoxOptions options = MessageBoxOptions.OKCancel;
                            ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_MULPRICE_FLAG, this);
                            this.getView().showConfirm(ResManager.loadKDString("“手工价格”是完全手工时，将清空价格来源信息，是否确认切换？", "PriceSchemeGroupPlugin_5", "mpscmm-msbd-pricemodel", new Object[0]), options, confirmTypes, callBack);
                            // 当前界面
                            IPageCache pageCache = this.getPageCache();
                            pageCache.put(STOPCHANGE, TRUE);
                            // 将当前界面修改回去
                            this.getModel().setValue("mulprice", oldValue);
                            pageCache.put(STOPCHANGE, FALSE);
                            // 缓存要修改的值
                            pageCache.put(NEW_MULPRICE_VALUE, (String) newValue);
                        } else {
                            // These writes are not guarded and re-enter propertyChanged; since
                            // checkPriceSourceValue just returned false, the re-entrant price
                            // source case finds nothing to confirm and clearing quotesignname only
                            // clears quotesign again.
                            this.getModel().setValue("pricesource", null);
                            this.getModel().setValue("quotesignname", null);
                            this.getModel().setValue("quotesign", null);
                        }

                        // For MANUAL the price source becomes optional, matching the rule in
                        // afterBindData.
                        if (this.getView().getControl("pricesource") != null) {
                            ComboEdit control = (ComboEdit) (this.getView().getControl("pricesource"));
                            // 取价来源非必录
                            control.setMustInput(false);
                        }
                    } else if (MulPriceEnum.CAN_MANUAL.getValue().equals(mulPrice)) {
                        if (PriceSourceEnum.FORMULA.getValue().equals(this.getModel().getValue("pricesource"))) {
                            this.getModel().setValue("pricesource", null);
                        }
                        if (this.getView().getControl("pricesource") != null) {
                            ComboEdit control = (ComboEdit) (this.getView().getControl("pricesource"));
                            // 取价来源必录
                            control.setMustInput(true);
                        }
                    } else {
                        if (this.getView().getControl("pricesource") != null) {
                            ComboEdit control = (ComboEdit) this.getView().getControl("pricesource");
                            // 取价来源必录
                            control.setMustInput(true);
                        }
                    }
                    break;
                // Only a change away from an existing bill is checked; picking a first bill on an
                // empty field goes straight through, and clearing the bill counts as a change.
                case "quoteentity":
                    // 取价单据改变且已有取价方案或取价单据字段时，提示用户确认，确认后清空相关信息
                    // 当前界面
                    IPageCache pageCache = this.getPageCache();

                    DynamicObject new_QuoteEntity = (DynamicObject) newValue;
                    DynamicObject old_QuoteEntity = (DynamicObject) oldValue;

                    // 如果原取价单据不为空,并且新、旧取价单据不一致
                    if (old_QuoteEntity != null && (new_QuoteEntity == null || new_QuoteEntity != old_QuoteEntity)) {
                        boolean flag = checkPriceSourceValue();
                        if (flag) {
                            MessageBoxOptions options = MessageBoxOptions.OKCancel;
                            ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_QUOTEENTITY_FLAG, this);
                            // The answer is handled in confirmCallBack under
                            // CONFIRM_QUOTEENTITY_FLAG, and until then the old bill is restored
                            // under the guard.
                            this.getView().showConfirm(ResManager.loadKDString("“取价单据”切换，将清除取价方案组信息，是否确认切换？", "PriceSchemeGroupPlugin_6", "mpscmm-msbd-pricemodel", new Object[0]), options, confirmTypes, callBack);

                            pageCache.put(STOPCHANGE, TRUE);
                            // 将当前界面修改回去
                            this.getModel().setValue("quoteentity", oldValue);
                            pageCache.put(STOPCHANGE, FALSE);
                            // 缓存要修改的值
                            String newId = "";
                            if (new_QuoteEntity != null) {
                                newId = (String) new_QuoteEntity.getPkValue();
                            }
                            pageCache.put(NEW_QUOTEENTITY_VALUE, newId);
                        }
                        break;
                    } else {
                        break;
                    }
                // Several rows can change in one event, so each entry of the change set is handled
                // with its own row index.
                case "quotescheme": {
                    ChangeData[] changeSet = e.getChangeSet();

                    // 逐行处理变更
                    for (int i = 0; i < changeSet.length; i++) {
                        Object newScheme = changeSet[i].getNewValue();
                        int rowIndex = changeSet[i].getRowIndex();
                        IDataModel model = this.getModel();
                        //清空取价条件
                        model.setValue("pricesourceprecondesc", null, rowIndex);
                        model.setValue("pricesourceprecon_tag", null, rowIndex);

                        model.setValue("qu_preconditiondesc", null, rowIndex);
                        model.setValue("precondition_tag", null, rowIndex);

                        //取价方案及其取价来源单据不为空时设置默认取价条件
                        if (newScheme != null && ((DynamicObject) newScheme).getDynamicObject("pricesourceentity") != null) {
                            DynamicObject quoteScheme = (DynamicObject) newScheme;
                            //提取取价方案的取价来源单据
                            DynamicObject priceSourceEntity = quoteScheme.getDynamicObject("pricesourceentity");
                            //取价来源单据标识
                            String entityId = (String) priceSourceEntity.getPkValue();
                            String inheritPath = EntityMetadataCache.getDataEntityType(entityId).getInheritPath();

                            // 销售、采购价目表取默认有效条件
                            if (SM_SALEPRICELIST.equals(entityId) || PM_PURPRICELIST.equals(entityId)) {
                                String json = AdvancedPricingHelper.getPriceListFilterJson();
                                // Each default stores the helper's condition JSON in the tag field
                                // and a readable description derived from that JSON in the
                                // description field, the same pair the condition editor produces.
                                model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                model.setValue("pricesourceprecon_tag", json, rowIndex);
                            }
                            // 维度价目表取价条件
                            else if (inheritPath.contains("4915A=YTGX84")) {
                                String json = AdvancedPricingHelper.getDimensionPriceListFilterJson();
                                model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                model.setValue("pricesourceprecon_tag", json, rowIndex);
                            }
                            // 采购、销售合同取价条件:
                            else if (CONM_PURCONTRACT.equals(entityId) || CONM_SALCONTRACT.equals(entityId)) {
                                String json = AdvancedPricingHelper.getContractFilterJson();
                                model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                model.setValue("pricesourceprecon_tag", json, rowIndex);
                            }

                            // 基础数据取启用条件
                            else {
                                // Base data gets the default filter only if it has an enable
                                // property and bills only if they have a billstatus property;
                                // other types, or types lacking those properties, keep empty
                                // conditions.
                                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                                if (dataEntityType instanceof BasedataEntityType) {
                                    IDataEntityProperty enable = dataEntityType.findProperty("enable");
                                    if (enable != null) {
                                        String json = AdvancedPricingHelper.getBaseDataFilterJson();
                                        model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                        model.setValue("pricesourceprecon_tag", json, rowIndex);
                                    }
                                }
                                // 单据取单据状态条件
                                else if (dataEntityType instanceof BillEntityType) {
                                    IDataEntityProperty status = dataEntityType.findProperty("billstatus");
                                    if (status != null) {
                                        String json = AdvancedPricingHelper.getBillFilterJson();
                                        model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                        model.setValue("pricesourceprecon_tag", json, rowIndex);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Blanking the description, by null or empty text, also clears the stored
                // condition and its tag on the current row, so no hidden condition outlives its
                // visible text.
                case "pricesourceprecondesc":
                    String value = (String) newValue;
                    int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                    if (value == null || "".equals(value)) {
                        this.getModel().setValue("pricesourceprecon", null, entryRowIndex);
                        this.getModel().setValue("pricesourceprecon_tag", null, entryRowIndex);
                    }
                    break;
                case "qu_preconditiondesc":
                    String preConditionDesc = (String) newValue;
                    int preConditionRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                    if (preConditionDesc == null || "".equals(preConditionDesc)) {
                        this.getModel().setValue("precondition", null, preConditionRowIndex);
                        this.getModel().setValue("precondition_tag", null, preConditionRowIndex);
                    }
                    break;
                // The caption and the field path form a pair; clearing the caption drops the path
                // so a stale field cannot be used.
                case "quotesignname":
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("quotesign", null);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reports whether there is configuration a switch would discard: true as soon as any entry row
     * has a quote scheme, or when quotesign is non-empty. For example, with three rows where only
     * the second has a scheme, the loop stops at index 1 and returns true; no rows and an empty
     * quotesign give false.
     */
    private boolean checkPriceSourceValue() {
        boolean flag = false;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntityList = model.getEntryEntity("entry");

        for (int i = 0; i < entryEntityList.size(); i++) {
            DynamicObject entity = entryEntityList.get(i);
            DynamicObject quoteScheme = entity.getDynamicObject("quotescheme");
            if (quoteScheme != null) {
                flag = true;
                break;
            }
        }

        String quoteSign = (String) this.getModel().getValue("quotesign");
        if (quoteSign != null && !"".equals(quoteSign)) {
            flag = true;
        }

        return flag;
    }

    /**
     * Applies a change that propertyChanged reverted and cached. The three checks are independent
     * and each acts only on Yes; on any other answer the field keeps its reverted value and the
     * cached value waits to be overwritten by the next request.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //获取当前界面缓存值
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.equals(CONFIRM_PRICESOURCE_FLAG, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 移除所有分录信息
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }
            // The guard stays on while the cached price source and the cleared field pair are
            // written, so those writes do not reopen the confirmation they came from.
            pageCache.put(STOPCHANGE, TRUE);
            model.setValue("pricesource", this.getPageCache().get(NEW_PRICESOURCE_VALUE));
            model.setValue("quotesignname", null);
            model.setValue("quotesign", null);
            pageCache.put(STOPCHANGE, FALSE);
            // Only the entry grid is refreshed here, since the header writes go through the model;
            // the other two branches refresh the whole view.
            view.updateView("entry");
        }
        if (StringUtils.equals(CONFIRM_MULPRICE_FLAG, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Mirrors the direct clearing done in propertyChanged for MANUAL mode, but under the
            // guard and with all rows also removed before the cached mulprice is finally applied.
            pageCache.put(STOPCHANGE, TRUE);
            model.setValue("pricesource", null);
            model.setValue("quotesignname", null);
            model.setValue("quotesign", null);
            // 移除所有分录信息
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }

            model.setValue("mulprice", this.getPageCache().get(NEW_MULPRICE_VALUE));
            pageCache.put(STOPCHANGE, FALSE);
            view.updateView();
        }
        if (StringUtils.equals(CONFIRM_QUOTEENTITY_FLAG, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            pageCache.put(STOPCHANGE, TRUE);
            // Writes the cached primary key back into the quote bill field; with the guard on,
            // this does not re-enter the quote bill check.
            model.setValue("quoteentity", this.getPageCache().get(NEW_QUOTEENTITY_VALUE));
            // 移除所有分录信息
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }
            // Both combos are reset to "A" under the guard, so the FORMULA and CAN_MANUAL checks
            // and the required-flag updates in propertyChanged do not run for these writes.
            model.setValue("mulprice", "A");
            model.setValue("pricesource", "A");
            model.setValue("quotesignname", null);
            model.setValue("quotesign", null);
            pageCache.put(STOPCHANGE, FALSE);
            view.updateView();
        }
    }

    /**
     * Receives the results of the modal dialogs, told apart by action id; for all three, a dialog
     * closed without a return value changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        //取价单据字段的回调处理
        if (StringUtils.equals(CALLBACK_QUOTESIGN_FLAG, actionId) && returnData != null) {
            //获取当前单据字段描述
            String fieldId = returnData.toString();

            //获取取价单据
            DynamicObject srcBill = (DynamicObject) this.getModel().getValue("quoteentity");
            //获取取价单据标识
            String srcBillId = srcBill.getString("number");

            MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);

            //描述展示用,将打印的字段描述完整
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);

            // 是否为分录字段
            boolean isEntryField = false;

            //  获取全路径字段名
            // 取第一节判断是主要还是分录字段
            String[] split = fieldId.split("\\.");
            // Only the first segment of the path is looked up; if the bill has such a property,
            // the helper rewrites the path into its full form using the property's parent name.
            String tempFieldId = split[0];
            IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
            if (findProperty != null) {
                // 由名称取父名称如billhead
                String parentName = findProperty.getParent().getName();
                fieldId = AdvancedPricingHelper.getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);
                if (!srcBillId.equals(parentName)) {
                    isEntryField = true;
                }
            }

            // 完整字段路径超过四级时不允许选择
            String[] fieldIds = fieldId.split("\\.");
            // A path with more than four segments, counted after rewriting, is rejected by
            // exception before anything is written, so the earlier caption and field stay. For
            // example "a.b.c.d" is accepted and "a.b.c.d.e" is rejected.
            if (fieldIds != null && fieldIds.length > 4) {
                throw new KDBizException(ResManager.loadKDString("请选择小于四级的字段。", "PriceSchemeGroupPlugin_7", "mpscmm-msbd-pricemodel", new Object[0]));
            }

            // Caption and path are written as a pair; clearing the caption later also clears the
            // path through propertyChanged.
            this.getModel().setValue("quotesignname", fieldCaption);
            this.getModel().setValue("quotesign", fieldId);
        }

        // Condition editor results are JSON for CRCondition; its description goes into the visible
        // field and the raw JSON into the tag, the same pair the scheme defaults fill.
        if (StringUtils.equals(SCHEME_PRE_CON, actionId)) {
            if (returnData == null) {
                return;
            }
            String conditionJson = (String) returnData;
            // Blank JSON is ignored, so an empty result keeps the existing condition. The two
            // fields are written without a row index.
            if (StringUtils.isNotBlank(returnData)) {
                CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("pricesourceprecondesc", exprTran);
                this.getModel().setValue("pricesourceprecon_tag", conditionJson);
            }
        } else if (StringUtils.equals(SCHEME_QUOTEPRE_CON, actionId)) {
            if (returnData == null) {
                return;
            }
            // Same handling as the price source branch, but the result goes into the quote
            // condition fields qu_preconditiondesc and precondition_tag.
            String conditionJson = (String) returnData;
            if (StringUtils.isNotBlank(returnData)) {
                CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("qu_preconditiondesc", exprTran);
                this.getModel().setValue("precondition_tag", conditionJson);
            }
        }
    }

}
