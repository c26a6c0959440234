/*
 * Immutable response object holding an ID and a URL, built through its nested Builder, which
 * Jackson also uses to deserialize the "url" property. newBuilder copies an existing instance back
 * into a builder so a modified copy can be built. The object is valid only when the superclass
 * checks pass and the URL is present. get() exposes the object as a one-element list so it can
 * serve as an API response.
 */
package com.zendelix.sdk.objects.community.share;

import com.zendelix.sdk.api.ApiResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The object of a "shareable" action, i.e. only an ID and a URL.
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject extends IdObject implements ApiResponse<ShareableObject> {

    private final String mUrl;

    private ShareableObject(ShareableObject.Builder builder) {
        super(builder);

        mUrl = builder.mUrl;
    }

    @Override
    public ShareableObject.Builder newBuilder() {
        return new ShareableObject.Builder(this);
    }

    public static ShareableObject.Builder builder() {
        return new ShareableObject.Builder();
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // The superclass check runs first; a missing URL alone is enough to make the object
        // invalid.
        return super.isValid() && mUrl != null;
    }

    public final static class Builder extends BaseBuilder<Builder, ShareableObject> {

        private String mUrl;

        public Builder() {
        }

        public Builder(ShareableObject shareableObject) {
            super(shareableObject);

            mUrl = shareableObject.mUrl;
        }

        @Override
        public ShareableObject build() {
            return new ShareableObject(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }
    }

    @Override
    public java.util.List<ShareableObject> get() {
        // Collections.singletonList returns an immutable list holding exactly this instance, so
        // adding or removing elements throws.
        return java.util.Collections.singletonList(this);
    }
}
