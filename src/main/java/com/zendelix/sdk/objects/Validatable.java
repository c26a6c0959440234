package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An object that can tell whether it holds the data it needs. The validating mapper drops objects
 * that answer false. The answer is not written to JSON.
 */
public interface Validatable {

    @JsonIgnore
    boolean isValid();
}
