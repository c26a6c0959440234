/*
 * Serves navigation GeoJSON from the offline blob stored for an id under the navigation type. If
 * that blob cannot be used, it falls back to the default data source with the id mapped to its
 * backend id. The steps are chained requests. The first reads the blob and, if it fits the query,
 * parses the file at its data URI into a feature collection. Otherwise a block request resolves
 * the backend id, and a second chained step asks the default source with it. setOA must be called
 * first; without it the result is a request with null.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class LocalNavigationDataSource implements NavigationModule.DataSource
{
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final NavigationModule.DataSource defaultDataSource, final String id,
                                                                       final NavigationQuery query, final CachingOptions cachingOptions)
    {
        if (mOA != null) {
            // The blob is looked up by the given id together with the type string navigation.
            final BaseRequest<SyncBlob> blobRequest = RepositoryManager.instance(mOA.getContext()).getOffline()
                .getBlob(id, "navigation");

            return new ChainedOptionalRequest<SyncBlob, GeoJsonFeatureCollection>(blobRequest)
            {
                @NonNull
                @Override
                public BaseRequest<GeoJsonFeatureCollection> with(SyncBlob blob)
                {
                    // Local data is only considered when a blob exists and a query is given;
                    // otherwise control goes straight to the backend path below.
                    if (blob != null && query != null) {
                        ObjectNode metadata = blob.getMetadata();
                        final Uri dataUri = blob.getDataUri() != null ? Uri.parse(blob.getDataUri()) : null;
                        // The blob must have a data URI and metadata listing the routing sources
                        // it was built for.
                        if (dataUri != null && metadata != null && metadata.has("sources")) {
                            // The JSON sources are converted into a set, so the comparison below
                            // ignores their order.
                            Set<RoutingModule.RoutingSource> metadataSources = ObjectMappers.getSharedValidatingMapper()
                                .convertValue(metadata.path("sources"), new TypeReference<Set<RoutingModule.RoutingSource>>()
                                {
                                });

                            boolean metadataSourcesHaveExpectedSources = false;
                            Set<RoutingModule.RoutingSource> sources = query.getSources();
                            // The local file counts when the query names no sources, or when the
                            // metadata sources equal the query's exactly. For example, a query for
                            // A checked against metadata with A and B does not match and falls
                            // back.
                            if (sources == null || sources.isEmpty() ||
                                (metadataSources != null && metadataSources.equals(query.getSources()))) {
                                metadataSourcesHaveExpectedSources = true;
                            }

                            // If the metadata contains the expected navigation sources serve the local navigation data
                            InputStream jsonStream;
                            if (metadataSourcesHaveExpectedSources) {
                                jsonStream = StreamUtils.getStreamFromUri(mOA.getContext(), Uri.parse(blob.getDataUri()));
                                if (jsonStream != null) {
                                    try {
                                        GeoJsonFeatureCollection geoJson = ObjectMappers.getSharedValidatingMapper()
                                            .readValue(jsonStream, GeoJsonFeatureCollection.class);
                                        // A null parse result, a missing stream or an IOException,
                                        // which is printed, all fall through to the backend path.
                                        if (geoJson != null) {
                                            return RequestFactory.createResultRequest(geoJson);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached whenever local data is missing, does not match or cannot be read;
                    // the mapping yields the single backend id, or null when there is not exactly
                    // one.
                    final BaseRequest<String> backendIdRequest = mOA.util().block(() -> {
                        List<String> backendIds = RepositoryManager.instance(getOA().getContext())
                            .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                        if (backendIds != null && backendIds.size() == 1) {
                            return backendIds.get(0);
                        }

                        return null;
                    });

                    return new ChainedRequest<String, GeoJsonFeatureCollection>(backendIdRequest)
                    {
                        @NonNull
                        @Override
                        public BaseRequest<GeoJsonFeatureCollection> with(String backendId)
                        {
                            // Receives the id resolved by the block step, null when no single
                            // backend id was found, and passes it on with the original query and
                            // caching options.
                            return defaultDataSource.loadNavigationGeoJson(null,
                                backendId, query, cachingOptions);
                        }
                    };
                }
            };
        }

        return RequestFactory.createResultRequest((GeoJsonFeatureCollection) null);
    }

    public OAX getOA()
    {
        return mOA;
    }

    public void setOA(OAX oa)
    {
        this.mOA = oa;
    }
}
