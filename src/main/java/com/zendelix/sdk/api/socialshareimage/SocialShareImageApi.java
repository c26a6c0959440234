/*
 * Builds share-image URLs for an ooi, showing either one of its images or its map, from the shared
 * base URI with the v2 segment removed. Both public methods check the ids first. When an id is
 * invalid they print a message to standard error and return null. Otherwise the matching private
 * builder adds the ooi id, the image id or a map parameter, the size and the unit-system choice,
 * and the built URI is returned as a string.
 */
package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.UriBuilder;

public class SocialShareImageApi extends BaseApi implements SocialShareImageModule {

    @Override
    public String getSocialImageUrl(String ooiId,
            String imageId,
            Size size,
            boolean distanceUnitTypeImperial) {

        // Both ids must be non-null and consist only of digits, since matches tests the whole
        // string: "123" passes, while "12a" and "" fail.
        if (ooiId == null || !ooiId.matches("[0-9]+")
                || imageId == null || !imageId.matches("[0-9]+")) {

            System.err.println(
                    "OASDK - " + getClass().getName() + "ooiId or imageId parameter was invalid");
            return null;
        }
        return getShareImageUriBuilder(ooiId, imageId, size, distanceUnitTypeImperial)
                .build()
                .toString();
    }

    @Override
    public String getSocialMapUrl(String ooiId,
            Size size,
            boolean distanceUnitTypeImperial) {

        // Same digit-only check as above, applied to the ooi id alone.
        if (ooiId == null || !ooiId.matches("[0-9]+")) {
            System.err
                    .println("OASDK - " + getClass().getName() + "id parameter was invalid");
            return null;
        }

        return getShareMapUriBuilder(ooiId, size, distanceUnitTypeImperial).build().toString();
    }

    /**
     * Defaults handed to BaseApi; the URL methods here only build strings and issue no request
     * themselves.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                .maxStale(2419200)
                .build();
    }

    public SocialShareImageApi(OABase base, Configuration configuration) {
        super(base, configuration);
    }

    private UriBuilder getShareImageUriBuilder(String ooiId,
            String imageId,
            Size size,
            boolean distanceUnitTypeImperial) {

        // A null size falls back to Size.BEST; imperial units select the "defaultNonSI" quantity
        // map, and metric selects "default".
        return getBaseUriBuilder(false)
                // Share images are served without the v2 path segment
                .removePath("v2")
                .appendPath("shareImage")
                .appendQueryParameter("i", ooiId)
                .appendQueryParameter("image", imageId)
                .appendQueryParameter("size",
                        size != null ? size.mIdentifier : Size.BEST.mIdentifier)
                .appendQueryParameter("_quantityMap",
                        distanceUnitTypeImperial ? "defaultNonSI" : "default");
    }

    private UriBuilder getShareMapUriBuilder(String ooiId,
            Size size,
            boolean distanceUnitTypeImperial) {

        // Differs from the image URL only by adding a map parameter with a null value in place of
        // the image id.
        return getBaseUriBuilder(false)
                // Share images are served without the v2 path segment
                .removePath("v2")
                .appendPath("shareImage")
                .appendQueryParameter("i", ooiId)
                .appendQueryParameter("map", null)
                // no image id
                .appendQueryParameter("size",
                        size != null ? size.mIdentifier : Size.BEST.mIdentifier)
                .appendQueryParameter("_quantityMap",
                        distanceUnitTypeImperial ? "defaultNonSI" : "default");
    }
}
