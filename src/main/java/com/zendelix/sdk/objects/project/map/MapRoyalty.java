package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A royalty owed to a map's licensor for the tiles loaded from a source.
 */
public class MapRoyalty {

    private final String mName;

    @JsonCreator
    public MapRoyalty(@JsonProperty("name") String name) {
        mName = name;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }
}
