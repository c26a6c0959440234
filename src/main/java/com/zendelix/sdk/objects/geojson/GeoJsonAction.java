/*
 * One handle overload for each of the eight GeoJSON kinds, so an implementation can react to each
 * concrete class without instanceof checks.
 */
package com.zendelix.sdk.objects.geojson;

/**
 * Visitor over the GeoJSON classes, see {@link GeoJson#apply(GeoJsonAction)}.
 */
public interface GeoJsonAction {

    void handle(Point point);

    void handle(LineString lineString);

    void handle(Polygon polygon);

    void handle(MultiPoint multiPoint);

    void handle(MultiLineString multiLineString);

    void handle(MultiPolygon multiPolygon);

    void handle(GeoJsonFeature feature);

    void handle(GeoJsonFeatureCollection featureCollection);
}
