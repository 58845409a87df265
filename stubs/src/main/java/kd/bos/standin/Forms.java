// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's form runtime API, used by the example and the tests: open a bill, form or list, act on it as a
 * user does (each action one request firing the host's events; a list then asks for its rows again), and read
 * back what each page showed. Reference values given by a user are numbers of the referenced records.
 */
public final class Forms {
    private Forms() {
    }

    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter, null);
        view.open();
        return view;
    }

    /** Opens the bill: the stored one with this primary key, or a new one when pk is null. */
    public static FormView openBill(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        p.getCustomParams().putAll(customParams);
        return open(p);
    }

    /** Opens the list of the entity (a tree list where its metadata has one). */
    public static FormView openList(String entity, Map<String, Object> customParams) {
        return openList(entity, null, customParams);
    }

    /** Opens the list of the entity from the app appId (null: the entity's own app). */
    public static FormView openList(String entity, String appId, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        p.setAppId(appId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.getCustomParams().putAll(customParams);
        return open(p);
    }

    /** The page the view opened last and that is still open, or null. */
    public static FormView child(FormView view) {
        for (int i = view.children.size() - 1; i >= 0; i--) {
            if (!view.children.get(i).closed) {
                return view.children.get(i);
            }
        }
        return null;
    }

    public static FormView parent(FormView view) {
        return view.parent;
    }

    public static void setValue(FormView view, String key, Object value) {
        view.request(() -> view.getModel().setValue(key, userValue(view, key, value)));
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        view.request(() -> view.getModel().setValue(key, userValue(view, key, value), row));
    }

    private static Object userValue(FormView view, String key, Object value) {
        IDataEntityProperty prop = view.type.findProperty(key);
        if (prop instanceof BasedataProp && value instanceof List) {
            List<Object> refs = new ArrayList<>();
            ((List<?>) value).forEach(v -> refs.add(userValue(view, key, v)));
            return refs;
        }
        if (prop instanceof BasedataProp && value instanceof String) {
            String ref = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject found = Host.find(ref, (String) value);
            if (found == null) {
                throw new IllegalArgumentException("No " + ref + " numbered " + value);
            }
            return found;
        }
        return value;
    }

    /** Runs an operation of the form as its button does (newentry, save, refresh, or the form's own). */
    public static void operate(FormView view, String operateKey) {
        view.request(() -> view.doOperation(operateKey, OperateOption.create()));
        view.reload();
    }

    /** Selects list rows, given by number (or billno) or by primary key. */
    public static void select(FormView view, Object... rows) {
        BillList grid = view.getControl("billlistap");
        grid.getSelectedRows().clear();
        for (Object row : rows) {
            DynamicObject obj = row instanceof String ? Host.find(view.entity, (String) row) : Store.get().loadRef(view.entity, row);
            Object number = obj.values().containsKey("number") ? obj.get("number") : obj.get("billno");
            grid.getSelectedRows().add(new ListSelectedRow(obj.getPkValue(), number == null ? null : number.toString()));
        }
    }

    /** Picks the main orgs (by number) in the list's org filter, as the user does: the list shows only their rows. */
    public static void selectOrgs(FormView view, String... orgs) {
        view.mainOrgIds.clear();
        for (String org : orgs) {
            view.mainOrgIds.add((Long) Host.find("bos_org", org).getPkValue());
        }
        view.reload();
    }

    /** Clicks a tree node, given by id or by its text. */
    public static void clickNode(FormView view, String node) {
        TreeNode root = view.getTreeModel().getRoot();
        TreeNode found = root.getTreeNode(node);
        for (TreeNode c : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
            if (found == null && node.equals(c.getText())) {
                found = c;
            }
        }
        String id = found == null ? node : found.getId();
        view.request(() -> view.clickNode(id));
        view.reload();
    }

    /** Clicks a row of an entry grid: it becomes the current row, and entryRowClick is fired. */
    public static void clickRow(FormView view, String entry, int row) {
        view.request(() -> {
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
            EntryGrid grid = view.getControl(entry);
            RowClickEvent e = new RowClickEvent(grid, row);
            new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
        });
    }

    public static void click(FormView view, String key) {
        view.request(() -> {
            Control c = view.getControl(key);
            new ArrayList<>(c.getClickListeners()).forEach(l -> l.click(new EventObject(c)));
        });
        view.reload();
    }

    /** Clicks an item of a toolbar: beforeItemClick, then itemClick unless cancelled. */
    public static void clickItem(FormView view, String toolbar, String item) {
        view.request(() -> {
            Control c = view.getControl(toolbar);
            BeforeItemClickEvent before = new BeforeItemClickEvent(c, item);
            new ArrayList<>(c.getItemClickListeners()).forEach(l -> l.beforeItemClick(before));
            if (!before.isCancel()) {
                new ArrayList<>(c.getItemClickListeners()).forEach(l -> l.itemClick(new ItemClickEvent(c, item)));
            }
        });
        view.reload();
    }

    /**
     * Opens the F7 list of a reference field (on the row for an entry field): fires beforeF7Select, then returns
     * the records the list offers under its filters, or null when a listener cancelled it.
     */
    public static List<DynamicObject> f7(FormView view, String field, int row) {
        List<List<DynamicObject>> offered = new ArrayList<>();
        view.request(() -> {
            BasedataEdit edit = view.getControl(field);
            BasedataProp prop = (BasedataProp) view.type.findProperty(field);
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_listf7");
            p.setBillFormId(prop.getBaseEntityId());
            p.getOpenStyle().setShowType(ShowType.Modal);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, p);
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
            if (e.isCancel()) {
                view.record("f7", field + " cancelled", null);
                offered.add(null);
                return;
            }
            List<DynamicObject> found = Store.get().load(prop.getBaseEntityId(),
                    p.getListFilterParameter().all().toArray(new QFilter[0]), null);
            List<String> numbers = new ArrayList<>();
            found.forEach(o -> numbers.add(String.valueOf(o.values().containsKey("number") ? o.get("number") : o.getPkValue())));
            view.record("f7", field + " offers " + numbers, found);
            offered.add(found);
        });
        return offered.get(0);
    }

    /** Answers the confirm shown last: yes (OK, Yes) or no. The plug-in that asked hears confirmCallBack. */
    public static void answer(FormView view, boolean yes) {
        ConfirmCallBackListener listener = view.confirms.remove(view.confirms.size() - 1);
        view.request(() -> {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                    yes ? MessageBoxResult.Yes : MessageBoxResult.No);
            view.fire(listener.getClassName(), p -> p.confirmCallBack(e));
        });
        view.reload();
    }

    /** Closes a child page with data; the opener's plug-in named in its CloseCallBack hears closedCallBack. */
    public static void close(FormView child, Object returnData) {
        child.closed = true;
        FormView opener = child.parent;
        if (opener == null || child.parameter.getCloseCallBack() == null) {
            return;
        }
        opener.request(() -> {
            ClosedCallBackEvent e = new ClosedCallBackEvent(opener, child.parameter.getCloseCallBack().getActionId(), returnData);
            opener.fire(child.parameter.getCloseCallBack().getClassName(), p -> p.closedCallBack(e));
        });
        opener.reload();
    }

    /**
     * Imports rows into an entry (values by field key, references by number): the operation importentry, and unless it
     * was cancelled beforeImportEntry, then the rows whose mandatory columns have values are added in one go (one
     * afterAddRow for all), the file's values set on them, and the form is bound again (beforeBindData, afterBindData).
     */
    public static void importRows(FormView view, String entry, List<Map<String, Object>> rows) {
        boolean[] started = {false};
        view.request(() -> started[0] = view.doOperation("importentry", OperateOption.create()));
        if (!started[0]) {
            return;
        }
        view.request(() -> {
            List<ImportEntryData> data = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                ImportEntryEntityMapping mapping = new ImportEntryEntityMapping();
                row.keySet().forEach(k -> mapping.getCols().put(k, new ImportEntryEntityMapping.ColInfo()));
                data.add(new ImportEntryData(row, mapping));
            }
            Map<String, Object> source = new LinkedHashMap<>();
            source.put(entry, data);
            BeforeImportEntryEventArgs e = new BeforeImportEntryEventArgs(source);
            view.fire(p -> p.beforeImportEntry(e));
            List<Map<String, Object>> accepted = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                List<String> missing = new ArrayList<>();
                Map<String, Object> values = data.get(i).getData();
                data.get(i).getEntryEntityMapping().getCols().forEach((k, col) -> {
                    if (col.isMustInput() && (values.get(k) == null || "".equals(values.get(k)))) {
                        missing.add(k);
                    }
                });
                if (!missing.isEmpty()) {
                    view.record("import", "row " + (i + 1) + " refused: " + String.join(", ", missing) + " must be filled", null);
                    continue;
                }
                accepted.add(values);
            }
            int[] indexes = ((FormModel) view.getModel()).batchCreateNewEntryRow(entry, accepted.size());
            view.getModel().beginInit();
            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                accepted.get(i).forEach((k, v) -> view.getModel().setValue(k, userValue(view, k, v), index));
            }
            view.getModel().endInit();
            EventObject bind = new EventObject(view);
            view.fire(p -> p.beforeBindData(bind));
            view.fire(p -> p.afterBindData(bind));
        });
    }

    /** Adds a row at the end of an entry as the user does (a sub-entry's under its parent's current row); afterAddRow is fired. */
    public static void addRow(FormView view, String entry) {
        view.request(() -> view.getModel().createNewEntryRow(entry));
    }

    /** Deletes entry rows as the user does; afterDeleteRow is fired. */
    public static void deleteRows(FormView view, String entry, int... rows) {
        view.request(() -> ((FormModel) view.getModel()).deleteEntryRows(entry, rows));
    }

    /** The texts of what the page showed of one kind (message, tip, confirm, form, visible, list ...). */
    public static List<String> texts(FormView view, String kind) {
        List<String> out = new ArrayList<>();
        view.shown.stream().filter(s -> s.kind.equals(kind)).forEach(s -> out.add(s.text));
        return out;
    }

    /** The show parameters of the forms the page opened, in order. */
    public static List<FormShowParameter> shownForms(FormView view) {
        List<FormShowParameter> out = new ArrayList<>();
        view.shown.stream().filter(s -> s.kind.equals("form")).forEach(s -> out.add((FormShowParameter) s.detail));
        return out;
    }

    /** Whether the page was refused on opening (preOpenForm cancelled it). */
    public static boolean refused(FormView view) {
        return view.refused;
    }

    /** The columns and rows the list showed last. */
    public static List<String> columns(FormView view) {
        return view.columns;
    }

    public static List<DynamicObject> rows(FormView view) {
        return view.rows;
    }

    /** Visible or not, as the plug-ins last set it (null when never set). */
    public static Boolean visible(FormView view, String key) {
        return view.visible.get(key);
    }

    /** The form's data as plain values (see Host.dump). */
    public static Map<String, Object> dump(FormView view) {
        return Host.dump(view.getModel().getDataEntity(true));
    }

    /** What the page and the pages it opened showed since the last print, one line each. */
    public static String print(FormView view) {
        StringBuilder sb = new StringBuilder();
        for (; view.printed < view.shown.size(); view.printed++) {
            sb.append("  [").append(view).append("] ").append(view.shown.get(view.printed)).append('\n');
        }
        for (FormView child : view.children) {
            sb.append(print(child));
        }
        return sb.toString();
    }
}
