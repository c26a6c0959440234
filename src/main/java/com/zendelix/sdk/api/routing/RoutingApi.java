/*
 * Builds HTTP requests for routes, point elevations and the routing category tree, and returns
 * each as a deferred BaseRequest. Route and elevation URLs are assembled here from scratch against
 * a fixed routing host and carry the configured API key and project id, while the tree URL starts
 * from the shared base URI of BaseApi. Each public call turns a URL into an okhttp Request and
 * wraps it with createBaseRequest, together with a Jackson TypeReference describing the response
 * envelope. RequestFactory then narrows that to a single result. Elevation answers arrive as a
 * GeoJSON feature collection, and a TransformRequest turns them into locations.
 */
package com.zendelix.sdk.api.routing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.routing.RoutingAnswer;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class RoutingApi extends BaseApi implements RoutingModule {

    public RoutingApi(OABase base, Configuration configuration) {
        super(base, configuration);
    }

    /**
     * Within this class these defaults back loadTree when the caller passes no options; loadRoutes
     * has its own fallback.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    /**
     * Delegates with null options, so the fallback in the full overload applies.
     */
    @Override
    public BaseRequest<RoutingAnswer> loadRoutes(List<RoutingSource> sources,
            RoutingQuery query) {

        return loadRoutes(sources, query, null);
    }

    @Override
    public BaseRequest<RoutingAnswer> loadRoutes(List<RoutingSource> sources,
            RoutingQuery query,
            CachingOptions cachingOptions) {

        // Without caller options, routes use policy UPDATE with maxStale -1 rather than the class
        // defaults from getDefaultCachingOptions().
        if (cachingOptions == null) {
            cachingOptions = CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build();
        }

        // The URL depends on which sources are present, see createRoutingRequest; sources and
        // query must be non-null because both are dereferenced there.
        Request request = createRoutingRequest(sources, query);
        // Here both type arguments of Response are RoutingAnswer, whereas the elevation and tree
        // requests use a ContentsAnswer as the first.
        return RequestFactory.createSingleResultRequest(createBaseRequest(
                request, new TypeReference<Response<RoutingAnswer, RoutingAnswer>>() {},
                cachingOptions));
    }

    /**
     * These single-argument overloads delegate with null caching options.
     */
    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> locations) {
        return loadElevation(locations, null);
    }

    @Override
    public BaseRequest<ApiLocation> loadElevation(ApiLocation location) {
        return loadElevation(location, null);
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType ooiType) {
        return loadTree(ooiType, null);
    }

    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> locations,
            CachingOptions cachingOptions) {

        // The raw request parses the elevation answer as a GeoJSON feature collection; the
        // caller's cachingOptions, possibly null, are passed through unchanged.
        BaseRequest<GeoJsonFeatureCollection> originalRequest = RequestFactory.createSingleResultRequest(createBaseRequest(createElevationRequest(locations), new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
                cachingOptions));

        // Wraps the raw request so callers receive a list of locations instead of the feature
        // collection; the conversion is defined in to().
        return new TransformRequest<GeoJsonFeatureCollection, List<ApiLocation>>(originalRequest) {
            @Override
            public List<ApiLocation> to(GeoJsonFeatureCollection from) {

                return from.joinedCoordinates();
            }
        };
    }

    @Override
    public BaseRequest<ApiLocation> loadElevation(ApiLocation location,
            CachingOptions cachingOptions) {
        // A single location is wrapped into a list and sent through the list variant, then
        // narrowed to one result, so both variants share the same URL format and caching.
        return RequestFactory.createSingleResultRequest(loadElevation(
                CollectionUtils.wrap(location), cachingOptions));
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType ooiType,
            CachingOptions cachingOptions) {

        // Tree requests are built only for TOUR and TRACK; any other type, including null, returns
        // a request created with a null result, and no URL is built.
        if (ooiType != OoiType.TOUR && ooiType != OoiType.TRACK) {
            return RequestFactory.createResultRequest(null);
        }

        // The cache tag includes the type's raw value, so TOUR and TRACK trees are tagged apart
        // even when the caller passes the same options.
        return RequestFactory.createSingleResultRequest(createBaseRequest(createRoutingTreeRequest(ooiType), new TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {},
                getDefaultCachingOptions(cachingOptions, "routingTree:".concat(ooiType.mRawValue))));
    }

    /**
     * Chooses the service path from the source list, then adds the credentials, the comma-joined
     * sources and the query's own parameters.
     */
    private Request createRoutingRequest(List<RoutingSource> sources,
            RoutingQuery query) {

        UriBuilder uriBuilder = new UriBuilder().scheme("https");
        // Size is checked only after OSM is found, so a list holding OSM twice counts as mixed and
        // uses the wrapper, and an empty list falls to the last branch.
        if (sources.contains(RoutingSource.OSM)) {
            if (sources.size() == 1) {
                // Plain OSM routing
                uriBuilder.authority("r.oastatic.com")
                        .appendPath(RoutingSource.OSM.mRawValue)
                        .appendPath("route");
            } else {
                // OSM combined with other sources goes through the OAC wrapper
                uriBuilder.authority("r.oastatic.com")
                        .appendPath(RoutingSource.OAC.mRawValue)
                        .appendPath("wrapper");
            }
        } else {
            // OAC routing
            uriBuilder.authority("r.oastatic.com")
                    .appendPath(RoutingSource.OAC.mRawValue)
                    .appendPath("route");
        }

        // The sources parameter lists each source's raw value in list order, comma-separated,
        // keeping duplicates and including OSM.
        uriBuilder.appendQueryParameter("key", getConfiguration().getApiKey())
                .appendQueryParameter("proj", getConfiguration().getProjectId())
                .appendQueryParameter("sources",
                        UriBuilder.joinTokens(",", sources, source -> source.mRawValue));

        // The query's parameters follow the fixed ones, so the query must be non-null.
        query.appendAsParams(uriBuilder);
        return createHttpGet(uriBuilder);
    }

    /**
     * Requests GeoJSON output for all locations in one call.
     */
    private Request createElevationRequest(List<ApiLocation> locations) {
        UriBuilder uriBuilder = new UriBuilder().scheme("https");

        uriBuilder.authority("r.oastatic.com").appendPath("elevation");

        // Locations are joined with "|" and each written as latitude then longitude via
        // Double.toString, e.g. (47.5, 11.25) and (48.0, 11.0) give "47.5,11.25|48.0,11.0".
        uriBuilder.appendQueryParameter("key", getConfiguration().getApiKey())
                .appendQueryParameter("proj", getConfiguration().getProjectId())
                .appendQueryParameter("format", "geojson")
                .appendQueryParameter("locations",
                        UriBuilder.joinTokens("|", locations, location -> Double.toString(
                                location.getLatitude()).concat(",").concat(Double.toString(
                                location.getLongitude()))));

        return createHttpGet(uriBuilder);
    }

    private Request createRoutingTreeRequest(OoiType ooiType) {
        // Unlike the route and elevation URLs, this one starts from the shared base URI and adds
        // only the type parameter, set to the type's raw value.
        UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("category")
                .appendPath("tree")
                .appendPath("routing")
                .appendQueryParameter("type", ooiType.mRawValue);
        return createHttpGet(uriBuilder);
    }

    /**
     * Takes the caller's options, or the class defaults when null, and sets a tag of the form
     * "com.zendelix.sdk.api.routing.RoutingApi:routingTree:<type>".
     */
    private CachingOptions getDefaultCachingOptions(CachingOptions cachingOptions,
            String additionalTag) {

        // Add a specific tag
        return (cachingOptions == null ? getDefaultCachingOptions() : cachingOptions).newBuilder()
                .tag(RoutingApi.class.getName().concat(":").concat(additionalTag))
                .build();
    }
}
