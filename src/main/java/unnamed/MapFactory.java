package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {
    /** A map of the pairs, in their order. */
    public static Map<Object, Object> fromEntries(KeyValue[] entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
