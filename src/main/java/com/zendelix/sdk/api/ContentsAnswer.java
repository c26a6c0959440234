/*
 * Jackson builds it through the creator from the "contents" and "errors" properties. get returns
 * the same list as getContents, which is how it serves as an ApiResponse.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An answer that holds its result objects under "contents", with any "errors".
 */
public class ContentsAnswer<T> extends BaseAnswer implements ApiResponse<T> {

    private final List<T> mContents;

    @JsonCreator
    public ContentsAnswer(@JsonProperty("contents") List<T> contents, @JsonProperty("errors") List<Error> errors) {
        super(errors);
        mContents = CollectionUtils.safeCopy(contents);
    }

    @JsonProperty("contents")
    public List<T> getContents() {
        return mContents;
    }

    /**
     * Returns the same list object as getContents.
     */
    @Override
    public List<T> get() {
        return mContents;
    }
}
