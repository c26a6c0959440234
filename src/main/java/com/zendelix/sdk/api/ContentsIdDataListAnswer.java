/*
 * Maps a JSON answer's "contents", "errors", "numFound", "startIndex" and "remaining" onto the
 * base list answer. It then hands out the answer itself as its only result, so callers that expect
 * a list of results get a one-element list.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A {@link BaseIdDataListAnswer} read from a response; its one result is itself.
 */
public class ContentsIdDataListAnswer<T extends Identifiable> extends BaseIdDataListAnswer<T> implements ApiResponse<ContentsIdDataListAnswer<T>> {

    /**
     * Jackson passes null for any of these properties that is absent from the JSON, and the base
     * class receives them unchanged.
     */
    @JsonCreator
    public ContentsIdDataListAnswer(@JsonProperty("contents") List<T> data, @JsonProperty("errors") List<Error> errors,
                                    @JsonProperty("numFound") Integer numFound, @JsonProperty("startIndex") Integer startIndex,
                                    @JsonProperty("remaining") Integer remaining) {
        super(data, errors, numFound, startIndex, remaining);
    }

    @Override
    public List<ContentsIdDataListAnswer<T>> get() {
        return CollectionUtils.wrap(this);
    }
}
