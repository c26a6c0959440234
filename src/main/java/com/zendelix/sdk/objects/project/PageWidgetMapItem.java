/*
 * Page widget of type MAP whose only extra data is a list of content ids. Jackson reads it through
 * the Builder, and newBuilder copies an instance back for edits. isValid reports whether the
 * widget has anything to show.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A page widget item showing a static map of the listed contents.
 */
@JsonDeserialize(builder = PageWidgetMapItem.Builder.class)
public class PageWidgetMapItem extends PageWidgetItem implements Validatable {

    private final List<IdObject> mDataIds;

    private PageWidgetMapItem(Builder builder) {
        super(builder);
        mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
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

    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    /**
     * True only when at least one data id is listed, so an item built with an empty dataIds list
     * is invalid.
     */
    @Override
    public boolean isValid() {
        return !mDataIds.isEmpty();
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetMapItem> {

        private List<IdObject> mDataIds;

        /**
         * Sets the type to MAP. dataIds starts null until dataIds(...) is called.
         */
        public Builder() {
            type(Type.MAP);
        }

        public Builder(PageWidgetMapItem src) {
            super(src);
            mDataIds = CollectionUtils.safeCopy(src.mDataIds);
        }

        @JsonProperty("dataIds")
        public Builder dataIds(List<IdObject> dataIds) {
            mDataIds = dataIds;
            return self();
        }

        @Override
        public PageWidgetMapItem build() {
            return new PageWidgetMapItem(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
