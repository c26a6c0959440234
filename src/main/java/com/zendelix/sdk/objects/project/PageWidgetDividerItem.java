/*
 * Divider entry of a page widget whose only own field is an icon-font icon. The nested Builder
 * marks itself Type.DIVIDER on creation and Jackson reads the icon key through it. apply() routes
 * an action to its handle overload for dividers.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A page widget item containing a divider with an icon.
 */
@JsonDeserialize(builder = PageWidgetDividerItem.Builder.class)
public class PageWidgetDividerItem extends PageWidgetItem implements Validatable {

    private final IconFontIcon mIcon;

    private PageWidgetDividerItem(Builder builder) {
        super(builder);
        mIcon = builder.mIcon;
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

    public IconFontIcon getIcon() {
        return mIcon;
    }

    /**
     * A divider without an icon is invalid; no other field is checked here.
     */
    @Override
    public boolean isValid() {
        return mIcon != null;
    }

    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDividerItem> {

        private IconFontIcon mIcon;

        public Builder() {
            type(Type.DIVIDER);
        }

        /**
         * Passes the divider to the superclass builder before copying the icon; unlike the
         * no-argument constructor, this one does not call type().
         */
        public Builder(PageWidgetDividerItem divider) {
            super(divider);
            mIcon = divider.mIcon;
        }

        @Override
        public PageWidgetDividerItem build() {
            return new PageWidgetDividerItem(this);
        }

        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon) {
            this.mIcon = icon;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
