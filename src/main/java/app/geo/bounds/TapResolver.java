/*
 * Decides what a tap on the map refers to, starting from the features the map reported under the
 * touch box. The constructor first filters those features, dropping rail features and collapsing
 * several id-bearing ones into either one chosen feature or a synthetic cluster point. It then
 * runs evaluateMatches to set matched. createRequest later repeats the walk over the same features
 * against the SnippetLookup list. It returns an asynchronous request yielding a TapResult for the
 * first snippet, segment or cluster it can resolve, or null when nothing matched.
 */
package app.geo.bounds;

import android.content.Context;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class TapResolver {

    /**
     * Holds the filtered features, not the raw query result; evaluateMatches and createRequest
     * both walk this list in order, so the first feature that resolves wins.
     */
    public final List<Feature> features;
    public final boolean longClickable;
    public final boolean draggableOnly;
    public final List<SnippetLookup> matchers;
    public final LatLng tapPoint;

    /**
     * Set by evaluateMatches during construction, then read by createRequest and hasNoMatch.
     */
    public boolean matched = false;

    public TapResolver(final List<SnippetLookup> snippetLookups, final LatLng tapPoint, final List<Feature> features, boolean longClickable, boolean draggableOnly) {
        this.tapPoint = tapPoint;
        this.longClickable = longClickable;
        this.draggableOnly = draggableOnly;
        // Features must be filtered and matchers assigned before evaluateMatches runs, because it
        // reads both.
        this.features = filterFeatures(features);
        this.matchers = snippetLookups;

        evaluateMatches();
    }

    public final List<Feature> filterFeatures(final List<Feature> features) {
        final List<Feature> filtered = new ArrayList<>();
        final List<Feature> withId = new ArrayList<>();
        String rawValue;
        for (final Feature feature : features) {
            // Ignore rail-type features
            if (feature.hasProperty("type")) {
                rawValue = feature.getStringProperty("type");
                if ("rail".equalsIgnoreCase(rawValue)) {
                    continue;
                }
            }
            // Only features with a non-null string id take part in the collapse below; all others
            // pass through unchanged.
            if (feature.hasProperty("id") && feature.getStringProperty("id") != null) {
                withId.add(feature);
            } else {
                filtered.add(feature);
            }
        }
        // With zero or one id-bearing feature there is nothing to collapse, so it is kept as it
        // is.
        if (withId.size() > 1) {
            final Set<String> ids = new LinkedHashSet<>();
            Feature takeFeature = null;
            String geomType = null;
            String id;
            boolean currentIsDraggable = false;
            for (final Feature feature : withId) {
                id = feature.getStringProperty("id");
                // Segment ids don't count toward the distinct ids or the draggable flag, but those
                // features stay in withId and can still be chosen below.
                if (id.endsWith("_segment")) {
                    // Segments are not part of point clusters
                    continue;
                }
                if (feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")) {
                    currentIsDraggable = true;
                }
                ids.add(id);
            }

            // One feature is chosen when the tap is for dragging or long clicks, when the
            // non-segment features share at most one id, or when any of them is draggable;
            // otherwise several distinct ids become a cluster. Example: ids a, a and b, no
            // draggable feature and both flags false give two distinct ids, so a cluster is built.
            if (draggableOnly || longClickable || ids.size() <= 1 || currentIsDraggable) {
                takeFeature = withId.remove(0);
                geomType = takeFeature.geometry() != null ? takeFeature.geometry().type() : null;
                // Recomputed for the starting feature alone, since the flag above described the
                // whole group.
                currentIsDraggable = takeFeature.hasProperty("draggable") && takeFeature.getBooleanProperty("draggable");
                for (final Feature feature : withId) {
                    String thisGeomType = feature.geometry() != null ? feature.geometry().type() : null;
                    boolean thisIsDraggable = feature.hasProperty("draggable") && feature.getBooleanProperty("draggable");
                    if (thisIsDraggable && !currentIsDraggable) {
                        // Always prefer draggable features
                        takeFeature = feature;
                        currentIsDraggable = true;
                        geomType = thisGeomType;
                    } else if (thisIsDraggable == currentIsDraggable) {
                        // When both features are the same type, prefer "Point"
                        if (thisGeomType != null && !thisGeomType.equals(geomType)) {
                            // Only a differing geometry type that is Point replaces the choice, so
                            // the first Point among equally draggable features is kept. Example: a
                            // non-draggable LineString first and a non-draggable Point second
                            // leave the Point chosen; a draggable feature anywhere replaces both.
                            if (GeoJson.Type.POINT.mRawValue.equals(thisGeomType)) {
                                takeFeature = feature;
                                geomType = thisGeomType;
                            }
                        }
                    }
                }

                filtered.add(takeFeature);
            } else {
                // The synthetic cluster sits at 0, 0 and carries the distinct ids, in first-seen
                // order, in point_ids with their count in point_count; segment features are left
                // out and drop from the result.
                filtered.add(Feature.fromJson("{\n" +
                        "      \"type\": \"Feature\",\n" +
                        "      \"geometry\": {\n" +
                        "        \"type\": \"Point\",\n" +
                        "        \"coordinates\": [0.0, 0.0]\n" +
                        "      },\n" +
                        "      \"properties\": {\n" +
                        "        \"virtual_cluster\": true,\n" +
                        "        \"point_count\": " + ids.size() + ",\n" +
                        "        \"point_ids\": " + new JSONArray(ids) + "\n" +
                        "      }\n" +
                        "    }"));
            }
        } else {
            filtered.addAll(withId);
        }
        return filtered;
    }

    /**
     * Walks the features in order and stops at the first hit. For each feature it checks the id
     * against the snippets, then the segments, of every lookup, then the cluster's point ids, then
     * the dms id. The id test applies only if the feature is draggable when draggableOnly is set,
     * or else is longclickable when longClickable is set; the cluster and dms checks ignore both
     * flags.
     */
    public final void evaluateMatches() {

        // Snippets first
        for (final Feature feature : this.features) {
            String id = null;
            if (feature.hasProperty("id")) {
                id = feature.getStringProperty("id");
                if (id != null) {
                    if (!draggableOnly || feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")) {
                        if (draggableOnly || !longClickable || feature.hasProperty("longclickable") && feature.getBooleanProperty("longclickable")) {
                            for (final SnippetLookup lookup : matchers) {
                                // All lookups are asked for a snippet before any is asked for a
                                // segment, so for the same id a snippet match anywhere takes
                                // priority.
                                if (lookup.hasSnippet(id)) {
                                    matched = true;
                                    return;
                                }
                            }
                            for (final SnippetLookup lookup : matchers) {
                                if (lookup.hasSegment(id)) {
                                    matched = true;
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            if (feature.hasProperty("virtual_cluster") && feature.getBooleanProperty("virtual_cluster")) {
                JsonElement property = null;
                if (feature.hasProperty("point_ids")) {
                    property = feature.getProperty("point_ids");
                }
                if (property != null && property.isJsonArray()) {
                    final Set<String> ids = new LinkedHashSet<>();
                    for (JsonElement it : property.getAsJsonArray()) {
                        // The set removes repeated ids but keeps their order before the list goes
                        // to the lookups.
                        ids.add(it.getAsString());
                    }
                    final List<String> idList = new ArrayList<>(ids);
                    for (final SnippetLookup lookup : matchers) {
                        if (lookup.containsAnyId(idList)) {
                            matched = true;
                            return;
                        }
                    }
                }
            }

            String dmsId = getDmsId(feature);
            if (dmsId != null) {
                for (final SnippetLookup lookup : matchers) {
                    if (lookup.hasSnippet(dmsId)) {
                        matched = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A dms_id_status property wins outright and is returned as stored. Otherwise a dms_id
     * starting with + is split on + and the first non-empty piece is used: +12+34 splits into an
     * empty piece, 12 and 34, and yields 12; if no piece is non-empty, the original string stays.
     * Without either property the result is null.
     */
    public final String getDmsId(Feature feature) {
        if (feature.hasProperty("dms_id_status")) {
            return feature.getStringProperty("dms_id_status");
        }

        // Concatenated ids start with '+'; the first single id is used
        String dmsId = null;
        if (feature.hasProperty("dms_id")) {
            dmsId = feature.getStringProperty("dms_id");
        }

        if (dmsId != null && dmsId.startsWith("+")) {
            for (final String id : dmsId.split("\\+")) {
                if (id == null || id.isEmpty()) {
                    continue;
                }
                dmsId = id;
                break;
            }
        }

        return dmsId;
    }

    /**
     * Returns null when the constructor found no match. Otherwise it follows the same per-feature
     * order as evaluateMatches, except that the dms id is tried before the cluster ids, so a
     * feature carrying both resolves as a single snippet. If no feature yields a request, a result
     * request built from null is returned.
     */
    public BaseRequest<TapResult> createRequest(final Context context) {
        if (!matched) {
            return null;
        }

        for (final Feature feature : this.features) {
            String id = null;
            if (feature.hasProperty("id")) {
                id = feature.getStringProperty("id");
                if (id != null) {
                    if (!draggableOnly || feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")) {
                        if (draggableOnly || !longClickable || feature.hasProperty("longclickable") && feature.getBooleanProperty("longclickable")) {
                            for (final SnippetLookup lookup : matchers) {
                                if (lookup.hasSnippet(id)) {
                                    return snippetRequest(feature, lookup.findSnippet(id));
                                }
                            }
                            for (final SnippetLookup lookup : matchers) {
                                if (lookup.hasSegment(id)) {
                                    return segmentRequest(feature, lookup.findSegment(id));
                                }
                            }
                        }
                    }
                }
            }

            String dmsId = getDmsId(feature);

            if (dmsId != null) {
                for (final SnippetLookup lookup : matchers) {
                    if (lookup.hasSnippet(dmsId)) {
                        return snippetRequest(feature, lookup.findSnippet(dmsId));
                    }
                }
            }


            if (feature.hasProperty("virtual_cluster") && feature.getBooleanProperty("virtual_cluster")) {
                JsonElement property = null;
                if (feature.hasProperty("point_ids")) {
                    property = feature.getProperty("point_ids");
                }
                if (property != null && property.isJsonArray()) {
                    final Set<String> ids = new LinkedHashSet<>();
                    for (JsonElement it : property.getAsJsonArray()) {
                        ids.add(it.getAsString());
                    }
                    final List<String> idList = new ArrayList<>(ids);

                    List<BaseRequest<List<OoiSnippet>>> requests = new ArrayList<>();
                    for (final SnippetLookup lookup : matchers) {
                        if (lookup.containsAnyId(idList)) {
                            // Each lookup holding at least one of the ids adds one request for the
                            // whole id list.
                            requests.add(lookup.findSnippets(idList));
                        }
                    }
                    if (!requests.isEmpty()) {
                        return buildClusterRequest(context, feature, idList, requests);
                    }
                }

            }
        }

        return RequestFactory.createResultRequest(null);
    }

    public final BaseRequest<TapResult> buildClusterRequest(final Context context, final Feature clusterFeature, final List<String> ids, final List<BaseRequest<List<OoiSnippet>>> requests) {
        if (requests.isEmpty()) {
            return RequestFactory.createResultRequest(null);
        }

        // The per-lookup requests are combined into one request that produces a list of lists,
        // which the transform below flattens.
        BaseRequest<List<List<OoiSnippet>>> request = new OAX(context).util().iterativeResults(requests);

        BaseRequest<TapResult> mappingRequest = new TransformRequest<List<List<OoiSnippet>>, TapResult>(request) {
            @Override
            public TapResult to(List<List<OoiSnippet>> input) {
                // The LinkedHashSet drops snippets returned by more than one lookup and keeps the
                // first occurrence.
                Set<OoiSnippet> snippets = new LinkedHashSet<>();
                for (List<OoiSnippet> inner : input) {
                    snippets.addAll(inner);
                }

                // Attempt to preserve the feature order
                List<OoiSnippet> list = new ArrayList<>(snippets);
                // Sorts by each id's position in the cluster's id list; the sort is stable, and a
                // snippet whose id is not listed gets index -1 and moves to the front. Example:
                // ids b, a with snippets a, b give b, then a.
                Collections.sort(list, (o1, o2) -> Integer.compare(ids.indexOf(o1.getId()), ids.indexOf(o2.getId())));

                return new TapResult(clusterFeature, null, null, list);
            }
        };

        return mappingRequest;
    }

    /**
     * Wraps a single-snippet request, so its result arrives as a TapResult with only the feature
     * and the snippet set.
     */
    public final BaseRequest<TapResult> snippetRequest(final Feature feature, BaseRequest<OoiSnippet> request) {
        return new TransformRequest<OoiSnippet, TapResult>(request) {
            @Override
            public TapResult to(final OoiSnippet input) {
                return new TapResult(feature, input, null, null);
            }
        };
    }

    /**
     * Wraps a segment request, so its result arrives as a TapResult with only the feature and the
     * segment set.
     */
    public final BaseRequest<TapResult> segmentRequest(final Feature feature, BaseRequest<Segment> request) {
        return new TransformRequest<Segment, TapResult>(request) {
            @Override
            public TapResult to(final Segment input) {
                return new TapResult(feature, null, input, null);
            }
        };
    }

    public boolean hasNoMatch() {
        return !matched;
    }

    /**
     * Outcome of a resolved tap: the feature that was hit plus, in the results built by this
     * class, exactly one of snippet, segment or snippets, the last only for clusters.
     */
    public static class TapResult {
        public final Feature feature;
        public final OoiSnippet snippet;
        public final Segment segment;
        public final List<OoiSnippet> snippets;

        public TapResult(Feature feature, OoiSnippet snippet, Segment segment, List<OoiSnippet> snippets) {
            this.feature = feature;
            this.snippet = snippet;
            this.segment = segment;
            this.snippets = snippets;
        }

        public List<OoiSnippet> getSnippets() {
            return snippets;
        }

        public Feature getFeature() {
            return feature;
        }

        public Segment getSegment() {
            return segment;
        }

        public OoiSnippet getSnippet() {
            return snippet;
        }
    }
}
