// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.*;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** The stand-in's own API, used by the example and the tests: store data, run operations, read results. */
public final class Host {
    private Host() {
    }

    /** Starts from an empty database. */
    public static void reset() {
        Store.get().reset();
    }

    /** A new, unsaved object of the entity from plain values (see README: references by number or id). */
    public static DynamicObject create(String entity, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(Meta.get(entity));
        fill(obj, values);
        return obj;
    }

    /** Stores the object directly, as data that is already there. */
    public static DynamicObject store(String entity, Map<String, Object> values) {
        DynamicObject obj = create(entity, values);
        Store.get().save(obj);
        return obj;
    }

    public static List<DynamicObject> load(String entity) {
        return Store.get().load(entity, new QFilter[0], null);
    }

    /** The stored object of the entity with this number (or billno), or null. */
    public static DynamicObject find(String entity, String number) {
        MainEntityType type = Meta.get(entity);
        String field = type.getFields().containsKey("number") ? "number" : "billno";
        List<DynamicObject> found = Store.get().load(entity, new QFilter(field, "=", number).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void fill(DynamicObject obj, Map<String, Object> values) {
        EntityType type = (EntityType) obj.getDataEntityType();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = type.getFields().get(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (List<?>) v) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) row;
                    fill(rows.addNew(), m);
                }
            } else {
                obj.set(e.getKey(), convert(p, v));
            }
        }
    }

    private static Object convert(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            MainEntityType refType = Meta.get(ref);
            if (v instanceof String && !"string".equals(refType.getPkType())) {
                DynamicObject found = find(ref, (String) v);
                if (found == null) {
                    throw new KDBizException("No " + ref + " numbered " + v);
                }
                return found.getPkValue();
            }
            return v instanceof Number ? ((Number) v).longValue() : v;
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof IntegerProp) {
            return ((Number) v).intValue();
        }
        if (p instanceof BigIntProp) {
            return ((Number) v).longValue();
        }
        if (p instanceof DateProp && v instanceof String) {
            return parseDate((String) v);
        }
        return v;
    }

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /** The object as plain values for printing: references by number (or id), dates as text, entries as lists. */
    public static Map<String, Object> dump(DynamicObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = obj.get(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(dump(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Object number = ref.values().containsKey("number") ? ref.get("number") : ref.get("billno");
                v = number != null && !"".equals(number) ? number : ref.getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    public static String json(Object value) {
        return JSONObject.toJSONString(value);
    }

    public static OpResult runOperation(String entity, String opKey, DynamicObject[] objs) {
        return runOperation(entity, opKey, objs, OperateOption.create());
    }

    /**
     * Runs operation opKey of the entity on the objects, through the plug-ins and validators its metadata
     * registers: onPreparePropertys, onAddValidators, the validators (objects with errors are dropped),
     * beforeExecuteOperationTransaction, the values the operation sets (status, audit stamp, "set"),
     * beginOperationTransaction, the operation's own effect (store or delete), endOperationTransaction, afterExecuteOperationTransaction.
     */
    public static OpResult runOperation(String entity, String opKey, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = Meta.get(entity);
        JSONObject ops = type.getSource().getJSONObject("operations");
        JSONObject spec = ops == null || ops.getJSONObject(opKey) == null ? new JSONObject() : ops.getJSONObject(opKey);
        String opType = spec.getString("type") == null ? opKey : spec.getString("type");
        OpResult result = new OpResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : list(spec, "plugins")) {
            AbstractOperationServicePlugIn plugin = instance((String) name);
            plugin.init(type, option);
            plugins.add(plugin);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object name : list(spec, "validators")) {
            validators.add(instance((String) name));
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            plugins.forEach(p -> p.onAddValidators(add));
            ExtendedDataEntity[] all = new ExtendedDataEntity[objs.length];
            for (int i = 0; i < objs.length; i++) {
                all[i] = new ExtendedDataEntity(objs[i], i);
            }
            ValidateContext context = new ValidateContext();
            for (AbstractValidator v : validators) {
                v.init(entity, opKey, option, context, all);
                v.validate();
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < objs.length; i++) {
                boolean failed = false;
                for (ValidationErrorInfo e : context.getValidateResults().getValidateErrors()) {
                    failed |= e.getDataEntityIndex() == i && e.getLevel() != ErrorLevel.Warning;
                }
                if (!failed) {
                    passed.add(objs[i]);
                }
            }
            for (ValidationErrorInfo e : context.getValidateResults().getValidateErrors()) {
                result.messages.add(new OpResult.Message(e.getLevel(), e.getMessage(), e.getPkValue()));
            }
            result.success = passed.size() == objs.length;
            if (passed.isEmpty()) {
                return result;
            }
            DynamicObject[] data = passed.toArray(new DynamicObject[0]);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, data)));
            for (DynamicObject obj : data) {
                mark(type, opType, spec.getJSONObject("set"), obj);
            }
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data)));
            for (DynamicObject obj : data) {
                effect(type, opType, spec.containsKey("set"), obj);
                result.successPks.add(obj.getPkValue());
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data)));
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data)));
        } catch (RuntimeException e) {
            // The host shows any error of a plug-in as the operation's failure, and goes on.
            result.success = false;
            result.successPks.clear();
            result.messages.add(new OpResult.Message(ErrorLevel.Error, e instanceof KDBizException ? e.getMessage() : e.toString(), null));
        }
        return result;
    }

    /**
     * What the operation sets before its transaction, as the host does: submit, audit and unaudit the status
     * field, audit also auditor and auditdate; and the field values the operation's "set" names.
     */
    private static void mark(MainEntityType type, String opType, JSONObject set, DynamicObject obj) {
        String status = type.getFields().containsKey("billstatus") ? "billstatus" : "status";
        if (("submit".equals(opType) || "audit".equals(opType) || "unaudit".equals(opType)) && type.getFields().containsKey(status)) {
            obj.set(status, "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A");
        }
        if ("audit".equals(opType) && type.getFields().containsKey("auditor")) {
            obj.set("auditor", kd.bos.context.RequestContext.get().getCurrUserId());
            obj.set("auditdate", new java.util.Date());
        }
        if (set != null) {
            set.forEach(obj::set);
        }
    }

    private static void effect(MainEntityType type, String opType, boolean setsValues, DynamicObject obj) {
        switch (opType) {
            case "delete":
                Store.get().delete(type, obj.getPkValue());
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                Store.get().save(obj);
                break;
            default:
                if (setsValues) {
                    Store.get().save(obj);
                }
                break;
        }
    }

    private static List<Object> list(JSONObject spec, String key) {
        JSONArray a = spec.getJSONArray(key);
        return a == null ? new ArrayList<>() : a;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
