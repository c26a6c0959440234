/*
 * Holds a path as an ordered list of segments plus a TourPath.Meta, built only through its
 * Builder, which Jackson also uses for deserialization. The GeoJSON view, the bounding box and the
 * representative point are each computed by SegmentUtils from the segment list on every call. A
 * Builder can start empty with a fresh random id or copy an existing path. It can also be filled
 * from a single GeoJson geometry, or from a TourPath's segments and meta.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;

@JsonDeserialize(builder = OriginalPath.Builder.class)
public class OriginalPath extends IdObject {

  private final List<Segment> mSegments;

  private final TourPath.Meta mMeta;

  private OriginalPath(Builder builder) {
    super(builder);

    mSegments = CollectionUtils.safeCopy(builder.mSegments);
    // A missing meta becomes an empty TourPath.Meta, so getMeta never returns null.
    mMeta = builder.mMeta != null ? builder.mMeta : TourPath.Meta.builder().build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  @JsonIgnore
  public GeoJsonFeatureCollection asGeoJson() {
    return SegmentUtils.asGeoJson(mSegments);
  }

  @JsonIgnore
  public BoundingBox getBbox() {
    return SegmentUtils.getBbox(mSegments);
  }

  public TourPath.Meta getMeta() {
    return mMeta;
  }

  @JsonIgnore
  public ApiLocation getPoint() {
    return SegmentUtils.getPoint(mSegments);
  }

  public List<Segment> getSegments() {
    return mSegments;
  }

  @JsonIgnore
  public boolean isEmpty() {
    return mSegments.isEmpty();
  }

  public static final class Builder extends BaseBuilder<Builder, OriginalPath> {

    private List<Segment> mSegments;
    private TourPath.Meta mMeta;

    public Builder() {
      // Only this constructor assigns a new random UUID as id; the copying constructor hands id
      // handling to BaseBuilder.
      mId = UUID.randomUUID().toString();
    }

    public Builder(OriginalPath originalPath) {
      super(originalPath);

      mSegments = CollectionUtils.safeCopy(originalPath.mSegments);
      mMeta = originalPath.mMeta;
    }

    @Override
    public Builder self() {
      return this;
    }

    public Builder from(GeoJson geoJson) {
      // Replaces any segments with exactly one segment built from the geometry; the meta is left
      // as it was.
      return segments(CollectionUtils.wrap(Segment.builder().from(geoJson).build()));
    }

    public Builder from(TourPath tourPath) {
      // Unlike from(GeoJson), this replaces the meta as well as the segments.
      mSegments = CollectionUtils.safeCopy(tourPath.getSegments());
      mMeta = tourPath.getMeta();
      return this;
    }

    @JsonProperty("segments")
    public Builder segments(List<Segment> segments) {
      mSegments = segments;
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(TourPath.Meta meta) {
      mMeta = meta;
      return this;
    }

    @Override
    public OriginalPath build() {
      return new OriginalPath(this);
    }

  }

}
