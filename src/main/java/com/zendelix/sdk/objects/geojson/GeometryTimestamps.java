package com.zendelix.sdk.objects.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the timestamps a geometry carries in its "times" member, one per position.
 */
final class GeometryTimestamps {

    private GeometryTimestamps() {
    }

    /**
     * The numbers of the "times" member as longs; an empty list when there is none.
     */
    static List<Long> extract(GeoJsonGeometry<?> geometry) {
        List<Long> times = new ArrayList<>();
        Object value = geometry.get("times");
        if (value instanceof List) {
            for (Object time : (List<?>) value) {
                if (time instanceof Number) {
                    times.add(((Number) time).longValue());
                }
            }
        }
        return times;
    }
}
