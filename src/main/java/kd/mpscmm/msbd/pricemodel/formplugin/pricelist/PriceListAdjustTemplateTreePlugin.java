/*
 * Shows price dimensions as a tree beside a price adjustment bill list, filters the list to the
 * chosen dimension and hides list columns for dimension members that the chosen dimension lacks.
 * The page cache holds the shared state: the focused dimension node id, a refresh flag and an
 * initialisation counter. Before a refresh the flag is set, so treeNodeClick keeps the cached node
 * instead of the root; after the refresh the flag is cleared and constructorData rebuilds the tree
 * and refocuses that node. When the custom parameter viewmodel is "viewadjust", the filter panel
 * and tree are hidden, no tree is built, and rows are limited to one price list entry id through
 * PriceListDataProvider and setFilter.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.basedata.PriceDimensionMemberSign;

/**
 * Adds itself as the tree's click listener in registerListener, so treeNodeClick updates the
 * cached focus node that buildTreeListFilter and the column listener then read.
 */
public class PriceListAdjustTemplateTreePlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    /**
     * Page-cache key that is absent on the first initialize of a page and afterwards holds a call
     * count; registerListener only wires its listeners once this key exists.
     */
    private static String INITFLAG="initflag";

    /**
     * Page-cache key for the id of the dimension node to focus; wherever it is set, it takes
     * precedence over the tree view's own focus state.
     */
    private static String FOCUS_NODE = "foucsnode";

    /**
     * Page-cache key holding "1" between beforeDoOperation and afterDoOperation of the refresh
     * operation.
     */
    public static final String FROMREFRESH = "fromrefresh";

    @Override
    public void initialize() {
        super.initialize();
        BillList billListAp = (BillList) this.getControl("billlistap");
        // Only the first initialize on a page adds the column listener that falls back to the
        // first dimension; later calls just raise the counter, for example "1" becomes "2".
        if(this.getPageCache().get(INITFLAG)==null){
            billListAp.addCreateListColumnsListener(args->{
                dynamicsDisplayDimension(args,null);
            });
            this.getPageCache().put(INITFLAG,"1");
        }else{
            int next=Integer.parseInt(this.getPageCache().get(INITFLAG));
            next++;
            this.getPageCache().put(INITFLAG,String.valueOf(next));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the dimension tree as soon as the list page has its new data.
        constructorData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeListModel model = (TreeListModel) this.getTreeListView().getTreeModel();
        if ("viewadjust".equals(this.getView().getFormShowParameter().getCustomParam("viewmodel"))) {
            this.getView().setVisible(false,"filtercontainerap");
            SplitContainer splitContainer = ((SplitContainer) this.getControl("splitcontainerap"));
            // Collapses the left panel that holds the dimension tree, leaving only the list.
            splitContainer.hidePanel(SplitDirection.left,true);
            Long rowDimension = (Long) this.getView().getFormShowParameter().getCustomParam("rowdimension");
            // Caching the row dimension makes the filters and column listener treat it as the
            // focused node.
            this.getPageCache().put(FOCUS_NODE,String.valueOf(rowDimension));
        }else {
            // With no focused node and at least one child under the root, the first child is
            // cached; for children A and B, A's id is stored.
            if (StringUtils.isEmpty(this.getTreeListView().getTreeView().getTreeState().getFocusNodeId())
                    && model != null && model.getRoot().getChildren() != null && model.getRoot().getChildren().size() > 0) {
                this.getPageCache().put(FOCUS_NODE,String.valueOf((model.getRoot().getChildren().get(0)).getId()));
            }
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        if ("viewadjust".equals(this.getView().getFormShowParameter().getCustomParam("viewmodel"))){
            // "1=1" matches every row, so without an entry id the provider applies no restriction.
            QFilter customizedQfilter=QFilter.of("1=1");
            if (this.getView().getFormShowParameter().getCustomParam("pricelistentryid") !=null){
                Long id= (Long) this.getView().getFormShowParameter().getCustomParam("pricelistentryid");
                QFilter priceListEntryFilter=new QFilter("entryentity.pricelistentryid","=",id);
                QFilter entryIdFilter=new QFilter("entryentity.id","=",id);
                // A row matches if its entry points at the id either through pricelistentryid or
                // as the entry's own id.
                QFilter entryFilter=priceListEntryFilter.or(entryIdFilter);
                // The cached dimension id is only read when present; Long.parseLong throws
                // NumberFormatException for a non-numeric value.
                if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))){
                    String dimensionID=this.getPageCache().get(FOCUS_NODE);
                    entryFilter.and(new QFilter("dimension","=",Long.parseLong(dimensionID)));
                }
                customizedQfilter=entryFilter;
            }
            // Replaces the default provider; PriceListDataProvider sets this filter on the query
            // builder for every page it fetches.
            args.setListDataProvider(new PriceListDataProvider(customizedQfilter));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billListAp = (BillList) this.getControl("billlistap");
        // Depends on initialize having run first on this page, since that is where the flag is
        // written.
        if(this.getPageCache().get(INITFLAG)!=null){
            commonDisplay(billListAp);
            this.getTreeListView().getTreeView().addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("refresh".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The flag is cleared before rebuilding so later clicks on the root are cached
            // normally.
            this.getPageCache().remove(FROMREFRESH);
            constructorData();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
            case "refresh":
                // Lets treeNodeClick tell a click fired by the refresh apart from a user click.
                this.getPageCache().put(FROMREFRESH, "1");
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String focusNodeID = String.valueOf(e.getNodeId());
        String cacheDimensionID =focusNodeID;
        if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))){
            cacheDimensionID = this.getPageCache().get(FOCUS_NODE);
        }
        // Only during a refresh, on a root click, with a different cached node, is focus moved
        // back; for example with "123" cached and the root clicked, node 123 is refocused, while
        // an ordinary click on node 456 caches "456".
        if ("1".equals(this.getPageCache().get(FROMREFRESH))
                && isRoot(focusNodeID)
                && !cacheDimensionID.equals(focusNodeID)){
            TreeListModel model = (TreeListModel) this.getTreeListView().getTreeModel();
            TreeNode focusNode = model.getRoot().getTreeNode(cacheDimensionID);
            getTreeListView().getTreeView().focusNode(focusNode);
        }else{
            this.getPageCache().put(FOCUS_NODE,String.valueOf(e.getNodeId()));
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // The tree's focus is overridden by the cached node; if they differ, the tree is refocused
        // so view and filter agree.
        String focusNodeID = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        String dimensionID=focusNodeID;
        if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE)) ){
            dimensionID = this.getPageCache().get(FOCUS_NODE);
        }
        if (StringUtils.isNotEmpty(dimensionID) && !dimensionID.equals(focusNodeID) ){
            TreeListModel model = (TreeListModel) this.getTreeListView().getTreeModel();
            TreeNode focusNode = model.getRoot().getTreeNode(dimensionID);
            getTreeListView().getTreeView().focusNode(focusNode);
        }

        // Selecting the root adds no dimension condition, so rows of every dimension are listed.
        if (StringUtils.isNotEmpty(dimensionID) && !isRoot(dimensionID)){
            e.getFilters().add(new QFilter("dimension","=",Long.parseLong(dimensionID)));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Applies the same entry restriction as the data provider, here through the standard list
        // filter.
        if ("viewadjust".equals(this.getView().getFormShowParameter().getCustomParam("viewmodel"))
                && this.getView().getFormShowParameter().getCustomParam("pricelistentryid") !=null){
            Long id= (Long) this.getView().getFormShowParameter().getCustomParam("pricelistentryid");
            QFilter priceListEntryFilter=new QFilter("entryentity.pricelistentryid","=",id);
            QFilter entryIdFilter=new QFilter("entryentity.id","=",id);
            QFilter entryFilter=priceListEntryFilter.or(entryIdFilter);
            e.getQFilters().add(entryFilter);
        }
    }

    /**
     * @description 组装单据与价格维度映射数据
     **/
    private void constructorData(){
        // The tree is neither built nor refocused in viewadjust mode.
        if ("viewadjust".equals(this.getView().getFormShowParameter().getCustomParam("viewmodel"))){
            return ;
        }
        TreeNode rootNode = this.getTreeModel().createRootNode();
        String rootId = rootNode.getId();

        BillList billList = (BillList) this.getControl("billlistap");
        String billFormID = billList.getBillFormId();
        MainEntityType billtype = EntityMetadataCache.getDataEntityType(billFormID);

        // Suffix appended to the names of disabled dimensions.
        String tips = ResManager.loadKDString("（已禁用）",
            "PriceListTemplateTreePlugin_1", "mpscmm-msbd-pricemodel", new Object[0]);

        QFilter treeFilter = setTreeFilter(billtype);
        // Dimensions are limited to the use chosen from the bill's application and ordered by
        // number, which also sets the node order.
        DynamicObjectCollection dimensions = QueryServiceHelper
            .query("msbd_pricedimension", "id,name,enable", treeFilter.toArray(), "number");
        for(DynamicObject dimension:dimensions){
            String id = dimension.getString("id");
            // An enable value of "0" gets the disabled suffix; both branches add an open node with
            // no children directly under the root.
            if ("0".equals(dimension.getString("enable"))) {
                TreeNode treeNode = new TreeNode(rootId, id,
                    (new StringBuilder(dimension.getString("name"))).append(tips).toString(), true);
                treeNode.setIsOpened(true);
                treeNode.setChildren(null);
                rootNode.addChild(treeNode);
            } else {
                TreeNode treeNode = new TreeNode(rootId, id, dimension.getString("name"), true);
                treeNode.setIsOpened(true);
                treeNode.setChildren(null);
                rootNode.addChild(treeNode);
            }
        }
        // The new root is set on the model and pushed to both tree view references, then the
        // cached focus node, if any, is refocused.
        this.getTreeModel().setRoot(rootNode);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.updateNode(rootNode);
        getTreeListView().getTreeView().updateNode(rootNode);
        if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))){
            String dimensionID=this.getPageCache().get(FOCUS_NODE);
            TreeNode focusNode = this.getTreeModel().getRoot().getTreeNode(dimensionID);
            this.getTreeListView().getTreeView().focusNode(focusNode);
        }
    }

    /**
     * @description val为树的根节点返回true
     *
     * @param val
     * @return boolean
     **/
    private boolean isRoot(String val){
        // Returns false for a null or empty value as well as for any id different from the root's.
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        if (StringUtils.isNotEmpty(val) && treeModel.getRoot().getId().equals(val)){
            return true;
        }
        return false;
    }

    private void commonDisplay(BillList billListAp){
        // Column listener: the cached node overrides the tree focus; a root focus leaves columns
        // unchanged, a non-empty id loads that dimension with its member entries, and an empty id
        // falls back to the first dimension.
        billListAp.addCreateListColumnsListener(args->{
            String dimensionID = getTreeListView().getTreeView().getTreeState().getFocusNodeId();// 获取当前选中树节点
            if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE)) ){
                dimensionID = this.getPageCache().get(FOCUS_NODE);
            }
            if (!isRoot(dimensionID)){
                if (StringUtils.isNotEmpty(dimensionID)){
                    DynamicObject focusDimension=BusinessDataServiceHelper.loadSingle(dimensionID,"msbd_pricedimension","id,entryentity.pricedimmem");
                    dynamicsDisplayDimension(args,focusDimension);
                }else{
                    dynamicsDisplayDimension(args,null);
                }
            }
        });
    }

    /**
     * @description 动态显示/隐藏列表上的基础资料字段
     *
     * @param args
     * @param focusDimension  价格模型维度
     **/
    private void dynamicsDisplayDimension(BeforeCreateListColumnsArgs args,DynamicObject focusDimension) {
                // Computes which dimension-member columns to drop from args; the list's bill form
                // id picks both the dimension use and the price list field mapping.
                BillList billListAp = (BillList) this.getControl("billlistap");
                String billFormID = billListAp.getBillFormId();
                MainEntityType billtype = EntityMetadataCache.getDataEntityType(billFormID);
                QFilter treeFilter = setTreeFilter(billtype);
                // Loads the dimensions for the same use as the tree; with none found, the columns
                // stay as they are.
                DynamicObject[] dimensions = BusinessDataServiceHelper.load("msbd_pricedimension", "id,entryentity.pricedimmem",treeFilter.toArray(),"number");
                if (dimensions.length>0){
                    if (focusDimension ==null){
                        // With no focused dimension the first by number is used, matching the
                        // tree's first node.
                        focusDimension= dimensions[0];
                    }

                    DynamicObjectCollection dimensionEntry = focusDimension.getDynamicObjectCollection("entryentity");
                    List<DynamicObject> dimensionFields = new ArrayList<>(dimensionEntry.size());
                    // Entries without a member are skipped, so only real members decide the
                    // visible columns.
                    dimensionEntry.forEach(e->{
                        if (e.getDynamicObject("pricedimmem")!=null){
                            dimensionFields.add(e.getDynamicObject("pricedimmem"));
                        }
                    });
                    Set<String> allDimensionFields = QuoteHelper.getAllDimensionMembers();
                    String priceListFormID = DimensionPriceAdjustHelper.getPriceListEntityByAdjustEntity(billListAp.getBillFormId());
                    // Maps a member sign to its field key on the price list entity; with no
                    // mapping no column is changed.
                    Map<String, String> fieldMapping = DimensionPriceAdjustHelper.getFieldMapping(priceListFormID);
                    if (fieldMapping!=null){
                        List<String> displayDimensions = new ArrayList<>();
                        List<String> displayDimensionKeys = new ArrayList<>();
                        List<String> lackMappingFields = new ArrayList<>();
                        for(DynamicObject dimension:dimensionFields){
                            String dimensionSign = dimension.getString("sign");
                            String dimensionName = dimension.getString("signname");
                            // Members without a mapped field are gathered for a warning; for names
                            // A and B the message lists “A”、“B”.
                            if( StringUtils.isEmpty(fieldMapping.get(dimensionSign) )){
                                lackMappingFields.add(dimensionName);
                            }
                        }
                        if (lackMappingFields.size()>0){
                            for (int i = 0; i < lackMappingFields.size(); i++) {
                                lackMappingFields.set(i,"“"+lackMappingFields.get(i) + "”");
                            }
                            String lackMappingFieldStr = String.join("、", lackMappingFields);
                            String msg = String.format(ResManager.loadKDString( "请在当前价目表上增加维度成员%s字段，并维护与价格模型的通用映射配置。", "PMP-W-181636", "mpscmm-msbd-pricemodel", new Object[0]), lackMappingFieldStr);
                            getView().showTipNotification(msg);
                        }

                        // Signs with a mapped field become the shown columns; their keys are kept
                        // to test for the material member later.
                        for(DynamicObject dimension:dimensionFields){
                            String dimensionSign = dimension.getString("sign");
                            if( StringUtils.isNotEmpty(fieldMapping.get(dimensionSign) )){
                                displayDimensions.add(fieldMapping.get(dimensionSign));
                                displayDimensionKeys.add(dimensionSign);
                            }
                        }
                        List<String> allDimensions =new ArrayList();
                        // Each known member is turned into its mapped field key, or kept as its
                        // sign when unmapped, so both forms can match column keys.
                        allDimensionFields.forEach(e->{
                            if( StringUtils.isNotEmpty(fieldMapping.get(e)) ){
                                allDimensions.add(fieldMapping.get(e));
                            }else{
                                allDimensions.add(e) ;
                            }
                        });

                        // What remains are the members of other dimensions, whose columns are
                        // hidden.
                        allDimensions.removeIf(e->displayDimensions.contains(e));

                        List<IListColumn> listColumns = args.getListColumns();
                        // Iterates backwards so removing a column does not shift indexes still to
                        // be visited; unit and model columns are skipped here, and the break stops
                        // one column from being removed twice.
                        for (int i = listColumns.size()-1; i >=0; i--) {
                            for (String hiddenDimension:allDimensions){
                                if (!DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(), "unit")
                                        && !DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(), "model")
                                        &&DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(),hiddenDimension)){
                                    listColumns.remove(i);
                                    break;
                                }
                            }
                        }
                        // 不选物料维度的，把计量单位与规格型号列隐藏掉
                        if(!displayDimensionKeys.contains(PriceDimensionMemberSign.MATERIAL)){
                            for (int i = listColumns.size()-1; i >=0; i--) {
                                if(DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(),"unit" )){
                                    listColumns.remove(i);
                                }
                            }
                            for (int i = listColumns.size()-1; i >=0; i--) {
                                if(DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(),"model" )){
                                    listColumns.remove(i);
                                }
                            }
                        }
                    }
                }

    }

    /**
     * Picks the dimension use: apps pm and pmp give "pur", sm and pms give "sal", the entity
     * pca_dimensionpricelist gives "pca", and any other app uses its own app id.
     */
    private static QFilter setTreeFilter(MainEntityType billType){
        QFilter treeFilter;
        if(!"pm".equals(billType.getAppId())&&!"pmp".equals(billType.getAppId())){
            if ( "sm".equals(billType.getAppId())||"pms".equals(billType.getAppId())){
                treeFilter = new QFilter("use", "=", "sal");
            }else{
                if("pca_dimensionpricelist".equals(billType.getName())){
                    treeFilter = new QFilter("use", "=", "pca");
                }else{
                    treeFilter = new QFilter("use", "=", billType.getAppId());
                }
            }
        }else{
            treeFilter = new QFilter("use", "=", "pur");
        }
        return treeFilter;
    }

}
