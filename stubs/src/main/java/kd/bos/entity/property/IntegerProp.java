// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
    }

    public BigDecimal getMin() {
        return BigDecimal.valueOf(Integer.MIN_VALUE);
    }

    public BigDecimal getMax() {
        return BigDecimal.valueOf(Integer.MAX_VALUE);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
