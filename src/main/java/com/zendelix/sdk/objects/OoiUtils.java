package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

/**
 * Helpers for the image lists of content builders.
 */
public final class OoiUtils {

    private OoiUtils() {
    }

    /**
     * Puts the image at the front (toFront) or the end of the list. An image with the same id is
     * taken out first, so it is replaced rather than doubled. A null list or image is left alone.
     */
    public static void addImage(List<Image> images, Image image, boolean toFront) {
        if (images == null || image == null) {
            return;
        }
        removeImage(images, image);
        if (toFront) {
            images.add(0, image);
        } else {
            images.add(image);
        }
    }

    /**
     * Removes every image with the same id as the given one.
     */
    public static void removeImage(List<Image> images, Image image) {
        if (images != null && image != null) {
            images.removeIf(image::equals);
        }
    }
}
