/*
 * Represents one stretch of a path as a list of alternative routes, each a
 * GeoJsonFeatureCollection, with an index naming the main route and a Meta holding waypoint and
 * routing details. Most derived values (length, ascent, descent, duration, altitudes, speeds,
 * point) come from getMain(). Each of these getters first asks GeoJsonUtils for a value stored in
 * the main route's meta and, for several of them, computes it from the main route's geometry when
 * it is absent. Instances are built through the Builder, which Jackson uses for deserialization
 * and whose from overloads reset the main index to 0. The nested Meta keeps unknown JSON
 * properties in a map so they are written back out on serialization.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.RoutingSpeed;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.utils.AscentDescent;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@JsonDeserialize(builder = Segment.Builder.class)
public class Segment extends IdObject {

  /**
   * Feature property key for distances.
   */
  public static final String FEATURE_PROPERTY_KEY_DISTANCES = "distances";
  /**
   * Feature property key for meta infos.
   */
  public static final String FEATURE_PROPERTY_KEY_META = "meta";
  /**
   * Feature property key for heart rate infos.
   */
  public static final String FEATURE_PROPERTY_KEY_HEART_RATE = "heartrates";
  /**
   * Feature property key for time stamps.
   */
  public static final String FEATURE_PROPERTY_KEY_TIMES = "times";

  /**
   * Alternative routes for this segment; only the one picked by getMain feeds the computed values,
   * but asGeoJson and getBbox cover all of them.
   */
  private final List<GeoJsonFeatureCollection> mRoutes;

  /**
   * Stored as given and may lie outside the route list; getMain falls back to the first route in
   * that case.
   */
  private final int mMainIndex;

  private final Meta mMeta;

  private Segment(Builder builder) {
    super(builder);

    mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
    mMainIndex = builder.mMainIndex;
    // A missing meta becomes an empty Meta, so mMeta is never null after construction.
    mMeta = builder.mMeta != null ? builder.mMeta : Meta.builder().build();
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
    return GeoJsonUtils.merge(mRoutes);
  }

  @JsonIgnore
  public Double getAverageSpeed() {
    return GeoJsonUtils.getMetaValueAsDouble(getMain(), "averageSpeed");
  }

  @JsonIgnore
  public BoundingBox getBbox() {
    BoundingBox bbox = GeoJsonUtils.bbox(mRoutes);

    // A meta point extends the route box: with no routes the box is made from the point alone,
    // otherwise it is rebuilt from the old south-west and north-east corners together with the
    // point.
    ApiLocation point = mMeta != null ? mMeta.getPoint() : null;
    if (point == null) {
      return bbox;
    }

    if (bbox == null) {
      return BoundingBox.builder().points(CollectionUtils.wrap(point)).build();
    }

    List<ApiLocation> points = new ArrayList<>();
    points.add(bbox.getSouthWest());
    points.add(bbox.getNorthEast());
    points.add(point);
    return bbox.newBuilder().points(points).build();
  }

  @JsonIgnore
  public double getAscent() {
    Double ascent = GeoJsonUtils.getMetaValueAsDouble(getMain(), "ascent");

    // Without a stored ascent, AscentDescent is run over all coordinates of the main route on
    // every call; element 0 of its result is the ascent and element 1, used by getDescent, the
    // descent.
    return ascent != null ? ascent : AscentDescent.calculateFor(getMain().joinedCoordinates())[0];
  }

  @JsonIgnore
  public double getDescent() {
    Double descent = GeoJsonUtils.getMetaValueAsDouble(getMain(), "descent");

    return descent != null ? descent : AscentDescent.calculateFor(getMain().joinedCoordinates())[1];
  }

  @JsonIgnore
  public double getDuration() {
    Double duration = GeoJsonUtils.getMetaValueAsDouble(getMain(), "duration");
    if (duration != null) {
      return duration;
    }

    // A Routing exists only when the meta's input type is ROUTING, so other segments always use
    // the default speed; a NaN or infinite speed also reads as null here and falls back.
    Double speed = mMeta != null && mMeta.getRouting() != null ?
        mMeta.getRouting().getSpeed() :
        null;

    // Fallback to the default routing speed
    if (speed == null) {
      speed = RoutingSpeed.DEFAULT.getDefault();
    }

    // Guards the division below: a zero or negative speed gives a duration of 0.0 instead of
    // infinity or a negative value.
    if (speed <= 0.0) {
      return 0.0;
    }

    // Converts km/h to m/s and divides the length by it, then by 60; for example 3.6 km/h becomes
    // 1.0 m/s and a length of 1200 gives 1200 / 1.0 / 60 = 20.0.
    double speedMS = speed / 3.6;
    return getLength() / speedMS / 60.0;
  }

  @JsonIgnore
  public double getLength() {
    Double length = GeoJsonUtils.getMetaValueAsDouble(getMain(), "length");

    // Falls back to a length computed from the main route's geometry when its meta has none.
    return length != null ? length : GeoJsonUtils.length(getMain());
  }

  @JsonIgnore
  public GeoJsonFeatureCollection getMain() {
    // An index inside the list picks that route; otherwise the first route is used, and with no
    // routes a new empty collection is built on each call, so getMain never returns null.
    if (mMainIndex >= 0 && mMainIndex < mRoutes.size()) {
      return mRoutes.get(mMainIndex);
    }

    return !mRoutes.isEmpty() ? mRoutes.get(0) : GeoJsonFeatureCollection.builder().build();
  }

  @JsonIgnore
  public Double getMaxAltitude() {
    Double altitude = GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxAltitude");

    return altitude != null ? altitude : GeoJsonUtils.maxAltitude(getMain());
  }

  @JsonIgnore
  public Double getMaxSpeed() {
    return GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxSpeed");
  }

  @JsonIgnore
  public Double getMinAltitude() {
    Double altitude = GeoJsonUtils.getMetaValueAsDouble(getMain(), "minAltitude");

    return altitude != null ? altitude : GeoJsonUtils.minAltitude(getMain());
  }

  @JsonIgnore
  public Double getMovingTime() {
    return GeoJsonUtils.getMetaValueAsDouble(getMain(), "movingTime");
  }

  @JsonIgnore
  public ApiLocation getPoint() {
    // A point set in the meta takes precedence over the main route's own point.
    if (mMeta != null && mMeta.getPoint() != null) {
      return mMeta.getPoint();
    }

    GeoJsonFeatureCollection main = getMain();
    return main != null ? main.getPoint() : null;
  }

  /**
   * Returns a reversed copy of this Segment.
   */
  @JsonIgnore
  public Segment reversed() {
    List<GeoJsonFeatureCollection> routes = getRoutes();
    List<GeoJsonFeatureCollection> reversedRoutes = new ArrayList<>(routes.size());

    for (GeoJsonFeatureCollection featureCollection : routes) {
      // Each route is reversed and then normalized, while the route order, the main index and the
      // meta are kept, so a meta point is not moved.
      GeoJsonFeatureCollection reversed = GeoJsonUtils.reverse(featureCollection);
      reversed = GeoJsonUtils.normalize(reversed);
      reversedRoutes.add(reversed);
    }

    String newUuid = UUID.randomUUID().toString();

    return newBuilder()
        .routes(reversedRoutes)
        // Set a new id, or we'll have the same id twice
        .id(newUuid)
        .build();
  }

  public int getMainIndex() {
    return mMainIndex;
  }

  public Meta getMeta() {
    return mMeta;
  }

  public List<GeoJsonFeatureCollection> getRoutes() {
    return mRoutes;
  }

  public static final class Builder extends BaseBuilder<Builder, Segment> {

    private List<GeoJsonFeatureCollection> mRoutes;
    /**
     * Defaults to 0, the first route.
     */
    private int mMainIndex;
    private Meta mMeta;

    public Builder() {
      // Only this constructor assigns a fresh random UUID; the copying constructor passes the
      // source to BaseBuilder.
      mId = UUID.randomUUID().toString();
    }

    public Builder(Segment segment) {
      super(segment);

      mRoutes = CollectionUtils.safeCopy(segment.mRoutes);
      mMainIndex = segment.mMainIndex;
      mMeta = segment.mMeta;
    }

    @Override
    public Builder self() {
      return this;
    }

    /**
     * Normalizes the input geometry into a {@link GeoJsonFeatureCollection} and uses it as the main route.
     * <p>
     * This method is equivalent to calling something like:
     * <pre><code>Segment.builder().from({@link GeoJsonUtils#normalize GeoJsonUtils.normalize(geoJson)});</code></pre>
     *
     * @param geoJson the geometry
     * @return the builder instance
     */
    public Builder from(GeoJson geoJson) {
      return from(GeoJsonUtils.normalize(geoJson));
    }

    /**
     * Sets the specified feature collection as the only route and selects it as the main route.
     *
     * @param geoJson a {@link GeoJsonFeatureCollection} instance
     * @return the builder instance
     */
    public Builder from(GeoJsonFeatureCollection geoJson) {
      mMainIndex = 0;
      mRoutes = CollectionUtils.wrap(geoJson);
      return this;
    }

    /**
     * Sets the routes from a copy of the specified list and selects the first one as the main route.
     *
     * @param geoJson a list of {@link GeoJsonFeatureCollection} instances
     * @return the builder instance
     */
    public Builder from(List<GeoJsonFeatureCollection> geoJson) {
      mMainIndex = 0;
      mRoutes = CollectionUtils.safeCopy(geoJson);
      return this;
    }

    @JsonProperty("routes")
    public Builder routes(List<GeoJsonFeatureCollection> routes) {
      // Unlike the from overloads, this leaves mMainIndex untouched, so an index set earlier may
      // no longer fit the new list.
      mRoutes = routes;
      return this;
    }

    /**
     * The 'main' route is used to calculate things like points, length etc.
     *
     * @param mainIndex the index of the main route
     * @return the builder instance
     */
    @JsonProperty("mainIndex")
    public Builder mainIndex(int mainIndex) {
      // No range check here; an out-of-range value is tolerated later by getMain.
      mMainIndex = mainIndex;
      return this;
    }

    /**
     * Clamps the index into the current route list, so routes must be set first. With 3 routes, -2
     * gives 0, 1 gives 1 and 5 gives 2. With an empty list any non-negative index gives -1, which
     * getMain then treats as out of range.
     */
    public Builder selectMain(int index) {
      if (index < 0) {
        mMainIndex = 0;
      } else if (index < mRoutes.size()) {
        mMainIndex = index;
      } else {
        mMainIndex = mRoutes.size() - 1;
      }
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    @Override
    public Segment build() {
      return new Segment(this);
    }

  }

  /**
   * Per-segment details such as title, waypoint icon and description, linked ooi, address, point,
   * input type and routing, plus any unrecognised JSON properties, which the builder's any-setter
   * collects and the any-getter writes back out.
   */
  @JsonDeserialize(builder = Meta.Builder.class)
  public static class Meta {

    // Additional-field key for the location type
    private static final String META_KEY_LOC_TYPE = "locType";

    // A value for META_KEY_LOC_TYPE marking a pause segment
    private static final String META_LOC_TYPE_TOUR_GAP_VALUE = "tourGap";

    private final String mTitle;

    private final WaypointIcon.Name mWaypointIcon;

    private final String mWaypointDescription;

    private final IdObject mOoi;

    private final Address mAddress;

    private final ApiLocation mPoint;

    private final InputType mInputType;

    private final Routing mRouting;

    /**
     * Free-form JSON object, deep-copied on the way into and out of the builder so instances do
     * not share a mutable node.
     */
    private final ObjectNode mAdditional;

    // For unknown/additional meta info
    private final Map<String, Object> mAdditionalFields;

    private Meta(Builder builder) {
      mTitle = builder.mTitle;
      mWaypointIcon = builder.mWaypointIcon;
      mWaypointDescription = builder.mWaypointDescription;
      mOoi = builder.mOoi;
      mAddress = builder.mAddress;
      mPoint = builder.mPoint;
      mInputType = builder.mInputType;
      // Routing is kept only for the ROUTING input type, where a missing one becomes a default
      // Routing; for any other input type it is dropped even if the builder set one.
      mRouting = mInputType == InputType.ROUTING ?
          builder.mRouting != null ? builder.mRouting : Routing.builder().build() :
          null;
      mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
      // An empty map is stored as null, so getAdditionalFields then hands out a new empty map.
      mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty() ?
          new HashMap<>(builder.mAdditionalFields) :
          null;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {

      private String mTitle;
      private WaypointIcon.Name mWaypointIcon;
      private String mWaypointDescription;
      private IdObject mOoi;
      private Address mAddress;
      private ApiLocation mPoint;
      private InputType mInputType;
      private Routing mRouting;
      private ObjectNode mAdditional;

      /**
       * Created lazily by set when still null.
       */
      public Map<String, Object> mAdditionalFields;

      public Builder() {
      }

      public Builder(Meta meta) {
        mTitle = meta.mTitle;
        mOoi = meta.mOoi;
        mWaypointIcon = meta.mWaypointIcon;
        mWaypointDescription = meta.mWaypointDescription;
        mAddress = meta.mAddress;
        mPoint = meta.mPoint;
        mInputType = meta.mInputType;
        mRouting = meta.mRouting;
        mAdditional = meta.mAdditional != null ? meta.mAdditional.deepCopy() : null;
        mAdditionalFields = meta.mAdditionalFields != null && !meta.mAdditionalFields.isEmpty() ?
            new HashMap<>(meta.mAdditionalFields) :
            null;
      }

      public Meta build() {
        return new Meta(this);
      }

      @JsonProperty("title")
      public Builder title(String title) {
        mTitle = title;
        return this;
      }

      @JsonProperty("waypointIcon")
      public Builder waypointIcon(WaypointIcon.Name name) {
        mWaypointIcon = name;
        return this;
      }

      @JsonProperty("waypointDescription")
      public Builder waypointDescription(String waypointDescription) {
        mWaypointDescription = waypointDescription;
        return this;
      }

      @JsonProperty("ooi")
      public Builder ooi(IdObject ooi) {
        mOoi = ooi;
        return this;
      }

      @JsonProperty("address")
      public Builder address(Address address) {
        mAddress = address;
        return this;
      }

      public Builder isPauseSegment(boolean isPauseSegment) {
        // true stores locType = tourGap, while false removes the locType key whatever value it
        // held, since set deletes keys given null.
        return set(META_KEY_LOC_TYPE, isPauseSegment ? META_LOC_TYPE_TOUR_GAP_VALUE : null);
      }

      @JsonProperty("point")
      public Builder point(ApiLocation point) {
        mPoint = point;
        return this;
      }

      @JsonProperty("inputType")
      public Builder inputType(InputType inputType) {
        mInputType = inputType;
        return this;
      }

      @JsonProperty("routing")
      public Builder routing(Routing routing) {
        mRouting = routing;
        return this;
      }

      @JsonProperty("additional")
      public Builder additional(ObjectNode additional) {
        mAdditional = additional;
        return this;
      }

      @JsonAnySetter
      public Builder set(String key, Object value) {
        if (mAdditionalFields == null) {
          mAdditionalFields = new HashMap<>();
        }
        if (value == null) {
          mAdditionalFields.remove(key);
        } else {
          mAdditionalFields.put(key, value);
        }
        return this;
      }

    }

    public String getTitle() {
      return mTitle;
    }

    public WaypointIcon.Name getWaypointIcon() {
      return mWaypointIcon;
    }

    public String getWaypointDescription() {
      return mWaypointDescription;
    }

    public IdObject getOoi() {
      return mOoi;
    }

    public Address getAddress() {
      return mAddress;
    }

    public ApiLocation getPoint() {
      return mPoint;
    }

    public InputType getInputType() {
      return mInputType;
    }

    public Routing getRouting() {
      return mRouting;
    }

    public ObjectNode getAdditional() {
      return mAdditional;
    }

    public Object get(String key) {
      // Returns null for an absent key.
      return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
      // Returns the stored map itself, or a fresh empty map when none is stored; entries added to
      // that fresh map are not kept.
      return mAdditionalFields != null ? mAdditionalFields : new HashMap<>();
    }

    @JsonIgnore
    public boolean isPauseSegment() {
      // True only when locType holds exactly the string tourGap, as written by
      // isPauseSegment(true).
      return META_LOC_TYPE_TOUR_GAP_VALUE.equals(get(META_KEY_LOC_TYPE));
    }

    public Builder newBuilder() {
      return new Builder(this);
    }

  }

}
