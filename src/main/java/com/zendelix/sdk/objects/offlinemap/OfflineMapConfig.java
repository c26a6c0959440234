/*
 * Immutable configuration for an offline map, holding a map type, a name, a style, a list of
 * source strings and a set of overlay names. Jackson deserializes it through Builder's
 * @JsonProperty setters, and newBuilder() seeds a Builder from an existing config so it can be
 * edited. isValid() requires only the type and the name to be present.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * View model for the configuration of an offline map.
 */
@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig implements Validatable {

    private final BaseMap.MapType       mType;
    private final String                mName;
    private final BaseMapStyle.Name     mStyle;
    private final List<String>          mSources;
    private final Set<BaseMapOverlay.Name> mOverlayNames;

    /**
     * Reached only from Builder.build(). The scalar fields are taken as they are, and the two
     * collections pass through CollectionUtils.safeCopy.
     */
    private OfflineMapConfig(Builder builder) {
        mType = builder.mType;
        mName = builder.mName;
        mStyle = builder.mStyle;
        mSources = CollectionUtils.safeCopy(builder.mSources);
        mOverlayNames = CollectionUtils.safeCopy(builder.mOverlayNames);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return mName;
    }

    public Set<BaseMapOverlay.Name> getOverlayNames() {
        return mOverlayNames;
    }

    public List<String> getSources() {
        return mSources;
    }

    public BaseMapStyle.Name getStyle() {
        return mStyle;
    }

    public BaseMap.MapType getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Style, sources and overlay names are optional. For example, a config with a type but a
        // null name is invalid, while one with a type and a name but no sources is valid.
        return mType != null && mName != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    //***********************************************
    // BUILDER
    //***********************************************

    public static final class Builder {

        private BaseMap.MapType       mType;
        private String                mName;
        private BaseMapStyle.Name     mStyle;
        private List<String>          mSources;
        private Set<BaseMapOverlay.Name> mOverlayNames;

        /**
         * Copy constructor behind newBuilder(). The builder's collections come from
         * CollectionUtils.safeCopy rather than being the config's stored fields.
         */
        public Builder(OfflineMapConfig value) {
            mType = value.mType;
            mName = value.mName;
            mStyle = value.mStyle;
            mSources = CollectionUtils.safeCopy(value.mSources);
            mOverlayNames = CollectionUtils.safeCopy(value.mOverlayNames);
        }

        public Builder() {
        }

        /**
         * build() does no validation, so an invalid config can be built; callers must check
         * isValid() themselves.
         */
        public OfflineMapConfig build() {
            return new OfflineMapConfig(this);
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("overlayNames")
        public Builder overlayNames(Set<BaseMapOverlay.Name> value) {
            mOverlayNames = value;
            return this;
        }

        @JsonProperty("sources")
        public Builder sources(List<String> value) {
            // The caller's reference is kept until build(), so the caller can still change the
            // list up to that point.
            mSources = value;
            return this;
        }

        @JsonProperty("style")
        public Builder style(BaseMapStyle.Name value) {
            mStyle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(BaseMap.MapType value) {
            mType = value;
            return this;
        }
    }
}
