// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.*;
import kd.bos.orm.query.QFilter;

/**
 * The model of an open form: one data entity of the form's entity. A value set that changes the field fires
 * propertyChanged, a row added afterAddRow and a row deleted afterDeleteRow on the view's plug-ins, except between
 * beginInit and endInit. An entry's current row is the last one added or clicked.
 */
public class FormModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** A new data entity, with the rows an entry's metadata asks for ("defaultrows"). */
    void createNew() {
        data = new DynamicObject(type);
        JSONObject entries = type.getSource().getJSONObject("entries");
        for (String entry : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
            for (int i = 0; i < entries.getJSONObject(entry).getIntValue("defaultrows"); i++) {
                createNewEntryRow(entry);
            }
        }
    }

    void load(Object pk) {
        List<DynamicObject> found = Store.get().load(type.getName(), new QFilter("id", "=", pk).toArray(), null);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pk);
        }
        data = found.get(0);
    }

    private EntityType levelOf(String key) {
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getFields().get(key) instanceof FieldProp && !(t.getFields().get(key) instanceof EntryProp)) {
                return t;
            }
        }
        throw new IllegalArgumentException("No field " + key + " in " + type.getName());
    }

    private DynamicObjectCollection rowsOf(EntityType entry) {
        if (entry.getParent() == type) {
            return data.getDynamicObjectCollection(entry.getName());
        }
        DynamicObjectCollection parents = rowsOf(entry.getParent());
        return parents.get(getEntryCurrentRowIndex(entry.getParent().getName())).getDynamicObjectCollection(entry.getName());
    }

    private EntryProp entryProp(String entry) {
        return (EntryProp) type.findProperty(entry);
    }

    private DynamicObject target(EntityType level, int row) {
        return level == type ? data : rowsOf(level).get(row);
    }

    @Override
    public Object getValue(String key) {
        if (type.findProperty(key) instanceof EntryProp) {
            // An entry's key gives its rows (a sub-entry's: those of its parent's current row).
            return getEntryEntity(key);
        }
        EntityType level = levelOf(key);
        return level == type ? data.get(key) : getValue(key, getEntryCurrentRowIndex(level.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        EntityType level = levelOf(key);
        return level != type && (row < 0 || row >= rowsOf(level).size()) ? null : target(level, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntityType level = levelOf(key);
        setValue(key, value, level == type ? 0 : getEntryCurrentRowIndex(level.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntityType level = levelOf(key);
        IDataEntityProperty prop = level.getFields().get(key);
        DynamicObject target = target(level, row);
        Object old = target.get(key);
        Object v = convert(prop, value);
        target.set(key, v);
        if (init == 0 && changed(old, v)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop, new ChangeData[] {new ChangeData(row, old, v)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private static boolean changed(Object old, Object v) {
        if (old instanceof DynamicObject && v instanceof DynamicObject) {
            return !Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) v).getPkValue());
        }
        if (old instanceof BigDecimal && v instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) v) != 0;
        }
        return !Objects.equals(old, v);
    }

    /** The value as the field holds it: a reference as the referenced record (from it or its id), numbers, dates. */
    static Object convert(IDataEntityProperty prop, Object v) {
        if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection refs = new DynamicObjectCollection();
            for (Object o : v == null ? List.of() : v instanceof Object[] ? List.of((Object[]) v) : v instanceof List ? (List<?>) v : List.of(v)) {
                DynamicObject ref = o instanceof DynamicObject ? (DynamicObject) o : Store.get().loadRef(((BasedataProp) prop).getBaseEntityId(), o);
                if (ref != null) {
                    refs.add(ref);
                }
            }
            return refs;
        }
        if (prop instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            String s = v.toString().trim();
            String ref = ((BasedataProp) prop).getBaseEntityId();
            return s.isEmpty() ? null : Store.get().loadRef(ref, "string".equals(Meta.get(ref).getPkType()) ? s : Long.valueOf(s));
        }
        if (v == null) {
            return prop instanceof FieldProp ? ((FieldProp) prop).getDefaultValue() : null;
        }
        if (prop instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
        }
        if (prop instanceof IntegerProp) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }
        if (prop instanceof BigIntProp) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (prop instanceof BooleanProp) {
            return v instanceof Boolean ? v : "true".equals(v.toString()) || "1".equals(v.toString());
        }
        if (prop instanceof DateProp) {
            return v instanceof Date ? v : Host.parseDate(v.toString());
        }
        return v.toString();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored, so both overloads return the same in-memory entity with every
        // entry row already loaded. In the host, getDataEntity(true) is the call that makes sure
        // entry rows are included.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rowsOf(entryProp(entry).getItemType());
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        int row = currentRows.getOrDefault(entry, 0);
        return row < size ? row : size - 1;
    }

    /** Makes the row the entry's current row. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        EntryProp prop = entryProp(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject obj = new DynamicObject(prop.getItemType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, obj);
        renumber(rows);
        currentRows.put(entry, index);
        fireAfterAddRow(prop, new RowDataEntity(index, obj));
        return index;
    }

    private void fireAfterAddRow(EntryProp prop, RowDataEntity... rows) {
        if (init == 0 && rows.length > 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, prop, rows);
            view.fire(p -> p.afterAddRow(args));
        }
    }

    /** Adds rows at the end of an entry in one go, as an entry import does: afterAddRow is fired once for all of them. */
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] indexes = new int[count];
        RowDataEntity[] rows = new RowDataEntity[count];
        beginInit();
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entry);
            rows[i] = new RowDataEntity(indexes[i], getEntryEntity(entry).get(indexes[i]));
        }
        endInit();
        fireAfterAddRow(entryProp(entry), rows);
        return indexes;
    }

    /** Deletes the rows of the entry (indexes ascending) and fires afterDeleteRow. */
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            rows.remove(rowIndexes[i]);
        }
        renumber(rows);
        if (init == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this, entryProp(entry));
            view.fire(p -> p.afterDeleteRow(args));
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public void updateCache() {
    }

    /** Nothing here asks whether the data changed (no close prompt), so the flag is not kept. */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
