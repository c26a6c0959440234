package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A feature of the map that is bought on its own; its name is the product's raw value.
 */
public class PayFeature {

    private final String mName;

    @JsonCreator
    public PayFeature(@JsonProperty("name") String name) {
        mName = name;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }
}
