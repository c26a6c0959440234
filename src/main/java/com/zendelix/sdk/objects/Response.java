package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A response body that is one value or an array of values of type {@code T}.
 */
public class Response<T> implements ApiResponse<T> {

    private final List<T> mItems;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Response(@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY) List<T> items) {
        mItems = CollectionUtils.safeCopy(items);
    }

    @Override
    public List<T> get() {
        return mItems;
    }
}
