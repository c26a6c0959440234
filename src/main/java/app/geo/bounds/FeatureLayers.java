/*
 * Holds the map's overlay inputs, each keyed by a snippet, a detailed object or a segment, and
 * turns them into one ordered, de-duplicated set of MapFeature for drawing. It also resolves taps
 * against what the map has rendered. The constructor freezes copies of every input map. In those
 * maps, a null list value means the features for that key are built on demand in collectFeatures
 * through MapFeatures, while a non-null list is used as given. collectFeatures walks the maps in a
 * fixed order, skipping keys already covered by primarySnippets or, for some maps, by
 * detailedLayers. allSnippets feeds findSnippetById and toSelection, and queryTap hands the
 * features under a touch to a new TapResolver.
 */
package app.geo.bounds;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.util.DimensionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nothing changes after construction except touchBox, which queryTap rewrites on every call.
 */
public class FeatureLayers extends FeatureLayer {

    public final Map<WebcamSnippet, List<MapFeature>> webcamSnippets;
    public final Map<OoiSnippet, List<MapFeature>> ooiSnippets;
    public final Map<OoiSnippet, List<MapFeature>> primarySnippets;
    public final Map<OoiSnippet, List<MapFeature>> listSnippets;
    public final Map<OoiSnippet, List<MapFeature>> fallbackSnippets;
    public final Map<AvalancheReportSnippet, List<MapFeature>> avalancheSnippets;
    public final Map<ImageSnippet, List<MapFeature>> imageSnippets;
    public final Map<OoiSnippet, List<MapFeature>> otherSnippets;

    public final Map<OoiSnippet, List<MapFeature>> extraSnippets;

    /**
     * Besides being drawn, detailedLayers is the lookup for containsDetailedId, so an id matching
     * one of its keys suppresses that key in ooiSnippets, webcamSnippets and avalancheSnippets.
     */
    public final Map<OoiDetailed, List<MapFeature>> detailedLayers;
    public final Map<OoiDetailed, List<MapFeature>> detailedOne;
    public final Map<OoiDetailed, List<MapFeature>> detailedTwo;
    public final Map<OoiDetailed, List<MapFeature>> detailedThree;

    /**
     * Segment keys are drawn through segmentPlanningOverlays, and toSelection passes them to
     * SnippetRepository separately from the snippet keys.
     */
    public final Map<Segment, List<MapFeature>> segmentLayers;

    /**
     * Caps how many primary entries with null features get full snippet overlays; -1 turns the cap
     * off.
     */
    public final int limit;
    /**
     * Reused hit-test rectangle in screen pixels; queryTap sets all four edges before each query,
     * so it only ever holds the last tap's box.
     */
    public final RectF touchBox;
    /**
     * Half the side of the square hit box, computed once from 15f through DimensionUtils.dpToPx
     * with the constructor's context.
     */
    public final float touchRadius;

    public FeatureLayers(
            final Context context,
            final int limit,
            final Map<OoiSnippet, List<MapFeature>> primarySnippets,
            final Map<OoiDetailed, List<MapFeature>> detailedLayers,
            final Map<Segment, List<MapFeature>> segmentLayers,
            final Map<OoiSnippet, List<MapFeature>> listSnippets,
            final Map<OoiSnippet, List<MapFeature>> fallbackSnippets,
            final Map<OoiSnippet, List<MapFeature>> ooiSnippets,
            final Map<WebcamSnippet, List<MapFeature>> webcamSnippets,
            final Map<ImageSnippet, List<MapFeature>> imageSnippets,
            final Map<AvalancheReportSnippet, List<MapFeature>> avalancheSnippets,
            final Map<OoiSnippet, List<MapFeature>> otherSnippets,
            final Map<OoiDetailed, List<MapFeature>> detailedOne,
            final Map<OoiDetailed, List<MapFeature>> detailedTwo,
            final Map<OoiDetailed, List<MapFeature>> detailedThree,
            final Map<OoiSnippet, List<MapFeature>> extraSnippets,
            final FeatureLayers copyFrom) {

        super(copyFrom);

        this.limit = limit;

        this.touchBox = new RectF();

        this.touchRadius = DimensionUtils.dpToPx(context, 15f);

        // Each map is copied into a LinkedHashMap, which keeps the caller's iteration order and
        // null values, then wrapped read-only, so later changes to the caller's map itself do not
        // reach this object; a null map argument makes the copy throw NullPointerException.
        this.primarySnippets = Collections.unmodifiableMap(new LinkedHashMap<>(primarySnippets));
        this.detailedLayers = Collections.unmodifiableMap(new LinkedHashMap<>(detailedLayers));
        this.segmentLayers = Collections.unmodifiableMap(new LinkedHashMap<>(segmentLayers));

        this.listSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(listSnippets));
        this.fallbackSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(fallbackSnippets));
        this.ooiSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(ooiSnippets));
        this.webcamSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(webcamSnippets));
        this.avalancheSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(avalancheSnippets));
        this.imageSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(imageSnippets));
        this.otherSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(otherSnippets));

        this.detailedOne = Collections.unmodifiableMap(new LinkedHashMap<>(detailedOne));
        this.detailedTwo = Collections.unmodifiableMap(new LinkedHashMap<>(detailedTwo));
        this.detailedThree = Collections.unmodifiableMap(new LinkedHashMap<>(detailedThree));

        this.extraSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(extraSnippets));
    }

    @Override
    public Set<MapFeature> collectFeatures(final Context context) {

        // The LinkedHashSet keeps insertion order and drops a feature equal to one already added;
        // with MapFeature.equals this means the first feature with a given id and layer wins,
        // while features without an id are only equal to themselves.
        final Set<MapFeature> features = new LinkedHashSet<>();

        final List<MapFeature> featuresSnippets = new ArrayList<>();

        // Counts only primary entries whose features must be built, so entries that supply their
        // own list never use up the limit.
        int counter = 0;

        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : primarySnippets.entrySet()) {
            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                counter++;

                // Example: with limit 2 and three entries holding null lists, the first two get
                // snippetOverlays, and the third reaches counter 3, which exceeds the limit, so it
                // gets pointOverlays instead.
                if (limit != -1 && counter > limit) {
                    mapFeatures = MapFeatures.pointOverlays(context, entry.getKey());
                } else {
                    mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
                }
            }

            // A null list, whether supplied or built, adds nothing for that key.
            if (mapFeatures != null) {
                featuresSnippets.addAll(mapFeatures);
            }
        }

        // Reversed as one list, so the last primary entry's features come first and each entry's
        // own list is reversed too; all primary features still precede those from every other map.
        Collections.reverse(featuresSnippets);

        if (!featuresSnippets.isEmpty()) {
            features.addAll(featuresSnippets);
        }

        // Detailed layers get no skip check and come after the primary snippets, so a primary
        // feature with the same id and layer keeps its place.
        for (final Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedLayers.entrySet()) {
            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.detailedOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<Segment, List<MapFeature>> entry : segmentLayers.entrySet()) {
            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.segmentPlanningOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : ooiSnippets.entrySet()) {
            // Keys in primarySnippets were already drawn above, and keys whose id matches a
            // detailedLayers key are shown by the detailed features, so both are skipped; the same
            // check guards webcamSnippets and avalancheSnippets.
            if (primarySnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<WebcamSnippet, List<MapFeature>> entry : webcamSnippets.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : listSnippets.entrySet()) {
            // Only the primary check applies here, as it does for imageSnippets, otherSnippets,
            // the three detailed maps and extraSnippets; a key whose id matches a detailed layer
            // is still drawn.
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        // Fallback entries are never skipped. Their default features come from
        // pelvaNixGeoJsonOverlays, which takes no Context.
        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : fallbackSnippets.entrySet()) {
            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.pelvaNixGeoJsonOverlays(entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : avalancheSnippets.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<ImageSnippet, List<MapFeature>> entry : imageSnippets.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : otherSnippets.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedOne.entrySet()) {
            // An OoiDetailed key is looked up in a map keyed by OoiSnippet, so it is skipped only
            // when it equals a primary snippet key under their equals method.
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.detailedOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedTwo.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.detailedOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedThree.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.detailedOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        for (final Map.Entry<OoiSnippet, List<MapFeature>> entry : extraSnippets.entrySet()) {
            if (primarySnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> mapFeatures = entry.getValue();

            if (mapFeatures == null) {
                mapFeatures = MapFeatures.snippetOverlays(context, entry.getKey());
            }

            if (mapFeatures != null) {
                features.addAll(mapFeatures);
            }
        }

        // Project region overlays come last and depend only on the context, not on any of the
        // maps.
        List<MapFeature> regions = MapFeatures.projectRegionOverlays(context);

        if (regions != null) {
            features.addAll(regions);
        }

        return features;
    }

    /**
     * Compares by id rather than by object equality, scanning the detailedLayers keys one by one;
     * a null snippet or a null id gives false. Example: a snippet with id x gives true as soon as
     * any detailed key's getId() equals x.
     */
    public final boolean containsDetailedId(final OoiSnippet snippet) {
        String checkId = snippet != null ? snippet.getId() : null;

        if (checkId == null) {
            return false;
        }

        for (final OoiDetailed detailed : detailedLayers.keySet()) {
            if (checkId.equals(detailed.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches allSnippets in its order and returns the first snippet whose id equals the
     * argument, or null when none does; keys of fallbackSnippets and detailedLayers are not
     * searched.
     */
    public OoiSnippet findSnippetById(final String id) {
        for (final OoiSnippet snippet : allSnippets()) {
            if (snippet.getId().equals(id)) {
                return snippet;
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call, in this order: primary, list, ooi, webcam, image, avalanche,
     * other, the three detailed maps, then extra. A key present in several maps appears once for
     * each map.
     */
    @SuppressWarnings("unchecked")
    public List<OoiSnippet> allSnippets() {
        // Raw list: the detailed keys are collected together with the snippet keys
        final List snippets = new ArrayList<>(primarySnippets.keySet());
        snippets.addAll(listSnippets.keySet());
        snippets.addAll(ooiSnippets.keySet());
        snippets.addAll(webcamSnippets.keySet());
        snippets.addAll(imageSnippets.keySet());
        snippets.addAll(avalancheSnippets.keySet());
        snippets.addAll(otherSnippets.keySet());

        snippets.addAll(detailedOne.keySet());
        snippets.addAll(detailedTwo.keySet());
        snippets.addAll(detailedThree.keySet());

        snippets.addAll(extraSnippets.keySet());

        return snippets;
    }

    /**
     * Converts the tap position to screen pixels, grows it into a square with sides twice
     * touchRadius long, and asks the map for rendered features inside it. Example: a tap at screen
     * point 100, 200 with touchRadius 40 gives left 60, right 140, top 160 and bottom 240. The
     * resolver filters and matches while it is constructed, so the returned object already knows
     * whether anything matched.
     */
    public TapResolver queryTap(final List<SnippetLookup> snippetLookups, final MapboxMap mapbox, final LatLng position, boolean longClickable, boolean onlyDraggable) {
        final PointF pos = mapbox.getProjection().toScreenLocation(position);
        touchBox.left = pos.x - touchRadius;
        touchBox.right = pos.x + touchRadius;
        touchBox.top = pos.y - touchRadius;
        touchBox.bottom = pos.y + touchRadius;

        final List<Feature> features = mapbox.queryRenderedFeatures(touchBox);

        return new TapResolver(snippetLookups, position, features, longClickable, onlyDraggable);
    }

    /**
     * Passes the keys from allSnippets, plus a fresh list of the segment keys, to a new
     * SnippetRepository.
     */
    public SnippetRepository toSelection() {
        return new SnippetRepository(allSnippets(), new ArrayList<>(segmentLayers.keySet()));
    }
}
