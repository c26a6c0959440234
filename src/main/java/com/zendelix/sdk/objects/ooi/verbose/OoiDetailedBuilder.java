package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

import java.util.List;

/**
 * The setters every detailed content builder has. T is the builder, V the built content.
 */
public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed> extends OoiSnippetBuilder<T, V> {

    /**
     * Adds the image in front of the others; an image with the same id is replaced.
     */
    T addImage(Image image);

    T addImage(Image image, boolean toFront);

    T removeImage(Image image);

    T coordinates(List<CoordinatesItem> coordinates);

    T images(List<Image> images);

    T isWinter(boolean isWinter);

    T texts(Texts texts);
}
