package com.zendelix.sdk.api;

import java.util.List;

/**
 * A parsed response body that hands out its result as a list.
 */
public interface ApiResponse<T> {

    List<T> get();
}
