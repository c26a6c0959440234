package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An answer without contents: its one result tells whether it came without errors.
 */
public class EmptyAnswer extends BaseAnswer implements ApiResponse<Boolean> {

    @JsonCreator
    public EmptyAnswer(@JsonProperty("errors") List<Error> errors) {
        super(errors);
    }

    @Override
    public List<Boolean> get() {
        return CollectionUtils.wrap(getErrors().isEmpty());
    }
}
