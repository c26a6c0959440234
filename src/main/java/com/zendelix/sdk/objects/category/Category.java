package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.MapOverlayType;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents a category model
 */
@JsonDeserialize(builder = Category.Builder.class)
public class Category extends IdObject {

    private final String mTitle;
    private final OoiType mOoiType;
    private final Icon mIcon;
    private final String mStrokeColor;
    private final List<MapOverlayType> mMapOverlays;
    private final boolean mIsWinter;

    /**
     * Creates a new category from a builder object
     *
     * @param builder the builder object
     */
    public Category(CategoryBaseBuilder<?, ? extends Category> builder) {
        // Java requires the base builder's fields to be applied before any of this class's own
        // fields are set.
        super(builder);

        mTitle = builder.mTitle;
        mOoiType = builder.mOoiType;
        mIcon = builder.mIcon;
        mStrokeColor = builder.mStrokeColor;
        // Both this constructor and the copying builder constructor pass the overlay list through
        // CollectionUtils.safeCopy rather than sharing the builder's field directly.
        mMapOverlays = CollectionUtils.safeCopy(builder.mMapOverlays);
        mIsWinter = builder.mIsWinter;
    }

    @Override
    public CategoryBaseBuilder<?, ? extends Category> newBuilder() {
        // This returns a plain Builder, whose build() produces a Category. A subclass with extra
        // fields must override this method, as CategoryTree does, or a rebuilt instance loses
        // those fields.
        return new Builder(this);
    }

    /**
     * Creates a new empty builder
     *
     * @return the new builder object
     */
    public static CategoryBaseBuilder<?, ? extends Category> builder() {
        return new Builder();
    }

    /**
     * Returns the category icon
     *
     * @return the category icon
     */
    public Icon getIcon() {
        return mIcon;
    }

    /**
     * Returns the category map overlays
     *
     * @return the category map overlays
     */
    public List<MapOverlayType> getMapOverlays() {
        return mMapOverlays;
    }

    /**
     * Returns the category ooi type
     *
     * @return the category ooi type
     */
    public OoiType getOoiType() {
        return mOoiType;
    }

    /**
     * Returns the category stroke color
     *
     * @return the category stroke color
     */
    public String getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * Returns the category title
     *
     * @return the category title
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Beyond the base checks, only title and OOI type are required. Icon, stroke color, map
        // overlays and the winter flag may be absent.
        return super.isValid()
                && mTitle != null
                && mOoiType != null;
    }

    /**
     * Returns if the category is a winter category
     *
     * @return if the category is a winter category
     */
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // The @JsonProperty above keeps the serialized name "isWinter". Without it, Jackson's
        // naming for an is-getter would drop the prefix and write "winter", which the builder's
        // "isWinter" setter would not read back.
        return mIsWinter;
    }

    /**
     * T is the concrete builder type, so inherited setters return it through self() and calls can
     * be chained on a subclass builder. V is the type that build() produces.
     */
    public static abstract class CategoryBaseBuilder<T extends CategoryBaseBuilder<T, V>, V extends Category>
            extends BaseBuilder<T, V> {

        private String mTitle;
        private OoiType mOoiType;
        private Icon mIcon;
        private String mStrokeColor;
        private List<MapOverlayType> mMapOverlays;
        /**
         * A primitive, so a JSON document without "isWinter" yields false rather than null.
         */
        private boolean mIsWinter;

        public CategoryBaseBuilder() {
        }

        /**
         * Used by newBuilder() to start from an existing category. Fields are read directly, not
         * through getters.
         */
        public CategoryBaseBuilder(Category category) {
            super(category);

            this.mTitle = category.mTitle;
            this.mOoiType = category.mOoiType;
            this.mIcon = category.mIcon;
            this.mStrokeColor = category.mStrokeColor;
            this.mMapOverlays = CollectionUtils.safeCopy(category.mMapOverlays);
            this.mIsWinter = category.mIsWinter;
        }

        /**
         * Sets the category icon
         *
         * @param icon the category icon
         * @return this builder object
         */
        @JsonProperty("icon")
        public T icon(Icon icon) {
            this.mIcon = icon;
            return self();
        }

        /**
         * Sets if the category is a winter category
         *
         * @param isWinter if the category is a winter category
         * @return this builder object
         */
        @JsonProperty("isWinter")
        public T isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return self();
        }

        /**
         * Sets the category map overlays
         *
         * @param mapOverlays the category map overlays
         * @return this builder object
         */
        @JsonProperty("mapOverlays")
        public T mapOverlays(List<MapOverlayType> mapOverlays) {
            // The list is stored as given here. It only goes through safeCopy when build() runs
            // the Category constructor.
            this.mMapOverlays = mapOverlays;
            return self();
        }

        /**
         * Sets the category ooi type
         *
         * @param ooiType the category ooi type
         * @return this builder object
         */
        @JsonProperty("ooiType")
        public T ooiType(OoiType ooiType) {
            this.mOoiType = ooiType;
            return self();
        }

        /**
         * Sets the category stroke color
         *
         * @param strokeColor the category stroke color
         * @return this builder object
         */
        @JsonProperty("strokeColor")
        public T strokeColor(String strokeColor) {
            this.mStrokeColor = strokeColor;
            return self();
        }

        /**
         * Sets the category title
         *
         * @param title the category title
         * @return this builder object
         */
        @JsonProperty("title")
        public T title(String title) {
            this.mTitle = title;
            return self();
        }
    }

    public static final class Builder extends CategoryBaseBuilder<Builder, Category> {

        public Builder() {
            super();
        }

        public Builder(Category category) {
            super(category);
        }

        @Override
        public Category build() {
            return new Category(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }
}
