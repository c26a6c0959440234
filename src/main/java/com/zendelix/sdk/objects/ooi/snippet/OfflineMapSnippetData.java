package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Not an Ooi. It has its own non-generic builder and reports a fixed type through
 * OtherSnippetData.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData implements OtherSnippetData {

    private final OfflineMap mOfflineMap;
    private final String mLocalOfflineMapId;
    private final Set<String> mLocalOfflineMapSourcesRegularExpressions;

    /**
     * Private, so instances come only from Builder.build().
     */
    private OfflineMapSnippetData(Builder builder) {
        mOfflineMap = builder.mOfflineMap;
        mLocalOfflineMapId = builder.mLocalOfflineMapId;
        mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(builder.mLocalOfflineMapSourcesRegularExpressions);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Will return true if {@link #getOfflineMap()} is not {@code null} and the related object could be resolved.
     *
     * @return true if this snippet has a "real" offline map instance
     */
    @JsonIgnore
    public boolean belongsToOoi() {
        // Both parts must hold: a map whose related object is null counts as not belonging to an
        // OOI. @JsonIgnore keeps this derived flag out of serialized output.
        return mOfflineMap != null && mOfflineMap.getRelatedObject() != null;
    }

    public String getLocalOfflineMapId() {
        return mLocalOfflineMapId;
    }

    public Set<String> getLocalOfflineMapSourcesRegularExpressions() {
        return mLocalOfflineMapSourcesRegularExpressions;
    }

    /**
     * The related offline map.
     *
     * @return the offline map or {@code null}
     */
    public OfflineMap getOfflineMap() {
        return mOfflineMap;
    }

    @Override
    public Type getType() {
        // Fixed; nothing in the builder can change it.
        return Type.OFFLINE_MAP;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private OfflineMap mOfflineMap;
        private String mLocalOfflineMapId;
        private Set<String> mLocalOfflineMapSourcesRegularExpressions;

        /**
         * Takes over all three fields from data; a null argument throws NullPointerException.
         */
        public Builder(OfflineMapSnippetData data) {
            mOfflineMap = data.mOfflineMap;
            mLocalOfflineMapId = data.mLocalOfflineMapId;
            mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(data.mLocalOfflineMapSourcesRegularExpressions);
        }

        public Builder() {
        }

        /**
         * No field is required here, so the map and the id may stay null.
         */
        public OfflineMapSnippetData build() {
            return new OfflineMapSnippetData(this);
        }

        /**
         * @param localOfflineMapId The id of the local offline map.
         * @return Self for chaining.
         */
        @JsonProperty("localOfflineMapId")
        public Builder localOfflineMapId(String localOfflineMapId) {
            mLocalOfflineMapId = localOfflineMapId;
            return this;
        }

        /**
         * @param localOfflineMapSourcesRegularExpressions The regular expressions of the sources for the local offline map.
         * @return Self for chaining.
         */
        @JsonProperty("localOfflineMapSourcesRegularExpressions")
        public Builder localOfflineMapSourcesRegularExpressions(Set<String> localOfflineMapSourcesRegularExpressions) {
            // Stored as given; the built snippet passes it through CollectionUtils.safeCopy.
            mLocalOfflineMapSourcesRegularExpressions = localOfflineMapSourcesRegularExpressions;
            return this;
        }

        /**
         * @param offlineMap The offline map.
         * @return Self for chaining.
         */
        @JsonProperty("offlineMap")
        public Builder offlineMap(OfflineMap offlineMap) {
            mOfflineMap = offlineMap;
            return this;
        }
    }
}
