// Stand-in of the host platform's DynamicObject: one entity row as a map of lower-case property names.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * "org.id" reads the reference "org", which holds the referenced id.
     */
    public Object get(String property) {
        return values.get(property.toLowerCase().replaceFirst("\\.id$", ""));
    }

    public void set(String property, Object value) {
        values.put(property.toLowerCase(), value);
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public boolean getBoolean(String property) {
        return Boolean.TRUE.equals(get(property));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) values.computeIfAbsent(property.toLowerCase(), key -> new DynamicObjectCollection());
    }
}
