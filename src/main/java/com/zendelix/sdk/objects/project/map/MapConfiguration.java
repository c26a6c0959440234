/*
 * Wraps the list of base maps read from the JSON key "baseMaps". The constructor turns a missing
 * list into an empty one, and get() returns this single object as the one-item list the
 * ApiResponse interface asks for.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The base maps (with their styles and overlays) the project offers.
 */
public class MapConfiguration implements ApiResponse<MapConfiguration> {

    private final List<BaseMap> mBaseMaps;

    @JsonCreator
    public MapConfiguration(@JsonProperty("baseMaps") List<BaseMap> baseMaps) {
        mBaseMaps = CollectionUtils.safeCopy(baseMaps);
    }

    @JsonProperty("baseMaps")
    public List<BaseMap> getBaseMaps() {
        return mBaseMaps;
    }

    @Override
    public List<MapConfiguration> get() {
        return CollectionUtils.wrap(this);
    }
}
