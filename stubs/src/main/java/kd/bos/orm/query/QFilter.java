// Stand-in of the host platform's QFilter: one condition on a header property (column "f" + property).
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * The condition as SQL; its values are added to params.
     */
    public String toSql(List<Object> params) {
        String column = "f" + property;
        if (!QCP.in.equals(cp)) {
            params.add(value);
            return column + " " + cp + " ?";
        }
        Collection<?> values = (Collection<?>) value;
        if (values.isEmpty()) {
            return "1 = 0";
        }
        params.addAll(values);
        return column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
