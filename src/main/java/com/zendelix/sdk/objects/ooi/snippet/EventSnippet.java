/*
 * Models an event item of the Ooi family with final fields that are filled only through a builder.
 * Jackson reads JSON by creating Builder, calling the @JsonProperty setters for each key present,
 * and then calling build(), which passes the builder to the constructor. Code can do the same
 * through builder(), and newBuilder() starts from an existing snippet so that a changed copy can
 * be built. EventBaseBuilder holds the pending values and the setters, while the final Builder
 * supplies only self() and build(). apply() lets an OoiSnippetAction treat events apart from other
 * snippet types.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * An event with its next dates.
 */
@JsonDeserialize(builder = EventSnippet.Builder.class)
public class EventSnippet extends Ooi {

    private final String mTeaserText;
    private final List<NextDate> mNextDates;
    private final Source mOrganizer;
    private final RegistrationInfo mRegistrationInfo;
    private final String mHomepage;

    /**
     * Takes every field from the builder. Only the date list passes through
     * CollectionUtils.safeCopy; the organizer, registration info and strings keep the same
     * references the builder holds.
     */
    public EventSnippet(EventBaseBuilder<?, ? extends EventSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mNextDates = CollectionUtils.safeCopy(builder.mNextDates);
        mOrganizer = builder.mOrganizer;
        mRegistrationInfo = builder.mRegistrationInfo;
        mHomepage = builder.mHomepage;
    }

    public static EventBaseBuilder<?, ? extends EventSnippet> builder() {
        return new Builder();
    }

    @Override
    public EventBaseBuilder<?, ? extends EventSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Here this has the static type EventSnippet, so Java picks the handle overload for events at
     * compile time. The override has to stay in each subclass for the action to see the concrete
     * type.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public List<NextDate> getNextDates() {
        return mNextDates;
    }

    public Source getOrganizer() {
        return mOrganizer;
    }

    public RegistrationInfo getRegistrationInfo() {
        return mRegistrationInfo;
    }

    public String getHomepage() {
        return mHomepage;
    }

    public static final class Builder extends EventBaseBuilder<Builder, EventSnippet> {

        public Builder() {
        }

        public Builder(EventSnippet src) {
            super(src);
        }

        @Override
        public EventSnippet build() {
            return new EventSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * Self-typed builder: T is the concrete builder, so each setter returns self() as T and a
     * chain keeps the subclass type. For example, a subclass builder can call teaserText(...) and
     * still reach its own setters afterwards.
     */
    public abstract static class EventBaseBuilder<T extends EventBaseBuilder<T, V>, V extends EventSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private List<NextDate> mNextDates;
        private Source mOrganizer;
        private RegistrationInfo mRegistrationInfo;
        private String mHomepage;

        /**
         * Passes OoiType.EVENT to the inherited type(...) as soon as the builder is created,
         * before any other setter can run.
         */
        public EventBaseBuilder() {
            type(OoiType.EVENT);
        }

        public EventBaseBuilder(EventSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mNextDates = CollectionUtils.safeCopy(src.mNextDates);
            mOrganizer = src.mOrganizer;
            mRegistrationInfo = src.mRegistrationInfo;
            mHomepage = src.mHomepage;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("nextDates")
        public T nextDates(List<NextDate> nextDates) {
            mNextDates = nextDates;
            return self();
        }

        @JsonProperty("organizer")
        public T organizer(Source organizer) {
            mOrganizer = organizer;
            return self();
        }

        @JsonProperty("registrationInfo")
        public T registrationInfo(RegistrationInfo registrationInfo) {
            mRegistrationInfo = registrationInfo;
            return self();
        }

        @JsonProperty("homepage")
        public T homepage(String homepage) {
            mHomepage = homepage;
            return self();
        }
    }
}
