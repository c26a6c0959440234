/*
 * Immutable holder of a single audio file reference string, built through Builder, read from JSON
 * via the audioFile property, and valid only when that reference is set.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * AudioInfo references an audio file.
 */
@JsonDeserialize(builder = AudioInfo.Builder.class)
public class AudioInfo implements Validatable {

    private final String mAudioFile;

    private AudioInfo(final Builder builder) {
        mAudioFile = builder.mAudioFile;
    }

    /**
     * A new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The audio file reference.
     */
    public String getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean isValid() {
        // Only null fails this check; the content of the reference is not examined.
        return mAudioFile != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mAudioFile;

        public Builder(final AudioInfo value) {
            mAudioFile = value.mAudioFile;
        }

        public Builder() {}

        @JsonProperty("audioFile")
        public Builder audioFile(final String value) {
            mAudioFile = value;
            return this;
        }

        /**
         * build() does not call isValid(), so an AudioInfo with no file can be built and the
         * caller must check it.
         */
        public AudioInfo build() {
            return new AudioInfo(this);
        }
    }
}
