/*
 * Report form plugin for viewing price-lookup logs. It filters by quote org, quote bill, material
 * and date ranges, and shows one log's stored text in a collapsible Markdown pane. On first bind
 * it checks for a filter carrying a quote bill id: if one is found, it fills the bill number and
 * date from that bill and locks the filter. Otherwise it defaults the org from the user's
 * permissions and sets a seven-day date window. F7 hooks limit which orgs and materials can be
 * picked, and verifyQuery blocks incomplete queries. After each query and on each row click, the
 * matching "plat_quotelog" record is loaded into the detail pane. A one-time alert is also read
 * from the shared "alert" AppCache.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;

/**
 * 取价日志（查看）
 */
public class QuoteLogViewPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    // 取价计算跳转查看日志时
    private static String[] PRICEPROCESSFIELDS = {"quotebillfield", "quoteorgfield", "materialfield", "calfactorfield", "calstrategyfield", "quotebillidfield",
            "quotebillentryidfield", "quotebillnofield", "quotedatefield_startdate", "quotedatefield_enddate",  "quotestarttimefield_start", "quotestarttimefield_end"};
    // 拼接到字段标识后的后缀，用于保存对应字段值
    private static String EXTRA ="x" ;

    /**
     * These listeners are what route F7 opens on the org, quote bill and material fields to
     * beforeF7Select, and route report row clicks to entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgField = this.getView().getControl("quoteorgfield");
        orgField.addBeforeF7SelectListener(this);

        BasedataEdit quoteBillField = this.getView().getControl("quotebillfield");
        quoteBillField.addBeforeF7SelectListener(this);

        BasedataEdit materialField = this.getView().getControl("materialfield");
        materialField.addBeforeF7SelectListener(this);

        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        reportList.addRowClickListener(this);
    }

    /**
     * 第一次打开界面回调的动作
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        // Set only when the opening filter names an existing quote bill. When it is true, the
        // default org and date filling below is skipped.
        boolean isFromPriceProcess = false;
        // 是否从取价计算跳转过来的
        ReportQueryParam reportQueryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
        if (reportQueryParam != null && reportQueryParam.getFilter() != null) {
            FilterInfo filterInfo = reportQueryParam.getFilter();
            // 取价单据id
            Long billID = filterInfo.getLong("quotebillidfield");
            // A bill id of 0 is handled the same as no bill id.
            if (billID != null && !Long.valueOf("0").equals(billID)) {
                // The id of the selected quote bill type is an entity number. It serves both as
                // the metadata key and as the entity name for loading the bill.
                String quoteBillType = filterInfo.getDynamicObject("quotebillfield").getString("id");
                //查看取价单头字段 ：单号和单据日期
                MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
                String billNoField = "billno";
                // Basedata entities keep their code in "number" rather than "billno".
                if (headType instanceof BasedataEntityType) {
                    billNoField = "number";
                }
                String bizDateField = QuoteLogHelper.getBizDateField(headType);
                // Loads only two fields: the number field and the business date field, joined with
                // a comma.
                String selectFields = new StringBuilder(billNoField).append(",").append(bizDateField).toString();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billID, quoteBillType, selectFields);
                if (bill != null) {
                    model.setValue("quotebillnofield", bill.getString(billNoField));
                    // Start and end are both set to the bill's own date, so the range covers that
                    // single day.
                    model.setValue("quotedatefield_startdate", bill.getDate(bizDateField));
                    model.setValue("quotedatefield_enddate", bill.getDate(bizDateField));
                    // 已有单据号，则隐藏取价单据过滤条件
                    this.getView().setVisible(Boolean.FALSE, "reportfilterap");
                    // 设置取价单信息字段不可用及显示
                    this.getView().setEnable(Boolean.FALSE, "displayfield");
                    this.getView().setVisible(Boolean.TRUE, "displayfield");
                    isFromPriceProcess = true;
                    // Copies each listed filter field into a twin whose key ends with EXTRA. For
                    // example, "materialfield" is copied into "materialfieldx", which keeps the
                    // values passed in at opening.
                    for (String field : PRICEPROCESSFIELDS) {
                        getModel().setValue((new StringBuilder(field).append(EXTRA).toString()), getModel().getValue(field));
                    }
                }
            }
        }

        if (!isFromPriceProcess) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // An org already present in the model is kept. An org is only chosen when the field is
            // empty.
            if (model.getValue("quoteorgfield") == null) {
                HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formId, this.getView().getFormShowParameter().getAppId());
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                    if (orgList != null && orgList.size() > 0) {
                        Long orgId = RequestContext.get().getOrgId();
                        // Prefers the user's current org when it is among the permitted orgs,
                        // otherwise uses the first permitted one. If the permitted list is null or
                        // empty, no org is set.
                        if (orgList.contains(orgId)) {
                            model.setValue("quoteorgfield", orgId);
                        } else {
                            model.setValue("quoteorgfield", orgList.get(0));
                        }

                    }
                } else {
                    // With permission on all orgs, the current org is used directly.
                    Long orgId = RequestContext.get().getOrgId();
                    model.setValue("quoteorgfield", orgId);
                }
            }

            Date today = TimeServiceHelper.today();
            // The default start date is seven days before today. For example, if today is the
            // 10th, the start is the 3rd at midnight, computed through the system default time
            // zone. It is only applied when no start date was given.
            if (model.getValue("quotedatefield_startdate") == null) {
                Instant instant = today.toInstant();
                ZoneId zone = ZoneId.systemDefault();
                LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
                LocalDate date = localDateTime.toLocalDate().minusDays(7);
                model.setValue("quotedatefield_startdate", java.sql.Date.valueOf(date));
            }
            if (model.getValue("quotedatefield_enddate") == null) {
                model.setValue("quotedatefield_enddate", today);
            }
            // The bill info display field is only shown when opened from a specific bill.
            this.getView().setVisible(Boolean.FALSE, "displayfield");
        }

        SplitContainer splitPanel = this.getView().getControl("splitcontainerap");
        // 收合，默认不显示
        splitPanel.setCollapse("splitpaneldetail", true);
    }
    @Override
    public void afterBindData(EventObject e) {
        // 查询前先隐藏分栏容器
        this.getView().setVisible(false, "splitcontainerap");
        super.afterBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formID = this.getView().getFormShowParameter().getFormId();

        switch (fieldKey) {
            // When the user lacks all-org permission, the org picker lists only the permitted org
            // ids. If there are none, "1!=1" matches no row, so the list is empty. With all-org
            // permission the list is left unfiltered.
            case "quoteorgfield":
                // 取价组织只能取当前用户有权限的
                HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formID, this.getView().getFormShowParameter().getAppId());
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                    if (orgList != null && orgList.size() > 0) {
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                    } else {
                        showParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
                    }
                }
                break;
            case  "quotebillfield":
                //选择取价单据前须先选择取价组织
                DynamicObject quoteOrgField = (DynamicObject)getModel().getValue("quoteorgfield");
                if (quoteOrgField == null ){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                    // Cancelling stops the F7 list from opening until an org is chosen.
                    e.setCancel(true);
                    return;
                }
                //标准取价单据适配，注册单据字段到f7
                QuoteHelper.registerQuoteBill(e,null,true);
                break;
            case  "materialfield":
                //选择物料前须先选择取价组织
                DynamicObject quoteOrg = (DynamicObject)getModel().getValue("quoteorgfield");
                if (quoteOrg == null ){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Materials are limited to those the basedata control filter allows for the chosen
                // org. The org's primary key is converted to a Long through its string form.
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
                        Long.valueOf(quoteOrg.getPkValue().toString()));
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
                // 使用组织
                showParameter.setCustomParam("useOrg", quoteOrg.getPkValue().toString());
                // 是否只显示已审核
                showParameter.setShowApproved(false);
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 获取当前关闭的控件的key
        String actionId = e.getActionId();
        // 获取返回的值
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        // Only the quote bill picker's callback is handled. The action id is compared without
        // regard to case. Null return data, as on a closed picker, leaves the field as it was.
        if ("quotebillfield".equalsIgnoreCase(actionId) && returnData != null) {
            if (returnData.size() == 0) {
                getModel().setValue("quotebillfield", null);
            } else {
                // Each returned row's number goes into an array that is set as the multi-value
                // field. For example, two picked rows give an array of two numbers, and an empty
                // selection clears the field.
                Object[] objects = new Object[returnData.size()];
                for (int i = 0; i < returnData.size(); i++) {
                    objects[i] = returnData.get(i).getNumber();
                }
                getModel().setValue("quotebillfield", objects);
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in order, and the first failure shows its tip and returns false. The org
        // comes first, then the bills, then the dates.
        super.verifyQuery(queryParam);
        // 条件校验
        FilterInfo filter = queryParam.getFilter();
        // 1、组织必填
        DynamicObject org = filter.getDynamicObject("quoteorgfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
            return false;
        }
        // 2、取价单据必填，多选时每个单据都须有对应的实体表
        DynamicObjectCollection quoteBills = filter.getDynamicObjectCollection("quotebillfield");
        if (quoteBills == null || quoteBills.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据。", "QuoteLogViewPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
            return false;
        }else {
            for (DynamicObject quoteBill: quoteBills){

                // The quote bill's primary key is its entity number, so it is read as a String.
                String quoteBillType = (String)quoteBill.getPkValue();
                MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
                // A bill type with an empty alias is rejected only when more than one bill is
                // selected. The same type selected on its own passes.
                if (StringUtils.isEmpty(headType.getAlias()) && quoteBills.size() > 1 ){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”没有对应的实体表或其是动态表单，请单独进行查询。", "QuoteLogViewPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]),headType.getDisplayName().getLocaleValue()));
                    return false;
                }
            }
        }
        // 3、取价单据日期必填，取价开始时间从不能晚于取价开始时间至
        Date quoteBillDateStart = filter.getDate("quotedatefield_startdate");
        Date quoteBillDateEnd = filter.getDate("quotedatefield_enddate");
        Date quoteStartTimeStart = filter.getDate("quotestarttimefield_start");
        Date quoteStartTimeEnd = filter.getDate("quotestarttimefield_end");

        // Both bounds of the bill date range are required. The start-time range is only compared
        // when both of its bounds are set, and equal times pass because after() is strict.
        if (quoteBillDateStart == null || quoteBillDateEnd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据日期范围。", "QuoteLogViewPlugin_3", "mpscmm-msbd-pricemodel", new Object[0]));
            return false;
        }
        if (quoteStartTimeStart != null && quoteStartTimeEnd != null) {

            if (quoteStartTimeStart.after(quoteStartTimeEnd)) {

                this.getView().showTipNotification(ResManager.loadKDString("“取价开始时间从”不能晚于“取价开始时间至”。", "QuoteLogViewPlugin_4", "mpscmm-msbd-pricemodel", new Object[0]));
                return false;
            }

        }
        // 校验通过后清理提示参数
        this.getQueryParam().getCustomParam().remove("alert");
        return true;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the page cache marks changes as stopped, dependent fields are not cleared.
        if(PropertyChangeHelper.isStopChange(this.getPageCache())) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            // 组织变化，若是多选取价单等，需清理
            case "quoteorgfield":
                Object newValue = e.getChangeSet()[0].getNewValue();
                Object oldValue = e.getChangeSet()[0].getOldValue();

                // Bill, material and bill number are cleared when the org is cleared or changed to
                // a different primary key. For example, org A to org B clears them, while empty to
                // A keeps them.
                if ((newValue == null && oldValue != null
                        || newValue != null && oldValue != null && !((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue()))){
                    getModel().setValue("quotebillfield",null);
                    getModel().setValue("materialfield",null);
                    getModel().setValue("quotebillnofield",null);
                }
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt){
        int row = evt.getRow();
        // A click on row 0 opens no detail. Other row numbers are passed to showLogDetails
        // unchanged.
        if (row > 0) {
            ReportList reportList = (ReportList)evt.getSource();
            showLogDetails(reportList.getReportModel(), row);
        }
    }

    @Override
    public void afterQuery(kd.bos.entity.report.ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 当前结果集
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();

        // The strategy columns show only when the query filter holds a calculation strategy.
        DynamicObject calStrategyObj = null;
        if (queryParam.getFilter() != null) {
            calStrategyObj = queryParam.getFilter().getDynamicObject("calstrategyfield");
        }
        if (calStrategyObj != null) {
            getView().setVisible(Boolean.TRUE, new String[]{"calstrategy", "quoteschemegroup"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"calstrategy", "quoteschemegroup"});
        }
        // 缓存中的提示信息
        String msg = AppCache.get("alert").get("alert", String.class);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            // 清空缓存
            AppCache.get("alert").clear();
        }
        this.getView().setVisible(true, new String[]{"reportlistap"});
        this.getView().setVisible(true, new String[]{"splitcontainerap"});
        // 根据结果集显示详情
        if (reportModel.getRowCount() > 0) {
            showLogDetails(reportModel, 1);
        } else {
            Markdown md = this.getView().getControl("logdetails");
            md.setText("");
            SplitContainer splitPanel = this.getView().getControl("splitcontainerap");
            splitPanel.setCollapse("splitpaneldetail", true);
        }
    }

    /**
     * 显示详情
     */
    private void showLogDetails(IReportListModel reportModel, int row) {
        // Takes the log id from the row's "id" column and loads three fields of that
        // "plat_quotelog" record. Only "logjson_tag" is displayed.
        Long quoteLogID = (Long)reportModel.getValue(row, "id");
        QFilter idFilter = new QFilter("id","=",quoteLogID);
        String selectors = String.join(",", Arrays.asList("logjson_tag","logtype","logresult"));
        DynamicObject quoteLog =BusinessDataServiceHelper.loadSingle("plat_quotelog",selectors,new QFilter[]{idFilter});
        if (quoteLog != null ){
            String logDetails = quoteLog.getString("logjson_tag");
            Markdown md = this.getView().getControl("logdetails");
            // Non-empty log text expands the pane. Empty text blanks the Markdown and collapses
            // the pane.
            if (StringUtils.isNotEmpty(logDetails)){
                md.setText(logDetails);
                SplitContainer splitPanel = this.getView().getControl("splitcontainerap");
                splitPanel.setCollapse("splitpaneldetail", false);
            }else {
                md.setText("");
                SplitContainer splitPanel = this.getView().getControl("splitcontainerap");
                splitPanel.setCollapse("splitpaneldetail", true);
            }
        }else {
            // A log record that is no longer found gives a tip and collapses the pane.
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的取价日志记录已经被删除，请重新查询。", "QuoteLogViewPlugin_5", "mpscmm-msbd-pricemodel", new Object[0]));
            SplitContainer splitPanel = this.getView().getControl("splitcontainerap");
            // 收合
            splitPanel.setCollapse("splitpaneldetail", true);
        }



    }

    /**
     * 获取当前用户对当前功能有权限的组织
     *
     * @param formID 表单id
     * @param appID  应用id
     * @return 有权限的组织结果
     */
    private HasPermOrgResult getHasPermissionOrg(String formID, String appID) {
        // The user id from the request context is parsed to a long. Fixed app and permission item
        // ids are then passed together with the given app and form ids.
        long userID = Long.parseLong(RequestContext.get().getUserId());
        String bizApId = "15";
        String viewPermId = "47150e89000000ac";
        return PermissionServiceHelper.getAllPermOrgs(userID, bizApId,
                appID, formID, viewPermId);
    }

}
