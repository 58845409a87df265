// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        propertyType = Long.class;
    }

    public BigDecimal getMin() {
        return BigDecimal.valueOf(Long.MIN_VALUE);
    }

    public BigDecimal getMax() {
        return BigDecimal.valueOf(Long.MAX_VALUE);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
