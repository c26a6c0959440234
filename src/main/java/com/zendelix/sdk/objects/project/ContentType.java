/*
 * Immutable pairing of a display title with an OoiType name, read from the JSON keys title and
 * name through the nested Builder. It can be rebuilt via newBuilder(), which copies both fields
 * into a fresh builder.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@JsonDeserialize(builder = ContentType.Builder.class)
public class ContentType implements Validatable {

    private final String mTitle;
    private final OoiType mName;

    private ContentType(Builder builder) {
        mTitle = builder.mTitle;
        mName = builder.mName;
    }

    public OoiType getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Requires both the title and the type name to be non-null; neither is checked for content
     * beyond that.
     */
    @Override
    public boolean isValid() {
        return mTitle != null && mName != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String mTitle;
        private OoiType mName;

        /**
         * Copy constructor used by newBuilder(); setters called afterwards change only the
         * builder, not the source object.
         */
        public Builder(ContentType contentType) {
            this.mTitle = contentType.mTitle;
            this.mName = contentType.mName;
        }

        public Builder() {
        }

        public ContentType build() {
            return new ContentType(this);
        }

        @JsonProperty("name")
        public Builder name(OoiType name) {
            this.mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }
}
