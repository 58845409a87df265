// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListQueryBuilder;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;

/**
 * One open page: a bill or form (the entity's metadata: "plugins", "controls", entries with "defaultrows") or the
 * list of an entity (its metadata's "list": "plugins", "columns", "order", "controls", and "tree" with an optional
 * "group" field for a tree list). The page keeps its model, page cache, controls and tree across requests; every
 * request creates the plug-ins anew and fires initialize and registerListener before its event, as the host does.
 * Everything the plug-ins ask it to show or do is recorded in order (see {@link Shown}). Driven through
 * {@link Forms}.
 */
public class FormView implements IListView, TreeListView {
    /** One thing the page showed or did: its kind, its text, and the object behind it (a show parameter ...). */
    public static final class Shown {
        public final String kind;
        public final String text;
        public final Object detail;

        Shown(String kind, String text, Object detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    final FormShowParameter parameter;
    final FormView parent;
    final String entity;
    final MainEntityType type;
    final boolean list;
    private final JSONObject spec;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormModel model;
    private final TreeListModel treeModel;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    final List<Shown> shown = new ArrayList<>();
    int printed;
    final List<FormView> children = new ArrayList<>();
    final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    boolean refused;
    boolean closed;
    List<String> columns = new ArrayList<>();
    DynamicObjectCollection rows = new DynamicObjectCollection();
    final List<Long> mainOrgIds = new ArrayList<>();
    private String lastList;

    FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        this.entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.type = Meta.get(entity);
        if (parameter.getAppId() == null) {
            parameter.setAppId(type.getAppId());
        }
        // Custom parameters reach the page as the host's JSON round trip leaves them: a list as a JSONArray.
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Collection && !(v instanceof JSONArray)
                ? new JSONArray(new ArrayList<Object>((Collection<?>) v)) : v);
        JSONObject source = type.getSource();
        this.spec = list ? (source.getJSONObject("list") == null ? new JSONObject() : source.getJSONObject("list")) : source;
        this.model = new FormModel(type, this);
        JSONObject tree = spec.getJSONObject("tree");
        this.treeModel = list && tree != null ? new TreeListModel(type.findProperty(tree.getString("group"))) : null;
        makeControls();
    }

    private void makeControls() {
        if (list) {
            BillList grid = add("billlistap", new BillList());
            grid.setBillFormId(entity);
            if (treeModel != null) {
                add("treeview", new TreeView());
            }
        } else {
            for (EntityType level : type.getAllEntities().values()) {
                EntryGrid grid = level == type ? null : add(level.getName(), new EntryGrid());
                for (IDataEntityProperty p : level.getFields().values()) {
                    if (!(p instanceof EntryProp)) {
                        Control c = add(p.getName(), p instanceof BasedataProp ? new BasedataEdit()
                                : p instanceof ComboProp ? new ComboEdit() : p instanceof TextProp ? new TextEdit() : new FieldEdit());
                        if (grid != null) {
                            grid.getItems().add(c);
                        }
                    }
                }
            }
        }
        JSONObject more = spec.getJSONObject("controls");
        for (String key : more == null ? Collections.<String>emptySet() : more.keySet()) {
            String kind = more.getString(key);
            add(key, "toolbar".equals(kind) ? new Toolbar() : "splitcontainer".equals(kind) ? new SplitContainer()
                    : "treeview".equals(kind) ? new TreeView() : "reportlist".equals(kind) ? new ReportList()
                    : "markdown".equals(kind) ? new Markdown() : new Control());
        }
    }

    private <T extends Control> T add(String key, T control) {
        control.init(key, this);
        controls.put(key, control);
        return control;
    }

    // ---- requests and events ----

    /** One request: fresh plug-ins, initialize, registerListener, then the event. */
    void request(Runnable event) {
        controls.values().forEach(Control::clearListeners);
        plugins = new ArrayList<>();
        JSONArray names = spec.getJSONArray("plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            AbstractFormPlugin p = Host.instance((String) name);
            p.setView(this);
            plugins.add(p);
        }
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        event.run();
    }

    /** Fires an event on every plug-in of the current request. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Fires an event on the plug-ins of the class (all of them when className is null). */
    void fire(String className, Consumer<AbstractFormPlugin> event) {
        fire(p -> {
            if (className == null || p.getClass().getName().equals(className)) {
                event.accept(p);
            }
        });
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    /** Opening: preOpenForm, the tree, a new data entity (afterCreateNewData) or the stored one, binding, the list. */
    void open() {
        request(() -> {
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
            fire(p -> p.preOpenForm(pre));
            if (pre.isCancel()) {
                refused = true;
                record("refused", pre.getCancelMessage() + (pre.getCancelFormShowParameter() == null ? ""
                        : "\n      notice " + pre.getCancelFormShowParameter()), pre.getCancelFormShowParameter());
                return;
            }
            EventObject e = new EventObject(this);
            if (treeModel != null) {
                fireTree(p -> p.initializeTree(e));
                buildGroupTree();
            }
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            model.beginInit();
            if (pk != null) {
                model.load(pk);
            } else {
                model.createNew();
                Reports.fill(this);
                fire(p -> p.afterCreateNewData(e));
            }
            model.endInit();
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
            if (list) {
                loadList();
            }
        });
    }

    /** A list asks for its rows again after each user action: a request of its own. */
    void reload() {
        if (list && !refused) {
            request(this::loadList);
        }
    }

    private void buildGroupTree() {
        BasedataProp group = (BasedataProp) treeModel.getGroupProp();
        if (group == null) {
            return;
        }
        TreeNode root = treeModel.createRootNode();
        Object order = treeModel.getQueryParas().get("order");
        for (DynamicObject row : Store.get().load(group.getBaseEntityId(),
                treeModel.getTreeFilter().toArray(new QFilter[0]), order == null ? null : order.toString())) {
            TreeNode node = new TreeNode(root.getId(), String.valueOf(row.getPkValue()), row.getString("name"), false);
            root.addChild(node);
        }
        treeModel.setRoot(root);
    }

    /**
     * setFilter, buildTreeListFilter, the data provider, the columns (through their listeners) and the rows; recorded
     * when they differ from what the list showed before.
     */
    private void loadList() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().all());
        if (!mainOrgIds.isEmpty() && type.getMainOrg() != null) {
            filters.add(new QFilter(type.getMainOrg(), "in", mainOrgIds));
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        fireList(p -> p.setFilter(setFilter));
        if (treeModel != null) {
            BuildTreeListFilterEvent treeFilter = new BuildTreeListFilterEvent(this, filters);
            fireTree(p -> p.buildTreeListFilter(treeFilter));
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        List<IListColumn> listColumns = new ArrayList<>();
        JSONArray keys = spec.getJSONArray("columns");
        for (Object key : keys == null ? new JSONArray() : keys) {
            listColumns.add(new ListColumn((String) key));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        BillList grid = getControl("billlistap");
        new ArrayList<>(grid.getCreateListColumnsListeners()).forEach(l -> l.beforeCreateListColumns(columnArgs));
        columns = new ArrayList<>();
        listColumns.forEach(c -> columns.add(c.getListFieldKey()));
        StringBuilder select = new StringBuilder("id");
        columns.forEach(c -> select.append(',').append(c));
        provider.setQueryBuilder(new ListQueryBuilder(entity, select.toString(), filters.toArray(new QFilter[0]),
                spec.getString("order")));
        rows = provider.getData(0, 10000);
        StringBuilder text = new StringBuilder(entity).append(", columns ").append(String.join(", ", columns))
                .append(", ").append(rows.size()).append(" rows");
        for (DynamicObject row : rows) {
            List<String> values = new ArrayList<>();
            for (String c : columns) {
                Object v = row.get(c);
                values.add(v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(v)
                        : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString()
                        : String.valueOf(v == null ? "" : v));
            }
            text.append("\n      ").append(String.join(" | ", values));
        }
        if (!text.toString().equals(lastList)) {
            record("list", text.toString(), rows);
            lastList = text.toString();
        }
    }

    /**
     * Runs an operation of the form: beforeDoOperation, the operation unless cancelled, afterDoOperation; false when
     * it was cancelled.
     */
    boolean doOperation(String key, OperateOption option) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        OpResult result = effect(key, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key);
        fire(p -> p.afterDoOperation(after));
        return true;
    }

    private OpResult effect(String key, OperateOption option) {
        JSONObject ops = type.getSource().getJSONObject("operations");
        String opType = ops != null && ops.getJSONObject(key) != null && ops.getJSONObject(key).getString("type") != null
                ? ops.getJSONObject(key).getString("type") : key;
        String entry = option.containsVariable("entryKey") ? option.getVariableValue("entryKey") : firstEntry();
        switch (opType) {
            case "new":
                if (list) {
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId(entity);
                    showForm(bill);
                }
                return new OpResult();
            case "newentry":
                model.createNewEntryRow(entry);
                return new OpResult();
            case "insertentry":
                model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                return new OpResult();
            case "deleteentry":
                model.deleteEntryRows(entry, new int[] {model.getEntryCurrentRowIndex(entry)});
                return new OpResult();
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete": {
                List<DynamicObject> objs = new ArrayList<>();
                if (list) {
                    BillList grid = getControl("billlistap");
                    grid.getSelectedRows().forEach(r -> objs.add(Store.get().loadRef(entity, r.getPrimaryKeyValue())));
                } else {
                    objs.add(model.getDataEntity(true));
                }
                OpResult result = Host.runOperation(entity, key, objs.toArray(new DynamicObject[0]), option);
                record("operation", key + " " + result, result);
                return result;
            }
            default:
                return new OpResult();
        }
    }

    private String firstEntry() {
        for (IDataEntityProperty p : type.getFields().values()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** Records what the page showed or did. */
    public void record(String kind, String text, Object detail) {
        shown.add(new Shown(kind, text, detail));
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        record("invoke", operateKey, option);
        doOperation(operateKey, option);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // This only records the call and keeps no lock state, so later reads of a field are not
        // affected. The host locks or unlocks the named controls on the client.
        record("enable", enable + " " + String.join(", ", keys), null);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // This only records the row and keys, and no per-row lock is kept, unlike the host, which
        // locks the cells of that entry row.
        record("enable", enable + " row " + row + " " + String.join(", ", keys), null);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        record("visible", visible + " " + String.join(", ", keys), null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // No dialog is shown and confirmCallBack is never called from here; the listener is only
        // kept in confirms. In the host, the user's answer comes back to the plug-in through that
        // callback.
        confirms.add(listener);
        record("confirm", msg + " [" + options + ", " + listener.getCallBackId() + "]", listener);
    }

    @Override
    public void showMessage(String msg) {
        // This only records the text, whereas the host shows a message box on the client.
        record("message", msg, null);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("message", msg + (detail == null || detail.isEmpty() ? "" : "\n      " + detail), null);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip", msg, null);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error", msg, null);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success", msg, null);
    }

    /** Records the form shown with its parameters and, where its metadata is here, opens it as a child page. */
    @Override
    public void showForm(FormShowParameter p) {
        String what = p instanceof ListShowParameter ? "list " + ((ListShowParameter) p).getBillFormId()
                : p instanceof BillShowParameter ? "bill " + p.getFormId() + " " + ((BillShowParameter) p).getStatus()
                        + (((BillShowParameter) p).getPkId() == null ? "" : " pk " + ((BillShowParameter) p).getPkId())
                : "form " + p.getFormId();
        StringBuilder text = new StringBuilder(what).append(" (").append(p.getOpenStyle().getShowType()).append(')');
        if (p.getCaption() != null) {
            text.append(" \"").append(p.getCaption()).append('"');
        }
        text.append(' ').append(JSON.toJSONString(p.getCustomParams()));
        if (p instanceof ListShowParameter && !((ListShowParameter) p).getListFilterParameter().all().isEmpty()) {
            text.append(" filter ").append(((ListShowParameter) p).getListFilterParameter().all());
        }
        record("form", text.toString(), p);
        String key = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        // A form whose metadata Meta cannot find is only recorded and is not opened as a child
        // page. The host would open it anyway.
        if (Meta.find(key) != null) {
            FormView child = new FormView(p, this);
            children.add(child);
            child.open();
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    // ---- IListView, TreeListView ----

    /** The main orgs picked in the list's org filter (see {@link Forms#selectOrgs}). */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        return new ArrayList<>(mainOrgIds);
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void refreshTreeView() {
        buildGroupTree();
        clickNode(treeModel.getRoot().getId());
    }

    /** Focuses the node and fires treeNodeClick on the tree list plug-ins and the tree's other listeners. */
    void clickNode(String nodeId) {
        TreeView tree = getTreeView();
        tree.getTreeState().setFocusNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(tree, nodeId);
        Set<Object> told = Collections.newSetFromMap(new IdentityHashMap<>());
        fireTree(p -> {
            p.treeNodeClick(event);
            told.add(p);
        });
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            if (told.add(l)) {
                l.treeNodeClick(event);
            }
        }
    }

    @Override
    public String toString() {
        return (list ? "list " : "form ") + entity;
    }
}
