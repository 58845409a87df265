// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    public BigDecimal getMin() {
        return new BigDecimal("-9999999999999");
    }

    public BigDecimal getMax() {
        return new BigDecimal("9999999999999");
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
