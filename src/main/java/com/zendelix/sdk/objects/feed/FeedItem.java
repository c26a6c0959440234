/*
 * Abstract base for feed items. Jackson reads the existing "type" property to choose
 * CommentFeedItem or SnippetFeedItem, and because the property is visible, the same value is also
 * passed to the builder's type() setter. Every item holds a type, a header and a notification
 * flag, set through the generic ChronicleEventBaseBuilder that each concrete builder extends.
 * Subclasses add their content fields and extend isValid through super.isValid().
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;

/**
 * An item of a feed, sub-typed by its {@link Type}.
 */
@JsonSubTypes({
        // These names select the subclass and are also bound to Type through the enum's
        // JsonProperty names, so the two lists must stay identical.
        @JsonSubTypes.Type(value = CommentFeedItem.class, name = "commentFeedItem"),
        @JsonSubTypes.Type(value = SnippetFeedItem.class, name = "snippetFeedItem"),
})
@JsonTypeInfo(
        defaultImpl = NoClass.class,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        use = JsonTypeInfo.Id.NAME,
        visible = true)
public abstract class FeedItem extends IdObject {

    private final Type mType;
    private final FeedItemHeader mHeader;
    private final boolean mIsNotificationFeedEvent;

    // The constructor reads the builder's private fields directly, which works because the builder
    // is nested in this class.
    public FeedItem(ChronicleEventBaseBuilder<?, ?> builder) {
        super(builder);

        mType = builder.mType;
        mHeader = builder.mHeader;
        mIsNotificationFeedEvent = builder.mIsNotificationFeedEvent;
    }

    public FeedItemHeader getHeader() {
        return mHeader;
    }

    public Type getType() {
        return mType;
    }

    @JsonProperty("isNotificationFeedEvent")
    public boolean isNotificationFeedEvent() {
        return mIsNotificationFeedEvent;
    }

    @Override
    public boolean isValid() {
        // Only type and header are checked at this level. The notification flag is a primitive, so
        // it defaults to false and cannot be missing.
        return mType != null
                && mHeader != null;
    }

    @Override
    public abstract ChronicleEventBaseBuilder<?, ?> newBuilder();

    /**
     * The type of the {@link FeedItem}, which determines the type of the content.
     */
    public enum Type {
        @JsonProperty("commentFeedItem")
        COMMENT_FEED_ITEM("commentFeedItem"),

        @JsonProperty("snippetFeedItem")
        SNIPPET_FEED_ITEM("snippetFeedItem"),
        ;

        /**
         * Matches the JSON name given on the constant.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The base builder for all feed item types
     *
     * @param <T> the actual builder type
     * @param <V> the actual item type
     */
    public abstract static class ChronicleEventBaseBuilder<T extends ChronicleEventBaseBuilder<T, V>, V extends FeedItem> extends BaseBuilder<T, V> {

        private Type mType;
        private FeedItemHeader mHeader;
        private boolean mIsNotificationFeedEvent;

        public ChronicleEventBaseBuilder() {
        }

        public ChronicleEventBaseBuilder(FeedItem feedItem) {
            // The superclass copies the ID fields before the feed fields are taken from the item.
            super(feedItem);

            mType = feedItem.mType;
            mHeader = feedItem.mHeader;
            mIsNotificationFeedEvent = feedItem.mIsNotificationFeedEvent;
        }

        @JsonProperty("header")
        public T header(FeedItemHeader header) {
            mHeader = header;
            // self() returns T, so chained calls keep the concrete builder type and subclass
            // setters stay available.
            return self();
        }

        @JsonProperty("isNotificationFeedEvent")
        public T isNotificationFeedEvent(boolean isNotificationFeedEvent) {
            mIsNotificationFeedEvent = isNotificationFeedEvent;
            return self();
        }

        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }
    }
}
