package com.zendelix.sdk.objects.geojson.edit;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over the segments of a path.
 */
public final class SegmentUtils {

    private SegmentUtils() {
    }

    /**
     * The main routes of all segments, in order, as one collection.
     */
    public static GeoJsonFeatureCollection asGeoJson(List<Segment> segments) {
        List<GeoJsonFeatureCollection> mains = new ArrayList<>();
        if (segments != null) {
            for (Segment segment : segments) {
                mains.add(segment.getMain());
            }
        }
        return GeoJsonUtils.merge(mains);
    }

    /**
     * The box around all segments, or null when none has a position.
     */
    public static BoundingBox getBbox(List<Segment> segments) {
        List<ApiLocation> corners = new ArrayList<>();
        if (segments != null) {
            for (Segment segment : segments) {
                BoundingBox bbox = segment.getBbox();
                if (bbox != null) {
                    corners.add(bbox.getSouthWest());
                    corners.add(bbox.getNorthEast());
                }
            }
        }
        return BoundingBox.builder().points(corners).build();
    }

    /**
     * The point of the first segment that has one.
     */
    public static ApiLocation getPoint(List<Segment> segments) {
        if (segments != null) {
            for (Segment segment : segments) {
                ApiLocation point = segment.getPoint();
                if (point != null) {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * Whether a segment of this input type is edited by the user: drawn by hand or routed.
     */
    public static boolean isValidInputType(InputType inputType) {
        return inputType == InputType.MANUAL || inputType == InputType.ROUTING;
    }

    public static boolean isRoutable(Segment segment) {
        return segment != null && segment.getMeta() != null && isValidInputType(segment.getMeta().getInputType());
    }
}
