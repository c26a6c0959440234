/*
 * Holds a deserialized purchase validation answer. Jackson calls the JsonCreator constructor with
 * the "contents" and "errors" arrays. The errors go to BaseAnswer, and the contents are kept as
 * raw JsonNode values through CollectionUtils.safeCopy. As an ApiResponse, the answer serves as
 * its own single result.
 */
package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The server's answer to a purchase validation: the validated purchases ("contents") and any
 * "errors".
 */
public class ValidatePurchaseAnswer extends BaseAnswer implements ApiResponse<ValidatePurchaseAnswer> {

    private final List<JsonNode> mContents;

    @JsonCreator
    public ValidatePurchaseAnswer(@JsonProperty("contents") List<JsonNode> contents, @JsonProperty("errors") List<Error> errors) {
        super(errors);
        mContents = CollectionUtils.safeCopy(contents);
    }

    public List<JsonNode> getContents() {
        return mContents;
    }

    @Override
    public List<ValidatePurchaseAnswer> get() {
        // The answer wraps itself, so get returns this one object as a list.
        return CollectionUtils.wrap(this);
    }
}
