package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A response body with the errors the server reported beside its result.
 */
public abstract class BaseAnswer {

    private final List<Error> mErrors;

    protected BaseAnswer(List<Error> errors) {
        mErrors = CollectionUtils.safeCopy(errors);
    }

    /**
     * Never null.
     */
    @JsonProperty("errors")
    public List<Error> getErrors() {
        return mErrors;
    }

    /**
     * One error of a response, such as an id that could not be loaded.
     */
    public static class Error {

        private final String mCode;
        private final String mMessage;
        private final String mId;

        @JsonCreator
        public Error(@JsonProperty("code") String code, @JsonProperty("message") String message, @JsonProperty("id") String id) {
            mCode = code;
            mMessage = message;
            mId = id;
        }

        @JsonProperty("code")
        public String getCode() {
            return mCode;
        }

        @JsonProperty("message")
        public String getMessage() {
            return mMessage;
        }

        @JsonProperty("id")
        public String getId() {
            return mId;
        }
    }
}
