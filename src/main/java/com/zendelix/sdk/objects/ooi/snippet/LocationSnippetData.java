/*
 * Holds the data of a location-kind OtherSnippet. Because the constructor is private, it is built
 * only through its nested Builder, which Jackson also uses when reading JSON. build() copies the
 * builder's fields into the final fields, and newBuilder() seeds a builder from an instance for
 * modified copies. getType() always reports LOCATION, which matches the "location" name under
 * which OtherSnippetData registers this class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * Data of a snippet for a place on the map: its address, coordinates and whether it is the user's own position.
 */
@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData implements OtherSnippetData {

    private final Address mAddress;
    private final boolean mIsOwnPosition;
    private final List<CoordinatesItem> mCoordinateItems;

    private LocationSnippetData(Builder builder) {
        mAddress = builder.mAddress;
        mIsOwnPosition = builder.mIsOwnPosition;
        mCoordinateItems = CollectionUtils.safeCopy(builder.mCoordinateItems);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Without this annotation, Jackson's bean naming would turn the getter isOwnPosition() into a
     * property called "ownPosition". The annotation pins the name to "isOwnPosition", the same key
     * the builder setter reads.
     */
    @JsonProperty("isOwnPosition")
    public boolean isOwnPosition() {
        return mIsOwnPosition;
    }

    public List<CoordinatesItem> getCoordinateItems() {
        return mCoordinateItems;
    }

    @Override
    public Type getType() {
        return Type.LOCATION;
    }

    public static final class Builder {

        private Address mAddress;
        /**
         * A primitive, so a JSON object without "isOwnPosition" builds a snippet with false.
         */
        private boolean mIsOwnPosition;
        private List<CoordinatesItem> mCoordinateItems;

        public Builder() {
        }

        public Builder(LocationSnippetData src) {
            mAddress = src.mAddress;
            mIsOwnPosition = src.mIsOwnPosition;
            mCoordinateItems = CollectionUtils.safeCopy(src.mCoordinateItems);
        }

        @JsonProperty("address")
        public Builder address(Address address) {
            mAddress = address;
            return this;
        }

        @JsonProperty("isOwnPosition")
        public Builder isOwnPosition(boolean isOwnPosition) {
            mIsOwnPosition = isOwnPosition;
            return this;
        }

        @JsonProperty("coordinateItems")
        public Builder coordinateItems(List<CoordinatesItem> coordinateItems) {
            mCoordinateItems = coordinateItems;
            return this;
        }

        public LocationSnippetData build() {
            return new LocationSnippetData(this);
        }
    }
}
