/*
 * Reads an id list answer with Jackson. The named creator properties go to the base class, and
 * every other JSON property is handed to set, which forwards it to the base class for the context
 * data. The answer is its own single result.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A block of content ids ("contents") with "numFound", "startIndex" and "remaining"; any other
 * property goes into the context data.
 */
public class IdListAnswer extends BaseIdListAnswer implements IdListResponse, ApiResponse<IdListAnswer> {

    @JsonCreator
    public IdListAnswer(@JsonProperty("contents") List<IdObject> contents, @JsonProperty("errors") List<Error> errors,
                        @JsonProperty("numFound") Integer numFound, @JsonProperty("startIndex") Integer startIndex,
                        @JsonProperty("remaining") Integer remaining) {
        super(contents, errors, numFound, startIndex, remaining);
    }

    @Override
    @JsonAnySetter
    public void set(String key, Object value) {
        super.set(key, value);
    }

    @Override
    public List<IdListAnswer> get() {
        return CollectionUtils.wrap(this);
    }
}
