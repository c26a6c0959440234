package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents a category tree model
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    private final List<CategoryTree> mCategories;
    private final Routing mRouting;

    /**
     * Private, so instances come only from Builder.build().
     */
    private CategoryTree(Builder builder) {
        super(builder);

        // Each child is itself a CategoryTree, so the categories form a nested tree of any depth.
        mCategories = CollectionUtils.safeCopy(builder.mCategories);
        mRouting = builder.mRouting;
    }

    /**
     * This override keeps categories and routing when rebuilding. The inherited version would
     * produce a plain Category without them.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new empty builder
     *
     * @return the new builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the category tree categories
     *
     * @return the category tree categories
     */
    public List<CategoryTree> getCategories() {
        return mCategories;
    }

    /**
     * Returns the category tree routing
     *
     * @return the category tree routing
     */
    public Routing getRouting() {
        return mRouting;
    }

    /**
     * Binding T to this Builder makes the inherited category setters return this type, so they
     * chain with categories() and routing().
     */
    public static final class Builder extends CategoryBaseBuilder<Builder, CategoryTree> {

        private List<CategoryTree> mCategories;
        private Routing mRouting;

        public Builder() {
            super();
        }

        public Builder(CategoryTree tree) {
            super(tree);

            mCategories = CollectionUtils.safeCopy(tree.mCategories);
            mRouting = tree.mRouting;
        }

        @Override
        public CategoryTree build() {
            return new CategoryTree(this);
        }

        /**
         * Sets the category tree categories
         *
         * @param categories the category tree categories
         * @return this builder object
         */
        @JsonProperty("category")
        public Builder categories(List<CategoryTree> categories) {
            // The JSON key is the singular "category", even though it holds a list of subtrees.
            this.mCategories = categories;
            return this;
        }

        /**
         * Sets the category tree routing
         *
         * @param routing the category tree routing
         * @return this builder object
         */
        @JsonProperty("routing")
        public Builder routing(Routing routing) {
            this.mRouting = routing;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

    }

}
