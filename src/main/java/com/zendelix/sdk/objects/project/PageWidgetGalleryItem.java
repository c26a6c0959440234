/*
 * Gallery entry of a page widget that refers to its media by a list of ids and carries an optional
 * appearance mode. The nested Builder tags itself Type.GALLERY when created, and Jackson maps the
 * dataIds and appearance keys onto it. build() hands the builder to the private constructor, which
 * copies the id list through CollectionUtils.safeCopy. apply() dispatches a PageWidgetItemAction
 * to the gallery overload of handle.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A page widget item containing a gallery.
 */
@JsonDeserialize(builder = PageWidgetGalleryItem.Builder.class)
public class PageWidgetGalleryItem extends PageWidgetItem implements Validatable {

    /**
     * Appearance mode of a page widget gallery.
     */
    public enum Appearance {
        @JsonProperty("default")
        DEFAULT,

        @JsonProperty("galleryTeaserLarge")
        GALLERY_TEASER_LARGE,

        @JsonProperty("gallerySingleSlider")
        GALLERY_SINGLE_SLIDER,

        @JsonProperty("gallerySliderMedium")
        GALLERY_SLIDER_MEDIUM,

        @JsonProperty("gallerySquareGrid")
        GALLERY_SQUARE_GRID
    }

    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    private PageWidgetGalleryItem(Builder builder) {
        super(builder);
        mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // Unlike the datalist item, no default is applied here: if no appearance was set,
        // getAppearance() returns null even though the enum has a DEFAULT constant, so callers
        // must handle null.
        mAppearance = builder.mAppearance;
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
     * Requires at least one id: zero ids fail and one or more pass. A null appearance does not
     * make the gallery invalid.
     */
    @Override
    public boolean isValid() {
        return mDataIds.size() > 0;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetGalleryItem> {

        private List<IdObject> mDataIds;
        /**
         * The qualified enum name resolves to this class's own Appearance, not the datalist one.
         */
        private PageWidgetGalleryItem.Appearance mAppearance;

        public Builder() {
            type(Type.GALLERY);
        }

        public Builder(PageWidgetGalleryItem gallery) {
            super(gallery);
            mDataIds = CollectionUtils.safeCopy(gallery.mDataIds);
            mAppearance = gallery.mAppearance;
        }

        @Override
        public PageWidgetGalleryItem build() {
            return new PageWidgetGalleryItem(this);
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
