/*
 * Answers HTTP requests in a request-handler chain from ApiCache according to the CachingOptions
 * policy, and passes them to the parent handler otherwise. The cache key comes from an
 * "apiCacheKey" query parameter (added by injectApiCacheKey), or else from the options' tag. That
 * parameter is stripped before any request goes to the parent. Cached bytes are wrapped in a
 * synthetic 200 OkHttp response, and bodies from the parent are peeked and written back to
 * ApiCache. With UPDATE_BACKGROUND and stale data allowed, a response is returned at once while
 * the OAX given to setOA refreshes the cache asynchronously. Without setOA, that refresh never
 * happens.
 */
package com.zendelix.sdk;

import android.content.Context;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestHandler;
import com.zendelix.sdk.api.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiCacheRequestDelegate implements OARequestDelegate {

    public static final String API_CACHE_KEY_PARAMETER = "apiCacheKey";

    private final ApiCache mApiCache;

    /**
     * Set through setOA; while it is null, background refreshes are skipped.
     */
    private OAX mOA;

    public ApiCacheRequestDelegate(Context context) {
        mApiCache = ApiCache.instance(context);
    }

    /**
     * Returns null for a null stream. The content type is guessed from the stream's leading bytes,
     * which requires a stream supporting mark; if none is found, "application/json" is used.
     */
    @Nullable
    private static Response createCacheResponseFromStream(Request request,
                                                          @Nullable InputStream stream) {
        if (stream == null) {
            return null;
        }

        String contentType = null;
        try {
            contentType = URLConnection.guessContentTypeFromStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (contentType == null) {
            contentType = "application/json";
        }

        try {
            // The whole stream is read into a byte array for the body. The request keeps its
            // apiCacheKey parameter.
            Response innerResponse = new Response.Builder()
                    .addHeader("Content-Type", contentType)
                    .request(request)
                    .code(200)
                    .protocol(Protocol.HTTP_1_1)
                    .message("ApiCache response")
                    .body(ResponseBody.create(StreamUtils.getBytesFromStream(stream), MediaType.parse(contentType)))
                    .build();
            // A body-less copy is attached as cacheResponse, since OkHttp rejects a cache response
            // that has a body. Callers can check cacheResponse() to see the data came from the
            // cache.
            return innerResponse.newBuilder()
                    .cacheResponse(innerResponse.newBuilder()
                            .body(null)
                            .build())
                    .build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void setOA(OAX oa) {
        mOA = oa;
    }

    @Override
    @Nullable
    public Response request(RequestHandler parentHandler, Request request, final CachingOptions options)
            throws IOException {

        final CachingOptions.Policy policy = options.getPolicy();
        if (policy == CachingOptions.Policy.DONT_CACHE) {
            // DONT_CACHE skips the cache entirely and sends the request unchanged, key parameter
            // included.
            return parentHandler.request(request, options);
        }

        // The query parameter wins over the tag. Example: ".../tours?apiCacheKey=t1" with tag "x"
        // uses key "t1". With neither present, the request goes to the parent unchanged.
        final String cacheKey = request.url().queryParameter(API_CACHE_KEY_PARAMETER) != null ?
                request.url().queryParameter(API_CACHE_KEY_PARAMETER) :
                options.getTag();
        if (cacheKey == null) {
            return parentHandler.request(request, options);
        }

        final Request requestWithoutCacheKey = dropApiCacheKey(request);

        // The cache is read before the policy branches, so every later path can fall back to this
        // entry.
        ApiCache.Entry cacheEntry = mApiCache.get(cacheKey);
        Response cachedResponse = cacheEntry != null ?
                createCacheResponseFromStream(request, cacheEntry.mStream) :
                null;
        final long lastModified = cacheEntry != null ? cacheEntry.mLastModified : 0;

        // USE_CACHED_VALUE returns any cached entry regardless of age. On a miss it asks the
        // parent with the same policy and stores the result; an IOException yields null.
        if (policy == CachingOptions.Policy.USE_CACHED_VALUE) {
            if (cachedResponse == null) {

                // Status message is built but not emitted
                new StringBuilder().append("Cache miss for ").append(cacheKey).append(", Policy=")
                        .append(options.getPolicy().name());

                try {
                    cachedResponse = parentHandler.request(requestWithoutCacheKey, CachingOptions.builder()
                            .policy(CachingOptions.Policy.USE_CACHED_VALUE)
                            .build());
                    if (cachedResponse != null && cachedResponse.body() != null) {
                        // peekBody copies the whole body (limit Long.MAX_VALUE) into memory, so
                        // the returned response's own body stays readable by the caller.
                        ResponseBody bytesFromStream = cachedResponse.peekBody(Long.MAX_VALUE);
                        mApiCache.set(cacheKey, bytesFromStream.byteStream());
                    }
                } catch (IOException e) {
                    cachedResponse = null;
                }
            } else {

                new StringBuilder().append("Cache hit for ").append(cacheKey).append(", Policy=")
                        .append(options.getPolicy().name());
            }

            return cachedResponse;
        }

        // Example: an entry written 600000 ms ago has age 600 s and is served if maxStale is at
        // least 600. Asset entries (lastModified 0) never pass this check.
        long cacheAgeInSeconds = (System.currentTimeMillis() - lastModified) / 1000;
        if (cachedResponse != null &&
                lastModified > 0 &&
                cacheAgeInSeconds <= options.getMaxStale()) {

            return cachedResponse;
        }

        // Stale-while-revalidate: applies only with UPDATE_BACKGROUND and
        // allowStaleDataBeforeFailing both set.
        boolean useCachedValueAfterFailure = options.getPolicy() == CachingOptions.Policy.UPDATE_BACKGROUND && options.getAllowStaleDataBeforeFailing();
        if (useCachedValueAfterFailure) {
            if (cachedResponse == null) {
                try {
                    // Without a local entry, the parent is asked for its cached value; this
                    // response is not written to ApiCache here.
                    cachedResponse = parentHandler.request(requestWithoutCacheKey, CachingOptions.builder()
                            .policy(CachingOptions.Policy.USE_CACHED_VALUE)
                            .build());
                } catch (IOException e) {
                    // ignore
                }
            }

            if (cachedResponse != null) {
                final OAX oa = mOA;
                if (oa != null) {
                    // The async refresh fetches the key-less request and overwrites the cache
                    // entry, while the caller receives the older data now.
                    oa.util().after(oa.util().inputStream(requestWithoutCacheKey, options), stream -> {
                        mApiCache.set(cacheKey, stream);

                        new StringBuilder().append("Update for ").append(cacheKey).append(", Policy=")
                                .append(options.getPolicy().name());

                        return null;
                    }).async(null);
                }

                return cachedResponse;
            }
        }

        try {
            // Fetches with the caller's options. A null response or an IOException falls through
            // to the stale-data decision below.
            Response response = parentHandler.request(requestWithoutCacheKey, options);
            if (response != null) {
                Response newResponse = response;
                if (newResponse.body() != null) {
                    ResponseBody bytesFromStream = newResponse.peekBody(Long.MAX_VALUE);
                    // The result of set only decides whether the status text is built; the
                    // response is returned either way.
                    if (mApiCache.set(cacheKey, bytesFromStream.byteStream())) {

                        new StringBuilder().append("Update for ").append(cacheKey).append(", Policy=")
                                .append(options.getPolicy().name());
                    }
                }

                return response;
            }
        } catch (IOException e) {

            new StringBuilder().append("Update for ").append(cacheKey).append(", Policy=")
                    .append(options.getPolicy().name()).append(", failed with Exception: ");

            e.printStackTrace();
        }

        // On failure, the stale cachedResponse is returned if allowed, and it may itself be null.
        // Otherwise the result is null.
        if (options.getAllowStaleDataBeforeFailing()) {

            new StringBuilder().append("Update for ").append(cacheKey)
                    .append(" failed, using the stale cache data, Policy=").append(options.getPolicy().name());

            return cachedResponse;
        }

        new StringBuilder().append("Update for ").append(cacheKey)
                .append("failed and no cached data found, Policy=").append(options.getPolicy().name());

        return null;
    }

    /**
     * removeAllQueryParameters removes every occurrence of the key parameter, including
     * duplicates.
     */
    private static Request dropApiCacheKey(Request request) {
        return request.newBuilder()
                .url(request.url()
                        .newBuilder()
                        .removeAllQueryParameters(API_CACHE_KEY_PARAMETER)
                        .build())
                .build();
    }

    /**
     * addQueryParameter appends, so a request that already has a key gains a second value, and
     * queryParameter reads the first one.
     */
    public static Request injectApiCacheKey(Request request, String apiCacheKey) {
        return request.newBuilder()
                .url(request.url()
                        .newBuilder()
                        .addQueryParameter(API_CACHE_KEY_PARAMETER, apiCacheKey)
                        .build())
                .build();
    }
}
