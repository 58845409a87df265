// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Turns the filter rows of a condition into QFilters: one filter a row (getQFilters) and their combination
 * (getQFilter), where "and" binds tighter than "or" and brackets group. Compare type 105 is "equals"; the
 * rows' logic is "0" for and, "1" for or.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final JSONArray rows;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;
    /** The rows as tokens: "(", ")", "and", "or" and the rows' own filters. */
    private final List<Object> tokens = new ArrayList<>();
    private int pos;

    public FilterBuilder(MainEntityType type, CRCondition condition) {
        this.type = type;
        JSONObject filterCondition = condition == null ? null : condition.getFilterCondition();
        JSONArray filterRows = filterCondition == null ? null : filterCondition.getJSONArray("filterRow");
        this.rows = filterRows == null ? new JSONArray() : filterRows;
    }

    public void buildFilter() {
        qFilters.clear();
        tokens.clear();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            qFilters.add(rowFilter(row));
            for (int b = 0; b < brackets(row.getString("leftBracket")); b++) {
                tokens.add("(");
            }
            tokens.add(i);
            for (int b = 0; b < brackets(row.getString("rightBracket")); b++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getString("logic")) ? "or" : "and");
            }
        }
        pos = 0;
        qFilter = rows.isEmpty() ? null : or();
    }

    /** The combined filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private QFilter or() {
        QFilter result = and();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            result.or(and());
        }
        return result;
    }

    private QFilter and() {
        QFilter result = operand();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            result.and(operand());
        }
        return result;
    }

    private QFilter operand() {
        Object token = tokens.get(pos++);
        if ("(".equals(token)) {
            // the nests of a filter apply in order, so a group's filter can take the conditions after it
            QFilter group = or();
            pos++;
            return group;
        }
        return rowFilter(rows.getJSONObject((Integer) token));
    }

    private static int brackets(String s) {
        return s == null ? 0 : s.trim().length();
    }

    private QFilter rowFilter(JSONObject row) {
        String field = row.getString("fieldName");
        // Only compare type 105 is handled in this stub, and a row with any other compare type
        // throws KDBizException; the platform's builder also turns rows with its other compare
        // types into filters.
        if (!"105".equals(row.getString("compareType"))) {
            throw new KDBizException("Unsupported compare type " + row.getString("compareType") + " on " + field);
        }
        JSONArray values = row.getJSONArray("value");
        Object value = values == null || values.isEmpty() ? null : values.getJSONObject(0).get("value");
        IDataEntityProperty property = type == null ? null : type.findProperty(field);
        if (property instanceof BasedataProp && value instanceof String && ((String) value).matches("\\d+")) {
            value = Long.valueOf((String) value);
        }
        return new QFilter(field, "=", value);
    }
}
