// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

/**
 * A stored condition as the condition editor writes it: the description (exprDesc) and the filter rows under
 * filterCondition.filterRow, each {leftBracket, fieldName, compareType, value: [{value}], rightBracket, logic}.
 */
public class CRCondition {
    private String exprDesc;
    private JSONObject filterCondition;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public JSONObject getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(JSONObject filterCondition) {
        this.filterCondition = filterCondition;
    }
}
