/*
 * Groups a list of Tag objects under a name and a title as an immutable IdObject. The nested
 * Builder gathers the name, title and tags, either from code or from the matching JSON keys.
 * build() passes them to the private constructor, and newBuilder() reverses this for edited
 * copies. Jackson deserializes each list element through Tag's own builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * A titled group of tags, as offered for a category.
 */
@JsonDeserialize(builder = TagGroup.Builder.class)
public class TagGroup extends IdObject {

    private final String mName;
    private final String mTitle;
    private final List<Tag> mTags;

    private TagGroup(Builder builder) {
        super(builder);
        mName = builder.mName;
        mTitle = builder.mTitle;
        // The list goes through CollectionUtils.safeCopy here and again in Builder(TagGroup). A
        // group and a builder made from it therefore each hold what safeCopy returned.
        mTags = CollectionUtils.safeCopy(builder.mTags);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public static final class Builder extends BaseBuilder<Builder, TagGroup> {

        private String mName;
        private String mTitle;
        private List<Tag> mTags;

        public Builder() {
        }

        public Builder(TagGroup src) {
            super(src);
            mName = src.mName;
            mTitle = src.mTitle;
            mTags = CollectionUtils.safeCopy(src.mTags);
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("tags")
        public Builder tags(List<Tag> tags) {
            // Keeps the caller's list reference until build() runs.
            mTags = tags;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TagGroup build() {
            return new TagGroup(this);
        }
    }
}
