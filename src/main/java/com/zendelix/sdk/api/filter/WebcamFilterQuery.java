package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for webcams.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class WebcamFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private WebcamFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public WebcamFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 30 with offset 60 asks
        // for 30 entries starting at index 60.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link WebcamFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with its static type selects the WebcamFilterQuery overload of handle, so
        // each subclass repeats this method.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link WebcamFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, WebcamFilterQuery> {

        public Builder() {
            type(FilterType.WEBCAM);
        }

        @NonNull
        @Override
        public WebcamFilterQuery build() {
            return new WebcamFilterQuery(this);
        }

        public Builder(@NonNull WebcamFilterQuery webcamFilterQuery) {
            super(webcamFilterQuery);

            // Set after super, so the copy always keeps the webcam type.
            type(FilterType.WEBCAM);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}
