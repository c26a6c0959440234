package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.OpenState;

/**
 * A winter sports track: ski run, cross-country run, sledging, snowshoeing or winter hiking track.
 */
public interface WinterSportsTrackOoiSnippet extends OoiSnippet {

    BoundingBox getBbox();

    /**
     * The length in meters, 0 when unknown.
     */
    int getLength();

    String getNumber();

    OpenState getOpenState();
}
