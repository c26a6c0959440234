/*
 * Button entry of a page widget, adding a URL and a label to the fields that PageWidgetItem and
 * its base builder handle. A new Builder tags itself with Type.BUTTON at construction, so items
 * built from it, or deserialized by Jackson through it, carry that type without the caller setting
 * it.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A page widget item containing a button with a text and a URL.
 */
@JsonDeserialize(builder = PageWidgetButtonItem.Builder.class)
public class PageWidgetButtonItem extends PageWidgetItem implements Validatable {

    private final String mButtonUrl;
    private final String mButtonText;

    private PageWidgetButtonItem(Builder builder) {
        super(builder);
        mButtonUrl = builder.mButtonUrl;
        mButtonText = builder.mButtonText;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Double dispatch: action.handle(this) picks the handle overload for PageWidgetButtonItem, so
     * an action can treat each item kind differently without instanceof checks.
     */
    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * Checks only the button's own fields, both of which must be non-null, and does not call
     * super.isValid().
     */
    @Override
    public boolean isValid() {
        return mButtonUrl != null && mButtonText != null;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetButtonItem> {

        private String mButtonUrl;
        private String mButtonText;

        public Builder() {
            type(Type.BUTTON);
        }

        public Builder(PageWidgetButtonItem button) {
            super(button);
            mButtonUrl = button.mButtonUrl;
            mButtonText = button.mButtonText;
        }

        @Override
        public PageWidgetButtonItem build() {
            return new PageWidgetButtonItem(this);
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText) {
            this.mButtonText = buttonText;
            return self();
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            this.mButtonUrl = buttonUrl;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
