/*
 * Page widget entry that lists referenced data objects by id, together with an appearance mode for
 * showing them. Jackson or caller code fills the nested Builder, which tags itself with
 * Type.DATALIST when created. build() passes the builder to the private constructor, which copies
 * the id list through CollectionUtils.safeCopy and substitutes a default appearance when none was
 * set. apply() lets a PageWidgetItemAction dispatch on this concrete type.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A page widget item containing a list of data ids.
 */
@JsonDeserialize(builder = PageWidgetDatalistItem.Builder.class)
public class PageWidgetDatalistItem extends PageWidgetItem implements Validatable {

    /**
     * Appearance mode of a page widget datalist.
     */
    public enum Appearance {
        @JsonProperty("default")
        DEFAULT,

        @JsonProperty("snippetSliderLarge")
        SNIPPET_SLIDER_LARGE,

        @JsonProperty("snippetSliderSmall")
        SNIPPET_SLIDER_SMALL,

        @JsonProperty("tileSlider")
        TILE_SLIDER,

        @JsonProperty("listSnippet")
        LIST_SNIPPET,

        @JsonProperty("singleSlider")
        SINGLE_SLIDER,

        @JsonProperty("tileSnippet")
        TILE_SNIPPET,

        @JsonProperty("imageSnippet")
        IMAGE_SNIPPET,

        @JsonProperty("flatSnippet")
        FLAT_SNIPPET
    }

    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    private PageWidgetDatalistItem(Builder builder) {
        super(builder);
        mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // Falls back to DEFAULT so getAppearance() never returns null. For example, JSON without
        // an appearance key leaves the builder field null and the item reports DEFAULT; a copy
        // made via newBuilder() then carries DEFAULT explicitly.
        mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.DEFAULT;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public Appearance getAppearance() {
        return mAppearance;
    }

    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    /**
     * Valid only with at least one data id: an empty list gives size 0 and fails, while one id
     * gives size 1 and passes. The appearance never matters here because it always has a value.
     */
    @Override
    public boolean isValid() {
        return mDataIds.size() > 0;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDatalistItem> {

        private List<IdObject> mDataIds;
        private Appearance mAppearance;

        public Builder() {
            type(Type.DATALIST);
        }

        public Builder(PageWidgetDatalistItem datalist) {
            super(datalist);
            mDataIds = CollectionUtils.safeCopy(datalist.mDataIds);
            mAppearance = datalist.mAppearance;
        }

        @Override
        public PageWidgetDatalistItem build() {
            return new PageWidgetDatalistItem(this);
        }

        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            this.mAppearance = appearance;
            return self();
        }

        @JsonProperty("dataIds")
        public Builder dataIds(List<IdObject> dataIds) {
            this.mDataIds = dataIds;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
