package com.zendelix.sdk.api.image;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.utils.UriBuilder;

/**
 * Api to manage images.
 */
public class ImgOAStatic extends BaseApi implements ImageModule {

    /**
     * Path layout is img2/<id>/<size+watermark>/<extension>. For example, id 123 with thumbnail()
     * and a watermark gives /img2/123/256x256fw/.jpg.
     */
    private UriBuilder getImgUriBuilder(String imageId, BaseImageOptions options) {
        ApiImageServer apiImageServer = ApiImageServer.from(getConfiguration().getApiServer());

        final UriBuilder uriBuilder = new UriBuilder()
                .scheme(getConfiguration().getApiServer().isOther() ? "http" : "https")
                .authority(apiImageServer.value())
                .appendPath("img2")
                .appendPath(imageId);

        if (options != null) {
            String imagePart = "";
            if (options.mSize != null) {
                imagePart += options.mSize.value();
            }

            // The watermark flag follows the size, e.g. "800x600kw". A watermark without a size
            // gives just "w".
            if (options.mWatermark) {
                imagePart += "w";
            }

            // With neither size nor watermark, an empty segment keeps the extension as its own
            // segment, giving /img2/123//.jpg.
            if (imagePart.isEmpty()) {
                uriBuilder.appendEmptyPathSegment();
            }
            else {
                uriBuilder.appendPath(imagePart);
            }
        }
        else {
            uriBuilder.appendEmptyPathSegment();
        }

        // The file extension
        String fileExtension = (options != null && options.mEnableAlpha) ? ".png" : ".jpg";
        // Alpha switches the extension to PNG. Without options it is always JPEG.
        uriBuilder.appendPath(fileExtension);

        return uriBuilder;
    }

    /**
     * Override the global {@link CachingOptions} for this module with a {@code max-stale} of four weeks.
     *
     * @return CachingOptions instance.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // 4 * 7 * 24 * 3600 = 2,419,200 seconds, which is 28 days.
        return CachingOptions.builder().maxStale(4 * 7 * 24 * 3600).build();
    }

    /**
     * Builds an image url for an oaId or a external full-size image url.
     *
     * @param imageId The oa id or external url.
     * @return A String that can be used to download the image.
     */
    @Override
    public String getImageUrl(String imageId) {
        return getImageUrl(imageId, null);
    }

    /**
     * Builds an image url for an oaId or a external full-size image url. If the
     * imageId parameter is numeric an id for oaStatic images is assumed and
     * the correct resource url is created accordingly. Otherwise the given
     * parameter is returned unchanged as full size image url.
     * <p>
     * If options are specified these will be used to build the url path to download
     * an image with the requested transformation.
     *
     * @param imageId The oa id or external url. See {@link #getImageUrl(String)}.
     * @param options Options describing the wanted operations or null for full sized image.
     * @return A String that can be used to download the image, or null if imageId is null.
     */
    @Override
    public String getImageUrl(String imageId, BaseImageOptions options) {
        if (imageId == null) {
            // A null id is reported on stderr and yields null instead of throwing.
            System.err.println("OASDK - " + getClass().getName() + "oaImageId parameter was null");

            return null;
        }

        // oaStatic ids are numeric only
        if (imageId.matches("[0-9]+")) {
            // Only all-digit ids are rewritten. Anything else, including an empty string or
            // "123a", is returned unchanged and the options are ignored.
            return getImgUriBuilder(imageId, options).build().toString();
        }
        else {
            return imageId;
        }
    }

    /**
     * Default constructor of the module.
     *
     * @param oa            Instance of {@link OABase}.
     * @param configuration Current {@link Configuration}.
     */
    public ImgOAStatic(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    /**
     * Maps the ApiServer (production, approval, development or other server) to the
     * matching Image Api host.
     *
     * If the given ApiServer is an other server (url is custom) the ApiImageServer uses that host too.
     */
    public static class ApiImageServer {

        private final String mApiServer;

        /**
         * Create a new instance for the given img server host.
         * @param value The host of the img server
         */
        private ApiImageServer(String value) {
            mApiServer = value;
        }

        /**
         * Get the img server from api server instance.
         * @param apiServer The api server
         * @return The img server.
         */
        public static ApiImageServer from(Configuration.ApiServer apiServer) {
            // Checks run in this order, so the first matching flag decides the host.
            if (apiServer.isProduction()) {
                return ApiImageServer.production();
            }
            else if (apiServer.isApproval()) {
                return ApiImageServer.approval();
            }
            else if (apiServer.isDevelopment()) {
                return ApiImageServer.development();
            }
            else {
                // For a custom server, its own value is used as the image host.
                return ApiImageServer.other(apiServer.getValue());
            }
        }

        /**
         * Specific img server for approval test server.
         * @return approval img server.
         */
        public static ApiImageServer approval() {
            return new ApiImageServer("approval.zendelix.com");
        }

        /**
         * Specific img server for development test server.
         * @return development img server.
         */
        public static ApiImageServer development() {
            return new ApiImageServer("imgtesting.oastatic.com");
        }

        /**
         * Specific img server for custom url.
         * @param value The custom host.
         * @return custom img server.
         */
        public static ApiImageServer other(String value) {
            return new ApiImageServer(value);
        }

        /**
         * Specific img server for production server.
         * @return production img server.
         */
        public static ApiImageServer production() {
            return new ApiImageServer("img.oastatic.com");
        }

        /**
         * Get the host of the img server as String.
         * @return The host.
         */
        public String value() {
            return mApiServer;
        }

    }

}
