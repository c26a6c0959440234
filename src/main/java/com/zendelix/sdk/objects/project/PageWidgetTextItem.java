/*
 * Page widget of type TEXT that adds no fields of its own; title, HTML text and the collapsible
 * flag live in the base class. It is read through the Builder and copied back with newBuilder.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A page widget item with a title and an HTML text, which may be collapsible.
 */
@JsonDeserialize(builder = PageWidgetTextItem.Builder.class)
public class PageWidgetTextItem extends PageWidgetItem implements Validatable {

    private PageWidgetTextItem(Builder builder) {
        super(builder);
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

    /**
     * Only the HTML text counts. Example: an item with a title but a null HTML text returns false.
     */
    @Override
    public boolean isValid() {
        return getHtmlText() != null;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTextItem> {

        public Builder() {
            type(Type.TEXT);
        }

        public Builder(PageWidgetTextItem src) {
            super(src);
        }

        @Override
        public PageWidgetTextItem build() {
            return new PageWidgetTextItem(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
