/*
 * Models a condition item in full detail, carrying a geometry, coordinates, regions, linked items,
 * an activity and a winter flag. It also provides the builder that fills these from code or
 * through Jackson. build() passes the builder to the private constructor, which takes each value
 * once into final fields; newBuilder() seeds a Builder back from an existing condition. Unlike the
 * challenge and comment types, this type stores and reports coordinates and isWinter. The geometry
 * has two readers with different empty behaviour: one substitutes an empty polygon, the other
 * returns null.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed condition object.
 *
 * @see Builder
 */
@JsonDeserialize(builder = Condition.Builder.class)
public class Condition
        extends ConditionSnippet
        implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final GeoJson mGeoJson;
    private final List<CoordinatesItem> mCoordinates;
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    private final List<IdObject> mOois;
    private final IdObject mActivity;

    /**
     * super(builder) must run first for the snippet-level fields. Image, coordinate, region and
     * ooi lists then pass through CollectionUtils.safeCopy, while geometry, texts and activity are
     * taken as held.
     */
    private Condition(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mGeoJson = builder.mGeoJson;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mOois = CollectionUtils.safeCopy(builder.mOois);
        mActivity = builder.mActivity;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The GeoJson of the condition, or an empty polygon if none is set.
     */
    public GeoJson getGeoJson() {
        // Never returns null. With no geometry set, each call builds a fresh empty Polygon, so two
        // calls do not return the same instance.
        return mGeoJson != null ? mGeoJson : Polygon.builder().build();
    }

    /**
     * List of regions of the condition.
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * List of oois connected to the condition.
     */
    public List<IdObject> getOois() {
        return mOois;
    }

    /**
     * The activity associated with the condition.
     */
    public IdObject getActivity() {
        return mActivity;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Returns the geoJson as a String representation.
     *
     * @return a String representation of the geoJson
     */
    @JsonIgnore
    public String getGeoJsonString() {
        // Returns null, not empty-polygon JSON, when no geometry was set. For example, a condition
        // built without geoJson() gives a Polygon from getGeoJson() but null here. @JsonIgnore
        // keeps this derived value out of serialized output.
        return (mGeoJson != null) ? mGeoJson.asJson() : null;
    }

    /**
     * Whatever the builder held; false when isWinter was never called, since a boolean field
     * defaults to false.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Typed as Condition here, so the action's handle overload for Condition runs.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    /**
     * Builds a ConditionSnippet through the snippet builder's copy constructor, seeded from this
     * object.
     */
    @Override
    public ConditionSnippet asSnippet() {
        return new ConditionSnippet.Builder(this).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Builder for {@link Condition} objects.
     */
    public static final class Builder
            extends ConditionSnippet.ConditionBaseBuilder<Builder, Condition>
            implements OoiDetailedBuilder<Builder, Condition> {

        private List<Image> mImages;
        private Texts mTexts;
        private GeoJson mGeoJson;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private List<IdObject> mOois;
        private IdObject mActivity;

        /**
         * Also the constructor Jackson uses, so parsed conditions are typed CONDITION before JSON
         * keys are applied.
         */
        public Builder() {
            // Fix the ooi type
            type(OoiType.CONDITION);

            // Images start empty so addImage and removeImage work right away. Coordinates,
            // regions, oois, geometry and activity stay null until set.
            mImages = new ArrayList<>();
        }

        /**
         * Copies every field, including the raw geometry reference, which may be null. The
         * empty-polygon fallback lives only in the getter.
         */
        public Builder(Condition copy) {
            super(copy);

            mImages = CollectionUtils.safeCopy(copy.mImages);
            mTexts = copy.mTexts;
            mGeoJson = copy.mGeoJson;
            mCoordinates = CollectionUtils.safeCopy(copy.mCoordinates);
            mRegions = CollectionUtils.safeCopy(copy.mRegions);
            mIsWinter = copy.mIsWinter;
            mOois = CollectionUtils.safeCopy(copy.mOois);
            mActivity = copy.mActivity;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        /**
         * The images list passed to OoiUtils is whatever images() last stored, or the initial
         * empty list.
         */
        @Override
        public Builder addImage(Image image, boolean atFront) {
            OoiUtils.addImage(mImages, image, atFront);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        /**
         * Null is allowed here; getGeoJson() then substitutes an empty polygon and
         * getGeoJsonString() returns null.
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        /**
         * Unlike the challenge and comment builders, the list is stored and later returned by
         * getCoordinates().
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * Replaces the whole list of linked items; there is no single-add method for oois.
         */
        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) {
            mOois = oois;
            return this;
        }

        @JsonProperty("activity")
        public Builder activity(IdObject activity) {
            mActivity = activity;
            return this;
        }

        /**
         * Creates a new Condition on each call from the builder's current fields.
         */
        @Override
        public Condition build() {
            return new Condition(this);
        }
    }
}
