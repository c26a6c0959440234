package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

/**
 * A response body read as its answer type {@code A}; its results are the answer's.
 */
public class Response<A extends ApiResponse<T>, T> implements ApiResponse<T> {

    private final A mAnswer;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Response(A answer) {
        mAnswer = answer;
    }

    /**
     * The answer's results.
     */
    public List<T> getContents() {
        return get();
    }

    public A getAnswer() {
        return mAnswer;
    }

    @Override
    public List<T> get() {
        return mAnswer != null ? mAnswer.get() : null;
    }
}
