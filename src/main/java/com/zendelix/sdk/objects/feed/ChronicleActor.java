/*
 * Author variant for feeds that adds the originating Source to the fields held by Author. Its
 * Builder extends Author's generic base builder, so inherited setters return this concrete builder
 * through self(). Jackson deserializes through this Builder as well. newBuilder copies an actor,
 * including its source, into a fresh builder.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Source;

/**
 * An Author type used in Feeds, that also returns its originating (source) system.
 */
@JsonDeserialize(builder = ChronicleActor.Builder.class)
public class ChronicleActor extends Author {

    private final Source mSource;

    private ChronicleActor(ChronicleActor.Builder builder) {
        super(builder);

        mSource = builder.mSource;
    }

    @Override
    public ChronicleActor.Builder newBuilder() {
        return new ChronicleActor.Builder(this);
    }

    public static ChronicleActor.Builder builder() {
        return new ChronicleActor.Builder();
    }

    public Source getSource() {
        return mSource;
    }

    public final static class Builder extends AuthorBaseBuilder<Builder, ChronicleActor> {

        private Source mSource;

        public Builder() {
        }

        public Builder(ChronicleActor actor) {
            super(actor);

            // The superclass copy constructor has already copied the author fields; only the
            // source is added here.
            mSource = actor.mSource;
        }

        @Override
        public ChronicleActor build() {
            return new ChronicleActor(this);
        }

        @Override
        public Builder self() {
            // Inherited author setters return this value, which keeps chained calls typed as this
            // Builder so source() and build() stay reachable.
            return this;
        }

        @JsonProperty("source")
        public Builder source(Source source) {
            mSource = source;
            return this;
        }
    }
}
