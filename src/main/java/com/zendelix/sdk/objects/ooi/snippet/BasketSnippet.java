package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>BasketSnippet</code> holds a list of {@link IdObject} objects.
 *
 * @see IdObject
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = BasketSnippet.Builder.class)
public class BasketSnippet extends Ooi {

    private final List<IdObject> mItems;

    private final String mBackgroundColor;

    /**
     * Creates a basket <code>Snippet</code> object from the given {@link BasketBaseBuilder}
     */
    public BasketSnippet(BasketBaseBuilder<?, ? extends BasketSnippet> builder) {
        super(builder);

        // The item list goes through CollectionUtils.safeCopy here, while the builder keeps its
        // own list reference.
        mItems = CollectionUtils.safeCopy(builder.mItems);
        mBackgroundColor = builder.mBackgroundColor;
    }

    @Override
    public BasketBaseBuilder<?, ? extends BasketSnippet> newBuilder() {
        return new Builder(this);
    }

    public static BasketBaseBuilder<?, ? extends BasketSnippet> builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The background color of the basket.
     */
    @JsonProperty("bgColor")
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns all {@link IdObject}s
     */
    public List<IdObject> getItems() {
        return mItems;
    }

    /**
     * A basket needs a category but no point, unlike the other snippets. An empty item list is
     * still valid.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
    }

    /**
     * @see BasketSnippet
     */
    public static abstract class BasketBaseBuilder<T extends BasketBaseBuilder<T, V>, V extends BasketSnippet>
            extends OoiBaseBuilder<T, V> {

        private List<IdObject> mItems;

        private String mBackgroundColor;

        /**
         * Creates a builder with default type {@link OoiType#BASKET}
         */
        public BasketBaseBuilder() {
            super();

            type(OoiType.BASKET);
            // Starts with an empty list so addItem, removeItem and clearItems work without calling
            // items() first.
            mItems = new ArrayList<>();
        }

        /**
         * Creates a builder based on an existing basket <code>Snippet</code> object
         */
        public BasketBaseBuilder(BasketSnippet snippet) {
            super(snippet);

            // The basket's list goes through safeCopy here, so later add and remove calls on this
            // builder act on that result.
            mItems = CollectionUtils.safeCopy(snippet.mItems);
            mBackgroundColor = snippet.mBackgroundColor;
        }

        /**
         * Replaces all items
         */
        @JsonProperty("items")
        public T items(List<IdObject> items) {
            // Null becomes a new empty list so the mutating methods keep working. A non-null list
            // is stored as passed, so later addItem or removeItem calls act on the caller's list.
            mItems = (items == null ? new ArrayList<>() : items);
            return self();
        }

        /**
         * Adds an item to the list
         */
        public T addItem(IdObject idObject) {
            // Equal items are skipped, so the list keeps insertion order and holds each item once
            // when built only through addItem.
            if (!mItems.contains(idObject)) {
                mItems.add(idObject);
            }
            return self();
        }

        /**
         * The <code>id</code> property of an <code>IdObject</code> object
         */
        public T addItem(String idObjectId) {
            // Wraps the id in a new IdObject, so duplicate detection depends on how IdObject
            // equality treats objects built with only an id.
            return addItem(IdObject.builder().id(idObjectId).build());
        }

        /**
         * Removes the first matching idObject
         */
        public T removeItem(IdObject idObject) {
            // Removes only the first equal element. A list set through items() may still hold
            // further duplicates.
            mItems.remove(idObject);
            return self();
        }

        /**
         * The <code>id</code> property of an <code>IdObject</code> object
         */
        public T removeItem(String idObjectId) {
            return removeItem(IdObject.builder().id(idObjectId).build());
        }

        /**
         * @see BasketSnippet#getBackgroundColor()
         */
        @JsonProperty("bgColor")
        public T backgroundColor(String backgroundColor) {
            mBackgroundColor = backgroundColor;
            return self();
        }

        /**
         * Clears all items
         */
        public T clearItems() {
            mItems.clear();
            return self();
        }

        /**
         * Return the current list of items
         */
        public List<IdObject> getItems() {
            return mItems;
        }

    }

    /**
     * A default builder implementation with full typing.
     */
    public static final class Builder extends BasketBaseBuilder<Builder, BasketSnippet> {

        /**
         * Creates a builder
         */
        public Builder() {
            super();
        }

        /**
         * Creates a builder based on an existing basket <code>Snippet</code> object
         */
        public Builder(BasketSnippet snippet) {
            super(snippet);
        }

        @Override
        public BasketSnippet build() {
            return new BasketSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

}
