/*
 * Abstract base for the page widget items. It holds the type, title, HTML text and collapsible
 * flag shared by all of them. While reading JSON, Jackson uses the "type" property to pick the
 * subclass. Because visible is true and the property already exists, that value also reaches the
 * builder's type(...) setter and so ends up in mType. Each subclass builder's no-arg constructor
 * calls type(...) with its own constant, so items built in code carry the matching Type as well.
 * apply is the visitor entry that routes each subclass to its overload in PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;

/**
 * One element of a page: text, image, list of contents, gallery, divider, button, teaser or map.
 * The "type" property picks the class; an unknown type reads as null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = NoClass.class)
@JsonSubTypes({
        // These names must match the @JsonProperty values of Type below. A new widget kind needs
        // an entry here, a Type constant and a handle overload in PageWidgetItemAction.
        @JsonSubTypes.Type(name = "text", value = PageWidgetTextItem.class),
        @JsonSubTypes.Type(name = "image", value = PageWidgetImageItem.class),
        @JsonSubTypes.Type(name = "datalist", value = PageWidgetDatalistItem.class),
        @JsonSubTypes.Type(name = "gallery", value = PageWidgetGalleryItem.class),
        @JsonSubTypes.Type(name = "divider", value = PageWidgetDividerItem.class),
        @JsonSubTypes.Type(name = "button", value = PageWidgetButtonItem.class),
        @JsonSubTypes.Type(name = "teaser", value = PageWidgetTeaserItem.class),
        @JsonSubTypes.Type(name = "map", value = PageWidgetMapItem.class),
})
public abstract class PageWidgetItem extends IdObject {

    public enum Type {
        @JsonProperty("text") TEXT,
        @JsonProperty("image") IMAGE,
        @JsonProperty("datalist") DATALIST,
        @JsonProperty("gallery") GALLERY,
        @JsonProperty("divider") DIVIDER,
        @JsonProperty("button") BUTTON,
        @JsonProperty("teaser") TEASER,
        @JsonProperty("map") MAP
    }

    private final Type mType;
    private final String mTitle;
    private final String mHtmlText;
    private final boolean mIsCollapsible;

    // Takes any subclass builder, so each subclass constructor passes its own builder up to fill
    // the shared fields before adding its own.
    public PageWidgetItem(PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> builder) {
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
        mHtmlText = builder.mHtmlText;
        mIsCollapsible = builder.mIsCollapsible;
    }

    @Override
    public abstract PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> newBuilder();

    // Every subclass implements this as action.handle(this), which selects the overload for its
    // own class at compile time.
    public abstract void apply(PageWidgetItemAction action);

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHtmlText() {
        return mHtmlText;
    }

    @JsonProperty("isCollapsible")
    public boolean isCollapsible() {
        return mIsCollapsible;
    }

    // T is the concrete builder type. Setters return self() rather than this, so chained calls
    // keep the subclass type and its extra setters stay reachable.
    public abstract static class PageWidgetItemBaseBuilder<T extends PageWidgetItemBaseBuilder<T, V>, V extends PageWidgetItem>
            extends BaseBuilder<T, V> {

        private Type mType;
        private String mTitle;
        private String mHtmlText;
        private boolean mIsCollapsible;

        public PageWidgetItemBaseBuilder() {
        }

        public PageWidgetItemBaseBuilder(PageWidgetItem item) {
            super(item);
            mType = item.mType;
            mTitle = item.mTitle;
            mHtmlText = item.mHtmlText;
            mIsCollapsible = item.mIsCollapsible;
        }

        /**
         * Called both by Jackson with the visible "type" value and by the subclass builder
         * constructors. A later call replaces an earlier one.
         */
        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }

        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        @JsonProperty("htmlText")
        public T htmlText(String htmlText) {
            mHtmlText = htmlText;
            return self();
        }

        @JsonProperty("isCollapsible")
        public T isCollapsible(boolean isCollapsible) {
            mIsCollapsible = isCollapsible;
            return self();
        }
    }
}
